// Stand-in of the host's rd scheduler that runs protocol work on the event thread.
package com.jetbrains.rd.platform.protocol

object EdtScheduler {
  fun queue(action: () -> Unit) = java.awt.EventQueue.invokeLater(action)
}
