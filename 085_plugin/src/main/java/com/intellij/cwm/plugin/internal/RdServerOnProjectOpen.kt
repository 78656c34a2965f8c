/*
 * Startup activity that prepares the remote-development host once per process and then, depending
 * on three looked-up settings, starts listening on a port, connects the project session, or writes
 * a session join link to a file. Every log text and setting key is stored encoded in the companion
 * and decoded lazily by decryptString, which indexes into the table that unpackStrings builds
 * during companion initialization. Setting values are fetched through lookupValue, a reflective
 * static call. Any failure inside execute, including deliberate errors and timeouts, is caught and
 * logged, not rethrown.
 */
package com.intellij.cwm.plugin.internal

import com.intellij.cwm.plugin.impl.CodeWithMeProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.RdCoroutineHost
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.refactoring.rename.inplace.InplaceRefactoring
import com.intellij.util.ui.EdtInvocationManager
import com.jetbrains.codeWithMe.model.ReflectiveInvoker
import com.jetbrains.rd.platform.codeWithMe.options.CodeWithMeSystemSettings
import com.jetbrains.rd.platform.util.IdeaRdLoggerFactor
import com.jetbrains.rd.util.ILoggerFactory
import com.jetbrains.rd.util.Statics
import com.jetbrains.rdserver.impl.FixedPortProvider
import com.jetbrains.rdserver.impl.HostSessionServer
import com.jetbrains.rdserver.ui.RdServerEdtInvocationManager
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.path.writeText
import kotlin.text.toIntOrNull

class RdServerOnProjectOpen : ProjectActivity {
  override suspend fun execute(project: Project) {
    val seed = 132621524337560L
    try {
      // getAndSet makes only the first project opening in the process run the global setup below;
      // every later project returns here even if the first run failed.
      if (initiatedListening.getAndSet(true)) return
      Statics.of(ILoggerFactory::class).push(IdeaRdLoggerFactor)
      RdCoroutineHost.init()
      EdtInvocationManager.setEdtInvocationManager(RdServerEdtInvocationManager())
      InplaceRefactoring.setShowBalloonInHeadlessMode(true)

      // A value that does not parse as an Int yields null, which is treated the same as an absent
      // port.
      val port = lookupValue(decryptString(1524213030 - 23181, -1524213030 + 40896, seed.toInt()), seed)?.toIntOrNull()
      val address = lookupValue(decryptString(1524213030 - 23182, -1524213030 + 36173, seed.toInt()), seed)
      // The path is made absolute right away, so the later existence check, move and write all use
      // one resolved location.
      val fileToCreateJoinLink = lookupValue(decryptString(1524213030 - 23179, 1524213030 - 15406, seed.toInt()), seed)?.let { Path.of(it).toAbsolutePath() }
      // A port and a join-link file together are rejected: error throws IllegalStateException,
      // which the outer catch logs.
      if (port != null && fileToCreateJoinLink != null) {
        error(decryptString(1524213030 - 23180, -1524213030 + 36692, seed.toInt()))
      }
      if (port != null) {
        logger.info(decryptString(1524213030 - 23177, -1524213030 + 27275, seed.toInt()) + port +
                    decryptString(1524213030 - 23178, -1524213030 + 15454, seed.toInt()) + address)
        if (UnattendedHostManager.getInstance().isUnattendedMode) {
          logger.info(decryptString(1524213030 - 23175, 1524213030 - 32853, seed.toInt()) + port +
                      decryptString(1524213030 - 23176, -1524213030 + 28755, seed.toInt()) + address)
          // With no address the interface stays null and is passed to startListening as such.
          val interfaceAddress = address?.let { InetAddress.getByName(it) }
          HostSessionServer.getInstance().startListening(
            project.lifetime,
            service<UnattendedHostManager>().connectionManager,
            interfaceAddress,
            FixedPortProvider(port),
            true,
            true,
          )
        }
        else {
          // Outside unattended mode the port is used to connect this project's session, with a
          // decoded default host when no address was given.
          CodeWithMeProjectSession.getInstance(project).connect(address ?: decryptString(1524213030 - 23189, 1524213030 - 30166, seed.toInt()), port)
        }
      }

      fileToCreateJoinLink ?: return
      logger.info(decryptString(1524213030 - 23190, 1524213030 - 15201, seed.toInt()) + fileToCreateJoinLink)

      // An existing file is first moved to a fresh temp file in the same directory and then
      // deleted.
      if (Files.exists(fileToCreateJoinLink)) {
        logger.info(fileToCreateJoinLink.toString() + decryptString(1524213030 - 23187, -1524213030 + 16748, seed.toInt()))
        val safeFile = Files.createTempFile(fileToCreateJoinLink.parent, "", decryptString(1524213030 - 23188, -1524213030 + 13175, seed.toInt())).toAbsolutePath()
        Files.move(fileToCreateJoinLink, safeFile, StandardCopyOption.REPLACE_EXISTING)
        logger.info(decryptString(1524213030 - 23183, -1524213030 + 15278, seed.toInt()) + fileToCreateJoinLink +
                    decryptString(1524213030 - 23184, 1524213030 - 19025, seed.toInt()) + safeFile)
          Files.delete(safeFile)
        logger.info(decryptString(1524213030 - 23197, 1524213030 - 20942, seed.toInt()) + safeFile)
      }

      val lobbyUrl = CodeWithMeSystemSettings.getLobbyUrl()
      // The stored lobby URL is replaced only when it is editable and still equals the default
      // value.
      if (lobbyUrl.isEditable) {
        if (lobbyUrl.serverURL == CodeWithMeSystemSettings.DEFAULT_LOBBY_URL) {
          logger.error(decryptString(1524213030 - 23198, -1524213030 + 39318, seed.toInt()))
          CodeWithMeSystemSettings.setLobbyUrlToPropertiesComponent(URI(decryptString(1524213030 - 23195, 1524213030 - 18395, seed.toInt())))
        }
      }
      val externURI = lobbyUrl.serverURL
      logger.info(decryptString(1524213030 - 23196, -1524213030 + 39307, seed.toInt()) + externURI)
      // Blocks for up to one minute for the session's server URL; a timeout or failure ends in the
      // outer catch and no file is written.
      val joinLink = CodeWithMeProjectSession.getInstance(project).serverUrlFuture().toCompletableFuture().get(1, TimeUnit.MINUTES)
      logger.info(decryptString(1524213030 - 23193, 1524213030 - 39324, seed.toInt()) + joinLink +
                  decryptString(1524213030 - 23194, -1524213030 + 24509, seed.toInt()) + fileToCreateJoinLink)
      fileToCreateJoinLink.writeText(joinLink.toString())
      logger.info(decryptString(1524213030 - 23192, -1524213030 + 33041, seed.toInt()) + joinLink +
                  decryptString(1524213030 - 23205, 1524213030 - 12673, seed.toInt()) + fileToCreateJoinLink)
    }
    catch (t: Throwable) {
      Logger.getInstance(javaClass).error(decryptString(1524213030 - 23206, 1524213030 - 40650, seed.toInt()) + t.message, t)
    }
  }

  companion object {
    // Masks used to unpack the encoded string table
    private val segmentMasks = intArrayOf(26, 67, 86, 69, 20, 24, 7)

    // Substitution table selected by the first character of an encoded string
    private val shiftTable = intArrayOf(
      215, 76, 34, 198, 66, 38, 176, 167, 161, 117,
      131, 142, 170, 124, 111, 13, 61, 214, 137, 97,
      93, 4, 17, 144, 37, 28, 1, 251, 240, 64,
      204, 193, 223, 51, 41, 32, 230, 228, 202, 15,
      205, 192, 7, 100, 168, 227, 130, 107, 197, 189,
      71, 225, 12, 184, 183, 154, 56, 141, 21, 5,
      98, 174, 182, 201, 68, 147, 179, 24, 83, 254,
      246, 181, 210, 2, 244, 85, 87, 190, 112, 255,
      3, 235, 226, 22, 191, 164, 30, 217, 78, 110,
      50, 133, 104, 55, 200, 218, 135, 196, 165, 63,
      9, 84, 69, 239, 252, 158, 116, 211, 40, 224,
      171, 81, 209, 106, 122, 118, 222, 11, 91, 77,
      159, 19, 25, 89, 95, 105, 172, 229, 49, 139,
      6, 199, 187, 114, 39, 249, 232, 242, 86, 0,
      46, 80, 62, 132, 149, 36, 175, 207, 52, 82,
      173, 88, 94, 79, 102, 134, 163, 148, 23, 146,
      216, 29, 157, 60, 169, 16, 59, 233, 203, 160,
      245, 42, 247, 231, 241, 31, 47, 188, 45, 185,
      53, 44, 27, 166, 125, 162, 129, 156, 26, 220,
      153, 58, 8, 127, 113, 57, 121, 253, 180, 70,
      194, 103, 238, 150, 73, 115, 33, 14, 108, 138,
      151, 195, 140, 67, 123, 35, 126, 206, 128, 178,
      72, 250, 10, 75, 248, 65, 101, 18, 236, 109,
      90, 243, 48, 54, 237, 92, 212, 119, 96, 221,
      43, 145, 155, 74, 99, 143, 20, 186, 177, 234,
      219, 208, 120, 213, 136, 152,
    )

    // Strings are kept encoded and decoded on first use
    private val encryptedStrings: Array<String?> = unpackStrings()
    /**
     * Cache parallel to encryptedStrings: a slot stays null until its string is first decoded and
     * is then reused for every later call.
     */
    private val decryptedStrings = arrayOfNulls<String>(30)

    private val logger = logger<RdServerOnProjectOpen>()
    /**
     * Companion fields initialize in declaration order, so the tables above must already exist
     * when these decode calls run.
     */
    @JvmField
    val listenOnProjectOpenPortProperty: String = decryptString(-589443015, -589456819, 100488760367395L.toInt())
    @JvmField
    val listenOnInterfaceProperty: String = decryptString(-589443010, -589440598, 100488760367395L.toInt())
    private val createSessionJoinLinkFileOnProjectOpenProperty: String = decryptString(-589443009, 589453842, 100488760367395L.toInt())
    /**
     * Shared by all projects; it is never reset, so setup runs at most once per process.
     */
    private val initiatedListening = AtomicBoolean(false)

    /**
     * Reads data as length-prefixed segments: each segment's length comes from the character just
     * after the previous one, and the first length is given directly. Each character j is XORed
     * with key xor segmentMasks[j % 7], so the mask repeats every seven characters. A second pass
     * restarts with its own length and key, and the array is returned once that pass reaches the
     * end of data.
     */
    private fun unpackStrings(): Array<String?> {
      val result = arrayOfNulls<String>(30)
      var count = 0
      var data = ""
      var segmentLength = '+'.code
      var key = 4
      var secondPass = false
      var position = -1
      while (true) {
        position++
        val chars = data.substring(position, position + segmentLength).toCharArray()
        for (j in chars.indices) {
          // Example: with key 4 and j = 1 the mask is 4 xor 67 = 71, so the character code is
          // XORed with 71.
          chars[j] = (chars[j].code xor (key xor segmentMasks[j % 7])).toChar()
        }
        result[count++] = String(chars).intern()
        position += segmentLength
        if (position < data.length) {
          segmentLength = data[position].code
          continue
        }
        if (secondPass) return result
        data = ""
        segmentLength = '\u001c'.code
        key = 83
        secondPass = true
        position = -1
      }
    }

    /**
     * selector xor seed xor 0x4901, cut to 16 bits, must land in 0..29; any other result throws
     * ArrayIndexOutOfBoundsException.
     */
    private fun decryptString(selector: Int, key: Int, seed: Int): String {
      val index = (selector xor seed xor 0x4901) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The first encoded character's low byte picks a shift that is subtracted from both
        // starting keys.
        val shift = shiftTable[chars[0].code and 0xff]
        val mixedKey = key xor seed
        // Example: a low byte of 16 with a shift of 20 gives -4, which wraps to 252.
        var evenKey = (mixedKey and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        // The odd-position key comes from the second byte of the mixed key, wrapped into 0..255
        // the same way.
        var oddKey = ((mixedKey and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            // After each even character the key is rotated right by three bits within a byte and
            // XORed with the decoded character, so every later output depends on all earlier ones;
            // for example key 1 rotates to 32 before the XOR.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }

    /**
     * Packs the argument, resolves a static method from the numeric id and seed, and calls it with
     * no receiver; a null result means the value is not set.
     */
    private fun lookupValue(argument: String, seed: Long): String? {
      val arguments = ReflectiveInvoker.packArguments(argument)
      val method = ReflectiveInvoker.resolveMethod(210983465846565236L, seed)
      return try {
        method.invoke(null, *arguments) as String?
      }
      catch (e: InvocationTargetException) {
        // Unwrapping passes the called method's own exception to execute's catch instead of the
        // reflection wrapper.
        throw e.targetException
      }
    }
  }
}
