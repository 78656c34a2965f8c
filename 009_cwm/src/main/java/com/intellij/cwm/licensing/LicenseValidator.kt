/*
 * Decides whether a usable license is present by reading license entries from LicenseSource and
 * checking each one through methods that `call` looks up by numeric id in ReflectionHelper and
 * invokes. `hasValidLicense` only asks whether any entry yields a license key, while
 * `isSignatureValid` also checks that key in one of three formats. Any text these checks need
 * comes from the companion object. `unpack` fills `packedStrings` once at class load, and
 * `decrypt` turns a slot into text on first use, keeping the result in `stringCache`. Both checks
 * stop at the first entry that passes, and return false when there are no entries or
 * `LicenseSource.sourceKey` is null.
 */
package com.intellij.cwm.licensing

import com.intellij.openapi.application.impl.ApplicationInfoImpl
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.LicensingFacade
import com.jetbrains.codeWithMe.model.ReflectionHelper
import com.jetbrains.codeWithMe.verification.CertificateChain
import com.jetbrains.codeWithMe.verification.ValidationRequest
import java.lang.reflect.InvocationTargetException
import java.nio.charset.StandardCharsets
import java.security.Signature
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date
import kotlin.math.abs

class LicenseValidator private constructor() {
    /**
     * Looks up a Registry boolean whose key text is produced by `decrypt`. The three arguments are
     * combined inside `decrypt` to choose a slot and its unmasking keys.
     */
    val isRegistryFlagSet: Boolean
        get() = Registry.`is`(decrypt(-838848000 + -43512, 838848000 + 28738, 6802389307618L.toInt()))

    /**
     * Read again from LicenseSource on every access, so both checks see the current list rather
     * than a snapshot.
     */
    val licenseEntries: List<String>
        get() = LicenseSource.pages

    /**
     * Returns true as soon as one entry yields a non-null key string. No format or signature check
     * is made here. It returns false for an empty list, and also whenever `sourceKey` is null,
     * because then no lookup is made at all.
     */
    fun hasValidLicense(): Boolean {
        val entries = this.licenseEntries
        val sourceKey = LicenseSource.sourceKey
        for (code in entries) {
            val licenseKey: String? = if (sourceKey != null) {
                // A static no-argument method, invoked with a null target, supplies the
                // LicensingFacade. If it returns null, the key stays null for this entry.
                val facade = call(
                    null, ReflectionHelper.noArgs(), 6865455928520231127L, 50546224029065L
                ) as LicensingFacade?
                facade?.let {
                    // Asks the facade for the key string of this entry's code.
                    call(
                        facade, ReflectionHelper.args(code), 6870637149814468033L, 50546224029065L
                    ) as String?
                }
            } else {
                null
            }
            if (licenseKey != null) return true
        }
        return false
    }

    /**
     * Checks each entry's key against three prefix formats, in order. Only the first prefix that
     * matches is tried, so a key that matches a prefix but fails its check does not fall through
     * to the next format. Any exception thrown anywhere for an entry counts as false for that
     * entry only.
     */
    val isSignatureValid: Boolean
        get() {
            // Every key below is derived from this value by XOR, and the same value is passed as
            // the lookup key to each `call`.
            val s =
                136001466202563L
            val firstPrefixKey = s xor 0x5abd8c731bfcL
            val secondPrefixKey = s xor 0x45bd28f31f7aL
            val firstRootKey = s xor 0x61070b4eb43dL
            val secondRootKey = s xor 0x1d37386a7a91L
            val maxAgeKey = s xor 0x53025da7c96bL
            val thirdPrefixKey = s xor 0x57b547c333f2L
            // Splits the value into its high 32 bits and two 16-bit parts. For example,
            // 0x000100020003 gives high 1, middle 2 and low 3.
            val thirdPrefixHigh = (thirdPrefixKey ushr 32).toInt()
            val thirdPrefixMiddle = (thirdPrefixKey shl 32 ushr 48).toInt()
            val thirdPrefixLow = (thirdPrefixKey shl 48 ushr 48).toInt()
            val sourceKey = LicenseSource.sourceKey
            for (code in this.licenseEntries) {
                // With no source key, no entry can pass, so the getter ends up returning false.
                if (sourceKey == null) continue
                // The outer runCatching turns any failure for this entry, including the casts and
                // prefix lookups, into false.
                val valid = runCatching {
                    val facade = call(
                        null, ReflectionHelper.noArgs(), -356723889656370019L, s
                    ) as LicensingFacade? ?: return@runCatching false
                    val licenseKey = call(
                        facade, ReflectionHelper.args(code), -354871380272641653L, s
                    ) as String? ?: return@runCatching false
                    // The prefix text is produced by a static method from `firstPrefixKey`. It is
                    // fetched again below only to learn its length, so both calls must return the
                    // same text.
                    if (licenseKey.startsWith(
                            call(null, ReflectionHelper.args(firstPrefixKey), -354694574779379287L, s) as String
                        )
                    ) {
                        // Only the part after the prefix is handed on for validation.
                        val licenseKeyData = licenseKey.substring(
                            (call(null, ReflectionHelper.args(firstPrefixKey), -354694574779379287L, s) as String).length
                        )
                        runCatching {
                            val validationRequest = ValidationRequest(licenseKeyData)
                            // The Boolean returned for this code is negated, so the entry passes
                            // only when the call returns false.
                            !(call(
                                validationRequest, ReflectionHelper.args(code), -354752883504098144L, s
                            ) as Boolean)
                        }.getOrElse { false }
                    } else if (licenseKey.startsWith(
                            call(null, ReflectionHelper.args(secondPrefixKey), -355092051849303397L, s) as String
                        )
                    ) {
                        // The second format carries its own signed certificate chain after the
                        // prefix.
                        val licenseKeyData = licenseKey.substring(
                            (call(null, ReflectionHelper.args(secondPrefixKey), -355092051849303397L, s) as String).length
                        )
                        runCatching {
                            // Positions in the split result are fixed. Index 1 must parse as a
                            // Long, and any index past the end throws. That exception is caught by
                            // the surrounding runCatching, and the entry counts as invalid.
                            val licenseInfoParts = licenseKeyData.split("")
                            val decoder = call(
                                null, ReflectionHelper.noArgs(), -355179057430533537L, s
                            ) as Base64.Decoder
                            // Index 0 must equal index 2 for the entry to pass, as checked below.
                            val timestamp1 = licenseInfoParts[0]
                            val epochSecond = licenseInfoParts[1].toLong()
                            val sign = licenseInfoParts[2]
                            // Index 3 is passed to a static method that returns the Signature used
                            // for verification.
                            val serialNumber = licenseInfoParts[3]
                            val base64Signature = licenseInfoParts[4]
                            val signature = decoder.decode(
                                base64Signature.toByteArray(StandardCharsets.UTF_8)
                            )
                            // Index 5 is the leaf certificate. Every part from index 6 onward is
                            // decoded as a further certificate for the chain.
                            val strCert = decoder.decode(
                                licenseInfoParts[5].toByteArray(
                                    StandardCharsets.UTF_8
                                )
                            )
                            val pubCerts: MutableList<ByteArray> = ArrayList()

                            for (i in 6 until licenseInfoParts.size) {
                                pubCerts.add(
                                    decoder.decode(
                                        licenseInfoParts[i].toByteArray(
                                            StandardCharsets.UTF_8
                                        )
                                    )
                                )
                            }

                            val sig = call(
                                null, ReflectionHelper.args(serialNumber), -354955103196640015L, s
                            ) as Signature
                            // Two root certificates, built from decoded text, anchor the
                            // CertificateChain.
                            val rootCerts = listOf(
                                (call(null, ReflectionHelper.args(firstRootKey), -355057608008966813L, s) as String)
                                    .toByteArray(StandardCharsets.UTF_8),
                                (call(null, ReflectionHelper.args(secondRootKey), -355372843786749468L, s) as String)
                                    .toByteArray(StandardCharsets.UTF_8)
                            )
                            val certificates =
                                CertificateChain(rootCerts)
                            // The chain is given the leaf certificate, the further certificates
                            // and a true flag. A certificate taken from the result is then passed
                            // to `sig`.
                            val chainResult = call(
                                certificates, ReflectionHelper.args(strCert!!, pubCerts, true), -355439218433624682L, s
                            )
                            val certificate = call(
                                chainResult, ReflectionHelper.noArgs(), -355228748574195464L, s
                            ) as X509Certificate
                            call(sig, ReflectionHelper.args(certificate), -355321991758161028L, s)
                            // The signed message is the decimal epoch second followed by index 2.
                            // For example, 1700000000 and "abc" give "1700000000abc".
                            val message = epochSecond.toString() + sign
                            val sigData =
                                message.toByteArray(StandardCharsets.UTF_8)
                            call(sig, ReflectionHelper.args(sigData), -355688555949066452L, s)
                            // Both the signature result and the equality of index 0 with index 2
                            // are required before the time window is checked.
                            if (call(
                                    sig, ReflectionHelper.args(signature), -355758980013382036L, s
                                ) as Boolean && timestamp1 == sign
                            ) {
                                // The difference is taken as an absolute value, so a timestamp in
                                // the future is accepted just like one in the past. For example, a
                                // current value of 1000 against 900 or 1100 both give 100.
                                val delta = abs(
                                    (call(null, ReflectionHelper.noArgs(), -569812805870417695L, s) as Long) - epochSecond
                                )
                                // The limit is a Long produced by a static method from
                                // `maxAgeKey`, and the comparison is strict.
                                delta < call(
                                    null, ReflectionHelper.args(maxAgeKey), -355511312199630908L, s
                                ) as Long
                            } else {
                                false
                            }
                        }.getOrElse { false }
                    } else if (licenseKey.startsWith(
                            call(
                                null,
                                ReflectionHelper.args(thirdPrefixHigh, thirdPrefixMiddle.toShort(), thirdPrefixLow.toShort()),
                                -355583548371775607L,
                                s
                            ) as String
                        ) && ApplicationInfoImpl.getShadowInstance().isEAP
                    ) {
                        // This format is considered only on an EAP build; on any other build such
                        // a key reaches the final false branch.
                        val licenseKeyData = licenseKey.substring(
                            (call(
                                null,
                                ReflectionHelper.args(thirdPrefixHigh, thirdPrefixMiddle.toShort(), thirdPrefixLow.toShort()),
                                -355583548371775607L,
                                s
                            ) as String).length
                        )
                        // The remainder is an expiry time in epoch milliseconds
                        runCatching { Date().before(Date(licenseKeyData.toLong())) }.getOrElse { false }
                    } else {
                        false
                    }
                }.getOrElse { false }
                // Stops at the first entry that passes. Later entries are not checked.
                if (valid) return true
            }
            return false
        }

    // Resolves the method by id and invokes it, rethrowing the target's own exception
    private fun call(target: Any?, args: Array<out Any?>, methodId: Long, key: Long): Any? {
        // `methodId` and `key` together select the method. Every caller in this class passes the
        // same `key` for all of its calls.
        val method = ReflectionHelper.getMethod(methodId, key)
        try {
            return method.invoke(target, *args)
        } catch (e: InvocationTargetException) {
            // Throwing the target's exception means the callers' runCatching blocks see the real
            // failure rather than the reflection wrapper. Other reflection exceptions propagate
            // unchanged.
            throw e.targetException
        }
    }

    companion object {
        /**
         * Filled once in the init block. `decrypt` only reads from it, never changes it.
         */
        private val packedStrings: Array<String?>
        /**
         * Starts with every slot null, and each slot is filled by `decrypt` on first request.
         */
        private val stringCache: Array<String?>

        init {
            val strings = arrayOfNulls<String>(9)
            // The second `unpack` starts writing at the count returned by the first, so the two
            // calls fill consecutive slots of the same array.
            val count = unpack("", 24, 14, strings, 0)
            unpack("", 11, 92, strings, count)
            packedStrings = strings
            stringCache = arrayOfNulls(9)
        }

        // Splits a packed string into length-prefixed chunks and unmasks each chunk
        private fun unpack(packed: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
            // `count` is the next output slot and becomes the return value. It must stay within
            // the nine slots allocated in the init block.
            var count = start
            var length = firstLength
            var index = -1
            while (true) {
                // Steps past the length character that precedes each chunk after the first.
                // Starting from -1 makes the first chunk begin at 0.
                index++
                val chars = packed.substring(index, index + length).toCharArray()
                for (j in chars.indices) {
                    // The mask depends on the position within the chunk modulo 7. For example,
                    // position 8 uses mask 55, so with key 14 each such char is XORed with 14 xor
                    // 55 = 57.
                    val mask = when (j % 7) {
                        0 -> 95
                        1 -> 55
                        2 -> 96
                        3 -> 96
                        4 -> 64
                        5 -> 110
                        else -> 79
                    }
                    chars[j] = (chars[j].code xor (key xor mask)).toChar()
                }
                out[count++] = String(chars).intern()
                // After this, `index` points at the character that holds the next chunk's length,
                // unless the end of the text has been reached.
                index += length
                if (index >= packed.length) return count
                length = packed[index].code
            }
        }

        private fun decrypt(slot: Int, salt: Int, key: Int): String {
            // Only the low 16 bits are kept, and the result must fall inside the nine slots of
            // `packedStrings`.
            val index = (slot xor key xor 0x18ea) and 0xffff
            // The text for a slot is worked out only once. Later requests return the cached,
            // interned text.
            if (stringCache[index] == null) {
                val chars = packedStrings[index]!!.toCharArray()
                // The low byte of the first stored char is passed through `substitute`, and the
                // result is subtracted from both starting keys.
                val offset = substitute(chars[0].code and 0xff)
                val mixed = salt xor key
                var evenKey = (mixed and 0xff) - offset
                // Wraps the key back into 0..255. For example, a low byte of 10 with an offset of
                // 30 gives -20, which becomes 236.
                if (evenKey < 0) {
                    evenKey += 256
                }
                // The odd-position key comes from bits 8 to 15 of `salt xor key`.
                var oddKey = ((mixed and 0xffff) ushr 8) - offset
                if (oddKey < 0) {
                    oddKey += 256
                }
                for (j in chars.indices) {
                    // Even and odd positions use separate running keys, so each one depends only
                    // on chars of its own parity.
                    if (j % 2 == 0) {
                        chars[j] = (chars[j].code xor evenKey).toChar()
                        // The key is rotated right by 3 within 8 bits, then mixed with the char
                        // just decoded. For example, key 16 and 'A' (65) give (2 or 512) xor 65 =
                        // 579, and masking with 0xff leaves 67.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
                    } else {
                        chars[j] = (chars[j].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
                    }
                }
                // The decoded text replaces nothing in `packedStrings`, so the stored form remains
                // available.
                stringCache[index] = String(chars).intern()
            }
            return stringCache[index]!!
        }

        /**
         * The only caller passes a value masked to 0..255. Inputs 0 to 254 use the listed
         * mappings, and 255, or any other value, gives 224.
         */
        private fun substitute(value: Int): Int = when (value) {
            0 -> 251
            1 -> 120
            2 -> 232
            3 -> 64
            4 -> 188
            5 -> 249
            6 -> 203
            7 -> 185
            8 -> 45
            9 -> 96
            10 -> 126
            11 -> 72
            12 -> 43
            13 -> 107
            14 -> 61
            15 -> 178
            16 -> 150
            17 -> 154
            18 -> 124
            19 -> 49
            20 -> 67
            21 -> 197
            22 -> 165
            23 -> 99
            24 -> 123
            25 -> 71
            26 -> 233
            27 -> 122
            28 -> 183
            29 -> 222
            30 -> 11
            31 -> 63
            32 -> 161
            33 -> 217
            34 -> 228
            35 -> 148
            36 -> 158
            37 -> 240
            38 -> 207
            39 -> 110
            40 -> 175
            41 -> 48
            42 -> 30
            43 -> 227
            44 -> 129
            45 -> 245
            46 -> 8
            47 -> 92
            48 -> 243
            49 -> 88
            50 -> 166
            51 -> 163
            52 -> 141
            53 -> 25
            54 -> 97
            55 -> 159
            56 -> 105
            57 -> 223
            58 -> 114
            59 -> 211
            60 -> 127
            61 -> 112
            62 -> 32
            63 -> 225
            64 -> 250
            65 -> 117
            66 -> 101
            67 -> 119
            68 -> 160
            69 -> 87
            70 -> 86
            71 -> 239
            72 -> 47
            73 -> 121
            74 -> 137
            75 -> 200
            76 -> 65
            77 -> 238
            78 -> 6
            79 -> 198
            80 -> 149
            81 -> 57
            82 -> 151
            83 -> 14
            84 -> 50
            85 -> 134
            86 -> 81
            87 -> 248
            88 -> 56
            89 -> 172
            90 -> 84
            91 -> 80
            92 -> 145
            93 -> 147
            94 -> 62
            95 -> 20
            96 -> 131
            97 -> 115
            98 -> 136
            99 -> 90
            100 -> 255
            101 -> 59
            102 -> 55
            103 -> 204
            104 -> 208
            105 -> 28
            106 -> 253
            107 -> 9
            108 -> 157
            109 -> 0
            110 -> 70
            111 -> 15
            112 -> 213
            113 -> 130
            114 -> 209
            115 -> 230
            116 -> 46
            117 -> 138
            118 -> 29
            119 -> 21
            120 -> 13
            121 -> 169
            122 -> 51
            123 -> 98
            124 -> 73
            125 -> 113
            126 -> 41
            127 -> 31
            128 -> 221
            129 -> 142
            130 -> 199
            131 -> 38
            132 -> 22
            133 -> 78
            134 -> 176
            135 -> 60
            136 -> 246
            137 -> 95
            138 -> 206
            139 -> 7
            140 -> 182
            141 -> 156
            142 -> 100
            143 -> 220
            144 -> 94
            145 -> 76
            146 -> 103
            147 -> 226
            148 -> 85
            149 -> 66
            150 -> 35
            151 -> 39
            152 -> 68
            153 -> 216
            154 -> 1
            155 -> 24
            156 -> 179
            157 -> 210
            158 -> 241
            159 -> 53
            160 -> 254
            161 -> 164
            162 -> 229
            163 -> 44
            164 -> 193
            165 -> 77
            166 -> 195
            167 -> 153
            168 -> 75
            169 -> 190
            170 -> 93
            171 -> 167
            172 -> 139
            173 -> 82
            174 -> 146
            175 -> 234
            176 -> 125
            177 -> 231
            178 -> 79
            179 -> 104
            180 -> 74
            181 -> 152
            182 -> 91
            183 -> 69
            184 -> 27
            185 -> 23
            186 -> 192
            187 -> 201
            188 -> 181
            189 -> 173
            190 -> 4
            191 -> 140
            192 -> 102
            193 -> 17
            194 -> 194
            195 -> 109
            196 -> 34
            197 -> 171
            198 -> 215
            199 -> 205
            200 -> 52
            201 -> 133
            202 -> 202
            203 -> 189
            204 -> 177
            205 -> 111
            206 -> 162
            207 -> 106
            208 -> 5
            209 -> 40
            210 -> 83
            211 -> 33
            212 -> 242
            213 -> 18
            214 -> 54
            215 -> 219
            216 -> 10
            217 -> 132
            218 -> 19
            219 -> 218
            220 -> 36
            221 -> 58
            222 -> 135
            223 -> 244
            224 -> 187
            225 -> 196
            226 -> 12
            227 -> 128
            228 -> 170
            229 -> 180
            230 -> 118
            231 -> 252
            232 -> 191
            233 -> 26
            234 -> 143
            235 -> 184
            236 -> 186
            237 -> 16
            238 -> 155
            239 -> 2
            240 -> 89
            241 -> 168
            242 -> 236
            243 -> 247
            244 -> 3
            245 -> 174
            246 -> 37
            247 -> 237
            248 -> 108
            249 -> 212
            250 -> 214
            251 -> 235
            252 -> 116
            253 -> 42
            254 -> 144
            else -> 224
        }
    }
}
