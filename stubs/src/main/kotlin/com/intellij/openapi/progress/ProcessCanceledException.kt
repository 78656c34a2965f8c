// Stand-in of the IDE host's exception for a cancelled progress.
package com.intellij.openapi.progress

class ProcessCanceledException : RuntimeException()
