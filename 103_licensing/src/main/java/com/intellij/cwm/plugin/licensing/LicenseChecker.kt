/*
 * Decides whether the product holds a usable license by asking LicensingFacade for a stamp for
 * each string from LicenseService and checking that stamp by its prefix. Stamps with the license
 * prefix go through KeyValidator. Offline stamps go through a signature check against a
 * certificate chain plus a time window. EAP stamps count only on EAP builds and only before an
 * expiry time. Most calls are looked up through ReflectionUtil.findMethod by a numeric id and key,
 * and invokeUnwrapped rethrows the callee's own exception; literal strings sit in an encoded table
 * built in init and decoded lazily by decryptString into a shared cache.
 */
package com.intellij.cwm.plugin.licensing

import com.intellij.openapi.application.impl.ApplicationInfoImpl
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.LicensingFacade
import com.jetbrains.codeWithMe.model.ReflectionUtil
import com.jetbrains.codeWithMe.security.CertificateStore
import com.jetbrains.codeWithMe.security.KeyValidator
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.nio.charset.StandardCharsets
import java.security.Signature
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date
import kotlin.math.abs

object LicenseChecker {
    private val DECRYPT_TABLE = intArrayOf(
        176, 195, 193, 225, 71, 28, 227, 175, 184, 235,
        96, 60, 32, 125, 179, 245, 8, 67, 17, 211,
        83, 140, 29, 167, 38, 12, 2, 182, 190, 118,
        209, 27, 131, 250, 143, 37, 82, 169, 114, 72,
        48, 246, 139, 63, 120, 170, 84, 199, 36, 75,
        241, 9, 217, 129, 160, 55, 223, 173, 10, 22,
        122, 231, 115, 98, 24, 102, 52, 252, 119, 58,
        132, 174, 214, 106, 92, 164, 19, 88, 153, 127,
        236, 45, 253, 171, 57, 105, 251, 54, 161, 205,
        187, 46, 47, 35, 191, 201, 79, 128, 74, 5,
        123, 109, 146, 69, 95, 93, 226, 148, 228, 53,
        150, 112, 0, 202, 238, 130, 3, 34, 158, 180,
        154, 207, 254, 64, 203, 247, 249, 40, 111, 49,
        155, 237, 44, 163, 243, 189, 142, 70, 135, 42,
        81, 185, 113, 177, 218, 198, 121, 166, 86, 21,
        192, 157, 91, 18, 151, 101, 117, 224, 56, 51,
        76, 4, 85, 43, 181, 248, 216, 87, 33, 99,
        168, 147, 244, 103, 137, 200, 116, 194, 110, 108,
        156, 222, 1, 23, 196, 212, 152, 124, 242, 165,
        59, 255, 14, 39, 68, 126, 234, 208, 229, 220,
        210, 20, 206, 172, 30, 204, 16, 213, 107, 7,
        239, 100, 215, 144, 188, 66, 15, 233, 219, 178,
        97, 6, 159, 138, 78, 62, 232, 11, 136, 221,
        230, 149, 162, 65, 133, 145, 13, 41, 186, 80,
        31, 25, 94, 240, 50, 183, 141, 61, 89, 104,
        90, 26, 197, 77, 73, 134
    )

    /**
     * Seven keys cycled by character position in init; each one is combined with the blob's own
     * base value before the XOR.
     */
    private val CHUNK_XOR_KEYS = intArrayOf(50, 37, 116, 74, 103, 19, 100)

    /**
     * Filled once by init and never changed afterwards; decryptString reads from it by index.
     */
    private val encryptedStrings: Array<String?>
    /**
     * Cache with the same ten slots as encryptedStrings; a null slot means that entry has not been
     * decoded yet.
     */
    private val decryptedStrings: Array<String?>

    init {
        // Ten slots. count grows by one for each chunk across both blobs and must stay below ten,
        // or the store throws ArrayIndexOutOfBoundsException.
        val strings = arrayOfNulls<String>(10)
        var count = 0
        // Each blob is a run of chunks: the first chunk has a fixed length, every later one is prefixed by its length
        for ((blob, firstLength, xorBase) in listOf(Triple("", 24, 116), Triple("", 11, 110))) {
            var offset = 0
            var length = firstLength
            while (true) {
                val chars = blob.substring(offset, offset + length).toCharArray()
                var position = 0
                do {
                    // The key pattern repeats every seven characters, so position 8 uses
                    // CHUNK_XOR_KEYS[1] combined with the blob's xorBase.
                    chars[position] = (chars[position].code xor (xorBase xor CHUNK_XOR_KEYS[position % 7])).toChar()
                    position++
                } while (position < chars.size)
                strings[count++] = String(chars).intern()
                offset += length
                if (offset >= blob.length) {
                    break
                }
                // The character just after a chunk gives the next chunk's length through its code,
                // and offset then steps past that length character.
                length = blob[offset].code
                offset++
            }
        }
        encryptedStrings = strings
        decryptedStrings = arrayOfNulls(10)
    }

    private fun passThrough(e: Throwable): Throwable {
        return e
    }

    // Decrypts an entry of the string table on first use and caches it
    private fun decryptString(indexSeed: Int, keySeed: Int, salt: Int): String {
        // Infix xor and and bind left to right, so this is ((indexSeed xor salt) xor 1093) and
        // 65535; the result must land in 0..9 or the array lookups throw.
        val index: Int = indexSeed xor salt xor 1093 and 65535
        if (decryptedStrings[index] == null) {
            val chars: CharArray = encryptedStrings[index]!!.toCharArray()
            // The first encoded character, masked to 0..255, picks a shift from DECRYPT_TABLE, and
            // that shift is subtracted from both keys.
            val shift = DECRYPT_TABLE[chars[0].code and 255]
            val mixedKey = keySeed xor salt
            // Even positions start from the low byte of keySeed xor salt minus the shift, wrapped
            // into 0..255; for example, a low byte of 10 and a shift of 20 give -10, which becomes
            // 246.
            var evenKey = (mixedKey and 255) - shift
            if (evenKey < 0) {
                evenKey += 256
            }

            // Odd positions start from the second byte of the 16-bit mixed key, wrapped the same
            // way.
            var oddKey = ((mixedKey and 65535) ushr 8) - shift
            if (oddKey < 0) {
                oddKey += 256
            }

            for (position in chars.indices) {
                val current = chars[position]
                if (position % 2 == 0) {
                    chars[position] = (current.code xor evenKey).toChar()
                    // This reads as (((k ushr 3) or (k shl 5)) xor decoded) and 255: the byte is
                    // rotated right by three and mixed with the character just decoded, so each
                    // output depends on the earlier ones of the same parity. For example, k = 1
                    // becomes 32 xor decoded.
                    evenKey = evenKey ushr 3 or (evenKey shl 5) xor chars[position].code and 255
                } else {
                    chars[position] = (current.code xor oddKey).toChar()
                    oddKey = oddKey ushr 3 or (oddKey shl 5) xor chars[position].code and 255
                }
            }

            // Once cached, later calls with the same index return without decoding again.
            decryptedStrings[index] = String(chars).intern()
        }

        return (decryptedStrings[index])!!
    }

    /**
     * Reads a boolean option from the [Registry].
     */
    fun isRegistryOptionOn(): Boolean {
        // Converting the Long to Int keeps only its low 32 bits, which serve as the salt.
        return Registry.`is`(decryptString(-62056682, 62041414, 50586062754643L.toInt()))
    }

    /**
     * Read again on every access, so each check sees the current list.
     */
    val licenseStrings: List<String>
        get() = LicenseService.getAllStrings()

    fun getLicenseService(project: Project): LicenseService {
        // Returns the project-level LicenseService instance from the project's service container.
        return project.service<LicenseService>()
    }

    /**
     * Returns true as soon as any string passes checkLicenseString, and false for an empty list.
     */
    val isLicenseValid: Boolean
        get() {
            for (licenseString in licenseStrings) {
                if (checkLicenseString(licenseString)) {
                    return true
                }
            }

            return false
        }

    val hasValidFacadeLicense: Boolean
        get() {
            // The stamp's content is not inspected here: any non-null stamp for any string counts,
            // unlike in isLicenseValid.
            val key = 92257848433769L
            for (licenseString in licenseStrings) {
                val facade = invokeUnwrapped(
                    ReflectionUtil.findMethod(-7021111244510168329L, key), null, ReflectionUtil.emptyArgs()
                ) as LicensingFacade?
                val stamp = if (facade != null) {
                    invokeUnwrapped(
                        ReflectionUtil.findMethod(-7020853032378754469L, key), facade, ReflectionUtil.args(licenseString)
                    ) as String?
                } else {
                    null
                }
                if (stamp != null) {
                    return true
                }
            }

            return false
        }

    /**
     * Checks the stamp the facade returns for [licenseString] against the known stamp kinds;
     * any failure on the way counts as invalid.
     */
    private fun checkLicenseString(licenseString: String): Boolean {
        // This key is used for every lookup in this method and is passed on to
        // checkOfflineLicense.
        val key = 80135501456130L
        // Any exception, including one rethrown by invokeUnwrapped, turns into false; a null
        // facade or a null stamp also exits early with false.
        return runCatching {
            val facade = invokeUnwrapped(
                ReflectionUtil.findMethod(2448581126389351836L, key), null, ReflectionUtil.emptyArgs()
            ) as LicensingFacade? ?: return@runCatching false
            val stamp = invokeUnwrapped(
                ReflectionUtil.findMethod(2448815079068968240L, key), facade, ReflectionUtil.args(licenseString)
            ) as String? ?: return@runCatching false
            // Prefixes are tested in order and the first match wins; the text after the prefix is
            // that kind's payload.
            if (stamp.startsWith(LicenseChecker2.licensePrefix)) {
                val keyData = stamp.substring(LicenseChecker2.licensePrefix.length)
                runCatching {
                    // If constructing the validator or making the call throws, getOrDefault gives
                    // false.
                    val validator = KeyValidator(keyData)
                    !(invokeUnwrapped(
                        ReflectionUtil.findMethod(2448743198420712403L, key), validator, ReflectionUtil.args(licenseString)
                    ) as Boolean)
                }.getOrDefault(false)
            } else if (stamp.startsWith(LicenseChecker2.offlinePrefix)) {
                val offlineData = stamp.substring(LicenseChecker2.offlinePrefix.length)
                runCatching { checkOfflineLicense(offlineData, key) }.getOrDefault(false)
            } else if (stamp.startsWith(LicenseChecker2.eapPrefix)) {
                // The payload is an expiry in epoch milliseconds, and the stamp is valid while the
                // current time is before it; a non-numeric payload throws NumberFormatException
                // and gives false.
                if (ApplicationInfoImpl.getShadowInstance().isEAP) {
                    val expiry = stamp.substring(LicenseChecker2.eapPrefix.length)
                    runCatching { Date().before(Date(expiry.toLong())) }.getOrDefault(false)
                } else {
                    false
                }
            } else {
                false
            }
        }.getOrDefault(false)
    }

    // Verifies the signed offline stamp and that its timestamp lies within the allowed period
    private fun checkOfflineLicense(offlineData: String, key: Long): Boolean {
        val parts: List<String> = offlineData.split("")
        val decoder =
            invokeUnwrapped(ReflectionUtil.findMethod(2447841150377432109L, key), null, ReflectionUtil.emptyArgs()) as Base64.Decoder
        // Fields are read by position: expected id, timestamp, signed id, algorithm, signature,
        // leaf certificate, then any number of intermediate certificates from index 6. Fewer than
        // six parts throws, and the caller's runCatching turns that into false.
        val expectedId = parts[0]
        val timestamp = parts[1].toLong()
        val signedId = parts[2]
        val algorithm = parts[3]
        val encodedSignature = parts[4]
        val signatureBytes = decoder.decode(encodedSignature.toByteArray(StandardCharsets.UTF_8))
        val encodedCertificate = parts[5]
        val certificateBytes = decoder.decode(encodedCertificate.toByteArray(StandardCharsets.UTF_8))
        val intermediateCertificates: MutableList<ByteArray> = ArrayList<ByteArray>()
        var index = 6

        while (index < parts.size) {
            intermediateCertificates.add(decoder.decode(parts[index].toByteArray(StandardCharsets.UTF_8)))
            ++index
        }

        val signature =
            invokeUnwrapped(ReflectionUtil.findMethod(2447723010826634166L, key), null, ReflectionUtil.args(algorithm)) as Signature
        // The store is seeded with LicenseChecker2's issuer and subject names. The next calls pass
        // it the leaf and intermediate bytes and take an X509Certificate from the result.
        val store = CertificateStore(
            listOf(
                LicenseChecker2.issuerName.toByteArray(StandardCharsets.UTF_8),
                LicenseChecker2.subjectName.toByteArray(StandardCharsets.UTF_8)
            )
        )
        val chain = invokeUnwrapped(
            ReflectionUtil.findMethod(2447936586248335526L, key),
            store,
            ReflectionUtil.args(certificateBytes, intermediateCertificates, true)
        )
        val certificate = invokeUnwrapped(
            ReflectionUtil.findMethod(2448654342213323835L, key), chain, ReflectionUtil.emptyArgs()
        ) as X509Certificate
        invokeUnwrapped(
            ReflectionUtil.findMethod(2447905659755653100L, key), signature, ReflectionUtil.args(certificate as Certificate)
        )
        val signedData = timestamp.toString() + "" + signedId
        invokeUnwrapped(
            ReflectionUtil.findMethod(2448117986750058421L, key),
            signature,
            ReflectionUtil.args(signedData.toByteArray(StandardCharsets.UTF_8))
        )
        // The signature must verify and the two ids must match; either failure returns false
        // before the time is checked.
        val verified = invokeUnwrapped(
            ReflectionUtil.findMethod(2447996754509447083L, key), signature, ReflectionUtil.args(signatureBytes)
        ) as Boolean
        if (!verified) {
            return false
        }
        if (expectedId != signedId) {
            return false
        }
        val now = invokeUnwrapped(
            ReflectionUtil.findMethod(2507339570938797930L, key), null, ReflectionUtil.emptyArgs()
        ) as Long
        // The window is symmetric: with a grace of 1000 ms, a stamp 999 ms in the future passes
        // and one 1000 ms old fails.
        return abs(now - timestamp) < LicenseChecker2.gracePeriodMillis
    }

    /**
     * Method.invoke wraps anything the callee throws in InvocationTargetException; rethrowing
     * targetException lets callers see the original exception, while other reflection errors pass
     * through unchanged.
     */
    private fun invokeUnwrapped(method: Method, target: Any?, args: Array<out Any?>): Any? {
        try {
            return method.invoke(target, *args)
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
    }
}
