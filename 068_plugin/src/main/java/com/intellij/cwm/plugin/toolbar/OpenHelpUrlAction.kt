package com.intellij.cwm.plugin.toolbar

import com.intellij.ide.BrowserUtil

/* A simple wrapper for BrowserUtil.browse that's also a function */
private object OpenHelpUrlAction : () -> Unit {
  private const val url = ""

  override fun invoke() {
    BrowserUtil.browse(url)
  }

}
