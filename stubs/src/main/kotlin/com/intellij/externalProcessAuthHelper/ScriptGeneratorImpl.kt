// Stand-in of the IDE host's callback-script generator: a shell script that runs an external
// app's main class with the JVM and classes the host runs on, passing the script's arguments.
package com.intellij.externalProcessAuthHelper

import java.io.File

class ScriptGeneratorImpl {
  fun generate(mainClass: Class<*>): String {
    val java = File(System.getProperty("java.home"), "bin/java").path
    val classPath = listOf(mainClass, Unit::class.java).joinToString(File.pathSeparator) {
      File(it.protectionDomain.codeSource.location.toURI()).path
    }
    return "#!/bin/sh\nexec '$java' -cp '$classPath' ${mainClass.name} \"$@\"\n"
  }
}
