/*
 * Starts a remote-development host session once, on the first project opened, based on JVM system
 * properties. The first project to run `execute` wins the shared `initiatedListening` flag, and
 * every later call returns at once. When a port property is set, it either listens on that port
 * through `HostConnectionListener` or starts a `HostSessionService` session. When a join-link file
 * property is set, it waits for a usable lobby configuration, starts a session and writes the
 * resulting link to that file. Every message and property name is built through `decryptString`,
 * which reads the companion's packed string table and caches each result.
 */
package com.intellij.cwm.plugin.internal

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.connection.HostSessionService
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.options.LobbyServerConfiguration
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.RdCoroutineHost
import com.intellij.openapi.rd.util.getLifetime
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.refactoring.rename.inplace.InplaceRefactoring
import com.intellij.util.application
import com.jetbrains.rd.platform.util.IdeaRdLoggerFactor
import com.jetbrains.rd.util.ILoggerFactory
import com.jetbrains.rd.util.Statics
import com.jetbrains.rdserver.listening.FixedPort
import com.jetbrains.rdserver.listening.HostConnectionListener
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import java.net.InetAddress
import java.net.URI
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.path.absolute
import kotlin.io.path.deleteExisting
import kotlin.io.path.exists
import kotlin.io.path.moveTo
import kotlin.io.path.writeText
import kotlinx.coroutines.flow.first

class RdServerOnProjectOpen : ProjectActivity {
  
  override suspend fun execute(project: Project) {
    // `toInt()` keeps only the low 32 bits of the long, and that value is the seed passed to every
    // `decryptString` call in this method.
    val stringSeed = 137028511760068L.toInt()
    try {
      // `getAndSet` is atomic, so exactly one call across all projects gets `false` back and goes
      // on; the flag is never reset.
      if (initiatedListening.getAndSet(true))
        return

      Statics.of(ILoggerFactory::class).push(IdeaRdLoggerFactor)
      RdCoroutineHost.init()

      InplaceRefactoring.setShowBalloonInHeadlessMode(true)

      val port = System.getProperty(decryptString(-1875131314, -1875118980, stringSeed))?.toIntOrNull()
      val interfaceName = System.getProperty(decryptString(-1875131313, -1875147647, stringSeed))
      val outputJoinLinkFile = System.getProperty(decryptString(-1875131316, -1875123313, stringSeed))
        ?.let { Path.of(it).toAbsolutePath() }

      // Listening on a port and writing a join link file are mutually exclusive modes
      if (port != null && outputJoinLinkFile != null)
        // `error` throws `IllegalStateException`, which the catch block below logs, so neither
        // mode starts.
        error(decryptString(-1875131315, -1875135374, stringSeed))

      if (port != null) {
        logger.info(decryptString(-1875131318, 1875119340, stringSeed) + port + decryptString(-1875131317, -1875139030, stringSeed) + interfaceName)

        // In unattended mode the port is bound directly; a null interface name gives a null
        // address for `startListening`.
        if (UnattendedHostManager.getInstance().isUnattendedMode) {
          logger.info(decryptString(-1875131320, 1875138767, stringSeed) + port + decryptString(-1875131319, -1875129975, stringSeed) + interfaceName)

          val portAddress: InetAddress? = interfaceName?.let(InetAddress::getByName)

          HostConnectionListener.getInstance().startListening(
            project.getLifetime(),
            application.service<UnattendedHostManager>().connectionManager,
            portAddress,
            FixedPort(port),
            true,
            true
          )
        }
        else {
          // When no interface name was given, a built-in server string is used instead.
          val server = interfaceName ?: decryptString(-1875131322, -1875136424, stringSeed)
          HostSessionService.getInstance(project).startAsync(server, port)
        }
      }

      // Port-only launches stop here, after any session started above.
      if (outputJoinLinkFile == null)
        return

      logger.info(decryptString(-1875131321, -1875139181, stringSeed) + outputJoinLinkFile)

      // A stale file is moved onto a fresh empty temp file in the same directory and then deleted,
      // so the path is free before the new link is written.
      if(outputJoinLinkFile.exists()) {
        logger.info(outputJoinLinkFile.toString() + decryptString(-1875131324, -1875140431, stringSeed))
        val tempLocation = Files.createTempFile(outputJoinLinkFile.parent, "", decryptString(-1875131323, 1875137365, stringSeed)).absolute()
        outputJoinLinkFile.moveTo(tempLocation, overwrite = true)
        logger.info(decryptString(-1875131328, 1875133021, stringSeed) + outputJoinLinkFile + decryptString(-1875131327, 1875121891, stringSeed) + tempLocation)
        tempLocation.deleteExisting()
        logger.info(decryptString(-1875131298, 1875122539, stringSeed) + tempLocation)
      }

      val settingsClass = CodeWithMeSystemSettings::class.java
      // A null service becomes a `RuntimeException` whose message carries the class name, its
      // class loader and the current client id.
      val settings = ApplicationManager.getApplication().getService(settingsClass)
                     ?: throw RuntimeException(decryptString(-1875131297, -1875117640, stringSeed) + settingsClass.getName() + decryptString(-1875131300, -1875121822, stringSeed) + settingsClass.getClassLoader() + decryptString(-1875131299, 1875120363, stringSeed) + ClientId.currentOrNull + ")")

      // `first` suspends until the settings flow emits something other than `Loading`.
      val config = settings.currentConfig
        .first { it !is LobbyServerConfiguration.Loading }

      // Only a `Public` configuration yields a URL; `Disabled` and `Enterprise` throw.
      val url = when (config) {
        LobbyServerConfiguration.Disabled -> {
          error(decryptString(-1875131302, -1875142799, stringSeed))
        }
        LobbyServerConfiguration.Loading -> {
          error(decryptString(-1875131307, 1875129242, stringSeed))
        }
        is LobbyServerConfiguration.Enterprise -> {
          error(decryptString(-1875131301, -1875141010, stringSeed))
        }
        is LobbyServerConfiguration.Public -> config.url.also {
          // When the URL is editable and equals the default, a replacement is stored in settings,
          // but `also` still returns the original `config.url`, so `url` keeps the old value.
          if (it.isEditable && it.serverURL == CodeWithMeSystemSettings.DEFAULT_LOBBY_URL) {
            logger.error(decryptString(-1875131304, -1875117360, stringSeed))
            settings.setLobbyUrlToPropertiesComponent(URL(decryptString(-1875131308, -1875133427, stringSeed)))
          }
        }
      }.serverURL

      logger.info(decryptString(-1875131310, 1875128172, stringSeed) + url)
      // `get` blocks for at most one minute; a timeout or failure throws and lands in the catch
      // block.
      val joinLink = HostSessionService.getInstance(project).startWithProgressAsync()
        .toCompletableFuture().get(1, TimeUnit.MINUTES) as URI

      // The link itself is kept out of the log, which shows `<hidden>` in its place.
      logger.info(decryptString(-1875131309, -1875127961, stringSeed) + "<hidden>" + decryptString(-1875131312, -1875124519, stringSeed) + outputJoinLinkFile)
      // `writeText` creates the file, or truncates it if it exists.
      outputJoinLinkFile.writeText(joinLink.toString())
      logger.info(decryptString(-1875131282, -1875145791, stringSeed) + "<hidden>" + decryptString(-1875131281, 1875139720, stringSeed) + outputJoinLinkFile)
    }
    catch (t: Throwable) {
      // Every failure above, including the deliberate `error` calls, is logged here and not
      // rethrown.
      Logger.getInstance(javaClass).error(decryptString(-1875131284, -1875127861, stringSeed) + t.message, t)
    }
  }

  companion object {
    /**
     * There are seven masks, picked by character index modulo 7, so index 8 uses the mask at
     * position 1.
     */
    private val SEGMENT_MASKS = intArrayOf(88, 114, 67, 9, 14, 76, 56)

    /**
     * There are 256 entries, indexed by the low byte of an entry's first character, to get the
     * starting shift in `decryptString`.
     */
    private val SHIFT_TABLE = intArrayOf(
      3, 219, 245, 232, 182, 82, 54, 238, 35, 200,
      29, 220, 121, 230, 58, 42, 253, 218, 100, 25,
      217, 21, 107, 67, 183, 204, 215, 60, 84, 10,
      188, 12, 85, 117, 234, 178, 110, 177, 236, 209,
      156, 176, 144, 98, 141, 252, 187, 61, 59, 73,
      223, 7, 47, 14, 196, 160, 206, 51, 247, 13,
      71, 49, 128, 254, 16, 112, 41, 229, 92, 155,
      237, 249, 2, 66, 1, 166, 40, 4, 127, 171,
      101, 193, 165, 133, 33, 97, 39, 250, 142, 246,
      224, 50, 6, 151, 86, 106, 213, 226, 173, 240,
      45, 75, 186, 152, 64, 181, 76, 70, 74, 235,
      192, 162, 169, 87, 26, 55, 5, 194, 36, 244,
      46, 28, 23, 115, 91, 159, 68, 139, 150, 44,
      221, 19, 208, 95, 210, 132, 24, 189, 90, 195,
      138, 174, 52, 154, 129, 153, 15, 239, 63, 184,
      134, 146, 30, 89, 65, 94, 130, 243, 113, 48,
      211, 168, 251, 125, 22, 124, 135, 140, 191, 137,
      147, 102, 96, 157, 17, 114, 175, 170, 34, 123,
      228, 11, 145, 143, 53, 167, 163, 197, 149, 207,
      27, 172, 43, 38, 179, 231, 164, 93, 31, 105,
      205, 99, 81, 158, 120, 18, 56, 131, 108, 126,
      136, 180, 201, 233, 62, 104, 9, 185, 111, 77,
      203, 80, 88, 242, 57, 20, 227, 122, 212, 216,
      8, 32, 222, 161, 83, 109, 69, 118, 148, 225,
      241, 0, 190, 79, 37, 198, 78, 103, 116, 248,
      199, 119, 202, 72, 255, 214
    )

    /**
     * Declaration order matters because the property initializers below call `decryptString` while
     * the companion is still being built, so the table, the cache and `SHIFT_TABLE` must exist
     * first.
     */
    private val packedStrings: Array<String?> = unpackStrings()
    /**
     * The cache has the same 40 slots as the packed table and is filled lazily, one entry per
     * decoded index.
     */
    private val decodedStrings = arrayOfNulls<String>(40)

    private val logger = Logger.getInstance(RdServerOnProjectOpen::class.java)
    private val initiatedListening = AtomicBoolean(false)

    /**
    VM Options property (`-D`). Expected type: `{ port: Int }`. When set, will start offering the session on the port
    after getting the project through [ProjectActivity]. Can't be combined with [createSessionJoinLinkFileOnProjectOpenProperty].
     */
    @JvmField
    val listenOnProjectOpenPortProperty: String = decryptString(-598304596, -598301894, 23021622993411L.toInt())
    /**
     * This is also resolved through `decryptString` during companion initialization, with the same
     * seed as the port property.
     */
    @JvmField
    val listenOnInterfaceProperty: String = decryptString(-598304593, 598298804, 23021622993411L.toInt())

    private val createSessionJoinLinkFileOnProjectOpenProperty: String = decryptString(-598304594, -598293514, 23021622993411L.toInt())

    /** Builds the table of encoded strings that [decryptString] reads from. */
    private fun unpackStrings(): Array<String?> {
      val table = arrayOfNulls<String>(40)
      // The second blob is written starting at the slot count the first call returns, so its
      // entries follow on.
      val count = unpackSegments("", '+'.code, 72, table, 0)
      unpackSegments("", 0x1c, 120, table, count)
      return table
    }

    /** Splits a length-prefixed blob into segments, unmasks each one and stores it from [start] on. */
    private fun unpackSegments(blob: String, firstLength: Int, seed: Int, table: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var position = 0
      while (true) {
        // The first segment uses `firstLength`; each later segment is preceded by one character
        // whose code gives its length.
        val chars = blob.substring(position, position + length).toCharArray()
        for (index in chars.indices) {
          // Each character is XORed with the segment seed combined with a cycling mask.
          chars[index] = (chars[index].code xor (seed xor SEGMENT_MASKS[index % 7])).toChar()
        }
        table[count++] = String(chars).intern()
        position += length
        if (position >= blob.length)
          return count
        length = blob[position].code
        position++
      }
    }

    /** Decodes a table entry once and caches the result. */
    private fun decryptString(indexKey: Int, charKey: Int, seed: Int): String {
      // Only the low 16 bits are kept, and the result must fall within the 40 table slots.
      val index = (indexKey xor seed xor 0xffffba8a.toInt()) and 0xffff
      decodedStrings[index]?.let { return it }
      // `!!` throws if the slot was never filled by `unpackStrings`.
      val chars = packedStrings[index]!!.toCharArray()
      val shift = SHIFT_TABLE[chars[0].code and 0xff]
      val mixed = charKey xor seed
      // A negative difference wraps into 0..255; for example, a low byte of 10 with a shift of 30
      // gives -20 + 256 = 236.
      var evenMask = (mixed and 0xff) - shift
      if (evenMask < 0)
        evenMask += 256
      // The odd mask comes from bits 8..15 of `mixed` and wraps the same way.
      var oddMask = ((mixed and 0xffff) ushr 8) - shift
      if (oddMask < 0)
        oddMask += 256
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenMask).toChar()
          // This rotates the 8-bit mask right by 3 (1 becomes 32) and then mixes in the
          // just-decoded character, so each mask depends on the plaintext before it.
          evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddMask).toChar()
          oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[i].code) and 0xff
        }
      }
      // The decoded string is interned and stored, so later calls with the same index skip
      // decoding.
      val decoded = String(chars).intern()
      decodedStrings[index] = decoded
      return decoded
    }
  }
}
