/*
 * Decides whether the plugin is licensed by reading confirmation stamps from the IDE licensing
 * facade and checking each stamp according to its prefix. `hasActiveLicense` only asks whether any
 * product code has a stamp, while `isLicenseKeyValid` sends each stamp through `checkEntry` and,
 * for signed stamps, `checkSigned`. Both report false without a service key from `CwmConstants`.
 * The companion holds the shared singleton and a string table that is built once at class load and
 * decoded lazily by `decodeString`.
 */
package com.intellij.cwm.plugin.connection

import com.intellij.openapi.application.impl.ApplicationInfoImpl
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.serviceNotFoundError
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.LicensingFacade
import com.jetbrains.codeWithMe.licensing.CertificateChain
import com.jetbrains.codeWithMe.licensing.LicenseCheck
import java.security.Signature
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date
import kotlin.math.abs

/**
 * Instances exist only through the private constructor, so callers share the companion's
 * `INSTANCE`.
 */
class LicenseChecker private constructor() {

    /**
     * Reads a registry flag whose key comes from the string table, so the key is decoded on first
     * access and cached afterwards.
     */
    val isEnabled: Boolean
        get() = Registry.`is`(decodeString(1339097891, -1339106849, -1339107577))

    val productCodes: List<String>
        get() = LicenseService.productCodes()

    /**
     * Throws the platform's service-not-found error when there is no service key or the project
     * has no `LicenseService`, rather than returning null.
     */
    fun getLicenseService(project: Project): LicenseService {
        val manager = project as ComponentManager
        val key = CwmConstants.getServiceKey()
        if (key == null) {
            throw serviceNotFoundError(manager, LicenseService::class.java)
        }

        return try {
            manager.getService(LicenseService::class.java)
                ?: throw serviceNotFoundError(manager, LicenseService::class.java)
        } catch (exception: RuntimeException) {
            // `wrapException` returns its argument, so the caught exception is rethrown as it is.
            throw wrapException(exception)
        }
    }

    /**
     * Only checks that a stamp exists, not that it is valid. If the service key is null, every
     * product code is skipped and the result is false.
     */
    fun hasActiveLicense(): Boolean {
        val serviceKey = CwmConstants.getServiceKey()
        for (code in productCodes) {
            if (serviceKey == null) continue
            val facade = LicensingFacade.getInstance()
            val key: String? = facade?.getConfirmationStamp(code)
            if (key != null) {
                return true
            }
        }
        return false
    }

    /**
     * Returns true at the first product code whose stamp passes `checkEntry`. A missing facade, a
     * missing stamp or any exception counts as false for that code, and the loop moves on to the
     * next one.
     */
    fun isLicenseKeyValid(): Boolean {
        val key = CwmConstants.getServiceKey()
        for (code in productCodes) {
            if (key == null) continue
            val result = runCatching {
                val facade = LicensingFacade.getInstance() ?: return@runCatching false
                val value = facade.getConfirmationStamp(code) ?: return@runCatching false
                checkEntry(value, code)
            }
            if (result.getOrDefault(false)) return true
        }
        return false
    }

    /**
     * The stamp's prefix selects how the rest is checked, and an unknown prefix is rejected.
     * Failures inside each branch are caught here and reported as false.
     */
    private fun checkEntry(value: String, code: String): Boolean {
        if (value.startsWith(LicenseConstants.licenseKeyPrefix)) {
            val data = value.substring(LicenseConstants.licenseKeyPrefix.length)
            return runCatching {
                !LicenseCheck(data).isExpired(code)
            }.getOrDefault(false)
        } else if (value.startsWith(LicenseConstants.signedKeyPrefix)) {
            val data = value.substring(LicenseConstants.signedKeyPrefix.length)
            return runCatching { checkSigned(data) }.getOrDefault(false)
        } else if (value.startsWith(LicenseConstants.expirationKeyPrefix)) {
            val data = value.substring(LicenseConstants.expirationKeyPrefix.length)
            // Expiry-only stamps count only on EAP builds. The rest of the stamp is read as epoch
            // milliseconds, and a non-numeric value gives false.
            return ApplicationInfoImpl.getShadowInstance().isEAP() && runCatching {
                Date().before(Date(data.toLong()))
            }.getOrDefault(false)
        } else {
            return false
        }
    }

    /**
     * Fields are taken by position: version, timestamp, metadata, signature algorithm name,
     * signature, validity bytes, then certificates from index 6 onward. Too few fields or bad
     * Base64 throws, and the caller turns that into false.
     */
    private fun checkSigned(data: String): Boolean {
        val base64Decoder = Base64.getDecoder()

        val arguments = data.split("")
        val version = arguments[0]
        val timestamp = arguments[1].toLong()
        val metadata = arguments[2]
        val licenseName = arguments[3]
        val signatureBytes = base64Decoder.decode(arguments[4].toByteArray())
        val validUntilBytes = base64Decoder.decode(arguments[5].toByteArray())

        val certBytes = mutableListOf<ByteArray>()
        for (index in 6 until arguments.size) {
            certBytes.add(base64Decoder.decode(arguments[index].toByteArray()))
        }

        // Prepare signature object
        val sigVerify = Signature.getInstance(licenseName)
        // The first certificate from `CertificateChain`, built from the given certificates and the
        // two aliases, supplies the public key that the signature is verified against.
        val x509Certificate: X509Certificate = CertificateChain(
            listOf(LicenseConstants.signerAlias.toByteArray(), LicenseConstants.certAlias.toByteArray())
        )
            .first(validUntilBytes, certBytes, true)
            .certificate
        sigVerify.initVerify(x509Certificate)
        // The signed payload is the timestamp's decimal text joined directly to the metadata.
        val signedString = timestamp.toString() + "" + metadata
        sigVerify.update(signedString.toByteArray())
        val signValid = sigVerify.verify(signatureBytes)

        // Check date
        val currentTime = System.currentTimeMillis()
        // The timestamp may lie before or after the current time. For example, a stamp 1000 ms old
        // or 1000 ms ahead both give a difference of 1000, which passes only if that is under the
        // tolerance.
        val differenceTime = abs(currentTime - timestamp)
        val isDateValid = differenceTime < LicenseConstants.timestampTolerance

        // All three checks must hold, including the version field being equal to the metadata
        // field.
        return signValid && version == metadata && isDateValid
    }

    companion object {
        val INSTANCE = LicenseChecker()

        private val MASKS = intArrayOf(61, 123, 118, 35, 41, 77, 59)
        private val OFFSETS = intArrayOf(59, 95, 162, 69, 212, 174, 109, 24, 213, 126, 215, 71, 188, 37, 163, 76, 232, 46, 180, 184, 63, 128, 179, 116, 147, 88, 170, 98, 171, 92, 245, 123, 66, 140, 34, 120, 195, 90, 105, 13, 151, 138, 20, 58, 30, 225, 79, 8, 198, 14, 32, 73, 132, 67, 137, 251, 86, 149, 187, 18, 156, 233, 41, 217, 210, 242, 106, 17, 119, 47, 202, 40, 6, 104, 54, 35, 167, 244, 75, 189, 84, 52, 15, 185, 133, 218, 23, 191, 226, 243, 103, 81, 57, 4, 176, 60, 135, 197, 168, 146, 110, 122, 175, 53, 211, 118, 115, 125, 229, 203, 21, 182, 97, 127, 94, 78, 16, 74, 0, 5, 152, 145, 36, 99, 2, 7, 160, 252, 107, 102, 83, 124, 68, 108, 42, 64, 220, 250, 139, 131, 49, 85, 164, 11, 194, 205, 231, 55, 161, 38, 27, 10, 157, 207, 166, 117, 65, 158, 172, 186, 148, 230, 153, 89, 239, 28, 113, 165, 190, 91, 129, 192, 178, 130, 248, 25, 181, 235, 61, 224, 29, 1, 222, 62, 101, 155, 12, 87, 50, 22, 201, 45, 114, 234, 43, 77, 254, 204, 19, 56, 255, 82, 214, 177, 9, 44, 48, 100, 206, 219, 173, 193, 72, 33, 253, 143, 209, 246, 236, 216, 223, 96, 183, 121, 112, 142, 134, 199, 196, 227, 144, 93, 221, 238, 150, 3, 237, 111, 208, 200, 51, 154, 247, 39, 159, 228, 240, 80, 70, 141, 31, 169, 136, 249, 241)
        /**
         * Holds the table built by `init`; `decodeString` decodes entries from it into
         * `decodeCache` on demand.
         */
        private val decodedStrings: Array<String?>
        private val decodeCache: Array<String?>

        /**
         * Builds the string table by walking chunks. Each character is XORed with `decryptState
         * xor MASKS[i % 7]`, and each finished chunk fills the next slot.
         */
        init {
            val strings = arrayOfNulls<String>(10)
            var decryptKey = 0
            var encoded = ""
            var totalLength = encoded.length
            var keyLength = 24
            var offset = -1
            var decryptState = 13
            var secondPart = false
            while (true) {
                offset++
                val chunk = encoded.substring(offset, offset + keyLength)
                val decodedBytes = chunk.toCharArray()
                var i = 0
                // the first character is always decoded, the rest while any remain
                do {
                    val decryptionIndex = decryptState xor MASKS[i % MASKS.size]
                    decodedBytes[i] = (decodedBytes[i].code xor decryptionIndex).toChar()
                    i++
                } while (i < decodedBytes.size)
                strings[decryptKey++] = String(decodedBytes).intern()
                offset += keyLength
                // While text remains, the loop reads the next chunk. Once the first table ends,
                // the loop switches once to the second one, and it stops when the second one ends.
                if (offset < totalLength) {
                    // the character after a chunk holds the length of the next one
                    keyLength = encoded[offset].code
                    continue
                }
                if (secondPart) break
                // second table with its own first chunk length and key
                encoded = ""
                totalLength = encoded.length
                keyLength = 11
                offset = -1
                decryptState = 103
                secondPart = true
            }
            decodedStrings = strings
            decodeCache = arrayOfNulls(10)
        }

        // Decodes an entry of the string table once and caches it
        private fun decodeString(destination: Int, offset: Int, key: Int): String {
            // The three arguments fold into a 16-bit slot index, so the same argument triple
            // always maps to the same cached entry.
            val arrayIndex = (key xor destination xor 0xFFFFD424.toInt()) and 0xFFFF
            if (decodeCache[arrayIndex] == null) {
                val encodedData = decodedStrings[arrayIndex]!!
                    .toCharArray()
                val először = encodedData[0]
                    .code

                // The stored string's first character picks `k4` from `OFFSETS`, and that value is
                // subtracted from both seeds.
                val k4 = OFFSETS.getOrElse(először and 0xFF) { 26 }

                val midKey = key xor offset

                // Each seed is a byte of `key xor offset` minus `k4`, wrapped into 0..255. For
                // example, a low byte of 10 with `k4` = 59 gives -49, which becomes 207.
                var seedLow = ((midKey shr 0) and 255) - k4
                if (seedLow < 0) seedLow += 256

                var seedHigh = (((midKey and 65535) ushr 8)) - k4
                if (seedHigh < 0) seedHigh += 256

                // Even positions use `seedLow` and odd positions use `seedHigh`. After each
                // character, its seed is rotated right by 3 within 8 bits and XORed with the
                // decoded character, so each result depends on the earlier characters of the same
                // parity. For example, a seed of 1 rotates to 32.
                for (index in encodedData.indices) {
                    if (index % 2 == 0) {
                        encodedData[index] = (encodedData[index].code xor seedLow).toChar()

                        seedLow = (((seedLow ushr 3) or (seedLow shl 5)) xor encodedData[index]
                            .code) and 255
                    } else {
                        encodedData[index] = (encodedData[index].code xor seedHigh).toChar()

                        seedHigh = (((seedHigh ushr 3) or (seedHigh shl 5)) xor encodedData[index]
                            .code) and 255
                    }
                }
                // Caching means each slot is decoded at most once, and later calls return the same
                // interned string.
                decodeCache[arrayIndex] = String(encodedData)
                    .intern()
            }
            return decodeCache[arrayIndex]!!
        }

        // Returns the given exception unchanged
        private fun wrapException(throwable: Throwable): Throwable = throwable
    }
}
