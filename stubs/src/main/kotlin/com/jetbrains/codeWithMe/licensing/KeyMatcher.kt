// Stand-in of the host's licence key matcher. The stand-in host reads no licence key: every key is refused.
package com.jetbrains.codeWithMe.licensing

class KeyMatcher(key: String) {
  init {
    throw IllegalArgumentException("The stand-in host accepts no licence key")
  }

  fun matchesKey(productCode: String): Boolean = false
}
