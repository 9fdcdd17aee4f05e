/*
 * Prepares a PKCE-style authorization request and later checks the redirect that answers it.
 * create draws three random 32-byte secrets and sends the SHA-256 of the verifier as
 * codeChallenge, along with state and nonce. It keeps the verifier, state and nonce in the
 * returned object. codeFromCallback must be called on that same object, so the callback's state
 * can be matched before the code is returned.
 */
package com.selmetra.verify

import android.net.Uri
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom

data class ReuseAuthorization(
    val url: Uri,
    val codeVerifier: String,
    val state: String,
    val nonce: String,
    val redirectUri: Uri
) {
    fun codeFromCallback(callback: Uri): String {
        // Scheme, host, port and path must equal the redirect, and state must match, or
        // IllegalArgumentException is thrown; a missing code or one without the "hvc_" prefix
        // throws IllegalStateException.
        require(callback.scheme == redirectUri.scheme && callback.host == redirectUri.host &&
            callback.port == redirectUri.port && callback.path == redirectUri.path &&
            callback.getQueryParameter("state") == state) { "Invalid authorization callback" }
        return callback.getQueryParameter("code")?.takeIf { it.startsWith("hvc_") }
            ?: error("Authorization not completed")
    }

    companion object {
        private fun encoded(bytes: ByteArray): String =
            Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        /**
         * 32 random bytes encode to 43 unpadded URL-safe characters.
         */
        private fun secret(): String = ByteArray(32).also(SecureRandom()::nextBytes).let(::encoded)

        fun create(baseUrl: String, clientId: String, redirectUri: Uri, purpose: String): ReuseAuthorization {
            val origin = Uri.parse(baseUrl)
            require(origin.scheme == "https" && origin.host != null && origin.userInfo == null &&
                redirectUri.scheme == "https" && redirectUri.host != null && redirectUri.userInfo == null &&
                redirectUri.fragment == null)
            val verifier = secret(); val state = secret(); val nonce = secret()
            val challenge = encoded(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
            val url = origin.buildUpon().path("/identity/authorize").clearQuery().fragment(null)
                .appendQueryParameter("clientId", clientId)
                .appendQueryParameter("redirectUri", redirectUri.toString())
                .appendQueryParameter("purpose", purpose)
                .appendQueryParameter("codeChallenge", challenge)
                .appendQueryParameter("state", state)
                .appendQueryParameter("nonce", nonce).build()
            return ReuseAuthorization(url, verifier, state, nonce, redirectUri)
        }
    }
}
