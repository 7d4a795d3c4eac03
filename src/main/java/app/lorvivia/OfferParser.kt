package app.lorvivia

import kotlin.math.abs

/**
 * Extracts an offer's total pay, distance and time from OCR text lines. Prices, distances and times
 * are collected per line; the pay is the price on the line nearest the first distance line.
 */
object OfferParser {
    // An amount with optional thousands groups ('.', ',' or space separators) and up to 2 decimals.
    private const val NUM = "(\\d{1,3}(?:[., ]\\d{3})+(?:[.,]\\d{1,2})?|\\d+(?:[.,]\\d{1,2})?)"
    private val priceBefore = Regex("(?<![A-Za-z])(?:[A-Z]{0,2}\\$|€|£|₹|₦|₱|₡|₲|₺|₩|¥|EUR|USD|BRL|MXN|COP|CLP|ARS|PEN|UYU|GBP|CHF|S/\\.?|Bs\\.?|KSh|Ksh|Rp|RM|Q|R)\\s?$NUM")
    private val priceAfter = Regex("$NUM\\s?(?:€|EUR|zł|kr|Kč|Ft|lei|₫|TL|₺|₽|CHF)(?![A-Za-z])")

    private val kmRe = Regex("(\\d{1,3}(?:[.,]\\d{1,2})?)\\s?km\\b", RegexOption.IGNORE_CASE)
    private val miRe = Regex("(\\d{1,3}(?:[.,]\\d{1,2})?)\\s?mi(?:les?)?\\b", RegexOption.IGNORE_CASE)
    private val mRe = Regex("(?<![\\d.,])(\\d{2,4})\\s?m\\b")
    private val hRe = Regex("(\\d{1,2})\\s?h(?:r|rs|ours?)?\\s?(\\d{1,2})?\\s?(?:min)?\\b", RegexOption.IGNORE_CASE)
    private val minRe = Regex("(\\d{1,3})\\s?(?:min|mins|minutes|minutos|Min\\.?)\\b", RegexOption.IGNORE_CASE)

    // Lines that are never part of the offer (daily/weekly totals, wallet, balance, earnings).
    private val skipLine = Regex("(today|hoje|hoy|aujourd|heute|semana|week|wallet|carteira|saldo|balance|ganhos|earnings|ganancias|gains|einnahmen|verdiens)", RegexOption.IGNORE_CASE)

    // "R$" misread by OCR as "RS" or "R5".
    private val ocrReal = Regex("(?<![A-Za-z])R[S5]\\s?(?=\\d)")

    private data class Hit(val index: Int, val value: Double)

    private fun num(s: String) = s.replace(',', '.').toDoubleOrNull()

    // Parse one money token to a Double with EU/US thousands/decimal ambiguity handled:
    //  - EU full form 1.234,56 / 1 234,56  (decimal comma, '.' or space thousands)
    //  - US full form 1,234.56             (decimal point, ',' thousands)
    //  - single separator + 2 trailing digits -> decimal  ($9.14, $10.50, $12,50, C$14.05)
    //  - single separator + EXACTLY 3 trailing digits -> THOUSANDS ($1.650 / $1,500)
    fun amount(raw: String): Double? {
        val s = raw.replace(" ", "")
        val lastDot = s.lastIndexOf('.')
        val lastComma = s.lastIndexOf(',')
        val out = when {
            // With both separators present, the later one is the decimal mark: "1.234,56" and
            // "1,234.56" both give 1234.56.
            lastDot >= 0 && lastComma >= 0 ->
                if (lastComma > lastDot) s.replace(".", "").replace(',', '.')   // EU 1.234,56
                else s.replace(",", "")                                         // US 1,234.56
            else -> {
                val sep = maxOf(lastDot, lastComma)
                val trailing = if (sep >= 0) s.length - sep - 1 else 0
                // Exactly three digits after a lone separator means thousands: "1.650" gives 1650,
                // while "12,50" gives 12.5.
                if (sep >= 0 && trailing == 3) s.replace(".", "").replace(",", "") // thousands
                else s.replace(',', '.')
            }
        }
        return out.toDoubleOrNull()
    }

    /**
     * @param texts the OCR text lines of one offer; a line's position is used to pair the price
     *   with the nearest distance line.
     */
    fun parse(texts: List<String>): Offer? {
        val prices = mutableListOf<Hit>()
        val milesKm = mutableListOf<Hit>()
        val times = mutableListOf<Hit>()

        texts.forEachIndexed { lineIdx, rawLine ->
            val line = rawLine.replace('\u00A0', ' ').trim()
                .replace(ocrReal) { "R$ " }
            // A skipped line contributes no price, distance or time.
            if (line.isEmpty() || skipLine.containsMatchIn(line)) return@forEachIndexed
            (priceBefore.findAll(line) + priceAfter.findAll(line)).forEach { m ->
                amount(m.groupValues[1])?.let { v ->
                    if (v in 1.0..50_000_000.0) prices.add(Hit(lineIdx, v))
                }
            }
            kmRe.findAll(line).forEach { m ->
                num(m.groupValues[1])?.let { if (it in 0.05..400.0) milesKm.add(Hit(lineIdx, it)) }
            }
            miRe.findAll(line).forEach { m ->
                num(m.groupValues[1])?.let { if (it in 0.05..250.0) milesKm.add(Hit(lineIdx, it * 1.609344)) }
            }
            // Metre readings are taken only from lines without a km reading, so one line is not
            // counted in both units.
            if (!kmRe.containsMatchIn(line)) {
                mRe.findAll(line).forEach { m ->
                    num(m.groupValues[1])?.let { if (it in 50.0..999.0) milesKm.add(Hit(lineIdx, it / 1000.0)) }
                }
            }
            var totalMin = 0.0
            hRe.findAll(line).forEach { m ->
                val h = m.groupValues[1].toDoubleOrNull() ?: 0.0
                val mm = m.groupValues[2].toDoubleOrNull() ?: 0.0
                if (h in 1.0..12.0) totalMin += h * 60 + mm
            }
            // Minute-only matches are read only when no hour match counted, so "1 h 20 min" gives
            // 80 and not 80 + 20.
            if (totalMin > 0) times.add(Hit(lineIdx, totalMin))
            else minRe.findAll(line).forEach { m -> num(m.groupValues[1])?.let { if (it in 1.0..240.0) times.add(Hit(lineIdx, it)) } }
        }

        // Both a price and a distance are required. Total pay = the price on the line nearest the
        // first distance line.
        if (prices.isEmpty() || milesKm.isEmpty()) return null
        val pickupLine = milesKm.first().index
        val totalPay = prices.minByOrNull { abs(it.index - pickupLine) }!!.value

        // Distance and time: sum of the first two distinct readings each.
        val km = milesKm.distinct().take(2).sumOf { it.value }
        // Hit is a data class, so distinct() drops only readings with the same line and the same
        // value. Equal values on different lines are both summed.
        val offerTime = times.distinct().take(2).sumOf { it.value }

        return Offer(totalPay, km, offerTime)
    }
}
