/*
 * On project startup, at most once per application run while CodeWithMeAvailabilityService reports
 * availability, this installs the IDE logger factory for rd and turns on in-place refactoring
 * balloons in headless mode. It then reads three values through lookupValue. A value in
 * existingSessionId makes LobbyConnector connect, and a path in existingUrlFile is cleared and
 * then filled with the lobby URL that LobbyConnector reports under a public lobby configuration.
 * Every string literal comes from decodeString, which decodes entries of the companion's table and
 * caches them, and any Throwable is logged, never rethrown.
 */
package com.intellij.cwm.lobby

import com.intellij.cwm.licensing.LobbyConnector
import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.CodeWithMeAvailabilityService
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.options.LobbyServerConfiguration
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.refactoring.rename.inplace.InplaceRefactoring
import com.jetbrains.codeWithMe.model.ReflectiveInvoker
import com.jetbrains.rd.platform.util.IdeaRdLoggerFactor
import com.jetbrains.rd.util.ILoggerFactory
import com.jetbrains.rd.util.Statics
import java.lang.reflect.InvocationTargetException
import java.net.URI
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.path.pathString
import kotlin.io.path.writeText
import kotlinx.coroutines.flow.first

class CodeWithMeStartupActivity : ProjectActivity {
  /**
   * Runs for every opened project, but the guards below let only the first call do any work.
   */
  override suspend fun execute(project: Project) {
    try {
      if (!CodeWithMeAvailabilityService.isAvailable) return
      // started lives in the companion, so it is shared by all projects, and getAndSet lets
      // exactly one caller through even when several projects start at once.
      if (started.getAndSet(true)) return

      Statics.of(ILoggerFactory::class).push(IdeaRdLoggerFactor)
      InplaceRefactoring.setShowBalloonInHeadlessMode(true)

      // toIntOrNull turns a non-numeric value into null, so such a value counts as absent.
      val existingSessionId = lookupValue(decodeString(409986960 - 7149, 409986960 - 15316, 122776345092724L))?.toIntOrNull()
      val existingUrl = lookupValue(decodeString(409986960 - 7150, -409986960 - -15901, 122776345092724L))
      val existingUrlFile = lookupValue(decodeString(409986960 - 7151, 409986960 - 13851, 122776345092724L))?.let { Path.of(it).toAbsolutePath() }

      // Having both values is rejected: error throws IllegalStateException, the catch below logs
      // it, and neither branch runs.
      if (existingSessionId != null && existingUrlFile != null) error(decodeString(409986960 - 7152, -409986960 - -17988, 122776345092724L))
      if (existingSessionId != null) {
        logger.info(decodeString(409986960 - 7145, 409986960 + 1122, 122776345092724L) + existingSessionId + decodeString(409986960 - 7146, -409986960 - -6695, 122776345092724L) + existingUrl)
        // A null existingUrl falls back to a decoded default URL before connecting.
        LobbyConnector.getInstance(project).connect(existingUrl ?: decodeString(409986960 - 7147, 409986960 - 22622, 122776345092724L), existingSessionId)
      }

      if (existingUrlFile != null) {
        logger.info(decodeString(409986960 - 7148, 409986960 - 9675, 122776345092724L) + existingUrlFile.pathString)
        if (Files.exists(existingUrlFile)) {
          logger.info(existingUrlFile.pathString + decodeString(409986960 - 7141, -409986960 - -7298, 122776345092724L))
          // The temp file is created in the same directory as the existing file, so the move below
          // stays within that directory.
          val tempFile = Files.createTempFile(existingUrlFile.parent, "", decodeString(409986960 - 7142, 409986960 - 17695, 122776345092724L))
          val movedPath = tempFile.toAbsolutePath()
          // The temp file already exists, so it has to be replaced
          Files.move(existingUrlFile, movedPath, StandardCopyOption.REPLACE_EXISTING)

          logger.info(decodeString(409986960 - 7137, -409986960 - -20796, 122776345092724L) + existingUrlFile.pathString + decodeString(409986960 - 7138, 409986960 + 5966, 122776345092724L) + movedPath.pathString)
          // After this delete, neither the original path nor the temp file exists, so the write
          // further down creates a fresh file.
          Files.delete(movedPath)
          logger.info(decodeString(409986960 - 7139, -409986960 - -4112, 122776345092724L) + movedPath.pathString)
        }

        // A null service lookup becomes a RuntimeException naming the class, its class loader and
        // the current ClientId, and the catch below logs it.
        val cwmSettings = CodeWithMeSystemSettings::class.java.let {
          ApplicationManager.getApplication().getService(it)
          ?: throw RuntimeException(decodeString(409986960 - 7140, -409986960 - -5976, 122776345092724L) + it.name + decodeString(409986960 - 7133, -409986960 - -23602, 122776345092724L) + it.classLoader + decodeString(409986960 - 7134, 409986960 + 730, 122776345092724L) + ClientId.currentOrNull + ")")
        }

        // first suspends until currentConfig emits a value other than Loading, so the Loading
        // branch is not taken for this value.
        when (val config = cwmSettings.currentConfig.first { it != LobbyServerConfiguration.Loading }) {
          is LobbyServerConfiguration.Public -> {
            // Only an editable URL equal to DEFAULT_LOBBY_URL is replaced. config was already
            // captured, so the log line after this block still prints the old serverURL.
            if (config.url.isEditable && config.url.serverURL == CodeWithMeSystemSettings.DEFAULT_LOBBY_URL) {
              logger.error(decodeString(409986960 - 7129, 409986960 - 12598, 122776345092724L))
              val settings = CodeWithMeSystemSettings::class.java.let {
                ApplicationManager.getApplication().getService(it)
                ?: throw RuntimeException(decodeString(409986960 - 7130, 409986960 - 21219, 122776345092724L) + it.name + decodeString(409986960 - 7131, -409986960 - -8581, 122776345092724L) + it.classLoader + decodeString(409986960 - 7132, 409986960 - 9920, 122776345092724L) + ClientId.currentOrNull + ")")
              }
              settings.setLobbyUrlToPropertiesComponent(URL(decodeString(409986960 - 7125, 409986960 + 4324, 122776345092724L)))
            }

            logger.info(decodeString(409986960 - 7127, 409986960 - 5731, 122776345092724L) + config.url.serverURL)

            // Blocks for up to one minute. A timeout or a failed future throws, which skips the
            // file write and is logged below.
            val url: URI = LobbyConnector.getInstance(project).lobbyUrlFuture().toCompletableFuture().get(1, TimeUnit.MINUTES)
            logger.info(decodeString(409986960 - 7128, -409986960 - -20036, 122776345092724L) + url + decodeString(409986960 - 7121, 409986960 - 20792, 122776345092724L) + existingUrlFile.pathString)
            // writeText creates the file or truncates an existing one before writing the URI text.
            existingUrlFile.writeText(url.toString())
            logger.info(decodeString(409986960 - 7123, -409986960 - 547, 122776345092724L) + url + decodeString(409986960 - 7124, 409986960 - 23321, 122776345092724L) + existingUrlFile.pathString)
          }

          // Disabled and Enterprise configurations abort with an error, which the catch below
          // logs, so the file is left absent.
          LobbyServerConfiguration.Disabled -> error(decodeString(409986960 - 7135, 409986960 - 406, 122776345092724L))
          is LobbyServerConfiguration.Enterprise -> error(decodeString(409986960 - 7136, -409986960 - -21354, 122776345092724L))
          LobbyServerConfiguration.Loading -> error(decodeString(409986960 - 7126, -409986960 - 5206, 122776345092724L))
        }
      }
    }
    catch (e: Throwable) {
      // Catching Throwable keeps every failure above, including error calls and reflective
      // exceptions, from escaping the startup activity.
      logger.error(decodeString(409986960 - 7181, 409986960 - 7375, 122776345092724L) + e.message, e)
    }
  }

  companion object {
    // Substitution table used to derive the per-string key from its first character
    private val SUBSTITUTION = intArrayOf(
      21, 230, 47, 97, 174, 50, 140, 14, 37, 118,
      144, 241, 92, 55, 255, 66, 226, 104, 24, 86,
      98, 51, 172, 5, 53, 169, 207, 99, 145, 7,
      173, 116, 228, 133, 76, 73, 96, 119, 38, 18,
      186, 150, 69, 252, 48, 233, 131, 142, 202, 182,
      63, 103, 193, 93, 44, 236, 6, 12, 159, 115,
      27, 164, 183, 82, 32, 223, 26, 143, 67, 155,
      13, 246, 213, 251, 125, 215, 234, 25, 179, 57,
      154, 153, 171, 102, 200, 95, 250, 65, 100, 168,
      3, 112, 166, 114, 170, 2, 70, 190, 229, 206,
      178, 101, 111, 77, 204, 10, 43, 165, 238, 74,
      210, 146, 222, 239, 148, 64, 198, 124, 184, 242,
      157, 72, 41, 121, 23, 240, 30, 35, 40, 221,
      231, 181, 205, 110, 88, 90, 33, 138, 192, 245,
      194, 34, 36, 39, 189, 31, 107, 214, 237, 78,
      185, 62, 108, 135, 247, 219, 61, 59, 180, 4,
      177, 126, 45, 123, 216, 160, 248, 122, 243, 151,
      201, 253, 60, 161, 89, 191, 71, 9, 167, 137,
      212, 87, 235, 147, 203, 91, 141, 149, 197, 106,
      68, 56, 163, 75, 254, 83, 42, 17, 244, 0,
      16, 80, 136, 129, 81, 156, 29, 11, 158, 105,
      109, 117, 46, 84, 224, 85, 196, 195, 162, 227,
      120, 211, 152, 20, 188, 220, 19, 28, 113, 134,
      79, 176, 209, 94, 130, 187, 8, 218, 52, 139,
      15, 1, 49, 127, 225, 132, 22, 175, 208, 249,
      217, 128, 199, 58, 54, 232
    )

    /**
     * Companion properties initialise in declaration order, so SUBSTITUTION, this table and the
     * cache must stay above the decodeString calls in contextKey, stateKey and tagName.
     */
    private val encryptedStrings: Array<String?> = decryptTable()
    /**
     * Cache slots match table indices one to one, and a null slot means not yet decoded.
     */
    private val decodedStrings = arrayOfNulls<String>(38)

    val contextKey: String = decodeString(-133930814, -133952654, 84696621123894L)
    val stateKey: String = decodeString(-133930811, -133934191, 84696621123894L)
    private val tagName: String = decodeString(-133930812, 133925249, 84696621123894L)

    private val logger = Logger.getInstance(CodeWithMeStartupActivity::class.java)
    /**
     * Shared flag behind the single-run guard in execute.
     */
    private val started = AtomicBoolean(false)

    /**
     * Resolves a static method through ReflectiveInvoker from two long ids and calls it with a
     * null receiver. InvocationTargetException is unwrapped, so callers see the method's own
     * exception.
     */
    private fun lookupValue(key: String): String? {
      val arguments = ReflectiveInvoker.arguments(key)
      val method = ReflectiveInvoker.resolveMethod(-6648093540901216839L, 122776345092724L)
      try {
        return method.invoke(null, *arguments) as String?
      }
      catch (e: InvocationTargetException) {
        throw e.targetException
      }
    }

    // Builds the table of encrypted strings from length-prefixed chunks
    private fun decryptTable(): Array<String?> {
      // Each triple holds a blob, the length of its first chunk and a key. Every chunk after the
      // first is preceded by one character whose code gives that chunk's length, and all chunks
      // fill at most 38 slots.
      val table = arrayOfNulls<String>(38)
      var count = 0
      for ((blob, initialLength, blobKey) in listOf(Triple("", 43, 110), Triple("", 28, 109))) {
        var chunkLength = initialLength
        // Starting at -1 means the increment at the top of the loop lands on 0 for the first chunk
        // and then steps over each length character.
        var position = -1
        while (true) {
          position++
          val chars = blob.substring(position, position + chunkLength).toCharArray()
          for (j in chars.indices) {
            // The mask cycles through seven values by position within the chunk and is XORed with
            // blobKey. For example, at j = 3 with blobKey 110 the combined key is 110 xor 48 = 94.
            val mask = when (j % 7) {
              0 -> 94
              1 -> 97
              2 -> 105
              3 -> 48
              4 -> 67
              5 -> 43
              else -> 104
            }
            chars[j] = (chars[j].code xor (blobKey xor mask)).toChar()
          }
          table[count++] = String(chars).intern()
          position += chunkLength
          // Reaching the end of the blob ends that blob, otherwise the character at position gives
          // the next chunk's length.
          if (position >= blob.length) break
          chunkLength = blob[position].code
        }
      }
      return table
    }

    // Decodes a string from the table on first use and caches the result
    private fun decodeString(first: Int, second: Int, seed: Long): String {
      // Only the low 32 bits of seed take part in the index and the keys.
      val key = seed.toInt()
      // The index must land in 0..37 to address both tables.
      val index = (first xor key xor 0x69d7) and 0xffff
      decodedStrings[index]?.let { return it }
      val chars = encryptedStrings[index]!!.toCharArray()
      // The shift comes from the still-encoded first character, looked up by its low byte, so it
      // is read before the loop changes that character.
      val shift = SUBSTITUTION[chars[0].code and 0xff]
      val mixed = second xor key
      // The even and odd starting keys are the low and second bytes of second xor key, each
      // reduced by the shift modulo 256. For example, a low byte of 10 with a shift of 21 gives 10
      // - 21 = -11, then 245.
      var even = (mixed and 0xff) - shift
      if (even < 0) even += 256
      var odd = ((mixed and 0xffff) ushr 8) - shift
      if (odd < 0) odd += 256
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor even).toChar()
          // The key is rotated right by 3 within a byte and mixed with the character just decoded,
          // so each character depends on the earlier ones of the same parity.
          even = (((even ushr 3) or (even shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor odd).toChar()
          odd = (((odd ushr 3) or (odd shl 5)) xor chars[j].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      // Later calls with the same index return this interned string without decoding again.
      decodedStrings[index] = decoded
      return decoded
    }
  }
}
