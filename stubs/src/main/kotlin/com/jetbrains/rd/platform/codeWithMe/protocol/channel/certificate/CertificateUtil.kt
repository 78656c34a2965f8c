// Stand-in of the host's certificate helper. The host unpacks a CMS-signed token; this stand-in
// reads the form the replacement lobby server (com.intellij.standin.lobby.LobbyServer) issues:
// JSON {"sessionId", "nonce", "certificate": base64 of the lobby's certificate}. Nothing is verified.
package com.jetbrains.rd.platform.codeWithMe.protocol.channel.certificate

import com.jetbrains.codeWithMe.license.CertificateDecoder
import com.jetbrains.codeWithMe.lobby.SessionToken
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.Base64

object CertificateUtil {
  @JvmStatic
  fun getCmsCertificateDecoder(allowExpired: Boolean): CertificateDecoder = CertificateDecoder(allowExpired)

  @JvmStatic
  fun decodeToken(decoder: CertificateDecoder, sessionId: String, bytes: ByteArray): Pair<SessionToken, CertificateDecoder.CertificateData> {
    val json = Json.parseToJsonElement(bytes.decodeToString()).jsonObject
    val token = SessionToken(json.getValue("sessionId").jsonPrimitive.content, json["nonce"]?.jsonPrimitive?.contentOrNull)
    val certificate = Base64.getDecoder().decode(json.getValue("certificate").jsonPrimitive.content)
    return token to CertificateDecoder.CertificateData(certificate)
  }
}
