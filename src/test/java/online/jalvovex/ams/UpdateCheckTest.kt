/*
 * Checks the update-check messages: the automatic check at start stays silent when nothing is
 * newer and offers a newer release, while each manual check from the account page ends in a toast.
 */
package online.jalvovex.ams

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The automatic check at start, and manual checks posted by the account page. */
class UpdateCheckTest : AppTest() {
    @Test
    fun automaticCheckOffersANewerRelease() {
        // 15_728_640 bytes is 15 × 1,048,576, shown in the dialog as 15.0 MB.
        server.publish(apk, "0.1.11", 12).put("size", 15_728_640)
        launch()
        assertEquals("发现新版本|当前版本 0.1.10\n可升级到 0.1.11 · 15.0 MB", dialog().text())
    }

    @Test
    fun manualChecksReportWhatAutomaticChecksKeepQuiet() {
        server.publish(apk, "0.1.10", 11)
        launch()
        assertNull(ShadowToast.getLatestToast())
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        check()
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast())
        server.release = null
        check()
        assertEquals("暂未获取到此应用的正式版本信息。", ShadowToast.getTextOfLatestToast())
        // A filename naming 0.1.12 for release 0.1.11 makes the check fail.
        server.publish(apk, "0.1.11", 12).put("filename", "AMS-Android-0.1.12.apk")
        check()
        assertEquals("暂时无法检查更新，请稍后重试。", ShadowToast.getTextOfLatestToast())
        // The second check starts while the first is still running and only toasts; settle lets
        // the first finish before the test ends.
        check(wait = false)
        check(wait = false)
        assertEquals("正在检查更新", ShadowToast.getTextOfLatestToast())
        settle()
    }
}
