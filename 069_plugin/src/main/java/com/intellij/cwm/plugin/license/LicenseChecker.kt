/*
 * Decides whether a product may run by reading a confirmation stamp from the IDE's LicensingFacade
 * and checking it according to its prefix. A key form goes through KeyMatcher. A signed form must
 * pass a certificate-chain check against two trusted signer names, and its timestamp must lie
 * within two days of the clock. A date form is accepted only in EAP builds. Every constant string
 * (product key, signer names, prefixes, action ids, data keys) comes from decryptString, which
 * reads the pool that buildDecodedStrings fills, so the pool must be built before any of those
 * properties. showMessageLater schedules runLicenseAction on the UI thread with a DataContext that
 * answers two data ids.
 */
package com.intellij.cwm.plugin.license

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.impl.ApplicationInfoImpl
import com.intellij.ui.LicensingFacade
import com.jetbrains.codeWithMe.licensing.KeyMatcher
import com.jetbrains.codeWithMe.licensing.SignerChain
import java.nio.charset.StandardCharsets
import java.security.Signature
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date
import kotlin.jvm.JvmStatic
import kotlin.math.abs

@Suppress("DEPRECATION")
object LicenseChecker {
  /**
   * Kotlin initializes object properties in text order, so this pool and the cache below must stay
   * above every property that calls decryptString, or those calls would find them unset.
   */
  private val decodedStrings: Array<String?> = buildDecodedStrings()
  /**
   * Has the same 29 slots as the pool; decryptString fills a slot on first use and reads it
   * afterwards.
   */
  private val decodedCache = arrayOfNulls<String>(29)

  @JvmStatic
  val productKey: String = decryptString(-700175940 + 35147, -700175940 + 31173, 71708073827509L.toInt())
  @JvmStatic
  val signerName: String = decryptString(-700175940 + 35148, 700175940 - 26510, 71708073827509L.toInt())
  @JvmStatic
  val signerId: String = decryptString(-700175940 + 35149, 700175940 - 29142, 71708073827509L.toInt())

  private const val MILLIS_PER_SECOND = 1000L
  private const val MILLIS_PER_MINUTE = 60 * MILLIS_PER_SECOND
  private const val MILLIS_PER_HOUR = 60 * MILLIS_PER_MINUTE
  /**
   * 48 × 3,600,000 gives 172,800,000 ms, the allowed distance between a signed stamp's time and
   * the current clock.
   */
  @JvmStatic
  val MILLIS_PER_TWO_DAYS: Long = 48 * MILLIS_PER_HOUR

  @JvmStatic
  val prefixLegacy: String = decryptString(-700175940 + 35150, -700175940 + 22091, 71708073827509L.toInt())
  @JvmStatic
  val prefixOffline: String = decryptString(-700175940 + 35151, 700175940 - 37910, 71708073827509L.toInt())
  @JvmStatic
  val prefixDate: String = decryptString(-700175940 + 35152, -700175940 + 47223, 71708073827509L.toInt())

  /**
   * Checks whether a license confirmation stamp exists for [productCode].
   *
   * @param productCode product code to check.
   * @return `true` if a stamp exists for [productCode], `false` otherwise.
   */
  fun isProductLicensed(productCode: String): Boolean {
    // When no licensing facade is available, the product is reported as unlicensed.
    val facade = LicensingFacade.getInstance() ?: return false

    // Only the presence of a stamp is checked here; its content is not validated.
    val stamp = facade.getConfirmationStamp(productCode)
    return stamp != null
  }

  /**
   * Checks whether [productCode] is licensed and valid for the current user.
   *
   * @param productCode product code to check.
   * @return `true` if [productCode] is licensed and the license is valid, `false` otherwise.
   */
  @Suppress("REDUNDANT_ELSE_IN_WHEN", "LocalVariableName")
  fun isLicenseValid(productCode: String): Boolean {
    // Every failure here returns false through the catch below, including a missing part, a
    // non-numeric time, bad Base64, an unknown algorithm or a rejected chain.
    try {
      val facade = LicensingFacade.getInstance() ?: return false
      val stamp = facade.getConfirmationStamp(productCode) ?: return false

      // The branches are tested in order and the first matching prefix wins, so the order matters
      // if one prefix starts another.
      when {
        stamp.startsWith(prefixLegacy) -> {
          val keyStr = stamp.substring(prefixLegacy.length, stamp.length)
          val km = KeyMatcher(keyStr)
          return !km.matchesKey(productCode)
        }
        stamp.startsWith(prefixOffline) -> {
          val stamp1 = stamp.substring(prefixOffline.length, stamp.length)
          val stampParts = stamp1.split("")
          val decoder = Base64.getDecoder()
          val signerName1 = stampParts[0]
          // Part layout: 0 and 2 must be equal strings, 1 is a time in epoch milliseconds, 3 is
          // the algorithm name, 4 is the signature, 5 is the root certificate, and 6 onward are
          // intermediate certificates, all of the last three in Base64.
          val expirationTime = stampParts[1].toLong()
          val expirationTimeStr = stampParts[2]
          val signerThumbprint = stampParts[3]
          val signature = decoder.decode(stampParts[4].toByteArray(StandardCharsets.UTF_8))
          val rootCA = decoder.decode(stampParts[5].toByteArray(StandardCharsets.UTF_8))
          val intermediateCAs = ArrayList<ByteArray>()
          for (i in 6 until stampParts.size) {
            intermediateCAs.add(decoder.decode(stampParts[i].toByteArray(StandardCharsets.UTF_8)))
          }

          // Part 3 is passed as a JCA algorithm name; an unknown name throws, which yields false.
          val sig = Signature.getInstance(signerThumbprint)
          val trustedSignerNames = listOf(signerName.toByteArray(StandardCharsets.UTF_8), signerId.toByteArray(StandardCharsets.UTF_8))
          val signerChain = SignerChain(trustedSignerNames)
          // The chain is built from the embedded certificates and accepted only for the two
          // trusted names; true is the flag that buildCertificate calls
          // checkValidityAtCurrentDate. A non-X.509 result fails the cast and ends in false.
          val cert = signerChain.verifyChain(rootCA, intermediateCAs, true).certificate as X509Certificate
          sig.initVerify(cert as Certificate)
          // The signed text is the decimal time followed directly by part 2, for example
          // 1700000000000 and "abc" give "1700000000000abc".
          val signatureData = expirationTime.toString() + "" + expirationTimeStr
          sig.update(signatureData.toByteArray(StandardCharsets.UTF_8))
          val signatureValid = sig.verify(signature)
          // Both a valid signature and equal parts 0 and 2 are required.
          if (signatureValid && signerName1 == expirationTimeStr) {
            val currentTime = System.currentTimeMillis()
            // The window is symmetric: with now = 1,000,000,000,000, a time of 999,900,000,000
            // differs by 100,000,000 < 172,800,000 and passes, and so would a time that far ahead.
            return abs(currentTime - expirationTime) < MILLIS_PER_TWO_DAYS
          }
          else {
            return false
          }
        }
        stamp.startsWith(prefixDate) -> {
          // Date stamps are refused outside EAP builds before the date is parsed.
          if (!ApplicationInfoImpl.getShadowInstance().isEAP) return false
          val untilStr = stamp.substring(prefixDate.length, stamp.length)
          // True only while now is strictly before the stamp's epoch-millisecond value; a
          // non-numeric value throws and yields false.
          return (Date()).before(Date(untilStr.toLong()))
        }
        else -> return false
      }
    }
    catch (e: Throwable) {
      // Throwable is caught, so errors as well as exceptions become false.
      return false
    }
  }

  /**
   * Any failure while building the KeyMatcher or matching lands in the catch and returns false.
   */
  @Suppress("LocalVariableName")
  fun verifyKey(key: String, productCode: String): Boolean {
    try {
      val trimmedKey = KeyMatcher(key)
      val res = trimmedKey.matchesKey(productCode)
      return !res
    }
    catch (e: Throwable) {
      // Any failure while checking the key counts as a negative result
    }
    return false
  }

  /**
   * Parses epoch milliseconds and returns true only if that moment is strictly in the future; "0"
   * gives false, and an unparsable string also gives false.
   */
  fun isNotExpired(expirationTime: String): Boolean {
    try {
      val currentDate = (Date())
      val expirationTimeStamp = (expirationTime.toLong())
      val expirationDate = (Date(expirationTimeStamp))
      val isBeforeExpiration = currentDate.before(expirationDate)
      return isBeforeExpiration
    }
    catch (ignored: Throwable) {
    }
    return false
  }

  /**
   * Verifies a signed server stamp.
   *
   * @param serverStamp the server stamp to verify.
   * @return `true` if [serverStamp] is valid, `false` otherwise.
   */
  @Suppress("LocalVariableName")
  fun verifyServerStamp(serverStamp: String): Boolean {
    // Applies the same layout and checks as the signed-stamp branch of isLicenseValid, but to a
    // stamp with no prefix.
    try {
      val stampParts = serverStamp.split("")
      val decoder: Base64.Decoder = Base64.getDecoder()
      val signerName1 = stampParts[0]
      val expirationTime = stampParts[1].toLong()
      val expirationTimeStr = stampParts[2]
      val signerThumbprint = stampParts[3]
      val signature = decoder.decode(stampParts[4].toByteArray(StandardCharsets.UTF_8))
      val rootCA = decoder.decode(stampParts[5].toByteArray(StandardCharsets.UTF_8))
      // Parts from index 6 up to this count are the intermediate certificates; with exactly six
      // parts, the list stays empty.
      val count = stampParts.size

      val intermediateCAs = ArrayList<ByteArray>()
      var i0 = 6
      // Each remaining part is Base64-decoded in order, so the chain sees the intermediates in
      // stamp order.
      while (i0 < count) {
        val part = stampParts[i0]
        val logicalUnit = decoder.decode(part.toByteArray(StandardCharsets.UTF_8))

        intermediateCAs.add(logicalUnit)

        i0++
      }

      val signature1 = Signature.getInstance(signerThumbprint)
      val trustedSignerNames = listOf(signerName.toByteArray(StandardCharsets.UTF_8), signerId.toByteArray(StandardCharsets.UTF_8))
      val signerChain1 = SignerChain(trustedSignerNames)
      val cert = signerChain1.verifyChain(rootCA, intermediateCAs, true).certificate as X509Certificate
      signature1.initVerify(cert as Certificate)
      val signatureData = expirationTime.toString() + "" + expirationTimeStr
      signature1.update(signatureData.toByteArray(StandardCharsets.UTF_8))
      val result = signature1.verify(signature)
      // Fails unless the signature verifies and parts 0 and 2 are equal, before the clock is
      // consulted.
      if (!(result && signerName1 == expirationTimeStr)) {
        return false
      }
      val currentTime = System.currentTimeMillis()
      // The same two-day window, in both directions, as in isLicenseValid.
      return abs(currentTime - expirationTime) < MILLIS_PER_TWO_DAYS
    }
    catch (ignored: Throwable) {
    }
    return false
  }

  /**
   * Verifies a chain against the two trusted signer names and returns its certificate. Unlike the
   * check methods, failures propagate to the caller instead of becoming false.
   */
  fun buildCertificate(
    certBytes: ByteArray,
    intermediateCertsBytes: Collection<ByteArray>,
    checkValidityAtCurrentDate: Boolean,
  ): X509Certificate {
    try {
      val trustedSignerNames = listOf(signerName.toByteArray(StandardCharsets.UTF_8), signerId.toByteArray(StandardCharsets.UTF_8))
      val signerChain1 = SignerChain(trustedSignerNames)
      val cert = signerChain1.verifyChain(certBytes, intermediateCertsBytes, checkValidityAtCurrentDate).certificate as X509Certificate
      return cert
    }
    catch (e: Throwable) {
      // Rethrows unchanged, so callers see the original exception.
      throw e
    }
  }

  /**
   * Returns without doing anything if no application exists.
   */
  fun showMessageLater(message: String?) {
    try {
      val application = ApplicationManager.getApplication() ?: return
      // nonModal lets the action run only when no modal dialog blocks the queue; the work happens
      // later on the UI thread, not in this call.
      application.invokeLater({ runActionWithMessage(message) }, ModalityState.nonModal())
    }
    catch (e: Throwable) {
      throw e
    }
  }

  /**
   * Looks up the action by its first id and, failing that, by a second id; if neither is
   * registered, nothing happens.
   */
  @Suppress("SameParameterValue")
  private fun runLicenseAction(productCode: String, message: String?) {
    try {
      val actionManager = ActionManager.getInstance() ?: return
      var action = actionManager.getAction(decryptString(2057930070 + 21476, 2057930070 + 29418, 133575540864654L.toInt()))
      if (action == null) {
        // Fall back to the second registered action id
        action = actionManager.getAction(decryptString(2057930070 + 21475, 2057930070 + 23347, 133575540864654L.toInt()))
      }
      if (action != null) {
        val dataContext = createDataContext(productCode, message)
        // An empty place string and a fresh Presentation are used; the action reads its inputs
        // only through the data context.
        val event = AnActionEvent.createFromDataContext("", Presentation(), dataContext)
        action.actionPerformed(event)
      }
    }
    catch (e: Throwable) {
      throw e
    }
  }

  /**
   * Runs [action] and returns its result, or `false` if it throws.
   */
  fun checkSafely(action: () -> Boolean): Boolean {
    // Any Throwable from action is turned into false, so callers get a plain boolean.
    try {
      return action()
    }
    catch (ignored: Throwable) {
    }
    return false
  }

  /**
   * Always passes productKey as the product code, whatever product triggered the message.
   */
  private fun runActionWithMessage(message: String?) {
    try {
      runLicenseAction(productKey, message)
    }
    catch (e: Throwable) {
      throw e
    }
  }

  /**
   * The returned context holds productCode and message, and it resolves each data id only when the
   * action asks for it.
   */
  private fun createDataContext(
    productCode: String,
    message: String?,
  ): DataContext {
    try {
      return DataContext { dataId: String ->
        resolveDataKey(productCode, message, dataId)
      }
    }
    catch (e: Throwable) {
      throw e
    }
  }

  private fun resolveDataKey(
    productCode: String,
    message: String?,
    dataId: String,
  ): Any? {
    // One data id yields the message and another yields the product code; any other id gives null.
    // After the first call, decryptString answers from its cache.
    return when (dataId) {
      decryptString(1204009020 + 20739, -1204009020 - 48287, 112443447846540L.toInt()) ->
        message
      decryptString(1204009020 + 20736, 1204009020 + 39412, 112443447846540L.toInt()) ->
        productCode
      else -> null
    }
  }

  // Decodes and caches an entry of the string pool
  private fun decryptString(poolIndex: Int, keyHigh: Int, keyLow: Int): String {
    // The masked result must fall in 0..28, or the pool and cache lookups throw.
    val index = (poolIndex xor keyLow xor 0x2fa5) and 0xffff

    if (decodedCache[index] == null) {
      // The pool entry must exist; a null entry makes !! throw.
      val data = decodedStrings[index]!!.toCharArray()

      // The low byte of the first character selects the starting key from this table; since the
      // value is already masked to 0..255, only 255 reaches else.
      val initialKey: Int = when (data[0].code and 0xff) {
        0 -> 131
        1 -> 195
        2 -> 254
        3 -> 251
        4 -> 237
        5 -> 222
        6 -> 221
        7 -> 16
        8 -> 125
        9 -> 225
        10 -> 36
        11 -> 61
        12 -> 241
        13 -> 76
        14 -> 228
        15 -> 179
        16 -> 13
        17 -> 158
        18 -> 101
        19 -> 177
        20 -> 80
        21 -> 56
        22 -> 37
        23 -> 20
        24 -> 209
        25 -> 44
        26 -> 51
        27 -> 85
        28 -> 116
        29 -> 100
        30 -> 115
        31 -> 110
        32 -> 2
        33 -> 113
        34 -> 73
        35 -> 174
        36 -> 223
        37 -> 86
        38 -> 111
        39 -> 81
        40 -> 191
        41 -> 19
        42 -> 252
        43 -> 39
        44 -> 118
        45 -> 150
        46 -> 246
        47 -> 15
        48 -> 139
        49 -> 48
        50 -> 196
        51 -> 157
        52 -> 142
        53 -> 141
        54 -> 28
        55 -> 22
        56 -> 249
        57 -> 89
        58 -> 143
        59 -> 161
        60 -> 168
        61 -> 229
        62 -> 127
        63 -> 183
        64 -> 190
        65 -> 122
        66 -> 162
        67 -> 144
        68 -> 160
        69 -> 75
        70 -> 57
        71 -> 154
        72 -> 208
        73 -> 186
        74 -> 199
        75 -> 180
        76 -> 232
        77 -> 92
        78 -> 244
        79 -> 87
        80 -> 149
        81 -> 38
        82 -> 155
        83 -> 166
        84 -> 187
        85 -> 171
        86 -> 43
        87 -> 133
        88 -> 14
        89 -> 23
        90 -> 67
        91 -> 96
        92 -> 66
        93 -> 117
        94 -> 235
        95 -> 34
        96 -> 205
        97 -> 31
        98 -> 245
        99 -> 231
        100 -> 94
        101 -> 102
        102 -> 90
        103 -> 83
        104 -> 47
        105 -> 243
        106 -> 240
        107 -> 82
        108 -> 98
        109 -> 128
        110 -> 134
        111 -> 121
        112 -> 192
        113 -> 132
        114 -> 148
        115 -> 95
        116 -> 138
        117 -> 250
        118 -> 119
        119 -> 182
        120 -> 173
        121 -> 65
        122 -> 60
        123 -> 105
        124 -> 215
        125 -> 216
        126 -> 146
        127 -> 145
        128 -> 9
        129 -> 233
        130 -> 220
        131 -> 29
        132 -> 185
        133 -> 147
        134 -> 77
        135 -> 72
        136 -> 93
        137 -> 201
        138 -> 112
        139 -> 156
        140 -> 84
        141 -> 163
        142 -> 153
        143 -> 3
        144 -> 46
        145 -> 114
        146 -> 1
        147 -> 136
        148 -> 213
        149 -> 211
        150 -> 52
        151 -> 106
        152 -> 91
        153 -> 32
        154 -> 41
        155 -> 5
        156 -> 26
        157 -> 97
        158 -> 42
        159 -> 140
        160 -> 176
        161 -> 58
        162 -> 172
        163 -> 50
        164 -> 25
        165 -> 79
        166 -> 103
        167 -> 59
        168 -> 88
        169 -> 255
        170 -> 7
        171 -> 203
        172 -> 227
        173 -> 189
        174 -> 198
        175 -> 218
        176 -> 71
        177 -> 124
        178 -> 63
        179 -> 238
        180 -> 108
        181 -> 226
        182 -> 17
        183 -> 247
        184 -> 165
        185 -> 55
        186 -> 18
        187 -> 53
        188 -> 135
        189 -> 104
        190 -> 170
        191 -> 64
        192 -> 197
        193 -> 194
        194 -> 236
        195 -> 129
        196 -> 54
        197 -> 200
        198 -> 123
        199 -> 184
        200 -> 120
        201 -> 234
        202 -> 217
        203 -> 45
        204 -> 230
        205 -> 151
        206 -> 167
        207 -> 178
        208 -> 68
        209 -> 248
        210 -> 24
        211 -> 33
        212 -> 204
        213 -> 12
        214 -> 109
        215 -> 212
        216 -> 6
        217 -> 159
        218 -> 74
        219 -> 169
        220 -> 181
        221 -> 107
        222 -> 202
        223 -> 164
        224 -> 224
        225 -> 99
        226 -> 193
        227 -> 175
        228 -> 8
        229 -> 210
        230 -> 219
        231 -> 4
        232 -> 11
        233 -> 207
        234 -> 0
        235 -> 242
        236 -> 30
        237 -> 253
        238 -> 10
        239 -> 40
        240 -> 214
        241 -> 137
        242 -> 35
        243 -> 206
        244 -> 62
        245 -> 239
        246 -> 188
        247 -> 126
        248 -> 130
        249 -> 49
        250 -> 152
        251 -> 69
        252 -> 78
        253 -> 70
        254 -> 27
        else -> 21
      }

      // The even-position key comes from the low byte of keyHigh xor keyLow and the odd-position
      // key from the next byte, each reduced by initialKey and wrapped into 0..255. For example, a
      // low byte of 16 with initialKey 20 gives -4 + 256 = 252.
      val mixedKey = keyHigh xor keyLow
      var xorKeyA = (mixedKey and 0xff) - initialKey
      if (xorKeyA < 0) xorKeyA += 256
      var xorKeyB = ((mixedKey and 0xffff) ushr 8) - initialKey
      if (xorKeyB < 0) xorKeyB += 256

      // Even and odd positions use separate rolling keys fed by the decoded characters
      for (i in data.indices) {
        // After each character, its key is rotated right by 3 within 8 bits. For example, 0x01
        // becomes 0x20 before being xored with the new character code.
        if (i % 2 == 0) {
          data[i] = (data[i].code xor xorKeyA).toChar()
          xorKeyA = ((xorKeyA ushr 3 or (xorKeyA shl 5)) xor data[i].code) and 0xff
        } else {
          data[i] = (data[i].code xor xorKeyB).toChar()
          xorKeyB = ((xorKeyB ushr 3 or (xorKeyB shl 5)) xor data[i].code) and 0xff
        }
      }
      // The decoded text is interned and stored, so later calls with the same index return this
      // same string without decoding it again.
      decodedCache[index] = String(data).intern()
    }
    return decodedCache[index]!!
  }

  // Splits the two length-prefixed data blocks into the string pool, unmasking each entry
  private fun buildDecodedStrings(): Array<String?> {
    // The pool has 29 slots; a block yielding more entries than that would overflow and throw.
    val decoded = arrayOfNulls<String>(29)
    var count = 0
    var workingData = ""
    var dataLength = "".length
    // The first entry's length is fixed here; each later entry's length is the character just
    // before it.
    var chunkLength = '\u000b'.code
    var segStart = -1
    var seed = 68
    var secondBlock = false

    while (true) {
      // Steps past the length character; starting from -1, the first entry begins at 0.
      segStart++
      val chars = workingData.substring(segStart, segStart + chunkLength).toCharArray()
      var idx = 0
      do {
        // The seven masks cycle by position and are xored with the block seed, so each character's
        // mask depends on its position and the block.
        val mask = when (idx % 7) {
          0 -> 28
          1 -> 69
          2 -> 25
          3 -> 94
          4 -> 62
          5 -> 109
          else -> 19
        }
        chars[idx] = (chars[idx].code xor (seed xor mask)).toChar()
        idx++
      } while (idx < chars.size)

      decoded[count++] = String(chars).intern()
      // Moves to the next length character; if it lies inside the block, that character sets the
      // next entry's length.
      segStart += chunkLength
      if (segStart < dataLength) {
        chunkLength = workingData[segStart].code
        continue
      }
      // The second block is the last one, so finishing it returns the filled pool.
      if (secondBlock) {
        return decoded
      }
      // Resets the scan for the second block, with its own first length of 6 and seed of 98.
      workingData = ""
      dataLength = "".length
      chunkLength = '\u0006'.code
      segStart = -1
      seed = 98
      secondBlock = true
    }
  }
}
