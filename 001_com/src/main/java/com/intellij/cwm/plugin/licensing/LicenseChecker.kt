/*
 * Decides whether any plugin id from ProjectLicenseService has a license stamp, and whether at
 * least one stamp is valid, reading stamps through LicensingFacade. isLicenseValid tries each id
 * in order and stops at the first stamp that passes. A stamp can pass as a key token, as a signed
 * server stamp checked against two bundled root certificates, or, on EAP builds only, as an
 * evaluation expiry time. Any failure, thrown or returned, counts as false. Strings it needs at
 * runtime come in two steps: unpackStrings fills encodedStrings at init, and decryptString decodes
 * one entry on demand and caches it in decodedStrings.
 */
package com.intellij.cwm.plugin.licensing

import com.intellij.openapi.application.impl.ApplicationInfoImpl
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.LicensingFacade
import com.jetbrains.codeWithMe.licensing.CertificateChain
import com.jetbrains.codeWithMe.licensing.LicenseToken
import java.nio.charset.StandardCharsets
import java.security.Signature
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date
import kotlin.math.abs

object LicenseChecker {
  
  // XOR mask for string obfuscation
  private val maskTable = intArrayOf(0x53, 0x2F, 0x03, 0x4B, 0x0C, 0x6D, 0x54)
  
  // Obfuscated string storage
  private val encodedStrings: Array<String?> = arrayOfNulls(10)
  
  // Decrypted string storage
  private val decodedStrings: Array<String?> = arrayOfNulls(10)
  
  init {
    val count = unpackStrings("", 0x18, 90, 0)
    unpackStrings("", 0x0B, 63, count)
  }
  
  // Splits a blob of length-prefixed chunks into encodedStrings, starting at index start
  private fun unpackStrings(blob: String, firstLength: Int, key: Int, start: Int): Int {
    // Returns the index after the last stored entry, so init can pass the first call's result as
    // start and keep the second set from overwriting the first.
    var count = start
    var length = firstLength
    var pos = 0
    while (true) {
      val chars = blob.substring(pos, pos + length).toCharArray()
      for (j in chars.indices) {
        // The mask cycles every seven characters, and key is folded into every entry of the mask.
        chars[j] = (chars[j].code xor (key xor maskTable[j % 7])).toChar()
      }
      encodedStrings[count++] = String(chars).intern()
      pos += length
      if (pos >= blob.length) {
        return count
      }
      // After each chunk, one character of the blob holds the next chunk's length, and that
      // character is skipped.
      length = blob[pos].code
      pos++
    }
  }
  
  // Substitution S-box for decryption
  private val sbox = intArrayOf(
    0x3B, 0x21, 0x3F, 0xD4, 0x25, 0x52, 0x13, 0xCB, 0xB4, 0x2E, 0x0B, 0xD8, 0xF3, 0xA5, 0x64, 0x1E,
    0xE8, 0x69, 0x5A, 0xEB, 0x10, 0x46, 0x0E, 0x2F, 0x56, 0x2A, 0x2D, 0xC6, 0x55, 0x31, 0x22, 0x27,
    0x59, 0x30, 0x8A, 0x6D, 0x84, 0x3E, 0x34, 0x71, 0x16, 0x7F, 0x5F, 0xC8, 0x04, 0xDF, 0x02, 0xB7,
    0xBA, 0xDD, 0x79, 0x66, 0x7C, 0x4F, 0xB0, 0xB3, 0x45, 0xA3, 0x74, 0xC1, 0x98, 0xA7, 0x9D, 0xB2,
    0x94, 0x9E, 0x39, 0x76, 0xB1, 0x7B, 0x3A, 0xBD, 0x03, 0x4B, 0x68, 0x60, 0xAA, 0xC0, 0x29, 0xA8,
    0xF8, 0x1B, 0xD5, 0x11, 0xD6, 0x93, 0xD0, 0x50, 0x26, 0xB5, 0x1A, 0x5D, 0x6A, 0x54, 0x20, 0xE0,
    0x09, 0xC2, 0xFB, 0x72, 0x85, 0xF9, 0x82, 0xBE, 0x70, 0xC7, 0x1D, 0x17, 0x3D, 0xF6, 0x5E, 0xDA,
    0x78, 0xA1, 0x15, 0x73, 0xA9, 0xF2, 0x61, 0xE9, 0x36, 0xE1, 0xE5, 0x0A, 0x19, 0xFA, 0x53, 0xB8,
    0x9B, 0x83, 0x6B, 0xC4, 0x0F, 0x0D, 0x87, 0x57, 0x28, 0xBF, 0x12, 0xCC, 0x44, 0x08, 0xC3, 0xCA,
    0x51, 0xE2, 0xBB, 0x1C, 0x89, 0x4D, 0x91, 0x00, 0xEA, 0x9F, 0x6F, 0xE4, 0xBC, 0x24, 0x18, 0x23,
    0x32, 0xEF, 0xB6, 0x3C, 0x0C, 0xAC, 0x90, 0xDB, 0xFC, 0x4C, 0x65, 0xA0, 0x8E, 0x81, 0xD1, 0x42,
    0x35, 0x77, 0x99, 0xCD, 0x49, 0x38, 0xCF, 0xC9, 0xF5, 0x9C, 0x97, 0x43, 0xDE, 0xF4, 0x7E, 0xE7,
    0x58, 0x14, 0xDC, 0xFE, 0x80, 0x6E, 0x9A, 0x01, 0xE6, 0x86, 0x67, 0x1F, 0xAD, 0xAE, 0xC5, 0x7A,
    0x92, 0xAF, 0x5C, 0xFD, 0xAB, 0xEC, 0xA4, 0x96, 0xE3, 0x75, 0x5B, 0xD9, 0x7D, 0xB9, 0xA6, 0x62,
    0x6C, 0x4A, 0x33, 0x41, 0x47, 0xD2, 0xF1, 0xED, 0x95, 0xFF, 0xA2, 0x40, 0xD7, 0x8D, 0x06, 0x8B,
    0x8C, 0xD3, 0x88, 0x48, 0x2B, 0xEE, 0xF7, 0x4E, 0x05, 0x2C, 0x8F, 0x07, 0xF0, 0x37, 0xCE, 0x63
  )
  
  private fun decryptString(key1: Int, key2: Int, key3: Int): String {
    // The slot index is key1 xor key3 xor 0x2E06 cut to 16 bits, and it must fall within the ten
    // array slots.
    val idx = (key1 xor key3 xor 0x2E06) and 0xFFFF
    
    // Each slot is decoded at most once, and later calls return the cached interned string.
    if (decodedStrings[idx] == null) {
      val encoded = encodedStrings[idx]!!.toCharArray()
      val k0 = encoded[0].code and 0xFF
      // The first encoded character picks an S-box value that offsets both starting keys, and a
      // value of 0xFF skips the table and uses 0x63.
      val sboxVal = if (k0 < 0xFF) sbox[k0] else 0x63
      
      // Calculate initial decryption keys
      val temp1 = key2 xor key3
      // The low byte of key2 xor key3 minus the S-box value, wrapped into 0..255, seeds the key
      // for even positions. For example, 0x10 minus 0x20 gives -0x10 + 0x100 = 0xF0.
      var k1 = ((temp1 and 0xFF) - sboxVal).let { if (it < 0) it + 0x100 else it }
      
      // The high byte of the same 16 bits seeds the key for odd positions in the same way.
      val temp2 = (temp1 and 0xFFFF) ushr 0x08
      var k2 = (temp2 - sboxVal).let { if (it < 0) it + 0x100 else it }
      
      for (i in encoded.indices) {
        if (i % 2 == 0) {
          encoded[i] = (encoded[i].code xor k1).toChar()
          // Each key is rotated right by three bits within a byte and mixed with the character
          // just decoded. Every output therefore depends on all earlier characters of the same
          // parity, so decoding must run left to right.
          k1 = ((k1 ushr 0x03 or (k1 shl 0x05)) xor encoded[i].code) and 0xFF
        } else {
          encoded[i] = (encoded[i].code xor k2).toChar()
          k2 = ((k2 ushr 0x03 or (k2 shl 0x05)) xor encoded[i].code) and 0xFF
        }
      }
      
      decodedStrings[idx] = String(encoded).intern()
    }
    
    return decodedStrings[idx]!!
  }
  
  fun isFeatureEnabled(): Boolean {
    // Reads a boolean Registry flag whose key name is produced by decryptString.
    return Registry.`is`(decryptString(-521444506, 521448682, -521450144))
  }
  
  fun getLicensedPluginIds(): List<String> {
    return ProjectLicenseService.getLicensedPluginIds()
  }
  
  fun getLicenseService(project: Project): ProjectLicenseService {
    return project.service<ProjectLicenseService>()
  }
  
  /**
   * Only checks that some id has a stamp at all, without validating it. A null LicensingFacade
   * instance or an empty id list gives false.
   */
  fun hasAnyLicense(): Boolean {
    val pluginIds = getLicensedPluginIds()
    
    for (pluginId in pluginIds) {
      val data = LicensingFacade.getInstance()?.getConfirmationStamp(pluginId)
      if (data != null) {
        return true
      }
    }
    return false
  }
  
  fun isLicenseValid(): Boolean {
    val pluginIds = getLicensedPluginIds()
    
    for (pluginId in pluginIds) {
      // The outer runCatching turns any exception for this id into false, and the loop goes on to
      // the next id.
      val valid = runCatching {
        val data = LicensingFacade.getInstance()?.getConfirmationStamp(pluginId) ?: return@runCatching false
        when {
          data.startsWith(LicenseConstants.keyPrefix) -> {
            val key = data.substring(LicenseConstants.keyPrefix.length)
            // A key stamp passes when LicenseToken does not report itself invalid for this plugin
            // id.
            runCatching { !LicenseToken(key).isInvalid(pluginId) }.getOrElse { false }
          }
          data.startsWith(LicenseConstants.stampPrefix) -> {
            val serverStamp = data.substring(LicenseConstants.stampPrefix.length)
            runCatching {
              val parts = serverStamp.split("")
              val decoder = Base64.getDecoder()
              // Fields in order are the expected id, the timestamp in milliseconds, the id, the
              // signature algorithm name, the Base64 signature, the Base64 leaf certificate, and
              // then any intermediate certificates.
              val expectedMachineId = parts[0]
              val timeStamp = parts[1].toLong()
              val machineId = parts[2]
              val signatureType = parts[3]
              val signatureBytes = decoder.decode(parts[4].toByteArray(StandardCharsets.UTF_8))
              val certBytes = decoder.decode(parts[5].toByteArray(StandardCharsets.UTF_8))
              val intermediateCertificates = ArrayList<ByteArray>()
              for (i in 6 until parts.size) {
                intermediateCertificates.add(decoder.decode(parts[i].toByteArray(StandardCharsets.UTF_8)))
              }
              val signature = Signature.getInstance(signatureType)
              // Validate the certificate chain against the bundled root certificates
              val chain = CertificateChain(
                listOf(
                  LicenseConstants.primaryRootCertificate.toByteArray(StandardCharsets.UTF_8),
                  LicenseConstants.secondaryRootCertificate.toByteArray(StandardCharsets.UTF_8)
                )
              )
              // The leaf certificate is validated through the intermediates up to one of the two
              // roots, and its public key is then used to verify the signature.
              val certificate: X509Certificate = chain.validate(certBytes!!, intermediateCertificates, true).certificate
              signature.initVerify(certificate)
              // The signed data is the timestamp text followed by the id. Because abs is used, a
              // timestamp may lie in the past or the future by less than timestampValidityPeriod.
              signature.update((timeStamp.toString() + "" + machineId).toByteArray(StandardCharsets.UTF_8))
              // The stamp must be signed, issued for this id and recent enough
              signature.verify(signatureBytes) &&
                expectedMachineId == machineId &&
                abs(System.currentTimeMillis() - timeStamp) < LicenseConstants.timestampValidityPeriod
            }.getOrElse { false }
          }
          // On builds that are not EAP, an evaluation stamp skips this branch and falls through to
          // else, giving false.
          data.startsWith(LicenseConstants.evalPrefix) && ApplicationInfoImpl.getShadowInstance().isEAP -> {
            val expirationTime = data.substring(LicenseConstants.evalPrefix.length)
            // Valid while the current time is before the expiry, given in epoch milliseconds, and
            // text that does not parse gives false.
            runCatching { Date().before(Date(expirationTime.toLong())) }.getOrElse { false }
          }
          else -> false
        }
      }.getOrElse { false }
      // The first valid id wins, and an empty id list reaches the final false.
      if (valid) {
        return true
      }
    }
    return false
  }
}
