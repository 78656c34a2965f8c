/*
 * Decides whether this installation holds a usable license for any product code that
 * LicenseService lists. isLicenseKeyAcquired and isLicensed walk those codes and fetch a stamp
 * from the licensing facade, whose methods are found through MethodLookup by numeric id and
 * invoked reflectively. isLicensed then sorts each stamp by prefix into trial, EAP or
 * validity-dated keys, and EAP keys go through verifyLicensePayload, which checks a certificate
 * chain, a signature and a timestamp. The companion holds the shared instance and a lazily filled
 * cache of string constants, one of which names the registry flag.
 */
package com.intellij.cwm.plugin.connection

import com.intellij.openapi.application.impl.ApplicationInfoImpl
import com.intellij.openapi.components.serviceNotFoundError
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.LicensingFacade
import com.jetbrains.codeWithMe.licensing.CertificateChainVerifier
import com.jetbrains.codeWithMe.licensing.TrialLicense
import com.jetbrains.codeWithMe.model.MethodLookup
import java.lang.reflect.InvocationTargetException
import java.nio.charset.StandardCharsets
import java.security.Signature
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date

/**
 * The constructor is private, so the companion's instance is the only object of this class.
 */
class LicenseChecker2 private constructor() {
  /**
   * The registry key comes from decodeString, and its three arguments pick the slot and seed the
   * decoding, so changing any of them reads a different key or fails.
   */
  val isRegistryEnabled: Boolean
    get() = Registry.`is`(decodeString(35782110 + 55595, -35782110 - 54040, 82927264386668L.toInt()))

  /**
   * Calls LicenseService.getProductList on every read, so each check sees the current list.
   */
  val productCodes: List<String>
    get() = LicenseService.getProductList()

  // Asks the licensing facade for the stamp of the product code; the facade methods are resolved by id
  private fun facadeKey(productCode: String, facadeMethodId: Long, stampMethodId: Long, seed: Long): String? {
    // The resolved factory method is invoked with a null receiver and no arguments, so it must be
    // static.
    val factoryMethod = MethodLookup.find(facadeMethodId, seed)
    val facade = try {
      factoryMethod.invoke(null, *MethodLookup.noArgs()) as LicensingFacade?
    }
    catch (e: InvocationTargetException) {
      // Unwrapping rethrows the exception the target method raised rather than the reflection
      // wrapper, so callers and runCatching see the real cause.
      throw e.targetException
    }
    // With no facade there is no stamp, which callers treat as not licensed instead of as an
    // error.
    if (facade == null) return null

    val invokeMethod = MethodLookup.find(stampMethodId, seed)
    return try {
      // The stamp may be null for a product that has none.
      invokeMethod.invoke(facade, *MethodLookup.args(productCode)) as String?
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }
  }

  /**
   * Throws through serviceNotFoundError instead of returning null when the project has no
   * LicenseService.
   */
  fun licenseService(project: Project): LicenseService {
    return project.getService(LicenseService::class.java)
           ?: throw serviceNotFoundError(project, LicenseService::class.java)
  }

  /**
   * Only checks that some product code yields a non-null stamp and never inspects its content; an
   * empty product list gives false.
   */
  val isLicenseKeyAcquired: Boolean
    get() = productCodes.any { productCode ->
      facadeKey(productCode, -701503177225318422L, -701967282520925620L, 68583302952081L) != null
    }

  /**
   * Any exception while checking one code counts as false for that code, so the search goes on to
   * the next one and stops at the first true.
   */
  val isLicensed: Boolean
    get() = productCodes.any { productCode -> runCatching { checkProductCode(productCode) }.getOrDefault(false) }

  /**
   * Prefixes are tested in order and the first match decides; a stamp matching none is rejected.
   */
  private fun checkProductCode(productCode: String): Boolean {
    val key = facadeKey(productCode, -4811096980755053422L, -4811442940609195724L, 123397528993769L) ?: return false
    if (key.startsWith(LicenseChecker.getTrialPrefix())) {
      val trialDate = key.substring(LicenseChecker.getTrialPrefix().length)
      // A failure to build or query the trial counts as expired.
      return runCatching { !isTrialExpired(trialDate, productCode) }.getOrDefault(false)
    }

    if (key.startsWith(LicenseChecker.getEapPrefix())) {
      val eapKey = key.substring(LicenseChecker.getEapPrefix().length)
      return runCatching { verifyLicensePayload(eapKey) }.getOrDefault(false)
    }

    // Keys with an expiration date are accepted only in EAP builds
    if (key.startsWith(LicenseChecker.getValidityPrefix()) && ApplicationInfoImpl.getShadowInstance().isEAP()) {
      // The remainder must be epoch milliseconds; for example "1000" is early 1970, so before() is
      // false, and non-numeric text throws and is caught as false.
      val expiration = key.substring(LicenseChecker.getValidityPrefix().length)
      return runCatching {
        Date().before(Date(expiration.toLong()))
      }.getOrDefault(false)
    }

    return false
  }

  /**
   * The resolved method is invoked on the TrialLicense with the product code; a null result fails
   * the Boolean cast, and checkProductCode's runCatching turns that into false.
   */
  private fun isTrialExpired(trialDate: String, productCode: String): Boolean {
    val trial = TrialLicense(trialDate)
    val invokeMethod = MethodLookup.find(-4811529340400211616L, 123397528993769L)
    return try {
      invokeMethod.invoke(trial, *MethodLookup.args(productCode)) as Boolean
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }
  }

  // The payload holds: id, timestamp, signed id, signature algorithm, signature, certificate and the rest of the chain
  private fun verifyLicensePayload(payload: String): Boolean {
    val parts = payload.split("")
    // The decoder comes from a static no-argument method and decodes every Base64 field below.
    val decoder = run {
      val decoderMethod = MethodLookup.find(-4811279886024207572L, 123397528993769L)
      try {
        decoderMethod.invoke(null, *MethodLookup.noArgs()) as Base64.Decoder
      }
      catch (e: InvocationTargetException) {
        throw e.targetException
      }
    }
    // Fields are read by position; a payload with fewer than six parts or a non-numeric timestamp
    // throws, and the caller treats that as false.
    val licenseId = parts[0]
    val graceDate = parts[1].toLong()
    val signedLicenseId = parts[2]
    val algorithm = parts[3]
    val signatureBytes = decoder.decode(parts[4].toByteArray(StandardCharsets.UTF_8))
    val certificateBytes = decoder.decode(parts[5].toByteArray(StandardCharsets.UTF_8))
    val certBytes = mutableListOf<ByteArray>()

    // Parts after index 5 are extra chain certificates; there may be none, leaving the list empty.
    for (idx in 6 until parts.size) {
      val part = parts[idx]
      certBytes.add(decoder.decode(part.toByteArray(StandardCharsets.UTF_8)))
    }

    // The Signature object is built by a static method that takes the algorithm name from the
    // payload.
    val sig = run {
      val sigArgs = MethodLookup.args(algorithm)
      val sigMethod = MethodLookup.find(-4811331924791330985L, 123397528993769L)
      try {
        sigMethod.invoke(null, *sigArgs) as Signature
      }
      catch (e: InvocationTargetException) {
        throw e.targetException
      }
    }

    // The verifier is given the two names from LicenseChecker as UTF-8 bytes.
    val verifier = CertificateChainVerifier(
      listOf(
        LicenseChecker.getCertificateName().toByteArray(StandardCharsets.UTF_8),
        LicenseChecker.getSignatureName().toByteArray(StandardCharsets.UTF_8)
      )
    )

    // The chain is built from the leaf certificate bytes, the rest of the chain and a true flag;
    // an invalid chain throws here and ends the check as false.
    val chain = run {
      val chainArgs = MethodLookup.args(certificateBytes, certBytes, true)
      val method = MethodLookup.find(-4810575143857800479L, 123397528993769L)
      try {
        method.invoke(verifier, *chainArgs)
      }
      catch (e: InvocationTargetException) {
        throw e.targetException
      }
    }

    // The certificate taken from the chain result, not the raw payload bytes, is what sig is fed
    // next.
    val certificate = run {
      val getCertMethod = MethodLookup.find(-4810640194113264160L, 123397528993769L)
      try {
        getCertMethod.invoke(chain, *MethodLookup.noArgs()) as X509Certificate
      }
      catch (e: InvocationTargetException) {
        throw e.targetException
      }
    }

    // Three calls on sig run in a fixed order: first with the certificate, then with the signed
    // bytes, then with the signature bytes for the Boolean result.
    run {
      val convert = MethodLookup.args(certificate as Certificate)
      val invokeMethod = MethodLookup.find(-4810450385887378824L, 123397528993769L)
      try {
        invokeMethod.invoke(sig, *convert)
      }
      catch (e: InvocationTargetException) {
        throw e.targetException
      }
    }

    // The signed text uses the timestamp re-rendered from its Long, so a payload timestamp "007"
    // becomes "7" and no longer matches what was signed.
    val combined = graceDate.toString() + "" + signedLicenseId
    run {
      val converted = MethodLookup.args(combined.toByteArray(StandardCharsets.UTF_8))
      val fn = MethodLookup.find(-4810496071126891766L, 123397528993769L)
      try {
        fn.invoke(sig, *converted)
      }
      catch (e: InvocationTargetException) {
        throw e.targetException
      }
    }

    val verified = run {
      val verifyArgs = MethodLookup.args(signatureBytes)
      val executor = MethodLookup.find(-4810834347261496164L, 123397528993769L)
      try {
        executor.invoke(sig, *verifyArgs) as Boolean
      }
      catch (e: InvocationTargetException) {
        throw e.targetException
      }
    }

    // Both must hold: a valid signature whose signed id differs from the plain id, say "A" against
    // "B", is still rejected.
    if (!verified || licenseId != signedLicenseId) return false

    // The current time comes from a static no-argument method that returns Long.
    val now = run {
      val timeMethod = MethodLookup.find(-4713265219881263195L, 123397528993769L)
      try {
        timeMethod.invoke(null, *MethodLookup.noArgs()) as Long
      }
      catch (e: InvocationTargetException) {
        throw e.targetException
      }
    }
    // The signed timestamp has to be close enough to the current time
    return Math.abs(now - graceDate) < LicenseChecker.getTimestampTolerance()
  }

  /**
   * Property initializers and init run in declaration order, so both arrays are filled before
   * instance is constructed.
   */
  companion object {
    // Packed string constants, decoded on first use by decodeString
    private val encryptedStrings: Array<String?> = arrayOfNulls(10)
    /**
     * Cache parallel to encryptedStrings, filled slot by slot by decodeString.
     */
    private val decodedStrings: Array<String?>

    init {
      // The second blob fills the array from the index where the first one stopped.
      val next = unpackStrings("", 24, 127, encryptedStrings, 0)
      unpackStrings("", 11, 104, encryptedStrings, next)
      decodedStrings = arrayOfNulls(10)
    }

    @JvmField
    val instance: LicenseChecker2 = LicenseChecker2()

    // Splits a blob of length-prefixed chunks into strings and stores them from the given index on
    private fun unpackStrings(blob: String, firstLength: Int, mask: Int, target: Array<String?>, start: Int): Int {
      // Only the first chunk's length is passed in; each later length is the char right after the
      // previous chunk. The return value is the next free index, and a blob holding more chunks
      // than target has room for overflows it.
      var index = start
      var offset = 0
      var length = firstLength
      while (true) {
        val chars = blob.substring(offset, offset + length).toCharArray()
        for (i in chars.indices) {
          // Each char is XORed with the mask and the key for its position within the chunk, taken
          // modulo 7.
          chars[i] = (chars[i].code xor (mask xor chunkKey(i % 7))).toChar()
        }
        target[index++] = String(chars).intern()
        offset += length
        // Stops once offset reaches the end of the blob, so no length char is read past the last
        // chunk.
        if (offset >= blob.length) return index
        length = blob[offset].code
        offset++
      }
    }

    /**
     * i % 7 gives 0 to 6, and only position 6 falls through to else.
     */
    private fun chunkKey(position: Int): Int = when (position) {
      0 -> 123; 1 -> 56; 2 -> 108; 3 -> 18; 4 -> 56; 5 -> 31
      else -> 5
    }

    /**
     * decodeString masks its input to 0..255, so else is reached only for 255.
     */
    private fun substitution(value: Int): Int = when (value) {
      0 -> 208; 1 -> 120; 2 -> 124; 3 -> 47; 4 -> 67; 5 -> 244; 6 -> 0; 7 -> 165
      8 -> 56; 9 -> 211; 10 -> 105; 11 -> 110; 12 -> 196; 13 -> 136; 14 -> 237; 15 -> 16
      16 -> 38; 17 -> 103; 18 -> 223; 19 -> 231; 20 -> 39; 21 -> 21; 22 -> 167; 23 -> 162
      24 -> 183; 25 -> 130; 26 -> 131; 27 -> 203; 28 -> 6; 29 -> 193; 30 -> 151; 31 -> 143
      32 -> 12; 33 -> 84; 34 -> 214; 35 -> 97; 36 -> 20; 37 -> 250; 38 -> 117; 39 -> 219
      40 -> 200; 41 -> 108; 42 -> 55; 43 -> 74; 44 -> 255; 45 -> 216; 46 -> 155; 47 -> 147
      48 -> 252; 49 -> 32; 50 -> 243; 51 -> 24; 52 -> 233; 53 -> 102; 54 -> 66; 55 -> 43
      56 -> 116; 57 -> 31; 58 -> 253; 59 -> 220; 60 -> 71; 61 -> 161; 62 -> 236; 63 -> 78
      64 -> 81; 65 -> 25; 66 -> 58; 67 -> 169; 68 -> 92; 69 -> 199; 70 -> 158; 71 -> 210
      72 -> 23; 73 -> 13; 74 -> 178; 75 -> 139; 76 -> 207; 77 -> 222; 78 -> 212; 79 -> 88
      80 -> 112; 81 -> 194; 82 -> 160; 83 -> 232; 84 -> 34; 85 -> 7; 86 -> 198; 87 -> 4
      88 -> 213; 89 -> 221; 90 -> 127; 91 -> 128; 92 -> 35; 93 -> 141; 94 -> 50; 95 -> 140
      96 -> 90; 97 -> 159; 98 -> 218; 99 -> 46; 100 -> 100; 101 -> 227; 102 -> 206; 103 -> 82
      104 -> 107; 105 -> 29; 106 -> 60; 107 -> 184; 108 -> 87; 109 -> 254; 110 -> 179; 111 -> 57
      112 -> 195; 113 -> 40; 114 -> 85; 115 -> 121; 116 -> 133; 117 -> 99; 118 -> 49; 119 -> 176
      120 -> 149; 121 -> 188; 122 -> 15; 123 -> 171; 124 -> 72; 125 -> 234; 126 -> 164; 127 -> 106
      128 -> 154; 129 -> 115; 130 -> 83; 131 -> 239; 132 -> 182; 133 -> 142; 134 -> 54; 135 -> 86
      136 -> 241; 137 -> 228; 138 -> 201; 139 -> 152; 140 -> 242; 141 -> 226; 142 -> 190; 143 -> 217
      144 -> 175; 145 -> 41; 146 -> 114; 147 -> 14; 148 -> 109; 149 -> 166; 150 -> 2; 151 -> 202
      152 -> 156; 153 -> 135; 154 -> 144; 155 -> 249; 156 -> 157; 157 -> 68; 158 -> 1; 159 -> 123
      160 -> 137; 161 -> 170; 162 -> 146; 163 -> 189; 164 -> 73; 165 -> 79; 166 -> 177; 167 -> 28
      168 -> 95; 169 -> 52; 170 -> 246; 171 -> 235; 172 -> 185; 173 -> 93; 174 -> 132; 175 -> 26
      176 -> 101; 177 -> 30; 178 -> 59; 179 -> 204; 180 -> 122; 181 -> 197; 182 -> 150; 183 -> 187
      184 -> 89; 185 -> 225; 186 -> 98; 187 -> 80; 188 -> 3; 189 -> 215; 190 -> 168; 191 -> 96
      192 -> 126; 193 -> 174; 194 -> 42; 195 -> 94; 196 -> 19; 197 -> 153; 198 -> 9; 199 -> 238
      200 -> 37; 201 -> 248; 202 -> 229; 203 -> 5; 204 -> 247; 205 -> 119; 206 -> 77; 207 -> 145
      208 -> 134; 209 -> 163; 210 -> 61; 211 -> 63; 212 -> 118; 213 -> 22; 214 -> 125; 215 -> 51
      216 -> 27; 217 -> 191; 218 -> 45; 219 -> 148; 220 -> 76; 221 -> 64; 222 -> 138; 223 -> 48
      224 -> 180; 225 -> 129; 226 -> 36; 227 -> 224; 228 -> 75; 229 -> 18; 230 -> 44; 231 -> 65
      232 -> 186; 233 -> 172; 234 -> 53; 235 -> 10; 236 -> 8; 237 -> 33; 238 -> 240; 239 -> 209
      240 -> 251; 241 -> 181; 242 -> 69; 243 -> 113; 244 -> 205; 245 -> 17; 246 -> 104; 247 -> 62
      248 -> 11; 249 -> 111; 250 -> 70; 251 -> 245; 252 -> 230; 253 -> 192; 254 -> 91
      else -> 173
    }

    // Decodes one packed string constant; the result is cached per slot
    private fun decodeString(id: Int, salt: Int, seed: Int): String {
      // Callers must pass a triple whose slot falls within the ten array entries, or the lookup
      // throws.
      val slot = (id xor seed xor 0x1965) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The shift depends only on the low byte of the first stored char.
        val shift = substitution(chars[0].code and 0xff)
        val mixed = salt xor seed
        // Subtraction wraps into 0..255; for example a low byte of 10 with shift 30 gives -20,
        // then 236.
        var low = (mixed and 0xff) - shift
        if (low < 0) {
          low += 256
        }
        var high = ((mixed and 0xffff) ushr 8) - shift
        if (high < 0) {
          high += 256
        }
        // Even and odd positions use separate keys. After each char, its key is rotated right by 3
        // within 8 bits and XORed with the decoded char, so chars must be processed in order; for
        // example key 1 rotates to 32.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor low).toChar()
            low = (((low ushr 3) or (low shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor high).toChar()
            high = (((high ushr 3) or (high shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Interned and cached, so later calls for the same slot skip decoding.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
