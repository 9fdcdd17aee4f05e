/*
 * Builds the launch intent for the verification activity after checking that the origin is a bare
 * HTTPS URL and the token has session-token form; validate throws IllegalArgumentException on
 * either failure.
 */
package com.selmetra.verify

import android.content.Context
import android.content.Intent
import android.net.Uri

object HollaVerify {
    fun intent(context: Context, baseUrl: String, sessionToken: String): Intent {
        validate(baseUrl, sessionToken)
        return Intent(context, HollaVerifyActivity::class.java)
            .putExtra("verifyOrigin", baseUrl).putExtra("verifyToken", sessionToken)
    }

    internal fun validate(baseUrl: String, token: String): Uri {
        val uri = Uri.parse(baseUrl)
        val validOrigin =
            uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo == null &&
                uri.query == null && uri.fragment == null && (uri.path ?: "") in listOf("", "/")
        require(validOrigin) { "Use an HTTPS verification origin." }
        // The token must be "hvs_", 36 hex digits or hyphens, a dot, then 43 URL-safe Base64
        // characters.
        require(Regex("^hvs_[0-9a-f-]{36}\\.[A-Za-z0-9_-]{43}$").matches(token)) {
            "Use a short-lived session token, never an API key."
        }
        return uri
    }
}
