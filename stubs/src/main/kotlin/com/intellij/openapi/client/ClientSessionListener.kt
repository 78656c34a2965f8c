// Stand-in of the IDE host's notice of a new client project session (application topic). A session
// ends by being disposed.
package com.intellij.openapi.client

import com.intellij.util.messages.Topic

interface ClientSessionListener {
  fun projectSessionStarted(session: ClientProjectSession) {}

  companion object {
    @JvmField val TOPIC: Topic<ClientSessionListener> = Topic(ClientSessionListener::class.java, Topic.BroadcastDirection.TO_CHILDREN)
  }
}
