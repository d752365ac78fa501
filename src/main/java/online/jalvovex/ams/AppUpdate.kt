/*
 * Checks the configured origin for the current Android release and offers to download it when its
 * version code is higher than this build's. The account page can use a WebView message bridge to
 * ask for the installed version name or to start a manual check. checkForUpdate fetches on a
 * worker thread and handles the result back on the UI thread. The checking flag refuses
 * overlapping checks. The manual flag decides whether "nothing to do" outcomes are shown as
 * toasts. Downloading is handed to UpdateInstaller only after the user confirms the dialog.
 */
package online.jalvovex.ams

import android.app.AlertDialog
import android.net.Uri
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONObject

class AppUpdate(private val activity: ComponentActivity) {
    companion object {
        /**
         * Accepts three numeric parts with an optional suffix, for example 1.2.3 or 1.2.3-beta.1.
         */
        private val VERSION_PATTERN = Regex("[0-9]+(?:\\.[0-9]+){2}(?:-[a-zA-Z0-9.-]+)?")
    }

    private val origin = Uri.parse(BuildConfig.AMS_ORIGIN)
    private val installer = UpdateInstaller(activity)
    /**
     * Set before the worker starts and cleared on the UI thread when it ends, so a call in between
     * is refused.
     */
    private var checking = false

    fun bind(web: WebView) {
        if (
            !WebViewFeature.isFeatureSupported(
                WebViewFeature.WEB_MESSAGE_LISTENER,
            )
        ) return
        WebViewCompat.addWebMessageListener(
            web,
            "AmsAppUpdate",
            setOf(BuildConfig.AMS_ORIGIN),
        ) { _, message, source, isMainFrame, reply ->
            val page = Uri.parse(web.url.orEmpty())
            if (
                isMainFrame &&
                source.sameOrigin() &&
                page.sameOrigin() &&
                page.path == "/mobile/account"
            ) {
                // Other messages are ignored. "check" gets no reply because its outcome is shown
                // as a toast or a dialog.
                when (message.data) {
                    "version" -> reply.postMessage(
                        JSONObject()
                            .put("versionName", BuildConfig.VERSION_NAME)
                            .toString(),
                    )

                    "check" -> checkForUpdate(manual = true)
                }
            }
        }
    }

    private fun Uri.sameOrigin() =
        scheme == origin.scheme &&
            host == origin.host &&
            port == origin.port &&
            userInfo == null

    fun checkForUpdate(manual: Boolean = false) {
        // When the installer reports an active download, it shows that download and no check is
        // started.
        if (installer.showActiveDownload()) return
        if (checking) {
            if (manual) toast("正在检查更新")
            return
        }
        checking = true
        Thread({
            val result = runCatching { fetchRelease() }
            activity.runOnUiThread {
                checking = false
                // If the activity is gone or not started, the result is dropped. The flag is
                // already cleared, so a later check can still run.
                if (
                    activity.isFinishing ||
                    activity.isDestroyed ||
                    !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
                ) {
                    return@runOnUiThread
                }
                val release = result.getOrNull()
                // Order matters. Errors come first, then no release (404 or another application
                // id), and only then the version-code comparison.
                when {
                    result.isFailure -> if (manual) {
                        toast("暂时无法检查更新，请稍后重试。")
                    }

                    release == null -> if (manual) {
                        toast("暂未获取到此应用的正式版本信息。")
                    }

                    release.code <= BuildConfig.VERSION_CODE -> if (manual) {
                        toast("当前已是最新版本")
                    }

                    else -> offerDownload(release)
                }
            }
        }, "ams-app-update").start()
    }

    private fun fetchRelease(): UpdateRelease? {
        val requested = URL(
            "${BuildConfig.AMS_ORIGIN}/download/android/current",
        )
        // A non-HTTPS origin makes require throw before connecting, and runCatching records that
        // as a failed check.
        require(requested.protocol == "https")
        val connection = requested.openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 6_000
            connection.readTimeout = 6_000
            // Redirects are not followed, so any 3xx response counts as unavailable.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            if (connection.responseCode == HttpURLConnection.HTTP_NOT_FOUND) return null
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("Version service unavailable")
            }
            // One byte more than allowed, so a full buffer means the response is too large.
            val body = ByteArray(8_193)
            var size = 0
            connection.inputStream.use { input ->
                while (size < body.size) {
                    val read = input.read(body, size, body.size - size)
                    if (read < 0) break
                    size += read
                }
            }
            // A body of 8,192 bytes leaves size at 8,192 and passes. A body of 8,193 bytes or more
            // fills the buffer and is rejected.
            if (size == body.size) throw IOException("Version response too large")
            val json = JSONObject(String(body, 0, size, Charsets.UTF_8))
            if (json.getString("application_id") != BuildConfig.APPLICATION_ID) {
                return null
            }
            val version = json.getString("version")
            val code = json.getLong("version_code")
            val expectedName = "AMS-Android-$version.apk"
            // The filename must match the name built from the version, so version 1.4.0 requires
            // AMS-Android-1.4.0.apk.
            require(VERSION_PATTERN.matches(version) && code in 1..2_100_000_000)
            require(json.getString("filename") == expectedName)
            val byteSize = json.getLong("size")
            val digest = json.getString("sha256")
            // The size must be between 1 byte and 1 GiB, and the digest must be 64 lowercase hex
            // characters.
            require(byteSize in 1..1_073_741_824L && digest.matches(Regex("[a-f0-9]{64}")))
            return UpdateRelease(version, code, expectedName, byteSize, digest)
        } finally {
            // This runs on the early null returns and on every thrown error as well.
            connection.disconnect()
        }
    }

    private fun offerDownload(release: UpdateRelease) {
        // For example, 15,728,640 bytes divided by 1,048,576 gives 15.0 MB, with the decimal
        // separator taken from the device locale.
        val sizeMb = String.format(
            Locale.getDefault(),
            "%.1f MB",
            release.size / 1_048_576.0,
        )
        AlertDialog.Builder(activity)
            .setTitle("发现新版本")
            .setMessage("当前版本 ${BuildConfig.VERSION_NAME}\n可升级到 ${release.version} · $sizeMb")
            .setNegativeButton("稍后", null)
            .setPositiveButton("下载更新") { _, _ ->
                installer.download(release)
            }
            .show()
    }

    private fun toast(message: String) =
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
}
