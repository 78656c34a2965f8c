package com.intellij.cwm.plugin.licensing

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.impl.ApplicationInfoImpl
import com.intellij.ui.LicensingFacade
import com.jetbrains.codeWithMe.licensing.CertificateFactoryWrapper
import com.jetbrains.codeWithMe.licensing.LicenseKeyMatcher
import java.security.Signature
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date
import kotlin.math.abs

@Suppress("SpellCheckingInspection")
object LicenseVerifier {

    // Substitution table for the second decoding stage of string constants
    private val KEY_TABLE: IntArray = intArrayOf(
        0x03, 0x06, 0x91, 0x5A, 0x11, 0x4D, 0xEE, 0x62, 0x3A, 0x19, 0xAD, 0x5E, 0x97, 0xDE, 0x33, 0x84,
        0xF4, 0xF8, 0x49, 0xDC, 0x0D, 0xAB, 0x43, 0x15, 0x52, 0xC7, 0xFE, 0x9F, 0x9C, 0x58, 0xCE, 0xB6,
        0xA7, 0x29, 0x7F, 0xD7, 0xAF, 0x80, 0x5C, 0xB3, 0xBF, 0x77, 0x34, 0x53, 0x96, 0xF0, 0xA2, 0x4B,
        0xFA, 0x02, 0xF6, 0x1A, 0xA3, 0xA0, 0x08, 0x9B, 0x78, 0xAA, 0x65, 0x37, 0xB1, 0x21, 0x90, 0xE9,
        0x4A, 0xD2, 0x9D, 0x18, 0x0E, 0xFC, 0xBE, 0x61, 0xB8, 0x26, 0x86, 0x71, 0x89, 0x35, 0x7A, 0xA9,
        0x16, 0xD8, 0x8C, 0x55, 0xB9, 0x40, 0xE7, 0x63, 0xE5, 0xAC, 0x6C, 0x9A, 0x07, 0x38, 0x68, 0x24,
        0xCD, 0xB0, 0xA6, 0x1B, 0x51, 0xD9, 0xDD, 0x28, 0xD3, 0xDA, 0xC5, 0x8F, 0x99, 0xB2, 0xAE, 0x36,
        0x94, 0x27, 0x6E, 0x7B, 0x74, 0xE3, 0x46, 0x25, 0x7E, 0x98, 0x54, 0x0A, 0x60, 0x76, 0x4C, 0x57,
        0x70, 0xCC, 0x88, 0xCB, 0xE4, 0xE6, 0xD0, 0x8B, 0xE2, 0x2D, 0xF5, 0x6B, 0x05, 0xC2, 0x56, 0x13,
        0xED, 0x42, 0x2F, 0xD6, 0xD4, 0xEC, 0x1C, 0xF1, 0xCF, 0xFB, 0x72, 0x64, 0x9E, 0xA4, 0xDF, 0xE8,
        0x95, 0x1F, 0x5F, 0xEA, 0x66, 0x45, 0xBB, 0xE1, 0x2B, 0x3C, 0x2E, 0x47, 0xA5, 0x41, 0x31, 0x6D,
        0x75, 0x10, 0x20, 0x0B, 0xB5, 0xC8, 0x23, 0x73, 0x32, 0x12, 0x87, 0xC0, 0x44, 0x7C, 0xC4, 0xF3,
        0x59, 0xA8, 0x5B, 0x92, 0xBD, 0xF2, 0x69, 0x5D, 0xF9, 0x39, 0xDB, 0x3F, 0x1D, 0xC6, 0x22, 0x01,
        0xC1, 0x8D, 0x48, 0x6F, 0x85, 0x4E, 0x67, 0x17, 0xD5, 0xEB, 0xFD, 0xB4, 0x3B, 0xFF, 0x81, 0xCA,
        0x83, 0x79, 0x82, 0x8E, 0x6A, 0xE0, 0x0F, 0xF7, 0xA1, 0x3D, 0x14, 0xBC, 0xEF, 0x0C, 0x4F, 0xBA,
        0xB7, 0x04, 0x8A, 0xD1, 0x1E, 0x2A, 0x09, 0x2C, 0x00, 0xC9, 0x3E, 0x7D, 0x93, 0x30, 0xC3, 0x50
    )

    private val ENCRYPTED_STRINGS: Array<String?> = unpackStrings()
    private val STRING_CACHE = arrayOfNulls<String>(29)

    private val PRODUCT_CODE = decodeString(-917490 - 16350, (-917490 * -1) + 17488, 1005023290634L.toInt())

    private val SIGNING_KEY = decodeString(-917490 - 16335, -917490 - 27183, 1005023290634L.toInt())

    private val SIGNER_NAME = decodeString(-917490 - 16336, -917490 - 20390, 1005023290634L.toInt())

    private const val MILLIS_PER_SECOND: Long = 1000
    private val MILLIS_PER_MINUTE = 60 * MILLIS_PER_SECOND
    private val MILLIS_PER_HOUR = 60 * MILLIS_PER_MINUTE
    private val GRACE_PERIOD_MILLIS = 48 * MILLIS_PER_HOUR

    private val KEY_PREFIX = decodeString(-917490 - 16337, (-917490 * -1) + 29060, 1005023290634L.toInt())
    private val LEGACY_PREFIX = decodeString(-917490 - 16338, (-917490 * -1) + 28442, 1005023290634L.toInt())
    private val TRIAL_PREFIX = decodeString(-917490 - 16339, (-917490 * -1) + 4764, 1005023290634L.toInt())

    @JvmStatic
    fun getProductCode(): String = PRODUCT_CODE
    @JvmStatic
    fun getSigningKey(): String = SIGNING_KEY
    @JvmStatic
    fun getSignerName(): String = SIGNER_NAME
    @JvmStatic
    fun getGracePeriodMillis(): Long = GRACE_PERIOD_MILLIS
    @JvmStatic
    fun getKeyPrefix(): String = KEY_PREFIX
    @JvmStatic
    fun getLegacyPrefix(): String = LEGACY_PREFIX
    @JvmStatic
    fun getTrialPrefix(): String = TRIAL_PREFIX

    fun isProductLicensed(productCode: String): Boolean {
        val licensingFacade = LicensingFacade.getInstance() ?: return false
        val confirmationStamp = licensingFacade.getConfirmationStamp(productCode)
        return confirmationStamp != null
    }

    fun validateProductCode(productCode: String): Boolean {
        return runCatching {
            val licensingFacade = LicensingFacade.getInstance() ?: return@runCatching false

            val stamp = licensingFacade.getConfirmationStamp(productCode)
                ?: return@runCatching false

            if (stamp.startsWith(KEY_PREFIX)) {
                val keyData = stamp.substring(KEY_PREFIX.length)
                val matcher = LicenseKeyMatcher(keyData)
                !matcher.matches(productCode)
            } else if (stamp.startsWith(LEGACY_PREFIX)) {
                val data = stamp.substring(LEGACY_PREFIX.length).split("")
                val decoder = Base64.getDecoder()

                val firstSignedText = data[0]
                val timestamp = data[1].toLong()
                val secondSignedText = data[2]
                val signatureAlgo = data[3]
                val signature = decoder.decode(data[4].toByteArray())

                val encodedPrimaryCert = data[5]
                val primaryCert = decoder.decode(encodedPrimaryCert.toByteArray())

                val intermediates = mutableListOf<ByteArray>()
                for (i in 6 until data.size) {
                    intermediates.add(decoder.decode(data[i].toByteArray()))
                }

                val sig = Signature.getInstance(signatureAlgo)
                val factory = CertificateFactoryWrapper(listOf(getSigningKey().toByteArray(), getSignerName().toByteArray()))
                val certPath = factory.generateCertPath(primaryCert, intermediates, true)
                val cert = certPath.certificate
                sig.initVerify(cert)

                val builder = StringBuilder()
                builder.append(timestamp)
                builder.append(secondSignedText)

                sig.update(builder.toString().toByteArray())
                val verification = sig.verify(signature)

                if (verification && firstSignedText == secondSignedText) {
                    val isVerified = abs(System.currentTimeMillis() - timestamp) < getGracePeriodMillis()
                    isVerified
                } else {
                    false
                }
            } else if (stamp.startsWith(TRIAL_PREFIX)) {
                if (!ApplicationInfoImpl.getShadowInstance().isEAP) {
                    return@runCatching false
                } else {
                    val dateString = stamp.substring(TRIAL_PREFIX.length)
                    val trialEndDate = Date(dateString.toLong())
                    return@runCatching Date().before(trialEndDate)
                }
            } else {
                return@runCatching false
            }
        }.getOrDefault(false)
    }

    fun validateKeyForProduct(key: String, productCode: String): Boolean {
        return runCatching {
            val matcher = LicenseKeyMatcher(key)
            !matcher.matches(productCode)
        }.getOrDefault(false)
    }

    fun isNotExpired(expirationTime: String): Boolean {
        return runCatching {
            val expiryDate = Date(expirationTime.toLong())
            Date().before(expiryDate)
        }.getOrElse {
            false
        }
    }

    fun verifyServerStamp(serverStamp: String): Boolean {
        return runCatching {
            val data = serverStamp.split("")
            val decoder = Base64.getDecoder()

            val firstSignedText = data[0]
            val timestamp = data[1].toLong()
            val secondSignedText = data[2]
            val signatureAlgo = data[3]
            val signature = decoder.decode(data[4].toByteArray())

            val encodedPrimaryCert = data[5]
            val primaryCert = decoder.decode(encodedPrimaryCert.toByteArray())

            val intermediates = mutableListOf<ByteArray>()
            for (i in 6 until data.size) {
                intermediates.add(decoder.decode(data[i].toByteArray()))
            }

            val sig = Signature.getInstance(signatureAlgo)
            val factory = CertificateFactoryWrapper(listOf(getSigningKey().toByteArray(), getSignerName().toByteArray()))
            val certPath = factory.generateCertPath(primaryCert, intermediates, true)
            val cert = certPath.certificate
            sig.initVerify(cert)

            val builder = StringBuilder()
            builder.append(timestamp)
            builder.append(secondSignedText)

            sig.update(builder.toString().toByteArray())
            val verification = sig.verify(signature)

            if (verification && firstSignedText == secondSignedText) {
                val isVerified = abs(System.currentTimeMillis() - timestamp) < getGracePeriodMillis()
                isVerified
            } else {
                false
            }
        }.getOrElse { false }
    }

    fun buildCertificate(
        certBytes: ByteArray,
        intermediateCertsBytes: Collection<ByteArray>,
        checkValidityAtCurrentDate: Boolean,
    ): X509Certificate {
        val factory = CertificateFactoryWrapper(listOf(getSigningKey().toByteArray(), getSignerName().toByteArray()))
        val certPath = factory.generateCertPath(certBytes, intermediateCertsBytes, checkValidityAtCurrentDate)
        return certPath.certificate
    }

    fun showMessage(message: String?) {
        val application = ApplicationManager.getApplication() ?: return
        application.invokeLater(Runnable { invokeProductAction(message) }, ModalityState.nonModal())
    }

    fun runSafely(action: () -> Boolean): Boolean {
        return runCatching { action() }.getOrDefault(false)
    }

    private fun invokeActionById(productCode: String, message: String?) {
        val actionManager = ActionManager.getInstance() ?: return
        val action = actionManager.getAction(decodeString(-1725798690 - 13529, 1725798690 - 1473, 18023408572217L.toInt()))
            ?: actionManager.getAction(decodeString(-1725798690 - 13528, 1725798690 + 5484, 18023408572217L.toInt()))
        if (action == null) return
        val event = AnActionEvent.createFromDataContext(
            "",
            Presentation(),
            createDataContext(productCode, message)
        )
        action.actionPerformed(event)
    }

    private fun createDataContext(productCode: String, message: String?): DataContext {
        return DataContext { givenDataKey -> selectValue(productCode, message, givenDataKey) }
    }

    private fun invokeProductAction(message: String?) {
        invokeActionById(PRODUCT_CODE, message)
    }

    private fun selectValue(productCode: String?, message: String?, key: String): String? {
        return when (key) {
            decodeString(-24903300 - -(-13148), -24903300 - -(-20303), 70922819824411L.toInt()) -> message
            decodeString(-24903300 - -(-13145), 24903300 - (-5877), 70922819824411L.toInt()) -> productCode
            else -> null
        }
    }

    // First decoding stage: splits the packed data into length-prefixed segments and unmasks each one
    private fun unpackStrings(): Array<String?> {
        val masks = intArrayOf(2, 117, 64, 78, 101, 45, 62)
        val result = arrayOfNulls<String>(29)
        var count = 0
        var data = ""
        var length = data.length
        var segmentLength = 11
        var position = -1
        var mask = 18
        var secondPart = false
        while (true) {
            position++
            val chars = data.substring(position, position + segmentLength).toCharArray()
            var j = 0
            do {
                chars[j] = (chars[j].code xor (mask xor masks[j % 7])).toChar()
                j++
            } while (j < chars.size)
            result[count++] = String(chars).intern()
            position += segmentLength
            if (position < length) {
                segmentLength = data[position].code
                continue
            }
            if (secondPart) break
            data = ""
            length = data.length
            segmentLength = 6
            position = -1
            mask = 97
            secondPart = true
        }
        return result
    }

    // Second decoding stage: decodes and caches one string constant on first use
    private fun decodeString(indexSalt: Int, charSalt: Int, seed: Int): String {
        val key = (indexSalt xor seed xor 0xffffa52d.toInt()) and 0xffff
        val encrypted = ENCRYPTED_STRINGS[key]!!
        val cached = STRING_CACHE[key]
        if (cached != null) return cached

        val chars = encrypted.toCharArray()
        var index = KEY_TABLE[chars[0].code and 0xff]
        var keyIdx = (charSalt xor seed and 0xff) - index
        if (keyIdx < 0) keyIdx += 256
        var keyIdx2 = ((charSalt xor seed and 0xffff) ushr 8) - index
        if (keyIdx2 < 0) keyIdx2 += 256
        for (i in chars.indices) {
            val ch = chars[i]
            if (i % 2 == 0) {
                chars[i] = (ch.code.toInt() xor keyIdx).toChar()
                val rotated = keyIdx ushr 3 or (keyIdx shl 5)
                keyIdx = rotated xor chars[i].code.toInt() and 0xff
            } else {
                chars[i] = (ch.code.toInt() xor keyIdx2).toChar()
                val rotated = keyIdx2 ushr 3 or (keyIdx2 shl 5)
                keyIdx2 = rotated xor chars[i].code.toInt() and 0xff
            }
        }
        val result = String(chars).intern()
        STRING_CACHE[key] = result
        return result
    }
}
