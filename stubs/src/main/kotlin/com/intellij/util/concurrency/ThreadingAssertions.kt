// Stand-in of the IDE host's thread assertions: checks the AWT event thread.
package com.intellij.util.concurrency

import java.awt.EventQueue

object ThreadingAssertions {
  @JvmStatic
  fun assertBackgroundThread() {
    check(!EventQueue.isDispatchThread()) { "Access from the event dispatch thread is not allowed" }
  }

  @JvmStatic
  fun assertEventDispatchThread() {
    check(EventQueue.isDispatchThread()) { "Access is allowed from the event dispatch thread only" }
  }
}
