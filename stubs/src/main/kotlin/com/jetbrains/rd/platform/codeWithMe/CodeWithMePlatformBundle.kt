// Stand-in of the host's remote-development platform messages: the key marked missing ("!key!"),
// since the stand-in host has none of the host's texts.
package com.jetbrains.rd.platform.codeWithMe

object CodeWithMePlatformBundle {
  @JvmStatic fun message(key: String, vararg params: Any?): String = "!$key!"
}
