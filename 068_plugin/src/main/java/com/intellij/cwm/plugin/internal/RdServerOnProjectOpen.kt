/*
 * Runs setup on project open and, depending on system properties, either accepts incoming
 * connections on a fixed port or starts a session and writes its join link into a file. A shared
 * AtomicBoolean lets only the first call to execute do any of this. Later calls return at once,
 * for this project or any other. Before any connection work, the method installs the rd logger
 * factory, the coroutine host and the EDT invocation manager. Property names and log text come
 * from decryptString, which reads a slot of the table built at class load and caches the decoded
 * value. Any throwable raised in execute is logged and not rethrown.
 */
package com.intellij.cwm.plugin.internal

import com.intellij.cwm.plugin.license.ConnectionService
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.RdCoroutineHost
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.refactoring.rename.inplace.InplaceRefactoring
import com.intellij.util.getApplication
import com.intellij.util.ui.EdtInvocationManager
import com.jetbrains.rd.platform.codeWithMe.options.CodeWithMeSystemSettings
import com.jetbrains.rd.platform.util.IdeaRdLoggerFactor
import com.jetbrains.rd.util.ILoggerFactory
import com.jetbrains.rd.util.Statics
import com.jetbrains.rdserver.connection.ConnectionListener
import com.jetbrains.rdserver.connection.FixedPortProvider
import com.jetbrains.rdserver.ui.RdServerEdtInvocationManager
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import java.net.InetAddress
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.path.writeText

/**
 * On the first project open, starts listening for connections on a configured port,
 * or writes a session join link into a configured file.
 */
class RdServerOnProjectOpen : ProjectActivity {
  /**
   * Holds state shared by every project: the string tables, the resolved property names, the
   * logger and the once-only flag.
   */
  companion object {
    // Encoded string table, decoded once when the class is loaded
    private val encodedStrings: Array<String?> = decodeStringTable()
    /**
     * Lazy cache with one entry per slot of encodedStrings; each entry stays null until
     * decryptString first asks for that slot.
     */
    private val decodedStrings = arrayOfNulls<String>(30)

    @JvmField
    val listenOnProjectOpenPortProperty : String = decryptString(338795024, -338805107, 66559446978796L.toInt())

    @JvmField
    val listenOnInterfaceProperty : String = decryptString(338795031, 338794574, 66559446978796L.toInt())
    /**
     * Resolved the same way as the two public names, but kept private to this class.
     */
    private val createSessionJoinLinkFileOnProjectOpenProperty : String = decryptString(338795030, 338793951, 66559446978796L.toInt())

    private val logger : Logger = Logger.getInstance(RdServerOnProjectOpen::class.java)
    /**
     * Process-wide flag. getAndSet in execute lets only the first caller through, and it stays set
     * even if that first run fails.
     */
    private val initiatedListening = AtomicBoolean(false)

    // Splits the packed data into length-prefixed chunks and unmasks each chunk
    private fun decodeStringTable(): Array<String?> {
      // Has room for at most 30 entries; count is the next free slot.
      val table = arrayOfNulls<String>(30)
      var count = 0
      var data = ""
      var dataLength = data.length
      // The first chunk has a fixed length. Each later length is read from the character right
      // after the previous chunk.
      var chunkLength = 43
      // Starts at -1 because the loop increments offset before reading. The same step later skips
      // the length character between chunks.
      var offset = -1
      // Each part has its own key, which is combined with a position-dependent mask below.
      var xorKey = 5
      var secondPart = false
      while (true) {
        offset++
        val chars = data.substring(offset, offset + chunkLength).toCharArray()
        var position = 0
        do {
          // The mask repeats every 7 characters. For example, positions 1 and 8 both use 69,
          // because 8 % 7 == 1.
          val mask = when (position % 7) {
            0 -> 23
            1 -> 69
            2 -> 76
            3 -> 67
            4 -> 119
            5 -> 49
            else -> 63
          }
          chars[position] = (chars[position].code xor (xorKey xor mask)).toChar()
          position++
        } while (position < chars.size)
        // Interned so that equal decoded strings share a single instance.
        table[count++] = String(chars).intern()
        // Moves past the chunk just read onto the length character of the next chunk.
        offset += chunkLength
        if (offset < dataLength) {
          chunkLength = data[offset].code
        } else if (!secondPart) {
          data = ""
          dataLength = data.length
          chunkLength = 28
          offset = -1
          xorKey = 92
          secondPart = true
        } else {
          return table
        }
      }
    }

    // Returns the decoded table entry selected by the given values, caching the result
    private fun decryptString(index: Int, seed: Int, key: Int): String {
      // The slot comes from XORing index, key and a constant, then keeping the low 16 bits. The
      // result must be below 30, or the array lookup throws.
      val slot = (index xor key xor 0xae7) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        // The low byte of the slot's first character is passed through substitution. The result is
        // subtracted from both running keys.
        val shift = substitution(chars[0].code and 0xff)
        // The low byte of seed xor key starts the key for even positions, and the next byte starts
        // the key for odd positions.
        val mixed = seed xor key
        var evenKey = (mixed and 0xff) - shift
        // Wraps a negative difference back into 0..255. For example, 10 - 211 = -201 becomes 55.
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            // Rotates the 8-bit key right by 3 and mixes in the character just produced. Each
            // output therefore depends on every earlier character of the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          } else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }

    /**
     * Maps a byte value to another value. Inputs 0..254 are listed, and anything else, including
     * 255, yields 47.
     */
    private fun substitution(value: Int): Int = when (value) {
      0 -> 211; 1 -> 1; 2 -> 201; 3 -> 244; 4 -> 50; 5 -> 215; 6 -> 42; 7 -> 104
      8 -> 190; 9 -> 122; 10 -> 230; 11 -> 21; 12 -> 139; 13 -> 133; 14 -> 11; 15 -> 128
      16 -> 2; 17 -> 239; 18 -> 160; 19 -> 213; 20 -> 126; 21 -> 24; 22 -> 40; 23 -> 56
      24 -> 96; 25 -> 27; 26 -> 125; 27 -> 161; 28 -> 41; 29 -> 249; 30 -> 166; 31 -> 66
      32 -> 112; 33 -> 49; 34 -> 200; 35 -> 156; 36 -> 101; 37 -> 188; 38 -> 197; 39 -> 233
      40 -> 115; 41 -> 70; 42 -> 114; 43 -> 12; 44 -> 99; 45 -> 229; 46 -> 74; 47 -> 152
      48 -> 210; 49 -> 204; 50 -> 58; 51 -> 25; 52 -> 121; 53 -> 72; 54 -> 28; 55 -> 68
      56 -> 253; 57 -> 129; 58 -> 221; 59 -> 237; 60 -> 242; 61 -> 69; 62 -> 53; 63 -> 232
      64 -> 34; 65 -> 77; 66 -> 93; 67 -> 170; 68 -> 10; 69 -> 102; 70 -> 54; 71 -> 16
      72 -> 55; 73 -> 37; 74 -> 219; 75 -> 163; 76 -> 46; 77 -> 80; 78 -> 83; 79 -> 43
      80 -> 32; 81 -> 222; 82 -> 142; 83 -> 44; 84 -> 144; 85 -> 98; 86 -> 151; 87 -> 71
      88 -> 30; 89 -> 255; 90 -> 189; 91 -> 86; 92 -> 76; 93 -> 130; 94 -> 13; 95 -> 33
      96 -> 52; 97 -> 179; 98 -> 226; 99 -> 234; 100 -> 38; 101 -> 184; 102 -> 205; 103 -> 135
      104 -> 173; 105 -> 182; 106 -> 145; 107 -> 5; 108 -> 9; 109 -> 191; 110 -> 185; 111 -> 235
      112 -> 73; 113 -> 176; 114 -> 141; 115 -> 181; 116 -> 6; 117 -> 134; 118 -> 111; 119 -> 250
      120 -> 199; 121 -> 35; 122 -> 212; 123 -> 206; 124 -> 94; 125 -> 207; 126 -> 159; 127 -> 248
      128 -> 223; 129 -> 109; 130 -> 218; 131 -> 39; 132 -> 107; 133 -> 196; 134 -> 136; 135 -> 124
      136 -> 192; 137 -> 241; 138 -> 90; 139 -> 59; 140 -> 203; 141 -> 89; 142 -> 108; 143 -> 116
      144 -> 15; 145 -> 195; 146 -> 82; 147 -> 106; 148 -> 138; 149 -> 208; 150 -> 100; 151 -> 26
      152 -> 186; 153 -> 137; 154 -> 217; 155 -> 243; 156 -> 154; 157 -> 65; 158 -> 63; 159 -> 120
      160 -> 162; 161 -> 187; 162 -> 238; 163 -> 236; 164 -> 178; 165 -> 202; 166 -> 140; 167 -> 79
      168 -> 167; 169 -> 149; 170 -> 78; 171 -> 169; 172 -> 51; 173 -> 216; 174 -> 165; 175 -> 231
      176 -> 19; 177 -> 227; 178 -> 87; 179 -> 198; 180 -> 61; 181 -> 174; 182 -> 119; 183 -> 177
      184 -> 23; 185 -> 110; 186 -> 224; 187 -> 22; 188 -> 164; 189 -> 113; 190 -> 132; 191 -> 209
      192 -> 14; 193 -> 168; 194 -> 57; 195 -> 84; 196 -> 60; 197 -> 155; 198 -> 117; 199 -> 146
      200 -> 64; 201 -> 252; 202 -> 29; 203 -> 247; 204 -> 31; 205 -> 150; 206 -> 175; 207 -> 153
      208 -> 20; 209 -> 240; 210 -> 148; 211 -> 171; 212 -> 36; 213 -> 45; 214 -> 143; 215 -> 103
      216 -> 95; 217 -> 62; 218 -> 158; 219 -> 0; 220 -> 105; 221 -> 88; 222 -> 254; 223 -> 180
      224 -> 91; 225 -> 131; 226 -> 81; 227 -> 18; 228 -> 245; 229 -> 17; 230 -> 67; 231 -> 225
      232 -> 228; 233 -> 214; 234 -> 123; 235 -> 48; 236 -> 246; 237 -> 127; 238 -> 97; 239 -> 3
      240 -> 75; 241 -> 92; 242 -> 194; 243 -> 220; 244 -> 7; 245 -> 118; 246 -> 251; 247 -> 183
      248 -> 147; 249 -> 157; 250 -> 85; 251 -> 172; 252 -> 4; 253 -> 193; 254 -> 8
      else -> 47
    }
  }

  /**
   * Called by the platform as a project startup activity. Every path through the body is wrapped
   * in one try block.
   */
  override suspend fun execute(project: Project) {
    // The same key is passed to every decryptString call in this method.
    val stringKey = 62635585145539L.toInt()
    try {
      if (initiatedListening.getAndSet(true)) return

      // Routes rd logging through the IDE logger. This happens before the rd coroutine host and
      // connection code below run.
      Statics.of(ILoggerFactory::class).push(IdeaRdLoggerFactor)

      RdCoroutineHost.init()

      EdtInvocationManager.setEdtInvocationManager(RdServerEdtInvocationManager())
      InplaceRefactoring.setShowBalloonInHeadlessMode(true)

      // toIntOrNull turns a missing or non-numeric value, such as "abc", into null, which is
      // treated as no port.
      val port = System.getProperty(decryptString(2077066290 - 1038, 2077066290 + 6446, stringKey))?.toIntOrNull()
      val listenOnInterface = System.getProperty(decryptString(2077066290 - 1037, -2077066290 - 16326, stringKey))
      // A relative path is resolved against the process working directory.
      val createSessionJoinLinkFileOnProjectOpen = System.getProperty(decryptString(2077066290 - 1036, -2077066290 - 2462, stringKey))
        ?.let { Path.of(it).toAbsolutePath() }

      // Listening on a port and writing a join link file are mutually exclusive
      if (port != null && createSessionJoinLinkFileOnProjectOpen != null) error(decryptString(2077066290 - 1035, 2077066290 + 1408, stringKey))

      if (port != null) {
        logger.info("${decryptString(2077066290 - 1042, -2077066290 - 29585, stringKey)}$port${decryptString(2077066290 - 1041, -2077066290 - 8374, stringKey)}$listenOnInterface")

        // In unattended mode the listener is bound directly. Otherwise the port is handed to
        // ConnectionService for a local debug connection.
        if (UnattendedHostManager.getInstance().isUnattendedMode) {
          logger.info("${decryptString(2077066290 - 1040, -2077066290 - 22121, stringKey)}$port${decryptString(2077066290 - 1039, -2077066290 - 4009, stringKey)}$listenOnInterface")
          // When the property is unset, null is passed as the interface. A name that cannot be
          // resolved throws and ends up in the catch below.
          val bindInterface = if (listenOnInterface != null) InetAddress.getByName(listenOnInterface) else null
          // The listener is bound to the project's lifetime and uses the unattended host's
          // connection manager with the fixed port.
          ConnectionListener.getInstance().startListening(
            project.lifetime,
            getApplication().service<UnattendedHostManager>().connectionManager,
            bindInterface,
            FixedPortProvider(port),
            true,
            true)
        } else {
          // Falls back to a table-provided interface when the property is unset.
          val listenOnInterfaceFixed = listenOnInterface ?: decryptString(2077066290 - 1030, -2077066290 - 673, stringKey)
          ConnectionService.getProject(project).connectLocalDebug(listenOnInterfaceFixed, port)
        }
      }

      // Because both settings together raise an error earlier, the code below runs only when no
      // port was given.
      if (createSessionJoinLinkFileOnProjectOpen == null) return
      logger.info("${decryptString(2077066290 - 1029, 2077066290 + 4373, stringKey)}$createSessionJoinLinkFileOnProjectOpen")
      // An existing file is first moved to a fresh temp file in the same directory and then
      // deleted.
      if (Files.exists(createSessionJoinLinkFileOnProjectOpen)) {
        logger.info("$createSessionJoinLinkFileOnProjectOpen${decryptString(2077066290 - 1028, -2077066290 - -701, stringKey)}")
        // createTempFile uses an empty prefix and a suffix from the table, and creates the file in
        // the target's parent directory.
        val tempFile = Files.createTempFile(createSessionJoinLinkFileOnProjectOpen.parent, "", decryptString(2077066290 - 1027, 2077066290 + 20915, stringKey)).toAbsolutePath()
        Files.move(createSessionJoinLinkFileOnProjectOpen, tempFile, StandardCopyOption.REPLACE_EXISTING)
        logger.info("${decryptString(2077066290 - 1032, -2077066290 - 21990, stringKey)}$createSessionJoinLinkFileOnProjectOpen${decryptString(2077066290 - 1031, -2077066290 - 25599, stringKey)}$tempFile")
        Files.delete(tempFile)
        logger.info("${decryptString(2077066290 - 1022, 2077066290 + 26573, stringKey)}$tempFile")
      }

      val lobbyUrl = CodeWithMeSystemSettings.getLobbyUrl()
      // Only an editable lobby URL that still equals the default is replaced. That case is logged
      // as an error before the stored URL is overwritten.
      if (lobbyUrl.isEditable) {
        if (lobbyUrl.getServerURL() == CodeWithMeSystemSettings.DEFAULT_LOBBY_URL) {
          logger.error(decryptString(2077066290 - 1021, 2077066290 + 19915, stringKey))
          CodeWithMeSystemSettings.setLobbyUrlToPropertiesComponent(URI(decryptString(2077066290 - 1020, 2077066290 + 29250, stringKey)))
        }
      }

      logger.info("${decryptString(2077066290 - 1019, 2077066290 + 28803, stringKey)}${lobbyUrl.getServerURL() }")
      // Blocks for at most one minute waiting for the session's join link. A timeout or a failed
      // future throws into the catch below.
      val sessionJoinLink = ConnectionService.getProject(project).startSession().toCompletableFuture()[1, TimeUnit.MINUTES]
      logger.info("${decryptString(2077066290 - 1026, 2077066290 + 26969, stringKey)}$sessionJoinLink${decryptString(2077066290 - 1025, 2077066290 + 20370, stringKey)}$createSessionJoinLinkFileOnProjectOpen")
      // Writes the link's text to the target file.
      createSessionJoinLinkFileOnProjectOpen.writeText(sessionJoinLink.toString())
      logger.info("${decryptString(2077066290 - 1023, -2077066290 - 1333, stringKey)}$sessionJoinLink${decryptString(2077066290 - 1014, -2077066290 - 16647, stringKey)}$createSessionJoinLinkFileOnProjectOpen")
    }
    catch (cause: Throwable) {
      // Logs the message together with the stack trace. Nothing is rethrown, so a failure here
      // never propagates to the platform.
      Logger.getInstance(this::class.java).error("${decryptString(2077066290 - 1013, -2077066290 - 15893, stringKey)}${cause.message}", cause)
    }
  }
}
