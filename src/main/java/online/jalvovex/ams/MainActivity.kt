/*
 * Shows the portal in a WebView that fills the activity, attaches the login and update bridges,
 * loads the portal, then starts one update check.
 */
package online.jalvovex.ams

import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created before the activity starts, since its installer registers an activity result.
        val update = AppUpdate(this)
        val origin = Uri.parse(BuildConfig.AMS_ORIGIN)
        val web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.webViewClient = WebViewClient()
        setContentView(web)
        bindAndroidLogin(web, BuildConfig.AMS_ORIGIN) {
            it.scheme == origin.scheme &&
                it.host == origin.host &&
                it.port == origin.port &&
                it.userInfo == null
        }
        update.bind(web)
        web.loadUrl(BuildConfig.AMS_ORIGIN)
        update.checkForUpdate()
    }
}
