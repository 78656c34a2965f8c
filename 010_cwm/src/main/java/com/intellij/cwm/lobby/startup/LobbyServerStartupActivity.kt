/*
 * Runs once per application when a project opens and Code With Me is available, setting up a lobby
 * server connection from values returned by a method found through reflection. A port value starts
 * LobbyConnectionService. A target file value instead receives the lobby server URI once the
 * system settings have loaded a Public configuration. All literal text comes from a string table
 * unpacked in the companion init block and decoded on demand by decrypt, which caches each entry.
 * Any failure is caught at the end of execute and logged as an error.
 */
package com.intellij.cwm.lobby.startup

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.lobby.server.connection.LobbyConnectionService
import com.intellij.cwm.plugin.common.CodeWithMeAvailabilityService
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.options.LobbyServerConfiguration
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.refactoring.rename.inplace.InplaceRefactoring
import com.jetbrains.codeWithMe.model.ReflectionCalls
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
import kotlin.io.path.writeText
import kotlinx.coroutines.flow.first

class LobbyServerStartupActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    // seed goes to the method lookup as a Long. key is its low 32 bits, kept by toInt, and is the
    // seed for every decrypt call in this method.
    val seed = 92850938828132L
    val key = seed.toInt()
    try {
      if (!CodeWithMeAvailabilityService.isAvailable()) {
        return
      }

      // getAndSet lets only the first caller through, across all projects, since started lives in
      // the companion object. It is set before the work, so a failure further down is not retried
      // on a later project.
      if (!started.getAndSet(true)) {
        run {
          val lwtService = IdeaRdLoggerFactor
          // Pushes IdeaRdLoggerFactor onto the Statics stack kept for ILoggerFactory.
          lwtService.let { Statics.of(ILoggerFactory::class).push(it) }
        }
        run {
          InplaceRefactoring.setShowBalloonInHeadlessMode(true)
        }
        val port = invokeLookup(ReflectionCalls.packArguments(decrypt(-1959165419, -1959147664, key)), seed)
        // A value that is not a valid integer becomes null here and is then treated as if no port
        // was given.
        val port2 = port?.toIntOrNull()
        val lobbyUrl = invokeLookup(ReflectionCalls.packArguments(decrypt(-1959165420, 1959149333, key)), seed)
        val lobbyUuidFile = invokeLookup(ReflectionCalls.packArguments(decrypt(-1959165417, -1959154468, key)), seed)
        // Made absolute so that parent, used for the temporary file below, is a directory even
        // when a relative path was given.
        val lobbyUuidFile2 = lobbyUuidFile?.let { Path.of(it).toAbsolutePath() }

        // A port and a target file must not be given together
        if (port2 != null && lobbyUuidFile2 != null) {
          throw IllegalStateException(decrypt(-1959165418, -1959147862, key))
        }

        if (port2 != null) {
          logger.info("${decrypt(-1959165423, -1959140294, key)}$port2${decrypt(-1959165424, 1959151405, key)}$lobbyUrl")
          val ideService = LobbyConnectionService.getInstance(project)
          // When the URL lookup gives null, a built-in default text is passed instead.
          ideService.start(lobbyUrl ?: decrypt(-1959165421, 1959162682, key), port2)
        }

        // Without a target file the remaining steps are skipped, since they only serve to write
        // the URI into it.
        if (lobbyUuidFile2 == null) {
          return
        }

        logger.info("${decrypt(-1959165422, 1959157689, key)}$lobbyUuidFile2")
        if (Files.exists(lobbyUuidFile2)) {
          logger.info("$lobbyUuidFile2${decrypt(-1959165411, 1959140610, key)}")
          // An existing file is first moved onto a new temporary file in the same directory, and
          // that temporary file is then deleted.
          val tempFile = Files.createTempFile(lobbyUuidFile2.parent, "", decrypt(-1959165412, -1959135181, key)).toAbsolutePath()
          Files.move(lobbyUuidFile2, tempFile, StandardCopyOption.REPLACE_EXISTING)
          logger.info("${decrypt(-1959165415, 1959152868, key)}$lobbyUuidFile2${decrypt(-1959165416, -1959161052, key)}${tempFile}")
          Files.delete(tempFile)
          logger.info("${decrypt(-1959165413, -1959146644, key)}$tempFile")
        }

        val settings = ApplicationManager.getApplication().getService(CodeWithMeSystemSettings::class.java)
                       ?: throw RuntimeException("${decrypt(-1959165414, -1959141963, key)}${CodeWithMeSystemSettings::class.java.name}${decrypt(-1959165435, 1959165436, key)}${CodeWithMeSystemSettings::class.java.classLoader}${decrypt(-1959165436, 1959147708, key)}${ClientId.currentOrNull})")

        // first suspends until the settings flow emits a configuration other than Loading.
        when (val config = settings.currentConfig.first { it != LobbyServerConfiguration.Loading }) {
          // Only a Public configuration leads to the file being written. Disabled and Enterprise
          // throw, and the catch below logs it.
          LobbyServerConfiguration.Disabled -> throw IllegalStateException(decrypt(-1959165433, -1959149776, key))
          is LobbyServerConfiguration.Enterprise -> {
            throw IllegalStateException(decrypt(-1959165434, 1959148076, key))
          }
          is LobbyServerConfiguration.Public -> {
            // When the URL is still the editable default, an error is logged and a replacement URL
            // is stored. The config value used below is still the one read before that change.
            if (config.url.isEditable && config.url.serverURL == CodeWithMeSystemSettings.DEFAULT_LOBBY_URL) {
              logger.error(decrypt(-1959165439, -1959148012, key))
              val systemSettings = ApplicationManager.getApplication().getService(CodeWithMeSystemSettings::class.java)
                                   ?: throw RuntimeException("${decrypt(-1959165440, -1959163444, key)}${CodeWithMeSystemSettings::class.java.name}${decrypt(-1959165437, 1959144449, key)}${CodeWithMeSystemSettings::class.java.classLoader}${decrypt(-1959165438, 1959159527, key)}${ClientId.currentOrNull})")
              systemSettings.setLobbyUrlToPropertiesComponent(URL(decrypt(-1959165427, 1959147518, key)))
            }

            logger.info("${decrypt(-1959165425, -1959143584, key)}${config.url.serverURL}")
            // Blocks for at most one minute. A timeout throws and ends up in the catch below.
            val uri: URI = LobbyConnectionService.getInstance(project).lobbyServerUri
              .toCompletableFuture()[1, TimeUnit.MINUTES]

            logger.info("${decrypt(-1959165426, -1959164480, key)}$uri${decrypt(-1959165431, -1959160103, key)}$lobbyUuidFile2")
            lobbyUuidFile2.writeText(uri.toString())
            logger.info("${decrypt(-1959165429, 1959151126, key)}$uri${decrypt(-1959165430, -1959148145, key)}$lobbyUuidFile2")
          }
          // Cannot be reached, because first above skips Loading. The branch keeps the when
          // exhaustive.
          LobbyServerConfiguration.Loading -> throw IllegalStateException(decrypt(-1959165428, -1959154961, key))
        }
      }
    }
    catch (t: Throwable) {
      // Catching Throwable means every failure, including the unwrapped cause from invokeLookup
      // and the timeout, is logged with its stack trace instead of escaping execute.
      Logger.getInstance(javaClass).error("${decrypt(-1959165387, 1959159714, key)}${t.message}", t)
    }
  }

  companion object {
    /**
     * Raw table entries filled by init. decrypt decodes each of them at most once.
     */
    private val encryptedStrings: Array<String?>
    /**
     * Decoded entries by slot, filled lazily. Its size matches the raw table.
     */
    private val decryptedStrings = arrayOfNulls<String>(38)

    // Unpacks the encoded string table from its length-prefixed blobs
    init {
      val table = arrayOfNulls<String>(38)
      val masks = intArrayOf(120, 38, 69, 31, 70, 101, 26)
      var count = 0
      var blob = ""
      var blobLength = "".length
      var chunkLength = 43
      var position = -1
      var blobKey = 66
      var lastBlob = false
      // Each pass takes one chunk and XORs every char with blobKey mixed with the mask at i mod 7,
      // then stores the result. The char after the chunk gives the next chunk length. When a blob
      // runs out, the second blob is loaded with its own key and first length, and after it the
      // loop stops.
      while (true) {
        position++
        val chars = blob.substring(position, position + chunkLength).toCharArray()
        var i = 0
        do {
          chars[i] = (chars[i].code xor (blobKey xor masks[i % 7])).toChar()
          i++
        } while (i < chars.size)
        table[count++] = String(chars).intern()
        position += chunkLength
        if (position < blobLength) {
          chunkLength = blob[position].code
          continue
        }
        if (lastBlob) {
          break
        }
        blob = ""
        blobLength = "".length
        chunkLength = 28
        position = -1
        blobKey = 12
        lastBlob = true
      }
      encryptedStrings = table
    }

    /**
     * Companion properties are initialized in order, so these decrypt calls must stay below the
     * init block that fills encryptedStrings.
     */
    @JvmField
    val PRIMARY_NAME: String = decrypt(644544916, 644524521, 15063094832838L.toInt())

    @JvmField
    val SECONDARY_NAME: String = decrypt(644544915, -644526153, 15063094832838L.toInt())

    private val INTERNAL_NAME: String = decrypt(644544914, 644535985, 15063094832838L.toInt())

    private val logger = Logger.getInstance(LobbyServerStartupActivity::class.java)

    private val started = AtomicBoolean(false)

    // Resolves the lookup method and calls it with the packed arguments
    private fun invokeLookup(arguments: Array<out Any?>, seed: Long): String? {
      // The method is found from a fixed id and the caller's seed. It is invoked with a null
      // receiver, so it has to be static.
      val method = ReflectionCalls.resolveMethod(-3126682400758846098L, seed)
      try {
        return method.invoke(null, *arguments) as String?
      }
      catch (e: InvocationTargetException) {
        // Rethrows the exception raised inside the looked-up method, not the reflection wrapper
        // around it.
        throw e.targetException
      }
    }

    // Decodes an entry of the string table once and caches it
    private fun decrypt(id: Int, key: Int, seed: Int): String {
      // Keeps 16 bits of id, seed and a constant mixed together. The result must fall within 0
      // until 38, or the array access throws. For example, if id xor seed is 0x5776, the slot is
      // 0x5776 xor 0x5771 = 7.
      val slot = (id xor seed xor 0x5771) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        val offsets = intArrayOf(
          154, 174, 75, 67, 128, 203, 62, 59, 126, 96, 10, 138, 122, 110, 186, 38,
          202, 211, 185, 32, 100, 64, 76, 145, 0, 132, 103, 116, 219, 61, 216, 215,
          43, 81, 151, 169, 106, 99, 90, 36, 175, 152, 66, 236, 194, 25, 11, 182,
          197, 213, 16, 33, 82, 191, 93, 218, 28, 2, 228, 226, 187, 214, 56, 161,
          8, 243, 183, 4, 221, 108, 68, 86, 111, 27, 239, 201, 199, 109, 97, 198,
          242, 120, 160, 26, 84, 217, 45, 212, 58, 46, 79, 210, 189, 49, 253, 143,
          24, 105, 172, 73, 34, 205, 57, 177, 125, 104, 77, 162, 220, 14, 166, 112,
          80, 159, 12, 237, 248, 21, 74, 118, 9, 42, 51, 18, 254, 196, 225, 91,
          78, 20, 135, 23, 72, 184, 130, 87, 148, 44, 55, 140, 119, 134, 230, 123,
          223, 156, 150, 121, 29, 31, 139, 102, 5, 52, 229, 133, 195, 209, 15, 170,
          146, 1, 22, 193, 231, 252, 181, 255, 98, 131, 244, 250, 224, 173, 157, 89,
          235, 200, 6, 47, 178, 37, 114, 19, 247, 167, 204, 107, 155, 149, 171, 60,
          113, 240, 158, 50, 206, 249, 41, 163, 13, 192, 238, 246, 83, 65, 17, 3,
          180, 88, 153, 124, 30, 245, 40, 7, 141, 54, 35, 233, 232, 69, 207, 85,
          165, 63, 190, 179, 101, 176, 227, 53, 92, 94, 147, 115, 241, 70, 234, 39,
          251, 127, 95, 164, 117, 188, 142, 137, 48, 208, 129, 168, 222, 136, 71, 144
        )
        // The first encoded char, taken as a byte, picks an offset from the table. The same offset
        // is subtracted from both starting keys.
        val offset = offsets[chars[0].code and 0xff]
        val mixed = key xor seed
        // evenKey starts from the low byte of key xor seed and oddKey from the next byte, each
        // wrapped back into 0..255. For example, mixed 0x1234 with offset 0x40 gives 0x34 − 0x40 =
        // −12, so evenKey is 244, and 0x12 − 0x40 = −46, so oddKey is 210.
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate keys. After each char its key is rotated right by 3
        // within 8 bits and XORed with the char just decoded, so it depends on every earlier
        // decoded char of that parity. For example, key 0x01 rotates to 0x20.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Cached so that later calls resolving to this slot skip the decoding.
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }
}
