package app.lorvivia

// Fahrtangebot: Preis, Strecke und Dauer
data class Offer(val price: Double, val km: Double, val minutes: Double)
