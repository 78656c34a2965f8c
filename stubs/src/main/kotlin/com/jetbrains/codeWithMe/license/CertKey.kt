// Stand-in of the host's licence key reader. The stand-in host reads no licence key: every key is refused.
package com.jetbrains.codeWithMe.license

class CertKey(key: String) {
  init {
    throw IllegalArgumentException("The stand-in host accepts no licence key")
  }

  fun isExpired(productCode: String): Boolean = true
}
