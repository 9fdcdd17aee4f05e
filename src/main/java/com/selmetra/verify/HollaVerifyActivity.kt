/*
 * Hosts the verification view and turns its events into an activity result carrying sessionId,
 * state and event type. A cancelled result is set first, so an early finish or back navigation
 * still returns one; only "complete" gives RESULT_OK. The view requests camera permission through
 * a callback, the grant is routed back to it, and lifecycle calls are forwarded until it is
 * disposed on destroy.
 */
package com.selmetra.verify

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle

class HollaVerifyActivity : Activity() {
    private var verifyView: HollaVerifyView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val origin = intent.getStringExtra("verifyOrigin") ?: return finish()
        val token = intent.getStringExtra("verifyToken") ?: return finish()
        // These are the 36 characters after the four-character prefix, which for a token matching
        // the validate pattern is the hex-and-hyphen segment.
        setResult(RESULT_CANCELED, Intent().putExtra("sessionId", token.drop(4).take(36)).putExtra("event", "cancelled"))
        try {
            verifyView = HollaVerifyView(this, origin, token, { event ->
                if (event.type == "complete" || event.type == "cancelled") {
                    setResult(if (event.type == "complete") RESULT_OK else RESULT_CANCELED,
                        Intent().putExtra("sessionId", event.sessionId)
                            .putExtra("state", event.state).putExtra("event", event.type))
                    finish()
                }
            }, { requestPermissions(arrayOf(Manifest.permission.CAMERA), 7041) })
            setContentView(verifyView)
        } catch (_: IllegalArgumentException) {
            setResult(RESULT_CANCELED, Intent().putExtra("error", "INVALID_CONFIGURATION"))
            finish()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 7041) verifyView?.onCameraPermissionResult(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
    }

    override fun onPause() { verifyView?.evaluateJavascript("verifyCapturePause()", null); verifyView?.onPause(); super.onPause() }
    override fun onResume() { super.onResume(); verifyView?.onResume() }
    override fun onDestroy() { verifyView?.dispose(); verifyView = null; super.onDestroy() }
}
