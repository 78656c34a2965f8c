package com.intellij.cwm.connection.lobby.request

/**
 * The kind of a lobby request; its description names the request in logs and errors.
 */
enum class LobbyRequestKind(val description: String) {
  SERVER_INFO("server info"),
  CREATE_SESSION("create session"),
  HEARTBEAT("heartbeat"),
  CLIENT_POLL_CONNECTED("poll connected clients"),
  JOIN_SESSION("join session"),
  SESSION_INFO("session info"),
  REMOVE_SESSION("remove session"),
  CLIENT_CONNECTED("client connected"),
  CLIENT_DISCONNECTED("client disconnected"),
  GET_SESSION_TOKEN("get session token"),
}
