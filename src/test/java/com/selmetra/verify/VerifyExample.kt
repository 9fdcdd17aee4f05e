// Example (mvn -q test -Dtest=VerifyExample): the calling app's part; it plays the verification page and
// the identity server, which nothing here contacts. Robolectric stands in for Android.
package com.selmetra.verify

import android.net.Uri
import android.webkit.PermissionRequest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Walks the calling app through one verification, a camera prompt and a reuse authorization,
 * printing what each step returns instead of asserting.
 */
@RunWith(RobolectricTestRunner::class)
class VerifyExample {
    @Test fun run() {
        val app = RuntimeEnvironment.getApplication()
        val token = "hvs_${"0f1e2d3c-".repeat(4)}.${"Q".repeat(43)}"
        val intent = HollaVerify.intent(app, "https://verify.example.com", token)
        // An http origin is rejected when the intent is built; the message is printed and the run
        // goes on.
        runCatching { HollaVerify.intent(app, "http://verify.example.com", token) }.onFailure { println("http origin: ${it.message}") }
        fun start() = Robolectric.buildActivity(HollaVerifyActivity::class.java, intent).setup().get()

        val activity = start()
        println("page loaded: ${page(activity).lastLoadedUrl}")
        // The page reports an approved result, which finishes the activity with RESULT_OK.
        post(activity, """{"type":"complete","sessionId":"0f1e2d3c","state":"approved"}""")
        println("finishing, resultCode, sessionId, state, event, error: ${result(activity)}")

        // A fresh activity is started because the first one has finished.
        val again = start()
        val request = PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        page(again).webChromeClient.onPermissionRequest(request)
        val asked = shadowOf(again).lastRequestedPermission
        // A result of 0 grants the permission, so the stored page request is granted video
        // capture.
        again.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0))
        println("asked for ${asked.requestedPermissions.toList()}, granted; the page's request got: ${request.answer}")

        val auth = ReuseAuthorization.create("https://id.example.com", "example-app", Uri.parse("https://app.example.com/cb"), "age")
        println("authorize: ${auth.url}")
        val back = "https://app.example.com/cb?code=hvc_example&state="
        // Echoing the state from the authorize URL, as the identity server would, returns the
        // code; the forged state below makes codeFromCallback throw.
        println("code: ${auth.codeFromCallback(Uri.parse(back + auth.url.getQueryParameter("state")))}")
        runCatching { auth.codeFromCallback(Uri.parse(back + "forged")) }.onFailure { println("other state: ${it.message}") }
    }
}
