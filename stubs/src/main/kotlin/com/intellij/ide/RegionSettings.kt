// Stand-in of the IDE host's region setting: the setting ide.region (an external name, e.g. china).
package com.intellij.ide

object RegionSettings {
  @JvmStatic fun getRegion(): Region =
    Region.entries.firstOrNull { it.externalName() == System.getProperty("ide.region") } ?: Region.NOT_SET
}
