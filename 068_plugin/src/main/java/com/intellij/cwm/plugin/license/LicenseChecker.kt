/*
 * Decides whether the current user holds a usable license by walking the entry identifiers from
 * LicenseService, asking the licensing facade for each entry's stamp and judging that stamp by its
 * prefix. The facade, the stamp lookup and most library steps (decoder, signature, certificate
 * checks, clock) are reached through methods that ReflectionUtil resolves from numeric ids, and
 * invokeUnwrapped calls them. The registry flag name is rebuilt at call time by decodeString from
 * tables that the companion initializer unpacks once. The only mutable state shared between calls
 * is the decoded-string cache.
 */
package com.intellij.cwm.plugin.license

import com.intellij.openapi.application.impl.ApplicationInfoImpl
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.LicensingFacade
import com.jetbrains.codeWithMe.license.CertificateVerifier
import com.jetbrains.codeWithMe.license.LicenseKey
import com.jetbrains.codeWithMe.model.ReflectionUtil
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.security.Signature
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date
import kotlin.math.abs

/**
 * Checks the licenses of the entries provided by [LicenseService] through [LicensingFacade].
 * Library calls are dispatched through [ReflectionUtil].
 */
class LicenseChecker private constructor() {

    /**
     * Tables are filled once when the class loads and are only read afterwards, by decodeString.
     */
    companion object {
        // Key table used by [decodeString], indexed by the first character of an encoded string.
        private val SUBSTITUTION = intArrayOf(140,102,234,193,22,119,170,135,111,26,148,59,129,227,213,163,15,160,52,61,89,25,218,18,250,245,68,228,203,32,16,221,154,116,146,114,222,189,56,98,95,190,209,249,125,145,252,60,238,23,230,153,144,255,45,62,64,139,246,117,175,57,239,157,9,40,121,87,7,174,240,55,28,14,79,142,226,248,202,173,220,247,131,128,109,69,88,12,231,176,172,120,241,104,205,39,47,180,132,51,196,10,80,219,159,224,200,108,66,214,217,242,29,151,21,251,143,207,134,31,78,67,86,212,232,73,43,0,127,149,208,38,11,204,30,233,118,178,97,188,6,46,166,8,183,236,243,162,110,107,223,93,253,235,53,211,19,192,34,50,71,147,49,77,115,20,199,84,103,99,24,63,184,48,41,187,105,81,254,91,75,177,156,123,210,100,244,137,195,74,167,94,237,70,106,85,96,229,2,150,92,186,83,124,197,122,185,3,1,169,138,179,158,164,42,225,165,17,5,133,181,194,101,136,82,216,206,112,72,215,126,58,171,168,65,33,27,36,90,113,37,152,4,201,155,76,13,198,35,191,44,141,54,182,130,161)
        // Per-position keys of the packed string chunks.
        private val CHUNK_KEYS = intArrayOf(17, 122, 100, 51, 39, 120, 17)
        /**
         * Holds the chunks written by unpack, still encoded, at the index that decodeString
         * derives from its arguments.
         */
        private val decodedStrings: Array<String?>
        /**
         * Runs parallel to decodedStrings with the same length of ten, so each entry is decoded at
         * most once and then served from here.
         */
        private val decodedCache: Array<String?>
        init {
            val strings = arrayOfNulls<String>(10)
            // The second call writes from the count this one returns, so its chunks follow the
            // first batch in the array without overwriting it.
            val count = unpack("", 24, 16, strings, 0)
            unpack("", 11, 68, strings, count)
            decodedStrings = strings
            decodedCache = arrayOfNulls(10)
        }

        /** Splits [packed] into length-prefixed chunks, XOR-decodes them with [key] and stores them from [start]. */
        private fun unpack(packed: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
            // The first chunk's length is given by firstLength, and each later length is the char
            // just before that chunk; the returned count is the next free slot in out.
            var count = start
            var length = firstLength
            // Starts at -1 because the increment at the top of the loop must land on 0 for the
            // first chunk and must step past a length char for every later one.
            var index = -1
            while (true) {
                index++
                val chars = packed.substring(index, index + length).toCharArray()
                var pos = 0
                do {
                    // The key changes with position and repeats every seven chars, e.g. key 16 at
                    // pos 1 gives 16 xor 122 = 106.
                    chars[pos] = (chars[pos].code xor (key xor CHUNK_KEYS[pos % 7])).toChar()
                    pos++
                } while (pos < chars.size)
                out[count++] = String(chars).intern()
                index += length
                // After a chunk, index points at the next length char, so unpacking stops when no
                // such char remains.
                if (index >= packed.length) return count
                length = packed[index].code
            }
        }
    }

    private fun decodeString(indexPart: Int, seedPart: Int, key: Int): String {
        // Only the low 16 bits are kept, so the result must fall within the ten slots or the array
        // access throws.
        val index = (indexPart xor key xor -13344) and 0xFFFF
        val cached = decodedCache[index]
        if (cached != null) return cached
        // The !! throws if the initializer left this slot empty.
        val chars = decodedStrings[index]!!.toCharArray()
        // The first encoded char, masked to one byte, picks the table value subtracted from both
        // seed bytes.
        val tableKey = SUBSTITUTION[chars[0].code and 0xFF]
        val seed = seedPart xor key
        // Subtraction wraps into 0..255, e.g. seed byte 10 and table value 140 give -130 + 256 =
        // 126.
        var lo = ((seed and 0xFF) - tableKey).let { if (it < 0) it + 256 else it }
        var hi = (((seed and 0xFFFF) ushr 8) - tableKey).let { if (it < 0) it + 256 else it }
        for (i in chars.indices) {
            // Even and odd positions use separate rolling keys. After each char, its key is
            // rotated right by three bits within a byte and XORed with the decoded char, so each
            // output depends on all earlier chars in the same lane.
            if (i % 2 == 0) { chars[i] = (chars[i].code xor lo).toChar(); lo = (((lo ushr 3) or (lo shl 5)) xor chars[i].code) and 0xFF }
            else { chars[i] = (chars[i].code xor hi).toChar(); hi = (((hi ushr 3) or (hi shl 5)) xor chars[i].code) and 0xFF }
        }
        // Interned so repeated lookups return the same instance as the cached one.
        return String(chars).intern().also { decodedCache[index] = it }
    }

    /** Invokes [method], rethrowing the exception thrown by the invoked code itself. */
    private fun invokeUnwrapped(method: Method, target: Any?, args: Array<out Any?>): Any? =
        try { method.invoke(target, *args) } catch (e: InvocationTargetException) { throw e.targetException }

    /**
     * The key is built by decodeString, and the Long literal keeps only its low 32 bits through
     * toInt.
     */
    fun isRegistryFlagSet(): Boolean = Registry.`is`(decodeString(425453220 - 61079, 425322150 + 47738, 123166351766509L.toInt()))

    fun getLicensedEntries(): List<String> = LicenseService.getEntries()

    /**
     * A project-level service lookup, unlike getLicensedEntries, which reads LicenseService
     * statically.
     */
    fun getLicenseService(project: Project): LicenseService = project.service<LicenseService>()

    /**
     * True as soon as the facade returns any non-null stamp for an entry, without looking at its
     * content. Exceptions from the reflective calls propagate, unlike in isLicenseValid.
     */
    @Throws(Throwable::class)
    fun hasAnyValidLicense(): Boolean {
        val h = 62179458037406L
        // The facade is fetched again for every entry, and a null facade makes that entry count as
        // unlicensed.
        return getLicensedEntries().any { cls ->
            val lf = invokeUnwrapped(ReflectionUtil.resolveMethod(3974074704819472284L, h), null, ReflectionUtil.noArgs()) as LicensingFacade?
            val getEntry = lf?.let { invokeUnwrapped(ReflectionUtil.resolveMethod(3974100493702027181L, h), it, ReflectionUtil.args(cls)) as String? }
            getEntry != null
        }
    }

    /** Returns true if the stamp of any licensed entry passes the check of its format; any failure counts as invalid. */
    fun isLicenseValid(): Boolean {
        // The same h goes to every resolveMethod call here and is passed on to isEntryValid and
        // verifySignedKey.
        val h = 35747081878333L
        return getLicensedEntries().any { userEntityId ->
            try {
                // A null facade or stamp ends the check for this entry only; any moves to the next
                // entry and stops at the first true.
                val facade = invokeUnwrapped(ReflectionUtil.resolveMethod(-394724754914899393L, h), null, ReflectionUtil.noArgs()) as LicensingFacade? ?: return@any false
                val entry = invokeUnwrapped(ReflectionUtil.resolveMethod(-394681408342222322L, h), facade, ReflectionUtil.args(userEntityId)) as String? ?: return@any false
                isEntryValid(userEntityId, entry, h)
            } catch (e: Throwable) { false }
        }
    }

    /** Checks [licenseString], the stamp obtained for [userEntityId], according to its prefix. */
    private fun isEntryValid(userEntityId: String, licenseString: String, h: Long): Boolean {
        // Prefixes are tested in this order, and a stamp that matches none is invalid.
        return when {
            // Key stamp: valid when the key's check of the entry returns false.
            licenseString.startsWith(LicenseFormat.keyPrefix()) -> {
                val keyData = licenseString.substring(LicenseFormat.keyPrefix().length)
                try {
                    val licenseKey = LicenseKey(keyData)
                    !(invokeUnwrapped(ReflectionUtil.resolveMethod(-395181410083911080L, h), licenseKey, ReflectionUtil.args(userEntityId)) as Boolean)
                } catch (e: Throwable) { false }
            }
            // Signed stamp: fields verified with a certificate checked against the built-in roots.
            licenseString.startsWith(LicenseFormat.signedStampPrefix()) -> verifySignedKey(licenseString.substring(LicenseFormat.signedStampPrefix().length), h)
            // EAP stamp: valid on EAP builds until the expiry time stored in the stamp.
            licenseString.startsWith(LicenseFormat.eapPrefix()) -> {
                // Non-EAP builds reject EAP stamps before the expiry is parsed.
                if (!ApplicationInfoImpl.getShadowInstance().isEAP) return false
                val expiry = licenseString.substring(LicenseFormat.eapPrefix().length)
                // The expiry is read as epoch milliseconds, and non-numeric text lands in the
                // catch and yields false.
                try { Date().before(Date(expiry.toLong())) } catch (e: Throwable) { false }
            }
            else -> false
        }
    }

    /**
     * Fields are positional: claimed id, timestamp, signed id, algorithm, Base64 signature, Base64
     * leaf certificate, then any intermediate certificates. Too few fields throws and returns
     * false.
     */
    private fun verifySignedKey(stampData: String, h: Long): Boolean {
        try {
            val parts = stampData.split("")
            val decoder = invokeUnwrapped(ReflectionUtil.resolveMethod(-395072588558397384L, h), null, ReflectionUtil.noArgs()) as Base64.Decoder
            val claimedId = parts[0]; val timestamp = parts[1].toLong(); val signedId = parts[2]; val algorithm = parts[3]
            val signatureBytes = decoder.decode(parts[4].toByteArray())
            val certificateBytes = decoder.decode(parts[5].toByteArray())
            val intermediateCertificates = buildList { for (idx in 6..<parts.size) add(decoder.decode(parts[idx].toByteArray())) }
            val signature = invokeUnwrapped(ReflectionUtil.resolveMethod(-394985473697298770L, h), null, ReflectionUtil.args(algorithm)) as Signature
            // The leaf and intermediates must chain to one of the two root certificates supplied
            // by LicenseFormat.
            val verifier = CertificateVerifier(listOf(LicenseFormat.firstRootCertificate().toByteArray(), LicenseFormat.secondRootCertificate().toByteArray()))
            val verification = invokeUnwrapped(ReflectionUtil.resolveMethod(-394950006884790435L, h), verifier, ReflectionUtil.args(certificateBytes, intermediateCertificates, true))
            val certificate = invokeUnwrapped(ReflectionUtil.resolveMethod(-394333745505196837L, h), verification, ReflectionUtil.noArgs()) as X509Certificate
            invokeUnwrapped(ReflectionUtil.resolveMethod(-394248223237482400L, h), signature, ReflectionUtil.args(certificate))
            // The signed bytes are the decimal timestamp directly followed by the signed id, e.g.
            // 1700 and "abc" give "1700abc".
            val toSign = "$timestamp$signedId"
            invokeUnwrapped(ReflectionUtil.resolveMethod(-394135686844865180L, h), signature, ReflectionUtil.args(toSign.toByteArray()))
            // The signature must verify and the claimed id must match the signed one; if either
            // fails, the result is false.
            if (invokeUnwrapped(ReflectionUtil.resolveMethod(-394087494881196010L, h), signature, ReflectionUtil.args(signatureBytes)) as Boolean && claimedId == signedId) {
                val now = invokeUnwrapped(ReflectionUtil.resolveMethod(-394796958518331769L, h), null, ReflectionUtil.noArgs()) as Long
                // abs accepts stamps dated slightly ahead as well as behind, e.g. a difference of
                // -1000 passes whenever the skew limit exceeds 1000 in the clock's units.
                return abs(now - timestamp) < LicenseFormat.maxTimestampSkew()
            }
            return false
        } catch (e: Throwable) {
            // Any parse, decode, chain or signature failure counts as invalid rather than
            // propagating.
            return false
        }
    }
}
