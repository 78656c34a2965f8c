// Stand-in of the guest host's message bundle: it holds no texts here, so it gives the key back.
package com.jetbrains.thinclient

object PlatformFrontendSplitBundle {
  @JvmStatic fun message(key: String, vararg params: Any?): String = key
}
