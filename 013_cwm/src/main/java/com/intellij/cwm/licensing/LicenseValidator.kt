/*
 * Decides whether the IDE holds a usable license confirmation stamp for any product code supplied
 * by LicenseProducts. hasValidConfirmationStamp reads each stamp from LicensingFacade and chooses
 * a check by the stamp's prefix: a key form checked through a member looked up by key, a signed
 * form verified against a certificate chain and a time window, and an expiry form honoured only on
 * EAP builds. The private companion holds a string table filled at class initialisation and
 * decoded lazily into a cache, plus a helper that invokes members looked up by numeric key. Any
 * exception inside a check collapses to false.
 */
package com.intellij.cwm.licensing

import com.intellij.openapi.application.impl.ApplicationInfoImpl
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.LicensingFacade
import com.jetbrains.codeWithMe.licensing.CertificateVerifier
import com.jetbrains.codeWithMe.licensing.LicenseKey
import com.jetbrains.codeWithMe.model.MemberTable
import java.lang.reflect.InvocationTargetException
import java.nio.charset.StandardCharsets
import java.security.Signature
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date
import kotlin.math.abs

/**
 * The private constructor keeps callers outside this class from creating instances.
 */
class LicenseValidator private constructor() {

  /**
   * The registry key is the decoded table entry at the index derived from the three integers.
   */
  fun isEnabledInRegistry(): Boolean = Registry.`is`(decryptString(1608404177, -1608395653, -1608387811))

  fun getProductCodes(): List<String> = LicenseProducts.productCodes()

  /**
   * True as soon as any product code has a non-null stamp, whatever its contents. A null facade
   * counts as no stamp.
   */
  fun hasConfirmationStamp(): Boolean =
    getProductCodes().any { productCode -> LicensingFacade.getInstance()?.getConfirmationStamp(productCode) != null }

  /**
   * any stops at the first product code whose stamp passes. The runCatching inside the lambda
   * turns an exception for one code into false for that code only.
   */
  fun hasValidConfirmationStamp(): Boolean = getProductCodes().any { productCode ->
    runCatching {
      // return@any false moves on to the next product code.
      val facade = LicensingFacade.getInstance() ?: return@any false
      val stamp = facade.getConfirmationStamp(productCode) ?: return@any false
      when {
        // The prefix is fetched twice: once to test for it and once to measure the length to
        // strip.
        stamp.startsWith(decryptedString(414767331374896977L, 0x532147cf6fbfL)) -> {
          val key = stamp.substring(decryptedString(414767331374896977L, 0x532147cf6fbfL).length)
          runCatching {
            // The key form passes only when the looked-up member returns false for this key and
            // product code. A non-Boolean result or a thrown exception yields false.
            !(callMember(415009574958719419L, LicenseKey(key), productCode) as Boolean)
          }.getOrDefault(false)
        }
        stamp.startsWith(decryptedString(414958627130882180L, 0x7d9aeb60c50L)) -> {
          val body = stamp.substring(decryptedString(414958627130882180L, 0x7d9aeb60c50L).length)
          runCatching {
            // Fields are read by position: 0 is the expected id, 1 the timestamp, 2 the signed id,
            // 3 the algorithm, 4 the signature, 5 the leaf certificate, and 6 onward the
            // intermediates. Fewer than six parts throws, which gives false.
            val parts = body.split("")
            val decoder = callMember(415120593249571181L, null) as Base64.Decoder
            val expectedId = parts[0]
            val timestamp = parts[1].toLong()
            val signedId = parts[2]
            val algorithm = parts[3]
            val signatureBytes = decoder.decode(parts[4].toByteArray(StandardCharsets.UTF_8))
            val certificateBytes = decoder.decode(parts[5].toByteArray(StandardCharsets.UTF_8))
            val intermediates = ArrayList<ByteArray>()
            for (i in 6 until parts.size) {
              intermediates.add(decoder.decode(parts[i].toByteArray(StandardCharsets.UTF_8)))
            }
            val signature = Signature.getInstance(algorithm)
            // Two root certificates from the string table anchor chain verification.
            val roots = listOf(
              decryptedString(415297632716720130L, 0x61273f3fa9c0L).toByteArray(StandardCharsets.UTF_8),
              decryptedString(415182250761450314L, 0x76f5ca97409aL).toByteArray(StandardCharsets.UTF_8)
            )
            // The chain built from the leaf bytes and intermediates goes to the next member, which
            // yields the certificate whose key verifies the signature.
            val chain = callMember(415422613644027692L, CertificateVerifier(roots), certificateBytes, intermediates, true)
            val certificate = callMember(415356521560496751L, chain) as X509Certificate
            signature.initVerify(certificate)
            // The signed payload is the decimal timestamp followed directly by the signed id; for
            // example, timestamp 1000 and id abc give "1000abc".
            signature.update("$timestamp$signedId".toByteArray(StandardCharsets.UTF_8))
            // All three conditions must hold: the signature verifies, the ids are equal, and the
            // gap between the member's Long and the timestamp is strictly below maxTimeSkew. With
            // a limit of 100, a gap of 99 passes and a gap of 100 fails.
            signature.verify(signatureBytes) && expectedId == signedId &&
              abs((callMember(485933352026571686L, null) as Long) - timestamp) < maxTimeSkew()
          }.getOrDefault(false)
        }
        // On non-EAP builds a stamp with this prefix falls through to else and returns false.
        stamp.startsWith(decryptedString(418119880188533389L, 0x3d5024a0bab1L)) &&
          ApplicationInfoImpl.getShadowInstance().isEAP -> {
          val expiry = stamp.substring(decryptedString(418119880188533389L, 0x3d5024a0bab1L).length)
          // The expiry is read as epoch milliseconds and passes while now is strictly before it.
          // Non-numeric text gives false.
          runCatching { Date().before(Date(expiry.toLong())) }.getOrDefault(false)
        }
        else -> false
      }
    }.getOrDefault(false)
  }

  private companion object {
    private const val LOOKUP_SEED = 82935374481268L

    /**
     * Cycled by character position, so character 8 reuses the key at index 1.
     */
    private val XOR_KEYS = intArrayOf(115, 125, 106, 3, 69, 64, 27)

    /**
     * Indexed by the low byte of the first encoded character. The entry is subtracted from both
     * starting keys in decryptString, and 256 entries cover every byte.
     */
    private val SHIFTS = intArrayOf(
      93, 101, 86, 187, 174, 104, 53, 7, 154, 145,
      99, 84, 166, 210, 94, 196, 39, 79, 120, 126,
      114, 230, 48, 131, 59, 224, 227, 238, 4, 222,
      250, 31, 144, 247, 207, 113, 121, 125, 54, 17,
      182, 209, 68, 252, 208, 185, 246, 195, 223, 189,
      142, 232, 16, 111, 153, 161, 192, 135, 91, 80,
      184, 60, 197, 50, 72, 212, 137, 36, 73, 89,
      233, 95, 133, 65, 173, 38, 180, 200, 194, 219,
      179, 71, 25, 205, 55, 249, 231, 170, 156, 21,
      103, 234, 159, 64, 102, 167, 78, 88, 13, 20,
      183, 110, 26, 215, 165, 225, 117, 130, 168, 160,
      98, 228, 51, 237, 70, 188, 15, 181, 148, 58,
      112, 128, 206, 140, 27, 12, 76, 203, 221, 138,
      57, 214, 61, 147, 47, 3, 127, 23, 77, 82,
      251, 6, 164, 241, 143, 129, 240, 198, 216, 132,
      229, 9, 193, 115, 97, 43, 19, 28, 18, 24,
      122, 1, 42, 134, 176, 87, 175, 217, 149, 10,
      109, 191, 52, 244, 243, 35, 235, 92, 8, 255,
      63, 118, 30, 213, 169, 69, 96, 211, 146, 155,
      204, 199, 151, 177, 56, 163, 2, 44, 108, 22,
      83, 239, 119, 40, 253, 41, 248, 75, 0, 46,
      62, 85, 150, 105, 14, 37, 66, 5, 139, 236,
      29, 116, 74, 124, 190, 32, 226, 162, 123, 100,
      157, 90, 33, 136, 172, 202, 242, 81, 220, 178,
      245, 45, 141, 107, 67, 201, 158, 171, 49, 11,
      186, 152, 254, 218, 106, 34
    )

    /**
     * Both arrays share indexes: encoded holds the chunks from unpack, and cache holds the decoded
     * strings.
     */
    private val encoded: Array<String?> = arrayOfNulls(9)
    private val cache: Array<String?> = arrayOfNulls(9)

    /**
     * The second call starts at the index returned by the first, so the two blobs fill consecutive
     * slots.
     */
    init {
      val count = unpack("", 24, 94, 0)
      unpack("", 11, 28, count)
    }

    // Splits a blob of length-prefixed chunks and XOR-decodes each chunk into the string table.
    private fun unpack(blob: String, firstLength: Int, key: Int, start: Int): Int {
      // After the first chunk, each chunk is preceded by one character whose code gives its
      // length. The function returns the next free index.
      var count = start
      var position = 0
      var length = firstLength
      while (true) {
        val chars = blob.substring(position, position + length).toCharArray()
        for (i in chars.indices) {
          chars[i] = (chars[i].code xor (key xor XOR_KEYS[i % 7])).toChar()
        }
        encoded[count++] = String(chars).intern()
        position += length
        if (position >= blob.length) return count
        length = blob[position].code
        position++
      }
    }

    private fun decryptString(id: Int, keyA: Int, keyB: Int): String {
      // The index is the low 16 bits of the mix and must fall below 9.
      val index = (id xor keyB xor 0xffffbfcc.toInt()) and 0xffff
      cache[index]?.let { return it }
      val chars = encoded[index]!!.toCharArray()
      val shift = SHIFTS[chars[0].code and 0xff]
      val mixed = keyA xor keyB
      // Both starting keys subtract the shift from a byte of keyA xor keyB and wrap into 0..255.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      // Even and odd positions keep separate running keys. After each character the key is rotated
      // right by 3 within a byte and xored with the decoded character, so every output depends on
      // all earlier characters of the same parity.
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        } else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      val result = String(chars).intern()
      // Later calls for the same index return the cached string without decoding.
      cache[index] = result
      return result
    }

    // Resolves a method by its lookup key and rethrows the exception raised inside the call.
    private fun callMember(methodKey: Long, target: Any?, vararg args: Any?): Any? {
      val method = MemberTable.method(methodKey, LOOKUP_SEED)
      try {
        return method.invoke(target, *args)
      } catch (e: InvocationTargetException) {
        // Unwrapping the InvocationTargetException lets the callers' runCatching see the exception
        // the invoked member actually threw.
        throw e.targetException
      }
    }

    /**
     * The single argument is LOOKUP_SEED xor mask.
     */
    private fun decryptedString(methodKey: Long, mask: Long): String =
      callMember(methodKey, null, LOOKUP_SEED xor mask) as String

    private fun maxTimeSkew(): Long {
      // skewKey is split into three arguments: the top 16 bits as a Char, bits 16 to 47 as an Int,
      // and the low 16 bits as a Short.
      val skewKey = LOOKUP_SEED xor 0x6b40ef13d965L
      return callMember(
        417880256050464021L,
        null,
        (skewKey ushr 48).toInt().toChar(),
        (skewKey shl 16 ushr 32).toInt(),
        (skewKey shl 48 ushr 48).toInt().toShort()
      ) as Long
    }
  }
}
