/*
 * Reports whether the IDE holds a license confirmation stamp for any product ID, and checks those
 * stamps. Each stamp goes through one of three checks, chosen by its prefix: a method call on the
 * stamp payload, a signed stamp with a certificate chain and an age limit, or an expiry time that
 * is honoured only on EAP builds. The prefixes, the trusted certificates and the helper methods
 * are not written out in the code; they are resolved at run time through [Reflection] from numeric
 * keys combined with a seed. Local strings come from a packed table that is unpacked once when the
 * object is created. Each string is then decoded on first use and cached.
 */
package com.intellij.cwm.core.license.check

import com.intellij.openapi.application.impl.ApplicationInfoImpl
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.LicensingFacade
import com.jetbrains.codeWithMe.model.Reflection
import com.jetbrains.codeWithMe.security.CertificateChainVerifier
import com.jetbrains.codeWithMe.security.LicenseStamp
import java.lang.reflect.InvocationTargetException
import java.nio.charset.StandardCharsets
import java.security.Signature
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date

/**
 * License checks based on the confirmation stamps provided by [LicensingFacade].
 */
object LicenseChecker {

  /**
   * Property initializers run in declaration order, so this array must stay above
   * [encodedStrings], whose initializer reads it through unpackInto.
   */
  private val CHUNK_MIX = intArrayOf(38, 62, 64, 47, 119, 39, 30)

  private val KEY_TABLE = intArrayOf(
    232, 30, 211, 91, 40, 1, 64, 243, 132, 122,
    176, 199, 163, 94, 112, 126, 113, 135, 17, 48,
    53, 250, 162, 50, 238, 240, 100, 182, 149, 190,
    210, 35, 2, 36, 26, 185, 227, 151, 165, 29,
    77, 121, 67, 212, 183, 95, 82, 187, 245, 34,
    109, 102, 208, 111, 65, 51, 66, 117, 3, 180,
    172, 7, 235, 252, 20, 146, 93, 107, 45, 115,
    217, 58, 96, 56, 4, 97, 43, 226, 123, 189,
    222, 116, 108, 131, 213, 133, 160, 46, 209, 55,
    206, 230, 191, 37, 233, 221, 177, 148, 137, 41,
    89, 105, 69, 225, 229, 205, 38, 60, 136, 92,
    0, 153, 234, 114, 57, 141, 54, 9, 255, 192,
    11, 98, 147, 142, 220, 72, 254, 14, 125, 21,
    207, 104, 119, 251, 73, 79, 52, 154, 201, 130,
    83, 253, 78, 75, 47, 167, 184, 244, 158, 70,
    32, 164, 62, 242, 215, 203, 223, 247, 129, 178,
    16, 156, 168, 241, 23, 139, 110, 218, 18, 224,
    159, 216, 8, 248, 166, 202, 198, 87, 13, 42,
    19, 194, 63, 118, 49, 200, 173, 74, 28, 219,
    157, 12, 88, 237, 144, 236, 39, 103, 138, 228,
    6, 140, 127, 24, 27, 188, 101, 128, 15, 90,
    170, 246, 31, 22, 150, 25, 193, 61, 86, 99,
    175, 181, 174, 71, 171, 81, 59, 204, 76, 161,
    143, 195, 145, 239, 33, 214, 106, 80, 84, 155,
    169, 85, 249, 186, 5, 134, 68, 124, 120, 197,
    196, 152, 179, 44, 10, 231
  )

  /** Encoded string table, unpacked once and decoded on demand by [decodeString]. */
  private val encodedStrings: Array<String?> = unpackStrings()
  /**
   * Cache indexed like [encodedStrings], with nine slots, the number unpackStrings allocates; a
   * filled slot short-circuits decodeString.
   */
  private val decodedStrings = arrayOfNulls<String>(9)

  /**
   * Checks if license verification is enabled via registry
   */
  fun isEnabledInRegistry(): Boolean {
    // The registry key name is decoded on the first call and served from the cache afterwards.
    return Registry.`is`(decodeString(-1818203040 - 7378, 1818203040 + 24746, 94881940742420L.toInt()))
  }

  /**
   * Gets all product IDs for license checking
   */
  fun getProductIds(): List<String> {
    return ProductRegistry.productIds()
  }

  /**
   * Returns true if the IDE has a confirmation stamp for any of the product IDs.
   */
  fun hasValidLicense(): Boolean {
    // Only checks that a stamp exists, not what it contains; a missing facade counts as no stamp.
    return getProductIds().any { productId ->
      LicensingFacade.getInstance()?.getConfirmationStamp(productId) != null
    }
  }

  /**
   * Returns true if the confirmation stamp of any product ID passes the check that matches its prefix.
   * Any failure while checking a stamp counts as not valid.
   */
  fun verifyLicense(): Boolean {
    // Every resolved string and method below needs this seed together with its own key, so the
    // seed is passed to each lookup.
    val seed = 87632829345977L
    val productStampPrefixKey = seed xor 0x1e20217cd70cL
    val signedStampPrefixKey = seed xor 0x6e924b226f36L
    val firstTrustedKey = seed xor 0x66597933837L
    val secondTrustedKey = seed xor 0x8c44e10b859L
    val maxAgeKey = seed xor 0x11da3a328c09L
    // Splits the 64-bit key into its high 32 bits, bits 24 to 31, and its low 24 bits; for
    // 0x123456789ABC this gives 0x1234, 0x56 and 0x789ABC.
    val maxAgeHigh = (maxAgeKey ushr 32).toInt()
    val maxAgeMiddle = (maxAgeKey shl 32 ushr 56).toInt()
    val maxAgeLow = (maxAgeKey shl 40 ushr 40).toInt()
    val eapStampPrefixKey = seed xor 0x26ff455a4a2fL
    val eapPrefixHigh = (eapStampPrefixKey ushr 32).toInt()
    val eapPrefixMiddle = (eapStampPrefixKey shl 32 ushr 56).toInt()
    val eapPrefixLow = (eapStampPrefixKey shl 40 ushr 40).toInt()

    // Stops at the first product whose stamp passes; any exception while checking a product makes
    // that product count as failed.
    return getProductIds().any { productId ->
      runCatching {
        val facade = LicensingFacade.getInstance() ?: return@runCatching false
        val licenseKey = facade.getConfirmationStamp(productId) ?: return@runCatching false

        // Prefixes are tried in order and the first match decides, so a stamp that matched two
        // prefixes would only get the first check.
        when {
          licenseKey.startsWith(resolveString(-975044813573380613L, seed, productStampPrefixKey)) -> {
            val payload = licenseKey.substring(resolveString(-975044813573380613L, seed, productStampPrefixKey).length)
            runCatching {
              // The result is the negation of the Boolean that the resolved method returns for a
              // LicenseStamp built from the payload and the product ID.
              !(invokeResolved(-975116525592518161L, seed, LicenseStamp(payload), productId) as Boolean)
            }.getOrDefault(false)
          }

          licenseKey.startsWith(resolveString(-975509277052861511L, seed, signedStampPrefixKey)) -> {
            val encodedPayload = licenseKey.substring(resolveString(-975509277052861511L, seed, signedStampPrefixKey).length)
            runCatching {
              val parts = encodedPayload.split("")
              val decoder = invokeResolved(-975589846355270538L, seed, null) as Base64.Decoder

              // Expected layout: product code, timestamp, code covered by the signature, signature
              // algorithm, Base64 signature, Base64 leaf certificate, then optional intermediates;
              // too few parts throws and falls back to false.
              val productCode = parts[0]
              val licenseTimestamp = parts[1].toLong()
              val cryptoCode = parts[2]
              val algorithm = parts[3]
              val signatureBytes = decoder.decode(parts[4].toByteArray(StandardCharsets.UTF_8))
              val certificateBytes = decoder.decode(parts[5].toByteArray(StandardCharsets.UTF_8))

              // Remaining parts are the intermediate certificates of the chain
              val intermediateCertificates = ArrayList<ByteArray>()
              // With exactly six parts the intermediate list stays empty.
              for (index in 6 until parts.size) {
                intermediateCertificates.add(decoder.decode(parts[index].toByteArray(StandardCharsets.UTF_8)))
              }

              val signature: Signature = Signature.getInstance(algorithm)
              val trustedCertificates = listOf(
                resolveString(-975407153904361208L, seed, firstTrustedKey).toByteArray(StandardCharsets.UTF_8),
                resolveString(-979166831639621141L, seed, secondTrustedKey).toByteArray(StandardCharsets.UTF_8)
              )
              // Verifies the leaf and intermediates against the two trusted certificates; the
              // following call takes the X509Certificate whose key checks the signature.
              val verifiedChain = invokeResolved(
                -979220411768210424L, seed, CertificateChainVerifier(trustedCertificates),
                certificateBytes, intermediateCertificates, true
              )
              val certificate = invokeResolved(-978980254865836647L, seed, verifiedChain) as X509Certificate
              signature.initVerify(certificate)

              // The signed bytes are the decimal timestamp followed by the code, so timestamp 1700
              // with code "AB" signs "1700AB".
              val signedContent = licenseTimestamp.toString() + cryptoCode
              signature.update(signedContent.toByteArray(StandardCharsets.UTF_8))

              // Both the signature and the match between the product code and the signed code are
              // required before the age is checked.
              if (!signature.verify(signatureBytes) || productCode != cryptoCode) {
                false
              } else {
                val currentTime = invokeResolved(-1066586468131003960L, seed, null) as Long
                val maxAge = invokeResolved(
                  -979299628491894713L, seed, null, maxAgeHigh, maxAgeMiddle.toByte(), maxAgeLow
                ) as Long
                // The absolute difference bounds stamps dated in the future as well: with current
                // time 1000 and timestamp 1300 the difference is 300.
                Math.abs(currentTime - licenseTimestamp) < maxAge
              }
            }.getOrDefault(false)
          }

          licenseKey.startsWith(
            resolveString(-979390251298294634L, seed, eapPrefixHigh, eapPrefixMiddle.toByte(), eapPrefixLow)
          ) -> {
            // Stamps with this prefix are rejected outright on non-EAP builds.
            if (!ApplicationInfoImpl.getShadowInstance().isEAP) {
              false
            } else {
              val expiry = licenseKey.substring(
                resolveString(-979390251298294634L, seed, eapPrefixHigh, eapPrefixMiddle.toByte(), eapPrefixLow).length
              )
              // The suffix is read as epoch milliseconds; a non-numeric suffix fails to parse and
              // yields false, otherwise the stamp is valid until that instant.
              runCatching { Date().before(Date(expiry.toLong())) }.getOrDefault(false)
            }
          }

          else -> false
        }
      }.getOrDefault(false)
    }
  }

  /** Invokes a method looked up through [Reflection], rethrowing the exception thrown by the method itself. */
  private fun invokeResolved(methodKey: Long, seed: Long, target: Any?, vararg args: Any?): Any? {
    val method = Reflection.findMethod(methodKey, seed)
    try {
      return method.invoke(target, *args)
    } catch (e: InvocationTargetException) {
      // Unwraps the exception thrown by the invoked method, so callers catch the real cause;
      // lookup or access errors propagate unchanged.
      throw e.targetException
    }
  }

  private fun resolveString(methodKey: Long, seed: Long, vararg args: Any?): String {
    return invokeResolved(methodKey, seed, null, *args) as String
  }

  private fun unpackStrings(): Array<String?> {
    val table = arrayOfNulls<String>(9)
    // The first call fills slots from index 0 and returns the next free slot, which the second
    // call continues from.
    val count = unpackInto(table, 0, "", 24, 84)
    unpackInto(table, count, "", 11, 32)
    return table
  }

  /** Splits a packed string into length-prefixed chunks and unmasks each of them. */
  private fun unpackInto(table: Array<String?>, start: Int, packed: String, firstLength: Int, key: Int): Int {
    var count = start
    var position = 0
    var length = firstLength
    while (true) {
      // The mix index restarts at 0 for each chunk, so masking depends on a character's position
      // within its chunk.
      val chars = packed.substring(position, position + length).toCharArray()
      for (index in chars.indices) {
        chars[index] = (chars[index].code xor (key xor CHUNK_MIX[index % 7])).toChar()
      }
      table[count++] = String(chars).intern()
      position += length
      if (position >= packed.length) {
        return count
      }
      // The character after each chunk gives the length of the next chunk: after a 24-character
      // chunk at position 0, the length is read at 24 and the chunk starts at 25.
      length = packed[position].code
      position++
    }
  }

  private fun decodeString(first: Int, second: Int, third: Int): String {
    // Only the low 16 bits are kept, and the result must fall in 0 to 8, or the array access
    // throws.
    val index = (first xor third xor 0xffffee9a.toInt()) and 0xffff
    decodedStrings[index]?.let { return it }

    val chars = encodedStrings[index]!!.toCharArray()
    // The first encoded character chooses an offset that is subtracted from both key bytes.
    val offset = KEY_TABLE[chars[0].code and 0xff]
    val mixed = second xor third
    var evenKey = (mixed and 0xff) - offset
    // Wraps the key back into 0 to 255: a low byte of 10 with offset 30 gives -20, which becomes
    // 236.
    if (evenKey < 0) {
      evenKey += 256
    }
    var oddKey = ((mixed and 0xffff) ushr 8) - offset
    if (oddKey < 0) {
      oddKey += 256
    }
    // Even and odd positions use separate rolling keys. After each character, its key is rotated
    // right by 3 within 8 bits and mixed with the decoded character, so each output depends on all
    // earlier characters of the same parity.
    for (position in chars.indices) {
      if (position % 2 == 0) {
        chars[position] = (chars[position].code xor evenKey).toChar()
        evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[position].code) and 0xff
      } else {
        chars[position] = (chars[position].code xor oddKey).toChar()
        oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[position].code) and 0xff
      }
    }
    // Interning and caching make repeated calls with the same index return the same instance.
    val value = String(chars).intern()
    decodedStrings[index] = value
    return value
  }

}
