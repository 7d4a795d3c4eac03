/*
 * Scores an offer against the car's costs and its per-km and per-hour minimums to produce a
 * Result; better orders two Results.
 */
package app.lorvivia

/** Pure, no Android-specific calls. */
object Verdict {

    fun evaluate(o: Offer, c: Car): Result {
        // Clamping to 0.1 km avoids division by zero: at 0 km, perKm becomes price × 10.
        val km = maxOf(o.km, 0.1)
        // For example, fuel 1.5, cons 8 and wear 0.05 give 0.17 per km.
        val cost = km * (c.fuel * c.cons / 100 + c.wear)
        val net = o.price - cost
        val perKm = o.price / km
        val perHour = if (o.minutes > 0) o.price / (o.minutes / 60.0) else null
        val long = o.minutes >= 45 || o.km >= 30

        // MAYBE accepts values up to 10% under a minimum: with min 1.0, a perKm of 0.95 gives
        // MAYBE. A zero minimum or missing minutes passes its check.
        val verdict = when {
            net <= 0 -> "SKIP"
            okKm(c, perKm, 1.0) && okH(c, perHour, 1.0) -> "TAKE"
            okKm(c, perKm, 0.9) && okH(c, perHour, 0.9) -> "MAYBE"
            else -> "SKIP"
        }
        return Result(verdict, km, cost, net, perKm, perHour, o.minutes, long)
    }

    private fun okKm(car: Car, perKm: Double, f: Double) = car.min <= 0 || perKm >= car.min * f
    private fun okH(car: Car, perHour: Double?, f: Double) =
        car.hour <= 0 || perHour == null || perHour >= car.hour * f

    private fun rank(v: String) = when (v) { "TAKE" -> 2; "MAYBE" -> 1; else -> 0 }

    /** true if `a` is a better offer than `b` (when comparing two readings). */
    fun better(a: Result, b: Result): Boolean = when {
        rank(a.verdict) != rank(b.verdict) -> rank(a.verdict) > rank(b.verdict)
        // A tie in verdict is broken by net per minute when both have minutes, otherwise by net
        // per km; exact ties favour a.
        a.minutes > 0 && b.minutes > 0 -> a.net / a.minutes >= b.net / b.minutes
        else -> a.net / a.km >= b.net / b.km
    }
}
