// Stand-in of the host's lookup that mirrors another user's lookup in a follower's editor.
package com.jetbrains.rd.ide.completion

import com.intellij.codeInsight.lookup.LookupArranger
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

class FollowerLookupImpl(project: Project, editor: Editor, arranger: LookupArranger) : LookupImpl(project, editor, arranger) {
  override val isOwnLookup: Boolean get() = false
}
