// Stand-in of the IDE host's user agreements: a document is accepted once setAccepted was called
// for it in this process (the stand-in keeps no acceptance on disk).
package com.intellij.ide.gdpr

import java.util.concurrent.ConcurrentHashMap

object EndUserAgreement {
  private val accepted = ConcurrentHashMap.newKeySet<String>()

  class Document(val name: String, val text: String) {
    fun isAccepted(): Boolean = name in accepted
  }

  @JvmStatic fun setAccepted(document: Document) {
    accepted.add(document.name)
  }

  /** Forgets every acceptance (a new user of the stand-in host). */
  fun reset() = accepted.clear()
}
