/*
 * Keeps session tokens in memory, keyed by URL; setting the same URL again replaces the earlier
 * token.
 */
package com.intellij.cwm.plugin.common.lobby

object CWMSessionTokenStorage {
  fun getToken(url: String): CWMSessionToken? {
    return tokens[url]
  }

  fun setToken(url: String, token: CWMSessionToken) {
    tokens[url] = token
  }

  private val tokens = mutableMapOf<String, CWMSessionToken>()
}
