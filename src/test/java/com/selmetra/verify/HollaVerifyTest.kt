/*
 * Robolectric tests drive HollaVerifyActivity and its HollaVerifyView end to end. The helpers
 * below find the view in a started activity, post page messages through the bridge object and read
 * the activity's result back as one list. ReuseAuthorization is tested without an activity.
 */
package com.selmetra.verify

import android.app.Activity
import android.net.Uri
import android.util.Base64
import android.view.ViewGroup
import android.webkit.PermissionRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.security.MessageDigest

// Shared with VerifyExample.
fun page(a: Activity) = shadowOf(a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as HollaVerifyView)
/**
 * The object registered as the bridge is the view itself; idling the main looper lets the event
 * postMessage queued with post reach onEvent before the caller asserts.
 */
fun post(a: Activity, message: String) {
    (page(a).getJavascriptInterface("HollaVerify") as HollaVerifyView).postMessage(message)
    ShadowLooper.idleMainLooper()
}
/**
 * Every result test compares against this shape: finishing flag, result code, then the sessionId,
 * state, event and error extras.
 */
fun result(a: Activity) = shadowOf(a).run {
    listOf(a.isFinishing, resultCode) + listOf("sessionId", "state", "event", "error").map { resultIntent.getStringExtra(it) }
}
class PageRequest(private val resource: String) : PermissionRequest() {
    var answer: String? = null
    override fun getOrigin(): Uri = Uri.parse("https://verify.example.com")
    override fun getResources() = arrayOf(resource)
    override fun grant(resources: Array<out String>) { answer = "grant ${resources.toList()}" }
    override fun deny() { answer = "deny" }
}

@RunWith(RobolectricTestRunner::class)
class HollaVerifyTest {
    /**
     * The token is hvs_, a session part, a dot, then a secret part; pageEventsBecomeTheResult
     * expects the session part, twelve copies of a1-, as the sessionId.
     */
    private val token = "hvs_${"a1-".repeat(12)}.${"x_".repeat(21)}Z"
    private val origin = "https://verify.example.com"

    /**
     * The intent is built with the valid token so HollaVerify.intent passes, then the verifyToken
     * extra is overwritten, which lets a bad token such as sk_1 reach the activity.
     */
    private fun start(token: String = this.token) = Robolectric.buildActivity(HollaVerifyActivity::class.java,
        HollaVerify.intent(RuntimeEnvironment.getApplication(), origin, this.token).putExtra("verifyToken", token)).setup()

    @Test fun intentChecksOriginAndToken() {
        val intent = HollaVerify.intent(RuntimeEnvironment.getApplication(), origin, token)
        assertEquals(listOf(HollaVerifyActivity::class.java.name, origin, token),
            listOf(intent.component?.className, intent.getStringExtra("verifyOrigin"), intent.getStringExtra("verifyToken")))
        val https = "Use an HTTPS verification origin."
        // An http scheme, a path, a query or user info each fail with the HTTPS message; sk_1
        // fails with its own message.
        for ((o, t, message) in listOf("http://a.com", "https://a.com/p", "https://a.com/?q=1", "https://u@a.com").map { Triple(it, token, https) } +
            Triple(origin, "sk_1", "Use a short-lived session token, never an API key."))
            assertEquals(message, assertThrows(IllegalArgumentException::class.java) { HollaVerify.validate(o, t) }.message)
    }

    @Test fun authorizationRequestAndCallback() {
        val redirect = "https://app.example.com/cb"
        val auth = ReuseAuthorization.create("https://id.example.com", "app", Uri.parse(redirect), "age")
        // The expected challenge is SHA-256 of the verifier in base64url without padding or
        // wrapping.
        val digest = MessageDigest.getInstance("SHA-256").digest(auth.codeVerifier.toByteArray())
        val challenge = Base64.encodeToString(digest, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        assertEquals("https://id.example.com/identity/authorize?clientId=app&redirectUri=https%3A%2F%2Fapp.example.com%2Fcb" +
            "&purpose=age&codeChallenge=$challenge&state=${auth.state}&nonce=${auth.nonce}", "${auth.url}")
        for ((o, r) in listOf("http://id.example.com" to redirect, "https://id.example.com" to "http://app.example.com/cb"))
            assertThrows(IllegalArgumentException::class.java) { ReuseAuthorization.create(o, "app", Uri.parse(r), "age") }

        fun callback(url: String) = auth.codeFromCallback(Uri.parse(url.replace("S", auth.state)))
        assertEquals("hvc_1", callback("$redirect?state=S&code=hvc_1"))
        // A mismatched state or another host throws IllegalArgumentException; a missing code or
        // the code 1 throws IllegalStateException.
        for (bad in listOf("$redirect?state=T&code=hvc_1", "https://evil.example.com/cb?state=S&code=hvc_1"))
            assertThrows(IllegalArgumentException::class.java) { callback(bad) }
        for (bad in listOf("$redirect?state=S", "$redirect?state=S&code=1"))
            assertThrows(IllegalStateException::class.java) { callback(bad) }
    }

    @Test fun pageEventsBecomeTheResult() {
        val a = start().get()
        assertEquals("$origin/verify#token=$token", page(a).lastLoadedUrl)
        // Progress does not finish the activity; the preset result is already a cancellation with
        // the token's session part.
        post(a, """{"type":"progress","sessionId":"s1"}""")
        assertEquals(listOf(false, Activity.RESULT_CANCELED, "a1-".repeat(12), null, "cancelled", null), result(a))
        post(a, """{"type":"complete","sessionId":"s1","state":"approved"}""")
        assertEquals(listOf(true, Activity.RESULT_OK, "s1", "approved", "complete", null), result(a))
        val b = start().get()
        post(b, """{"type":"cancelled","sessionId":"s2","state":null}""")
        assertEquals(listOf(true, Activity.RESULT_CANCELED, "s2", null, "cancelled", null), result(b))
        // With sk_1 the activity finishes at once, setting only the INVALID_CONFIGURATION error.
        assertEquals(listOf(true, Activity.RESULT_CANCELED, null, null, null, "INVALID_CONFIGURATION"), result(start("sk_1").get()))
    }

    @Test fun cameraRequestIsAnsweredByThePermission() {
        val video = PermissionRequest.RESOURCE_VIDEO_CAPTURE
        for ((result, answer) in listOf(0 to "grant [$video]", -1 to "deny")) {
            val a = start().get()
            val request = PageRequest(video)
            page(a).webChromeClient.onPermissionRequest(request)
            val asked = shadowOf(a).lastRequestedPermission
            // The page's request must lead to a CAMERA permission request with code 7041; 0 grants
            // it and -1 denies it.
            assertEquals(listOf(7041, android.Manifest.permission.CAMERA), listOf(asked.requestCode) + asked.requestedPermissions)
            a.onRequestPermissionsResult(7041, asked.requestedPermissions, intArrayOf(result))
            assertEquals(answer, request.answer)
        }
    }

    @Test fun lifecycleReachesTheView() {
        // Pausing must call verifyCapturePause() and pause the view; destroying the activity must
        // destroy the view.
        val view = page(start().pause().stop().destroy().get())
        assertEquals(listOf("verifyCapturePause()", true, true), listOf(view.lastEvaluatedJavascript, view.wasOnPauseCalled(), view.wasDestroyCalled()))
    }
}
