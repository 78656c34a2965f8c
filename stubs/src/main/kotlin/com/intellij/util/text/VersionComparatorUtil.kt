// Stand-in of the IDE host's version comparison: dot/dash separated parts, numbers compared as
// numbers, other parts as text (a number is newer than text).
package com.intellij.util.text

object VersionComparatorUtil {
  @JvmStatic fun compare(v1: String?, v2: String?): Int {
    val a = v1.orEmpty().split('.', '-', '_').filter { it.isNotEmpty() }
    val b = v2.orEmpty().split('.', '-', '_').filter { it.isNotEmpty() }
    for (i in 0 until maxOf(a.size, b.size)) {
      val x = a.getOrNull(i) ?: return -1
      val y = b.getOrNull(i) ?: return 1
      val nx = x.toBigIntegerOrNull()
      val ny = y.toBigIntegerOrNull()
      val c = when {
        nx != null && ny != null -> nx.compareTo(ny)
        nx != null -> 1
        ny != null -> -1
        else -> x.compareTo(y, ignoreCase = true)
      }
      if (c != 0) return c.coerceIn(-1, 1)
    }
    return 0
  }
}
