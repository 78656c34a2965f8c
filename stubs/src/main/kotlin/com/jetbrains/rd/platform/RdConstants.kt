// Stand-in of the host's rd constants: the characters a user name may not hold.
package com.jetbrains.rd.platform

object RdConstants {
  @JvmField val notAllowedNameCharactersRegex: Regex = Regex("[\\p{Cntrl}<>&\"]")
}
