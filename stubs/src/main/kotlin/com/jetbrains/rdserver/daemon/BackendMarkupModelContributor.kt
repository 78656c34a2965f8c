// Stand-in of the host's source of one editor markup model sent to a client.
package com.jetbrains.rdserver.daemon

interface BackendMarkupModelContributor {
  val documentVersion: Long
}
