// The PATH of the processes the stand-in host starts: a folder with a replacement of the system's
// sudo first, then the JVM's own PATH. The replacement takes only `--askpass [--] command...`: it
// runs $SUDO_ASKPASS with a prompt, refuses an empty answer and else runs the command (as the
// same user: it elevates nothing).
package com.intellij.standin

import java.io.File
import java.nio.file.Files

object ProcessPath {
  private val dir: File by lazy {
    Files.createTempDirectory("standin-bin").toFile().also { dir ->
      dir.deleteOnExit()
      File(dir, "sudo").apply {
        deleteOnExit()
        writeText("""
          |#!/bin/sh
          |[ "${'$'}1" = "--askpass" ] || { echo "sudo: the replacement takes only --askpass" >&2; exit 1; }
          |shift; [ "${'$'}1" = "--" ] && shift
          |password=${'$'}("${'$'}SUDO_ASKPASS" "[sudo] password for ${'$'}(id -un): ")
          |[ -n "${'$'}password" ] || { echo "sudo: no password was provided" >&2; exit 1; }
          |exec "${'$'}@"
          |""".trimMargin())
        setExecutable(true)
      }
    }
  }

  val value: String get() = dir.path + File.pathSeparator + System.getenv("PATH").orEmpty()

  /** The executable [name] on this PATH, or [name] itself when it is a path or not found. */
  fun find(name: String): String =
    if (name.contains(File.separatorChar)) name
    else value.split(File.pathSeparator).map { File(it, name) }.firstOrNull { it.canExecute() }?.path ?: name
}
