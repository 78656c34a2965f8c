/*
 * Decides whether a usable license is present. isLicenseValid walks the entries from
 * LicenseService, fetches a stamp string for each through LicensingFacade methods reached by
 * reflection, and accepts the first entry whose stamp passes the check chosen by its prefix. The
 * registry key is held in masked form: the companion init unpacks masked strings into
 * encryptedStrings, and decryptString unmasks one slot on first use and caches it in
 * decryptedCache. All reflective calls go through invokeUnwrapped, so the invoked code's own
 * exception surfaces, and the runCatching blocks in isLicenseValid turn it into false.
 */
package com.intellij.cwm.plugin.license

import com.intellij.openapi.application.impl.ApplicationInfoImpl
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.LicensingFacade
import com.jetbrains.codeWithMe.model.ReflectiveCalls
import com.jetbrains.codeWithMe.verification.CertificateChecker
import com.jetbrains.codeWithMe.verification.StampData
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.nio.charset.StandardCharsets
import java.security.Signature
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date

/**
 * Has no instance fields; its methods share state only through the companion arrays and the
 * services they look up.
 */
class LicenseChecks {

    companion object {

        /**
         * Masked strings by slot, ten slots, filled once in init and read only by decryptString.
         */
        private val encryptedStrings: Array<String?>
        /**
         * Parallel to encryptedStrings: slot n holds the unmasked form of slot n once
         * decryptString has produced it, and stays null until then.
         */
        private val decryptedCache: Array<String?>

        /**
         * Both arrays must be set before any decryptString call. The second unpackStrings call
         * starts at the count returned by the first, so the segments of both calls land in
         * consecutive slots without overwriting each other.
         */
        init {
            // Ten slots bound the total number of segments from both calls; an eleventh segment
            // would throw ArrayIndexOutOfBoundsException.
            val strings = arrayOfNulls<String>(10)
            val count = unpackStrings("", 24, 9, strings, 0)
            unpackStrings("", 11, 83, strings, count)
            encryptedStrings = strings
            decryptedCache = arrayOfNulls(10)
        }

        // Reads length-prefixed segments from the data, unmasks each one and stores it from the given index on
        private fun unpackStrings(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            // count is the next free slot and is returned so a later call can continue from it.
            var count = start
            var length = firstLength
            // Starting at -1 lets the first increment land on 0, so the first segment has no
            // header char and takes its length from firstLength. Later segments follow a one-char
            // header that the increment steps over. Example: with firstLength 3 and data of length
            // 7 whose char at index 3 has code 3, the segments are chars 0..2 and 4..6, and the
            // loop returns when offset reaches 7.
            var offset = -1
            while (true) {
                offset++
                val chars = data.substring(offset, offset + length).toCharArray()
                for (j in chars.indices) {
                    // The mask repeats with period 7 over the position inside the segment and is
                    // combined with key, so the same key and position always give the same mask.
                    val mask = when (j % 7) {
                        0 -> 99
                        1 -> 87
                        2 -> 88
                        3 -> 45
                        4 -> 65
                        5 -> 59
                        else -> 5
                    }
                    // XOR is its own inverse, so masking with the same key and position again
                    // would restore the input.
                    chars[j] = (chars[j].toInt() xor (key xor mask)).toChar()
                }
                // Interning makes equal strings share one instance.
                target[count++] = String(chars).intern()
                offset += length
                // Data ends only on a segment boundary; otherwise the header read below would run
                // past the end.
                if (offset >= data.length) {
                    return count
                }
                // The next segment's length is the numeric code of one header char, so a segment
                // can be at most 65535 chars long.
                length = data[offset].toInt()
            }
        }

        // Decodes the stored string chosen by the arguments once and caches the result
        private fun decryptString(i: Int, i1: Int, i2: Int): String {

            // The slot comes from i, i2 and a constant, cut to 16 bits, and must land in 0..9 or
            // the array access throws. i1 plays no part in choosing the slot, only in the keys.
            val i3 = (i xor i2 xor 0x5be1) and 0xffff

            // The cache is keyed by slot alone, so a later call that hits the same slot with a
            // different i1 or i2 gets the first cached result and not a new decoding.
            if (decryptedCache[i3] == null) {
                val a = encryptedStrings[i3]!!.toCharArray()
                // The low 8 bits of the first masked char pick s from a fixed 256-entry table. s
                // offsets both starting keys below.
                val s = (when (a[0].toInt() and 0xff) {
                    0 -> 209
                    1 -> 39
                    2 -> 253
                    3 -> 141
                    4 -> 22
                    5 -> 251
                    6 -> 220
                    7 -> 49
                    8 -> 12
                    9 -> 210
                    10 -> 47
                    11 -> 215
                    12 -> 236
                    13 -> 2
                    14 -> 143
                    15 -> 246
                    16 -> 104
                    17 -> 168
                    18 -> 211
                    19 -> 45
                    20 -> 165
                    21 -> 15
                    22 -> 137
                    23 -> 7
                    24 -> 5
                    25 -> 208
                    26 -> 225
                    27 -> 206
                    28 -> 224
                    29 -> 8
                    30 -> 157
                    31 -> 19
                    32 -> 221
                    33 -> 32
                    34 -> 88
                    35 -> 204
                    36 -> 14
                    37 -> 70
                    38 -> 189
                    39 -> 64
                    40 -> 144
                    41 -> 187
                    42 -> 227
                    43 -> 250
                    44 -> 95
                    45 -> 255
                    46 -> 51
                    47 -> 80
                    48 -> 171
                    49 -> 79
                    50 -> 186
                    51 -> 66
                    52 -> 78
                    53 -> 111
                    54 -> 10
                    55 -> 54
                    56 -> 103
                    57 -> 101
                    58 -> 41
                    59 -> 231
                    60 -> 13
                    61 -> 190
                    62 -> 124
                    63 -> 185
                    64 -> 191
                    65 -> 118
                    66 -> 0
                    67 -> 145
                    68 -> 198
                    69 -> 182
                    70 -> 42
                    71 -> 203
                    72 -> 115
                    73 -> 90
                    74 -> 235
                    75 -> 178
                    76 -> 50
                    77 -> 109
                    78 -> 1
                    79 -> 114
                    80 -> 148
                    81 -> 23
                    82 -> 56
                    83 -> 166
                    84 -> 102
                    85 -> 226
                    86 -> 85
                    87 -> 94
                    88 -> 25
                    89 -> 97
                    90 -> 139
                    91 -> 9
                    92 -> 46
                    93 -> 121
                    94 -> 195
                    95 -> 229
                    96 -> 219
                    97 -> 214
                    98 -> 87
                    99 -> 21
                    100 -> 249
                    101 -> 6
                    102 -> 252
                    103 -> 155
                    104 -> 193
                    105 -> 28
                    106 -> 223
                    107 -> 33
                    108 -> 159
                    109 -> 149
                    110 -> 30
                    111 -> 17
                    112 -> 123
                    113 -> 61
                    114 -> 99
                    115 -> 128
                    116 -> 63
                    117 -> 75
                    118 -> 93
                    119 -> 237
                    120 -> 188
                    121 -> 232
                    122 -> 238
                    123 -> 135
                    124 -> 174
                    125 -> 106
                    126 -> 77
                    127 -> 129
                    128 -> 254
                    129 -> 27
                    130 -> 71
                    131 -> 200
                    132 -> 57
                    133 -> 173
                    134 -> 86
                    135 -> 40
                    136 -> 162
                    137 -> 160
                    138 -> 132
                    139 -> 113
                    140 -> 205
                    141 -> 119
                    142 -> 18
                    143 -> 179
                    144 -> 60
                    145 -> 43
                    146 -> 100
                    147 -> 96
                    148 -> 184
                    149 -> 192
                    150 -> 130
                    151 -> 201
                    152 -> 69
                    153 -> 169
                    154 -> 112
                    155 -> 11
                    156 -> 146
                    157 -> 239
                    158 -> 4
                    159 -> 68
                    160 -> 244
                    161 -> 127
                    162 -> 84
                    163 -> 3
                    164 -> 158
                    165 -> 83
                    166 -> 240
                    167 -> 170
                    168 -> 126
                    169 -> 82
                    170 -> 105
                    171 -> 212
                    172 -> 216
                    173 -> 67
                    174 -> 202
                    175 -> 175
                    176 -> 228
                    177 -> 38
                    178 -> 153
                    179 -> 59
                    180 -> 74
                    181 -> 116
                    182 -> 207
                    183 -> 24
                    184 -> 125
                    185 -> 81
                    186 -> 150
                    187 -> 107
                    188 -> 248
                    189 -> 91
                    190 -> 140
                    191 -> 20
                    192 -> 164
                    193 -> 122
                    194 -> 117
                    195 -> 176
                    196 -> 245
                    197 -> 65
                    198 -> 31
                    199 -> 152
                    200 -> 98
                    201 -> 131
                    202 -> 34
                    203 -> 156
                    204 -> 36
                    205 -> 247
                    206 -> 217
                    207 -> 26
                    208 -> 183
                    209 -> 154
                    210 -> 196
                    211 -> 120
                    212 -> 167
                    213 -> 213
                    214 -> 73
                    215 -> 161
                    216 -> 136
                    217 -> 199
                    218 -> 133
                    219 -> 108
                    220 -> 142
                    221 -> 53
                    222 -> 37
                    223 -> 72
                    224 -> 58
                    225 -> 163
                    226 -> 230
                    227 -> 76
                    228 -> 194
                    229 -> 197
                    230 -> 241
                    231 -> 35
                    232 -> 181
                    233 -> 242
                    234 -> 89
                    235 -> 16
                    236 -> 177
                    237 -> 147
                    238 -> 29
                    239 -> 55
                    240 -> 92
                    241 -> 234
                    242 -> 134
                    243 -> 243
                    244 -> 218
                    245 -> 138
                    246 -> 52
                    247 -> 44
                    248 -> 48
                    249 -> 172
                    250 -> 233
                    251 -> 62
                    252 -> 110
                    253 -> 222
                    254 -> 151
                    else -> 180
                })

                // k1 is the low byte of i1 xor i2 minus s, wrapped into 0..255, and k2 is the high
                // byte treated the same way. Example: if (i1 xor i2) & 0xffff is 0x1234 and s is
                // 0x40, then k1 = 52 - 64 = -12, which wraps to 244, and k2 = 18 - 64 = -46, which
                // wraps to 210.
                var k1 = ((i1 xor i2) and 0xff) - s;
                if (k1 < 0) k1 += 256
                var k2 = (((i1 xor i2) and 0xffff).ushr(8)) - s;
                if (k2 < 0) k2 += 256
                // Even positions use k1 and odd positions use k2. After each char its key is
                // rotated right by 3 within 8 bits and XORed with the char just unmasked. Each
                // result therefore depends on all earlier chars of the same parity, and decoding
                // must run from index 0 upward.
                for (i in a.indices) {
                    if (i % 2 == 0) {
                        a[i] = (a[i].toInt() xor k1).toChar()
                        k1 = ((k1.ushr(3) or (k1.shl(5))) xor a[i].toInt()) and 0xff
                    } else {
                        a[i] = (a[i].toInt() xor k2).toChar()
                        k2 = ((k2.ushr(3) or (k2.shl(5))) xor a[i].toInt()) and 0xff
                    }
                }
                // The slot is filled only after the whole array is unmasked, so no partial string
                // is ever cached.
                decryptedCache[i3] = String(a).intern()
            }
            return decryptedCache[i3]!!
        }

        // Invokes the method and rethrows whatever the invoked code threw
        private fun invokeUnwrapped(method: Method, receiver: Any?, args: Array<out Any?>): Any? {
            // Only InvocationTargetException is unwrapped; other exceptions thrown by invoke, such
            // as IllegalAccessException, propagate unchanged.
            try {
                return method.invoke(receiver, *args)
            } catch (e: InvocationTargetException) {
                throw e.targetException
            }
        }
    }

    /**
     * The registry key comes from the masked slot chosen by these arguments. toInt on the long
     * keeps only its low 32 bits.
     */
    fun isRegistryFlagSet() : Boolean {
        return Registry.`is`(decryptString(1966181070 + 54632, 1966181070 + 59515, 39017449143255L.toInt()))
    }

    /**
     * Delegates to the LicenseService companion, so the entries do not depend on any project.
     */
    fun getLicenseEntries() : List<String> {
        return LicenseService.getEntries()
    }

    /**
     * Returns the project-level LicenseService, so each project gets its own instance.
     */
    fun getInstance(project: Project): LicenseService {
        return project.service<LicenseService>()
    }

    /**
     * For each entry, a static no-argument method supplies the LicensingFacade and a second method
     * maps the entry to a string. The result is true as soon as any entry gives a non-null string,
     * and a null facade counts as no match. The stamp is not validated here, and exceptions are
     * not caught, unlike in isLicenseValid.
     */
    fun hasMatchingLicense() : Boolean {
        return getLicenseEntries().any {
            (invokeUnwrapped(ReflectiveCalls.findMethod(-3113188739831724454, 132079702169146), null, ReflectiveCalls.noArgs()) as LicensingFacade?)?.let { facade ->
                invokeUnwrapped(ReflectiveCalls.findMethod(-3114137957016745202, 132079702169146), facade, ReflectiveCalls.argsOf(it)) as String?
            } != null
        }
    }


    /**
     * Returns true when some entry's check yields true. Any exception inside an entry's check
     * makes that entry false, and the next entry is tried.
     */
    fun isLicenseValid() : Boolean {
        return getLicenseEntries().firstOrNull { code ->
            runCatching {
                // runCatching is inline, so return@firstOrNull exits the entry's predicate
                // directly with false when the facade is null.
                val facade = invokeUnwrapped(ReflectiveCalls.findMethod(-5645577859369802953, 39225472627543), null, ReflectiveCalls.noArgs()) as LicensingFacade?
                    ?: return@firstOrNull false
                // A null stamp rejects this entry in the same way.
                val stamp = invokeUnwrapped(ReflectiveCalls.findMethod(-5646098260539822493, 39225472627543), facade, ReflectiveCalls.argsOf(code)) as String?
                    ?: return@firstOrNull false
                // Prefixes are tested in order, so a stamp matching more than one prefix takes the
                // first matching branch.
                when {
                    stamp.startsWith(StampFormat.dataPrefix()) -> {
                        val payload = stamp.substring(StampFormat.dataPrefix().length)
                        // Passes when the reflective call on StampData with this entry returns
                        // false; the result is negated. A payload that StampData rejects by
                        // throwing gives false.
                        runCatching {
                            val stampData = StampData(payload)
                            !(invokeUnwrapped(ReflectiveCalls.findMethod(-5646032385790289421, 39225472627543), stampData, ReflectiveCalls.argsOf(code)) as Boolean)
                        }.getOrElse { false }
                    }
                    stamp.startsWith(StampFormat.signedPrefix()) -> {
                        val payload = stamp.substring(StampFormat.signedPrefix().length)
                        runCatching {
                            // Field layout: 0 is the claimed value, 1 the timestamp, 2 the signed
                            // value, 3 the signature algorithm name, 4 the Base64 signature, 5 the
                            // Base64 leaf certificate, and 6 onward further Base64 certificates.
                            // Fewer than six fields throws, which gives false.
                            val parts = payload.split("")
                            val decoder = invokeUnwrapped(ReflectiveCalls.findMethod(-5645917816911143194, 39225472627543), null, ReflectiveCalls.noArgs()) as Base64.Decoder
                            val claimedValue = parts[0]
                            val timestamp = parts[1].toLong()
                            val signedValue = parts[2]
                            val algorithm = parts[3]
                            val signatureBytes = decoder.decode(parts[4].toByteArray(StandardCharsets.UTF_8))
                            val certificateBytes = decoder.decode(parts[5].toByteArray(StandardCharsets.UTF_8))
                            val otherCertificates = ArrayList<ByteArray>()
                            // Extra certificates keep their order from the stamp.
                            for (index in 6 until parts.size) {
                                otherCertificates.add(decoder.decode(parts[index].toByteArray(StandardCharsets.UTF_8)))
                            }
                            val signature = invokeUnwrapped(ReflectiveCalls.findMethod(-5645868505845010376, 39225472627543), null, ReflectiveCalls.argsOf(algorithm)) as Signature
                            // Only the two certificates from StampFormat are given to the checker
                            // as trusted.
                            val checker = CertificateChecker(listOf(
                                StampFormat.firstTrustedCertificate().toByteArray(StandardCharsets.UTF_8),
                                StampFormat.secondTrustedCertificate().toByteArray(StandardCharsets.UTF_8)))
                            // The checker receives the leaf certificate bytes, the extra
                            // certificates and true. The next call takes an X509Certificate from
                            // the checker's result, and that certificate is then handed to the
                            // signature.
                            val checked = invokeUnwrapped(ReflectiveCalls.findMethod(-5646371181107891508, 39225472627543), checker, ReflectiveCalls.argsOf(certificateBytes!!, otherCertificates, true))
                            val certificate = invokeUnwrapped(ReflectiveCalls.findMethod(-5645615082252382646, 39225472627543), checked, ReflectiveCalls.noArgs()) as X509Certificate
                            invokeUnwrapped(ReflectiveCalls.findMethod(-5646260204417426329, 39225472627543), signature, ReflectiveCalls.argsOf(certificate))
                            // The bytes verified are the timestamp in decimal followed by
                            // signedValue. A different order or formatting would make verification
                            // fail even for a genuine stamp.
                            val signedText = timestamp.toString() + "" + signedValue
                            invokeUnwrapped(ReflectiveCalls.findMethod(-5646226253648449158, 39225472627543), signature, ReflectiveCalls.argsOf(signedText.toByteArray(StandardCharsets.UTF_8)))
                            val verified = invokeUnwrapped(ReflectiveCalls.findMethod(-5646117163787871482, 39225472627543), signature, ReflectiveCalls.argsOf(signatureBytes)) as Boolean
                            // The signature must hold, both values must agree and the timestamp must be recent enough
                            verified && claimedValue == signedValue &&
                                Math.abs((invokeUnwrapped(ReflectiveCalls.findMethod(-5577702935456737804, 39225472627543), null, ReflectiveCalls.noArgs()) as Long) - timestamp) < StampFormat.timestampTolerance()
                        }.getOrElse { false }
                    }
                    // This branch is taken only in EAP builds; elsewhere an expiry stamp falls
                    // through to false.
                    stamp.startsWith(StampFormat.expiryPrefix()) && ApplicationInfoImpl.getShadowInstance().isEAP -> {
                        val payload = stamp.substring(StampFormat.expiryPrefix().length)
                        // The payload is read as milliseconds since the epoch, as Date(long)
                        // expects. The stamp passes while the current time is before that instant,
                        // and a non-numeric payload gives false.
                        runCatching { Date().before(Date(payload.toLong())) }.getOrElse { false }
                    }
                    else -> false
                }
            }.getOrElse { false }
        } != null
    }
}
