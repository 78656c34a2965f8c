/*
 * Decides whether a guest connecting to a shared project is accepted, declined or refused because
 * of a guest limit. The companion's isAtConcurrentGuestLimit looks for a valid license stamp among
 * the accepted product codes. Without one, and without an active on-premise session, it caps
 * guests at three users. askForConfirmationIfNeeded runs in the background on the manager's
 * lifetime and first tries to auto-accept. Otherwise it falls back to getConfirmationFuture, which
 * either applies unattended-host rules or shows an access notification with a PIN.
 */
package com.intellij.cwm.plugin.connection

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.ui.AccessNotification
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.join.RdServerJoinLinkManager
import com.intellij.cwm.plugin.join.RdServerLobbySessionManager
import com.intellij.cwm.plugin.license.LicenseChecker as LicenseStampCheck
import com.intellij.openapi.application.impl.ApplicationInfoImpl
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.launchBackground
import com.intellij.ui.LicensingFacade
import com.jetbrains.codeWithMe.license.CertKey
import com.jetbrains.codeWithMe.license.CertificateDecoder
import com.jetbrains.codeWithMe.lobby.SessionToken
import com.jetbrains.rd.platform.codeWithMe.connection.SelfSignedCertificate
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.connection.ClientAcceptState
import com.jetbrains.rdserver.startup.RdServerConnectionManager
import com.jetbrains.rdserver.startup.SecureClientData
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import kotlinx.coroutines.future.await
import java.nio.charset.StandardCharsets
import java.security.Signature
import java.util.Base64
import java.util.Date
import java.util.concurrent.CompletableFuture
import kotlin.math.abs

class CwmConnectionManagerImpl(val project: Project,
                               val lifetime: Lifetime
) : RdServerConnectionManager(
  lifetime,
  SelfSignedCertificate.cwmSessionCertificateData,
  true) {

  companion object {

    /**
     * Compared with users.size using >=, so the host is at the limit as soon as 3 users are
     * present.
     */
    private const val MAX_CONCURRENT_GUESTS_FOR_NO_LICENSE = 3

    // Any failure inside the block counts as "not valid"
    private inline fun runCatchingOrFalse(block: () -> Boolean): Boolean = runCatching(block).getOrDefault(false)

    /**
     * Returns false as soon as any accepted product has a valid stamp or an on-premise session is
     * active; otherwise it returns true once the user count reaches the limit. Any exception while
     * checking a product counts as no license for that product.
     */
    fun isAtConcurrentGuestLimit(project: Project): Boolean {
      val hasLicense = RdServerLobbySessionManager.getAcceptedProducts()
        .any { productCode ->
          runCatchingOrFalse {
            // A missing facade or a missing stamp for this product code counts as unlicensed, and
            // any() moves on to the next code.
            val certData = LicensingFacade.getInstance()?.getConfirmationStamp(productCode) ?: return@any false
            when {
              certData.startsWith(LicenseStampCheck.prefixLegacy)            -> {
                val certKey = certData.substring(LicenseStampCheck.prefixLegacy.length)
                // The inner runCatchingOrFalse turns a malformed or unreadable key into false for
                // this product only.
                runCatchingOrFalse { !CertKey(certKey).isExpired(productCode) }
              }
              certData.startsWith(LicenseStampCheck.prefixOffline)          -> {
                val serverStamp = certData.substring(LicenseStampCheck.prefixOffline.length)
                runCatchingOrFalse {
                  // The colon-separated fields are the server machine id, timestamp, machine id,
                  // signature algorithm, signature, main certificate and then any extra
                  // certificates. With fewer than six fields the index access throws, and the
                  // stamp counts as invalid.
                  val tokens = serverStamp.split(":")
                  val b64 = Base64.getMimeDecoder()
                  val serverMachineId = tokens[0]
                  val timestamp = tokens[1].toLong()
                  val machineId = tokens[2]
                  val sigAlgo = tokens[3]
                  val signature = b64.decode(tokens[4].toByteArray(StandardCharsets.UTF_8))
                  val mainCert = b64.decode(tokens[5].toByteArray(StandardCharsets.UTF_8))
                  val additionalCerts = tokens.subList(6, tokens.size).map { b64.decode(it.toByteArray(StandardCharsets.UTF_8)) }

                  val sig = Signature.getInstance(sigAlgo)
                  val builder = CertificateDecoder(listOf(LicenseStampCheck.signerName.toByteArray(StandardCharsets.UTF_8), LicenseStampCheck.signerId.toByteArray(StandardCharsets.UTF_8)))
                  val cert = builder.createCertificate(mainCert, additionalCerts, true).certificate
                  sig.initVerify(cert)
                  // The signed payload is the timestamp and the machine id joined by a colon, so
                  // timestamp 5 and machine id m give "5:m".
                  sig.update((timestamp.toString() + ":" + machineId).toByteArray(StandardCharsets.UTF_8))
                  // All three conditions must hold. The signature must verify, both machine ids
                  // must match, and the timestamp must lie within two days of the current time in
                  // either direction, because abs is used.
                  sig.verify(signature) &&
                    serverMachineId == machineId &&
                    abs(System.currentTimeMillis() - timestamp) < LicenseStampCheck.MILLIS_PER_TWO_DAYS
                }
              }
              certData.startsWith(LicenseStampCheck.prefixDate)           -> {
                // A date-prefixed stamp counts only on EAP builds, and only while the current time
                // is before the stamped millisecond value.
                return@any ApplicationInfoImpl.getShadowInstance().isEAP && runCatchingOrFalse {
                  val now = Date()
                  return@runCatchingOrFalse now.before(Date(certData.substring(LicenseStampCheck.prefixDate.length).toLong()))
                }
              }
              else                                       -> false
            }
          }
        }

      return if (hasLicense) {
        false
      }
      else if (RdServerLobbySessionManager.getInstance(project).isOnPremiseSessionActive().value) {
        false
      }
      else {
        UserManager.getInstance(project).users.size >= MAX_CONCURRENT_GUESTS_FOR_NO_LICENSE
      }
    }

    private val logger: Logger = logger<CwmConnectionManagerImpl>()
  }

  init {
    // Registers this project in the inherited projects collection while the manager is
    // constructed.
    projects.add(project)
  }

  /**
   * Supplies no password handler.
   */
  override fun createPasswordHandler() = null

  override fun isController(clientData: SecureClientData): Boolean {
    // No client is ever treated as a controller.
    return false
  }

  override fun askForConfirmationIfNeeded(id: String,
                                          clientData: SecureClientData,
                                          token: SessionToken?,
                                          futureToComplete: CompletableFuture<ClientAcceptState>) {
    // The caller learns the decision only through futureToComplete, which each branch completes
    // exactly once.
    lifetime.launchBackground {
      logger.debug { "Asking for confirmation for client group $id" }
      // Auto-accept is tried only while the host is under the guest limit.
      if (!isAtConcurrentGuestLimit(project) && shouldAutoAccept(clientData)) {
        logger.info("Auto accepting client group $id for ${clientData.userName}")
        futureToComplete.complete(ClientAcceptState.Accepted)
      }
      else {
        val acceptFuture = getConfirmationFuture(id, clientData, token).await()
        // The limit is checked again because users may have joined while confirmation was pending.
        // A decline at the limit is reported as GuestLimit instead of Declined.
        if (isAtConcurrentGuestLimit(project) && acceptFuture == ClientAcceptState.Declined) {
          logger.debug { "Group $id was decided with ${ClientAcceptState.GuestLimit}" }
          futureToComplete.complete(ClientAcceptState.GuestLimit)
        }
        else {
          logger.debug { "Group $id was decided with $acceptFuture" }
          futureToComplete.complete(acceptFuture)
        }
      }
    }
  }

  override fun isSessionAccepted(sessionId: String?): Boolean {
    // A missing or unknown id throws rather than returning false. A null joinLinkData never equals
    // a non-null id, so that case also throws.
    if (sessionId == null) {
      throw IllegalStateException("Could not get session id from provided certificate")
    }
    else if (RdServerJoinLinkManager.getInstance(project).joinLinkData?.sessionId != sessionId) {
      throw IllegalStateException("SessionId $sessionId is unknown on this host")
    }
    return true
  }

  override fun terminateObsoleteConnections(clientId: ClientId) {
    // Left as a no-op, so existing connections are not terminated.
    logger.debug { "Do not terminate obsolete connections for Code With Me. Skip." }
  }


  private fun getConfirmationFuture(
    id: String,
    data: SecureClientData,
    token: SessionToken?): CompletableFuture<ClientAcceptState> {
    // In unattended mode the rule's future is returned directly, and no notification is shown.
    if (UnattendedHostManager.getInstance().isUnattendedMode) {
      val shouldAutomaticallyAccept = UnattendedHostManager.getInstance().shouldAutomaticallyAcceptGuest(project, data)
      logger.info("Host in unattended mode, auto-accept check for connection group $id: $shouldAutomaticallyAccept")
      return shouldAutomaticallyAccept
    }
    val pinString = getPinString(data.clientFingerprint)
    // The notification uses the eternal lifetime rather than the manager's lifetime. Its boolean
    // result maps true to Accepted and false to Declined.
    return AccessNotification.showNewAccessNotification(project, Lifetime.eternal, data.userName, data.clientId,
                                                        pinString, token, wireStorage).thenApply { isOk ->
      return@thenApply if (isOk) ClientAcceptState.Accepted else ClientAcceptState.Declined
    }
  }
}
