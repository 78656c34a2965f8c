/*
 * Request and response bodies for the calls on one lobby session: joining, reading session info,
 * removing the session and exchanging a one-time token. Defaults let the lobby leave optional
 * fields out.
 */
package com.jetbrains.codeWithMe.lobby

import kotlinx.serialization.Serializable

@Serializable
data class JoinRequest(
  val clientFingerprint: String? = null,
  val clientPeer2PeerQuicEndpoint: String? = null,
  val clientTurnRelayAllocation: TurnAllocationInfo? = null,
)

/**
 * How the guest reaches the host, and the guest's session token.
 */
@Serializable
data class JoinResponse(
  val sessionId: String,
  val clientId: String,
  val hostFingerprint: String,
  val hostAddress: String? = null,
  val directLinkPort: Int? = null,
  val hostPeer2PeerQuicEndpoint: String? = null,
  val hostTurnRelayAllocation: TurnAllocationInfo? = null,
  val relayEnabled: Boolean = false,
  val telephonyEnabled: Boolean = false,
  val jitsiRoomUrl: String? = null,
  val sessionToken: HideableString? = null,
)

/**
 * A null clientFingerprint is left out of the JSON, because the shared format writes no explicit
 * nulls.
 */
@Serializable
data class SessionInfoRequest(val clientFingerprint: String? = null)

/**
 * joinedClients is a count, while connectedClients is a list that is empty when the lobby omits
 * it.
 */
@Serializable
data class SessionInfoResponse(
  val sessionId: String,
  val hostFingerprint: String,
  val joinedClients: Int,
  val connectedClients: List<String> = emptyList(),
  val relayEnabled: Boolean = false,
  val telephonyEnabled: Boolean = false,
)

/**
 * Carries the host fingerprint and the update token the host received when creating the session.
 */
@Serializable
data class RemoveSessionRequest(
  val hostFingerprint: String,
  val sessionUpdateToken: String,
)

@Serializable
data class SessionAuthTokenRequest(val oneTimeToken: String)

/**
 * type is "Bearer" when the lobby leaves it out; the token prints as hidden when logged.
 */
@Serializable
data class SessionAuthTokenResponse(
  val token: HideableString,
  val type: String = "Bearer",
)
