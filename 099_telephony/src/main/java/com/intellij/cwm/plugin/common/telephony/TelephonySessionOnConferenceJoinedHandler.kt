package com.intellij.cwm.plugin.common.telephony

internal suspend fun TelephonySession.onConferenceJoinedHandler(parsedJitsiEvent: JitsiEvent) {
    // The event message carries whether the call was opened in the browser
    val isCallInBrowserParamValue = parsedJitsiEvent.parameters.message.toBoolean()
    if (isCallInBrowserParamValue) {
        isCallInBrowser.set(true)
    }
    conferenceJoined.set(true)
    joiningCall.set(false)
}
