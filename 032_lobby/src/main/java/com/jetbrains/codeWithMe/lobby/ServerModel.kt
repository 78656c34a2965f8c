package com.jetbrains.codeWithMe.lobby

import kotlinx.serialization.Serializable
import java.net.URI

/**
 * What a lobby server says of itself. [nextServer] names the server to use instead.
 */
@Serializable
data class ServerInfoResponse(
  val baseUrl: String,
  val nextServer: String? = null,
  val lobbyServerBuildNumber: String,
  val stunServers: List<StunTurnServerInfo> = emptyList(),
)

/**
 * A STUN or TURN server; TURN servers carry encrypted credentials.
 */
@Serializable
data class StunTurnServerInfo(
  val uri: String,
  val username: HideableString? = null,
  val password: HideableString? = null,
)

/**
 * A relayed address the TURN server allocated for a host or a guest.
 */
@Serializable
data class TurnAllocationInfo(
  val relayedAddress: String,
  val turnServerUri: String? = null,
)

@Serializable
data class CreateSessionRequest(
  val hostFingerprint: String,
  val shortLinkId: String? = null,
  val accessToken: String? = null,
  val directLinkPort: Int? = null,
  val hostPeer2PeerQuicEndpoint: String? = null,
  val hostTurnRelayAllocation: TurnAllocationInfo? = null,
  val relayEnabled: Boolean = false,
  val telephonyEnabled: Boolean = false,
  val forcedRegion: String? = null,
  val hostPlatform: CodeWithMePlatform? = null,
)

@Serializable
data class CreateSessionResponse(
  val sessionId: String,
  val sessionUpdateToken: String? = null,
  @Serializable(with = URISerializer::class) val joinUrl: URI,
  val hostFeaturesToEnable: List<CodeWithMeFeature> = emptyList(),
  val nextHeartbeatIntervalMs: Long,
  @Serializable(with = URISerializer::class) val listenForClientConnectionEndpoint: URI,
  val jitsiRoomUrl: String? = null,
  val sessionOwnerToken: HideableString? = null,
)

@Serializable
data class HeartbeatRequest(
  val sessionId: String,
  val hostFingerprint: String,
  val sessionUpdateToken: String,
)

@Serializable
data class HeartbeatResponse(val nextHeartbeatIntervalMs: Long)

/**
 * Asks the lobby for the guests that joined since the last poll.
 */
@Serializable
data class JoinPollRequest(
  val hostFingerprint: String,
  val sessionUpdateToken: String?,
)

@Serializable
data class ClientJoinedEvent(
  val clientId: String,
  val clientPeer2PeerQuicEndpoint: String? = null,
  val clientTurnRelayAllocation: TurnAllocationInfo? = null,
)
