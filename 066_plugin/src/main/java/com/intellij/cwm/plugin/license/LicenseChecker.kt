/*
 * Decides whether a product is licensed by fetching a license facade and a token through methods
 * resolved at runtime from numeric key pairs, then judging the token by its prefix. A token can be
 * checked by its key, by a signed server stamp verified against a certificate chain, or, on EAP
 * builds, by an expiry time. Prefixes, aliases, action IDs and data IDs are held in an encoded
 * string table that is unpacked once and decoded lazily with a cache. Most checks run inside
 * evaluateSafely, so any exception becomes false. Notifications are queued on the application and
 * delivered through an action found by ID.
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
import com.jetbrains.codeWithMe.certificates.CertificateChainValidator
import com.jetbrains.codeWithMe.certificates.LicenseKey
import com.jetbrains.codeWithMe.model.ReflectionCalls
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.nio.charset.StandardCharsets
import java.security.Signature
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date
import kotlin.math.abs

object LicenseChecker {
    private val encodedStrings: Array<String?> = unpackStrings()
    /**
     * Cache of decoded entries, indexed by the same slot as encodedStrings; null means the slot
     * has not been decoded yet.
     */
    private val decodedStrings = arrayOfNulls<String>(29)

    /**
     * Returns true only when the facade lookup is non-null and the stamp lookup for productCode is
     * non-null. It is not wrapped in evaluateSafely, so exceptions from the resolved methods reach
     * the caller.
     */
    fun isLicensed(productCode: String): Boolean {
        val seed = 50311081174141L
        val licensingFacade = callResolved(null, 2775539005886277899L, seed, ReflectionCalls.noArgs()) as LicensingFacade? ?: return false
        val confirmationStamp = callResolved(licensingFacade, 2775624739186274997L, seed, ReflectionCalls.argsOf(productCode)) as String?
        return confirmationStamp != null
    }

    /**
     * Verify product license token by its key, by its signed server stamp, or (in EAP builds) by the expiration time inside the token
     */
    fun checkLicenseSignature(productCode: String): Boolean {
        // Because evaluateSafely is inline, each `return false` in this lambda returns from
        // checkLicenseSignature itself. Any exception from parsing or from the resolved calls also
        // yields false.
        return evaluateSafely {
            val seed = 5142769468702L
            val licensingFacade: LicensingFacade = callResolved(null, -8653777280860288920L, seed, ReflectionCalls.noArgs()) as LicensingFacade? ?: return false
            val token: String = callResolved(licensingFacade, -8653712236380531754L, seed, ReflectionCalls.argsOf(productCode)) as String? ?: return false
            // Prefixes are tested in this order, and each branch receives only the text after its
            // prefix. A token that matches none of them yields false.
            when {
                token.startsWith(signedPrefix) -> {
                    isKeyValid(token.substring(signedPrefix.length), productCode)
                }
                token.startsWith(tokenPrefix) -> {
                    verifyServerStamp(token.substring(tokenPrefix.length))
                }
                token.startsWith(expiryPrefix) -> {
                    // The && short-circuits, so outside EAP builds the expiry text is never
                    // parsed.
                    ApplicationInfoImpl.getShadowInstance().isEAP && isNotExpired(token.substring(expiryPrefix.length))
                }
                else -> {
                    false
                }
            }
        }
    }

    /**
     * Builds a LicenseKey from key and calls the resolved method with productCode, then casts the
     * result to Boolean and negates it. A null or non-Boolean result fails the cast, and
     * evaluateSafely returns false.
     */
    fun isKeyValid(key: String, productCode: String): Boolean = evaluateSafely {
        !(callResolved(LicenseKey(key), 6528598453323031355L, 38862642960480L, ReflectionCalls.argsOf(productCode)) as Boolean)
    }

    /**
     * Unit constants used to build gracePeriodMillis. They must be declared above it, because
     * initialization follows declaration order.
     */
    @JvmStatic
    private val millisPerSecond: Long = 1000
    @JvmStatic
    private val millisPerMinute: Long = 60 * millisPerSecond
    @JvmStatic
    private val millisPerHour: Long = 60 * millisPerMinute

    /**
     * 48 × 60 × 60 × 1000 = 172,800,000 ms. This is the widest gap verifyServerStamp allows
     * between the stamp's expiry time and now.
     */
    @JvmStatic
    val gracePeriodMillis: Long = 48 * millisPerHour
    /**
     * Each of these values is decoded once during object initialization, and the result is also
     * stored in decodedStrings.
     */
    @JvmStatic
    val productCode: String = decryptString(506716620 + 12898, -506716620 - 8496, 49461350132922L.toInt())
    @JvmStatic
    val rootAlias: String = decryptString(506716620 + 12885, -506716620 - 16792, 49461350132922L.toInt())
    @JvmStatic
    val intermediateAlias: String = decryptString(506716620 + 12884, -506716620 - 23994, 49461350132922L.toInt())
    @JvmStatic
    val signedPrefix: String = decryptString(506716620 + 12887, -506716620 - 26301, 49461350132922L.toInt())
    @JvmStatic
    val tokenPrefix: String = decryptString(506716620 + 12886, -506716620 - 25556, 49461350132922L.toInt())
    @JvmStatic
    val expiryPrefix: String = decryptString(506716620 + 12889, 506716620 + 25371, 49461350132922L.toInt())

    /**
     * Reads the text as epoch milliseconds. Non-numeric text throws, which evaluateSafely turns
     * into false. Since before is strict, an expiry equal to the current time counts as expired.
     */
    fun isNotExpired(expirationTime: String): Boolean = evaluateSafely {
        val expiryDate = Date(expirationTime.toLong())
        val currentDate = Date()
        currentDate.before(expiryDate)
    }

    /**
     * Reads the split stamp by position: 0 confirmation stamp, 1 expiry millis, 2 grant stamp, 3
     * the argument for the Signature lookup, 4 Base64 signature, 5 Base64 root certificate, and 6
     * onward intermediates. Too few fields throws an index error, which becomes false.
     */
    fun verifyServerStamp(serverStamp: String): Boolean = evaluateSafely {
        val seed = 576738458679L
        val elements: List<String> = serverStamp.split("")
        // The decoder comes from a resolved no-arg call and is used for every Base64 field, from
        // index 4 to the end.
        val base64Decoder = callResolved(null, 9137040846526883323L, seed, ReflectionCalls.noArgs()) as Base64.Decoder
        val confirmationStamp = elements[0]
        val expiryAt: Long = elements[1].toLong()
        val grantStamp = elements[2]
        val serialNumber = elements[3]
        val chainSignature: ByteArray = base64Decoder.decode(elements[4].toByteArray(StandardCharsets.UTF_8))
        val rootThumbprint: ByteArray = base64Decoder.decode(elements[5].toByteArray(StandardCharsets.UTF_8))
        // With exactly six fields this list is empty, so only the root certificate is passed for
        // validation.
        val intermediateThumbprints: List<ByteArray> =
            (6 until elements.size.toInt()).map { base64Decoder.decode(elements[it].toByteArray(StandardCharsets.UTF_8)) }

        // The three calls on signature run in sequence: first with the validated root certificate,
        // then with the signed payload, then with chainSignature. Only the last call produces the
        // Boolean result.
        val signature = callResolved(null, 9137102596631953592L, seed, ReflectionCalls.argsOf(serialNumber)) as Signature
        val rootCert = verifyCertificate(rootThumbprint, intermediateThumbprints, true)
        callResolved(signature, 9136715008228327532L, seed, ReflectionCalls.argsOf(rootCert))

        // The payload is expiryAt's decimal text followed directly by grantStamp, as UTF-8. For
        // example, 1000 and "abc" give the bytes of "1000abc".
        callResolved(signature, 9136762709138476352L, seed, ReflectionCalls.argsOf("$expiryAt$grantStamp".toByteArray(StandardCharsets.UTF_8)))
        val signatureVerified: Boolean = callResolved(signature, 9136829366933341997L, seed, ReflectionCalls.argsOf(chainSignature)) as Boolean
        if (!signatureVerified) return false

        // A valid signature is not enough: the signed grant stamp must also equal field 0.
        if (confirmationStamp != grantStamp) return false

        val now: Long = callResolved(null, 9078969283426391671L, seed, ReflectionCalls.noArgs()) as Long
        // abs makes the window two-sided. For example, an expiry 172,799,999 ms before or after
        // now passes, while a gap of exactly 172,800,000 fails because the comparison is strict.
        val timeDiff = abs(expiryAt - now)
        val notExpiredYet = gracePeriodMillis > timeDiff
        notExpiredYet
    }

    /**
     * Builds a validator from the two alias byte arrays, runs the resolved validation call with
     * the certificate bytes, intermediates and date flag, and then reads an X509Certificate from
     * its result. Exceptions are not caught here; verifyServerStamp's evaluateSafely absorbs them.
     */
    fun verifyCertificate(
        certBytes: ByteArray,
        intermediateCertsBytes: Collection<ByteArray>,
        checkValidityAtCurrentDate: Boolean
    ): X509Certificate {
        val seed = 84086393434773L
        val chainValidator = CertificateChainValidator(
            listOf(rootAlias.toByteArray(StandardCharsets.UTF_8), intermediateAlias.toByteArray(StandardCharsets.UTF_8))
        )
        val validatedChain = callResolved(
            chainValidator, 8101884430758878969L, seed,
            ReflectionCalls.argsOf(certBytes, intermediateCertsBytes, checkValidityAtCurrentDate)
        )
        return callResolved(validatedChain, 8100885764226438221L, seed, ReflectionCalls.noArgs()) as X509Certificate
    }

    /**
     * Queues the notification with the non-modal state, so it waits until no modal dialog is
     * showing. If there is no application instance, the call does nothing.
     */
    fun notifyLater(message: String?) {
        ApplicationManager.getApplication()?.invokeLater({ showNotification(message) }, ModalityState.nonModal())
    }

    /**
     * Always passes the decoded productCode property, not a caller-supplied code.
     */
    private fun showNotification(message: String?) = showNotificationAction(productCode, message)

    private fun showNotificationAction(productCode: String, message: String?) {
        val seed = 35249671294326L.toInt()
        // Tries one action ID and falls back to a second. If neither is registered, or
        // ActionManager is null, it returns without notifying.
        val actionManager = ActionManager.getInstance() ?: return
        val action = actionManager.getAction(decryptString(874630110 + 59910, 874761180 - 55040, seed))
            ?: actionManager.getAction(decryptString(874630110 + 59913, 874761180 - 64765, seed))
            ?: return
        // The event gets an empty place and a fresh Presentation. The action reads the product
        // code and message only through the data context.
        action.actionPerformed(AnActionEvent.createFromDataContext("", Presentation(), createProductCodeDataContext(productCode, message)))
    }


    /**
     * The context answers two decoded data IDs with productCode and message, and null for any
     * other ID. The IDs are decoded on each lookup, but after the first decode they come from the
     * cache.
     */
    private fun createProductCodeDataContext(productCode: String, message: String?): DataContext {
        val seed = 95460931012434L.toInt()
        return DataContext { dataId ->
            when (dataId) {
                decryptString(987874590 + 47782, -987874590 - 44687, seed) -> productCode
                decryptString(987874590 + 47785, 987874590 + 24767, seed) -> message
                else -> null
            }
        }
    }

    /**
     * Catching Throwable turns cast failures, parse failures, index errors and Errors alike into
     * false. Inline lets callers use non-local returns inside the lambda.
     */
    inline fun evaluateSafely(action: () -> Boolean): Boolean = try {
        action()
    } catch (e: Throwable) {
        false
    }

    // Invokes the method resolved from the key pair, rethrowing the exception thrown by the target itself
    private fun callResolved(target: Any?, key: Long, seed: Long, args: Array<out Any?>): Any? {
        // ReflectionCalls turns the key and seed pair into a Method. Within one caller, all calls
        // share the same seed and differ only by key.
        val method: Method = ReflectionCalls.resolveMethod(key, seed)
        return try {
            method.invoke(target, *args)
        } catch (e: InvocationTargetException) {
            // Unwrapping means callers see the target's own exception type. Other reflection
            // failures, such as access errors, propagate unchanged.
            throw e.targetException
        }
    }

    // Builds the encoded string table from two XOR-masked blocks of length-prefixed chunks
    private fun unpackStrings(): Array<String?> {
        val strings = arrayOfNulls<String>(29)
        // The first block fills from index 0 and returns the next free index, where the second
        // block continues with its own key.
        val count = unpackBlock("", 11, 65, strings, 0)
        unpackBlock("", 6, 122, strings, count)
        return strings
    }

    /**
     * Each chunk's length is given by the char just before it, except the first chunk, whose
     * length is firstLength. Each char is XORed with blockKey xor a mask chosen by its position
     * modulo 7; for example, position 8 uses mask 50. The method returns the next free index in
     * strings.
     */
    private fun unpackBlock(block: String, firstLength: Int, blockKey: Int, strings: Array<String?>, start: Int): Int {
        var count = start
        var length = firstLength
        var index = -1
        while (true) {
            index++
            val chars = block.substring(index, index + length).toCharArray()
            for (j in chars.indices) {
                val mask = when (j % 7) {
                    0 -> 45
                    1 -> 50
                    2 -> 37
                    3 -> 102
                    4 -> 98
                    5 -> 72
                    else -> 52
                }
                chars[j] = (chars[j].code xor (blockKey xor mask)).toChar()
            }
            strings[count++] = String(chars).intern()
            // After this, index points at the next chunk's length char. The index++ at the top of
            // the loop steps past that char.
            index += length
            if (index >= block.length) {
                return count
            }
            length = block[index].code
        }
    }

    // Decodes an entry of the string table once and caches the result
    private fun decryptString(index: Int, keyMix: Int, seed: Int): String {
        // Combines index, seed and a constant into a 16-bit slot. It must fall within 0 to 28, or
        // the array access throws.
        val slot = (index xor seed xor 0x7883) and 0xffff
        decodedStrings[slot]?.let { return it }
        val chars = encodedStrings[slot]!!.toCharArray()
        // The first encoded char's low byte selects a shift from this table. Only the low byte is
        // used, so every key is at most 255, and 255 alone takes the else value of 8.
        val shift = when (chars[0].code and 0xff) {
            0 -> 91
            1 -> 71
            2 -> 201
            3 -> 183
            4 -> 138
            5 -> 96
            6 -> 185
            7 -> 16
            8 -> 42
            9 -> 30
            10 -> 129
            11 -> 33
            12 -> 47
            13 -> 116
            14 -> 193
            15 -> 139
            16 -> 56
            17 -> 133
            18 -> 117
            19 -> 209
            20 -> 202
            21 -> 161
            22 -> 63
            23 -> 174
            24 -> 1
            25 -> 124
            26 -> 95
            27 -> 77
            28 -> 227
            29 -> 113
            30 -> 238
            31 -> 177
            32 -> 43
            33 -> 48
            34 -> 163
            35 -> 154
            36 -> 93
            37 -> 39
            38 -> 141
            39 -> 246
            40 -> 158
            41 -> 22
            42 -> 204
            43 -> 5
            44 -> 240
            45 -> 20
            46 -> 153
            47 -> 9
            48 -> 104
            49 -> 102
            50 -> 120
            51 -> 192
            52 -> 53
            53 -> 83
            54 -> 105
            55 -> 97
            56 -> 17
            57 -> 199
            58 -> 197
            59 -> 251
            60 -> 166
            61 -> 3
            62 -> 87
            63 -> 231
            64 -> 123
            65 -> 29
            66 -> 155
            67 -> 162
            68 -> 61
            69 -> 27
            70 -> 242
            71 -> 203
            72 -> 98
            73 -> 52
            74 -> 101
            75 -> 181
            76 -> 37
            77 -> 38
            78 -> 73
            79 -> 78
            80 -> 65
            81 -> 100
            82 -> 146
            83 -> 46
            84 -> 212
            85 -> 200
            86 -> 168
            87 -> 2
            88 -> 19
            89 -> 131
            90 -> 50
            91 -> 255
            92 -> 99
            93 -> 11
            94 -> 23
            95 -> 21
            96 -> 136
            97 -> 118
            98 -> 159
            99 -> 195
            100 -> 60
            101 -> 165
            102 -> 57
            103 -> 89
            104 -> 122
            105 -> 70
            106 -> 10
            107 -> 152
            108 -> 108
            109 -> 25
            110 -> 245
            111 -> 160
            112 -> 109
            113 -> 92
            114 -> 191
            115 -> 128
            116 -> 171
            117 -> 125
            118 -> 218
            119 -> 207
            120 -> 76
            121 -> 198
            122 -> 58
            123 -> 189
            124 -> 44
            125 -> 208
            126 -> 205
            127 -> 13
            128 -> 41
            129 -> 217
            130 -> 180
            131 -> 229
            132 -> 244
            133 -> 233
            134 -> 36
            135 -> 221
            136 -> 90
            137 -> 84
            138 -> 40
            139 -> 69
            140 -> 15
            141 -> 45
            142 -> 0
            143 -> 134
            144 -> 135
            145 -> 59
            146 -> 67
            147 -> 12
            148 -> 7
            149 -> 107
            150 -> 121
            151 -> 222
            152 -> 211
            153 -> 167
            154 -> 31
            155 -> 126
            156 -> 253
            157 -> 142
            158 -> 68
            159 -> 81
            160 -> 224
            161 -> 85
            162 -> 111
            163 -> 115
            164 -> 106
            165 -> 103
            166 -> 149
            167 -> 144
            168 -> 241
            169 -> 194
            170 -> 187
            171 -> 182
            172 -> 150
            173 -> 156
            174 -> 28
            175 -> 239
            176 -> 64
            177 -> 88
            178 -> 252
            179 -> 140
            180 -> 24
            181 -> 206
            182 -> 143
            183 -> 178
            184 -> 72
            185 -> 214
            186 -> 234
            187 -> 184
            188 -> 79
            189 -> 249
            190 -> 112
            191 -> 51
            192 -> 213
            193 -> 137
            194 -> 82
            195 -> 26
            196 -> 254
            197 -> 172
            198 -> 170
            199 -> 55
            200 -> 34
            201 -> 49
            202 -> 151
            203 -> 32
            204 -> 223
            205 -> 94
            206 -> 175
            207 -> 232
            208 -> 226
            209 -> 190
            210 -> 230
            211 -> 188
            212 -> 148
            213 -> 130
            214 -> 173
            215 -> 147
            216 -> 114
            217 -> 215
            218 -> 62
            219 -> 14
            220 -> 250
            221 -> 247
            222 -> 235
            223 -> 248
            224 -> 216
            225 -> 169
            226 -> 66
            227 -> 75
            228 -> 220
            229 -> 119
            230 -> 6
            231 -> 176
            232 -> 237
            233 -> 179
            234 -> 35
            235 -> 110
            236 -> 164
            237 -> 18
            238 -> 86
            239 -> 196
            240 -> 80
            241 -> 219
            242 -> 4
            243 -> 157
            244 -> 74
            245 -> 210
            246 -> 228
            247 -> 243
            248 -> 225
            249 -> 186
            250 -> 132
            251 -> 127
            252 -> 54
            253 -> 236
            254 -> 145
            else -> 8
        }
        // The low byte and second byte of keyMix xor seed seed two rolling keys. Each is reduced
        // by shift and wrapped into 0 to 255; for example, a low byte of 10 with shift 91 gives
        // -81, which becomes 175.
        val mixed = keyMix xor seed
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
            evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
            oddKey += 256
        }
        // Even positions use evenKey and odd positions use oddKey. After each char, its key is
        // rotated right by 3 within 8 bits and XORed with the decoded char. Each char therefore
        // depends on all earlier chars of the same parity, so decoding must run left to right.
        for (i in chars.indices) {
            if (i % 2 == 0) {
                chars[i] = (chars[i].code xor evenKey).toChar()
                evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
            } else {
                chars[i] = (chars[i].code xor oddKey).toChar()
                oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
            }
        }
        // Interned and cached, so repeated calls for the same slot return the same instance
        // without decoding again.
        val decoded = String(chars).intern()
        decodedStrings[slot] = decoded
        return decoded
    }
}
