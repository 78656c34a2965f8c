// Stand-in of the host's rd model of a notebook file editor sent to a client.
package com.jetbrains.rd.ide.model

class NotebookFileEditorModel(val path: String)
