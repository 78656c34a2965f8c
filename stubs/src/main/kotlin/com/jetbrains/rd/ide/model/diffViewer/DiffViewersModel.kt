// Stand-in of the host's diff viewers model of a client.
package com.jetbrains.rd.ide.model.diffViewer

import com.jetbrains.rd.ide.model.IdeRootModel

class DiffViewersModel

val IdeRootModel.diffViewersModel: DiffViewersModel get() = getOrCreateExtension(DiffViewersModel::class.java) { DiffViewersModel() }
