// Replacement of the host's upload of support files to its maker: the file is copied into the
// folder of the setting standin.uploads (default <tmp>/standin-uploads) and its URL returned.
package com.jetbrains.rd.platform.diagnostics

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.standin.Host
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

object SupportInformationUploader {
  @JvmStatic fun uploadFile(file: File, fileName: String, indicator: ProgressIndicator): String {
    val folder = Path.of(System.getProperty("standin.uploads", System.getProperty("java.io.tmpdir") + "/standin-uploads"))
    Files.createDirectories(folder)
    val target = Files.copy(file.toPath(), folder.resolve(fileName), StandardCopyOption.REPLACE_EXISTING)
    Host.show("upload", "$fileName -> $target")
    return target.toUri().toString()
  }
}
