/*
 * Decides whether the product is licensed for any feature name supplied by FeatureSource, reaching
 * the licensing facade and most verification steps through methods looked up in MethodIndex and
 * called by reflection. isLicensed passes each feature to checkFeature, which reads the facade's
 * stored string for that feature and routes it by prefix to signed-license verification, token
 * verification or an expiry date. hasLicenseKey only checks that some feature has a non-null
 * stored string and does not verify it. Every verification path turns any thrown error into false.
 * String constants are unpacked into encodedStrings once in init and decoded lazily by
 * decodeString.
 */
package com.intellij.cwm.plugin.license

import com.intellij.openapi.application.impl.ApplicationInfoImpl
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.LicensingFacade
import com.jetbrains.codeWithMe.crypto.CertificateChainValidator
import com.jetbrains.codeWithMe.crypto.SignedLicense
import com.jetbrains.codeWithMe.model.MethodIndex
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.security.Signature
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date

object LicenseChecker2
{
  // Lookup keys for the reflective method index, one per entry point.
  private const val HAS_LICENSE_KEY_LOOKUP = 62503959662014L
  // checkFeature, verifySigned and verifyToken all pass this key to MethodIndex.method, not only
  // isLicensed itself.
  private const val IS_LICENSED_LOOKUP = 69022300469176L

  // Both arrays share one slot index: unpackStrings fills encodedStrings, and decodeString caches
  // its result at the same index in decodedStrings, so each slot is decoded at most once; a slot
  // of 10 or more throws.
  private val encodedStrings = arrayOfNulls<String>(10)
  private val decodedStrings = arrayOfNulls<String>(10)

  init
  {
    // The second call starts at the index the first call returns, so the two blobs fill
    // consecutive slots without overwriting each other.
    val count = unpackStrings("", 24, 55, 0)
    unpackStrings("", 11, 59, count)
  }

  fun isRegistryFlagOn(): Boolean {
    // The registry key name comes from decodeString, so the result is whatever that registry flag
    // currently holds.
    return Registry.`is`(decodeString(-1667380248, -1667395930, -1667395377))
  }

  fun getFeatures(): List<String> = FeatureSource.getFeatures()

  fun getFeatureService(project: Project): FeatureSource {
    return project.service<FeatureSource>()
  }

  // Returns true at the first feature with a non-null stored string; a null facade skips that
  // feature instead of failing, and nothing here catches exceptions, so reflective errors reach
  // the caller.
  fun hasLicenseKey() : Boolean
  {
    for (f in getFeatures())
    {
      val facade = MethodIndex.method(1101032373058306248L, HAS_LICENSE_KEY_LOOKUP)
                .invokeOrThrow(null, MethodIndex.noArgs()) as LicensingFacade?
      var code: String? = null
      if (facade != null)
      {
        code = MethodIndex.method(1101106914738363254L, HAS_LICENSE_KEY_LOOKUP)
                .invokeOrThrow(facade, MethodIndex.args(f)) as String?
      }
      if (code != null)
        return true
    }

    return false
  }

  // Stops at the first feature that passes; an empty feature list gives false.
  fun isLicensed() : Boolean
  {
    for (f in getFeatures())
    {
      if (checkFeature(f))
        return true
    }

    return false
  }

  private fun checkFeature(f: String): Boolean
  {
    // A null facade, a null stored string or any exception all give false; prefixes are tested in
    // the order signed, token, expiry, so a string matching more than one goes to the first, and a
    // string matching none falls through to false.
    return try
    {
      val facade = MethodIndex.method(8449211407189932750L, IS_LICENSED_LOOKUP)
                           .invokeOrThrow(null, MethodIndex.noArgs()) as LicensingFacade?
                   ?: return false;
      val signed = MethodIndex.method(8449294933996052848L, IS_LICENSED_LOOKUP)
                           .invokeOrThrow(facade, MethodIndex.args(f)) as String?
                   ?: return false;
      when
      {
        signed.startsWith(LicenseChecker.signedPrefix) ->
        {
          val signedString = signed.substring(LicenseChecker.signedPrefix.length)
          return verifySigned(signedString, f)
        }
        signed.startsWith(LicenseChecker.tokenPrefix) ->
        {
          val tokenString = signed.substring(LicenseChecker.tokenPrefix.length)
          return verifyToken(tokenString)
        }
        signed.startsWith(LicenseChecker.expiryPrefix) ->
        {
          // The expiry form is honoured only on EAP builds; any other build rejects it outright.
          if (!ApplicationInfoImpl.getShadowInstance().isEAP)
            return false

          val expiryString = signed.substring(LicenseChecker.expiryPrefix.length)
          // The expiry text is read as epoch milliseconds and must lie in the future, so an expiry
          // of 1000 is always rejected, and text that is not a number yields false through
          // runCatching.
          return runCatching { Date().before(Date(expiryString.toLong())) }.getOrDefault(false)
        }
      }

      return false
    }
    catch (e: Throwable)
    {
      return false
    }
  }

  // True when the signed license accepts the feature; any failure counts as false.
  private fun verifySigned(signedString: String, f: String): Boolean
  {
    return try
    {
      // The Boolean returned by the method invoked on the SignedLicense with the feature name is
      // the result; a null result fails the cast and is caught as false.
      val decoded = SignedLicense(signedString)
      MethodIndex.method(8449351219432901859L, IS_LICENSED_LOOKUP)
              .invokeOrThrow(decoded, MethodIndex.args(f)) as Boolean
    }
    catch (e: Throwable)
    {
      return false;
    }
  }

  // Reads license code, timestamp, instance id, feature, signature and certificate chain from the
  // first six parts, with any later parts taken as nonces; fewer than six parts throws and is
  // caught as false.
  private fun verifyToken(tokenString: String): Boolean
  {
    return try
    {
      val parts = tokenString.split("")
      val decoder = MethodIndex.method(8449443933980798580L, IS_LICENSED_LOOKUP)
                              .invokeOrThrow(null, MethodIndex.noArgs()) as Base64.Decoder
      val licenseCode = parts[0]
      val timestamp = parts[1].toLong()
      val instanceId = parts[2]
      val feature = parts[3]
      val signatureBytes = decoder.decode(parts[4].toByteArray(Charsets.UTF_8))
      val certChainBytes = decoder.decode(parts[5].toByteArray(Charsets.UTF_8))
      val nonce = parts.drop(6).map { decoder.decode(it.toByteArray(Charsets.UTF_8)) }

      // The Signature object comes from the feature name carried in the token, not the feature
      // that checkFeature was asked about.
      val signature = MethodIndex.method(8449522724400073527L, IS_LICENSED_LOOKUP)
                                    .invokeOrThrow(null, MethodIndex.args(feature)) as Signature

      // The validator is built from the root and intermediate aliases as UTF-8 bytes; it receives
      // the chain bytes and nonces, and its result is then asked for the leaf certificate.
      val headCert = CertificateChainValidator(listOf(LicenseChecker.rootAlias, LicenseChecker.intermediateAlias).map{ it.toByteArray(Charsets.UTF_8) })
      val store = MethodIndex.method(8449560258976259028L, IS_LICENSED_LOOKUP)
              .invokeOrThrow(headCert, MethodIndex.args(certChainBytes, nonce, true))
      val leafCert = MethodIndex.method(8449124612189671776L, IS_LICENSED_LOOKUP)
              .invokeOrThrow(store, MethodIndex.noArgs()) as X509Certificate
      // The three calls on signature run in a fixed order: leaf certificate first, then the
      // payload bytes, then signatureBytes, whose Boolean result decides verification.
      MethodIndex.method(8449632119249374179L, IS_LICENSED_LOOKUP)
              .invokeOrThrow(signature, MethodIndex.args(leafCert as Certificate))

      val signedPayload = timestamp.toString() + "" + instanceId
      MethodIndex.method(8449723798483437263L, IS_LICENSED_LOOKUP)
              .invokeOrThrow(signature, MethodIndex.args(signedPayload.toByteArray(Charsets.UTF_8)))
      val verified = MethodIndex.method(8449799252633341090L, IS_LICENSED_LOOKUP)
              .invokeOrThrow(signature, MethodIndex.args(signatureBytes)) as Boolean
      // A valid signature alone is not enough; licenseCode must also equal instanceId.
      if (!verified)
        return false

      if (licenseCode != instanceId)
        return false

      val now = MethodIndex.method(8534818501572500984L, IS_LICENSED_LOOKUP)
              .invokeOrThrow(null, MethodIndex.noArgs()) as Long
      // abs treats timestamps in the future and in the past alike, so with now 10,000 and
      // timestamp 4,000 the skew is 6,000, which passes only if gracePeriodMillis exceeds 6,000.
      val skew = kotlin.math.abs(now - timestamp)
      return skew < LicenseChecker.gracePeriodMillis
    }
    catch (e: Throwable)
    {
      return false;
    }
  }

  // Reflection wraps exceptions thrown by the called method in InvocationTargetException; unwrap
  // rethrows the underlying exception so the callers' catch blocks receive the real cause.
  private fun Method.invokeOrThrow(obj: Any?, args: Array<*>): Any?
          = runCatching { invoke(obj, *args) }.getOrElse { throw it.unwrap() }

  private fun Throwable.unwrap(): Throwable = when (this)
  {
    is InvocationTargetException -> targetException
    else -> this
  }

  // Each chunk is prefixed by its length; the first chunk's length is given.
  private fun unpackStrings(blob: String, firstLength: Int, seed: Int, start: Int): Int
  {
    // XORs each character with seed and a key that cycles every seven positions, stores the
    // interned result, then reads the next character of blob as the next chunk's length; it
    // returns the next free slot, and a length that runs past the end of blob throws.
    var index = start
    var length = firstLength
    var pos = 0
    while (true)
    {
      val chars = blob.substring(pos, pos + length).toCharArray()
      for (k in chars.indices)
        chars[k] = (chars[k].code xor (seed xor chunkKey(k))).toChar()
      encodedStrings[index++] = String(chars).intern()
      pos += length
      if (pos >= blob.length)
        return index
      length = blob[pos].code
      pos++
    }
  }

  // k restarts at 0 for each chunk, so the key sequence restarts with every chunk.
  private fun chunkKey(position: Int): Int = when (position % 7)
  {
    0 -> 112
    1 -> 22
    2 -> 34
    3 -> 70
    4 -> 67
    5 -> 63
    else -> 90
  }

  private fun decodeString(i: Int, i1: Int, i2: Int): String
  {
    // Only i and i2 choose the slot, taking the low 16 bits; i1 affects only the starting keys.
    val slot = (i xor i2 xor 0x5b27) and 0xffff
    if (decodedStrings[slot] == null)
    {
      val chars = encodedStrings[slot]!!.toCharArray()
      // The first character's low byte, through substitution, gives the shift subtracted from both
      // starting keys.
      val shift = substitution(chars[0].code and 0xff)
      val mixed = i1 xor i2
      // Negative results wrap into 0..255, so a low byte of 10 with shift 20 gives an even key of
      // 246.
      var even = (mixed and 0xff) - shift
      if (even < 0)
        even += 256
      var odd = ((mixed and 0xffff) ushr 8) - shift
      if (odd < 0)
        odd += 256
      for (k in chars.indices)
      {
        if (k % 2 == 0)
        {
          chars[k] = (chars[k].code xor even).toChar()
          // The key is rotated and XORed with the character just decoded, so each character
          // depends on every earlier character at the same parity, and even and odd positions keep
          // separate key chains.
          even = (((even ushr 3) or (even shl 5)) xor chars[k].code) and 0xff
        }
        else
        {
          chars[k] = (chars[k].code xor odd).toChar()
          odd = (((odd ushr 3) or (odd shl 5)) xor chars[k].code) and 0xff
        }
      }
      decodedStrings[slot] = String(chars).intern()
    }
    return decodedStrings[slot]!!
  }

  // The caller masks its argument to 0..255, so only the listed branches and the else branch for
  // 255 are reached.
  private fun substitution(n: Int): Int = when (n)
  {
    0 -> 121
    1 -> 30
    2 -> 143
    3 -> 108
    4 -> 141
    5 -> 75
    6 -> 110
    7 -> 81
    8 -> 123
    9 -> 221
    10 -> 32
    11 -> 203
    12 -> 17
    13 -> 173
    14 -> 2
    15 -> 93
    16 -> 40
    17 -> 162
    18 -> 113
    19 -> 118
    20 -> 178
    21 -> 169
    22 -> 167
    23 -> 111
    24 -> 28
    25 -> 91
    26 -> 148
    27 -> 145
    28 -> 229
    29 -> 133
    30 -> 42
    31 -> 0
    32 -> 19
    33 -> 217
    34 -> 61
    35 -> 241
    36 -> 228
    37 -> 163
    38 -> 134
    39 -> 232
    40 -> 194
    41 -> 135
    42 -> 52
    43 -> 236
    44 -> 96
    45 -> 70
    46 -> 190
    47 -> 196
    48 -> 227
    49 -> 155
    50 -> 151
    51 -> 150
    52 -> 74
    53 -> 78
    54 -> 201
    55 -> 106
    56 -> 142
    57 -> 104
    58 -> 188
    59 -> 57
    60 -> 237
    61 -> 5
    62 -> 233
    63 -> 27
    64 -> 244
    65 -> 130
    66 -> 95
    67 -> 31
    68 -> 249
    69 -> 212
    70 -> 64
    71 -> 72
    72 -> 187
    73 -> 109
    74 -> 245
    75 -> 210
    76 -> 189
    77 -> 45
    78 -> 147
    79 -> 12
    80 -> 54
    81 -> 56
    82 -> 252
    83 -> 218
    84 -> 39
    85 -> 6
    86 -> 41
    87 -> 137
    88 -> 204
    89 -> 38
    90 -> 211
    91 -> 157
    92 -> 149
    93 -> 182
    94 -> 239
    95 -> 77
    96 -> 128
    97 -> 144
    98 -> 116
    99 -> 193
    100 -> 160
    101 -> 220
    102 -> 202
    103 -> 112
    104 -> 186
    105 -> 100
    106 -> 214
    107 -> 26
    108 -> 248
    109 -> 94
    110 -> 136
    111 -> 23
    112 -> 10
    113 -> 58
    114 -> 166
    115 -> 255
    116 -> 71
    117 -> 129
    118 -> 16
    119 -> 103
    120 -> 49
    121 -> 175
    122 -> 207
    123 -> 185
    124 -> 86
    125 -> 92
    126 -> 177
    127 -> 192
    128 -> 168
    129 -> 200
    130 -> 246
    131 -> 235
    132 -> 243
    133 -> 209
    134 -> 98
    135 -> 146
    136 -> 195
    137 -> 18
    138 -> 238
    139 -> 216
    140 -> 55
    141 -> 105
    142 -> 15
    143 -> 88
    144 -> 161
    145 -> 35
    146 -> 89
    147 -> 183
    148 -> 253
    149 -> 240
    150 -> 44
    151 -> 165
    152 -> 63
    153 -> 184
    154 -> 69
    155 -> 122
    156 -> 8
    157 -> 83
    158 -> 59
    159 -> 223
    160 -> 4
    161 -> 126
    162 -> 79
    163 -> 25
    164 -> 224
    165 -> 164
    166 -> 222
    167 -> 179
    168 -> 117
    169 -> 176
    170 -> 159
    171 -> 51
    172 -> 120
    173 -> 170
    174 -> 90
    175 -> 11
    176 -> 251
    177 -> 208
    178 -> 213
    179 -> 60
    180 -> 67
    181 -> 22
    182 -> 47
    183 -> 99
    184 -> 36
    185 -> 198
    186 -> 172
    187 -> 65
    188 -> 114
    189 -> 215
    190 -> 219
    191 -> 234
    192 -> 102
    193 -> 242
    194 -> 68
    195 -> 127
    196 -> 115
    197 -> 87
    198 -> 247
    199 -> 125
    200 -> 250
    201 -> 181
    202 -> 46
    203 -> 230
    204 -> 85
    205 -> 66
    206 -> 140
    207 -> 139
    208 -> 174
    209 -> 1
    210 -> 225
    211 -> 158
    212 -> 197
    213 -> 50
    214 -> 132
    215 -> 154
    216 -> 37
    217 -> 119
    218 -> 53
    219 -> 33
    220 -> 171
    221 -> 124
    222 -> 199
    223 -> 13
    224 -> 97
    225 -> 24
    226 -> 138
    227 -> 9
    228 -> 43
    229 -> 153
    230 -> 180
    231 -> 73
    232 -> 205
    233 -> 80
    234 -> 191
    235 -> 62
    236 -> 48
    237 -> 20
    238 -> 231
    239 -> 21
    240 -> 156
    241 -> 107
    242 -> 7
    243 -> 14
    244 -> 3
    245 -> 34
    246 -> 101
    247 -> 82
    248 -> 131
    249 -> 254
    250 -> 76
    251 -> 226
    252 -> 206
    253 -> 29
    254 -> 84
    else -> 152
  }
}
