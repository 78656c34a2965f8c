/*
 * Decides whether the product is licensed by walking the license keys and asking the platform
 * licensing facade for a confirmation stamp for each key; the facade's methods are reached through
 * reflective lookups. hasValidLicense only needs some key to yield a non-null stamp, while
 * isLicenseValid also checks the stamp: trial stamps go to a token parser, server stamps need a
 * verified certificate chain, a verified signature and a recent timestamp, and expiry stamps count
 * only on EAP builds. Strings are held encoded, split into chunks by the initializer, and decoded
 * on first use by decodeString, which caches the result. Every reflective call rethrows the target
 * exception of an InvocationTargetException, so callers see the underlying error.
 */
package com.intellij.cwm.plugin.license

import com.intellij.openapi.application.impl.ApplicationInfoImpl
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.LicensingFacade
import com.jetbrains.codeWithMe.license.LicenseSignatureVerifier
import com.jetbrains.codeWithMe.license.LicenseTokenParser
import com.jetbrains.codeWithMe.model.LicenseReflection
import java.lang.reflect.InvocationTargetException
import java.nio.charset.StandardCharsets
import java.security.Signature
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date

public object LicenseChecker2 {
    /**
     * Chunks unpacked by init, in the order they were read; decodeString reads its input from here
     * by slot index.
     */
    private val encodedStrings = arrayOfNulls<String>(10)
    /**
     * Cache parallel to encodedStrings; a slot stays null until decodeString first decodes it.
     */
    private val decodedStrings = arrayOfNulls<String>(10)

    /**
     * Per-position mask, cycled every seven characters and combined with the blob's key while
     * unpacking a chunk.
     */
    private val chunkMask: IntArray = intArrayOf(11, 34, 81, 37, 89, 60, 23)

    /**
     * Indexed by the low byte of a chunk's first character to give the shift that decodeString
     * subtracts from both key bytes.
     */
    private val decodeTable: IntArray = intArrayOf(
        84, 100, 182, 238, 5, 54, 232, 128, 125, 153, 172,
        58, 77, 22, 56, 82, 164, 111, 129, 157, 131, 108,
        143, 223, 11, 195, 109, 35, 178, 252, 44, 52, 147,
        194, 230, 51, 42, 145, 122, 59, 180, 16, 206, 0,
        211, 242, 70, 192, 253, 249, 81, 175, 119, 112, 167,
        102, 61, 117, 155, 6, 46, 121, 124, 45, 161, 203,
        72, 173, 74, 17, 116, 135, 118, 95, 104, 97, 199,
        197, 114, 233, 7, 149, 220, 41, 227, 141, 96, 239, 221,
        33, 73, 76, 209, 185, 254, 36, 212, 71, 98, 79, 208,
        69, 3, 28, 78, 2, 50, 176, 170, 189, 49, 14,
        64, 68, 213, 201, 146, 144, 214, 205, 138, 9, 159,
        200, 140, 240, 156, 13, 94, 92, 202, 107, 163, 193,
        20, 224, 110, 186, 152, 169, 31, 23, 106, 134, 113,
        8, 99, 4, 229, 154, 142, 225, 166, 87, 101, 228,
        43, 34, 55, 237, 236, 65, 215, 137, 187, 88, 162,
        39, 246, 190, 235, 226, 231, 222, 184, 198, 115, 40,
        255, 204, 148, 250, 217, 25, 103, 80, 57, 150, 196,
        127, 151, 63, 10, 183, 19, 168, 171, 181, 207, 177,
        85, 210, 216, 75, 26, 24, 136, 243, 48, 133, 67,
        126, 30, 158, 179, 139, 234, 130, 62, 83, 93,
        66, 32, 89, 12, 132, 165, 245, 60, 53, 29,
        47, 188, 219, 247, 37, 91, 38, 244, 1, 18,
        21, 120, 27, 160, 251, 90, 174, 105, 241, 123, 218,
        86, 248, 191, 15,
    )

    init {
        // Next free slot in encodedStrings; the array has ten slots, so all blobs together must
        // hold at most ten chunks.
        var count = 0
        // Each packed blob is a run of length-prefixed chunks (the first length is given separately),
        // every chunk masked with the blob's key
        for ((packed, firstLength, key) in listOf(Triple("", 24, 41), Triple("", 11, 82))) {
            // The first chunk's length comes from the triple; the character after each chunk gives
            // the next chunk's length, e.g. a 24-char chunk at 0 makes the char at 24 the next
            // length, with that chunk starting at 25.
            var chunkLength = firstLength
            var start = 0
            while (true) {
                val chars = packed.substring(start, start + chunkLength).toCharArray()
                var j = 0
                do {
                    // Each char is XORed with key xor chunkMask[j % 7]; with key 41 at j = 0 the
                    // mask is 41 xor 11 = 34.
                    chars[j] = (chars[j].code xor (key xor chunkMask[j % 7])).toChar()
                    j++
                } while (j < chars.size)
                // Interning lets equal chunks share one instance.
                encodedStrings[count++] = String(chars).intern()
                start += chunkLength
                // Reaching the end of the blob ends that blob; otherwise the character at start is
                // read as the next length prefix and skipped.
                if (start >= packed.length) break
                chunkLength = packed[start].code
                start++
            }
        }
    }

    /**
     * Maps indexPart xor mix xor a constant to a 16-bit slot, so callers must pass values that
     * land in 0..9. The low byte of keyPart xor mix keys even positions and the second byte keys
     * odd positions, each minus the table shift and wrapped into 0..255. For example, key 0x1234
     * with shift 32 gives even key 20 and odd key 18 - 32 + 256 = 242. After each char the
     * matching key is rotated right by 3 within 8 bits and XORed with the decoded char, so every
     * char depends on the ones before it.
     */
    private fun decodeString(indexPart: Int, keyPart: Int, mix: Int): String {
        val index = (indexPart xor mix xor 0xffff973b.toInt()) and 0xffff
        // Each slot is decoded once; later calls return the cached string.
        if (decodedStrings[index] == null) {
            val charArray = encodedStrings[index]!!.toCharArray()
            val shift = decodeTable[charArray[0].code and 0xff]
            val key = keyPart xor mix
            var evenKey = (key and 0xff) - shift
            if (evenKey < 0) {
                evenKey += 256
            }
            var oddKey = ((key and 0xffff) ushr 8) - shift
            if (oddKey < 0) {
                oddKey += 256
            }
            for (j in charArray.indices) {
                if (j % 2 == 0) {
                    charArray[j] = (charArray[j].code xor evenKey).toChar()
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor charArray[j].code) and 0xff
                } else {
                    charArray[j] = (charArray[j].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor charArray[j].code) and 0xff
                }
            }
            decodedStrings[index] = String(charArray).intern()
        }
        return decodedStrings[index]!!
    }

    /**
     * Reads a boolean registry entry whose key comes from decodeString; the Long argument is cut
     * to its low 32 bits by toInt.
     */
    public val isRegistryFlagSet: Boolean
        get() {
            return Registry.`is`(decodeString(2144567340 - 16159, 2144567340 - 28410, 64723012605494L.toInt()))
        }

    /**
     * Read from LicenseService on every access; nothing is cached here.
     */
    public val licenseKeys: List<String>
        get() {
            return LicenseService.licenseKeys
        }

    /**
     * Fetches the project-level LicenseService from the project's service container.
     */
    public fun getLicenseService(project: Project): LicenseService {
        return project.service<LicenseService>()
    }

    /**
     * True as soon as any key gets a non-null stamp; the stamp's content is not checked. An empty
     * key list gives false, and exceptions from the reflective targets are not caught, so they
     * propagate to the caller.
     */
    public fun hasValidLicense(): Boolean {
        val lookupKey = 45555005120429L
        return licenseKeys.firstOrNull { key ->
            val facade: LicensingFacade? = try {
                // Static no-argument call, repeated for every key; a null facade rejects that key.
                LicenseReflection.findMethod(-2498061881070480950L, lookupKey)
                    .invoke(null, *LicenseReflection.emptyArgs()) as LicensingFacade?
            } catch (e: InvocationTargetException) {
                throw e.targetException
            }
            val stamp: String? = if (facade != null) {
                try {
                    LicenseReflection.findMethod(-2497995553874697401L, lookupKey)
                        .invoke(facade, *LicenseReflection.stringArgs(key)) as String?
                } catch (e: InvocationTargetException) {
                    throw e.targetException
                }
            } else {
                null
            }
            stamp != null
        } != null
    }

    /**
     * Unlike hasValidLicense, each key's whole check runs inside runCatching, so any failure only
     * rejects that key and the loop moves on; an empty key list gives false.
     */
    public fun isLicenseValid(): Boolean {
        val lookupKey = 3773416723506L
        return licenseKeys.firstOrNull { key ->
            runCatching {
                val facade: LicensingFacade? = try {
                    LicenseReflection.findMethod(-2969503879637132715L, lookupKey)
                        .invoke(null, *LicenseReflection.emptyArgs()) as LicensingFacade?
                } catch (e: InvocationTargetException) {
                    throw e.targetException
                }
                // runCatching is inline, so this labelled return leaves the firstOrNull lambda
                // directly and rejects the key.
                if (facade == null) return@firstOrNull false
                val stamp: String? = try {
                    LicenseReflection.findMethod(-2969424358570252072L, lookupKey)
                        .invoke(facade, *LicenseReflection.stringArgs(key)) as String?
                } catch (e: InvocationTargetException) {
                    throw e.targetException
                }
                if (stamp == null) return@firstOrNull false
                when {
                    // Branches are tested in order, so a stamp matching several prefixes is
                    // handled by the first one that matches.
                    stamp.startsWith(LicenseKeys.trialPrefix) -> {
                        val token = stamp.substring(LicenseKeys.trialPrefix.length)
                        runCatching {
                            val result = try {
                                LicenseReflection.findMethod(-2969415916071177987L, lookupKey)
                                    .invoke(LicenseTokenParser(token), *LicenseReflection.stringArgs(key)) as Boolean
                            } catch (e: InvocationTargetException) {
                                throw e.targetException
                            }
                            // The trial stamp is accepted only when the reflected parser call
                            // returns false; any exception gives false.
                            !result
                        }.getOrElse { false }
                    }
                    stamp.startsWith(LicenseKeys.serverPrefix) -> {
                        val data = stamp.substring(LicenseKeys.serverPrefix.length)
                        // Server stamp fields: parts 0 to 5 are fixed, and any further parts are
                        // intermediate certificates. Too few parts, a non-numeric timestamp or bad
                        // Base64 throws, and getOrElse turns that into false.
                        runCatching {
                            val parts = data.split("")
                            val decoder = try {
                                LicenseReflection.findMethod(-2969280704429036052L, lookupKey)
                                    .invoke(null, *LicenseReflection.emptyArgs()) as Base64.Decoder
                            } catch (e: InvocationTargetException) {
                                throw e.targetException
                            }
                            val licenseId = parts[0]
                            val timestamp = parts[1].toLong()
                            val stampLicenseId = parts[2]
                            val algorithm = parts[3]
                            val signatureBytes = decoder.decode(parts[4].toByteArray(StandardCharsets.UTF_8))
                            val certificateBytes = decoder.decode(parts[5].toByteArray(StandardCharsets.UTF_8))
                            // Every part from index 6 on is decoded as an intermediate
                            // certificate; there may be none.
                            val intermediates: MutableCollection<ByteArray> = ArrayList()
                            for (index in 6 until parts.size) {
                                intermediates.add(decoder.decode(parts[index].toByteArray(StandardCharsets.UTF_8)))
                            }
                            val signature = try {
                                LicenseReflection.findMethod(-2969218612131857508L, lookupKey)
                                    .invoke(null, *LicenseReflection.stringArgs(algorithm)) as Signature
                            } catch (e: InvocationTargetException) {
                                throw e.targetException
                            }
                            // Both root certificates are passed as UTF-8 bytes, and the chain is
                            // checked against them.
                            val verifier = LicenseSignatureVerifier(
                                listOf(
                                    LicenseKeys.primaryRootCertificate.toByteArray(StandardCharsets.UTF_8),
                                    LicenseKeys.secondaryRootCertificate.toByteArray(StandardCharsets.UTF_8),
                                )
                            )
                            val chain = try {
                                LicenseReflection.findMethod(-2969178644132249001L, lookupKey)
                                    .invoke(verifier, *LicenseReflection.chainArgs(certificateBytes, intermediates, true))
                            } catch (e: InvocationTargetException) {
                                throw e.targetException
                            }
                            // The certificate used for the signature check is taken from the chain
                            // result, not straight from the stamp.
                            val certificate = try {
                                LicenseReflection.findMethod(-2970715204545123024L, lookupKey)
                                    .invoke(chain, *LicenseReflection.emptyArgs()) as X509Certificate
                            } catch (e: InvocationTargetException) {
                                throw e.targetException
                            }
                            // The three reflective calls on the signature run in a fixed order:
                            // one takes the certificate, one takes the signed content and the last
                            // takes the signature bytes and returns the Boolean result.
                            try {
                                LicenseReflection.findMethod(-2969079306939243644L, lookupKey)
                                    .invoke(signature, *LicenseReflection.certificateArgs(certificate))
                            } catch (e: InvocationTargetException) {
                                throw e.targetException
                            }
                            val signedContent = timestamp.toString() + "" + stampLicenseId
                            try {
                                LicenseReflection.findMethod(-2969031587751334220L, lookupKey)
                                    .invoke(signature, *LicenseReflection.bytesArgs(signedContent.toByteArray(StandardCharsets.UTF_8)))
                            } catch (e: InvocationTargetException) {
                                throw e.targetException
                            }
                            val verified = try {
                                LicenseReflection.findMethod(-2970083704705298163L, lookupKey)
                                    .invoke(signature, *LicenseReflection.bytesArgs(signatureBytes)) as Boolean
                            } catch (e: InvocationTargetException) {
                                throw e.targetException
                            }
                            // The signature must verify and the stamp's license id must equal the
                            // leading id, which ties the stamp to that license.
                            if (verified && licenseId == stampLicenseId) {
                                // The current time comes from a static no-argument call, and both
                                // directions of drift count against maxStampAge.
                                val now = try {
                                    LicenseReflection.findMethod(-3027824094582468713L, lookupKey)
                                        .invoke(null, *LicenseReflection.emptyArgs()) as Long
                                } catch (e: InvocationTargetException) {
                                    throw e.targetException
                                }
                                // The stamp is only accepted while it is fresh enough
                                Math.abs(now - timestamp) < LicenseKeys.maxStampAge
                            } else {
                                false
                            }
                        }.getOrElse { false }
                    }
                    // Expiry stamps are honoured only on EAP builds; elsewhere they fall through
                    // to the else branch and are rejected.
                    stamp.startsWith(LicenseKeys.expiryPrefix) && ApplicationInfoImpl.getShadowInstance().isEAP -> {
                        // The suffix is read as epoch milliseconds, and the key is valid while the
                        // current time is before it; a non-numeric suffix gives false.
                        val expiry = stamp.substring(LicenseKeys.expiryPrefix.length)
                        runCatching { Date().before(Date(expiry.toLong())) }.getOrElse { false }
                    }
                    else -> false
                }
            }.getOrElse { false }
        } != null
    }
}
