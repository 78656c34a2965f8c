/*
 * Opens the stored URL in the browser through BrowserUtil when invoked.
 */
package com.intellij.cwm.plugin.toolbar

import com.intellij.ide.BrowserUtil

private object OpenUrlAction : () -> Unit {
  private val url = ""
  override fun invoke() {
    BrowserUtil.browse(url)
  }
}
