/*
 * Turns an offer's Result into spoken sentences and overlay text in the driver's language, with
 * currency names and symbols resolved along the way. lang picks a per-language table (or the
 * default one), idx turns the verdict into a position in those lists, perKm formats rates, and
 * symbol or currencyWord name the currency with JDK fallbacks. spoken, shown and card describe one
 * offer; compare and compareSpoken set two offers side by side. All tables are read-only, so the
 * object keeps no mutable state and its calls need no particular order.
 */
package app.lorvivia

import java.util.Currency
import java.util.Locale
import kotlin.math.abs

/**
 * Every phrase the driver sees and hears, per language.
 */
object Phrases {

    /** Spoken sentences per language: the three verdicts, then the rate, hourly, profit and long-trip lines. */
    private val say = mapOf(
        "" to listOf("Take it.", "Your call.", "Skip it.", "%s per kilometre.", "%d per hour.", "Profit of %d %s.", "Long trip."),
        "" to listOf("Pega.", "Tanto faz.", "", "%s por quilômetro.", "", "Lucro de %d %s.", "Viagem longa."),
        "" to listOf("Vale.", "Tanto faz.", "Não compensa.", "%s por quilómetro.", "", "Lucro de %d %s.", "Viagem longa."),
        "" to listOf("Acepta.", "Tú decides.", "No vale la pena.", "%s por kilómetro.", "", "Beneficio de %d %s.", "Viaje largo."),
        "" to listOf("À prendre.", "À vous de voir.", "À refuser.", "%s par kilomètre.", "%d de l'heure.", "Bénéfice de %d %s.", "Course longue."),
        "" to listOf("Nehmen.", "Du entscheidest.", "Ablehnen.", "%s pro Kilometer.", "%d pro Stunde.", "Gewinn %d %s.", "Lange Fahrt."),
    )

    /** The overlay word for each verdict. */
    private val label = mapOf(
        "" to listOf("TAKE", "YOUR CALL", "SKIP"),
        "" to listOf("PEGA", "TANTO FAZ", ""),
        "" to listOf("VALE", "TANTO FAZ", "RECUSA"),
        "" to listOf("ACEPTA", "TÚ DECIDES", "RECHAZA"),
        "" to listOf("PRENDS", "À VOIR", "REFUSE"),
        "" to listOf("NEHMEN", "DU ENTSCHEIDEST", "ABLEHNEN"),
    )

    /** Currencies spoken as "pesos". */
    private val pesos = setOf("", "", "", "", "", "", "", "")

    /** Currencies spoken as "dollars". */
    private val dollars = setOf("", "", "", "", "", "", "", "", "", "", "", "")

    /** The title of a comparison card. */
    private val compareLabel = mapOf(
        "" to "BEST: %s",
        "" to "MELHOR: %s",
        "" to "MELHOR: %s",
        "" to "MEJOR: %s",
        "" to "MEILLEURE : %s",
        "" to "BESSER: %s",
    )

    /** The spoken comparison sentence. */
    private val better = mapOf(
        "" to "%s is better. %s per kilometre against %s.",
        "" to "%s é melhor. %s por quilômetro contra %s.",
        "" to "%s é melhor. %s por quilómetro contra %s.",
        "" to "%s es mejor. %s por kilómetro contra %s.",
        "" to "%s est meilleure. %s par kilomètre contre %s.",
        "" to "%s ist besser. %s pro Kilometer gegen %s.",
    )

    /** The word coming before the money figure on a card. */
    private val profit = mapOf(
        "" to "Profit", "" to "Lucro", "" to "Lucro",
        "" to "Beneficio", "" to "", "" to "Gewinn",
    )

    /** Languages without their own table fall back to the default one. */
    private fun lang(l: String) = if (say.containsKey(l)) l else ""

    /**
     * Position of a verdict in the say and label lists: "TAKE" gives 0 and "MAYBE" gives 1. Any
     * other string, including an unexpected one, falls to 2, the skip entry.
     */
    private fun idx(v: String) = when (v) {
        "TAKE" -> 0
        "MAYBE" -> 1
        else -> 2
    }

    /**
     * The currency's name as spoken in the driver's language, falling back to
     * the JDK display name and then to the currency code itself.
     */
    fun currencyWord(cur: String, l: String): String {
        // take(2) returns the whole string when it is shorter than two characters, so short tags
        // pass through unchanged.
        val key = if (l.startsWith("")) "" else lang(l).take(2)
        // Named codes are matched before the pesos and dollars sets are consulted. XAF and XOF
        // share one map.
        val map = when (cur) {
            "AOA" -> mapOf("" to "kwanzas", "" to "kwanzas", "" to "kwanzas", "" to "kwanzas", "" to "")
            "BOB" -> mapOf("" to "bolivianos", "" to "bolivianos", "" to "bolivianos", "" to "bolivianos", "" to "Bolivianos")
            "BRL" -> mapOf("" to "reais", "" to "reales", "" to "reais", "" to "réais", "" to "Real")
            "CHF" -> mapOf("" to "francos", "" to "francos", "" to "francs", "" to "francs", "" to "Franken")
            "CRC" -> mapOf("" to "colones", "" to "colones", "" to "colones", "" to "colóns", "" to "Colón")
            "EUR" -> mapOf("" to "euros", "" to "euros", "" to "euros", "" to "euros", "" to "Euro")
            "GBP" -> mapOf("" to "libras", "" to "libras", "" to "pounds", "" to "livres", "" to "Pfund")
            "GTQ" -> mapOf("" to "quetzais", "" to "quetzales", "" to "quetzales", "" to "quetzals", "" to "Quetzales")
            "INR" -> mapOf("" to "rúpias", "" to "rupias", "" to "rupees", "" to "roupies", "" to "Rupien")
            "MZN" -> mapOf("" to "meticais", "" to "meticales", "" to "meticais", "" to "meticais", "" to "Metical")
            "PEN" -> mapOf("" to "soles", "" to "soles", "" to "soles", "" to "soles", "" to "Soles")
            "PYG" -> mapOf("" to "guaranis", "" to "guaraníes", "" to "guaraníes", "" to "guaranis", "" to "Guaraní")
            "XAF", "XOF" -> mapOf("" to "francos CFA", "" to "francos CFA", "" to "CFA francs", "" to "francs CFA", "" to "CFA-Franc")
            "ZAR" -> mapOf("" to "rands", "" to "rands", "" to "rand", "" to "rands", "" to "Rand")
            else -> when {
                // Only reached for codes not named above; a code matching neither set leaves map
                // null.
                cur in pesos -> mapOf("" to "pesos", "" to "pesos", "" to "pesos", "" to "pesos", "" to "Pesos")
                cur in dollars -> mapOf("" to "dólares", "" to "dólares", "" to "dollars", "" to "dollars", "" to "Dollar")
                else -> null
            }
        }
        // The return inside let leaves currencyWord at once, so the JDK lookup runs only when no
        // hand-written word exists for this key.
        map?.get(key)?.let { return it }
        return try {
            // Currency.getInstance throws for codes the JDK does not know, which the catch below
            // handles.
            Currency.getInstance(cur).getDisplayName(Locale.forLanguageTag(l))
        } catch (e: Throwable) {
            // Any failure, such as an unknown code or a malformed tag, yields the raw code, so
            // callers always get some text.
            cur
        }
    }

    /** The currency's symbol, or its code when the JDK does not know it. */
    private fun symbol(cur: String, l: String): String = try {
        // The same fallback as currencyWord: an unknown code shows as itself.
        Currency.getInstance(cur).getSymbol(Locale.forLanguageTag(if (l == "") "" else l))
    } catch (e: Throwable) {
        cur
    }

    private fun perKm(v: Double, l: String): String {
        // Values of magnitude 100 or more get one pattern and smaller ones another; abs makes -150
        // take the same branch as 150. Locale.ROOT always produces a dot as the decimal separator.
        val s = if (abs(v) >= 100.0) "".format(Locale.ROOT, v) else "".format(Locale.ROOT, v)
        // The language tested here keeps the dot; every other language gets a comma, so 0.85 reads
        // as 0,85.
        return if (l != "") s.replace('.', ',') else s
    }

    /** The sentence read aloud for a single offer. */
    fun spoken(r: Result, l: String, cur: String = ""): String {
        val t = say.getValue(lang(l))
        // The verdict sentence comes first, then the per-kilometre sentence filled with the
        // already formatted rate string.
        val parts = mutableListOf(t[idx(r.verdict)], t[3].format(perKm(r.perKm, l)))
        // The hourly sentence is added only when perHour is not null. Math.round turns 37.6 into
        // 38 for the %d slot.
        r.perHour?.let { parts.add(t[4].format(Math.round(it))) }
        // Profit is rounded the same way; Math.round rounds halves up, so 12.5 becomes 13 and
        // -12.5 becomes -12.
        parts.add(t[5].format(Math.round(r.net), currencyWord(cur, l)))
        // The long-trip sentence always comes last, after profit.
        if (r.long) parts.add(t[6])
        return parts.joinToString(" ")
    }

    /** The short text shown for a single offer. */
    fun shown(r: Result, l: String, cur: String = ""): String {
        val sym = symbol(cur, l)
        // The same verdict index selects the overlay word here that it selects for the spoken
        // sentence.
        val word = label.getValue(lang(l))[idx(r.verdict)]
        val km = perKm(r.perKm, l)
        // The verdict word sits on its own line above the symbol and rate.
        var s = word + "\n" + sym + " " + km + ""
        r.perHour?.let { s = s + "" + sym + " " + Math.round(it) + "" }
        // Reuses the spoken long-trip sentence so the overlay and the voice stay worded alike.
        if (r.long) s = s + "" + say.getValue(lang(l))[6].trimEnd(*charArrayOf())
        return s
    }

    /**
     * Builds one comparison line for a single app: name, verdict word, rate, optional hourly
     * figure and rounded profit, all using the symbol the caller resolved once.
     */
    private fun row(p: String, r: Result, l: String, sym: String): String {
        val word = label.getValue(lang(l))[idx(r.verdict)]
        val km = perKm(r.perKm, l)
        var s = p + ": " + word + "" + sym + " " + km + ""
        r.perHour?.let { s = s + "" + sym + " " + Math.round(it) + "" }
        // The profit table has no default fallback of its own, so it relies on lang returning a
        // key that the table also contains.
        return s + "" + profit.getValue(lang(l)) + " " + sym + " " + Math.round(r.net)
    }

    /** An overlay card: title, rate line, detail line and an optional warning. */
    data class Card(val title: String, val rates: String, val detail: String, val warn: String?)

    fun compare(bestApp: String, best: Result, otherApp: String, other: Result, l: String, cur: String = ""): Card {
        val sym = symbol(cur, l)
        /**
         * Upper-casing with Locale.ROOT avoids locale-specific case rules changing the app name.
         */
        val title = compareLabel.getValue(lang(l)).format(bestApp.uppercase(Locale.ROOT))
        /**
         * Comparison cards never carry a warning, even when either trip is long.
         */
        return Card(title, row(bestApp, best, l, sym), row(otherApp, other, l, sym), null)
    }

    /** The spoken form of a comparison. */
    fun compareSpoken(bestApp: String, best: Result, other: Result, l: String): String {
        val table = better.getValue(lang(l))
        // Only the winning app's name appears; the other offer contributes just its rate.
        return table.format(bestApp, perKm(best.perKm, l), perKm(other.perKm, l))
    }

    /**
     * @param cur the currency code, ISO 4217.
     */
    fun card(r: Result, l: String, cur: String = ""): Card {
        val sym = symbol(cur, l)
        // Local helper so every rate on the card carries the same symbol and number formatting.
        fun pk(v: Double): String = sym + " " + perKm(v, l)

        var rates = pk(r.perKm) + ""
        // The per-minute rate is derived from the hourly one: 30 per hour gives 30 / 60 = 0.5,
        // formatted like a per-kilometre rate.
        r.perHour?.let { rates = rates + "" + sym + " " + Math.round(it) + "" + pk(it / 60) + "/min" }

        val km = "".format(Locale.ROOT, r.km)
        // Distance follows the same dot-to-comma rule as perKm.
        val kmText = if (l != "") km.replace('.', ',') else km
        var netLine = profit.getValue(lang(l)) + " " + sym + " " + Math.round(r.net) + "" + kmText + ""
        // Trip duration is shown only when minutes is positive; zero or negative values leave it
        // out.
        if (r.minutes > 0.0) netLine = netLine + "" + Math.round(r.minutes) + " min"

        // warn stays null for short trips, so the overlay can skip the warning line.
        val warn: String? = if (r.long) "" + say.getValue(lang(l))[6].trimEnd(*charArrayOf()) else null

        // The card's title is the verdict word, unlike compare, which uses the winning app's name.
        return Card(label.getValue(lang(l))[idx(r.verdict)], rates, netLine, warn)
    }

}
