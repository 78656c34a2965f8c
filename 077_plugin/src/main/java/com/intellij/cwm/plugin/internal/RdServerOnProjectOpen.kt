/*
 * On project open, a startup activity does its work only on the first call in the process. It
 * installs an rd logger factory, initializes the coroutine host and reads three string values
 * through reflective calls. Depending on those values it either opens a fixed-port listener
 * (unattended mode) or starts a local session, and/or creates a session and writes its join link
 * to a file. All text is kept encoded in the companion and decoded lazily by `decrypt`, which
 * caches each result. Any failure is caught and logged as a single error.
 */
package com.intellij.cwm.plugin.internal

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.licensing.CwmConnectionService
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.options.LobbyServerConfiguration
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.RdCoroutineHost
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.refactoring.rename.inplace.InplaceRefactoring
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.ReflectionBridge
import com.jetbrains.rd.platform.util.IdeaRdLoggerFactor
import com.jetbrains.rd.util.ILoggerFactory
import com.jetbrains.rd.util.Statics
import com.jetbrains.rdserver.listening.FixedPortSelector
import com.jetbrains.rdserver.listening.PortListener
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import kotlinx.coroutines.flow.first
import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.net.URI
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.path.writeText

/**
 * The platform calls this for each opened project, but the shared `initiatedListening` flag limits
 * the real work to the first call.
 */
class RdServerOnProjectOpen : ProjectActivity {
  companion object {
    private const val STATIC_KEY = 46808486829431L

    /**
     * Seven-value XOR mask, cycled by character position within each segment in `unpackSegments`.
     */
    private val SEGMENT_MASK = intArrayOf(30, 72, 70, 40, 31, 58, 123)

    /**
     * A 256-entry table indexed by the low byte of an entry's first stored character; the value it
     * yields is subtracted from both key bytes in `decrypt`.
     */
    private val CHAR_SUBSTITUTION = intArrayOf(
      45, 226, 148, 19, 125, 201, 51, 248, 217, 3,
      207, 62, 97, 12, 177, 161, 154, 200, 115, 81,
      123, 0, 155, 77, 191, 33, 253, 157, 230, 53,
      72, 211, 98, 85, 48, 137, 193, 30, 16, 209,
      116, 232, 150, 229, 170, 168, 88, 171, 221, 108,
      215, 60, 199, 69, 128, 210, 246, 82, 147, 107,
      213, 151, 204, 149, 244, 184, 39, 255, 38, 224,
      130, 240, 192, 212, 179, 169, 203, 124, 43, 167,
      9, 52, 231, 46, 4, 141, 101, 70, 100, 79,
      41, 104, 134, 159, 163, 234, 247, 135, 65, 83,
      96, 67, 61, 18, 121, 102, 35, 74, 202, 194,
      216, 117, 188, 91, 181, 164, 26, 254, 6, 206,
      180, 138, 36, 195, 8, 189, 66, 186, 76, 89,
      114, 198, 146, 25, 187, 56, 139, 142, 64, 176,
      99, 237, 75, 59, 24, 11, 111, 73, 92, 118,
      131, 145, 31, 87, 28, 165, 156, 112, 10, 63,
      218, 80, 40, 122, 44, 109, 252, 93, 245, 250,
      27, 119, 190, 58, 14, 37, 57, 21, 173, 143,
      120, 71, 103, 17, 13, 227, 220, 86, 106, 197,
      140, 95, 68, 1, 160, 2, 5, 219, 243, 175,
      126, 133, 162, 20, 225, 84, 54, 129, 152, 94,
      222, 47, 15, 239, 49, 42, 241, 144, 196, 55,
      113, 22, 158, 223, 32, 7, 235, 174, 183, 29,
      50, 136, 233, 127, 242, 251, 110, 205, 238, 172,
      236, 132, 228, 185, 34, 182, 178, 105, 214, 208,
      153, 249, 23, 90, 166, 78
    )

    private val encodedStrings: Array<String?> = unpackStrings()
    /**
     * Cache with the same 40 slots as `encodedStrings`; a slot is filled the first time its index
     * is decoded.
     */
    private val decodedStrings = arrayOfNulls<String>(40)

    @JvmField
    val listenOnProjectOpenPortProperty: String = decrypt(1933239461, 1933231265, STATIC_KEY.toInt())
    @JvmField
    val listenOnInterfaceProperty: String = decrypt(1933239462, 1933216258, STATIC_KEY.toInt())
    private val createSessionJoinLinkFileOnProjectOpenProperty: String = decrypt(1933239463, 1933216285, STATIC_KEY.toInt())

    private val logger = Logger.getInstance(RdServerOnProjectOpen::class.java)
    /**
     * Kept in the companion, so it is shared by every project in the process, not held per
     * instance.
     */
    private val initiatedListening = AtomicBoolean(false)

    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(40)
      // The first call fills slots from 0 and returns the next free slot, so the second call
      // appends after it.
      val count = unpackSegments("", '+'.code, 19, strings, 0)
      unpackSegments("", '\u001c'.code, 121, strings, count)
      return strings
    }

    // Each segment is followed by a char holding the length of the next one.
    private fun unpackSegments(packed: String, firstLength: Int, segmentKey: Int, target: Array<String?>, start: Int): Int {
      // `position` starts at -1 so the increment at the loop top lands on 0 first; after that, the
      // increment steps past the length character. For example, with a first length of 43,
      // characters 0..42 form the first string and the character at 43 gives the next length L, so
      // the next string is read from 44 to 43+L.
      var index = start
      var length = firstLength
      var position = -1
      while (true) {
        position++
        val chars = packed.substring(position, position + length).toCharArray()
        for (j in chars.indices) {
          // The mask index `j` restarts at 0 for every segment, so the mask alignment does not
          // carry across segments.
          chars[j] = (chars[j].code xor (segmentKey xor SEGMENT_MASK[j % 7])).toChar()
        }
        target[index++] = String(chars).intern()
        position += length
        // Returns the next free slot once the read position reaches or passes the end of the
        // packed text.
        if (position >= packed.length) return index
        length = packed[position].code
      }
    }

    // Strings are stored encrypted and decoded on first use.
    private fun decrypt(id: Int, salt: Int, key: Int): String {
      // Folds `id` and `key` with a constant down to 16 bits; the result must fall in 0..39, or
      // the array access throws. For example, if `id xor key` equals `0x39f7 xor 5`, the slot is
      // 5.
      val index = (id xor key xor 0x39f7) and 0xffff
      decodedStrings[index]?.let { return it }
      val chars = encodedStrings[index]!!.toCharArray()
      val shift = CHAR_SUBSTITUTION[chars[0].code and 0xff]
      val mixed = salt xor key
      // Even positions use the low byte of `salt xor key`, and odd positions use the second byte,
      // each reduced by `shift`. A negative difference wraps, so 10 − 30 = −20 becomes 236.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // After each character, the key is rotated right by 3 within 8 bits and XORed with the
          // decoded character. Each character therefore depends on every earlier one of the same
          // parity: a key of 0x01 becomes 0x20 before the XOR.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      // Cached by slot, so later calls with the same index return the same interned string without
      // decoding again.
      decodedStrings[index] = decoded
      return decoded
    }
  }

  override suspend fun execute(project: Project) {
    val key = 33140108167663L
    // The `return` inside is a non-local return from `execute` through the inline lambda, so
    // repeat calls end here without reaching `onFailure`.
    runCatching {
      //listen on project open only once
      if (initiatedListening.getAndSet(true)) return

      // The logger factory is pushed before `RdCoroutineHost.init()`, so that set-up runs with it
      // already in place.
      Statics.of(ILoggerFactory::class).push(IdeaRdLoggerFactor)
      RdCoroutineHost.init()

      InplaceRefactoring.setShowBalloonInHeadlessMode(true)

      val portArguments = ReflectionBridge.argumentsOf(decrypt(140507040 + 14456, -140507040 - 27282, key.toInt()))
      val portMethod = ReflectionBridge.methodFor(830908675005901474L, key)
      // Unwrapping `InvocationTargetException` makes `onFailure` log the real cause rather than
      // the reflection wrapper.
      val port = try {
        portMethod.invoke(null, *portArguments) as String?
      }
      catch (e: InvocationTargetException) {
        throw e.targetException
      }
      // A missing or non-numeric value becomes null and is treated as no port.
      val port2 = port?.toIntOrNull()

      val interfacesArguments = ReflectionBridge.argumentsOf(decrypt(140507040 + 14457, -140507040 - 8624, key.toInt()))
      val interfacesMethod = ReflectionBridge.methodFor(830908675005901474L, key)
      val interfaces = try {
        interfacesMethod.invoke(null, *interfacesArguments) as String?
      }
      catch (e: InvocationTargetException) {
        throw e.targetException
      }

      val linkFileArguments = ReflectionBridge.argumentsOf(decrypt(140507040 + 14458, -140507040 - 31895, key.toInt()))
      val linkFileMethod = ReflectionBridge.methodFor(830908675005901474L, key)
      val interfaces2 = try {
        linkFileMethod.invoke(null, *linkFileArguments) as String?
      }
      catch (e: InvocationTargetException) {
        throw e.targetException
      }
      // A relative value is resolved against the process working directory.
      val sessionJoinLinkFile = interfaces2?.let { Path.of(it).toAbsolutePath() }

      // Setting a port and a link file together is rejected. `error` throws
      // `IllegalStateException`, which `onFailure` logs, so neither branch runs.
      if (port2 != null && sessionJoinLinkFile != null) {
        error(decrypt(140507040 + 14459, -140507040 - 19804, key.toInt()))
      }

      if (port2 != null) {
        logger.info(decrypt(140507040 + 14460, 140507040 + 8475, key.toInt()) + port2 + decrypt(140507040 + 14461, -140507040 - 32489, key.toInt()) + interfaces)

        if (UnattendedHostManager.getInstance().isUnattendedMode) {
          logger.info(decrypt(140507040 + 14462, 140507040 + 22284, key.toInt()) + port2 + decrypt(140507040 + 14463, 140507040 + 30232, key.toInt()) + interfaces)
          // With no interface value, a null address is passed on to `startListening`.
          val networkInterface = interfaces?.let { InetAddress.getByName(it) }

          // The listener is tied to the project lifetime and bound to exactly `port2`.
          PortListener.getInstance().startListening(
            project.lifetime,
            application.service<UnattendedHostManager>().connectionManager,
            networkInterface,
            FixedPortSelector(port2),
            true,
            true
          )
        }
        else {
          // Outside unattended mode, a local session starts on the given interface, or on a
          // default host when none is given.
          CwmConnectionService.getInstance(project).startLocalSession(interfaces ?: decrypt(140507040 + 14448, -140507040 - 26066, key.toInt()), port2)
        }
      }

      // This runs independently of the port branch above, and only when a link file value was
      // given.
      sessionJoinLinkFile?.let { gatewayLink ->
        // check if the file exists.
        logger.info(decrypt(140507040 + 14449, -140507040 - 20786, key.toInt()) + gatewayLink)
        if (Files.exists(gatewayLink)) {
          logger.info(gatewayLink.toString() + decrypt(140507040 + 14450, 140507040 + 11166, key.toInt()))
          // An existing file is moved onto a fresh temp file in the same directory and then
          // deleted. `REPLACE_EXISTING` is needed because `createTempFile` has already created the
          // target.
          val oldSessionLinkFile = Files.createTempFile(gatewayLink.parent, "", decrypt(140507040 + 14451, 140507040 + 31672, key.toInt())).toAbsolutePath()
          Files.move(gatewayLink, oldSessionLinkFile, StandardCopyOption.REPLACE_EXISTING)
          logger.info(decrypt(140507040 + 14454, -140507040 - 7558, key.toInt()) + gatewayLink + decrypt(140507040 + 14455, 140507040 + 23368, key.toInt()) + oldSessionLinkFile)
          Files.delete(oldSessionLinkFile)
          logger.info(decrypt(140507040 + 14440, -140507040 - 18496, key.toInt()) + oldSessionLinkFile)
        }

        val settingsClass = CodeWithMeSystemSettings::class.java
        // A null service aborts with the class name, class loader and current client id in the
        // message.
        val settings = ApplicationManager.getApplication().getService(settingsClass)
          ?: throw RuntimeException(decrypt(140507040 + 14441, -140507040 - 12484, key.toInt()) + settingsClass.name +
                                    decrypt(140507040 + 14442, -140507040 - 12378, key.toInt()) + settingsClass.classLoader +
                                    decrypt(140507040 + 14443, 140507040 + 14235, key.toInt()) + ClientId.currentOrNull + ')')

        // Suspends until the settings flow emits its first configuration that is not `Loading`.
        val lobbyConfiguration = settings.currentConfig.first { lobbySettings ->
          lobbySettings !is LobbyServerConfiguration.Loading
        }

        // The `Disabled` and `Enterprise` branches throw, so only `Public` goes on to create a
        // session.
        when (lobbyConfiguration) {
          LobbyServerConfiguration.Disabled -> {
            error(decrypt(140507040 + 14444, 140507040 + 27383, key.toInt()))
          }
          is LobbyServerConfiguration.Enterprise -> {
            error(decrypt(140507040 + 14445, -140507040 - 23650, key.toInt()))
          }
          is LobbyServerConfiguration.Public -> {
            // The stored lobby URL is replaced only when it is editable and still equals the
            // default.
            if (lobbyConfiguration.url.isEditable && lobbyConfiguration.url.serverURL == CodeWithMeSystemSettings.DEFAULT_LOBBY_URL) {
              logger.error(decrypt(140507040 + 14446, 140507040 + 31294, key.toInt()))
              val systemSettingsClass = CodeWithMeSystemSettings::class.java
              val systemSettings = ApplicationManager.getApplication().getService(systemSettingsClass)
                ?: throw RuntimeException(decrypt(140507040 + 14447, 140507040 + 14260, key.toInt()) + systemSettingsClass.name +
                                          decrypt(140507040 + 14432, 140507040 + 27586, key.toInt()) + systemSettingsClass.classLoader +
                                          decrypt(140507040 + 14433, -140507040 - 4779, key.toInt()) + ClientId.currentOrNull + ')')
              systemSettings.setLobbyUrlToPropertiesComponent(URL(decrypt(140507040 + 14434, 140507040 + 31261, key.toInt())))
            }
            logger.info(decrypt(140507040 + 14436, -140507040 - 32487, key.toInt()) + lobbyConfiguration.url.serverURL)
            // Blocks for up to one minute; a timeout or a failed session throws and ends up in
            // `onFailure`.
            val joinLink: URI = CwmConnectionService.getInstance(project)
              .startSession()
              .toCompletableFuture()
              .get(1, TimeUnit.MINUTES)

            logger.info(decrypt(140507040 + 14437, -140507040 - 15405, key.toInt()) + joinLink + decrypt(140507040 + 14438, 140507040 + 4553, key.toInt()) + gatewayLink)
            // Creates the file, or overwrites it, with the join link text.
            gatewayLink.writeText(joinLink.toString())
            logger.info(decrypt(140507040 + 14488, -140507040 - 29870, key.toInt()) + joinLink + decrypt(140507040 + 14489, -140507040 - 11155, key.toInt()) + gatewayLink)
          }
          LobbyServerConfiguration.Loading -> {
            error(decrypt(140507040 + 14435, -140507040 - 3149, key.toInt()))
          }
        }
      }
    }.onFailure {
      // Logs the message together with the throwable, so the stack trace is kept.
      Logger.getInstance(this::class.java).error(decrypt(140507040 + 14490, 140507040 + 32126, key.toInt()) + it.message, it)
    }
  }
}
