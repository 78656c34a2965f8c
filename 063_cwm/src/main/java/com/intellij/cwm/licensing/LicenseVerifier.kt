package com.intellij.cwm.licensing

import com.intellij.openapi.application.impl.ApplicationInfoImpl
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.LicensingFacade
import com.jetbrains.codeWithMe.licensing.CertificateVerifier
import com.jetbrains.codeWithMe.licensing.StampChecker
import com.jetbrains.codeWithMe.model.CodeWithMeModelReflection
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.nio.charset.StandardCharsets
import java.security.Signature
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date

/**
 * The private constructor means no outside code can create an instance; every member is reached
 * through an existing instance or the companion.
 */
internal class LicenseVerifier private constructor() {
  fun isRegistryFlagSet(): Boolean {
    // The registry key name is produced by decryptString, and the Long literal is truncated to its
    // low 32 bits by toInt before it is passed as the mask.
    return Registry.`is`(decryptString(-242692749, 242711246, 88592533123049L.toInt()))
  }

  /**
   * The entries are fetched again from LicenseStrings on each access, with no caching, so each
   * loop over them sees the current list.
   */
  val licenseEntries: List<String>
    get() = LicenseStrings.getEntries()

  /**
   * Entries are tried in list order and the first one whose key passes checkStamp returns true. An
   * empty list, or no passing entry, gives false.
   */
  val isLicenseValid: Boolean
    get() {
      val licenseKeyPrefix = LicenseStrings.getPrefix()
      for (licenseEntry in licenseEntries) {
        val valid: Boolean = try {
          // The facade comes from a reflective static call (null target). If it is null, the entry
          // is treated as having no key.
          val licensingFacade = invokeUnwrapped(
            CodeWithMeModelReflection.method(2400039380805259104L, 41591693976570L),
            null, CodeWithMeModelReflection.noArgs()
          ) as LicensingFacade?
          val licenseKey: String? = if (licensingFacade != null)
            invokeUnwrapped(
              CodeWithMeModelReflection.method(2400140400068749828L, 41591693976570L),
              licensingFacade, CodeWithMeModelReflection.args(licenseEntry)
            ) as String?
          else
            null
          // A missing key counts as invalid. Any exception thrown while fetching or checking is
          // caught below, so one bad entry never stops the loop from trying the next.
          licenseKey?.let { checkStamp(it, licenseEntry) } ?: false
        } catch (ex: Throwable) {
          false
        }

        if (valid) {
          return true
        }
      }

      return false
    }

  // The stamp kind is chosen by its prefix; each kind is checked in its own way.
  private fun checkStamp(licenseKey: String, productCode: String): Boolean {
    val key = 41591693976570L
    // The seed is split into two arguments: ushr 16 keeps the high bits, and shl 48 ushr 48 keeps
    // the low 16 bits as a Short. For example, seed 0x123456789ABC gives 0x12345678 and 0x9ABC,
    // which is negative as a Short.
    val firstPrefixSeed = key xor 0x237ea8094edaL
    val firstPrefix = invokeUnwrapped(
      CodeWithMeModelReflection.method(2400238407643747405L, key), null,
      CodeWithMeModelReflection.args(firstPrefixSeed ushr 16, (firstPrefixSeed shl 48 ushr 48).toInt().toShort())
    ) as String
    if (licenseKey.startsWith(firstPrefix)) {
      // Only the text after the prefix reaches StampChecker. If its constructor or the reflected
      // check throws, the catch turns that into false.
      val stampData = licenseKey.substring(firstPrefix.length)
      return try {
        val checker = StampChecker(stampData)
        !(invokeUnwrapped(
          CodeWithMeModelReflection.method(2400342241407615135L, key), checker,
          CodeWithMeModelReflection.args(productCode)
        ) as Boolean)
      } catch (ex: Throwable) {
        false
      }
    }

    // The second prefix is built from a single XOR-derived Long argument, not from a split seed.
    val secondPrefix = invokeUnwrapped(
      CodeWithMeModelReflection.method(2400392647026607393L, key), null,
      CodeWithMeModelReflection.args(key xor 0x1695c9068e4eL)
    ) as String
    if (licenseKey.startsWith(secondPrefix)) {
      return try {
        checkSignedKey(licenseKey.substring(secondPrefix.length))
      } catch (ex: Throwable) {
        false
      }
    }

    val thirdPrefixSeed = key xor 0x495c1538b86dL
    val thirdPrefix = invokeUnwrapped(
      CodeWithMeModelReflection.method(2396623716676881936L, key), null,
      CodeWithMeModelReflection.args(thirdPrefixSeed ushr 16, (thirdPrefixSeed shl 48 ushr 48).toInt().toShort())
    ) as String
    // This stamp kind is only honoured on EAP builds, until the date it carries.
    if (licenseKey.startsWith(thirdPrefix) && ApplicationInfoImpl.getShadowInstance().isEAP) {
      // The remainder is parsed as a Long passed to Date(long), which reads it as epoch
      // milliseconds. A non-numeric remainder throws NumberFormatException, which is caught and
      // becomes false.
      val expiration = licenseKey.substring(thirdPrefix.length)
      return try {
        // The check passes only while the current time is strictly before the carried instant.
        Date().before(Date(expiration.toLong()))
      } catch (ex: Throwable) {
        false
      }
    }

    return false
  }

  /**
   * The parts are read by position: id, expiration, signed id, signature algorithm, Base64
   * signature, Base64 certificate, then any intermediate certificates from index 6 onward. Fewer
   * than six parts throws IndexOutOfBoundsException, which checkStamp turns into false.
   */
  private fun checkSignedKey(licenseKey: String): Boolean {
    val key = 41591693976570L
    val parts = licenseKey.split("").toTypedArray()
    val decoder = invokeUnwrapped(
      CodeWithMeModelReflection.method(2399308517801571269L, key), null, CodeWithMeModelReflection.noArgs()
    ) as Base64.Decoder
    val licenseId = parts[0]
    val expirationDate = parts[1].toLong()
    val signedLicenseId = parts[2]
    val signatureAlgorithm = parts[3]
    val signature = decoder.decode(parts[4].toByteArray(StandardCharsets.UTF_8))
    val certificateBytes = decoder.decode(parts[5].toByteArray(StandardCharsets.UTF_8))
    val intermediateCertificates = ArrayList<ByteArray>()
    for (i in 6 until parts.size) {
      intermediateCertificates.add(decoder.decode(parts[i].toByteArray(StandardCharsets.UTF_8)))
    }
    val verifier = invokeUnwrapped(
      CodeWithMeModelReflection.method(2399370792884164112L, key), null,
      CodeWithMeModelReflection.args(signatureAlgorithm)
    ) as Signature
    // Two root certificates, as UTF-8 bytes of reflectively produced strings, are the trust
    // anchors given to CertificateVerifier.
    val rootCertificates = listOf(
      (invokeUnwrapped(
        CodeWithMeModelReflection.method(2399440982678953532L, key), null,
        CodeWithMeModelReflection.args(key xor 0x2b6d3e8f79d3L)
      ) as String).toByteArray(StandardCharsets.UTF_8),
      (invokeUnwrapped(
        CodeWithMeModelReflection.method(2399537193628388922L, key), null,
        CodeWithMeModelReflection.args(key xor 0x4c59cad684c4L)
      ) as String).toByteArray(StandardCharsets.UTF_8)
    )
    val certificateVerifier = CertificateVerifier(rootCertificates)
    // The leaf certificate is checked against the roots together with the intermediates. The
    // returned chain object is then asked reflectively for the X509Certificate whose key verifies
    // the signature.
    val verifiedChain = invokeUnwrapped(
      CodeWithMeModelReflection.method(2399591541955625563L, key), certificateVerifier,
      CodeWithMeModelReflection.args(certificateBytes, intermediateCertificates, true)
    )
    val signedPublicKey = invokeUnwrapped(
      CodeWithMeModelReflection.method(2399661169600551582L, key), verifiedChain,
      CodeWithMeModelReflection.noArgs()
    ) as X509Certificate
    invokeUnwrapped(
      CodeWithMeModelReflection.method(2399768503190729074L, key), verifier,
      CodeWithMeModelReflection.args(signedPublicKey as Certificate)
    )
    // The signed payload is the decimal expiration followed directly by the signed id. For
    // example, 12345 and "ABC" give the bytes of "12345ABC".
    invokeUnwrapped(
      CodeWithMeModelReflection.method(2399819123566090615L, key), verifier,
      CodeWithMeModelReflection.args((expirationDate.toString() + signedLicenseId).toByteArray(StandardCharsets.UTF_8))
    )

    val signatureValid = invokeUnwrapped(
      CodeWithMeModelReflection.method(2396524217105721315L, key), verifier,
      CodeWithMeModelReflection.args(signature)
    ) as Boolean
    // Both conditions are required: the signature must verify and the plain id must equal the
    // signed id. Otherwise a valid signature could be reused with a different id.
    if (!signatureValid || licenseId != signedLicenseId) {
      return false
    }

    val now = invokeUnwrapped(
      CodeWithMeModelReflection.method(2463526953350364372L, key), null, CodeWithMeModelReflection.noArgs()
    ) as Long
    val maxAge = invokeUnwrapped(
      CodeWithMeModelReflection.method(2396586936339849588L, key), null,
      CodeWithMeModelReflection.args(key xor 0x7675d0c99b3cL)
    ) as Long
    // The absolute difference accepts an expiration on either side of now, as long as it is within
    // maxAge. For example, now 1000, expiration 400 and maxAge 700 give 600 < 700, which is true.
    return Math.abs(now - expirationDate) < maxAge
  }

  /**
   * True as soon as any entry has a non-null key, with no validation of that key. Exceptions are
   * not caught here, unlike isLicenseValid, so they reach the caller.
   */
  val licenseEntry: Boolean
    get() {
      val licenseKeyPrefix = LicenseStrings.getPrefix()
      for (licenseEntry in licenseEntries) {
        val licenseKey: String?
        val licensingFacade = invokeUnwrapped(
          CodeWithMeModelReflection.method(-657661493490460431L, 7220577301611L),
          null, CodeWithMeModelReflection.noArgs()
        ) as LicensingFacade?
        licenseKey = if (licensingFacade != null)
          invokeUnwrapped(
            CodeWithMeModelReflection.method(-658051417952633451L, 7220577301611L),
            licensingFacade, CodeWithMeModelReflection.args(licenseEntry)
          ) as String?
        else
          null

        if (licenseKey != null) {
          return true
        }
      }

      return false
    }

  companion object {
    /**
     * These masks are applied cyclically by character position (j % 7) while the init block reads
     * chunks.
     */
    private val CHUNK_MASKS = intArrayOf(103, 36, 24, 6, 115, 104, 116)
    /**
     * The table has 256 entries, so any value masked with 0xff is a valid index.
     */
    private val DECRYPT_TABLE = intArrayOf(
      253,
      189,
      204,
      130,
      116,
      152,
      168,
      245,
      110,
      214,
      141,
      177,
      178,
      119,
      183,
      6,
      4,
      220,
      169,
      247,
      58,
      240,
      187,
      193,
      225,
      157,
      221,
      97,
      213,
      10,
      51,
      201,
      238,
      121,
      212,
      89,
      21,
      211,
      192,
      101,
      174,
      131,
      76,
      93,
      236,
      120,
      200,
      117,
      83,
      216,
      250,
      150,
      237,
      138,
      8,
      166,
      231,
      188,
      132,
      59,
      57,
      143,
      50,
      18,
      54,
      184,
      45,
      12,
      128,
      232,
      198,
      139,
      56,
      33,
      111,
      16,
      171,
      113,
      153,
      123,
      249,
      67,
      170,
      165,
      149,
      62,
      190,
      63,
      154,
      86,
      55,
      49,
      148,
      197,
      176,
      233,
      99,
      1,
      206,
      210,
      207,
      14,
      235,
      234,
      144,
      202,
      75,
      87,
      252,
      0,
      118,
      191,
      102,
      60,
      159,
      106,
      228,
      181,
      32,
      172,
      255,
      98,
      126,
      136,
      147,
      205,
      134,
      81,
      19,
      71,
      47,
      161,
      36,
      140,
      84,
      222,
      80,
      66,
      108,
      40,
      114,
      226,
      125,
      217,
      135,
      22,
      15,
      137,
      27,
      196,
      100,
      104,
      37,
      112,
      65,
      195,
      244,
      28,
      70,
      17,
      127,
      79,
      180,
      248,
      182,
      68,
      229,
      41,
      109,
      133,
      242,
      151,
      243,
      39,
      156,
      73,
      85,
      31,
      52,
      142,
      9,
      24,
      82,
      29,
      241,
      103,
      185,
      145,
      72,
      194,
      246,
      25,
      30,
      203,
      90,
      179,
      146,
      158,
      129,
      38,
      94,
      209,
      5,
      77,
      223,
      46,
      96,
      163,
      34,
      162,
      251,
      219,
      160,
      53,
      26,
      20,
      42,
      48,
      208,
      124,
      175,
      64,
      167,
      7,
      107,
      35,
      230,
      92,
      74,
      43,
      95,
      227,
      199,
      186,
      254,
      224,
      11,
      173,
      239,
      88,
      69,
      164,
      105,
      3,
      61,
      91,
      23,
      122,
      2,
      115,
      13,
      215,
      44,
      155,
      218,
      78
    )
    /**
     * Slots are filled once in init and indexed by the same values as decodedStrings.
     */
    private val encodedStrings: Array<String?>
    /**
     * This is a lazy cache: a slot stays null until decryptString first decodes it.
     */
    private val decodedStrings: Array<String?>

    /**
     * Each block is a chain of chunks. Every chunk after the first is preceded by one character
     * holding its length, and the first length is given explicitly (24, then 11).
     */
    init {
      val strings = arrayOfNulls<String>(9)
      var count = 0
      var data = ""
      var dataLength = data.length
      var chunkLength = 24
      var offset = -1
      var mask = 108
      var lastBlock = false
      while (true) {
        // offset either starts at -1 or points at the length character, so this increment moves it
        // to the first character of the chunk.
        offset++
        val chars = data.substring(offset, offset + chunkLength).toCharArray()
        for (j in chars.indices) {
          // The XOR key combines the block mask with a cyclic mask. For example, mask 108 and j =
          // 0 give 108 xor 103 = 11.
          chars[j] = (chars[j].code xor (mask xor CHUNK_MASKS[j % 7])).toChar()
        }
        // Slots are filled in order across both blocks, and count++ must not go past the nine
        // slots allocated.
        strings[count++] = String(chars).intern()
        // Each chunk is followed by the length of the next one.
        offset += chunkLength
        if (offset < dataLength) {
          chunkLength = data[offset].code
          continue
        }
        if (lastBlock) {
          break
        }
        // The second block holds the remaining strings under another mask.
        data = ""
        dataLength = data.length
        chunkLength = 11
        offset = -1
        mask = 70
        lastBlock = true
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(9)
    }

    // Invokes reflectively and rethrows what the target itself threw.
    private fun invokeUnwrapped(method: Method, target: Any?, args: Array<out Any?>): Any? {
      try {
        return method.invoke(target, *args)
      } catch (e: InvocationTargetException) {
        throw e.targetException
      }
    }

    private fun decryptString(indexKey: Int, charKey: Int, mask: Int): String {
      // Only the low 16 bits of the combined value are used as the slot index.
      val index = (indexKey xor mask xor 0xffffa29a.toInt()) and 0xffff
      if (decodedStrings[index] == null) {
        val cs = encodedStrings[index]!!.toCharArray()
        var k1 = DECRYPT_TABLE[cs[0].code and 0xff]
        // n is the low byte of charKey xor mask minus k1, wrapped into 0..255. For example, 10 -
        // 200 = -190, and adding 256 gives 66.
        var n = ((charKey xor mask) and 0xff) - k1
        if (n < 0) {
          n += 256
        }

        // Infix calls bind left to right, so this takes bits 8 to 15 of charKey xor mask before
        // subtracting k1.
        var k2 = ((charKey xor mask) and 0xffff ushr 8) - k1
        if (k2 < 0) {
          k2 += 256
        }

        // Even and odd positions use separate running keys. Each key depends on the characters
        // already decoded at its positions, so decoding must go front to back.
        for (i in cs.indices) {
          if (i % 2 == 0) {
            cs[i] = (cs[i].code xor n).toChar()
            // This parses as (((n shl 5) or (n ushr 3)) xor code) and 0xff, which keeps n within
            // 0..255 for the next even character.
            n = n shl 5 or (n ushr 3) xor cs[i].code and 0xff
          } else {
            cs[i] = (cs[i].code xor k2).toChar()
            k2 = k2 shl 5 or (k2 ushr 3) xor cs[i].code and 0xff
          }
        }

        // The decoded string is cached, so later calls with the same index skip decoding and
        // return this value.
        decodedStrings[index] = String(cs).intern()
      }

      return decodedStrings[index]!!
    }
  }
}
