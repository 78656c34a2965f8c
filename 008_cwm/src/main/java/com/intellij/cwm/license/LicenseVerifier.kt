/*
 * Decides whether a license is present or valid by walking the keys from CertificateLoader and,
 * for each key, asking a LicensingFacade obtained through ReflectionLookup for a stored string.
 * isLicenseValid sorts that string by prefix into three cases: a KeyCheck-based check, a signed
 * record verified against a certificate chain and an age limit, or an expiry time that counts only
 * on EAP builds. Prefixes, trust roots and limits come from reflective static calls whose
 * arguments are derived from a seed local to each method. String constants live in an encrypted
 * table that init unpacks, and decryptString decrypts entries on first use and caches them for all
 * later calls.
 */
package com.intellij.cwm.license

import com.intellij.cwm.licensing.common.keys.LicenseKeyHolder
import com.intellij.openapi.application.impl.ApplicationInfoImpl
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.LicensingFacade
import com.jetbrains.codeWithMe.model.ReflectionLookup
import com.jetbrains.codeWithMe.security.ChainValidator
import com.jetbrains.codeWithMe.security.KeyCheck
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.nio.charset.StandardCharsets
import java.security.Signature
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date

object LicenseVerifier {
  /**
   * Substitution table read only by decryptString, where the low byte of an entry's first char
   * picks the offset subtracted from both starting keys.
   */
  private val sbox = intArrayOf(160, 23, 121, 231, 238, 6, 8, 110, 158, 152, 35, 206, 166, 249, 251, 241, 207, 60, 137, 69, 147, 129, 100, 98, 0, 31, 34, 111, 144, 253, 141, 201, 3, 226, 179, 234, 140, 76, 245, 13, 222, 189, 120, 163, 170, 175, 28, 246, 161, 106, 81, 157, 83, 184, 42, 92, 48, 114, 64, 11, 225, 57, 155, 208, 24, 204, 77, 16, 82, 127, 97, 126, 236, 21, 2, 7, 19, 193, 116, 244, 75, 94, 32, 125, 68, 134, 223, 191, 99, 85, 41, 174, 169, 215, 79, 122, 183, 117, 210, 217, 176, 228, 252, 33, 90, 168, 80, 195, 25, 108, 22, 86, 185, 109, 112, 43, 50, 132, 212, 4, 93, 55, 148, 51, 224, 9, 216, 87, 159, 17, 118, 151, 218, 180, 20, 130, 47, 91, 177, 248, 66, 209, 49, 104, 62, 247, 124, 165, 39, 221, 156, 27, 190, 59, 1, 102, 56, 10, 205, 240, 186, 138, 12, 119, 227, 40, 38, 71, 135, 44, 213, 162, 235, 229, 188, 70, 194, 89, 203, 36, 30, 115, 172, 133, 101, 187, 173, 95, 139, 199, 239, 243, 63, 182, 61, 242, 53, 145, 58, 84, 136, 113, 67, 192, 128, 237, 103, 202, 74, 72, 197, 154, 88, 178, 105, 5, 107, 230, 52, 65, 254, 150, 181, 18, 196, 15, 211, 123, 171, 26, 153, 14, 233, 200, 73, 54, 232, 167, 214, 146, 220, 46, 219, 131, 164, 142, 149, 255, 250, 29, 96, 37, 45, 78, 198)
  /**
   * Encrypted entries written once by init and indexed by the slot that decryptString computes.
   */
  private val encodedStrings: Array<String?>
  /**
   * Cache with the same nine slots as encodedStrings; a null slot means the entry has not been
   * decrypted yet.
   */
  private val decodedStrings: Array<String?>

  // Unpacks the two encrypted string tables, chunk by chunk
  init {
    // One array of nine slots receives the chunks of both sources in order, so the second source
    // continues at the index where the first one stopped.
    val table = arrayOfNulls<String>(9)
    var i = 0
    var s = ""
    var length = s.length
    // c is the length of the chunk about to be read, and key is the byte mixed into every char of
    // it.
    var c = 24
    var pos = -1
    var key = 98
    var lastTable = false
    while (true) {
      pos++
      val cs = s.substring(pos, pos + c).toCharArray()
      for (k in cs.indices) {
        // Each char is XORed with key combined with one of seven constants, chosen by its position
        // in the chunk modulo 7, so the pattern repeats every seven chars.
        cs[k] = (cs[k].code xor (key xor when (k % 7) {
          0 -> 19
          1 -> 20
          2 -> 49
          3 -> 120
          4 -> 111
          5 -> 76
          else -> 95
        })).toChar()
      }
      table[i++] = String(cs).intern()
      pos += c
      if (pos < length) {
        // The char that follows a chunk holds the length of the next chunk, and pos already points
        // at it because of the pos++ at the top of the loop.
        c = s[pos].code
        continue
      }
      // The loop ends only once the second source is used up; after the first source it falls
      // through to switch sources.
      if (lastTable) {
        break
      }
      // the second table has its own first chunk length and key
      s = ""
      length = s.length
      c = 11
      pos = -1
      key = 4
      lastTable = true
    }
    encodedStrings = table
    decodedStrings = arrayOfNulls(9)
  }

  fun isRegistryEnabled(): Boolean {
    // Reads a boolean registry flag whose key is the decrypted table entry selected by these three
    // arguments.
    return Registry.`is`(decryptString(358738590 - 6269, 358738590 - 18898, 113426150059481L.toInt()))
  }

  fun getKeys(): List<String> {
    // The order of this list is the order in which both checks below try the keys.
    return CertificateLoader.loadKeys()
  }

  fun hasLicensedKey(): Boolean {
    val seed = 115056307149234L

    // Returns true for the first key for which the facade returns a non-null string, without
    // checking what that string contains. An empty key list or a null facade gives false.
    for (key in getKeys()) {
      ReflectionLookup.field(1947269884921000353L, seed).get(null) as LicenseKeyHolder?
      val licensingFacade = callReflective(ReflectionLookup.method(1947381325308249392L, seed), null,
                                           ReflectionLookup.noArgs()) as LicensingFacade?

      val facadeKey = licensingFacade?.let {
        callReflective(ReflectionLookup.method(1947518196107330019L, seed), it, ReflectionLookup.args(key)) as String?
      }

      if (facadeKey != null) {
        return true
      }
    }
    return false
  }

  fun isLicenseValid(): Boolean {
    val seed = 118373765416029L
    // Each of these six values is an argument to a reflective static lookup below, which returns a
    // prefix, a trusted root, or the maximum age.
    val firstPrefixKey = seed xor 0x602025cbc5fbL
    val secondPrefixKey = seed xor 0x279573f2a41bL
    val firstRootKey = seed xor 0x1cba3b16ed94L
    val secondRootKey = seed xor 0x26883175dbdcL
    val maxAgeKey = seed xor 0x1cf2b79f74f0L
    val expiryPrefixKey = seed xor 0x46abe289543cL

    for (key in getKeys()) {
      ReflectionLookup.field(497951949965241422L, seed).get(null) as LicenseKeyHolder?
      val valid = runCatching {
        val licensingFacade = callReflective(ReflectionLookup.method(498069914403625183L, seed), null,
                                             ReflectionLookup.noArgs()) as LicensingFacade?
                              ?: return@runCatching false
        val facadeKey = callReflective(ReflectionLookup.method(498204620812344332L, seed), licensingFacade,
                                       ReflectionLookup.args(key)) as String?
                        ?: return@runCatching false

        val firstPrefix = callReflective(ReflectionLookup.method(498077065236337829L, seed), null,
                                         ReflectionLookup.args(firstPrefixKey)) as String
        // Only the first prefix that matches is handled, because each branch returns from the
        // block. The prefix is looked up again inside the branch, and its length decides where the
        // payload starts.
        if (facadeKey.startsWith(firstPrefix)) {
          ReflectionLookup.field(497951949965241422L, seed).get(null) as LicenseKeyHolder?
          val prefix = callReflective(ReflectionLookup.method(498077065236337829L, seed), null,
                                      ReflectionLookup.args(firstPrefixKey)) as String
          val prepackedKey = facadeKey.substring(prefix.length)
          // A nested runCatching keeps a KeyCheck failure in this branch from being reported as
          // anything but false.
          return@runCatching runCatching {
            val keyCheck = KeyCheck(prepackedKey)
            !(callReflective(ReflectionLookup.method(497747245648300499L, seed), keyCheck,
                             ReflectionLookup.args(key)) as Boolean)
          }.getOrElse { false }
        }

        val secondPrefix = callReflective(ReflectionLookup.method(497716716768340696L, seed), null,
                                          ReflectionLookup.args(secondPrefixKey)) as String
        if (facadeKey.startsWith(secondPrefix)) {
          ReflectionLookup.field(497951949965241422L, seed).get(null) as LicenseKeyHolder?
          val prefix = callReflective(ReflectionLookup.method(497716716768340696L, seed), null,
                                      ReflectionLookup.args(secondPrefixKey)) as String
          val prepackedKey = facadeKey.substring(prefix.length)
          return@runCatching runCatching {
            val parts = prepackedKey.split("")
            val decoder = callReflective(ReflectionLookup.method(497870258537116445L, seed), null,
                                         ReflectionLookup.noArgs()) as Base64.Decoder
            // Expected layout: license id, timestamp, signed license id, signature algorithm,
            // Base64 signature, Base64 certificate, then any number of Base64 chain certificates.
            val licenseId = parts[0]
            // A timestamp that is not numeric throws here, and the catch below turns that into
            // false.
            val timestamp = parts[1].toLong()
            val signedLicenseId = parts[2]
            val algorithm = parts[3]
            val signatureBytes = decoder.decode(parts[4].toByteArray(StandardCharsets.UTF_8))
            val certPath = decoder.decode(parts[5].toByteArray(StandardCharsets.UTF_8))
            val chain = ArrayList<ByteArray>()
            // With exactly six parts the chain list stays empty.
            for (index in 6 until parts.size) {
              chain.add(decoder.decode(parts[index].toByteArray(StandardCharsets.UTF_8)))
            }
            val sign = callReflective(ReflectionLookup.method(497800391077014306L, seed), null,
                                      ReflectionLookup.args(algorithm)) as Signature
            ReflectionLookup.field(497951949965241422L, seed).get(null) as LicenseKeyHolder?
            val trustedRoots = listOf(
              (callReflective(ReflectionLookup.method(498611354307160191L, seed), null,
                              ReflectionLookup.args(firstRootKey)) as String).toByteArray(StandardCharsets.UTF_8),
              (callReflective(ReflectionLookup.method(498492778364204329L, seed), null,
                              ReflectionLookup.args(secondRootKey)) as String).toByteArray(StandardCharsets.UTF_8)
            )
            // Validates the certificate in certPath against the chain and the roots, and the
            // certificate taken from the result then initialises the Signature for verification.
            val validation = callReflective(ReflectionLookup.method(498771436294770155L, seed), ChainValidator(trustedRoots),
                                            ReflectionLookup.args(certPath, chain, true))
            val certificate = callReflective(ReflectionLookup.method(498668885281779152L, seed), validation,
                                             ReflectionLookup.noArgs()) as X509Certificate
            callReflective(ReflectionLookup.method(498282709567501659L, seed), sign,
                           ReflectionLookup.args(certificate as Certificate))
            val signedData = timestamp.toString() + "" + signedLicenseId
            callReflective(ReflectionLookup.method(498264936197694640L, seed), sign,
                           ReflectionLookup.args(signedData.toByteArray(StandardCharsets.UTF_8)))
            val verified = callReflective(ReflectionLookup.method(498429210687708905L, seed), sign,
                                          ReflectionLookup.args(signatureBytes)) as Boolean
            // Both the signature and the match between licenseId and the signed id are required,
            // so a correct signature over a different id is still rejected.
            if (!verified || licenseId != signedLicenseId) {
              return@runCatching false
            }
            val now = callReflective(ReflectionLookup.method(402865156856326701L, seed), null,
                                     ReflectionLookup.noArgs()) as Long
            // The absolute value bounds timestamps in the future as well. For example, now 1000
            // and timestamp 1200 give an age of 200, which is valid when maxAge is 500, while an
            // age exactly equal to maxAge fails the strict comparison.
            val age = Math.abs(now - timestamp)
            val maxAge = callReflective(ReflectionLookup.method(498382337819297557L, seed), null,
                                        ReflectionLookup.args(maxAgeKey)) as Long
            age < maxAge
          }.getOrElse { false }
        }

        val expiryPrefix = callReflective(ReflectionLookup.method(496927397591319334L, seed), null,
                                          ReflectionLookup.args(expiryPrefixKey)) as String
        // The expiry case applies only on EAP builds; for any other string this key is not valid.
        if (!facadeKey.startsWith(expiryPrefix) || !ApplicationInfoImpl.getShadowInstance().isEAP) {
          return@runCatching false
        }
        ReflectionLookup.field(497951949965241422L, seed).get(null) as LicenseKeyHolder?
        val prefix = callReflective(ReflectionLookup.method(496927397591319334L, seed), null,
                                    ReflectionLookup.args(expiryPrefixKey)) as String
        val expiry = facadeKey.substring(prefix.length)
        runCatching {
          // The payload is read as milliseconds since the epoch for Date. The license is valid
          // strictly before that moment, and a payload that does not parse gives false.
          Date().before(Date(expiry.toLong()))
        }.getOrElse { false }
      }.getOrElse { false }

      if (valid) {
        return true
      }
    }
    return false
  }

  // Invokes a reflectively looked-up method and rethrows what the target itself threw
  private fun callReflective(method: Method, receiver: Any?, args: Array<out Any?>): Any? {
    try {
      // Reflection errors other than InvocationTargetException, such as access failures, propagate
      // unchanged.
      return method.invoke(receiver, *args)
    }
    catch (e: InvocationTargetException) {
      // Rethrowing the target's own exception lets the callers' runCatching blocks see the real
      // failure rather than the reflection wrapper.
      throw e.targetException
    }
  }

  // Decrypts an entry of the string table once and caches it
  private fun decryptString(index: Int, mask: Int, seed: Int): String {
    // The infix calls group left to right, so index and seed are XORed, XORed with 0x3ff8, and
    // only the low 16 bits are kept as the slot.
    val slot = index xor seed xor 0x3ff8 and 0xffff
    if (decodedStrings[slot] == null) {
      val cs = encodedStrings[slot]!!.toCharArray()
      val v: Int = cs[0].code and 0xff
      // v is masked to a byte, so it ranges from 0 to 255, and the value 255 takes a fixed offset
      // instead of a table entry.
      val offset = if (v < 255) sbox[v] else 0x8f
      var mixed = (mask xor seed)
      // The low byte of mask XOR seed, minus the offset and wrapped into 0..255, becomes the key
      // for even positions. For example, a low byte of 10 and an offset of 20 give -10, which
      // becomes 246.
      var evenKey = (mixed and 0xff) - offset
      if (evenKey < 0) {
        evenKey += 256
      }
      // The second byte of the same value gives the starting key for odd positions, with the same
      // wrap.
      mixed = (mixed and 0xffff) ushr 8
      var oddKey = mixed - offset
      if (oddKey < 0) {
        oddKey += 256
      }
      var pos = 0
      // Even and odd positions use separate running keys, so each char depends on the decrypted
      // chars before it that share its parity.
      while (pos < cs.size) {
        val c: Char = cs[pos]
        if (pos % 2 == 0) {
          cs[pos] = (c.code xor evenKey).toChar()
          // Rotates the 8-bit key right by three and then mixes in the plain char. For example,
          // key 1 rotates to 32 before the XOR, and the mask keeps the result to one byte.
          evenKey = (evenKey ushr 3 or (evenKey shl 5)) xor (cs[pos].code)
          evenKey = evenKey and 0xff
        } else {
          cs[pos] = (c.code xor oddKey).toChar()
          oddKey = (oddKey ushr 3 or (oddKey shl 5)) xor (cs[pos].code)
          oddKey = oddKey and 0xff
        }
        ++pos
      }
      // Caching the result means each slot is decrypted at most once, and later calls return the
      // stored string.
      decodedStrings[slot] = String(cs).intern()
    }
    return decodedStrings[slot]!!
  }
}
