package app.lorvivia

/**
 * Verdict.evaluate keeps km at or above 0.1, so per-km values stay finite.
 */
data class Result(
    val verdict: String,        // TAKE | MAYBE | SKIP
    val km: Double,
    val cost: Double,           // fuel + wear, in offer currency
    val net: Double,            // price - cost
    val perKm: Double,          // currency per km
    val perHour: Double? = null,// currency per hour, null if no minutes
    val minutes: Double = 0.0,
    val long: Boolean = false,  // long trip (45+ min or 30+ km)
)
