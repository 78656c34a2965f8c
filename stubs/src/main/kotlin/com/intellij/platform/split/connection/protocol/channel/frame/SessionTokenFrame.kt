// Stand-in of the host's wire frame that carries a session token.
package com.intellij.platform.split.connection.protocol.channel.frame

class SessionTokenFrame(val data: ByteArray)
