/*
 * Runs once per application when a project opens: if the feature is available, it reads three
 * values through a reflective lookup, and can configure the lobby URL service with a port. If a
 * target path was given, it clears any existing file or directory there and writes the requested
 * lobby URI into it. Every string it logs or passes comes from a packed table decoded on demand by
 * the companion, which caches each decoded entry. Any throwable raised along the way is caught and
 * logged rather than propagated.
 */
package com.intellij.cwm.lobby

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.license.LobbyUrlService
import com.intellij.cwm.plugin.common.CodeWithMeAvailabilityService
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.options.LobbyServerConfiguration
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.refactoring.rename.inplace.InplaceRefactoring
import com.jetbrains.codeWithMe.model.ReflectionStubs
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
import kotlin.io.path.exists
import kotlin.io.path.writeText
import kotlinx.coroutines.flow.first

class LobbyUrlStartupActivity : ProjectActivity {
  companion object {

    /**
     * Process-wide flag shared by every instance; the init block below sets it to true as soon as
     * the companion is initialised.
     */
    private var active: Boolean = false

    init {
      setActive(value = true)
    }

    @JvmStatic
    fun setActive(value: Boolean) {
      active = value
    }

    @JvmStatic
    fun isActive() = active

    @JvmStatic
    fun isInactive() = !isActive()

    // per-position masks applied while unpacking the string table
    private val unpackMasks = intArrayOf(3, 40, 51, 23, 69, 14, 126)

    /**
     * Substitution table indexed by the low byte of an entry's first character; it yields the
     * offset subtracted from both seed bytes in decodeString.
     */
    private val table = intArrayOf(
      119, 133, 139, 86, 71, 63, 73, 246, 137, 111,
      46, 26, 25, 128, 150, 193, 60, 175, 43, 12,
      247, 99, 125, 206, 157, 48, 37, 4, 147, 194,
      184, 1, 222, 251, 248, 70, 105, 187, 21, 64,
      9, 149, 213, 31, 212, 182, 124, 32, 226, 126,
      77, 230, 241, 49, 57, 59, 94, 142, 16, 102,
      76, 229, 67, 154, 27, 178, 112, 108, 144, 81,
      95, 244, 254, 235, 165, 10, 135, 7, 168, 106,
      146, 45, 170, 162, 121, 190, 118, 123, 192, 89,
      98, 238, 84, 200, 82, 211, 195, 17, 36, 197,
      109, 225, 55, 93, 180, 131, 136, 220, 203, 61,
      160, 120, 242, 228, 101, 18, 169, 91, 68, 177,
      80, 96, 179, 219, 130, 75, 231, 164, 140, 24,
      202, 110, 23, 20, 19, 129, 33, 227, 152, 114,
      28, 217, 122, 104, 216, 204, 174, 66, 35, 134,
      3, 62, 236, 103, 87, 207, 198, 171, 54, 250,
      72, 155, 79, 69, 218, 74, 97, 138, 2, 41,
      255, 214, 239, 223, 237, 166, 234, 132, 243, 185,
      221, 90, 5, 196, 191, 151, 127, 181, 44, 205,
      148, 52, 15, 8, 100, 47, 208, 233, 215, 39,
      201, 11, 117, 253, 29, 113, 161, 38, 58, 153,
      85, 65, 88, 224, 156, 30, 50, 145, 173, 0,
      232, 92, 22, 159, 107, 143, 183, 172, 189, 167,
      13, 210, 199, 158, 209, 40, 186, 115, 249, 34,
      252, 78, 51, 56, 141, 240, 116, 14, 188, 53,
      176, 6, 83, 163, 245, 42
    )

    /**
     * Companion properties initialise in source order, so this table and the cache must stay above
     * the three decoded fields below, or decodeString would read uninitialised arrays.
     */
    private val encodedTable: Array<String?> = unpackStrings()
    /**
     * One cache slot per unpacked entry (38); a computed index outside 0..37 throws instead of
     * decoding.
     */
    private val decodedCache = arrayOfNulls<String>(38)

    @JvmField
    val EXPORTED_TEXT: String = decodeString(-1777661396, -1777638089, 50592937107710L)
    @JvmField
    val SHARED_TEXT: String = decodeString(-1777661397, 1777655358, 50592937107710L)
    private val INTERNAL_TEXT: String = decodeString(-1777661398, 1777637443, 50592937107710L)

    private val LOG = logger<LobbyUrlStartupActivity>()

    /**
     * Companion-level, so the first project whose execute reaches the check claims the work and
     * later projects return early.
     */
    private val started: AtomicBoolean = AtomicBoolean(false)

    // resolves the lookup method reflectively and calls it with the given arguments
    private fun invokeLookup(arguments: Array<out Any?>, key: Long): String? {
      // The method is invoked with a null receiver, so it is treated as static;
      // InvocationTargetException is unwrapped so callers see the lookup's own exception.
      val method = ReflectionStubs.resolve(8673406046568421571L, key)
      try {
        return method.invoke(null, *arguments) as String?
      } catch (e: InvocationTargetException) {
        throw e.targetException
      }
    }

    // packed blocks: (content, length of the first entry, block mask); later entries carry a length prefix
    private fun unpackStrings(): Array<String?> {
      // Each block's first entry has a fixed length; every later entry is preceded by one
      // character whose code is its length.
      val unpacked = arrayOfNulls<String>(38)
      var count = 0
      val blocks = listOf(Triple("", 43, 90), Triple("", 28, 74))
      for ((packed, firstLength, blockMask) in blocks) {
        var position = 0
        var length = firstLength
        while (true) {
          val chars = packed.substring(position, position + length).toCharArray()
          for (j in chars.indices) {
            // The mask index j restarts at 0 for each entry, so the key pattern repeats every 7
            // characters per entry; for example, position 0 of the first block uses 90 xor 3 = 89.
            chars[j] = (chars[j].code xor (blockMask xor unpackMasks[j % 7])).toChar()
          }
          unpacked[count++] = String(chars).intern()
          position += length
          // A block ends once the read position reaches its end; otherwise the next character is
          // consumed as the following entry's length.
          if (position >= packed.length) break
          length = packed[position].code
          position++
        }
      }
      return unpacked
    }

    // decodes one entry of the string table and caches the result
    private fun decodeString(index: Int, salt: Int, key: Long): String {
      // The caller's index is folded with the key and a constant, then reduced to 16 bits, to
      // select both the table entry and its cache slot.
      val i = (index xor key.toInt() xor 27377) and 65535
      if (decodedCache[i] == null) {
        val array = encodedTable[i]!!.toCharArray()
        var arr2_0_improved: Int
        var arr2_1_improved: Int
        val shiftedSalt = salt xor key.toInt()
        // The low byte of the encoded first character selects the table offset; the salt's two low
        // bytes, shifted by the key, become two seeds reduced by that offset modulo 256. For
        // example, seed 200 with offset 210 gives -10, which becomes 246.
        val arr1_improved = array[0].code and 255
        val arr1_index_improved = table[arr1_improved]
        arr2_0_improved = (shiftedSalt and 255) - arr1_index_improved
        if (arr2_0_improved < 0) arr2_0_improved += 256
        arr2_1_improved = ((shiftedSalt and 65535) ushr 8) - arr1_index_improved
        if (arr2_1_improved < 0) arr2_1_improved += 256
        for (indexInFile in array.indices) {
          val original = array[indexInFile]
          // Even positions use the first seed and odd positions the second. After each character
          // its seed is rotated right by 3 bits within a byte and mixed with the decoded
          // character; for example, seed 1 rotates to 32 before the xor.
          if (indexInFile % 2 == 0) {
            array[indexInFile] = (original.code xor arr2_0_improved).toChar()
            arr2_0_improved = (((arr2_0_improved ushr 3) or (arr2_0_improved shl 5)) xor array[indexInFile].code) and 255
          } else {
            array[indexInFile] = (original.code xor arr2_1_improved).toChar()
            arr2_1_improved = (((arr2_1_improved ushr 3) or (arr2_1_improved shl 5)) xor array[indexInFile].code) and 255
          }
        }
        // Interned and cached, so repeated lookups with the same index return the same instance
        // without decoding again.
        decodedCache[i] = String(array).intern()
      }
      return decodedCache[i]!!
    }
  }

  private fun sameThrowable(a: Throwable): Throwable = a

  override suspend fun execute(project: Project) {
    val stringKey = 38662204324247L
    try {
      run {

        // Returns from execute, since run is inline, before the started flag is claimed, so a
        // later project can still run the work once the service becomes available.
        if (!CodeWithMeAvailabilityService.isAvailable()) {
          return
        }
        // getAndSet makes the check and the claim one atomic step, so two projects opening
        // concurrently cannot both pass.
        if (started.getAndSet(true)) return

        Statics.of(ILoggerFactory::class).push(IdeaRdLoggerFactor)

        InplaceRefactoring.setShowBalloonInHeadlessMode(true)
        val portFilePath = invokeLookup(ReflectionStubs.arguments(decodeString(-1091288820 - 11686, 1091288820 - 2398, stringKey)), stringKey)
        // A non-numeric or absent value leaves portFile null, which skips the port configuration
        // below.
        val portFile = portFilePath?.toIntOrNull()

        val lobbyUrl = invokeLookup(ReflectionStubs.arguments(decodeString(-1091288820 - 11685, -1091288820 - 13212, stringKey)), stringKey)
        val deleteDirPath = invokeLookup(ReflectionStubs.arguments(decodeString(-1091288820 - 11688, -1091288820 - 524, stringKey)), stringKey)?.let {
          Path.of(it).toAbsolutePath()
        }

        // error throws IllegalStateException, which the outer catch logs; supplying both a port
        // and a path therefore aborts all remaining steps.
        if (portFile != null && deleteDirPath != null) {
          error(decodeString(-1091288820 - 11687, 1091288820 - 2530, stringKey))
        }

        if (portFile != null) {
          LOG.info(decodeString(-1091288820 - 11690, -1091288820 - 3302, stringKey) + portFile + decodeString(-1091288820 - 11689, 1091288820 + 1747, stringKey) + lobbyUrl)
          // Without a looked-up URL, a decoded fallback string is configured together with the
          // port.
          LobbyUrlService.getInstance(project).configure(lobbyUrl ?: decodeString(-1091288820 - 11692, 1091288820 - 9970, stringKey), portFile)
        }

        // Everything after this point needs the target path; without it only the port step above
        // can have run.
        if (deleteDirPath == null) return

        LOG.info(decodeString(-1091288820 - 11691, 1091288820 + 11821, stringKey) + deleteDirPath)

        if (deleteDirPath.exists()) {
          LOG.info(deleteDirPath.toString() + decodeString(-1091288820 - 11678, 1091288820 - 11991, stringKey))

          // The temp file is created in the same parent directory, so the move below stays on one
          // file system; REPLACE_EXISTING lets the existing path overwrite the empty temp file.
          val tempFile = Files.createTempFile(deleteDirPath.parent, "", decodeString(-1091288820 - 11677, 1091288820 + 14381, stringKey))
            .toAbsolutePath()
          Files.move(deleteDirPath, tempFile, StandardCopyOption.REPLACE_EXISTING)

          LOG.info(decodeString(-1091288820 - 11682, 1091288820 + 2144, stringKey) + deleteDirPath + decodeString(-1091288820 - 11681, -1091288820 - 1539, stringKey) + tempFile)

          // Files.delete fails on a non-empty directory, so a populated directory at the path
          // raises an exception that ends in the outer catch.
          Files.delete(tempFile)

          LOG.info(decodeString(-1091288820 - 11684, 1091288820 - 10930, stringKey) + tempFile)
        }

        val settingsClass = CodeWithMeSystemSettings::class.java
        val service = ApplicationManager.getApplication().getService(settingsClass)
          ?: throw RuntimeException(decodeString(-1091288820 - 11683, -1091288820 - 7868, stringKey) + settingsClass.name +
                                    decodeString(-1091288820 - 11670, 1091288820 - 9519, stringKey) + settingsClass.classLoader +
                                    decodeString(-1091288820 - 11669, 1091288820 - 10794, stringKey) + ClientId.currentOrNull + ')')
        // Suspends until the settings flow emits a configuration that is not Loading, which makes
        // the Loading branch below depend only on that filter.
        val configuration = service.currentConfig.first { it !is LobbyServerConfiguration.Loading }
        when (configuration) {
          LobbyServerConfiguration.Disabled -> error(decodeString(-1091288820 - 11672, -1091288820 - -8442, stringKey))
          is LobbyServerConfiguration.Enterprise -> error(decodeString(-1091288820 - 11671, 1091288820 + 8160, stringKey))
          is LobbyServerConfiguration.Public -> run {
            val url = configuration.url
            // Only an editable URL still equal to the default is replaced; the property is
            // written, but the logs below still read the captured configuration.
            if (url.isEditable && url.serverURL == CodeWithMeSystemSettings.DEFAULT_LOBBY_URL) {
              LOG.error(decodeString(-1091288820 - 11674, 1091288820 + 13917, stringKey))
              val settings = ApplicationManager.getApplication().getService(settingsClass)
                ?: throw RuntimeException(decodeString(-1091288820 - 11673, -1091288820 - 8777, stringKey) + settingsClass.name +
                                          decodeString(-1091288820 - 11676, -1091288820 - 10375, stringKey) + settingsClass.classLoader +
                                          decodeString(-1091288820 - 11675, 1091288820 - 9001, stringKey) + ClientId.currentOrNull + ')')
              settings.setLobbyUrlToPropertiesComponent(URL(decodeString(-1091288820 - 11662, -1091288820 - 9785, stringKey)))
            }
            LOG.info(decodeString(-1091288820 - 11664, 1091288820 - 6798, stringKey) + configuration.url.serverURL)
            // Blocks up to one minute for the URI; a timeout throws TimeoutException, which the
            // outer catch logs, and the target path is then left unwritten.
            val lobbyUrl: URI = LobbyUrlService.getInstance(project).requestUri().toCompletableFuture().get(1, TimeUnit.MINUTES)
            LOG.info(decodeString(-1091288820 - 11663, 1091288820 - 10776, stringKey) + lobbyUrl + decodeString(-1091288820 - 11666, 1091288820 - 15582, stringKey) + deleteDirPath)
            // Writes the URI text to the path the earlier step cleared, creating or overwriting a
            // file there.
            deleteDirPath.writeText(lobbyUrl.toString())

            LOG.info(decodeString(-1091288820 - 11668, 1091288820 + 6737, stringKey) + lobbyUrl + decodeString(-1091288820 - 11667, -1091288820 - 5785, stringKey) + deleteDirPath)
          }
          LobbyServerConfiguration.Loading -> error(decodeString(-1091288820 - 11661, -1091288820 - -2820, stringKey))
        }
      }
    } catch (e: Throwable) {
      // Catches Throwable, so failures from every step, including the error calls above, are
      // reported through the logger instead of reaching the caller.
      Logger.getInstance(this.javaClass).error(decodeString(-1091288820 - 11718, -1091288820 - -9742, stringKey) + e.message, sameThrowable(e))
    }
  }
}
