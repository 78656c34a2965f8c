package com.intellij.cwm.plugin.connection

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.impl.ApplicationInfoImpl
import com.intellij.ui.LicensingFacade
import com.jetbrains.codeWithMe.security.CertificateChainValidator
import com.jetbrains.codeWithMe.security.LicenseKeyVerifier
import java.nio.charset.StandardCharsets
import java.security.Signature
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date

@Suppress("unused")
object LicenseChecker {

  // Must be initialized before the string properties below, which are decoded from this table.
  private val encodedStrings: Array<String?> = unpackStrings()

  private val decodedStrings = arrayOfNulls<String>(29)

  /**
   * Product code passed to the registration action opened by [notifyUser].
   */
  @JvmStatic
  val licensePrefix = decode(-2056059141, 2056057422, 38274509627882L.toInt())

  /**
   * First root certificate used to validate certificate chains.
   */
  @JvmStatic
  val certificateName = decode(-2056059148, 2056043089, 38274509627882L.toInt())

  /**
   * Second root certificate used to validate certificate chains.
   */
  @JvmStatic
  val signatureName = decode(-2056059147, -2056050287, 38274509627882L.toInt())

  /**
   * The largest allowed difference, in milliseconds, between the current time and the time of a server stamp.
   */
  @JvmStatic
  val gracePeriodMillis = 48 * 3600 * 1000L

  /**
   * Confirmation stamp prefix of keys checked with [verifyKey].
   */
  @JvmStatic
  val trialPrefix: String = decode(-2056059146, 2056033516, 38274509627882L.toInt())

  /**
   * Confirmation stamp prefix of server stamps checked with [verifyServerStamp].
   */
  @JvmStatic
  val eapPrefix: String = decode(-2056059145, -2056033303, 38274509627882L.toInt())

  /**
   * Confirmation stamp prefix of expiration times, accepted only in EAP builds.
   */
  @JvmStatic
  val validityPrefix: String = decode(-2056059152, -2056037312, 38274509627882L.toInt())

  /**
   * @return `true` if the licensing facade has a confirmation stamp for [productCode].
   */
  fun checkLicense(productCode: String): Boolean {
    return LicensingFacade.getInstance()?.getConfirmationStamp(productCode) != null
  }

  /**
   * Checks the confirmation stamp of [productCode] according to its prefix.
   *
   * @return `true` if the stamp is valid, `false` if it is missing, invalid, has an unknown prefix or checking it fails.
   */
  fun isLicenseValid(productCode: String): Boolean = runCatching {
    val licenseId = LicensingFacade.getInstance()?.getConfirmationStamp(productCode)
    when {
      licenseId == null ->
        false

      licenseId.startsWith(trialPrefix) ->
        verifyKey(licenseId.substring(trialPrefix.length), productCode)

      licenseId.startsWith(eapPrefix) ->
        verifyServerStamp(licenseId.substring(eapPrefix.length))

      licenseId.startsWith(validityPrefix) && ApplicationInfoImpl.getShadowInstance().isEAP ->
        isExpired(licenseId.substring(validityPrefix.length))

      else ->
        false
    }
  }.getOrDefault(false)

  /**
   * Checks the license [key] for [productCode].
   *
   * @return `true` if the key is valid, `false` if it is invalid or checking it fails.
   */
  fun verifyKey(key: String, productCode: String): Boolean = runCatching {
    !LicenseKeyVerifier(key).isInvalidFor(productCode)
  }.getOrDefault(false)

  /**
   * @return `true` if the current time is before [expirationTime] (milliseconds since the epoch), `false` otherwise
   *         or if it can't be parsed.
   */
  fun isExpired(expirationTime: String): Boolean = runCatching {
    Date().before(Date(expirationTime.toLong()))
  }.getOrDefault(false)

  /**
   * Verifies the signature of the [serverStamp] with the certificate it carries, and checks that the stamp is
   * no older or newer than [gracePeriodMillis].
   *
   * @return `true` if the stamp is valid, `false` if it is invalid or checking it fails.
   */
  fun verifyServerStamp(serverStamp: String): Boolean = runCatching {
    val token = serverStamp.split("")
    val decoder = Base64.getMimeDecoder()
    val stamp = token[0]
    val timestamp = token[1].toLong()
    val signature = token[2]
    val certificateSerial = token[3]
    val stampSignature = decoder.decode(token[4].toByteArray(StandardCharsets.UTF_8))
    val certificateThumbprint = decoder.decode(token[5].toByteArray(StandardCharsets.UTF_8))
    val additionalPayload = token.slice(6 until token.size).map { decoder.decode(it.toByteArray(StandardCharsets.UTF_8)) }
    val signer = Signature.getInstance(certificateSerial)

    val certificate = loadCertificate(certificateThumbprint, additionalPayload, true)
    signer.initVerify(certificate)
    signer.update((timestamp.toString() + "" + signature).toByteArray(StandardCharsets.UTF_8))
    val result = when {
      !signer.verify(stampSignature) -> false
      stamp != signature -> false
      else -> Math.abs(System.currentTimeMillis() - timestamp) < gracePeriodMillis
    }
    result
  }.getOrDefault(false)

  /**
   * Validates the certificate [certBytes] with its [intermediateCertsBytes] against the root certificates
   * [certificateName] and [signatureName]; [checkValidityAtCurrentDate] is passed on to the validator.
   *
   * @return The validated certificate.
   */
  fun loadCertificate(certBytes: ByteArray, intermediateCertsBytes: Collection<ByteArray>, checkValidityAtCurrentDate: Boolean): X509Certificate {
    val validator = CertificateChainValidator(listOf(
      certificateName.toByteArray(StandardCharsets.UTF_8),
      signatureName.toByteArray(StandardCharsets.UTF_8)))
    return validator.validate(certBytes, intermediateCertsBytes, checkValidityAtCurrentDate).certificate
  }

  /**
   * Opens the registration action with the message [message] later on the UI thread.
   */
  fun notifyUser(message: String?) {
    ApplicationManager.getApplication()?.invokeLater({ showMessage(message) }, ModalityState.nonModal())
  }

  private fun openAction(productCode: String, message: String?) {
    val actionManager = ActionManager.getInstance() ?: return
    var action = actionManager.getAction(decode(-1463327986, -1463326020, 83873584677913L.toInt()))
    if (action == null) {
      action = actionManager.getAction(decode(-1463327987, 1463330128, 83873584677913L.toInt()))
    }
    action?.actionPerformed(AnActionEvent.createFromDataContext("", Presentation(), createDataContext(productCode, message)))
  }

  private fun createDataContext(productCode: String, message: String?): DataContext {
    return DataContext { dataId ->
      when (dataId) {
        decode(1320096971, -1320099733, 35749987677147L.toInt()) -> message
        decode(1320096968, -1320104952, 35749987677147L.toInt()) -> productCode
        else -> null
      }
    }
  }

  /**
   * @return [action] result if no exception is thrown, or `false` otherwise.
   */
  fun runSafely(action: () -> Boolean): Boolean {
    return runCatching { action() }.getOrDefault(false)
  }

  private fun showMessage(message: String?) = with(LicenseChecker) {
    openAction(licensePrefix, message)
  }

  // Each packed block is a sequence of chunks, every chunk after the first prefixed by its length.
  private fun unpackStrings(): Array<String?> {
    val table = arrayOfNulls<String>(29)
    var count = 0
    var packed = ""
    var salt = 56
    var length = 11
    var offset = 0
    var secondBlock = false
    while (true) {
      val chunk = packed.substring(offset, offset + length).toCharArray()
      var n = 0
      do {
        val mask = when (n % 7) {
          0 -> 44
          1 -> 50
          2 -> 91
          3 -> 30
          4 -> 39
          5 -> 76
          else -> 95
        }
        chunk[n] = (chunk[n].code xor (salt xor mask)).toChar()
        n++
      } while (n < chunk.size)
      table[count++] = String(chunk).intern()
      offset += length
      if (offset < packed.length) {
        length = packed[offset].code
        offset++
      } else if (!secondBlock) {
        packed = ""
        salt = 120
        length = 6
        offset = 0
        secondBlock = true
      } else {
        break
      }
    }
    return table
  }

  private fun decode(index: Int, mask: Int, seed: Int): String {
    val key = (index xor seed xor 0xFFFFE706.toInt()) and 0xffff
    if (decodedStrings[key] == null) {
      val array = encodedStrings[key]!!.toCharArray()
      val k = when (array[0].code and 0xff) {
        0 -> 116
        1 -> 235
        2 -> 88
        3 -> 231
        4 -> 207
        5 -> 244
        6 -> 58
        7 -> 138
        8 -> 100
        9 -> 157
        10 -> 225
        11 -> 64
        12 -> 46
        13 -> 146
        14 -> 27
        15 -> 92
        16 -> 114
        17 -> 189
        18 -> 154
        19 -> 12
        20 -> 151
        21 -> 104
        22 -> 251
        23 -> 249
        24 -> 122
        25 -> 218
        26 -> 144
        27 -> 59
        28 -> 40
        29 -> 170
        30 -> 105
        31 -> 83
        32 -> 221
        33 -> 230
        34 -> 50
        35 -> 31
        36 -> 164
        37 -> 81
        38 -> 220
        39 -> 2
        40 -> 73
        41 -> 209
        42 -> 216
        43 -> 162
        44 -> 52
        45 -> 70
        46 -> 160
        47 -> 155
        48 -> 245
        49 -> 66
        50 -> 95
        51 -> 24
        52 -> 94
        53 -> 248
        54 -> 254
        55 -> 53
        56 -> 20
        57 -> 102
        58 -> 212
        59 -> 188
        60 -> 79
        61 -> 113
        62 -> 153
        63 -> 238
        64 -> 15
        65 -> 121
        66 -> 147
        67 -> 68
        68 -> 198
        69 -> 167
        70 -> 136
        71 -> 87
        72 -> 173
        73 -> 33
        74 -> 161
        75 -> 234
        76 -> 156
        77 -> 217
        78 -> 172
        79 -> 204
        80 -> 201
        81 -> 10
        82 -> 47
        83 -> 35
        84 -> 179
        85 -> 135
        86 -> 75
        87 -> 255
        88 -> 67
        89 -> 71
        90 -> 107
        91 -> 39
        92 -> 228
        93 -> 213
        94 -> 72
        95 -> 22
        96 -> 195
        97 -> 96
        98 -> 13
        99 -> 119
        100 -> 8
        101 -> 11
        102 -> 180
        103 -> 227
        104 -> 93
        105 -> 168
        106 -> 171
        107 -> 252
        108 -> 176
        109 -> 186
        110 -> 42
        111 -> 208
        112 -> 142
        113 -> 101
        114 -> 5
        115 -> 16
        116 -> 115
        117 -> 132
        118 -> 65
        119 -> 242
        120 -> 232
        121 -> 14
        122 -> 131
        123 -> 141
        124 -> 196
        125 -> 98
        126 -> 0
        127 -> 203
        128 -> 23
        129 -> 127
        130 -> 239
        131 -> 120
        132 -> 80
        133 -> 236
        134 -> 190
        135 -> 243
        136 -> 43
        137 -> 139
        138 -> 78
        139 -> 124
        140 -> 28
        141 -> 177
        142 -> 158
        143 -> 34
        144 -> 97
        145 -> 48
        146 -> 55
        147 -> 41
        148 -> 148
        149 -> 4
        150 -> 126
        151 -> 49
        152 -> 211
        153 -> 223
        154 -> 3
        155 -> 205
        156 -> 36
        157 -> 103
        158 -> 185
        159 -> 240
        160 -> 86
        161 -> 32
        162 -> 134
        163 -> 44
        164 -> 62
        165 -> 187
        166 -> 118
        167 -> 197
        168 -> 6
        169 -> 229
        170 -> 253
        171 -> 182
        172 -> 54
        173 -> 56
        174 -> 38
        175 -> 194
        176 -> 89
        177 -> 19
        178 -> 45
        179 -> 9
        180 -> 18
        181 -> 165
        182 -> 26
        183 -> 117
        184 -> 29
        185 -> 125
        186 -> 108
        187 -> 149
        188 -> 247
        189 -> 57
        190 -> 76
        191 -> 150
        192 -> 61
        193 -> 181
        194 -> 130
        195 -> 110
        196 -> 111
        197 -> 202
        198 -> 166
        199 -> 246
        200 -> 210
        201 -> 226
        202 -> 74
        203 -> 183
        204 -> 174
        205 -> 109
        206 -> 60
        207 -> 77
        208 -> 237
        209 -> 69
        210 -> 191
        211 -> 192
        212 -> 137
        213 -> 250
        214 -> 169
        215 -> 163
        216 -> 129
        217 -> 214
        218 -> 128
        219 -> 222
        220 -> 37
        221 -> 30
        222 -> 51
        223 -> 90
        224 -> 91
        225 -> 82
        226 -> 145
        227 -> 1
        228 -> 224
        229 -> 99
        230 -> 140
        231 -> 206
        232 -> 143
        233 -> 193
        234 -> 21
        235 -> 25
        236 -> 215
        237 -> 219
        238 -> 85
        239 -> 175
        240 -> 184
        241 -> 159
        242 -> 199
        243 -> 178
        244 -> 123
        245 -> 106
        246 -> 84
        247 -> 112
        248 -> 133
        249 -> 152
        250 -> 241
        251 -> 7
        252 -> 63
        253 -> 200
        254 -> 233
        else -> 17
      }
      val mixed = mask xor seed
      var evenKey = (mixed and 0xff) - k
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - k
      if (oddKey < 0) {
        oddKey += 256
      }
      for (i in array.indices) {
        if (i % 2 == 0) {
          array[i] = (array[i].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor array[i].code) and 0xff
        } else {
          array[i] = (array[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor array[i].code) and 0xff
        }
      }
      decodedStrings[key] = String(array).intern()
    }
    return decodedStrings[key]!!
  }
}
