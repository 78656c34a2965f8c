// Stand-in of the host's TURN credential decryption. The stand-in host knows no lobby's TURN
// secret: no credentials decrypt (null), so no TURN client is made.
package com.jetbrains.rdserver.connection

object TurnServerEncryptionUtil {
  @JvmStatic fun generateTurnSecretKey(lobbyServerBuildNumber: String): ByteArray = lobbyServerBuildNumber.toByteArray()

  @JvmStatic fun tryDecryptTurnServerSecretData(name: String, key: ByteArray, encrypted: String): String? = null
}
