package com.jetbrains.codeWithMe.model

/** The host's answer to a guest's connection request. */
data class ConnectionResponse(val accepted: Boolean, val message: String? = null)
