package online.jalvovex.ams

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The portal's pages post to the bridges through the WebView engine stand-in. */
class BridgesTest : AppTest() {
    private val portal = "https://ams.app.example"
    /**
     * 43 characters from the URL-safe Base64 alphabet; shortened by one or padded with '=', the
     * nonce gets an empty JSON object back instead of a signature.
     */
    private val nonce = "A".repeat(40) + "_-9"

    /**
     * Verifies the single reply's signature over the UTF-8 text with the X.509-encoded EC key it
     * carries, then returns that key so two replies can be compared.
     */
    private fun signed(reply: List<String>, text: String): String {
        val json = JSONObject(reply.single())
        val key = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(json.getString("key"))))
        val verifier = Signature.getInstance("SHA256withECDSA").apply {
            initVerify(key)
            update(text.toByteArray(Charsets.UTF_8))
        }
        assertTrue(verifier.verify(Base64.getDecoder().decode(json.getString("signature"))))
        return json.getString("key")
    }

    @Test
    fun loginChallengesAreSignedByOneInstallationKey() {
        launch()
        val second = nonce.reversed()
        assertEquals(
            signed(post("$portal/mobile/login", "AmsAndroidLogin", nonce), nonce),
            signed(post("$portal/mobile/login", "AmsAndroidLogin", second), second),
        )
    }

    @Test
    fun loginAnswersOnlyTheLoginPageOfThePortal() {
        launch()
        assertEquals(listOf("{}"), post("$portal/mobile/login", "AmsAndroidLogin", nonce.drop(1)))
        assertEquals(listOf("{}"), post("$portal/mobile/login", "AmsAndroidLogin", "$nonce="))
        for (page in listOf("$portal/mobile/account", "https://elsewhere.example/mobile/login")) {
            assertEquals(emptyList<String>(), post(page, "AmsAndroidLogin", nonce))
        }
        val other = "https://elsewhere.example"
        assertEquals(emptyList<String>(), post("$portal/mobile/login", "AmsAndroidLogin", nonce, other))
        assertEquals(
            emptyList<String>(),
            post("$portal/mobile/login", "AmsAndroidLogin", nonce, mainFrame = false),
        )
    }

    @Test
    fun accountPageGetsTheVersionAndNothingElseDoes() {
        launch()
        val account = "$portal/mobile/account"
        assertEquals(listOf("{\"versionName\":\"0.1.10\"}"), post(account, "AmsAppUpdate", "version"))
        assertEquals(emptyList<String>(), post("$portal/mobile/login", "AmsAppUpdate", "version"))
        // The same origin written with its default port is refused, so the page is matched as
        // written.
        assertEquals(emptyList<String>(), post("$portal:443/mobile/account", "AmsAppUpdate", "version"))
        assertEquals(emptyList<String>(), post(account, "AmsAppUpdate", "version", mainFrame = false))
        assertEquals(emptyList<String>(), post(account, "AmsAppUpdate", "versions"))
    }
}
