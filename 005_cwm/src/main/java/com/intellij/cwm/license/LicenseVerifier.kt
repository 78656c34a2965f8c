/*
 * Decides whether any licensed product code passes a license check, using product codes and a
 * licensed flag from LicenseSettings and license strings from the licensing facade. Most calls go
 * through invokeResolved, which finds a method through ReflectiveCalls from a numeric id and the
 * calling method's lookupSeed, and a ProductStateHolder is read from a static field found the same
 * way. checkSignedLicense picks one check from the license string's prefix: a JWT token, a signed
 * form checked against a certificate chain and a time window, or an EAP form compared with the
 * current time. Strings come from a masked table that is unpacked when the object is initialised
 * and unmasked on demand by decodeString, which caches each result.
 */
package com.intellij.cwm.license

import com.intellij.cwm.license.internal.state.ProductStateHolder
import com.intellij.openapi.application.impl.ApplicationInfoImpl
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.LicensingFacade
import com.jetbrains.codeWithMe.license.CertificateChainVerifier
import com.jetbrains.codeWithMe.license.JWT
import com.jetbrains.codeWithMe.model.ReflectiveCalls
import java.lang.reflect.InvocationTargetException
import java.nio.charset.StandardCharsets
import java.security.Signature
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date
import kotlin.math.abs

object LicenseVerifier {
  /** Per-character offsets used by [decodeString], selected by the first character of an entry. */
  private val DECODE_OFFSETS = intArrayOf(
    73, 16, 255, 54, 243, 10, 252, 140, 217, 22,
    66, 230, 239, 236, 108, 99, 253, 147, 109, 151,
    34, 64, 229, 191, 69, 121, 188, 25, 244, 211,
    80, 170, 6, 181, 132, 95, 157, 119, 111, 213,
    206, 185, 124, 79, 167, 96, 215, 65, 186, 125,
    146, 199, 135, 114, 171, 57, 105, 214, 204, 68,
    128, 180, 240, 184, 70, 60, 103, 126, 235, 52,
    113, 85, 130, 112, 100, 216, 55, 15, 110, 81,
    44, 86, 219, 138, 192, 155, 208, 168, 14, 223,
    174, 164, 23, 63, 4, 158, 212, 24, 29, 82,
    38, 8, 2, 127, 143, 156, 12, 89, 17, 33,
    149, 169, 203, 249, 231, 193, 247, 196, 159, 46,
    238, 224, 150, 56, 197, 165, 102, 250, 202, 187,
    0, 154, 59, 71, 37, 194, 27, 84, 234, 225,
    62, 13, 101, 173, 76, 182, 106, 190, 207, 226,
    49, 144, 175, 178, 41, 45, 221, 19, 36, 3,
    107, 20, 91, 9, 78, 53, 134, 195, 104, 152,
    198, 201, 254, 133, 200, 220, 232, 31, 222, 228,
    35, 148, 115, 26, 1, 129, 176, 5, 92, 123,
    21, 153, 50, 161, 163, 227, 251, 183, 97, 43,
    11, 74, 88, 118, 75, 48, 162, 209, 42, 177,
    7, 189, 32, 18, 142, 94, 83, 51, 241, 172,
    61, 246, 40, 218, 237, 145, 116, 179, 131, 233,
    139, 245, 93, 30, 160, 67, 47, 117, 137, 141,
    39, 77, 166, 210, 87, 28, 122, 242, 136, 98,
    72, 90, 248, 58, 120, 205
  )

  /** Masked string table, filled from two packed blocks of length-prefixed chunks. */
  private val encryptedStrings: Array<String?> = arrayOfNulls<String>(9).also {
    // unpackStrings returns the next free slot, so the second block is written right after the
    // entries of the first.
    val next = unpackStrings("", 24, 76, it, 0)
    unpackStrings("", 11, 73, it, next)
  }

  /**
   * Runs parallel to encryptedStrings; a slot stays null until decodeString first unmasks that
   * index.
   */
  private val decodedStrings = arrayOfNulls<String>(9)

  fun isRegistryFlagSet(): Boolean {
    // decodeString folds the three arguments into a table index and two starting xor bytes; the
    // resulting string is the registry key passed to Registry.is.
    return Registry.`is`(decodeString(-2068153530 - -1102, -2068153530 - 8938, 102810858970899L.toInt()))
  }

  /**
   * Read from LicenseSettings on every access; nothing is cached here.
   */
  val licensedProducts: List<String> get() {
    return LicenseSettings.getLicensedProducts()
  }

  /**
   * True when some product code yields a non-null stamp; the stamp is only looked up while
   * LicenseSettings.isLicensed() is false, so when settings report licensed every product gives
   * null and the result is false.
   */
  fun isLicensed(): Boolean {
    val lookupSeed = 66605004250837L
    val licensedProducts = licensedProducts
    val licensed = LicenseSettings.isLicensed()
    // firstOrNull stands in for any: the match itself is discarded and only its presence is
    // returned.
    return licensedProducts.firstOrNull { productCode ->
      with(ReflectiveCalls.findField(6656351053423252624L, lookupSeed).get(null) as ProductStateHolder) {
        val stamp = if (!licensed) {
          val facade = invokeResolved(6656872225324617118L, lookupSeed, null, ReflectiveCalls.noArgs()) as LicensingFacade?
          if (facade != null) {
            invokeResolved(6656402516146606609L, lookupSeed, facade, ReflectiveCalls.args(productCode)) as String?
          }
          else null
        }
        else null
        stamp != null
      }
    } != null
  }

  fun checkSignedLicense(): Boolean {
    val lookupSeed = 80170228452766L
    // Each key is lookupSeed xored with a constant; for two-part keys the high 32 bits become an
    // int id and shl 32 ushr 32 keeps only the low 32 bits as the salt, so a key of
    // 0x0000000500000007 would give id 5 and salt 7.
    val prefixKey = lookupSeed xor 0x63bc788283d0L
    val prefixId = (prefixKey ushr 32).toInt()
    val prefixSalt = prefixKey shl 32 ushr 32
    val signedPrefixKey = lookupSeed xor 0x2e288bb12c0aL
    val firstRootKey = lookupSeed xor 0x625be4e8d48bL
    val secondRootKey = lookupSeed xor 0xfc2ce7a6360L
    val freshnessKey = lookupSeed xor 0x211dd52d6dfeL
    val freshnessId = (freshnessKey ushr 32).toInt()
    val freshnessSalt = freshnessKey shl 32 ushr 32
    val eapPrefixKey = lookupSeed xor 0x3cc5b1a91874L

    val licensedProducts = licensedProducts
    val licensed = LicenseSettings.isLicensed()

    // runCatching with getOrElse false makes any exception for one product count as a failure for
    // it, and the search moves on to the next code.
    return licensedProducts.firstOrNull { productCode ->
      (ReflectiveCalls.findField(1093082223297710043L, lookupSeed).get(null) as ProductStateHolder).runCatching {
        // When settings report licensed, every product is rejected at once.
        if (licensed) return@firstOrNull false
        val facade = invokeResolved(1092829334244171477L, lookupSeed, null, ReflectiveCalls.noArgs()) as LicensingFacade?
          ?: return@firstOrNull false
        val license = invokeResolved(1093036242931286362L, lookupSeed, facade, ReflectiveCalls.args(productCode)) as String?
          ?: return@firstOrNull false

        val prefix = invokeResolved(1093183606310838742L, lookupSeed, null, ReflectiveCalls.args(prefixId, prefixSalt)) as String

        // The three forms are tried in order, and the first matching prefix decides: a license
        // that matches one prefix but fails its check is not tried against the later forms.
        if (license.startsWith(prefix)) {
          // token-based license: valid when the token does not reject the product
          val holder = ReflectiveCalls.findField(1093082223297710043L, lookupSeed).get(null) as ProductStateHolder
          val expirationString = license.substring(
            (invokeResolved(1093183606310838742L, lookupSeed, null, ReflectiveCalls.args(prefixId, prefixSalt)) as String).length)
          holder.runCatching {
            // The token is built from the text after the prefix; the reflective call returns true
            // to reject the product, hence the negation.
            val jwt = JWT(expirationString)
            !(invokeResolved(1093150189568497792L, lookupSeed, jwt, ReflectiveCalls.args(productCode)) as Boolean)
          }.getOrElse { false }
        }
        else {
          val licenseSignatureSplit = invokeResolved(1092235962386285286L, lookupSeed, null, ReflectiveCalls.args(signedPrefixKey)) as String

          if (license.startsWith(licenseSignatureSplit)) {
            // signed license: certificate chain, signature, matching serial and a fresh timestamp
            val holder = ReflectiveCalls.findField(1093082223297710043L, lookupSeed).get(null) as ProductStateHolder
            val signatureWithSalt = license.substring(
              (invokeResolved(1092235962386285286L, lookupSeed, null, ReflectiveCalls.args(signedPrefixKey)) as String).length)
            holder.runCatching {
              // The parts are read by position: 0 expiration, 1 timestamp, 2 serial number, 3
              // algorithm, 4 signature, 5 salt, then the chain. A string with too few parts throws
              // an index error, which the enclosing runCatching turns into false.
              val signatureWithSaltPartsSplitByEmptyString = signatureWithSalt.split("")
              val base64Decoder = invokeResolved(1092132823513949559L, lookupSeed, null, ReflectiveCalls.noArgs()) as Base64.Decoder

              val expirationString = signatureWithSaltPartsSplitByEmptyString[0]
              // A non-numeric timestamp throws NumberFormatException and also ends as false.
              val timeInMillis = signatureWithSaltPartsSplitByEmptyString[1].toLong()
              val serialNumber = signatureWithSaltPartsSplitByEmptyString[2]
              val signatureAlgorithm = signatureWithSaltPartsSplitByEmptyString[3]

              val signatureWithoutAlgAndExp =
                base64Decoder.decode(signatureWithSaltPartsSplitByEmptyString[4].toByteArray(StandardCharsets.UTF_8))
              val salt =
                base64Decoder.decode(signatureWithSaltPartsSplitByEmptyString[5].toByteArray(StandardCharsets.UTF_8))

              // Every part from index 6 onward is base64 certificate data; the list is empty when
              // there are only six parts.
              val chain = ArrayList<ByteArray>()
              for (i in 6 until signatureWithSaltPartsSplitByEmptyString.size) {
                chain.add(base64Decoder.decode(signatureWithSaltPartsSplitByEmptyString[i].toByteArray(StandardCharsets.UTF_8)))
              }

              val sig = invokeResolved(1092335996670720169L, lookupSeed, null, ReflectiveCalls.args(signatureAlgorithm)) as Signature

              val certificate = with(ReflectiveCalls.findField(1093082223297710043L, lookupSeed).get(null) as ProductStateHolder) {
                // Two root certificates, each turned into UTF-8 bytes, seed the chain verifier.
                val rootCertificates = listOf(
                  (invokeResolved(1092311275426364097L, lookupSeed, null, ReflectiveCalls.args(firstRootKey)) as String)
                    .toByteArray(StandardCharsets.UTF_8),
                  (invokeResolved(1092497834129423335L, lookupSeed, null, ReflectiveCalls.args(secondRootKey)) as String)
                    .toByteArray(StandardCharsets.UTF_8)
                )
                val chainVerifier = CertificateChainVerifier(rootCertificates)
                // The verifier gets the salt bytes, the decoded chain and true; a second call on
                // its result must yield the X509Certificate that is used to check the signature.
                val validation = invokeResolved(1092470468497712432L, lookupSeed, chainVerifier, ReflectiveCalls.args(salt!!, chain, true))
                invokeResolved(1092618500887900320L, lookupSeed, validation, ReflectiveCalls.noArgs()) as X509Certificate
              }

              // The three calls on sig take the certificate, then the signed bytes, then the
              // signature bytes and return a Boolean, so their order cannot be changed.
              invokeResolved(1092561300344384607L, lookupSeed, sig, ReflectiveCalls.args(certificate as Certificate))
              val signedData = timeInMillis.toString() + "" + serialNumber
              invokeResolved(1091633638785273888L, lookupSeed, sig, ReflectiveCalls.args(signedData.toByteArray(StandardCharsets.UTF_8)))
              val signature = invokeResolved(1091575216938087570L, lookupSeed, sig, ReflectiveCalls.args(signatureWithoutAlgAndExp)) as Boolean

              // A valid signature is not enough: the expiration field must also equal the serial
              // number.
              val signatureVerified = signature && expirationString == serialNumber

              // The absolute gap between the current time returned by the reflective call and the
              // signed timestamp must be strictly below the limit; a gap of 1000 against a limit
              // of 60000 passes, and a gap equal to the limit fails.
              signatureVerified &&
                abs((invokeResolved(889336676491240264L, lookupSeed, null, ReflectiveCalls.noArgs()) as Long) - timeInMillis) <
                (invokeResolved(1091810826495119289L, lookupSeed, null, ReflectiveCalls.args(freshnessId, freshnessSalt)) as Long)
            }.getOrElse { false }
          }
          else {
            val eapPrefix = invokeResolved(1091701807047201644L, lookupSeed, null, ReflectiveCalls.args(eapPrefixKey)) as String

            // The EAP prefix is only accepted while the running build reports itself as EAP;
            // otherwise the product fails.
            if (license.startsWith(eapPrefix) && ApplicationInfoImpl.getShadowInstance().isEAP) {
              // EAP license: valid until the encoded expiration time
              val holder = ReflectiveCalls.findField(1093082223297710043L, lookupSeed).get(null) as ProductStateHolder
              val expiration = license.substring(
                (invokeResolved(1091701807047201644L, lookupSeed, null, ReflectiveCalls.args(eapPrefixKey)) as String).length)
              holder.runCatching {
                // The rest of the string is read as epoch milliseconds, and the check uses strict
                // before, so a license expiring at this very millisecond fails; non-numeric text
                // throws and gives false.
                Date().before(Date(expiration.toLong()))
              }.getOrElse { false }
            }
            else false
          }
        }
      }.getOrElse { false }
    } != null
  }

  /** Calls a method looked up through [ReflectiveCalls], rethrowing what the called method itself threw. */
  private fun invokeResolved(methodId: Long, lookupSeed: Long, target: Any?, args: Array<Any?>): Any? {
    val method = ReflectiveCalls.findMethod(methodId, lookupSeed)
    try {
      return method.invoke(target, *args)
    }
    catch (e: InvocationTargetException) {
      // Unwrapping lets the callers' runCatching see the exception the target threw rather than
      // the reflection wrapper.
      throw e.targetException
    }
  }

  /** Splits a packed block into length-prefixed chunks and unmasks each one into [target]; returns the next free slot. */
  private fun unpackStrings(packed: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
    // The seven masks repeat, so the character at index 8 uses masks[1].
    val masks = intArrayOf(124, 48, 11, 62, 72, 12, 50)
    var index = start
    var position = -1
    var length = firstLength
    while (true) {
      // The first chunk has no length character and starts at 0; each later loop skips the length
      // character, so with firstLength 24 the first chunk covers 0 to 23, its length sits at 24
      // and the next chunk starts at 25.
      position++
      val chars = packed.substring(position, position + length).toCharArray()
      for (i in chars.indices) {
        chars[i] = (chars[i].code xor (key xor masks[i % 7])).toChar()
      }
      target[index++] = String(chars).intern()
      position += length
      if (position >= packed.length) return index
      length = packed[position].code
    }
  }

  /** Decodes and caches an entry of [encryptedStrings]. */
  private fun decodeString(id: Int, salt: Int, key: Int): String {
    // Only the low 16 bits of id xor key xor 0x2087 are kept, and they must name one of the nine
    // slots.
    val index = (id xor key xor 0x2087) and 0xffff
    decodedStrings[index]?.let { return it }
    val chars = encryptedStrings[index]!!.toCharArray()
    // The offset is chosen by the low byte of the first masked character.
    val offset = DECODE_OFFSETS[chars[0].code and 0xff]
    val mixed = salt xor key
    // The low byte of salt xor key seeds even positions and the next byte seeds odd ones, each
    // minus the offset and wrapped into 0..255; a low byte of 10 with offset 73 gives -63, then
    // 193.
    var even = (mixed and 0xff) - offset
    if (even < 0) {
      even += 256
    }
    var odd = ((mixed and 0xffff) ushr 8) - offset
    if (odd < 0) {
      odd += 256
    }
    for (i in chars.indices) {
      if (i % 2 == 0) {
        chars[i] = (chars[i].code xor even).toChar()
        // The running byte is rotated right by 3 within eight bits and then mixed with the
        // just-unmasked character, so each even position depends on every earlier even position.
        even = (((even ushr 3) or (even shl 5)) xor chars[i].code) and 0xff
      }
      else {
        chars[i] = (chars[i].code xor odd).toChar()
        odd = (((odd ushr 3) or (odd shl 5)) xor chars[i].code) and 0xff
      }
    }
    val decoded = String(chars).intern()
    // Later calls for the same index return this interned string without unmasking again.
    decodedStrings[index] = decoded
    return decoded
  }
}
