// Stand-in of the IDE host's file-to-document mapping: one document per file, read from disk when
// the file exists.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import java.io.File
import java.util.concurrent.ConcurrentHashMap

open class FileDocumentManager {
  private val documents = ConcurrentHashMap<VirtualFile, Document>()

  fun getDocument(file: VirtualFile): Document? = documents.getOrPut(file) {
    val text = (file as? LightVirtualFile)?.content ?: File(file.path).takeIf { it.isFile }?.readText() ?: ""
    DocumentImpl(text)
  }

  fun getFile(document: Document): VirtualFile? = documents.entries.firstOrNull { it.value === document }?.key

  companion object {
    private val INSTANCE = FileDocumentManager()
    @JvmStatic fun getInstance(): FileDocumentManager = INSTANCE
  }
}
