/*
 * Carries one verification event from the view to the hosting activity.
 */
package com.selmetra.verify

data class VerifyEvent(val type: String, val sessionId: String, val state: String?, val code: String?)
