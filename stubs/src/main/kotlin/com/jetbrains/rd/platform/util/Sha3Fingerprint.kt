// Stand-in of the host's certificate fingerprint: SHA3-256 of the certificate bytes, in hex.
package com.jetbrains.rd.platform.util

import java.security.MessageDigest

val ByteArray.sha3Fingerprint: String
  get() = MessageDigest.getInstance("SHA3-256").digest(this).joinToString("") { "%02x".format(it) }
