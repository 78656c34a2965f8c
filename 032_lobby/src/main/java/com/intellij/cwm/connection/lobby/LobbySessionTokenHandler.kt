/*
 * Decodes a local and a remote session token frame and keeps the decoded tokens only once they
 * agree with each other. handleAndSetSessionTokens decodes each frame's bytes with a decoder tied
 * to sessionId. It then requires the same session id, different nonces and the same certificate
 * fingerprint in both. Only after every check passes are remoteToken and localToken set and the
 * optional consumer called. A failed check throws IllegalStateException before either field is
 * assigned.
 */
package com.intellij.cwm.connection.lobby

import com.intellij.platform.split.connection.protocol.channel.frame.SessionTokenFrame
import com.intellij.platform.split.connection.protocol.wire.SessionTokenHandler
import com.jetbrains.codeWithMe.license.CertificateDecoder
import com.jetbrains.codeWithMe.lobby.SessionToken
import com.jetbrains.rd.platform.codeWithMe.protocol.channel.certificate.CertificateUtil
import com.jetbrains.rd.platform.util.sha3Fingerprint

internal class LobbySessionTokenHandler(
  val sessionId: String,
  val token: ByteArray,
  private val sessionTokenConsumer: ((myToken: SessionToken, otherSessionToken: SessionToken) -> Unit)?,
) : SessionTokenHandler {
  /**
   * Stays null until a handleAndSetSessionTokens call has passed all its checks.
   */
  override var remoteToken: SessionToken? = null
    private set
  override var localToken: SessionToken? = null
    private set

  private fun unpackAndValidateSessionToken(
    bytes: ByteArray,
    allowExpiredTokens: Boolean,
    name: String,
  ): Pair<SessionToken, CertificateDecoder.CertificateData> {
    val decoder = CertificateUtil.getCmsCertificateDecoder(allowExpiredTokens)
    val (unpackedToken, certificateData) = CertificateUtil.decodeToken(decoder, sessionId, bytes)
    logger.info("$name Got session token and certificate data")
    return unpackedToken to certificateData
  }

  fun handleAndSetSessionTokens(
    frame: SessionTokenFrame,
    otherFrame: SessionTokenFrame,
    name: String,
    allowExpiredTokens: Boolean,
  ) {
    val (myUnpackedSessionToken, myTokenSignature) = unpackAndValidateSessionToken(frame.data, allowExpiredTokens, name)
    val (othersUnpackedToken, othersTokenSignature) = unpackAndValidateSessionToken(otherFrame.data, allowExpiredTokens, name)

    check(myUnpackedSessionToken.sessionId == othersUnpackedToken.sessionId) { "Session id is not matched in token" }
    // A null local nonce skips the comparison, so two tokens that both lack a nonce are accepted.
    check(myUnpackedSessionToken.nonce == null || myUnpackedSessionToken.nonce != othersUnpackedToken.nonce){
      "Remote session token has the same nonce as local token"
    }
    check(myTokenSignature.certificate.sha3Fingerprint == othersTokenSignature.certificate.sha3Fingerprint) {
      "Session token certificate fingerprint mismatch"
    }
    remoteToken = othersUnpackedToken
    localToken = myUnpackedSessionToken
    // Both fields were assigned just above, which is what the non-null assertions rely on.
    sessionTokenConsumer?.invoke(localToken!!, remoteToken!!)
  }
}
