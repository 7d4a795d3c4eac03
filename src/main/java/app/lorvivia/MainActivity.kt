/*
 * Hosts a web app in a full-screen WebView and gives its pages a JavaScript bridge to native
 * features. Start and deep-link URLs pass through startUrl. Only the app's own host and the
 * payment hosts stay inside the WebView, and every other link or download goes to an external app.
 * The bridge stores settings and reads offers through Prefs, reports whether ReaderService is
 * enabled and running, and can start a self-update that downloads an APK and opens the installer
 * when the download finishes. onResume tells the page to re-check the reader state, since the user
 * may have changed it in system settings.
 */
package app.lorvivia

import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.File
import org.json.JSONObject

class MainActivity : Activity() {
    /**
     * Set once in onCreate; onNewIntent and onResume check isInitialized before they use it.
     */
    private lateinit var web: WebView

    // Links auf die eigene Seite werden ohne "www." geladen, sonst die Startseite.
    private fun startUrl(intent: Intent?): String {
        val d = intent?.data
        if (d != null && d.scheme == "https" && (d.host == "rideapp.example" || d.host == "www.rideapp.example")) {
            return d.toString().replace("://www.", "://")
        }
        return "https://rideapp.example/?app=android"
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // The bridge is registered under the name JJAndroid before the first loadUrl, so the start
        // page can already call it.
        web = WebView(this).also { it.settings.javaScriptEnabled = true; it.settings.domStorageEnabled = true; setContentView(it); it.addJavascriptInterface(Bridge(), "JJAndroid")
            // Downloads an einen externen Handler übergeben.
            it.setDownloadListener { url, _, _, _, _ -> try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (e: Throwable) {} }
            it.webViewClient = object : WebViewClient() { override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
                // A URL without a host is left to the WebView to load.
                val host = r.url.host ?: return false
                // Returning false keeps the load inside the WebView, for https on the app host or
                // any host ending in .stripe.com.
                if (r.url.scheme == "https" && (host == "rideapp.example" || host.endsWith(".stripe.com") || host == "checkout.stripe.com")) return false
                // Any other link is offered to an external app, and an error when no app can
                // handle it is swallowed. Returning true always cancels the load in the WebView.
                try { startActivity(Intent(Intent.ACTION_VIEW, r.url)) } catch (e: Throwable) {}; return true
            } }; it.loadUrl(startUrl(intent)) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only intents that carry a URI reload the page, so a plain relaunch keeps the current
        // page.
        if (intent.data != null && ::web.isInitialized) web.loadUrl(startUrl(intent))
    }

    /**
     * The page hook is optional; the && guard skips the call when window.jjReaderChanged is not
     * defined.
     */
    override fun onResume() { super.onResume(); if (::web.isInitialized) web.evaluateJavascript("window.jjReaderChanged&&window.jjReaderChanged()", null) }

    @Deprecated("Back key on older Android versions")
    override fun onBackPressed() { if (web.canGoBack()) web.goBack() else super.onBackPressed() }

    /**
     * Bridge methods are called from JavaScript off the UI thread, which is why every method that
     * starts an activity or touches the service wraps that work in runOnUiThread.
     */
    inner class Bridge {
        @JavascriptInterface fun sync(carJson: String?, lang: String?) = Prefs.save(this@MainActivity, carJson, lang)
        @JavascriptInterface fun readerOn(): Boolean = this@MainActivity.readerOn()
        @JavascriptInterface fun openReader() = runOnUiThread { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        @JavascriptInterface fun offers(): String = Prefs.offers(this@MainActivity)
        @JavascriptInterface fun clearOffers() = Prefs.clearOffers(this@MainActivity)
        @JavascriptInterface fun version(): String = "2.0"
        // Diagnose-Status für die Web-App
        @JavascriptInterface fun status(): String {
            val raw = getSharedPreferences("lorvivia", Context.MODE_PRIVATE).getString("status", null)
            // A missing or unparsable saved status starts from an empty object, so the four
            // diagnostic fields below are always present.
            val o = try { JSONObject(raw ?: "{}") } catch (e: Throwable) { JSONObject() }
            return o.put("on", readerOn()).put("running", ReaderService.me != null).put("sdk", Build.VERSION.SDK_INT)
                .put("maker", Build.MANUFACTURER).toString()
        }
        /**
         * Returns false when no ReaderService instance is live. Otherwise the test is queued on
         * the UI thread, and true means only that it was scheduled.
         */
        @JavascriptInterface fun testCard(): Boolean { val r = ReaderService.me ?: return false; runOnUiThread { r.testCard() }; return true }
        // App-Update (Android): APK herunterladen & Installationsdialog
        @JavascriptInterface fun update(ver: String): String {
            // Without install permission, the user is sent to the unknown-sources screen and
            // nothing is downloaded. The page receives "perm" so it can try again afterwards.
            if (!packageManager.canRequestPackageInstalls()) {
                runOnUiThread { startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                return "perm"
            }
            // Keeps digits and dots only, at most 10 characters, before the value goes into the
            // file name and URL. For example, 2.1.3-beta becomes 2.1.3.
            val safe = ver.filter { it.isDigit() || it == '.' }.take(10)
            runOnUiThread { downloadAndInstall(safe) }
            return "started"
        }
        // App-Info-Einstellungen öffnen
        @JavascriptInterface fun openAppInfo() = runOnUiThread {
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    private fun downloadAndInstall(ver: String) {
        val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        val name = "lorvivia-$ver.apk"
        // Deletes a file left by an earlier download of the same version before the new one is
        // enqueued.
        getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.let { File(it, name).delete() }
        val id = dm.enqueue(DownloadManager.Request(Uri.parse("https://rideapp.example/download/app.apk?v=$ver"))
            .setTitle("Jenny Joy $ver").setMimeType("application/vnd.android.package-archive")
            .setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, name)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE))
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        val recv = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                // The completion broadcast fires for other downloads too, so only the one with the
                // enqueued id is handled.
                if (i.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) != id) return
                // The receiver removes itself after its own download, so it runs once.
                try { c.unregisterReceiver(this) } catch (e: Throwable) {}
                // A null URI means the download did not succeed, and then no installer opens.
                val uri = dm.getUriForDownloadedFile(id) ?: return
                try { c.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (e: Throwable) {}
            }
        }
        // From Android 13 on, a runtime receiver must declare whether it is exported. It is
        // exported so the system download broadcast can reach it, and it is registered on the
        // application context, so it outlives the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) applicationContext.registerReceiver(recv, filter, Context.RECEIVER_EXPORTED) else applicationContext.registerReceiver(recv, filter)
    }

    // Prüft, ob der ReaderService als Bedienungshilfe aktiviert ist.
    private fun readerOn(): Boolean {
        val flat = ComponentName(this, ReaderService::class.java).flattenToString()
        val enabled = Settings.Secure.getString(contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
        // The setting lists enabled services as flattened component names separated by colons. The
        // reader counts as on only when one entry matches this app's ReaderService, ignoring case.
        return enabled.split(':').any { it.equals(flat, ignoreCase = true) }
    }
}
