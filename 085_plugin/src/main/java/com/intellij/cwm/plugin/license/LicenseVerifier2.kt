/*
 * Decides whether a licensed product is present and whether any product's license stamp passes its
 * checks. It asks a LicensingFacade for a stamp for each product code from LicenseService; the
 * facade and its methods are reached through ReflectiveCalls lookups keyed by numeric ids. A
 * stamp's prefix selects a plain-key, trial or EAP check, and a trial stamp is verified with a
 * Signature initialized from the certificate that CertificateVerifier returns. A failure inside a
 * check yields false rather than propagating. A companion object builds a table of encoded strings
 * at class load and decodes each entry on first use, caching the result by slot.
 */
package com.intellij.cwm.plugin.license

import com.intellij.openapi.application.impl.ApplicationInfoImpl
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.LicensingFacade
import com.jetbrains.codeWithMe.licensing.CertificateVerifier
import com.jetbrains.codeWithMe.licensing.LicenseKey
import com.jetbrains.codeWithMe.model.ReflectiveCalls
import java.lang.reflect.InvocationTargetException
import java.nio.charset.StandardCharsets
import java.security.Signature
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date
import kotlin.math.abs

internal class LicenseVerifier2 {
  /**
   * The registry key comes from decryptString, and all three integer arguments feed the slot and
   * character keys, so changing any one of them yields a different string.
   */
  fun isRegistryEnabled(): Boolean = Registry.`is`(decryptString(809357250 - 7341, -809357250 - -17454, 39122047740157L.toInt()))

  fun getProductCodes(): List<String> = LicenseService.productCodes

  fun getLicenseService(project: Project): LicenseService = project.service()

  /**
   * True when at least one product code gets a non-null stamp; a null facade counts as unlicensed
   * for that code. Exceptions thrown by the reflected methods propagate, unwrapped by
   * invokeUnwrapped.
   */
  fun hasLicensedProduct(): Boolean {
    // The same second argument is passed to every ReflectiveCalls.resolve in this method.
    val l = 100839460048589L

    return getProductCodes().any { productCode ->
      invokeUnwrapped {
        ReflectiveCalls.resolve(1114733578872782821L, l).invoke(null, *ReflectiveCalls.noArgs()) as LicensingFacade?
      }?.let { facade ->
        invokeUnwrapped {
          ReflectiveCalls.resolve(1114703315960976287L, l).invoke(facade, *ReflectiveCalls.args(productCode)) as String?
        }
      } != null
    }
  }

  /**
   * Stops at the first product code that passes isProductValid; an exception for a code counts as
   * false and the next code is tried, and with no product codes the result is false.
   */
  fun isLicenseValid(): Boolean {
    val l = 64989251314870L
    return getProductCodes().any { runCatching { isProductValid(it, l) }.getOrDefault(false) }
  }

  /**
   * Returns false when the facade or stamp is missing; otherwise the first matching prefix picks
   * the branch, and a stamp matching no prefix falls through to false.
   */
  private fun isProductValid(productCode: String, l: Long): Boolean {
    val facade = ReflectiveCalls.resolve(2667033563876447646L, l).invoke(null, *ReflectiveCalls.noArgs()) as LicensingFacade?
    if (facade == null) return false

    val stamp = ReflectiveCalls.resolve(2667072639989905892L, l).invoke(facade, *ReflectiveCalls.args(productCode)) as String?
    if (stamp == null) return false

    // The rest of the stamp is parsed as a LicenseKey, and the stamp is valid when the reflected
    // call on that key with the product code returns false; any parse or call failure means
    // invalid.
    if (stamp.startsWith(LicenseConstants.plainPrefix)) {
      val keyAndSignature = stamp.substring(LicenseConstants.plainPrefix.length)
      return try {
        val licenseKey = LicenseKey(keyAndSignature)
        !(ReflectiveCalls.resolve(2667157030768693116L, l).invoke(licenseKey, *ReflectiveCalls.args(productCode)) as Boolean)
      }
      catch (e: Throwable) {
        false
      }
    }

    if (stamp.startsWith(LicenseConstants.trialPrefix)) {
      val payload = stamp.substring(LicenseConstants.trialPrefix.length)
      return try {
        // Fields by index: 0 expected value, 1 timestamp, 2 certificate expiration, 3 the string
        // that builds the Signature, 4 signature bytes, 5 certificate, 6 onward the certificate
        // path. Fewer than six fields, a non-numeric timestamp or bad Base64 throws and is caught
        // below as false.
        val parts = payload.split(sep)
        val decoder = ReflectiveCalls.resolve(2667200819363334130L, l).invoke(null, *ReflectiveCalls.noArgs()) as Base64.Decoder
        val expectedValue = parts[0]
        val timestamp = parts[1].toLong()
        val certificateExpiration = parts[2]
        val signature = parts[3]
        val signatureBytes = decoder.decode(parts[4].toByteArray(StandardCharsets.UTF_8))
        val certificateBytes = decoder.decode(parts[5].toByteArray(StandardCharsets.UTF_8))
        // Every field from index 6 to the end is decoded into the path, so with exactly six fields
        // the path stays empty.
        val certificatePath = ArrayList<ByteArray>()
        for (i in 6..parts.lastIndex) {
          certificatePath.add(decoder.decode(parts[i].toByteArray(StandardCharsets.UTF_8)))
        }
        // The Signature built from field 3 is then initialized with the X509Certificate that the
        // verifier call returns for certificateBytes, the path and true; the verifier is
        // constructed with the app and vendor names as UTF-8 bytes.
        val sig = ReflectiveCalls.resolve(2666178991785462194L, l).invoke(null, *ReflectiveCalls.args(signature)) as Signature
        ReflectiveCalls.resolve(2666371067696321653L, l).invoke(
          sig, *ReflectiveCalls.args(
            ReflectiveCalls.resolve(2666322376292955761L, l).invoke(
              ReflectiveCalls.resolve(2666201366222163903L, l).invoke(
                CertificateVerifier(
                  listOf(
                    LicenseConstants.appName.toByteArray(StandardCharsets.UTF_8),
                    LicenseConstants.vendorName.toByteArray(StandardCharsets.UTF_8),
                  ),
                ),
                *ReflectiveCalls.args(
                  certificateBytes,
                  certificatePath,
                  true,
                ),
              ),
              *ReflectiveCalls.noArgs(),
            ) as X509Certificate,
          ),
        )
        // The signed data is rebuilt from the parsed Long rather than the raw field, so a
        // timestamp field written as "007" is signed as "7" and must have been signed that way.
        ReflectiveCalls.resolve(2666480635883609343L, l).invoke(sig, *ReflectiveCalls.args("$timestamp$sep$certificateExpiration".toByteArray(StandardCharsets.UTF_8)))
        val isValid = ReflectiveCalls.resolve(2666524258321596626L, l).invoke(sig, *ReflectiveCalls.args(signatureBytes)) as Boolean

        // Ensure that the signature is valid, the first part matches the signed value, and the time difference is below the threshold
        isValid && expectedValue == certificateExpiration && run {
          val currentTime = ReflectiveCalls.resolve(2666925720656990885L, l).invoke(null, *ReflectiveCalls.noArgs()) as Long
          abs(currentTime - timestamp) < LicenseConstants.gracePeriodMillis
        }
      }
      catch (e: Throwable) {
        false
      }
    }

    // Applies only when the running application is an EAP build; otherwise an EAP stamp falls
    // through to false. The stamp is valid while the current time is before the epoch-millisecond
    // value after the prefix, and non-numeric text gives false.
    if (stamp.startsWith(LicenseConstants.eapPrefix) && ApplicationInfoImpl.getShadowInstance().isEAP) {
      val dateParts = stamp.substring(LicenseConstants.eapPrefix.length)
      return try {
        Date().before(Date(dateParts.toLong()))
      }
      catch (e: Throwable) {
        false
      }
    }

    return false
  }

  // Reflective calls rethrow the exception thrown by the called method itself
  private inline fun <T> invokeUnwrapped(call: () -> T): T =
    try {
      call()
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }

  companion object {
    private const val sep = ""

    /**
     * Filled once by the init block and indexed by the same slot as decryptedStrings, which caches
     * decoded results.
     */
    private val encryptedStrings: Array<String?>

    private val decryptedStrings: Array<String?>

    /**
     * Unpacks up to ten strings from two packed sources: the first with key 98 and a first chunk
     * of 24 characters, the second with key 99 and a first chunk of 11. Each character is XORed
     * with the key combined with a value from a seven-step cycle picked by index modulo 7, and
     * each chunk is interned. The loop ends after the second source, and more than ten chunks in
     * total would overflow the array.
     */
    init {
      val strings = arrayOfNulls<String>(10)
      var count = 0
      var packed = ""
      var packedLength = packed.length
      var chunkLength = 24
      var position = -1
      var key = 98
      while (true) {
        // Starting at -1 makes the first chunk begin at 0; for later chunks this steps past the
        // length character.
        position++
        val chars = packed.substring(position, position + chunkLength).toCharArray()
        for (i in chars.indices) {
          chars[i] = (chars[i].code xor (key xor when (i % 7) {
            0 -> 34
            1 -> 97
            2 -> 90
            3 -> 43
            4 -> 114
            5 -> 50
            else -> 62
          })).toChar()
        }
        strings[count++] = String(chars).intern()
        position += chunkLength
        if (position < packedLength) {
          // The next chunk length is stored right before the chunk
          chunkLength = packed[position].code
          continue
        }
        if (key == 99) {
          break
        }
        packed = ""
        packedLength = packed.length
        chunkLength = 11
        position = -1
        key = 99
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(10)
    }

    /**
     * The slot is the low 16 bits of slotKey xor mask xor a constant and must fall below 10, or
     * the array access throws. The low byte of the first character picks a seed from the table.
     */
    private fun decryptString(slotKey: Int, charKey: Int, mask: Int): String {
      val slot = (slotKey xor mask xor 0xffff9be8.toInt()) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        val seed = when (chars[0].code and 0xff) {
          0 -> 165; 1 -> 62; 2 -> 114; 3 -> 225; 4 -> 8; 5 -> 183; 6 -> 209; 7 -> 23; 8 -> 28; 9 -> 124
          10 -> 25; 11 -> 56; 12 -> 43; 13 -> 179; 14 -> 140; 15 -> 152; 16 -> 233; 17 -> 239; 18 -> 123; 19 -> 22
          20 -> 71; 21 -> 161; 22 -> 228; 23 -> 166; 24 -> 224; 25 -> 250; 26 -> 6; 27 -> 175; 28 -> 100; 29 -> 173
          30 -> 201; 31 -> 247; 32 -> 61; 33 -> 196; 34 -> 106; 35 -> 21; 36 -> 214; 37 -> 208; 38 -> 190; 39 -> 125
          40 -> 181; 41 -> 38; 42 -> 180; 43 -> 148; 44 -> 78; 45 -> 202; 46 -> 54; 47 -> 91; 48 -> 14; 49 -> 143
          50 -> 154; 51 -> 129; 52 -> 96; 53 -> 199; 54 -> 193; 55 -> 178; 56 -> 149; 57 -> 174; 58 -> 110; 59 -> 9
          60 -> 221; 61 -> 39; 62 -> 254; 63 -> 87; 64 -> 251; 65 -> 20; 66 -> 80; 67 -> 195; 68 -> 36; 69 -> 118
          70 -> 111; 71 -> 63; 72 -> 156; 73 -> 1; 74 -> 45; 75 -> 198; 76 -> 234; 77 -> 103; 78 -> 17; 79 -> 109
          80 -> 220; 81 -> 112; 82 -> 243; 83 -> 12; 84 -> 95; 85 -> 108; 86 -> 232; 87 -> 194; 88 -> 105; 89 -> 227
          90 -> 138; 91 -> 170; 92 -> 133; 93 -> 136; 94 -> 13; 95 -> 236; 96 -> 241; 97 -> 86; 98 -> 31; 99 -> 144
          100 -> 126; 101 -> 188; 102 -> 48; 103 -> 49; 104 -> 139; 105 -> 142; 106 -> 5; 107 -> 92; 108 -> 134; 109 -> 52
          110 -> 192; 111 -> 116; 112 -> 2; 113 -> 7; 114 -> 85; 115 -> 255; 116 -> 229; 117 -> 81; 118 -> 94; 119 -> 205
          120 -> 207; 121 -> 115; 122 -> 47; 123 -> 90; 124 -> 101; 125 -> 169; 126 -> 58; 127 -> 212; 128 -> 65; 129 -> 238
          130 -> 24; 131 -> 97; 132 -> 30; 133 -> 159; 134 -> 210; 135 -> 244; 136 -> 171; 137 -> 218; 138 -> 203; 139 -> 32
          140 -> 127; 141 -> 141; 142 -> 79; 143 -> 222; 144 -> 75; 145 -> 167; 146 -> 211; 147 -> 216; 148 -> 64; 149 -> 37
          150 -> 186; 151 -> 53; 152 -> 131; 153 -> 11; 154 -> 46; 155 -> 217; 156 -> 68; 157 -> 121; 158 -> 146; 159 -> 235
          160 -> 40; 161 -> 88; 162 -> 55; 163 -> 176; 164 -> 130; 165 -> 246; 166 -> 237; 167 -> 35; 168 -> 197; 169 -> 41
          170 -> 50; 171 -> 117; 172 -> 128; 173 -> 122; 174 -> 242; 175 -> 57; 176 -> 158; 177 -> 145; 178 -> 150; 179 -> 10
          180 -> 102; 181 -> 83; 182 -> 253; 183 -> 3; 184 -> 172; 185 -> 213; 186 -> 60; 187 -> 44; 188 -> 230; 189 -> 16
          190 -> 27; 191 -> 15; 192 -> 132; 193 -> 162; 194 -> 204; 195 -> 84; 196 -> 51; 197 -> 160; 198 -> 29; 199 -> 206
          200 -> 76; 201 -> 182; 202 -> 153; 203 -> 200; 204 -> 226; 205 -> 104; 206 -> 163; 207 -> 137; 208 -> 98; 209 -> 231
          210 -> 240; 211 -> 215; 212 -> 99; 213 -> 4; 214 -> 18; 215 -> 164; 216 -> 189; 217 -> 113; 218 -> 42; 219 -> 26
          220 -> 147; 221 -> 223; 222 -> 93; 223 -> 72; 224 -> 184; 225 -> 0; 226 -> 70; 227 -> 77; 228 -> 89; 229 -> 74
          230 -> 67; 231 -> 69; 232 -> 135; 233 -> 120; 234 -> 33; 235 -> 168; 236 -> 177; 237 -> 219; 238 -> 249; 239 -> 59
          240 -> 151; 241 -> 34; 242 -> 107; 243 -> 187; 244 -> 157; 245 -> 155; 246 -> 119; 247 -> 245; 248 -> 185; 249 -> 191
          250 -> 82; 251 -> 252; 252 -> 19; 253 -> 248; 254 -> 73
          else -> 66
        }
        // Each starting key is a byte of charKey xor mask minus the seed, wrapped into 0..255: a
        // low byte of 10 with seed 165 gives 10 - 165 = -155, plus 256 = 101.
        val mixed = charKey xor mask
        var evenKey = (mixed and 0xff) - seed
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - seed
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate rolling keys fed by the decoded characters
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Interned and cached, so later calls for the same slot return the same instance without
        // decoding again.
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }
}
