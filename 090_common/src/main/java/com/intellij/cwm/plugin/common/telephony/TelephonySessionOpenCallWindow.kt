/*
 * Invoking it opens the call window for the session's project, with no checks.
 */
package com.intellij.cwm.plugin.common.telephony

internal class TelephonySessionOpenCallWindow(private val session: TelephonySession) {
  operator fun invoke() {
    OpenCallWindowAction.openCallWindow(session.project)
  }
}
