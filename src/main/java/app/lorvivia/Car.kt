package app.lorvivia

// Fahrzeug-Profil mit Standardwerten
data class Car(
    val fuel: Double = 1.75,   // Preis pro l bzw. kWh
    val cons: Double = 6.5,    // Verbrauch pro 100 km
    val wear: Double = 0.12,   // Verschleiss pro km
    val min: Double = 1.0,
    val hour: Double = 0.0,
    val cur: String = "EUR"
)
