/*
 * Decides whether the user holds a usable license for a product by reading the confirmation stamp
 * from the platform's LicensingFacade and checking it according to its prefix. A stamp can be a
 * license key checked by KeyValidator, a signed offline entitlement checked against a certificate
 * chain and a time window, or an expiry date that only counts on an early-access build.
 * isServerStampValid applies the same signature and window check to a stamp passed in by a caller.
 * Prefixes, certificate names and action and data identifiers all come from decryptString, which
 * reads a table filled while the object initializes, so the table and its cache must stay declared
 * above the first property that calls it. Every check runs inside runSafely, so an exception
 * yields false instead of propagating.
 */
package com.intellij.cwm.plugin.licensing

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.impl.ApplicationInfoImpl
import com.intellij.ui.LicensingFacade
import com.jetbrains.codeWithMe.licensing.CertificateStore
import com.jetbrains.codeWithMe.licensing.KeyValidator
import java.nio.charset.StandardCharsets.UTF_8
import java.security.Signature
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date
import kotlin.math.abs

object LicenseChecker2 {

  /**
   * decryptString indexes this table by the low byte of an entry's first character and subtracts
   * the value found from both of its starting key bytes.
   */
  private val DECODE_KEYS = intArrayOf(
          0xB5, 0x35, 0x09, 0x52, 0x90, 0x45, 0x07, 0x32, 0x2C, 0xD1, 0x4C, 0x6D, 0xB6, 0xFA, 0x5C, 0xEE,
          0xFD, 0xFE, 0x19, 0x3C, 0xCE, 0xDC, 0x1B, 0x0C, 0x71, 0x53, 0x9B, 0x5F, 0xCD, 0x12, 0x8A, 0xE2,
          0x18, 0x8E, 0x72, 0xFC, 0xDF, 0xC7, 0x96, 0x38, 0x6C, 0x3B, 0xC8, 0x4B, 0x7D, 0xAC, 0x5B, 0x3E,
          0xEA, 0x1F, 0x57, 0xF4, 0xD8, 0x34, 0x50, 0xE1, 0xEF, 0x6E, 0x29, 0x98, 0xB1, 0x36, 0xD4, 0xA2,
          0xB3, 0xE6, 0xC6, 0x47, 0x51, 0x58, 0x6A, 0x7E, 0xB9, 0x25, 0xA5, 0xF1, 0x00, 0xAF, 0xB4, 0x5E,
          0x79, 0xDA, 0x2D, 0xDD, 0xA1, 0x0A, 0x5A, 0xE0, 0x0B, 0x6B, 0x3F, 0x7B, 0x80, 0x05, 0x65, 0x40,
          0x03, 0x22, 0x97, 0xBE, 0x68, 0x48, 0xAB, 0xF3, 0xEC, 0x86, 0x0D, 0xFF, 0x64, 0x88, 0x76, 0x24,
          0x46, 0x33, 0x26, 0x91, 0xA0, 0x93, 0xC1, 0xD2, 0xEB, 0x81, 0x75, 0x3D, 0x43, 0x13, 0xD3, 0xCB,
          0xAD, 0x15, 0x67, 0xDE, 0xA3, 0xD6, 0xCA, 0x39, 0x02, 0xAE, 0x23, 0xF9, 0x1D, 0x73, 0xF2, 0x5D,
          0x62, 0xC9, 0x9A, 0xCC, 0x55, 0xC2, 0x7A, 0xBF, 0xC5, 0xFB, 0x37, 0x28, 0x77, 0x95, 0x4E, 0x01,
          0xA9, 0x60, 0xF0, 0x87, 0x9C, 0x1A, 0x8C, 0x8B, 0x59, 0x70, 0x9D, 0xC4, 0x4A, 0xED, 0xBA, 0x8F,
          0xC0, 0xF6, 0x2B, 0xE5, 0x0E, 0x30, 0x69, 0x4F, 0x1C, 0x99, 0x2A, 0x2E, 0x0F, 0x41, 0xA8, 0xE7,
          0x17, 0x31, 0x9E, 0xA6, 0xD0, 0x06, 0xD5, 0x7C, 0xBB, 0x92, 0xF7, 0x66, 0xBD, 0xBC, 0xB2, 0xA7,
          0xCF, 0xE3, 0x8D, 0x56, 0xE4, 0xE8, 0xB8, 0x21, 0x42, 0x85, 0x3A, 0x61, 0x94, 0xB7, 0xA4, 0x7F,
          0xDB, 0x44, 0x74, 0x20, 0xAA, 0x2F, 0x4D, 0xE9, 0x10, 0x9F, 0x14, 0xD7, 0x11, 0xC3, 0x63, 0xB0,
          0x08, 0x6F, 0xD9, 0x49, 0x27, 0xF5, 0x82, 0x54, 0x89, 0xF8, 0x04, 0x83, 0x84, 0x78, 0x1E,
  )

  /**
   * Cycled by character position (n % 7) and combined with the per-call key while unpacking
   * entries.
   */
  private val UNPACK_MASK = intArrayOf(11, 72, 100, 100, 111, 17, 25)

  // Encrypted strings, unpacked from two packed literals; each entry is prefixed by its length.
  private val ssDecodedTable: Array<String?> = arrayOfNulls<String>(29).also { table ->
    var count = 0
    // The caller passes the length of the first entry, and each later entry's length is the code
    // of the single character just before it. Each character is XORed with key xor UNPACK_MASK[n %
    // 7], and the result goes into the next free slot. With firstLength 11, the first 11
    // characters form the entry and the character at position 11 gives the next length.
    fun unpack(packed: String, firstLength: Int, key: Int) {
      var length = firstLength
      var pos = 0
      while (true) {
        val chars = packed.substring(pos, pos + length).toCharArray()
        var n = 0
        // n restarts at 0 for each entry, so the mask cycle begins afresh per entry.
        do {
          chars[n] = (chars[n].code xor (key xor UNPACK_MASK[n % 7])).toChar()
          n++
        } while (n < chars.size)
        table[count++] = String(chars).intern()
        pos += length
        if (pos >= packed.length) break
        length = packed[pos].code
        pos++
      }
    }
    // count carries over between calls, so entries from the second literal follow those of the
    // first.
    unpack("", 11, 68)
    unpack("", 6, 12)
  }
  /**
   * Same size as the table; a slot stays null until decryptString first asks for it.
   */
  private val decodeCache = arrayOfNulls<String>(29)

  @JvmStatic
  val licenseProductCode: String = decryptString(-702535200 - -14766, 702535200 - 6185, 63551928550816L.toInt())

  @JvmStatic
  val offlineCertIssuer: String = decryptString(-702535200 - -14753, 702535200 - 19124, 63551928550816L.toInt())

  @JvmStatic
  val offlineCertSubject: String = decryptString(-702535200 - -14752, 702535200 - 15808, 63551928550816L.toInt())

  @JvmStatic
  private val millisPerSecond = 1000L

  @JvmStatic
  private val millisPerMinute = 60 * millisPerSecond

  @JvmStatic
  private val millisPerHour = 60 * millisPerMinute

  /**
   * 48 × 3,600,000 = 172,800,000 ms. A stamp's timestamp must lie closer than this to the current
   * clock, in either direction.
   */
  @JvmStatic
  val gracePeriodMillis = 48 * millisPerHour

  @JvmStatic
  val licensePrefix: String = decryptString(-702535200 - -14755, -702535200 - -12083, 63551928550816L.toInt())

  @JvmStatic
  val offlinePrefix: String = decryptString(-702535200 - -14754, 702535200 - 11460, 63551928550816L.toInt())

  @JvmStatic
  val eapPrefix: String = decryptString(-702535200 - -14757, -702535200 - 1462, 63551928550816L.toInt())

  fun hasLicense(productCode: String): Boolean {
    // Only checks that a stamp exists, not that it validates.
    return LicensingFacade.getInstance()?.getConfirmationStamp(productCode) != null
  }

  fun isLicenseValid(productCode: String): Boolean = runSafely {
    // Without a facade or a stamp for this product there is nothing to validate.
    val facade = LicensingFacade.getInstance() ?: return@runSafely false
    val licenseCode = facade.getConfirmationStamp(productCode) ?: return@runSafely false

    // Prefixes are tested in this order, so a stamp matching several takes the first branch that
    // matches.
    when {
      licenseCode.startsWith(licensePrefix) -> {
        isKeyValid(licenseCode.substring(licensePrefix.length), productCode)
      }

      licenseCode.startsWith(offlinePrefix) -> runSafely {
        // Fields by position are id, timestamp, product id, algorithm name, Base64 signature,
        // Base64 leaf certificate, then optional Base64 intermediates. Fewer than six fields
        // throws on indexing, which runSafely turns into false.
        val dataWithSignatures = licenseCode.substring(offlinePrefix.length).split("")
        val decoder = Base64.getDecoder()

        val licenseID = dataWithSignatures[0]
        val timestamp = dataWithSignatures[1].toLong()
        val productId = dataWithSignatures[2]
        val signatureAlgorithm = dataWithSignatures[3]
        val entitlementSignature = decoder.decode(dataWithSignatures[4].toByteArray(UTF_8))
        val encodedCerts = decoder.decode(dataWithSignatures[5].toByteArray(UTF_8))

        // Fields from index 6 on are decoded and appended in order; with exactly six fields the
        // range is empty.
        val encodedIntermediateCerts = mutableListOf<ByteArray>()
        (6..dataWithSignatures.lastIndex).map { i ->
          encodedIntermediateCerts.add(decoder.decode(dataWithSignatures[i].toByteArray(UTF_8)))
        }

        val signature = Signature.getInstance(signatureAlgorithm)

        val certChain = CertificateStore(listOf(offlineCertIssuer.toByteArray(), offlineCertSubject.toByteArray()))
        // true asks for validity at the current date; the chain is built against the two
        // configured certificate names.
        val certificate = certChain.getValidatedCertificate(encodedCerts, encodedIntermediateCerts, true).certificate

        signature.initVerify(certificate)
        // The signed message is the decimal timestamp, the literal shown, then the product id, in
        // UTF-8; changing this order breaks verification.
        signature.update((timestamp.toString() + "" + productId).toByteArray(UTF_8))
        if (!signature.verify(entitlementSignature)) return@runSafely false

        // After a good signature, the id must also equal the product id field and the timestamp
        // must fall inside the window. A stamp 47 hours old passes, while one 49 hours old fails,
        // as does one 49 hours ahead.
        if (licenseID == productId) {
          val currentDate = System.currentTimeMillis()
          return@runSafely abs(currentDate - timestamp) < gracePeriodMillis
        }
        return@runSafely false
      }

      licenseCode.startsWith(eapPrefix) -> {
        // Counts only on an early-access build; the rest of the stamp is read as epoch
        // milliseconds.
        ApplicationInfoImpl.getShadowInstance().isEAP && isNotExpired(licenseCode.substring(eapPrefix.length))
      }

      else -> false
    }
  }

  fun isKeyValid(key: String, productCode: String): Boolean = runSafely {
    KeyValidator(key).isRegistered(productCode)
  }

  /**
   * Strictly before, so at the exact expiry millisecond this is false; a non-numeric string throws
   * and gives false.
   */
  fun isNotExpired(expirationTime: String): Boolean = runSafely { Date().before(Date(expirationTime.toLong())) }

  /**
   * Repeats the offline branch of isLicenseValid on a stamp with no prefix to strip; keep the two
   * in step if the field layout changes.
   */
  fun isServerStampValid(serverStamp: String): Boolean = runSafely {
    val dataWithSignatures = serverStamp.split("")
    val decoder = Base64.getDecoder()

    val serverID = dataWithSignatures[0]
    val timestamp = dataWithSignatures[1].toLong()
    val productId = dataWithSignatures[2]
    val signatureAlgorithm = dataWithSignatures[3]
    val entitlementSignature = decoder.decode(dataWithSignatures[4].toByteArray(UTF_8))
    val encodedCerts = decoder.decode(dataWithSignatures[5].toByteArray(UTF_8))

    val encodedIntermediateCerts = mutableListOf<ByteArray>()
    (6..dataWithSignatures.lastIndex).map { i ->
      encodedIntermediateCerts.add(decoder.decode(dataWithSignatures[i].toByteArray(UTF_8)))
    }

    val signature = Signature.getInstance(signatureAlgorithm)

    val certChain = CertificateStore(listOf(offlineCertIssuer.toByteArray(), offlineCertSubject.toByteArray()))
    val certificate = certChain.getValidatedCertificate(encodedCerts, encodedIntermediateCerts, true).certificate

    signature.initVerify(certificate)
    signature.update((timestamp.toString() + "" + productId).toByteArray(UTF_8))
    val signatureValid = signature.verify(entitlementSignature)
    if (!signatureValid) return@runSafely false

    if (serverID == productId) {
      val currentDate = System.currentTimeMillis()
      abs(currentDate - timestamp) < gracePeriodMillis
    } else {
      false
    }
  }

  /**
   * Same certificate store setup as the stamp checks, but the caller chooses the date check and
   * nothing is wrapped, so errors reach the caller.
   */
  fun createCertificate(
    certBytes: ByteArray,
    intermediateCertsBytes: Collection<ByteArray>,
    checkValidityAtCurrentDate: Boolean
  ): X509Certificate {
    val certChain = CertificateStore(listOf(offlineCertIssuer.toByteArray(), offlineCertSubject.toByteArray()))
    return certChain.getValidatedCertificate(certBytes, intermediateCertsBytes, checkValidityAtCurrentDate).certificate
  }

  /**
   * runCatching catches any Throwable, so callers cannot tell a malformed stamp from one that
   * fails verification.
   */
  fun runSafely(action: () -> Boolean): Boolean = runCatching { action() }.getOrDefault(false)

  fun showNotification(message: String?) {
    // Defers to the UI thread in a non-modal state; without an application instance nothing is
    // shown.
    ApplicationManager.getApplication()?.invokeLater({
      showLicenseAction(licenseProductCode, message)
    }, ModalityState.nonModal())
  }

  private fun showLicenseAction(productCode: String, message: String?) {
    val actionManager = ActionManager.getInstance() ?: return
    // Falls back to a second action id when the first is not registered; if neither exists, the
    // notification is silently skipped.
    val action = actionManager.getAction(decryptString(918407490 - 13135, -918407490 - -10509, 125860640043995L.toInt()))
                 ?: actionManager.getAction(decryptString(918407490 - 13138, 918407490 - 13945, 125860640043995L.toInt()))
                 ?: return
    // The action reads the product code and message from this data context rather than from the
    // presentation.
    val event = AnActionEvent.createFromDataContext("", Presentation(), createDataContext(productCode, message))
    action.actionPerformed(event)
  }

  private fun createDataContext(productCode: String, message: String?): DataContext
    = DataContext { dataId: String -> resolveValue(productCode, message, dataId) }

  /**
   * Identifiers are decrypted on every lookup, but decryptString caches them, so only the first
   * call per slot does the work.
   */
  private fun resolveValue(productCode: String, message: String?, dataId: String): Any? {
    return when (dataId) {
      decryptString(-1856957954, 1856935828, 11886612527058L.toInt()) -> productCode
      decryptString(-1856957955, -1856946711, 11886612527058L.toInt()) -> message
      else -> null
    }
  }

  // Decrypts an entry of the string table on first use and caches the result.
  private fun decryptString(index: Int, key: Int, seed: Int): String {
    // The slot must land in 0..28 or the array access throws.
    val slot = (index xor seed xor 0x2639) and 0xffff
    if (decodeCache[slot] == null) {
      val cs: CharArray = ssDecodedTable[slot]!!.toCharArray()
      // An index past the table's end falls back to 22.
      val key1 = DECODE_KEYS.getOrElse(cs[0].code and 255) { 22 }
      val mixed = key xor seed
      // Each starting byte is a byte of key xor seed minus key1, wrapped into 0..255. For example,
      // a low byte of 10 with key1 of 20 gives 10 − 20 + 256 = 246.
      var iVar1 = (mixed and 255) - key1
      if (iVar1 < 0) {
        iVar1 += 256
      }
      var iVar2 = ((mixed and 0xffff) ushr 8) - key1
      if (iVar2 < 0) {
        iVar2 += 256
      }
      // Even positions use the first key byte and odd positions the second. After each character,
      // its key is rotated right by 3 within 8 bits and XORed with the character just decrypted,
      // so decryption must run left to right.
      for (i2 in cs.indices) {
        if (i2 % 2 == 0) {
          cs[i2] = (cs[i2].code xor iVar1).toChar()
          iVar1 = ((iVar1 ushr 3) or (iVar1 shl 5)) xor cs[i2].code and 255
        } else {
          cs[i2] = (cs[i2].code xor iVar2).toChar()
          iVar2 = ((iVar2 ushr 3) or (iVar2 shl 5)) xor cs[i2].code and 255
        }
      }
      // Written once per slot; interning makes repeated constants share one instance.
      decodeCache[slot] = String(cs).intern()
    }
    return decodeCache[slot]!!
  }
}
