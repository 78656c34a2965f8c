/*
 * Starts a collaboration session for a project as it opens, driven by three JVM system properties:
 * a port, an interface and a file path. execute runs the setup at most once per application,
 * guarded by a shared AtomicBoolean. If a port is given, it listens through InviteLinkSource. If a
 * path is given, it waits for a public lobby configuration, creates a join link and writes it to
 * that file. Every string literal and property name is resolved at runtime through decryptString,
 * which reads a table that the companion builds when the class loads.
 */
package com.intellij.cwm.plugin.internal

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.CodeWithMeAvailabilityService
import com.intellij.cwm.plugin.license.InviteLinkSource
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.options.LobbyServerConfiguration
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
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
import kotlin.io.path.exists
import kotlin.io.path.writeText
import kotlinx.coroutines.flow.first

/**
 * Runs as a ProjectActivity, so execute is called for each opened project. The companion state
 * limits the real work to the first call that passes the availability check.
 */
class RdServerOnProjectOpen : ProjectActivity {
  companion object {
    /**
     * Companion properties initialize in declaration order. The two arrays must stay above the
     * property-name fields, because those fields call decryptString during class initialization.
     */
    private val encryptedStrings: Array<String> = loadEncryptedStrings()
    /**
     * Holds one cached decoded string per table slot. A null entry means the slot has not been
     * decoded yet.
     */
    private val decryptedStrings = arrayOfNulls<String>(38)

    @JvmField
    val listenOnProjectOpenPortProperty: String = decryptString(1538329320, -1538351557, 116889073313847L.toInt())
    @JvmField
    val listenOnInterfaceProperty: String = decryptString(1538329327, 1538340531, 116889073313847L.toInt())
    private val createSessionJoinLinkFileOnProjectOpenProperty: String = decryptString(1538329326, -1538355515, 116889073313847L.toInt())
    private val logger = Logger.getInstance(RdServerOnProjectOpen::class.java)

    /**
     * This flag is shared by all projects in the application. After the first successful
     * getAndSet, later projects skip setup, even if that first run failed part way.
     */
    private val initiatedListening = AtomicBoolean(false)

    private fun loadEncryptedStrings(): Array<String> {
      val strings = ArrayList<String>(38)
      // Each call appends the chunks of one segment to the same list. The order of the calls
      // therefore fixes the slot numbers that decryptString indexes.
      readSegment("", '+'.code, 31, strings)
      readSegment("", '\u001c'.code, 110, strings)
      return strings.toTypedArray()
    }

    // Splits length-prefixed chunks and unmasks each character of a chunk
    private fun readSegment(data: String, firstLength: Int, key: Int, out: MutableList<String>) {
      var length = firstLength
      var position = 0
      while (true) {
        val chars = data.substring(position, position + length).toCharArray()
        for (index in chars.indices) {
          // The mask cycles with the position inside the chunk. For example, index 9 gives 9 % 7 =
          // 2, so that character is xored with key xor 94.
          val mask = when (index % 7) {
            0 -> 66; 1 -> 5; 2 -> 94; 3 -> 18; 4 -> 18; 5 -> 24
            else -> 74
          }
          chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        out.add(String(chars).intern())
        position += length
        if (position >= data.length) {
          return
        }
        // After the first chunk, the character at the current position stores the next chunk's
        // length and is not part of the output.
        length = data[position].code
        position++
      }
    }

    // Resolves an obfuscated string constant from its table slot and mixing keys, caching the result
    private fun decryptString(id: Int, mix: Int, key: Int): String {
      // Only the low 16 bits of id xor key xor 0x62fc select the slot, so different id and key
      // pairs can reach the same cached string.
      val index = (id xor key xor 0x62fc) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index].toCharArray()
        // The low byte of the first stored character is mapped through a fixed 256-entry
        // substitution to give the base that both running keys subtract.
        val base = when (chars[0].code and 0xff) {
          0 -> 234; 1 -> 159; 2 -> 241; 3 -> 66; 4 -> 101; 5 -> 170; 6 -> 19; 7 -> 142
          8 -> 42; 9 -> 223; 10 -> 128; 11 -> 160; 12 -> 254; 13 -> 206; 14 -> 9; 15 -> 40
          16 -> 245; 17 -> 248; 18 -> 152; 19 -> 82; 20 -> 15; 21 -> 109; 22 -> 122; 23 -> 235
          24 -> 51; 25 -> 220; 26 -> 52; 27 -> 246; 28 -> 59; 29 -> 38; 30 -> 87; 31 -> 29
          32 -> 80; 33 -> 149; 34 -> 1; 35 -> 56; 36 -> 191; 37 -> 187; 38 -> 116; 39 -> 204
          40 -> 32; 41 -> 30; 42 -> 154; 43 -> 143; 44 -> 20; 45 -> 180; 46 -> 125; 47 -> 164
          48 -> 134; 49 -> 131; 50 -> 113; 51 -> 145; 52 -> 100; 53 -> 255; 54 -> 94; 55 -> 111
          56 -> 137; 57 -> 126; 58 -> 183; 59 -> 247; 60 -> 175; 61 -> 89; 62 -> 88; 63 -> 221
          64 -> 65; 65 -> 250; 66 -> 172; 67 -> 148; 68 -> 83; 69 -> 210; 70 -> 237; 71 -> 199
          72 -> 192; 73 -> 136; 74 -> 43; 75 -> 132; 76 -> 139; 77 -> 124; 78 -> 181; 79 -> 110
          80 -> 129; 81 -> 18; 82 -> 193; 83 -> 239; 84 -> 135; 85 -> 138; 86 -> 103; 87 -> 147
          88 -> 200; 89 -> 11; 90 -> 8; 91 -> 167; 92 -> 217; 93 -> 4; 94 -> 7; 95 -> 184
          96 -> 249; 97 -> 112; 98 -> 163; 99 -> 107; 100 -> 28; 101 -> 215; 102 -> 230; 103 -> 13
          104 -> 62; 105 -> 78; 106 -> 178; 107 -> 36; 108 -> 140; 109 -> 10; 110 -> 17; 111 -> 26
          112 -> 0; 113 -> 197; 114 -> 251; 115 -> 218; 116 -> 48; 117 -> 93; 118 -> 158; 119 -> 102
          120 -> 12; 121 -> 238; 122 -> 81; 123 -> 236; 124 -> 46; 125 -> 119; 126 -> 61; 127 -> 118
          128 -> 179; 129 -> 25; 130 -> 208; 131 -> 6; 132 -> 75; 133 -> 232; 134 -> 79; 135 -> 73
          136 -> 53; 137 -> 3; 138 -> 115; 139 -> 188; 140 -> 85; 141 -> 213; 142 -> 169; 143 -> 209
          144 -> 55; 145 -> 252; 146 -> 227; 147 -> 57; 148 -> 77; 149 -> 171; 150 -> 225; 151 -> 174
          152 -> 104; 153 -> 157; 154 -> 121; 155 -> 35; 156 -> 14; 157 -> 182; 158 -> 155; 159 -> 203
          160 -> 39; 161 -> 23; 162 -> 240; 163 -> 54; 164 -> 74; 165 -> 190; 166 -> 76; 167 -> 22
          168 -> 201; 169 -> 226; 170 -> 243; 171 -> 151; 172 -> 91; 173 -> 98; 174 -> 189; 175 -> 71
          176 -> 45; 177 -> 108; 178 -> 96; 179 -> 195; 180 -> 63; 181 -> 105; 182 -> 229; 183 -> 67
          184 -> 242; 185 -> 60; 186 -> 34; 187 -> 141; 188 -> 165; 189 -> 37; 190 -> 156; 191 -> 69
          192 -> 202; 193 -> 27; 194 -> 84; 195 -> 33; 196 -> 177; 197 -> 150; 198 -> 2; 199 -> 120
          200 -> 194; 201 -> 90; 202 -> 95; 203 -> 231; 204 -> 72; 205 -> 253; 206 -> 205; 207 -> 130
          208 -> 228; 209 -> 99; 210 -> 196; 211 -> 106; 212 -> 133; 213 -> 117; 214 -> 41; 215 -> 219
          216 -> 168; 217 -> 144; 218 -> 58; 219 -> 211; 220 -> 68; 221 -> 5; 222 -> 49; 223 -> 212
          224 -> 207; 225 -> 127; 226 -> 176; 227 -> 31; 228 -> 186; 229 -> 50; 230 -> 222; 231 -> 146
          232 -> 64; 233 -> 92; 234 -> 214; 235 -> 162; 236 -> 244; 237 -> 70; 238 -> 16; 239 -> 97
          240 -> 47; 241 -> 44; 242 -> 86; 243 -> 216; 244 -> 166; 245 -> 198; 246 -> 21; 247 -> 185
          248 -> 224; 249 -> 24; 250 -> 173; 251 -> 161; 252 -> 123; 253 -> 153; 254 -> 233
          else -> 114
        }
        val seed = mix xor key
        // The subtraction is wrapped into 0..255. For example, a low seed byte of 16 with a base
        // of 200 gives -184, which becomes 72.
        var evenKey = (seed and 0xff) - base
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((seed and 0xffff) ushr 8) - base
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // The expression rotates the 8-bit key right by 3 and then mixes in the character just
            // decoded. Each even-position result therefore depends on every earlier even-position
            // character.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // The string is interned and cached, so later calls with any arguments that map to this
        // slot return it without decoding again.
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }

  override suspend fun execute(project: Project) {
    // The Long is truncated to its low 32 bits. It is then used as the key for every decryptString
    // call in this method.
    val key = 62381700616355L.toInt()
    try {
      if (!CodeWithMeAvailabilityService.isAvailable()) {
        return
      }

      // getAndSet both checks and claims the flag in one atomic step, so two projects opening at
      // once cannot both continue.
      if (initiatedListening.getAndSet(true)) {
        return
      }
      // Registers IdeaRdLoggerFactor in the Statics of ILoggerFactory. This happens before
      // listening starts.
      Statics.of(ILoggerFactory::class).push(IdeaRdLoggerFactor)
      InplaceRefactoring.setShowBalloonInHeadlessMode(true)

      // A value that is not numeric makes toIntOrNull return null, so it is treated the same as an
      // unset port.
      val port = System.getProperty(decryptString(1595634271, -1595629850, key))?.toIntOrNull()

      val interfaceToListenOn = System.getProperty(decryptString(1595634270, 1595627930, key))

      // The path is made absolute here, so path.parent below refers to a real directory, not to
      // the working directory.
      val createSessionJoinLinkFileOnProjectOpenPath = System.getProperty(decryptString(1595634269, 1595620342, key))?.let {
        Path.of(it).absolute()
      }

      // Setting both a port and a file path is rejected. error throws IllegalStateException, which
      // the catch block at the end logs.
      if (port != null && createSessionJoinLinkFileOnProjectOpenPath != null) {
        error(decryptString(1595634268, 1595621443, key))
      }

      if (port != null) {
        logger.info("${decryptString(1595634267, 1595629613, key)}$port${decryptString(1595634266, 1595616734, key)}$interfaceToListenOn")
        // If no interface property is set, a fixed fallback address resolved from the table is
        // used instead.
        InviteLinkSource.Companion.getInstance(project).listen(interfaceToListenOn ?:
                                                               decryptString(1595634265, -1595611192, key), port)
      }

      // With no path property, the method ends here, after any listening has been set up.
      val path = createSessionJoinLinkFileOnProjectOpenPath ?: return

      logger.info("${decryptString(1595634264, -1595607314, key)}$path")

      if (path.exists()) {
        logger.info("$path${decryptString(1595634263, 1595611265, key)}")
        // The temporary file is created in the same directory as the target, so the move below
        // stays on one file system.
        val tempFile = Files.createTempFile(path.parent, "", decryptString(1595634262, 1595636962, key)).toAbsolutePath()

        // An existing file is renamed out of the way and then deleted, so only the freshly written
        // link ends up at the path.
        Files.move(path, tempFile, StandardCopyOption.REPLACE_EXISTING)

        logger.info("${decryptString(1595634259, -1595625628, key)}$path${decryptString(1595634258, 1595630462, key)}$tempFile")

        Files.delete(tempFile)

        logger.info("${decryptString(1595634257, -1595628340, key)}$tempFile")
      }

      // The service lookup is repeated inside the Public branch below, with the same failure
      // message built from the class name, its class loader and the current ClientId.
      val lobbySettings = ApplicationManager.getApplication().getService(CodeWithMeSystemSettings::class.java)
                          ?: throw RuntimeException("${decryptString(1595634256, -1595605120, key)}${CodeWithMeSystemSettings::class.java.name}" +
                                                    "${decryptString(1595634255, -1595625743, key)}${CodeWithMeSystemSettings::class.java.classLoader}" +
                                                    "${decryptString(1595634254, 1595631641, key)}${ClientId.currentOrNull})")

      // first suspends until the configuration flow emits a value that is not Loading. This
      // coroutine therefore waits for settings to finish loading.
      when (val configuration = lobbySettings.currentConfig.first { it !is LobbyServerConfiguration.Loading }) {
        LobbyServerConfiguration.Disabled -> error(decryptString(1595634253, -1595628680, key))
        is LobbyServerConfiguration.Enterprise -> error(decryptString(1595634252, -1595633342, key))
        is LobbyServerConfiguration.Public -> {
          // Only an editable URL that still equals DEFAULT_LOBBY_URL is replaced. A URL the user
          // changed, or one that cannot be edited, is kept.
          if (configuration.url.isEditable && configuration.url.serverURL == CodeWithMeSystemSettings.DEFAULT_LOBBY_URL) {
            logger.error(decryptString(1595634251, 1595616310, key))
            val lobbyUrlSettings = ApplicationManager.getApplication().getService(CodeWithMeSystemSettings::class.java)
                                   ?: throw RuntimeException("${decryptString(1595634250, 1595626208, key)}${CodeWithMeSystemSettings::class.java.name}" +
                                                             "${decryptString(1595634249, 1595626533, key)}${CodeWithMeSystemSettings::class.java.classLoader}" +
                                                             "${decryptString(1595634248, -1595616398, key)}${ClientId.currentOrNull})")

            lobbyUrlSettings.setLobbyUrlToPropertiesComponent(URL(decryptString(1595634247, -1595628598, key)))
          }
          logger.info("${decryptString(1595634245, -1595608288, key)}${configuration.url.serverURL}")
          // This blocks the coroutine's thread for up to one minute. A timeout throws
          // TimeoutException, which the catch block at the end logs.
          val joinLink = InviteLinkSource.Companion.getInstance(project).createJoinLink().toCompletableFuture().get(1, TimeUnit.MINUTES)
          logger.info("${decryptString(1595634244, -1595628687, key)}$joinLink${decryptString(1595634243, 1595632842, key)}$path")
          // writeText creates the file or overwrites it, using UTF-8 by default.
          path.writeText(joinLink.toString())
          logger.info("${decryptString(1595634241, -1595635328, key)}$joinLink${decryptString(1595634240, 1595627491, key)}$path")
        }
        LobbyServerConfiguration.Loading -> error(decryptString(1595634246, -1595624293, key))
      }
    }
    catch (t: Throwable) {
      // Every failure in setup ends here, including the deliberate error calls above. Failures are
      // logged with their stack trace and never reach the platform.
      Logger.getInstance(javaClass).error("${decryptString(1595634303, 1595626682, key)}${t.message}", t)
    }
  }
}
