package online.jalvovex.ams

import android.app.AlertDialog.BUTTON_NEGATIVE
import android.app.AlertDialog.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.provider.Settings
import java.io.File
import online.jalvovex.ams.stubs.ShadowInstallSession
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** From the new-version dialog to the installer, as a person follows the dialogs. */
class UpdateInstallTest : AppTest() {
    /**
     * downloaded is the title expected once a file passes verification; mismatch is the message
     * expected when the version code or the signer check fails.
     */
    private val downloaded = "\u66f4\u65b0\u5df2\u4e0b\u8f7d"
    private val mismatch = "\u5b89\u88c5\u5305\u7684\u5e94\u7528\u3001\u7248\u672c\u6216\u7b7e\u540d\u6821\u9a8c\u5931\u8d25\u3002"
    /**
     * A release 0.1.11 is saved under its published filename, AMS-Android-0.1.11.apk.
     */
    private val updates get() = File(activity.cacheDir, "apk-updates")
    private val saved get() = File(updates, "AMS-Android-0.1.11.apk")

    @Before
    fun noSession() {
        // committed is static, so it is cleared to keep a previous test's session from counting.
        ShadowInstallSession.committed = null
    }

    private fun publish(code: Long = 12): JSONObject = server.publish(apk, "0.1.11", code)

    /** Launches the app, installed with the APK's own signer or with signer. */
    private fun start(signer: Signature? = null) {
        launch()
        val pm = activity.packageManager
        // The installed app is given the APK's own signers, so verification can pass, or the given
        // signer, so it fails; install permission is granted unless a test revokes it.
        val own = pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNING_CERTIFICATES)!!
            .signingInfo!!.apkContentsSigners.toList()
        shadowOf(pm).getInternalMutablePackageInfo(activity.packageName).signingInfo =
            SigningInfo(3, signer?.let(::listOf) ?: own, null, null)
        shadowOf(pm).setCanRequestPackageInstalls(true)
    }

    private fun download() {
        dialog().click(BUTTON_POSITIVE)
        settle()
    }

    private fun fileRequests() = server.requests("/download/android/files/")

    private fun status(code: Int, confirmation: Intent? = null) {
        val fillIn = Intent().putExtra(PackageInstaller.EXTRA_STATUS, code)
            .putExtra(Intent.EXTRA_INTENT, confirmation)
        // Sends the status through the receiver the app gave to commit, as the installer would,
        // then runs the app's handling on the main looper.
        ShadowInstallSession.committed!!.sendIntent(activity, 0, fillIn, null, null)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun downloadKeepsTheVerifiedFileAndReusesIt() {
        publish()
        start()
        download()
        assertEquals(downloaded, shadowOf(dialog()).title)
        assertArrayEquals(apk.readBytes(), saved.readBytes())
        assertEquals(listOf(saved), updates.listFiles()!!.toList())
        // The second check finds the verified file already saved and offers it again without a new
        // request.
        check()
        download()
        assertEquals(downloaded, shadowOf(dialog()).title)
        assertEquals(1, fileRequests())
    }

    @Test
    fun eachFailedCheckShowsItsMessageAndRetryDownloadsAgain() {
        // A digest unlike the file's fails verification; each retry downloads again, giving two
        // file requests.
        publish().put("sha256", "0".repeat(64))
        start()
        download()
        val failed = "\u66f4\u65b0\u4e0b\u8f7d\u5931\u8d25|\u5b89\u88c5\u5305\u6821\u9a8c\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u4e0b\u8f7d\u3002"
        assertEquals(failed, dialog().text())
        download()
        assertEquals(failed, dialog().text())
        assertEquals(2, fileRequests())
        // A changed version code, then an installed app with another signer, each fail the check
        // and leave no file saved.
        publish(code = 13)
        check()
        download()
        assertEquals(mismatch, shadowOf(dialog()).message)
        publish()
        start(signer = Signature("0123"))
        download()
        assertEquals(mismatch, shadowOf(dialog()).message)
        assertFalse(saved.exists())
    }

    @Test
    fun cancelEndsTheTransferWithNothingKept() {
        publish()
        start()
        // Throttled so the progress dialog is still open when its negative button is tapped;
        // afterwards no newer dialog appears and the folder is empty.
        server.slow = true
        dialog().click(BUTTON_POSITIVE)
        val progress = dialog()
        progress.click(BUTTON_NEGATIVE)
        settle()
        assertEquals(progress, dialog())
        assertEquals(emptyList<File>(), updates.listFiles()!!.toList())
    }

    @Test
    fun installAsksForPermissionThroughSettings() {
        publish()
        start()
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        // With install permission off, installing leads to the unknown-sources settings screen,
        // and the session is committed only if permission was granted there; the refused round
        // leaves the toast checked after the loop.
        for (allowed in listOf(false, true)) {
            check()
            download()
            dialog().click(BUTTON_POSITIVE)
            dialog().click(BUTTON_POSITIVE)
            val settings = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.action)
            shadowOf(activity.packageManager).setCanRequestPackageInstalls(allowed)
            shadowOf(activity).receiveResult(settings.intent, 0, null)
            settle()
            assertEquals(allowed, ShadowInstallSession.committed != null)
        }
        assertEquals(
            "\u5c1a\u672a\u5141\u8bb8 AMS \u5b89\u88c5\u5e94\u7528\u3002\u53ef\u4ee5\u518d\u6b21\u68c0\u67e5\u66f4\u65b0\u540e\u91cd\u8bd5\u5b89\u88c5\u3002",
            ShadowToast.getTextOfLatestToast(),
        )
    }

    @Test
    fun installerStatusesAreFollowed() {
        publish()
        start()
        download()
        dialog().click(BUTTON_POSITIVE)
        settle()
        val confirmation = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // A pending confirmation starts the installer's intent at once while resumed, holds it
        // while paused and starts it on resume.
        status(PackageInstaller.STATUS_PENDING_USER_ACTION, confirmation)
        assertEquals(confirmation, shadowOf(activity).nextStartedActivity)
        controller.pause()
        status(PackageInstaller.STATUS_PENDING_USER_ACTION, confirmation)
        assertNull(shadowOf(activity).nextStartedActivity)
        controller.resume()
        assertEquals(confirmation, shadowOf(activity).nextStartedActivity)
        // Success deletes the saved file; a later failure ends in a toast.
        status(PackageInstaller.STATUS_SUCCESS)
        assertFalse(saved.exists())

        check()
        download()
        dialog().click(BUTTON_POSITIVE)
        settle()
        status(PackageInstaller.STATUS_FAILURE)
        assertEquals(
            "\u5b89\u88c5\u672a\u5b8c\u6210\uff0c\u53ef\u4ee5\u518d\u6b21\u68c0\u67e5\u66f4\u65b0\u540e\u91cd\u8bd5\u5b89\u88c5\u3002",
            ShadowToast.getTextOfLatestToast(),
        )
    }
}
