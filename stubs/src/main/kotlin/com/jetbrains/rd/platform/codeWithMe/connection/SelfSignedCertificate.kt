// Stand-in of the host's session certificate: no real certificate, a random fingerprint made once
// per process (the host makes a self-signed certificate and takes its fingerprint).
package com.jetbrains.rd.platform.codeWithMe.connection

import java.security.SecureRandom

object SelfSignedCertificate {
  class SelfSignedCertificateData(val fingerprint: String)

  @JvmStatic val cwmSessionCertificateData: Lazy<SelfSignedCertificateData> = lazy {
    val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
    SelfSignedCertificateData(bytes.joinToString("") { "%02X".format(it) })
  }
}
