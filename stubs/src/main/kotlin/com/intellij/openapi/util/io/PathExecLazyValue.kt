// Stand-in of the IDE host's lazy "is this program on PATH" check, on the PATH of the processes
// the stand-in host starts.
package com.intellij.openapi.util.io

import com.intellij.standin.ProcessPath
import java.io.File
import java.util.function.Supplier

object PathExecLazyValue {
  @JvmStatic fun create(name: String): Supplier<Boolean> {
    val found by lazy { File(ProcessPath.find(name)).canExecute() }
    return Supplier { found }
  }
}
