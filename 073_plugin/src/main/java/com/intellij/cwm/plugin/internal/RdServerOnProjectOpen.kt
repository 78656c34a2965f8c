/*
 * Starts a collaboration server once per application when a project opens, driven by JVM system
 * properties. A table of text pieces is rebuilt when the companion initializes and decoded entry
 * by entry on demand, with results cached; every property name and log message comes from that
 * table. `execute` either opens a session on a given port and interface, or writes a freshly
 * requested join link to a file, but not both. Any failure along the way is caught and logged
 * instead of being propagated.
 */
package com.intellij.cwm.plugin.internal

import com.intellij.cwm.plugin.common.CodeWithMeAvailabilityService
import com.intellij.cwm.plugin.license.ClientSessionRegistry
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.options.LobbyServerConfiguration
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.refactoring.rename.inplace.InplaceRefactoring
import com.jetbrains.rd.platform.util.IdeaRdLoggerFactor
import com.jetbrains.rd.util.ILoggerFactory
import com.jetbrains.rd.util.Statics
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.path.absolute
import kotlin.io.path.writeText
import kotlinx.coroutines.flow.first

class RdServerOnProjectOpen : ProjectActivity {
  companion object {

    // Per-position masks applied to each packed string piece.
    private val PIECE_MASKS = intArrayOf(63, 102, 43, 111, 100, 61, 5)

    // Substitution table selected by the first character of an encoded string.
    private val CHAR_KEYS = intArrayOf(
      240, 203, 62, 230, 105, 194, 75, 77, 80, 253, 166, 195, 251, 102, 116, 73,
      132, 87, 144, 148, 40, 38, 17, 103, 139, 54, 138, 124, 59, 158, 74, 21,
      69, 235, 201, 227, 152, 200, 225, 137, 202, 7, 0, 150, 193, 43, 42, 63,
      88, 216, 140, 64, 214, 121, 226, 164, 49, 222, 68, 211, 136, 237, 107, 232,
      155, 162, 243, 242, 36, 234, 219, 115, 27, 130, 31, 165, 246, 22, 86, 161,
      114, 81, 93, 122, 58, 157, 16, 15, 6, 250, 187, 236, 204, 205, 175, 29,
      153, 51, 249, 94, 127, 8, 78, 191, 56, 47, 183, 135, 210, 134, 97, 82,
      53, 90, 117, 209, 131, 220, 67, 100, 156, 185, 44, 48, 118, 207, 172, 113,
      83, 197, 241, 154, 186, 171, 145, 126, 125, 133, 239, 50, 72, 23, 212, 108,
      45, 35, 12, 224, 37, 101, 159, 10, 228, 66, 180, 57, 223, 181, 104, 245,
      98, 198, 168, 46, 215, 79, 30, 213, 190, 13, 61, 25, 167, 147, 221, 188,
      52, 254, 76, 14, 20, 106, 192, 151, 26, 33, 9, 1, 142, 252, 149, 248,
      170, 184, 18, 178, 176, 65, 99, 71, 244, 141, 229, 112, 34, 120, 3, 179,
      206, 70, 238, 92, 110, 128, 143, 231, 24, 119, 5, 174, 85, 177, 96, 217,
      91, 196, 255, 218, 89, 19, 129, 182, 208, 111, 95, 146, 84, 199, 109, 39,
      163, 11, 160, 189, 233, 32, 4, 28, 60, 169, 2, 173, 55, 247, 41, 123
    )

    /**
     * Must stay above the property fields below, because companion initializers run in declaration
     * order and those fields call `decryptString`, which reads this array.
     */
    private val encryptedStrings: Array<String?> = unpackStrings()
    /**
     * Cache indexed like `encryptedStrings`, so each entry is decoded at most once.
     */
    private val decryptedStrings = arrayOfNulls<String>(38)

    /**
     * Exposed as plain static fields so other classes can read these property names.
     */
    @JvmField
    val listenOnProjectOpenPortProperty: String = decryptString(873319022, -873317121, 43468490674914L.toInt())
    @JvmField
    val listenOnInterfaceProperty: String = decryptString(873319017, 873331969, 43468490674914L.toInt())
    private val createSessionJoinLinkFileOnProjectOpenProperty = decryptString(873319016, 873332181, 43468490674914L.toInt())
    private val logger = logger<RdServerOnProjectOpen>()

    /**
     * Shared across all projects, so only the first project to open while the feature is available
     * starts listening.
     */
    private val initiatedListening = AtomicBoolean(false)

    // Splits the two packed blobs into length-prefixed pieces and unmasks each piece.
    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(38)
      val blobs = arrayOf("", "")
      // Only the first piece length of each blob comes from here. Every later length is the
      // character right after the previous piece.
      val firstLengths = intArrayOf('+'.code, '\u001c'.code)
      val blobKeys = intArrayOf(61, 122)
      var count = 0
      for (part in blobs.indices) {
        val blob = blobs[part]
        var pieceLength = firstLengths[part]
        // Starting at -1 lets the `position++` at the top of the loop land on 0 for the first
        // piece. For later pieces it steps past the length character.
        var position = -1
        do {
          position++
          val chars = blob.substring(position, position + pieceLength).toCharArray()
          for (i in chars.indices) {
            // The effective key repeats every 7 characters. For example, in blob 0 at i = 0 the
            // character is xored with 61 xor 63 = 2.
            chars[i] = (chars[i].code xor (blobKeys[part] xor PIECE_MASKS[i % 7])).toChar()
          }
          strings[count++] = String(chars).intern()
          position += pieceLength
          if (position < blob.length) {
            pieceLength = blob[position].code
          }
        } while (position < blob.length)
      }
      return strings
    }

    // Decodes an entry of the string table on first use and caches the result.
    private fun decryptString(id: Int, key: Int, seed: Int): String {
      // The low 16 bits of the combined value select the table slot. The same id and seed always
      // map to the same slot, which is what makes the cache hits in the next line possible.
      val index = (id xor seed xor 0xffffd8af.toInt()) and 0xffff
      decryptedStrings[index]?.let { return it }
      val chars = encryptedStrings[index]!!.toCharArray()
      // The first stored character picks the shift, so strings with different leading characters
      // get different starting keys.
      val shift = CHAR_KEYS[chars[0].code and 0xff]
      val mixed = key xor seed
      // Wraps the key back into 0..255. For example, a low byte of 10 with a shift of 30 gives -20
      // + 256 = 236.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // Rotates the 8-bit key right by 3, then mixes in the character just decoded. For
          // example, key 8 after decoding 'A' (65) becomes (1 or 256) xor 65 = 320, masked to 64.
          // Even and odd positions keep separate keys.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      decryptedStrings[index] = decoded
      return decoded
    }
  }

  override suspend fun execute(project: Project) {
    val stringSeed = 62164390662539L.toInt()

    // The `return` statements inside this inline block leave `execute` directly. Any exception
    // thrown here, including a failed `check`, reaches `onFailure` below.
    runCatching {
      if (!CodeWithMeAvailabilityService.isAvailable()) return

      // The availability check runs before the flag is set, so an unavailable feature does not use
      // up the single start. Once set, the flag stays true even if later steps fail.
      initiatedListening.getAndSet(true).let {
        if (it) return
      }
      // Pushes the IDE logger factory onto the rd library's `Statics` stack for `ILoggerFactory`.
      Statics<ILoggerFactory>().push(IdeaRdLoggerFactor)

      InplaceRefactoring.setShowBalloonInHeadlessMode(true)

	  val portProperty = System.getProperty(decryptString(965985900 - 15688, -965985900 + 9430, stringSeed))
      // A non-numeric value parses to null, so no port session is opened.
      val listenOnPort = portProperty?.toIntOrNull()
	  val interfaceProperty = System.getProperty(decryptString(965985900 - 15687, 965985900 + 13437, stringSeed))
      val path = System.getProperty(decryptString(965985900 - 15686, -965985900 + 5948, stringSeed))
        ?.let { Path.of(it).toAbsolutePath() }
      // The port mode and the join-link file mode are mutually exclusive. Setting both properties
      // aborts the whole activity through `runCatching`.
      check(listenOnPort == null || path == null) {
        decryptString(965985900 - 15685, 965985900 + 8394, stringSeed)
      }

      if (listenOnPort != null) {
        logger.info(decryptString(965985900 - 15692, 965985900 + 12192, stringSeed) + listenOnPort +
                    decryptString(965985900 - 15691, -965985900 - 3675, stringSeed) + interfaceProperty)
        ClientSessionRegistry.getInstance(project).openSessionAtPort(
          interfaceProperty ?: decryptString(965985900 - 15690, 965985900 - 17905, stringSeed), listenOnPort)
      }

      path?.let { absolutePathNonNull: Path ->
        logger.info(decryptString(965985900 - 15689, 965985900 - 5788, stringSeed) + path)
        // An existing file is moved onto a new temporary file in the same directory, replacing it,
        // and that temporary file is then deleted. As a result, the target path no longer exists
        // before the link is written.
        if (Files.exists(absolutePathNonNull)) {
          logger.info("$absolutePathNonNull${decryptString(965985900 - 15680, -965985900 - 7530, stringSeed)}")
          val tmpFile = Files.createTempFile(absolutePathNonNull.parent, "",
                                             decryptString(965985900 - 15679, -965985900 + 12189, stringSeed)).absolute()
          Files.move(absolutePathNonNull, tmpFile, StandardCopyOption.REPLACE_EXISTING)
          logger.info(decryptString(965985900 - 15684, -965985900 + 11274, stringSeed) + absolutePathNonNull +
                      decryptString(965985900 - 15683, 965985900 + 13739, stringSeed) + tmpFile)
          Files.delete(tmpFile)
          logger.info(decryptString(965985900 - 15682, -965985900 - 1907, stringSeed) + tmpFile)
        }

        val settingsInternal = service<CodeWithMeSystemSettings>()
        val stateManager = settingsInternal.currentConfig
        // Suspends until the settings flow emits a configuration other than `Loading`.
        val result = stateManager.first {
          it !is LobbyServerConfiguration.Loading
        }
        when (result) {
          LobbyServerConfiguration.Loading -> throw IllegalStateException(decryptString(965985900 - 15663, -965985900 - 4063, stringSeed))
          // A disabled or enterprise lobby configuration throws. The exception is logged by
          // `onFailure`, and no link file is written.
          LobbyServerConfiguration.Disabled -> throw IllegalStateException(decryptString(965985900 - 15670, 965985900 - 2322, stringSeed))
          is LobbyServerConfiguration.Enterprise -> throw IllegalStateException(decryptString(965985900 - 15669, -965985900 + 2269, stringSeed))
          is LobbyServerConfiguration.Public -> {
            // Only an editable URL that still equals the default is replaced with a URL from the
            // table.
            if (result.url.isEditable && result.url.serverURL == CodeWithMeSystemSettings.DEFAULT_LOBBY_URL) {
              logger.error(decryptString(965985900 - 15676, -965985900 - 517, stringSeed))
              service<CodeWithMeSystemSettings>().setLobbyUrlToPropertiesComponent(URL(decryptString(965985900 - 15664, -965985900 - 5789, stringSeed)))
            }
          }
        }

        // Logs `result.url`, which is the URL as read before any replacement above.
        logger.info(decryptString(965985900 - 15662, 965985900 - 534, stringSeed) + result.url.serverURL)
        // Blocks for up to one minute. A timeout throws, and `onFailure` logs it.
        val joinLink = ClientSessionRegistry.getInstance(project).requestJoinLink()
          .toCompletableFuture()
          .get(1, TimeUnit.MINUTES)

        logger.info(decryptString(965985900 - 15661, 965985900 - 8779, stringSeed) + joinLink +
                    decryptString(965985900 - 15668, 965985900 - 1390, stringSeed) + absolutePathNonNull)
        // Creates the file, or overwrites it if present, with the link's string form.
        absolutePathNonNull.writeText(joinLink.toString())
        logger.info(decryptString(965985900 - 15666, -965985900 + 2468, stringSeed) + joinLink +
                    decryptString(965985900 - 15665, 965985900 + 3129, stringSeed) + absolutePathNonNull)
      }
    }.onFailure { e ->
      Logger.getInstance(javaClass).error(decryptString(965985900 - 15720, -965985900 + 5310, stringSeed) + e.message, e)
    }
  }
}
