package com.intellij.cwm.plugin.common.control.following

/** Marks tool windows opened automatically because the lead is in them (not by the local user). */
object CodeWithMeToolWindowCookie {
  @Volatile var isAutoOpening: Boolean = false
    private set

  fun autoOpen(open: () -> Unit) {
    isAutoOpening = true
    try {
      open()
    }
    finally {
      isAutoOpening = false
    }
  }
}
