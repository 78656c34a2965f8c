// Stand-in of the host's data of a connecting guest: its name, client id and certificate fingerprint.
package com.jetbrains.rdserver.startup

import com.intellij.codeWithMe.ClientId

data class SecureClientData(val userName: String, val clientId: ClientId, val clientFingerprint: String)
