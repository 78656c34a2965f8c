package com.intellij.cwm.plugin.following

import com.intellij.openapi.client.ClientProjectSession

/** The follow-me manager of the host's own session; it also counts the users joined to the call. */
class LocalFollowMeManager(session: ClientProjectSession) : ClientFollowMeManager(session) {
  init {
    observeUserProperties()
  }
}
