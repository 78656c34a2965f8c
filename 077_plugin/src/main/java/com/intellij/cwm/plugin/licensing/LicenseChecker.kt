/*
 * Decides whether a license is present and valid by asking the IDE licensing facade, reached only
 * through methods looked up by numeric id in ReflectionBridge, for a stamp for each license code.
 * Stamps are routed by prefix: key stamps go to a LicenseKeyMatcher, legacy stamps are checked by
 * signature against a certificate chain built from two bundled roots plus a clock limit, and trial
 * stamps count only on EAP builds before their expiry. Strings such as the registry key sit in a
 * table unpacked at init and decoded on first use. Validation errors end as false through
 * runCatching.
 */
package com.intellij.cwm.plugin.licensing

import com.intellij.openapi.application.impl.ApplicationInfoImpl
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.LicensingFacade
import com.jetbrains.codeWithMe.model.ReflectionBridge
import com.jetbrains.codeWithMe.verification.CertificateFactoryWrapper
import com.jetbrains.codeWithMe.verification.LicenseKeyMatcher
import java.lang.reflect.InvocationTargetException
import java.nio.charset.StandardCharsets
import java.security.Signature
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date

object LicenseChecker {

  /**
   * Both lookup keys are passed with every method id, so a given id is resolved under the key of
   * its path; the presence check and validation use different facade and stamp ids.
   */
  private const val PRESENCE_LOOKUP_KEY = 66593219747270L
  private const val VALIDATION_LOOKUP_KEY = 101412554595871L

  // XOR masks applied by position while unpacking the packed string table
  private val CHUNK_MASKS = intArrayOf(87, 98, 32, 13, 75, 114, 12)

  // Key offsets, selected by the first character of an encoded string
  private val KEY_OFFSETS = intArrayOf(
    45, 234, 46, 111, 251, 233, 147, 214, 123, 218,
    143, 184, 65, 126, 201, 187, 221, 195, 125, 64,
    0, 191, 37, 149, 204, 67, 211, 179, 5, 81,
    59, 231, 230, 16, 252, 121, 24, 39, 238, 245,
    131, 215, 141, 237, 30, 175, 56, 128, 119, 83,
    220, 219, 227, 104, 85, 118, 167, 92, 11, 90,
    105, 182, 176, 196, 98, 6, 226, 68, 71, 193,
    236, 79, 116, 165, 183, 250, 40, 145, 91, 180,
    239, 38, 63, 73, 113, 163, 49, 177, 34, 52,
    26, 53, 135, 140, 213, 205, 142, 43, 222, 115,
    144, 89, 57, 133, 247, 29, 28, 181, 255, 72,
    254, 157, 84, 88, 188, 15, 244, 159, 75, 192,
    110, 55, 212, 80, 66, 155, 22, 23, 170, 178,
    41, 197, 97, 189, 246, 152, 134, 225, 199, 107,
    18, 3, 87, 228, 164, 122, 243, 51, 50, 224,
    216, 70, 36, 32, 99, 136, 117, 171, 127, 153,
    138, 160, 137, 109, 7, 202, 249, 8, 12, 124,
    60, 93, 169, 190, 208, 209, 25, 166, 112, 44,
    69, 35, 82, 130, 235, 162, 168, 148, 158, 232,
    47, 13, 102, 210, 20, 240, 94, 146, 100, 101,
    1, 198, 172, 114, 95, 174, 14, 203, 173, 76,
    78, 185, 207, 223, 61, 19, 151, 186, 9, 96,
    58, 27, 54, 253, 217, 248, 31, 108, 17, 206,
    242, 103, 194, 129, 241, 156, 62, 33, 74, 10,
    200, 2, 42, 4, 86, 120, 77, 48, 150, 106,
    21, 132, 161, 154, 139, 229
  )

  /**
   * Filled once by init; decode reads entries by index, so its computed index must fall inside
   * this table.
   */
  private val encodedStrings: Array<String?>
  /**
   * Cache parallel to encodedStrings; a null slot means the entry has not been decoded yet.
   */
  private val decodedStrings: Array<String?>

  /**
   * Unpacks length-prefixed chunks: the first chunk has a fixed length, and each later chunk's
   * length is the character right after the previous chunk.
   */
  init {
    val unpacked = arrayOfNulls<String>(10)
    var count = 0
    var packed = ""
    var packedLength = packed.length
    var chunkLength = 24
    var position = -1
    var chunkKey = 99
    var lastPart = false
    while (true) {
      // Starting at -1 makes this land on 0 for the first chunk and skip the length character for
      // each later chunk.
      position++
      val chars = packed.substring(position, position + chunkLength).toCharArray()
      var charIndex = 0
      do {
        // The key varies with position, for example character 0 under chunk key 99 is XORed with
        // 99 xor 87 = 52.
        chars[charIndex] = (chars[charIndex].code xor (chunkKey xor CHUNK_MASKS[charIndex % 7])).toChar()
        charIndex++
      } while (charIndex < chars.size)
      // The table has ten slots, so an eleventh chunk would throw.
      unpacked[count++] = String(chars).intern()
      // For the 24-character first chunk, position becomes 24, the length is read there, and the
      // next chunk starts at 25.
      position += chunkLength
      if (position < packedLength) {
        // each further chunk is prefixed by its length
        chunkLength = packed[position].code
        continue
      }
      // The second part ends the loop once its chunks are used up.
      if (lastPart) break
      // second packed part, unpacked with another key
      packed = ""
      packedLength = packed.length
      chunkLength = 11
      position = -1
      chunkKey = 106
      lastPart = true
    }
    encodedStrings = unpacked
    decodedStrings = arrayOfNulls(10)
  }

  fun isRegistryEnabled(): Boolean {
    // The key is a table entry, so the flag is read under a name decoded at runtime.
    return Registry.`is`(
      decode(186643680 + 23362, 186643680 + 18763, 129944048883521L.toInt())
    )
  }

  fun getLicenseKeys(): List<String> = LicenseService.licenseCodes()

  /**
   * Project-level service, separate from the static code list used by the checks below.
   */
  fun getInstance(project: Project): LicenseService = project.service<LicenseService>()

  /**
   * An empty code list gives false; a code counts if the facade and a stamp for it both come back
   * non-null.
   */
  fun hasValidLicense(): Boolean = getLicenseKeys().any {
    licenseFor(it, 2238717386160270526L, 2238829894607659030L, PRESENCE_LOOKUP_KEY) != null
  }

  fun isLicenseValid(): Boolean = getLicenseKeys().any { checkLicense(it) }

  /**
   * Any exception from lookup, invocation or a cast turns into false, and a missing facade or
   * stamp also gives false.
   */
  private fun checkLicense(licenseCode: String): Boolean = runCatching {
    licenseFor(licenseCode, -2537526382935855257L, -2537625255533173809L, VALIDATION_LOOKUP_KEY)?.let {
      isKeyValid(licenseCode, it)
    } ?: false
  }.getOrDefault(false)

  /**
   * Two-step lookup: first get the facade from a static method, then ask that facade for the stamp
   * of this code.
   */
  private fun licenseFor(licenseCode: String, facadeMethodId: Long, stampMethodId: Long, lookupKey: Long): String? {
    val licensingFacade =
      callReflective(facadeMethodId, lookupKey, null, ReflectionBridge.noArgs()) as LicensingFacade?
    return if (licensingFacade == null) null
    else {
      callReflective(
        stampMethodId,
        lookupKey,
        licensingFacade,
        ReflectionBridge.args(licenseCode)
      ) as String?
    }
  }

  private fun isKeyValid(licenseCode: String, stamp: String): Boolean {
    when {
      // The rest of the stamp after the prefix becomes the matcher's key, and the result is the
      // negation of the Boolean the reflective call returns.
      stamp.startsWith(LicenseConstants.keyPrefix) -> {
        val keySubstring =
          stamp.substring(
            LicenseConstants.keyPrefix.length
          )
        return runCatching {
          !(callReflective(
            -2537931322358098933L,
            VALIDATION_LOOKUP_KEY,
            LicenseKeyMatcher(keySubstring),
            ReflectionBridge.args(licenseCode)
          ) as Boolean)
        }.getOrDefault(false)
      }

      stamp.startsWith(LicenseConstants.legacyPrefix) -> {
        return isLegacyValid(stamp)
      }

      // Both conditions must hold, and the EAP test runs first so non-EAP builds never parse the
      // stamp.
      stamp.startsWith(LicenseConstants.trialPrefix) -> {
        return ApplicationInfoImpl.getShadowInstance()
          .isEAP && runCatching {
          // The text after the prefix is read as epoch milliseconds; a non-numeric suffix throws
          // and gives false.
          Date().before(
            Date(
              stamp.substring(
                LicenseConstants.trialPrefix.length
              ).toLong()
            )
          )
        }.getOrDefault(false)
      }

      else -> {
        return false
      }
    }
  }

  private fun isLegacyValid(stamp: String): Boolean {
    val payload = stamp
      .substring(
        LicenseConstants.legacyPrefix.length
      )
    return runCatching {
      // The expected layout is id, timestamp, license id, algorithm, Base64 signature, Base64
      // certificate, then any Base64 intermediates; fewer than six parts throws and yields false.
      val components = payload.split("")
      val decoder = callReflective(
        -2326779567297934403L,
        VALIDATION_LOOKUP_KEY,
        null,
        ReflectionBridge.noArgs()
      ) as Base64.Decoder
      val signedLicenseId = components[0]
      val timestamp = components[1].toLong()
      val licenseId = components[2]
      val algorithm = components[3]
      val signatureBytes = decoder.decode(components[4].toByteArray(StandardCharsets.UTF_8))
      val certificateBytes = decoder.decode(components[5].toByteArray(StandardCharsets.UTF_8))
      val intermediates = ArrayList<ByteArray>()
      for (i in 6 until components.size) {
        intermediates.add(decoder.decode(components[i].toByteArray(StandardCharsets.UTF_8)))
      }
      val signature = callReflective(
        -2538046982782139741L,
        VALIDATION_LOOKUP_KEY,
        null,
        ReflectionBridge.args(algorithm)
      ) as Signature
      // The chain is built from the leaf and intermediates against only these two bundled roots.
      val verifier = CertificateFactoryWrapper(
        listOf(
          LicenseConstants.firstRootCertificate.toByteArray(StandardCharsets.UTF_8),
          LicenseConstants.secondRootCertificate.toByteArray(StandardCharsets.UTF_8)
        )
      )
      val chain = callReflective(
        -2537845197674912572L,
        VALIDATION_LOOKUP_KEY,
        verifier,
        ReflectionBridge.args(certificateBytes, intermediates, true)
      )
      val certificate = callReflective(
        -2537883306180688905L,
        VALIDATION_LOOKUP_KEY,
        chain,
        ReflectionBridge.noArgs()
      ) as X509Certificate
      // The signature object gets the chain's certificate, then the signed bytes, then the
      // signature bytes, and this order must be kept.
      callReflective(-2538233929635656604L, VALIDATION_LOOKUP_KEY, signature, ReflectionBridge.args(certificate))
      // The signed text is the timestamp in decimal followed directly by the license id.
      val signedData = timestamp.toString() + "" + licenseId
      callReflective(
        -2538325993045367229L,
        VALIDATION_LOOKUP_KEY,
        signature,
        ReflectionBridge.args(signedData.toByteArray(StandardCharsets.UTF_8))
      )
      val verified = callReflective(
        -2538122979650455262L,
        VALIDATION_LOOKUP_KEY,
        signature,
        ReflectionBridge.args(signatureBytes)
      ) as Boolean
      // All three must pass: a valid signature, the outer id equal to the signed id, and a
      // timestamp close enough to the current time.
      verified && signedLicenseId == licenseId && run {
        val now = callReflective(-2350506336761665150L, VALIDATION_LOOKUP_KEY, null, ReflectionBridge.noArgs()) as Long
        // The difference is taken both ways, so stamps too far in the past or the future both
        // fail.
        Math.abs(now - timestamp) < LicenseConstants.maxTimestampDifference
      }
    }.getOrDefault(false)
  }

  // Invokes a method resolved through the reflection bridge and rethrows the invoked method's own exception
  private fun callReflective(methodId: Long, lookupKey: Long, target: Any?, arguments: Array<out Any?>): Any? {
    val method = ReflectionBridge.method(methodId, lookupKey)
    try {
      return method.invoke(target, *arguments)
    } catch (e: InvocationTargetException) {
      // Unwrapping means callers' runCatching sees the invoked method's own exception; other
      // reflection errors pass through unchanged.
      throw e.targetException
    }
  }

  // Decodes an entry of the string table once and caches the result
  private fun decode(selector: Int, seed: Int, key: Int): String {
    // Only the low 16 bits remain, and any value outside 0 to 9 would throw here.
    val index = (selector xor key xor 0xffff8763.toInt()) and 0xffff
    if (decodedStrings[index] == null) {
      val charArray: CharArray = encodedStrings[index]!!.toCharArray()
      // The first encoded character, masked to a byte, picks an offset, for example code 0 gives
      // 45.
      val offset = KEY_OFFSETS[charArray[0].code and 0xff]
      val mixed = seed xor key
      var evenKey = (mixed and 0xff) - offset
      // Keeps the key in 0 to 255, for example a low byte of 10 with offset 45 gives -35, stored
      // as 221.
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - offset
      if (oddKey < 0) {
        oddKey += 256
      }
      // Even and odd positions each keep their own running key, so one key never affects the
      // other.
      for (i in charArray.indices) {
        if (i % 2 == 0) {
          charArray[i] = (charArray[i].code xor evenKey).toChar()
          // The key rotates right by three within eight bits and then mixes in the just-decoded
          // character, so every character depends on the ones before it at the same parity.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor charArray[i].code) and 0xff
        } else {
          charArray[i] = (charArray[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor charArray[i].code) and 0xff
        }
      }
      // Stored once, so later calls with the same index skip decoding and return this string.
      decodedStrings[index] = String(charArray).intern()
    }
    return decodedStrings[index]!!
  }
}
