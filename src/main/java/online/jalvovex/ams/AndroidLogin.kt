/*
 * Lets a trusted login page inside a WebView get a one-off nonce signed with a per-installation EC
 * key kept in the Android Keystore. bindAndroidLogin registers a message listener that checks the
 * frame, the sender and the current page before handing the nonce to signLoginChallenge. That
 * function creates the key on first use, then reuses it. The page receives the Base64 public key
 * and signature as JSON, or an empty JSON object when anything fails.
 */
package online.jalvovex.ams

import android.net.Uri
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import org.json.JSONObject

private const val LOGIN_KEY = "ams-login-installation"
/**
 * Exactly 43 URL-safe Base64 characters, which is the unpadded length of 32 bytes, so padded,
 * shorter or longer nonces are refused.
 */
private val noncePattern = Regex("[A-Za-z0-9_-]{43}")

fun bindAndroidLogin(
    web: WebView,
    origin: String,
    trusted: (Uri) -> Boolean,
) {
    // On WebViews without listener support no bridge object is injected, so the page cannot
    // request a signature at all.
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return
    WebViewCompat.addWebMessageListener(
        web,
        "AmsAndroidLogin",
        setOf(origin),
    ) { _, message, source, isMainFrame, reply ->
        val page = Uri.parse(web.url.orEmpty())
        val text = message.data.orEmpty()
        // Subframes, untrusted senders and any page other than the login path get no reply at all,
        // not even an empty one.
        if (isMainFrame && trusted(source) && trusted(page) && page.path == "/mobile/login") {
            // A bad nonce and any keystore or signing error both fall through to an empty JSON
            // object instead of throwing into the WebView callback.
            val data = runCatching {
                require(noncePattern.matches(text))
                signLoginChallenge(text)
            }.getOrNull() ?: JSONObject()
            reply.postMessage(data.toString())
        }
    }
}

private fun signLoginChallenge(nonce: String): JSONObject {
    val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    // The key is generated only when the alias is missing, so every later login signs with the
    // same key and reports the same public key.
    if (!store.containsAlias(LOGIN_KEY)) {
        KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_EC,
            "AndroidKeyStore",
        ).apply {
            initialize(
                KeyGenParameterSpec.Builder(LOGIN_KEY, KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .build(),
            )
        }.generateKeyPair()
    }
    val entry = store.getEntry(LOGIN_KEY, null) as KeyStore.PrivateKeyEntry
    val signature = Signature.getInstance("SHA256withECDSA").apply {
        initSign(entry.privateKey)
        update(nonce.toByteArray(Charsets.UTF_8))
    }.sign()
    // The key is sent in its standard encoded public-key form, and NO_WRAP keeps both values on a
    // single line with no line breaks.
    return JSONObject()
        .put("key", Base64.encodeToString(entry.certificate.publicKey.encoded, Base64.NO_WRAP))
        .put("signature", Base64.encodeToString(signature, Base64.NO_WRAP))
}
