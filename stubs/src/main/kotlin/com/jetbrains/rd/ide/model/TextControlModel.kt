// Stand-in of the host's protocol model of a client's editor.
package com.jetbrains.rd.ide.model

class TextControlModel(val id: TextControlId) {
  internal val lookup = LookupModel()
}
