// Stand-in of the host's session token for transports: whose it is, its bytes, and a callback.
package com.jetbrains.rd.platform.codeWithMe.protocol

class SessionTokenProviderData(val origin: String, val token: ByteArray, val callback: (String?, Throwable?) -> Unit)
