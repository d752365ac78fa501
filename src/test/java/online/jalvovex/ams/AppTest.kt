package online.jalvovex.ams

import android.app.AlertDialog
import android.os.Looper
import android.webkit.WebView
import java.io.File
import online.jalvovex.ams.stubs.AndroidKeyStoreStub
import online.jalvovex.ams.stubs.ReleaseServer
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

/** Runs the app from its start, MainActivity launched by Robolectric, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val server = ReleaseServer()
    protected val apk = File(javaClass.getResource("/update.apk")!!.toURI())
    protected lateinit var controller: ActivityController<MainActivity>
    protected val activity: MainActivity get() = controller.get()
    protected val web: WebView
        get() = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    @Before
    fun keystore() = AndroidKeyStoreStub.install()

    @After
    fun stopServer() = server.close()

    protected fun launch() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
    }

    /** Waits for the app's worker threads, then runs what they posted to the main thread. */
    protected fun settle() {
        Thread.getAllStackTraces().keys.filter { it.name.startsWith("ams-") }.forEach { it.join(20_000) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Moves the WebView to page, posts data to bridge from a frame of source; gives the replies. */
    protected fun post(
        page: String,
        bridge: String,
        data: String,
        source: String = "https://ams.app.example",
        mainFrame: Boolean = true,
    ): List<String> {
        web.loadUrl(page)
        return SupportLibReflectionUtil.post(web, bridge, data, source, mainFrame)
    }

    /** Checks for an update by hand, as the account page does. */
    protected fun check(wait: Boolean = true) {
        post("https://ams.app.example/mobile/account", "AmsAppUpdate", "check")
        if (wait) settle()
    }

    protected fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    protected fun AlertDialog.text() = "${shadowOf(this).title}|${shadowOf(this).message}"

    protected fun AlertDialog.click(which: Int) {
        getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
