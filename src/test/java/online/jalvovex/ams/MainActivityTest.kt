/*
 * Checks that launching shows the portal with JavaScript on, offers both bridges to the portal
 * origin and asks the version service exactly once.
 */
package online.jalvovex.ams

import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MainActivityTest : AppTest() {
    @Test
    fun startShowsThePortalWithBothBridgesAndChecksOnce() {
        launch()
        assertEquals("https://ams.app.example", web.url)
        assertTrue(web.settings.javaScriptEnabled)
        assertEquals(
            listOf("AmsAndroidLogin", "AmsAppUpdate"),
            SupportLibReflectionUtil.objectsFor(web, "https://ams.app.example"),
        )
        assertEquals(1, server.requests("/download/android/current"))
    }
}
