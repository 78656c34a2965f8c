package com.intellij.cwm.plugin.join

/** The transports a session offers its guests. */
data class CodeWithMeSessionConnectionConfig(
  val directConnectionsEnabled: Boolean,
  val p2pEnabled: Boolean,
  val turnRelayEnabled: Boolean,
  val relayEnabled: Boolean,
  val telephonyEnabled: Boolean,
)
