/*
 * Decides whether the running product holds a usable license by reading each product's
 * confirmation stamp from LicensingFacade and checking it against one of three stamp formats.
 * isLicenseValid looks up the prefixes, root certificates, clock and maximum age through
 * ReflectionHelper, using keys derived from one lookup key. Setting names come from a private
 * string table that the init block builds once and decodeString decodes lazily into a per-slot
 * cache. hasValidLicense only checks that a stamp exists, while isLicenseValid also checks its
 * content.
 */
package com.intellij.cwm.connection.lifecycle

import com.intellij.openapi.application.impl.ApplicationInfoImpl
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.LicensingFacade
import com.jetbrains.codeWithMe.license.CertificateChain
import com.jetbrains.codeWithMe.license.LicenseSignatureCheck
import com.jetbrains.codeWithMe.model.ReflectionHelper
import java.nio.charset.StandardCharsets
import java.security.Signature
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date
import kotlin.math.abs

@Suppress("IncorrectFormatting")
object LicenseVerifier {

  // Encoded string table; entries are decoded on first use by decodeString.
  private val encodedStrings: Array<String?>
  /**
   * Cache parallel to encodedStrings, with the same nine slots; a slot stays null until
   * decodeString first decodes it.
   */
  private val decodedStrings: Array<String?>

  /**
   * Builds encodedStrings by cutting each source string into chunks and unmasking every chunk into
   * the next slot of the table.
   */
  init {
    val strings = arrayOfNulls<String>(9)
    var count = 0
    var source = ""
    var sourceLength = "".length
    // Length of the first chunk; later chunk lengths are read from the source itself.
    var chunkLength = 24
    var position = -1
    var key = 107
    var lastSegment = false
    // Runs over two source segments, each with its own key and first chunk length; lastSegment
    // marks the second so the loop ends after it.
    while (true) {
      position++
      val chars = source.substring(position, position + chunkLength).toCharArray()
      for (index in chars.indices) {
        // The mask cycles with period 7 over a chunk's character positions and is combined with
        // the segment key before the XOR.
        val mask = when (index % 7) {
          0 -> 27
          1 -> 91
          2 -> 88
          3 -> 81
          4 -> 7
          5 -> 102
          else -> 13
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      strings[count++] = String(chars).intern()
      position += chunkLength
      // Moving past a chunk leaves position on its length character, which is why the next pass
      // starts with position++.
      if (position < sourceLength) {
        // The next chunk's length is stored in the character preceding it.
        chunkLength = source[position].code
        continue
      }
      if (lastSegment) break
      // Switches to the second segment, with a new key and first chunk length and position reset
      // to -1 for the pre-increment.
      source = ""
      sourceLength = "".length
      chunkLength = 11
      position = -1
      key = 122
      lastSegment = true
    }
    encodedStrings = strings
    decodedStrings = arrayOfNulls(9)
  }

  /**
   * Reads a registry flag whose name is decoded from the string table; the three arguments only
   * select and unmask the slot.
   */
  fun isRegistryEnabled(): Boolean {
    return Registry.`is`(decodeString(-759550650 + -(-20544).toChar().code, -759681720 - -(-8058).toChar().code, 39797926591497L.toInt()))
  }

  fun getProductNames(): List<String> {
    return LicenseCatalog.getAllProductNames()
  }

  /**
   * Presence check only: true as soon as any product name has a non-null confirmation stamp. It is
   * false when there is no product key, no facade or an empty name list, and the stamp's content
   * is never inspected.
   */
  fun hasValidLicense(): Boolean {
    val productKey: String? = LicenseCatalog.getProductKey()

    return getProductNames().any { productName ->
      val licenseCode: String? = if (productKey != null) {
        val licensingFacadeInstance = LicensingFacade.getInstance()
        if (licensingFacadeInstance != null) {
          licensingFacadeInstance.getConfirmationStamp(productName)
        }
        else null
      }
      else null
      licenseCode != null
    }
  }

  /**
   * Accepts a stamp in one of three formats, picked by its prefix and tried in order: a signed
   * code, a certificate-signed license with a timestamp, or an expiry time that counts only on EAP
   * builds.
   */
  fun isLicenseValid(): Boolean {
    // Lookup keys for the members resolved through ReflectionHelper.
    val lookupKey = 50993590135553L
    val projectPrefixKey = lookupKey xor 0x493967726c1L
    val licensePrefixBits = lookupKey xor 0x6a92cf2c330cL
    // Splits a derived value into a key (all bits above the lowest byte) and a salt (the lowest
    // byte); for example, bits ending in 0x3c give the salt 0x3c.
    val licensePrefixKey = licensePrefixBits ushr 8
    val licensePrefixSalt = (licensePrefixBits shl 56 ushr 56).toInt()
    val firstRootCertificateKey = lookupKey xor 0x1cb3c8eb1e25L
    val secondRootCertificateBits = lookupKey xor 0x76968ee36c9dL
    val secondRootCertificateKey = secondRootCertificateBits ushr 8
    val secondRootCertificateSalt = (secondRootCertificateBits shl 56 ushr 56).toInt()
    val maxAgeBits = lookupKey xor 0x686b85307366L
    val maxAgeKey = maxAgeBits ushr 8
    val maxAgeSalt = (maxAgeBits shl 56 ushr 56).toInt()
    val eapPrefixKey = lookupKey xor 0x2a6949090addL
    val productKey: String? = LicenseCatalog.getProductKey()

    // Each product is checked on its own, and runCatching turns any exception, such as a failed
    // reflective lookup, into false for that product.
    return getProductNames().any { productName ->
      runCatching {
        val licenseCode: String? = if (productKey != null) {
          val licensingFacadeInstance = LicensingFacade.getInstance()
          if (licensingFacadeInstance != null) {
            licensingFacadeInstance.getConfirmationStamp(productName)
          } else null
        }
        else null

        if (licenseCode != null) {
          when {
            licenseCode.startsWith(ReflectionHelper.lookupMethod(7616887551287088848L, lookupKey).invoke(null, *ReflectionHelper.argsOf(projectPrefixKey)) as String) -> {
              // The text after the prefix is handed to LicenseSignatureCheck, and the looked-up
              // method is called on it with the product name.
              val signedPart = licenseCode.substring((ReflectionHelper.lookupMethod(7616887551287088848L, lookupKey).invoke(null, *ReflectionHelper.argsOf(projectPrefixKey)) as String).length)
              runCatching {
                !(ReflectionHelper.lookupMethod(7616986134650034461L, lookupKey).invoke(LicenseSignatureCheck(signedPart), *ReflectionHelper.argsOf(productName)) as Boolean)
              }.getOrElse { false }
            }
            // This branch is chosen only if the first prefix did not match, so a stamp carrying
            // both prefixes takes the first branch.
            licenseCode.startsWith(ReflectionHelper.lookupMethod(7617570178204447978L, lookupKey).invoke(null, *ReflectionHelper.argsOf(licensePrefixKey, licensePrefixSalt.toByte())) as String) -> {
              val licenseBody = licenseCode.substring((ReflectionHelper.lookupMethod(7617570178204447978L, lookupKey).invoke(null, *ReflectionHelper.argsOf(licensePrefixKey, licensePrefixSalt.toByte())) as String).length)
              runCatching {
                val licenseData = licenseBody.split("")
                val decoderInstance = ReflectionHelper.lookupMethod(7617686943786655736L, lookupKey).invoke(null, *ReflectionHelper.noArgs()) as Base64.Decoder

                // Field order: license id, timestamp, signed id, signature algorithm, Base64
                // signature, Base64 signing certificate, then any number of Base64 chain
                // certificates. Fewer than six fields or a non-numeric timestamp throws and yields
                // false.
                val licenseId = licenseData[0]
                val timestamp = licenseData[1].toLong()
                val signedLicenseId = licenseData[2]
                val signatureAlgorithm = licenseData[3]
                val signatureRaw = decoderInstance.decode(licenseData[4].toByteArray(StandardCharsets.UTF_8))
                val signingCertificate = decoderInstance.decode(licenseData[5].toByteArray(StandardCharsets.UTF_8))
                val certificateList = ArrayList<ByteArray>()
                for (index in 6 until licenseData.size) {
                  certificateList.add(decoderInstance.decode(licenseData[index].toByteArray(StandardCharsets.UTF_8)))
                }

                val signatureInstance = Signature.getInstance(signatureAlgorithm)
                // The two trusted roots come from the string lookups and are turned into UTF-8
                // bytes for CertificateChain.
                val rootCertificates = listOf(
                  (ReflectionHelper.lookupMethod(7617827829522621755L, lookupKey).invoke(null, *ReflectionHelper.argsOf(firstRootCertificateKey)) as String).toByteArray(StandardCharsets.UTF_8),
                  (ReflectionHelper.lookupMethod(7617282152343587513L, lookupKey).invoke(null, *ReflectionHelper.argsOf(secondRootCertificateKey, secondRootCertificateSalt.toByte())) as String).toByteArray(StandardCharsets.UTF_8)
                )
                // Checks the signing certificate and the intermediates against the roots, with the
                // flag passed as true; the certificate used for verification is then taken from
                // the result.
                val chainResult = ReflectionHelper.lookupMethod(7617393570170665869L, lookupKey).invoke(CertificateChain(rootCertificates), *ReflectionHelper.argsOf(signingCertificate!!, certificateList, true))
                val verifyCertificate = ReflectionHelper.lookupMethod(7617432629900085361L, lookupKey).invoke(chainResult, *ReflectionHelper.noArgs()) as X509Certificate

                signatureInstance.initVerify(verifyCertificate)
                // The signed payload is the timestamp followed directly by the signed id, so
                // timestamp 1700 and id A1 give the bytes of "1700A1".
                signatureInstance.update("$timestamp$signedLicenseId".toByteArray(StandardCharsets.UTF_8))

                val isCorrectSignature = signatureInstance.verify(signatureRaw)

                // All three must hold: the signature verifies, the plain id equals the signed id,
                // and the distance between the looked-up current time and the timestamp is below
                // the looked-up maximum age. Because of abs, timestamps ahead of the clock are
                // judged the same way as those behind it.
                isCorrectSignature && licenseId == signedLicenseId &&
                  abs((ReflectionHelper.lookupMethod(7694679868819824226L, lookupKey).invoke(null, *ReflectionHelper.noArgs()) as Long) - timestamp) <
                  (ReflectionHelper.lookupMethod(7618306151983591107L, lookupKey).invoke(null, *ReflectionHelper.argsOf(maxAgeKey, maxAgeSalt.toByte())) as Long)
              }.getOrElse { false }
            }
            // Taken only on EAP builds; on other builds a stamp with this prefix falls through to
            // the else branch and is rejected.
            licenseCode.startsWith(ReflectionHelper.lookupMethod(7618398835332192686L, lookupKey).invoke(null, *ReflectionHelper.argsOf(eapPrefixKey)) as String) && ApplicationInfoImpl.getShadowInstance().isEAP -> {
              val expiryPart = licenseCode.substring((ReflectionHelper.lookupMethod(7618398835332192686L, lookupKey).invoke(null, *ReflectionHelper.argsOf(eapPrefixKey)) as String).length)
              runCatching {
                // The suffix is read as epoch milliseconds, and the stamp is valid only while now
                // is before that instant; a non-numeric suffix yields false.
                Date().before(Date(expiryPart.toLong()))
              }.getOrElse { false }
            }
            else -> false
          }
        }
        else false
      }.getOrElse { false }
    }
  }

  /**
   * Returns a string-table entry. The slot is the low 16 bits of first XOR salt XOR a constant,
   * and the entry is decoded from second and salt on first access and cached. The cache is
   * unsynchronized, so two threads may both decode a slot, which gives equal strings.
   */
  private fun decodeString(first: Int, second: Int, salt: Int): String {
    val slot = (first xor salt xor 0xffff818f.toInt()) and 0xffff
    if (decodedStrings[slot] == null) {
      val chars = encodedStrings[slot]!!.toCharArray()
      // The seed is picked from a 256-entry substitution table by the low byte of the entry's
      // first encoded character.
      val seed = when (chars[0].code and 0xff) {
        0 -> 142
        1 -> 203
        2 -> 39
        3 -> 216
        4 -> 165
        5 -> 141
        6 -> 170
        7 -> 93
        8 -> 81
        9 -> 154
        10 -> 102
        11 -> 156
        12 -> 171
        13 -> 84
        14 -> 169
        15 -> 215
        16 -> 75
        17 -> 243
        18 -> 35
        19 -> 15
        20 -> 98
        21 -> 4
        22 -> 237
        23 -> 205
        24 -> 42
        25 -> 133
        26 -> 153
        27 -> 200
        28 -> 223
        29 -> 0
        30 -> 188
        31 -> 147
        32 -> 36
        33 -> 125
        34 -> 217
        35 -> 228
        36 -> 136
        37 -> 222
        38 -> 89
        39 -> 83
        40 -> 2
        41 -> 145
        42 -> 109
        43 -> 131
        44 -> 253
        45 -> 242
        46 -> 10
        47 -> 72
        48 -> 26
        49 -> 132
        50 -> 76
        51 -> 232
        52 -> 148
        53 -> 24
        54 -> 198
        55 -> 208
        56 -> 90
        57 -> 150
        58 -> 160
        59 -> 103
        60 -> 32
        61 -> 34
        62 -> 53
        63 -> 19
        64 -> 191
        65 -> 214
        66 -> 67
        67 -> 229
        68 -> 178
        69 -> 6
        70 -> 251
        71 -> 78
        72 -> 91
        73 -> 176
        74 -> 14
        75 -> 149
        76 -> 105
        77 -> 120
        78 -> 73
        79 -> 114
        80 -> 158
        81 -> 186
        82 -> 189
        83 -> 48
        84 -> 20
        85 -> 250
        86 -> 238
        87 -> 54
        88 -> 61
        89 -> 46
        90 -> 128
        91 -> 11
        92 -> 199
        93 -> 162
        94 -> 248
        95 -> 126
        96 -> 27
        97 -> 52
        98 -> 219
        99 -> 69
        100 -> 95
        101 -> 159
        102 -> 182
        103 -> 179
        104 -> 66
        105 -> 99
        106 -> 63
        107 -> 3
        108 -> 197
        109 -> 44
        110 -> 157
        111 -> 9
        112 -> 28
        113 -> 60
        114 -> 138
        115 -> 100
        116 -> 118
        117 -> 45
        118 -> 30
        119 -> 196
        120 -> 70
        121 -> 87
        122 -> 113
        123 -> 130
        124 -> 207
        125 -> 227
        126 -> 111
        127 -> 246
        128 -> 202
        129 -> 137
        130 -> 201
        131 -> 234
        132 -> 235
        133 -> 195
        134 -> 82
        135 -> 254
        136 -> 41
        137 -> 129
        138 -> 43
        139 -> 139
        140 -> 106
        141 -> 85
        142 -> 167
        143 -> 1
        144 -> 255
        145 -> 8
        146 -> 192
        147 -> 23
        148 -> 110
        149 -> 31
        150 -> 244
        151 -> 163
        152 -> 134
        153 -> 151
        154 -> 122
        155 -> 240
        156 -> 115
        157 -> 16
        158 -> 220
        159 -> 245
        160 -> 135
        161 -> 123
        162 -> 71
        163 -> 7
        164 -> 152
        165 -> 77
        166 -> 166
        167 -> 119
        168 -> 168
        169 -> 47
        170 -> 247
        171 -> 92
        172 -> 204
        173 -> 37
        174 -> 180
        175 -> 80
        176 -> 146
        177 -> 58
        178 -> 209
        179 -> 62
        180 -> 164
        181 -> 221
        182 -> 116
        183 -> 241
        184 -> 59
        185 -> 57
        186 -> 121
        187 -> 225
        188 -> 144
        189 -> 117
        190 -> 88
        191 -> 51
        192 -> 194
        193 -> 155
        194 -> 140
        195 -> 5
        196 -> 56
        197 -> 68
        198 -> 29
        199 -> 96
        200 -> 187
        201 -> 190
        202 -> 33
        203 -> 86
        204 -> 74
        205 -> 213
        206 -> 21
        207 -> 177
        208 -> 127
        209 -> 55
        210 -> 206
        211 -> 25
        212 -> 40
        213 -> 252
        214 -> 50
        215 -> 231
        216 -> 183
        217 -> 181
        218 -> 193
        219 -> 185
        220 -> 230
        221 -> 65
        222 -> 101
        223 -> 97
        224 -> 233
        225 -> 49
        226 -> 224
        227 -> 124
        228 -> 174
        229 -> 211
        230 -> 18
        231 -> 108
        232 -> 184
        233 -> 175
        234 -> 64
        235 -> 172
        236 -> 104
        237 -> 161
        238 -> 94
        239 -> 79
        240 -> 143
        241 -> 239
        242 -> 38
        243 -> 112
        244 -> 12
        245 -> 13
        246 -> 22
        247 -> 210
        248 -> 226
        249 -> 173
        250 -> 236
        251 -> 17
        252 -> 212
        253 -> 107
        254 -> 249
        else -> 218
      }
      // Each byte of second XOR salt, minus the seed and wrapped into 0..255, starts one key
      // stream; for example, a low byte of 10 and seed 142 give 10 - 142 + 256 = 124.
      val mixed = second xor salt
      var evenKey = (mixed and 0xff) - seed
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - seed
      if (oddKey < 0) {
        oddKey += 256
      }
      // Even and odd positions use separate keys. After each character, its key is rotated right
      // by 3 within 8 bits and mixed with the decoded character, so 9 rotates to 33 before the
      // XOR. Each character therefore depends on those before it, and decoding must run front to
      // back.
      for (position in chars.indices) {
        if (position % 2 == 0) {
          chars[position] = (chars[position].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
        }
        else {
          chars[position] = (chars[position].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
        }
      }
      // Interning lets repeated lookups of one slot return the same instance.
      decodedStrings[slot] = String(chars).intern()
    }
    return decodedStrings[slot]!!
  }
}
