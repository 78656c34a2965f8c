/*
 * Only while the session's joining flag is set, clears both the conference-joined flag and the
 * joining flag.
 */
package com.intellij.cwm.plugin.common.telephony

internal class TelephonySessionResetJoining(
  private val session: TelephonySession,
) {
  operator fun invoke() {
    if (session.joiningCall.value) {
      session.conferenceJoined.set(false)
      session.joiningCall.set(false)
    }
  }
}
