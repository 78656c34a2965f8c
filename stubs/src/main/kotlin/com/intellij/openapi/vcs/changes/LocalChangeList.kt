// Stand-in of the IDE host's change list.
package com.intellij.openapi.vcs.changes

data class LocalChangeList(val id: String, val name: String, val comment: String?)
