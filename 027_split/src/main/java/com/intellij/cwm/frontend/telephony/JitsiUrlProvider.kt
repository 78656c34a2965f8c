package com.intellij.cwm.frontend.telephony

/** Gives the guest the URL of the session's call room, if the session has one. */
interface JitsiUrlProvider {
  fun getJitsiUrl(): String?
}
