/*
 * Runs once per IDE session, when the first project opens, and reads three string settings through
 * a reflectively found static method: a port, a listen interface and a file path. With a port it
 * starts sharing the project on that interface. With a path it waits for a lobby configuration,
 * creates a session token and writes the token's text to that file. Setting both is rejected.
 * Every string the code uses comes from `decryptString`, which decodes entries of a table that
 * `init` builds and caches each result by slot.
 */
package com.intellij.cwm.plugin.internal

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.CodeWithMeAvailabilityService
import com.intellij.cwm.plugin.licensing.CwmProjectSession
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.options.LobbyServerConfiguration
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.refactoring.rename.inplace.InplaceRefactoring
import com.jetbrains.codeWithMe.model.ReflectionHelper
import com.jetbrains.rd.platform.util.IdeaRdLoggerFactor
import com.jetbrains.rd.util.ILoggerFactory
import com.jetbrains.rd.util.Statics
import java.lang.reflect.InvocationTargetException
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.path.writeText
import kotlinx.coroutines.flow.first

/**
 * On the first project open, optionally starts sharing the project on a configured port
 * and writes a session join link to a configured file.
 */
internal class RdServerOnProjectOpen : ProjectActivity {

  override suspend fun execute(project: Project) {
    // The same long is passed to `findMethod` and, narrowed with `toInt()`, to every
    // `decryptString` call in this method.
    val key = 66266448147260L
    try {
      if (!CodeWithMeAvailabilityService.isAvailable()) return

      // `initiatedListening` lives in the companion, so it is shared by every project. Only the
      // first call gets past this line. The flag is set before any setting is read, so a failure
      // later on is never retried for another project.
      if (initiatedListening.getAndSet(true)) return

      val loggerFactory = IdeaRdLoggerFactor

      // The IDE logger factory is pushed onto the `Statics` entry for `ILoggerFactory` and is not
      // popped here.
      Statics.of(ILoggerFactory::class).push(loggerFactory)

      InplaceRefactoring.setShowBalloonInHeadlessMode(true)

      // the settings are read through a reflectively resolved static method
      val portArguments = ReflectionHelper.packArguments(decryptString(602266650 + 7132, 602266650 - 8689, key.toInt()))
      val portMethod = ReflectionHelper.findMethod(3657596039729533601L, key)
      val portValue = try {
        portMethod.invoke(null, *portArguments) as String?
      }
      catch (e: InvocationTargetException) {
        // Unwrapping the reflective wrapper lets the outer catch log the real exception and its
        // message.
        throw e.targetException
      }
      // A value that is not numeric, such as "abc", becomes null. Nothing listens and no error is
      // raised.
      val port = portValue?.toIntOrNull()

      val interfaceArguments = ReflectionHelper.packArguments(decryptString(602266650 + 7133, 602266650 + 8489, key.toInt()))
      val interfaceMethod = ReflectionHelper.findMethod(3657596039729533601L, key)
      val listenInterface = try {
        interfaceMethod.invoke(null, *interfaceArguments) as String?
      }
      catch (e: InvocationTargetException) {
        throw e.targetException
      }

      val pathArguments = ReflectionHelper.packArguments(decryptString(602266650 + 7130, 602266650 + 3242, key.toInt()))
      val pathMethod = ReflectionHelper.findMethod(3657596039729533601L, key)
      val pathValue = try {
        pathMethod.invoke(null, *pathArguments) as String?
      }
      catch (e: InvocationTargetException) {
        throw e.targetException
      }
      val createSessionJoinLinkFileOnProjectOpen = pathValue?.let {
        // A relative path is resolved against the process working directory.
        Path.of(it).toAbsolutePath()
      }

      // listening on a port and writing a join link file are mutually exclusive
      if (port != null && createSessionJoinLinkFileOnProjectOpen != null) {
        // `error` throws `IllegalStateException`. The catch at the end logs it, and nothing is
        // shared or written.
        error(decryptString(602266650 + 7131, 602266650 - 10250, key.toInt()))
      }

      if (port != null) {
        logger.info("${decryptString(602266650 + 7128, 602266650 + 2295, key.toInt())}$port${decryptString(602266650 + 7129, -602266650 - 1629, key.toInt())}$listenInterface")
        val cwmProjectSession = CwmProjectSession.getInstance(project)
        // If no interface is configured, a built-in fallback string is passed instead.
        cwmProjectSession.startSharingProject(listenInterface ?: decryptString(602266650 + 7126, 602266650 - 19402, key.toInt()), port)
      }

      // A run that started sharing on a port always ends here, because the check above rules out
      // having a path as well.
      if (createSessionJoinLinkFileOnProjectOpen == null) return

      logger.info("${decryptString(602266650 + 7127, 602266650 + 4250, key.toInt())}$createSessionJoinLinkFileOnProjectOpen")

      // if old file exists - rename it and delete to ignore the link content of old file
      if (Files.exists(createSessionJoinLinkFileOnProjectOpen)) {
        logger.info("$createSessionJoinLinkFileOnProjectOpen${decryptString(602266650 + 7140, -602266650 - 4690, key.toInt())}")
        // The temp file is created in the same directory, so the move below stays on one file
        // system.
        val tempFileName = kotlin.io.path.createTempFile(createSessionJoinLinkFileOnProjectOpen.parent, "",
                                                         decryptString(602266650 + 7141, -602266650 - -1125, key.toInt())).toAbsolutePath()
        // `REPLACE_EXISTING` is required because `createTempFile` has already created the target
        // file.
        Files.move(createSessionJoinLinkFileOnProjectOpen, tempFileName, StandardCopyOption.REPLACE_EXISTING)
        logger.info("${decryptString(602266650 + 7136, -602266650 - -3987, key.toInt())}$createSessionJoinLinkFileOnProjectOpen${decryptString(602266650 + 7137, 602266650 + 4024, key.toInt())}$tempFileName")
        Files.delete(tempFileName)
        logger.info("${decryptString(602266650 + 7134, -602266650 - 381, key.toInt())}$tempFileName")
      }

      // If the service is missing, the exception message includes the class name, its class loader
      // and the current client id to help diagnosis.
      val currentSystemSettings = ApplicationManager.getApplication().getService(CodeWithMeSystemSettings::class.java)
                                  ?: throw RuntimeException("${decryptString(602266650 + 7135, 602266650 - 7643, key.toInt())}${CodeWithMeSystemSettings::class.java.name}${decryptString(602266650 + 7116, 602266650 - 12207, key.toInt())}${CodeWithMeSystemSettings::class.java.classLoader}${decryptString(602266650 + 7117, 602266650 - 6502, key.toInt())}${ClientId.currentOrNull})")

      // Suspends until the settings flow emits a configuration that is not `Loading`. The `when`
      // below works on that single snapshot.
      val lobbyConfiguration = currentSystemSettings.currentConfig.first { it !is LobbyServerConfiguration.Loading }
      when (lobbyConfiguration) {
        // Both `Disabled` and `Enterprise` end in an error that is logged below. Only `Public`
        // writes the join link file.
        LobbyServerConfiguration.Disabled -> error(decryptString(602266650 + 7114, 602266650 - 3465, key.toInt()))
        is LobbyServerConfiguration.Enterprise -> error(decryptString(602266650 + 7115, 602266650 - 1493, key.toInt()))
        is LobbyServerConfiguration.Public -> {
          // an editable lobby URL that still equals the default one gets replaced
          if (lobbyConfiguration.url.isEditable && lobbyConfiguration.url.serverURL == CodeWithMeSystemSettings.DEFAULT_LOBBY_URL) {
            logger.error(decryptString(602266650 + 7112, -602266650 - -14775, key.toInt()))
            val systemSettings = ApplicationManager.getApplication().getService(CodeWithMeSystemSettings::class.java)
                                 ?: throw RuntimeException("${decryptString(602266650 + 7113, 602266650 - 807, key.toInt())}${CodeWithMeSystemSettings::class.java.name}${decryptString(602266650 + 7110, 602266650 + 5531, key.toInt())}${CodeWithMeSystemSettings::class.java.classLoader}${decryptString(602266650 + 7111, -602266650 - 8010, key.toInt())}${ClientId.currentOrNull})")
            // This only updates the stored property. `lobbyConfiguration` still holds the snapshot
            // taken above, so the log line that follows prints the old `serverURL`.
            systemSettings.setLobbyUrlToPropertiesComponent(URL(decryptString(602266650 + 7124, 602266650 + 5766, key.toInt())))
          }
          logger.info("${decryptString(602266650 + 7122, 602266650 + 2286, key.toInt())}${lobbyConfiguration.url.serverURL}")
          // Blocks the coroutine thread for up to one minute. A timeout throws `TimeoutException`,
          // which the outer catch logs.
          val code = CwmProjectSession.getInstance(project).createSessionToken().toCompletableFuture().get(1, TimeUnit.MINUTES)
          logger.info("${decryptString(602266650 + 7123, -602266650 - 387, key.toInt())}$code${decryptString(602266650 + 7120, 602266650 - 3879, key.toInt())}$createSessionJoinLinkFileOnProjectOpen")
          // Creates or overwrites the file with the token's `toString()`. The parent directory
          // must already exist.
          createSessionJoinLinkFileOnProjectOpen.writeText(code.toString())
          logger.info("${decryptString(602266650 + 7118, -602266650 - 4554, key.toInt())}$code${decryptString(602266650 + 7119, 602266650 - 7715, key.toInt())}$createSessionJoinLinkFileOnProjectOpen")
        }
        LobbyServerConfiguration.Loading -> error(decryptString(602266650 + 7125, 602266650 + 4873, key.toInt()))
      }
    }
    catch (e: Throwable) {
      // Any failure in the steps above, including rethrown reflective causes, is logged as an
      // error here and not propagated.
      Logger.getInstance(javaClass).error("${decryptString(602266650 + 7100, 602266650 - 22320, key.toInt())}${e.message}", e)
    }
  }

  companion object {
    /**
     * Both arrays have 38 slots, indexed by the slot that `decryptString` computes. The second
     * array fills lazily as strings are decoded.
     */
    private val encryptedStrings = arrayOfNulls<String>(38)
    private val decryptedStrings = arrayOfNulls<String>(38)

    // per-string key offsets, indexed by the first character of an encrypted string
    private val keyOffsets = intArrayOf(
      173, 205, 203, 105, 67, 52, 157, 220, 3, 153, 197, 147, 86, 40, 213, 162,
      38, 239, 107, 127, 27, 130, 69, 48, 44, 207, 118, 164, 150, 88, 143, 34,
      230, 217, 146, 97, 149, 232, 95, 189, 14, 212, 169, 202, 100, 49, 91, 134,
      188, 180, 151, 209, 66, 43, 142, 168, 65, 152, 132, 235, 170, 53, 184, 109,
      45, 156, 194, 35, 229, 98, 18, 144, 234, 171, 33, 51, 54, 94, 5, 226,
      250, 182, 236, 56, 237, 79, 41, 15, 120, 117, 29, 193, 104, 246, 103, 76,
      174, 7, 216, 110, 115, 192, 78, 249, 208, 124, 64, 89, 126, 247, 71, 159,
      177, 20, 136, 72, 139, 248, 12, 10, 114, 227, 93, 129, 58, 81, 240, 22,
      201, 55, 77, 21, 167, 199, 46, 176, 13, 111, 24, 154, 82, 19, 84, 121,
      28, 42, 2, 85, 206, 198, 131, 39, 87, 140, 61, 215, 68, 37, 83, 222,
      183, 158, 254, 225, 253, 112, 92, 80, 163, 245, 73, 116, 0, 60, 218, 106,
      211, 23, 200, 99, 47, 141, 59, 172, 175, 138, 221, 148, 70, 50, 32, 160,
      17, 128, 244, 165, 187, 8, 243, 25, 96, 166, 181, 57, 241, 135, 133, 178,
      16, 219, 9, 155, 195, 102, 242, 224, 185, 190, 233, 145, 75, 4, 113, 125,
      108, 228, 214, 6, 11, 196, 122, 90, 62, 63, 223, 238, 101, 204, 137, 255,
      123, 1, 31, 36, 186, 119, 210, 74, 30, 26, 252, 191, 179, 231, 161, 251
    )

    /**
     * Companion members initialize in source order. This block must run after the arrays above and
     * before the properties below, which call `decryptString`.
     */
    init {
      // unpacks the encrypted string table from two packed blocks of length-prefixed chunks
      val chunkMasks = intArrayOf(43, 124, 24, 126, 13, 32, 87)
      var count = 0
      var packed = ""
      var length = packed.length
      // The first chunk has a fixed length. Every later chunk length is read from the character
      // just after the previous chunk.
      var chunkLength = 43
      var chunkKey = 14
      var position = -1
      while (true) {
        position++
        val chars = packed.substring(position, position + chunkLength).toCharArray()
        for (j in chars.indices) {
          // Each character is XORed with the block key combined with a mask that cycles every 7
          // characters. For example, the ninth character (j = 8) uses `chunkMasks[1]`.
          chars[j] = (chars[j].code xor (chunkKey xor chunkMasks[j % 7])).toChar()
        }
        encryptedStrings[count++] = String(chars).intern()
        position += chunkLength
        // `position` now points at the length-prefix character. The `position++` at the top of the
        // loop skips past it before the next chunk is read.
        if (position < length) {
          chunkLength = packed[position].code
          continue
        }
        // A `chunkKey` of 14 marks the first block. After the second block is exhausted the loop
        // ends, and `count` equals the number of chunks stored.
        if (chunkKey != 14) break
        packed = ""
        length = packed.length
        chunkLength = 28
        chunkKey = 116
        position = -1
      }
    }

    @JvmField
    val listenOnProjectOpenPortProperty: String = decryptString(-1836959819, 1836941800, 107900005380956L.toInt())

    @JvmField
    val listenOnInterfaceProperty: String = decryptString(-1836959822, -1836971355, 107900005380956L.toInt())

    private val createSessionJoinLinkFileOnProjectOpenProperty: String = decryptString(-1836959821, 1836972002, 107900005380956L.toInt())

    private val logger = logger<RdServerOnProjectOpen>()

    /**
     * The flag is never reset, so it holds for the lifetime of this class in the JVM.
     */
    private val initiatedListening = AtomicBoolean(false)

    private fun decryptString(id: Int, seed: Int, key: Int): String {
      // Only the low 16 bits of the combined value are kept. Callers must pass an id, key pair
      // whose slot falls within the 38 entries.
      val slot = (id xor key xor 0xffffc4ca.toInt()) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The low byte of the first encoded character selects an offset from the 256-entry table.
        val offset = keyOffsets[chars[0].code and 0xff]
        val mixed = seed xor key
        // Subtraction can go negative, so 256 is added to wrap. For example, a low byte of 16 with
        // an offset of 200 gives -184, which becomes 72.
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        // The odd-index key comes from the second byte of the mixed value, wrapped the same way.
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            // The key is rotated right by 3 bits within 8 bits and then XORed with the decoded
            // character, so each key depends on the output before it. For example, 72 rotates to 9
            // before the XOR.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        // The result is cached, so later calls with the same slot return it without decoding
        // again.
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }
}
