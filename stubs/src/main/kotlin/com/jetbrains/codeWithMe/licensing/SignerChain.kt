// Stand-in of the host's licence signer chain. The stand-in host trusts no signer: every chain is refused.
package com.jetbrains.codeWithMe.licensing

import java.security.cert.Certificate
import java.security.cert.CertificateException

class SignerChain(trustedSignerNames: List<ByteArray>) {
  class Verified(val certificate: Certificate)

  fun verifyChain(certificate: ByteArray, intermediates: Collection<ByteArray>, checkValidity: Boolean): Verified =
    throw CertificateException("The stand-in host trusts no licence signer")
}
