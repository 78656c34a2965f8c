// Stand-in of the host's CMS certificate decoder: only the data it yields (the signer's certificate
// as bytes and the OU flags of its subject); nothing is verified.
package com.jetbrains.codeWithMe.license

class CertificateDecoder(val allowExpired: Boolean) {
  class CertificateData(val certificate: ByteArray, val ouFlags: Set<String> = emptySet()) {
    fun isOuFlagSet(flag: String): Boolean = flag in ouFlags
  }
}
