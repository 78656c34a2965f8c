// Stand-in of the host's session token source for transports: null while no token is ready.
package com.jetbrains.rd.platform.codeWithMe.protocol

fun interface SessionTokenProvider {
  fun getSessionToken(): SessionTokenProviderData?
}
