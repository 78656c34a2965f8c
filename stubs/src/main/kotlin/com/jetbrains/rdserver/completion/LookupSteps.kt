// Stand-in of the host's lookup steps sent to a client.
package com.jetbrains.rdserver.completion

import com.intellij.openapi.editor.Editor
import com.intellij.standin.Host
import com.jetbrains.rdserver.editors.clientId

fun sendLookupCreateStep(editor: Editor, lookupId: Int) {
  Host.show("lookup", "create step sent to ${editor.clientId}: custom lookup $lookupId")
}
