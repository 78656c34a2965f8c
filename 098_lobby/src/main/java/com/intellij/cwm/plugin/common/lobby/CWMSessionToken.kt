/*
 * Wraps a token string as either a one-time token or a session auth token, whose type defaults to
 * Bearer.
 */
package com.intellij.cwm.plugin.common.lobby

sealed class CWMSessionToken(val token: String) {
    class OneTimeToken(token: String) : CWMSessionToken(token)
    class SessionAuthToken(token: String, val type: String = "Bearer") : CWMSessionToken(token)
}
