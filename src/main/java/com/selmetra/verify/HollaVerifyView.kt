/*
 * Loads the verification page with the session token in the URL fragment, which is not sent to the
 * server. The page posts events as JSON (type, sessionId, state, code) to the "HollaVerify" bridge;
 * onEvent gets them on the main thread. A camera request waits for onCameraPermissionResult.
 */
package com.selmetra.verify

import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import org.json.JSONObject

class HollaVerifyView(
    context: Context,
    origin: String,
    token: String,
    private val onEvent: (VerifyEvent) -> Unit,
    private val onCameraPermissionNeeded: () -> Unit
) : WebView(context) {
    private var cameraRequest: PermissionRequest? = null

    init {
        val uri = HollaVerify.validate(origin, token)
        settings.javaScriptEnabled = true
        addJavascriptInterface(this, "HollaVerify")
        webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                cameraRequest = request
                onCameraPermissionNeeded()
            }
        }
        loadUrl(uri.buildUpon().path("/verify").encodedFragment("token=$token").build().toString())
    }

    @JavascriptInterface
    fun postMessage(message: String) {
        val json = JSONObject(message)
        fun optional(name: String) = if (json.isNull(name)) null else json.getString(name)
        val event = VerifyEvent(json.getString("type"), json.getString("sessionId"), optional("state"), optional("code"))
        post { onEvent(event) }
    }

    fun onCameraPermissionResult(granted: Boolean) {
        val request = cameraRequest ?: return
        cameraRequest = null
        if (granted) request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) else request.deny()
    }

    fun dispose() {
        removeJavascriptInterface("HollaVerify")
        cameraRequest = null
        destroy()
    }
}
