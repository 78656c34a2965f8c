package com.intellij.cwm.plugin.join

import com.jetbrains.codeWithMe.lobby.TurnAllocationInfo

/** What the host tells the lobby of a new session: how guests reach it. */
data class SessionData(
  val shortLinkId: String?,
  val accessToken: String?,
  val directLinkPort: Int?,
  val hostPeer2PeerQuicEndpoint: String?,
  val hostTurnRelayAllocation: TurnAllocationInfo?,
  val relayEnabled: Boolean,
  val telephonyEnabled: Boolean,
  val forcedRegion: String?,
)
