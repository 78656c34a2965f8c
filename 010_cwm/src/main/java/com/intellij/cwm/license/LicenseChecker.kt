/*
 * Decides whether a licensed product is present by checking the license confirmation stamp of each
 * product code from LicenseData. A stamp is judged by its prefix. A key stamp must not be revoked.
 * A server stamp needs a valid signature, a certificate chain to one of two root certificates, a
 * matching id and a recent timestamp. An EAP stamp is only honoured on EAP builds and carries an
 * expiry time. Prefixes, root certificates and the validity period are fetched through reflective
 * static calls, and the registry key name comes from the companion's lazily decoded string cache.
 * Any failure yields false.
 */
package com.intellij.cwm.license

import com.intellij.openapi.application.impl.ApplicationInfoImpl
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.LicensingFacade
import com.jetbrains.codeWithMe.license.CertificateChainValidator
import com.jetbrains.codeWithMe.license.LicenseKey
import com.jetbrains.codeWithMe.model.ReflectionDispatch
import java.lang.reflect.InvocationTargetException
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.Date

class LicenseChecker private constructor() {

  val isRegistryEnabled: Boolean
    get() {
      // The first and third arguments pick the cached slot, and the second and third seed the
      // character keys used to decode it.
      return Registry.`is`(decodeString(674355150 - 15691, -674355150 - 1063, 38718455824114L.toInt()))
    }

  val licenseKeys: List<String>
    get() = LicenseData.productCodes()

  /**
   * True if any product code has a non-null stamp. A missing facade counts as no stamp for every
   * code.
   */
  val hasLicensedProduct: Boolean
    get() {
      for (licenseKey in licenseKeys) {
        val licensingFacade = LicensingFacade.getInstance()
        val stamp = licensingFacade?.getConfirmationStamp(licenseKey)
        if (stamp != null) {
          return true
        }
      }
      return false
    }

  /**
   * Stops at the first code whose stamp passes full validation, so the order of codes only affects
   * cost.
   */
  val isLicenseSignatureValid: Boolean
    get() {
      for (licenseKey in licenseKeys) {
        if (isLicenseSignatureValid(licenseKey)) {
          return true
        }
      }
      return false
    }

  private fun isLicenseSignatureValid(licenseKey: String): Boolean {
    // keys of the encoded constants used below
    val seed = 101809768456233L
    val keyPrefixKey = seed xor 0x148c4d060ce7L
    val stampPrefixKey = seed xor 0x65686b17dbe3L
    val firstRootKey = seed xor 0x602e4d016376L
    val secondRootKey = seed xor 0x59b0685c9e9fL
    val validityPeriodKey = seed xor 0x77afd0726923L
    val eapPrefixKey = seed xor 0x1e7202657ab4L

    // Failures inside the outer block, including a result of the wrong type for a cast, give
    // false. The inner blocks keep a failure in one stamp format local to that format.
    return runCatching {
      val facade = LicensingFacade.getInstance() ?: return false
      val stamp = facade.getConfirmationStamp(licenseKey) ?: return false

      val keyPrefix = callStatic(7105991370337336413L, seed, keyPrefixKey) as String
      // A key stamp is valid unless LicenseKey reports it revoked for this product code. A parse
      // failure gives false.
      if (stamp.startsWith(keyPrefix)) {
        val keyData = stamp.substring(keyPrefix.length)
        return@runCatching runCatching {
          !LicenseKey(keyData).isRevoked(licenseKey)
        }.getOrElse { false }
      }

      val stampPrefix = callStatic(7105566921836823328L, seed, stampPrefixKey) as String
      if (stamp.startsWith(stampPrefix)) {
        val stampData = stamp.substring(stampPrefix.length)
        return@runCatching runCatching {
          val parts = stampData.split("")
          val decoder = Base64.getMimeDecoder()
          // Fields are read in order: expected id, timestamp in ms, signed id, signature
          // algorithm, then Base64 signature, leaf certificate and any intermediate certificates.
          // The MIME decoder tolerates line breaks in them.
          val expectedId = parts[0]
          val timestamp = parts[1].toLong()
          val signedId = parts[2]
          val algorithm = parts[3]
          val signatureBytes = decoder.decode(parts[4].toByteArray(StandardCharsets.UTF_8))
          val certificateBytes = decoder.decode(parts[5].toByteArray(StandardCharsets.UTF_8))
          val intermediateCertificates = ArrayList<ByteArray>()
          for (i in 6 until parts.size) {
            intermediateCertificates.add(decoder.decode(parts[i].toByteArray(StandardCharsets.UTF_8)))
          }
          val signature = java.security.Signature.getInstance(algorithm)
          val rootCertificates = listOf(
            (callStatic(7106479451769224928L, seed, firstRootKey) as String).toByteArray(StandardCharsets.UTF_8),
            (callStatic(7106406113842397912L, seed, secondRootKey) as String).toByteArray(StandardCharsets.UTF_8))
          // The leaf must chain through the intermediates to one of the two roots, and its public
          // key is then used to verify the signature.
          val certificate = CertificateChainValidator(rootCertificates)
            .validate(certificateBytes, intermediateCertificates, true)
            .certificate
          signature.initVerify(certificate)
          // The signed payload is the timestamp's decimal text followed by the signed id.
          signature.update((timestamp.toString() + "" + signedId).toByteArray(StandardCharsets.UTF_8))
          // the signed timestamp must be recent enough
          signature.verify(signatureBytes) &&
          expectedId == signedId &&
          Math.abs(System.currentTimeMillis() - timestamp) < (callStatic(7106270182345451630L, seed, validityPeriodKey) as Long)
        }.getOrElse { false }
      }

      val eapPrefix = callStatic(7102585043262539676L, seed, eapPrefixKey) as String
      // The rest of an EAP stamp is an epoch-ms expiry. It is accepted while the current time is
      // before that expiry, and only when the running build is EAP.
      if (stamp.startsWith(eapPrefix) && ApplicationInfoImpl.getShadowInstance().isEAP) {
        val expiration = stamp.substring(eapPrefix.length)
        return@runCatching runCatching {
          Date().before(Date(expiration.toLong()))
        }.getOrElse { false }
      }
      // A stamp with no known prefix is rejected.
      false
    }.getOrElse { false }
  }

  // resolves an encoded static accessor and invokes it, rethrowing its own exception
  private fun callStatic(methodKey: Long, seed: Long, vararg args: Any?): Any? {
    val method = ReflectionDispatch.resolveMethod(methodKey, seed)
    try {
      // A null receiver makes this a static call.
      return method.invoke(null, *args)
    }
    catch (e: InvocationTargetException) {
      // Unwraps the reflective wrapper so callers see the accessor's own exception.
      throw e.targetException
    }
  }

  private companion object {
    /**
     * Holds strings after the first decoding stage. Entries are later decoded on demand into
     * decodedStrings at the same index.
     */
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    init {
      val ss = arrayOfNulls<String>(9)
      var off = -1
      var enc = ""
      var encLen = enc.length
      var key = 24
      var keyDecode = 50
      var firstBlock = true

      var keyLen = 0
      while (true) {
        // ++off steps over the length char, and the first chunk is 24 chars long.
        val s = enc.substring(++off, off + key)
        ss[keyLen++] = decodeChunk(s, keyDecode)
        // off now points at the length char of the next chunk, if any.
        off += key
        if (off < encLen) {
          // each following chunk is prefixed with its length
          key = enc[off].code
        }
        else if (firstBlock) {
          // the second block is decoded with its own key
          firstBlock = false
          // The second block restarts at offset -1 with chunk length 11 and key 111.
          enc = ""
          encLen = enc.length
          key = 11
          keyDecode = 111
          off = -1
        }
        else {
          break
        }
      }
      encodedStrings = ss
      decodedStrings = arrayOfNulls(9)
    }

    /**
     * XORs every char with the block key and a constant that cycles every 7 positions, then
     * interns the result.
     */
    private fun decodeChunk(s1: String, key: Int): String {
      var xor1 = key

      val st0 = s1
      val arr = st0.toCharArray()
      for (i in arr.indices) {
        var xor0 = 0x59
        // For example, index 8 gives 8 % 7 = 1, so the char is XORed with 0x16.
        when (i % 7) {
          0 -> xor0 = 0x59
          1 -> xor0 = 0x16
          2 -> xor0 = 0x75
          3 -> xor0 = 0x26
          4 -> xor0 = 0x10
          5 -> xor0 = 0x0C
          else -> xor0 = 0x5F
        }
        arr[i] = (arr[i].code xor xor1 xor xor0).toChar()
      }

      return String(arr).intern()
    }

    private val STEP_TABLE = intArrayOf(172, 225, 129, 80, 117, 49, 217, 14, 75, 34,
      21, 63, 32, 57, 171, 198, 95, 178, 177, 51, 103, 78, 215, 33, 141, 155, 204, 12,
      205, 111, 208, 139, 71, 183, 202, 252, 200, 5, 62, 174, 77, 28, 251, 53, 211,
      254, 118, 88, 222, 6, 18, 1, 229, 192, 70, 136, 112, 196, 134, 67, 157,
      241, 162, 226, 249, 184, 133, 130, 125, 68, 219, 151, 227, 15, 104, 175,
      50, 143, 106, 245, 168, 142, 240, 58, 24, 235, 26, 221, 210, 228, 223, 74,
      101, 170, 0, 31, 176, 45, 166, 169, 19, 236, 30, 189, 180, 109, 40, 186, 145,
      4, 242, 98, 72, 193, 231, 96, 137, 69, 173, 66, 38, 194, 224, 160,
      212, 29, 195, 59, 237, 93, 182, 2, 54, 187, 209, 10, 203, 41, 216, 124, 188, 105,
      46, 79, 149, 115, 25, 39, 131, 255, 239, 150, 55, 190, 23, 7, 76, 65, 52, 9,
      247, 206, 102, 8, 27, 91, 122, 94, 199, 35, 123, 165, 97, 159, 17, 110, 126,
      85, 167, 163, 230, 89, 213, 146, 116, 82, 37, 250, 22, 114, 61, 234, 90, 120,
      148, 92, 197, 64, 47, 244, 42, 84, 36, 218, 140, 214, 11, 154, 220, 164, 191,
      233, 3, 73, 60, 43, 108, 113, 87, 83, 100, 135, 161, 16, 152, 246, 127, 132, 20,
      107, 156, 207, 158, 179, 119, 232, 181, 201, 153, 144, 138, 253, 128, 13, 81, 86,
      56, 248, 44, 147, 238, 121, 243, 48, 185)

    private fun decodeString(i: Int, `val`: Int, op: Int): String {
      // Only the low 16 bits of i xor op xor 0xa471 form the slot index, so it must be under the
      // array size of 9.
      val idx = (i xor op or 0x00000000 xor 0x0000a471) and 0x0000ffff
      if (decodedStrings[idx] == null) {
        val st0 = encodedStrings[idx]!!
        val arr = st0.toCharArray()
        val idx0 = arr[0].code
        // The low byte of the first char selects a shift from STEP_TABLE, falling back to 99 past
        // its end.
        val shift0 = if ((idx0 and 0xFF) < STEP_TABLE.size) STEP_TABLE[idx0 and 0xFF] else 99
        // For example, with val xor op = 0x1234 and shift0 = 0x40, s0 = 0x34 - 0x40 = -12, which
        // wraps to 244. s1 = 0x12 - 0x40 = -46, which wraps to 210.
        var s0 = ((`val` xor op) and 0xFF) - shift0
        if (s0 < 0) {
          s0 += 256
        }
        var s1: Int = (((`val` xor op) and 0xFFFF) ushr 8) - shift0
        if (s1 < 0) {
          s1 += 256
        }
        // Even positions use s0 and odd positions use s1, each evolving independently.
        for (i in arr.indices) {
          var ch = arr[i].code
          if (i % 2 == 0) {
            ch = ch xor s0
            arr[i] = ch.toChar()
            // Rotates the 8-bit state right by 3 and mixes in the decoded char. For example, s0 =
            // 8 and char 'A' gives (1 or 256) xor 65 = 320, then and 0xFF gives 64.
            s0 = (s0 ushr 3 or (s0 shl 5)) xor arr[i].code and 0xFF
          }
          else {
            ch = ch xor s1
            arr[i] = ch.toChar()
            s1 = (s1 ushr 3 or (s1 shl 5)) xor arr[i].code and 0xFF
          }
        }
        // Caches the result so each slot is decoded only once.
        decodedStrings[idx] = String(arr).intern()
      }
      return decodedStrings[idx]!!

    }
  }
}
