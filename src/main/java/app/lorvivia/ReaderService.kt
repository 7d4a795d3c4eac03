/*
 * Accessibility service that detects offers in work apps, rates them with Verdict, speaks the
 * result and shows a coloured overlay card. Accessibility events and the periodic scan both parse
 * node text with OfferParser and, when that yields nothing, fall back to readScreen, which
 * captures the screen, runs OCR asynchronously and ends in the same handle call. handle drops
 * repeats per app, logs the offer, compares it with another app's recent offer, then speaks and
 * calls show. show attaches the card and starts watch, which hides it once the offer is gone. The
 * st* fields are a status snapshot that saveStatus writes to preferences.
 */
package app.lorvivia

import android.accessibilityservice.AccessibilityService
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.Display
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import android.widget.LinearLayout
import android.widget.TextView
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import org.json.JSONObject
import java.util.Locale

/**
 * Watches the screen, recognizes a job offer, says the verdict out loud in the
 * chosen language and shows it as a card on top of the driver app.
 *
 * Two reading paths:
 *  - accessibility text, where the app exposes its text
 *  - on-device OCR over a screenshot for the rest
 * Both feed the same Verdict engine, voice and card.
 */
class ReaderService : AccessibilityService() {
    companion object {
        /**
         * Set in onServiceConnected and cleared in onDestroy only while it still points at that
         * instance, so it is null before connection and after teardown.
         */
        @Volatile var me: ReaderService? = null

        // known driver apps and their display names
        val DRIVER_APPS = mapOf(
            "com.ubercab.driver" to "Uber",
            "com.app99.driver" to "99",
            "sinet.startup.inDriver" to "inDrive",
            "ee.mtakso.driver" to "Bolt",
            "taxi.android.driver" to "FreeNow",
            "com.didiglobal.driver" to "DiDi",
            "com.lyft.android.driver" to "Lyft",
            "com.cabify.driver" to "Cabify",
            "com.grabtaxi.driver2" to "Grab",
            "br.com.ifood.driver.app" to "iFood",
            "com.rappi.storekeeper" to "Rappi",
            "hk.easyvan.app.driver2" to "Lalamove",
            "com.glovo.courier" to "Glovo",
        )
        // any other app whose name looks like a work app
        private val workWords = Regex("(driver|courier|entregador|storekeeper|motoboy)", RegexOption.IGNORE_CASE)
        // our own card — never read our own text back
        private val ownLine = Regex("(/km|/h\\b|/min|R\\$/|Jenny Joy|Lucro R|Profit )", RegexOption.IGNORE_CASE)

        /**
         * A null package gives false and the service's own package is always excluded; otherwise a
         * listed package or any name containing a work word matches, so "com.example.courierapp"
         * counts through "courier".
         */
        fun isWorkApp(pkg: String?) = pkg != null && pkg != "app.lorvivia" &&
            (DRIVER_APPS.containsKey(pkg) || workWords.containsMatchIn(pkg))
    }

    /**
     * ttsReady stays false until the asynchronous TextToSpeech init reports SUCCESS; speak does
     * nothing before then.
     */
    private var tts: TextToSpeech? = null
    private var ttsReady = false
    /**
     * scan, watch and every card add or remove are posted through this main-looper handler.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Non-null exactly while a card is attached; scan reads only when it is null, and watch stops
     * when it is null.
     */
    private var bubble: View? = null
    private var shownAt = 0L
    private var lastAt = 0L
    private var lastKey = ""

    // Last offer seen per app: skips repeats and feeds the comparison.
    private data class Seen(val key: String, val at: Long, val r: Result)
    /**
     * Keyed by display name rather than package, so two packages that map to the same name share
     * one entry; entries are overwritten and never removed.
     */
    private val recent = HashMap<String, Seen>()

    /**
     * The recognizer client is created on the first successful capture.
     */
    private val ocr by lazy { TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS) }
    private var shotAt = 0L
    /**
     * True from the capture request until OCR completes or the capture fails, so captures never
     * overlap.
     */
    private var shotBusy = false

    /**
     * Refreshed by handle and by watch on each sighting; testCard sets it 6s ahead so the demo
     * card outlasts the 4s rule.
     */
    private var lastSeenAt = 0L
    /**
     * Runs once a second while a card is shown. When text parsing fails it requests OCR, whose
     * result reaches handle and refreshes lastSeenAt, so an offer readable only by OCR keeps the
     * card alive. An offer that vanishes at time t is hidden at the first tick after t+4s.
     */
    private val watch = object : Runnable {
        override fun run() {
            if (bubble == null) return
            val now = System.currentTimeMillis()
            if (OfferParser.parse(driverTexts()) != null) lastSeenAt = now
            else lastPkg()?.let { readScreen(it) }
            // gone when the offer was missing for 4s, or after 90s
            if (now - lastSeenAt > 4000 || now - shownAt > 90_000) hide()
            else main.postDelayed(this, 1000)
        }
    }

    /**
     * Self-rescheduling poll started from onServiceConnected and stopped only in onDestroy. It
     * reads only while no card is shown, every 2s when a work app is visible and every 3s
     * otherwise.
     */
    private val scan = object : Runnable {
        override fun run() {
            val pkg = workAppOnScreen()
            if (pkg != null && bubble == null) {
                stScanAt = System.currentTimeMillis()
                stEventAt = stScanAt
                stApp = appName(pkg); stPkg = pkg
                (OfferParser.parse(driverTexts())?.let { handle(it, pkg, "texto") } ?: readScreen(pkg))
                // Not forced, so this writes at most once per 3s.
                saveStatus()
            }
            main.postDelayed(this, if (pkg != null) 2000L else 3000L)
        }
    }

    // Package of a work app currently on screen, or null.
    private fun workAppOnScreen(): String? {
        // windows can throw or be empty when window retrieval is unavailable; both become an empty
        // list.
        val wins = runCatching { windows }.getOrNull().orEmpty()
        // The first window whose root belongs to a work app wins.
        for (w in wins) w.root?.packageName?.toString()?.let { if (isWorkApp(it)) return it }
        // app windows that hide their content: keep the last work app seen within 10 minutes
        if (stPkg.isNotEmpty() && System.currentTimeMillis() - stEventAt < 600_000L &&
            wins.any { it.type == AccessibilityWindowInfo.TYPE_APPLICATION && it.root == null }) return stPkg
        return rootInActiveWindow?.packageName?.toString()?.takeIf { isWorkApp(it) }
    }

    // status snapshot saved to preferences
    private var stApp: String = ""; private var stPkg: String = ""
    private var stEventAt: Long = 0; private var stScanAt: Long = 0
    private var stMethod: String = ""; private var stOffer: String = ""; private var stOfferAt: Long = 0
    private var stShots: Int = 0; private var stError: String = ""; private var stSavedAt: Long = 0
    private var stOcrLines: Int = -1

    /**
     * Order matters: me is published, TTS starts initializing in the background, a first status is
     * forced and scan begins 2s later.
     */
    override fun onServiceConnected() {
        me = this
        tts = TextToSpeech(this) { st ->
            ttsReady = (st == TextToSpeech.SUCCESS); if (ttsReady) setVoice()
        }
        saveStatus(true)
        main.postDelayed(scan, 2000)
    }

    /**
     * Short codes map to regional tags; any other stored value is passed straight to
     * forLanguageTag, so "pt-BR" is used as is.
     */
    private fun setVoice() {
        val lang = Prefs.lang(this)
        val tag = when (lang) {
            "en" -> "en-GB"; "es" -> "es-ES"; "de" -> "de-DE"; "fr" -> "fr-FR"
            else -> lang
        }
        tts?.setLanguage(Locale.forLanguageTag(tag))
    }

    /**
     * Only the event's package is checked here, but driverTexts then reads every work-app window,
     * not just the one that sent the event.
     */
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        val pkg = event?.packageName?.toString() ?: return
        if (!isWorkApp(pkg)) return
        stEventAt = System.currentTimeMillis(); stApp = appName(pkg); stPkg = pkg
        val texts = driverTexts()
        val offer = OfferParser.parse(texts)
        if (offer != null) handle(offer, pkg, "texto") else readScreen(pkg)
        saveStatus()
    }

    /** Text of every window that belongs to a work app. */
    private fun driverTexts(): List<String> {
        val out = ArrayList<String>(96)
        val wins = runCatching { windows }.getOrNull().orEmpty()
        for (w in wins) { val r = w.root ?: continue
            if (isWorkApp(r.packageName?.toString())) collect(r, out, 0) }
        if (out.isEmpty()) rootInActiveWindow?.let {
            if (isWorkApp(it.packageName?.toString())) collect(it, out, 0) }
        return out
    }

    /** Understand the screen we cannot read from text: capture + on-device OCR. */
    private fun readScreen(pkg: String) {
        // takeScreenshot needs API 30 (R); older devices rely only on accessibility text.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || shotBusy) return
        val now = System.currentTimeMillis()
        if (now - shotAt < 1500) return     // at most one capture every 1.5s
        shotAt = now; shotBusy = true
        try {
            takeScreenshot(Display.DEFAULT_DISPLAY, mainExecutor,
                object : AccessibilityService.TakeScreenshotCallback {
                    override fun onSuccess(res: AccessibilityService.ScreenshotResult) {
                        val bmp = runCatching {
                            // Wrapping the hardware buffer and copying to ARGB_8888 gives a
                            // software bitmap OCR can read; the wrapper and buffer are released
                            // right after the copy.
                            val hb = Bitmap.wrapHardwareBuffer(res.hardwareBuffer, res.colorSpace)
                            res.hardwareBuffer.close()
                            val copy = hb?.copy(Bitmap.Config.ARGB_8888, false)
                            hb?.recycle()
                            copy
                        }.getOrNull()
                        // shotBusy must be cleared on every exit path or all later captures would
                        // be refused.
                        if (bmp == null) { shotBusy = false; return }
                        stShots++
                        val img = InputImage.fromBitmap(bmp, 0)
                        ocr.process(img)
                            .addOnSuccessListener { vt ->
                                // top-to-bottom, lines only. OCR may read "R$"
                                // as "RS" — normalize before parsing.
                                val lines = vt.textBlocks.flatMap { it.lines }
                                    .sortedBy { it.boundingBox?.top ?: 0 }
                                    .map { it.text.replace(Regex("(?<![A-Za-z])RS\\s?(?=\\d)"), "R$ ") }
                                    .filterNot { ownLine.containsMatchIn(it) }
                                // what OCR actually read, whether or not it parsed
                                // into an offer
                                stOcrLines = lines.size
                                OfferParser.parse(lines)?.let { handle(it, pkg, "imagem") }
                            }
                            .addOnFailureListener { stError = it.message ?: "ocr" }
                            .addOnCompleteListener {
                                // Runs after success or failure, so the bitmap is always recycled
                                // and the busy flag cleared.
                                bmp.recycle(); shotBusy = false; saveStatus()
                            }
                    }

                    // Only the code is recorded; the next attempt still waits for the 1.5s
                    // spacing.
                    override fun onFailure(code: Int) {
                        stError = "screenshot $code"; shotBusy = false
                    }
                })
        } catch (e: Exception) { stError = e.message ?: "screenshot"; shotBusy = false }
    }

    /**
     * lastSeenAt and the method are updated before the duplicate check, so a repeated sighting
     * still keeps the card alive. The key is the price in tenths, rounded: 23.47 gives "235" and
     * 23.52 also gives "235", so both count as the same offer.
     */
    private fun handle(offer: Offer, pkg: String, method: String) {
        // A reading is a sighting: keep the card alive while it is on screen.
        val now = System.currentTimeMillis(); lastSeenAt = now
        // same offer from the same app within 30s: ignore
        stMethod = method; stOfferAt = now
        val key = "%.0f".format(Locale.ROOT, offer.price * 10)
        recent[appName(pkg)].let { s -> if (s != null && s.key == key && now - s.at < 30_000) return }
        lastKey = key; lastAt = now
        val car = Prefs.car(this)
        val r = Verdict.evaluate(offer, car)
        val lang = Prefs.lang(this)

        // sighting memory, 20s: the most recent offer of another app within
        // the window is compared with this one
        val app = appName(pkg)
        // Filtered before this app's entry is stored, so the match is always another app's offer
        // from the last 20s, the newest if several.
        val other = recent.filter { it.key != app && now - it.value.at < 20_000 }.maxByOrNull { it.value.at }
        recent[app] = Seen(key, now, r)
        stOffer = "%.2f · %.1f km · %.0f min".format(Locale.ROOT, offer.price, offer.km, offer.minutes)
        val v = JSONObject().put("t", now).put("app", appName(pkg))
            .put("v", offer.price).put("km", offer.km).put("m", offer.minutes)
            .put("d", r.verdict).put("long", r.long)
        Prefs.addOffer(this, v)

        if (other != null) {
            val a = app to r; val b = other.key to other.value.r
            // x is whichever Verdict.better prefers; it leads both the spoken comparison and the
            // card, and its verdict sets the card colour.
            val (x, y) = if (Verdict.better(r, other.value.r)) a to b else b to a
            speak(Phrases.compareSpoken(x.first, x.second, y.second, lang))
            show(Phrases.compare(x.first, x.second, y.first, y.second, lang, car.cur), x.second.verdict)
        } else {
            speak(Phrases.spoken(r, lang, car.cur))
            show(Phrases.card(r, lang, car.cur), r.verdict)
        }
        // Forced so the new offer reaches preferences even within the 3s throttle.
        saveStatus(true)
    }

    /**
     * Exact map entries win, then substring rules in order, otherwise the last package segment, so
     * "com.example.fastcourier" gives "fastcourier".
     */
    private fun appName(pkg: String?): String {
        if (pkg == null) return "?"
        return when {
            DRIVER_APPS.containsKey(pkg) -> DRIVER_APPS[pkg]!!
            pkg.contains("ifood") -> "iFood"; pkg.contains("rappi") || pkg.contains("storekeeper") -> "Rappi"
            pkg.contains("easyvan") || pkg.contains("lalamove") -> "Lalamove"; pkg.contains("glovo") -> "Glovo"
            pkg.contains("keeta") -> "Keeta"; pkg.contains("loggi") -> "Loggi"; pkg.contains("99") -> "99"
            else -> pkg.substringAfterLast('.')
        }
    }

    /**
     * Depth-first; adds the node text, then the content description when it differs. Recursion
     * stops below depth 40 or once the list has more than 400 entries, so at most 401 are kept.
     */
    private fun collect(n: AccessibilityNodeInfo?, out: MutableList<String>, depth: Int) {
        if (n == null || depth > 40 || out.size > 400) return
        n.text?.toString()?.takeIf { it.isNotBlank() }?.let { out.add(it) }
        n.contentDescription?.toString()?.takeIf { it.isNotBlank() && it != n.text?.toString() }?.let { out.add(it) }
        for (i in 0 until n.childCount) collect(n.getChild(i), out, depth + 1)
    }

    /**
     * Used by watch to run OCR on the last work app seen.
     */
    private fun lastPkg(): String? = stPkg.takeIf { it.isNotEmpty() }

    private fun speak(text: String) {
        if (!ttsReady) return
        // Re-applied before every utterance so a language change in Prefs takes effect on the next
        // one.
        setVoice()
        // QUEUE_FLUSH cuts off whatever is still being spoken.
        tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "jj")
    }

    /** Saves the status snapshot; at most every 3s unless `force` is set. */
    private fun saveStatus(force: Boolean = false) {
        val now = System.currentTimeMillis()
        // Unforced calls within 3s of the last save are dropped.
        if (!force && now - stSavedAt < 3000) return
        stSavedAt = now
        getSharedPreferences("lorvivia", MODE_PRIVATE).edit()
            .putString("status", JSONObject()
                .put("alive", now).put("eventAt", stEventAt).put("app", stApp)
                .put("method", stMethod).put("offerAt", stOfferAt).put("offer", stOffer)
                .put("shots", stShots).put("error", stError)
                .put("ocr", Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                .put("scanAt", stScanAt).put("ocrLines", stOcrLines)
                .put("pkg", stPkg)
                .put("model", Build.MODEL).toString())
            .apply()
    }

    /** Demo: shows what an offer of the user's scale looks like. */
    fun testCard() {
        val lang = Prefs.lang(this); val car = Prefs.car(this)
        // The demo price is car.min, floored at 0.5, times 12 times 1.1; a min of 2.0 gives 26.4.
        val demo = Offer(car.min.coerceAtLeast(0.5) * 12 * 1.1, 12.0, 20.0)
        val r = Verdict.evaluate(demo, car)
        speak(Phrases.spoken(r, lang, car.cur))
        lastSeenAt = System.currentTimeMillis() + 6000   // demo stays readable
        show(Phrases.card(r, lang, car.cur), r.verdict)
    }

    private fun show(c: Phrases.Card, verdict: String) {
        // Posted to the main thread; the previous card is removed first, so only one card exists
        // at a time.
        main.post {
            hide()
            val wm = getSystemService(WINDOW_SERVICE) as WindowManager
            // Only "TAKE" and "MAYBE" have their own colours; any other verdict is red.
            val color = when (verdict) {
                "TAKE" -> 0xFF1E9E5A.toInt(); "MAYBE" -> 0xFFE0A100.toInt(); else -> 0xFFD93B3B.toInt()
            }
            val dp = resources.displayMetrics.density
            val box = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding((18*dp).toInt(), (10*dp).toInt(), (18*dp).toInt(), (12*dp).toInt())
                background = GradientDrawable().apply {
                    cornerRadius = 22 * dp; setColor(color); setStroke((2*dp).toInt(), 0x55FFFFFF.toInt())
                }
                elevation = 12 * dp
                addView(line(c.title, 30f, true))
                addView(line(c.rates, 17f, true))
                addView(line(c.detail, 15f, false))
                c.warn?.let { addView(line(it, 15f, true)) }
                // This label is matched by ownLine, so OCR ignores it.
                addView(line("Jenny Joy", 11f, false).apply { alpha = 0.75f })
            }
            val prefs = getSharedPreferences("lorvivia", MODE_PRIVATE)
            // An accessibility overlay needs no separate overlay permission; not-focusable plus
            // not-touch-modal leaves input outside the card to the app underneath.
            val lp = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT).apply {
                gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                // A position saved by an earlier drag is reused; otherwise the card sits 70dp from
                // the top.
                y = prefs.getInt("cardY", (70 * dp).toInt())
            }
            // draggable: drop anywhere, tap dismisses
            var dragY0 = 0; var dragRaw0 = 0f; var moved = false
            box.setOnTouchListener { _, e ->
                when (e.action) {
                    MotionEvent.ACTION_DOWN -> { dragRaw0 = e.rawY; dragY0 = lp.y; moved = false }
                    MotionEvent.ACTION_MOVE -> {
                        val dy = (e.rawY - dragRaw0).toInt()
                        // Movement under 12dp counts as a tap, so small jitter dismisses rather
                        // than drags.
                        if (Math.abs(dy) > 12 * dp) moved = true   // tap stays a tap
                        // y is clamped at 0 so the card cannot be dragged above the top edge.
                        if (moved) { lp.y = (dragY0 + dy).coerceAtLeast(0)
                            runCatching { wm.updateViewLayout(box, lp) } }
                    }
                    MotionEvent.ACTION_UP -> {
                        // A drag stores the new offset for later cards; a tap hides the card.
                        if (moved) prefs.edit().putInt("cardY", lp.y).apply() else hide()
                    }
                }
                // Every touch is consumed so the card's taps never reach the app below.
                true
            }
            // watch is started only after addView succeeds; a failure leaves bubble null and
            // records the error.
            try { wm.addView(box, lp); bubble = box; shownAt = System.currentTimeMillis()
                main.postDelayed(watch, 1000) }
            catch (e: Exception) { stError = "card: " + (e.message ?: "addView"); saveStatus(true) }
        }
    }

    private fun line(text: String, size: Float, bold: Boolean) = TextView(this).apply {
        this.text = text; setTextColor(0xFFFFFFFF.toInt()); textSize = size; gravity = Gravity.CENTER
        if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD)
    }

    /**
     * Stops watch first so it cannot run against a removed view; removal errors are ignored.
     */
    private fun hide() {
        main.removeCallbacks(watch)
        bubble?.let { runCatching { (getSystemService(WINDOW_SERVICE) as WindowManager).removeView(it) } }
        bubble = null
    }

    /**
     * Stops any speech in progress.
     */
    override fun onInterrupt() { tts?.stop() }

    override fun onDestroy() {
        // Clears me only when it still points at this instance.
        if (me === this) me = null        // a running old instance must not
        main.removeCallbacks(scan)        // shadow a freshly bound service
        tts?.shutdown(); hide(); super.onDestroy()
    }
}
