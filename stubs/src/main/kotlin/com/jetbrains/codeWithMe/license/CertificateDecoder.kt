// Stand-in of the host's CMS certificate decoder: only the data it yields (the signer's certificate
// as bytes and the OU flags of its subject); nothing is verified, and a chain to verify is refused.
package com.jetbrains.codeWithMe.license

class CertificateDecoder(val allowExpired: Boolean) {
  /** A decoder that trusts only certificates signed by [trustedRoots]. */
  constructor(trustedRoots: List<ByteArray>) : this(false)

  class VerifiedCertificate(val certificate: java.security.cert.Certificate)

  /** The stand-in host trusts no certificate chain: every chain is refused. */
  fun createCertificate(certificate: ByteArray, intermediates: Collection<ByteArray>, checkValidity: Boolean): VerifiedCertificate =
    throw java.security.cert.CertificateException("The stand-in host verifies no certificate chain")

  class CertificateData(val certificate: ByteArray, val ouFlags: Set<String> = emptySet()) {
    fun isOuFlagSet(flag: String): Boolean = flag in ouFlags
  }
}
