// Stand-in of the IDE host's region of the user.
package com.intellij.ide

enum class Region(private val externalName: String) {
  NOT_SET("not_set"), AMERICA("america"), EUROPE("europe"), ASIA("asia"), CHINA("china");

  fun externalName(): String = externalName
}
