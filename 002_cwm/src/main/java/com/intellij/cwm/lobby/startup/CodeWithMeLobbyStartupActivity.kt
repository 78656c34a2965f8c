/*
 * Runs when a project opens and, on the first call where the feature is available, reads a port, a
 * password and an output path through a reflectively resolved lookup. A port repoints the lobby
 * address, and an output path makes it wait for a settled lobby configuration, fetch a lobby URL
 * token and write it to that file. Every string literal comes from a table that
 * loadEncryptedStrings fills at class init and decrypt decodes once per slot and caches. Any
 * throwable is caught and logged at error level, not rethrown.
 */
package com.intellij.cwm.lobby.startup

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.connection.lifecycle.LobbyUrlHelper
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
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.path.writeText
import kotlinx.coroutines.flow.first

class CodeWithMeLobbyStartupActivity : ProjectActivity {
  companion object {
    private val encryptedStrings: Array<String?> = loadEncryptedStrings()
    /**
     * Decode cache indexed by slot, sized to match the table's 38 entries, so every slot decrypt
     * computes must fall in 0..37.
     */
    private val decryptedStrings = arrayOfNulls<String>(38)

    private val logger = Logger.getInstance(CodeWithMeLobbyStartupActivity::class.java)

    /**
     * Shared across all projects; getAndSet in execute lets only the first caller past the
     * availability check do the work.
     */
    private val initialized = AtomicBoolean(false)

    @JvmField
    val lobbyPropertyName: String = decrypt(-1866990162, -1867006658, 132243910039162L.toInt())
    @JvmField
    val lobbyUrlKey: String = decrypt(-1866990167, 1867007729, 132243910039162L.toInt())

    private val lobbyConfigKey = decrypt(-1866990168, -1866989721, 132243910039162L.toInt())

    // Builds the encrypted string table from two blocks of length-prefixed chunks
    private fun loadEncryptedStrings(): Array<String?> {
      // Entries are filled in order, first-block chunks then second-block chunks, through the
      // running count.
      val strings = arrayOfNulls<String>(38)
      var count = 0
      var data = ""
      var dataLength = data.length
      var chunkLength = 43
      var mask = 32
      // Starts at -1 because each pass first steps over one position, the length prefix of the
      // chunk to come; the first chunk of each block has no prefix and uses the preset length
      // instead.
      var position = -1
      var firstBlock = true
      while (true) {
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        for (j in chars.indices) {
          // The salt cycles with period 7 and is combined with the block mask, e.g. in the first
          // block at j = 3 the char is xored with 32 xor 85 = 117.
          val salt = when (j % 7) {
            0 -> 20
            1 -> 18
            2 -> 33
            3 -> 85
            4 -> 1
            5 -> 56
            else -> 42
          }
          chars[j] = (chars[j].code xor (mask xor salt)).toChar()
        }
        // Interned so that equal decoded strings share one instance.
        strings[count++] = String(chars).intern()
        position += chunkLength
        // When data remains, the char at the new position holds the next chunk's length as its
        // code.
        if (position < dataLength) {
          chunkLength = data[position].code
          continue
        }
        // Once the first block is used up, the loop restarts on the second block with its own
        // first length (28) and mask (48); ending the second block stops the loop.
        if (!firstBlock) break
        firstBlock = false
        data = ""
        dataLength = data.length
        chunkLength = 28
        mask = 48
        position = -1
      }
      return strings
    }

    // Decrypts an entry of the string table once and caches the result
    private fun decrypt(id: Int, seed: Int, key: Int): String {
      // Only the low 16 bits of id xor key xor the constant select the slot, so different id and
      // key pairs can reach the same entry.
      val slot = (id xor key xor 0xffffebf7.toInt()) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The low byte of the entry's first char picks a base value from a 256-way substitution;
        // codes whose low byte is 255 fall to 18.
        val base = when (chars[0].code and 0xff) {
          0 -> 229; 1 -> 212; 2 -> 254; 3 -> 100; 4 -> 82; 5 -> 26; 6 -> 149; 7 -> 46; 8 -> 113; 9 -> 95
          10 -> 241; 11 -> 91; 12 -> 158; 13 -> 249; 14 -> 33; 15 -> 157; 16 -> 240; 17 -> 59; 18 -> 138; 19 -> 79
          20 -> 20; 21 -> 219; 22 -> 67; 23 -> 52; 24 -> 87; 25 -> 72; 26 -> 190; 27 -> 31; 28 -> 84; 29 -> 51
          30 -> 117; 31 -> 81; 32 -> 94; 33 -> 182; 34 -> 226; 35 -> 142; 36 -> 73; 37 -> 108; 38 -> 103; 39 -> 74
          40 -> 176; 41 -> 86; 42 -> 131; 43 -> 63; 44 -> 192; 45 -> 6; 46 -> 221; 47 -> 135; 48 -> 111; 49 -> 21
          50 -> 210; 51 -> 29; 52 -> 25; 53 -> 27; 54 -> 199; 55 -> 187; 56 -> 188; 57 -> 218; 58 -> 124; 59 -> 58
          60 -> 12; 61 -> 140; 62 -> 177; 63 -> 96; 64 -> 139; 65 -> 0; 66 -> 56; 67 -> 184; 68 -> 151; 69 -> 193
          70 -> 69; 71 -> 153; 72 -> 225; 73 -> 47; 74 -> 207; 75 -> 147; 76 -> 159; 77 -> 201; 78 -> 39; 79 -> 154
          80 -> 170; 81 -> 206; 82 -> 196; 83 -> 88; 84 -> 98; 85 -> 22; 86 -> 169; 87 -> 102; 88 -> 202; 89 -> 54
          90 -> 164; 91 -> 237; 92 -> 236; 93 -> 174; 94 -> 53; 95 -> 141; 96 -> 10; 97 -> 107; 98 -> 136; 99 -> 43
          100 -> 185; 101 -> 167; 102 -> 243; 103 -> 13; 104 -> 179; 105 -> 155; 106 -> 166; 107 -> 191; 108 -> 30; 109 -> 161
          110 -> 209; 111 -> 77; 112 -> 24; 113 -> 60; 114 -> 183; 115 -> 49; 116 -> 101; 117 -> 48; 118 -> 114; 119 -> 2
          120 -> 239; 121 -> 189; 122 -> 194; 123 -> 38; 124 -> 37; 125 -> 231; 126 -> 152; 127 -> 217; 128 -> 216; 129 -> 245
          130 -> 57; 131 -> 76; 132 -> 252; 133 -> 197; 134 -> 230; 135 -> 247; 136 -> 137; 137 -> 90; 138 -> 181; 139 -> 93
          140 -> 40; 141 -> 99; 142 -> 34; 143 -> 195; 144 -> 66; 145 -> 92; 146 -> 248; 147 -> 144; 148 -> 211; 149 -> 32
          150 -> 45; 151 -> 15; 152 -> 129; 153 -> 35; 154 -> 242; 155 -> 28; 156 -> 75; 157 -> 78; 158 -> 213; 159 -> 36
          160 -> 171; 161 -> 255; 162 -> 227; 163 -> 8; 164 -> 238; 165 -> 244; 166 -> 125; 167 -> 134; 168 -> 118; 169 -> 64
          170 -> 146; 171 -> 186; 172 -> 122; 173 -> 7; 174 -> 61; 175 -> 200; 176 -> 198; 177 -> 4; 178 -> 62; 179 -> 5
          180 -> 50; 181 -> 121; 182 -> 145; 183 -> 246; 184 -> 65; 185 -> 1; 186 -> 23; 187 -> 14; 188 -> 127; 189 -> 203
          190 -> 214; 191 -> 223; 192 -> 180; 193 -> 70; 194 -> 112; 195 -> 232; 196 -> 235; 197 -> 85; 198 -> 16; 199 -> 173
          200 -> 165; 201 -> 224; 202 -> 253; 203 -> 89; 204 -> 150; 205 -> 104; 206 -> 71; 207 -> 41; 208 -> 80; 209 -> 119
          210 -> 168; 211 -> 215; 212 -> 123; 213 -> 220; 214 -> 133; 215 -> 19; 216 -> 156; 217 -> 105; 218 -> 162; 219 -> 9
          220 -> 109; 221 -> 68; 222 -> 148; 223 -> 251; 224 -> 11; 225 -> 175; 226 -> 205; 227 -> 233; 228 -> 42; 229 -> 3
          230 -> 126; 231 -> 130; 232 -> 172; 233 -> 128; 234 -> 115; 235 -> 204; 236 -> 97; 237 -> 143; 238 -> 120; 239 -> 228
          240 -> 17; 241 -> 222; 242 -> 250; 243 -> 178; 244 -> 163; 245 -> 132; 246 -> 208; 247 -> 106; 248 -> 116; 249 -> 160
          250 -> 83; 251 -> 44; 252 -> 55; 253 -> 110; 254 -> 234
          else -> 18
        }
        val mixed = seed xor key
        // Each mask is one byte of seed xor key minus the base, wrapped into 0..255, e.g. a low
        // byte of 10 with base 20 gives -10 + 256 = 246.
        var evenMask = (mixed and 0xff) - base
        if (evenMask < 0) evenMask += 256
        var oddMask = ((mixed and 0xffff) ushr 8) - base
        if (oddMask < 0) oddMask += 256
        // Even and odd positions keep separate running masks, and each mask is updated from the
        // char just decoded, so chars must be decoded left to right.
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenMask).toChar()
            // Rotates the byte right by 3 and xors in the decoded char, e.g. mask 1 and char code
            // 65 give (0 or 32) xor 65 = 97.
            evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor oddMask).toChar()
            oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[j].code) and 0xff
          }
        }
        // Later calls that reach the same slot return this cached string without decoding again.
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }

    // Resolves the lookup method reflectively and calls it with the given name
    private fun lookUpValue(name: String, key: Long): String? {
      // The method is resolved by two long keys and invoked with a null receiver, so it must be
      // static.
      val arguments = ReflectiveInvoker.packArguments(name)
      val method = ReflectiveInvoker.resolveMethod(-1127214980406792909L, key)
      return try {
        method.invoke(null, *arguments) as String?
      }
      catch (e: InvocationTargetException) {
        // Rethrows the wrapped cause so the catch in execute logs the real failure, not the
        // reflection wrapper.
        throw e.targetException
      }
    }
  }

  override suspend fun execute(project: Project) {
    // Passed whole to lookUpValue but truncated to Int for every decrypt call.
    val key = 63153965691300L
    try {
      // Checked before the flag so that an unavailable call does not use up the one-time
      // initialization.
      if (!CodeWithMeAvailabilityService.isAvailable()) return
      if (initialized.getAndSet(true)) return
      Statics.of(ILoggerFactory::class).push(IdeaRdLoggerFactor)

      InplaceRefactoring.setShowBalloonInHeadlessMode(true)

      // A value that is not a number gives null here and is handled as if no port were set.
      val port = lookUpValue(decrypt(-766567853, -766571059, key.toInt()), key)?.toIntOrNull()
      val password = lookUpValue(decrypt(-766567854, -766560634, key.toInt()), key)
      val outFilePath = lookUpValue(decrypt(-766567855, -766547030, key.toInt()), key)?.let { Path.of(it).toAbsolutePath() }
      // A port and an output path cannot both be given; check throws IllegalStateException, which
      // the outer catch logs.
      check(port == null || outFilePath == null) { decrypt(-766567856, 766553032, key.toInt()) }

      if (port != null) {
        // The password is logged only as "***", or as "null" when it is absent.
        logger.info(decrypt(-766567849, -766561663, key.toInt()) + port + decrypt(-766567850, 766555507, key.toInt()) + password?.let { "***" })
        LobbyUrlHelper.getInstance(project)
          .updateLobbyAddress(password ?: decrypt(-766567851, 766551805, key.toInt()), port)
      }

      // With no output path the work ends after the optional port setup.
      if (outFilePath == null) return
      logger.info(decrypt(-766567852, 766549005, key.toInt()) + outFilePath)

      // An existing file is moved to a temp file in the same directory, then deleted, so the token
      // is later written to a newly created file.
      if (Files.exists(outFilePath)) {
        logger.info("$outFilePath" + decrypt(-766567845, -766564623, key.toInt()))

        val temporaryFilePath = Files.createTempFile(outFilePath.parent, "", decrypt(-766567846, -766563524, key.toInt())).toAbsolutePath()
        Files.move(outFilePath, temporaryFilePath, StandardCopyOption.REPLACE_EXISTING)
        logger.info(decrypt(-766567841, 766550082, key.toInt()) + outFilePath + decrypt(-766567842, 766552613, key.toInt()) + temporaryFilePath)

        Files.delete(temporaryFilePath)
        logger.info(decrypt(-766567843, 766571861, key.toInt()) + temporaryFilePath)
      }

      // A missing service becomes a RuntimeException naming the class, its class loader and the
      // current client id.
      val cwmSystemSettings = ApplicationManager.getApplication().getService(CodeWithMeSystemSettings::class.java)
                              ?: throw RuntimeException(decrypt(-766567844, 766547859, key.toInt()) + CodeWithMeSystemSettings::class.java.name +
                                                        decrypt(-766567869, -766559161, key.toInt()) + CodeWithMeSystemSettings::class.java.classLoader +
                                                        decrypt(-766567870, 766549452, key.toInt()) + ClientId.currentOrNull + ")")

      // first suspends until the config flow emits a value that is not the Loading instance; only
      // Public does any work, and the other branches throw through error.
      when (val configuration = cwmSystemSettings.currentConfig.first { currentConfig -> currentConfig !== LobbyServerConfiguration.Loading }) {
        is LobbyServerConfiguration.Enterprise -> {
          error(decrypt(-766567872, -766548727, key.toInt()))
        }
        LobbyServerConfiguration.Disabled -> {
          error(decrypt(-766567871, -766572313, key.toInt()))
        }
        is LobbyServerConfiguration.Public -> {
          // When the URL is editable and still the default, an error is logged and a replacement
          // URL is stored; actualServiceUrl below is still read from the configuration taken
          // before this change.
          if (configuration.url.isEditable) {
            val isDefaultPrimaryUrl = configuration.url.serverURL == CodeWithMeSystemSettings.DEFAULT_LOBBY_URL
            if (isDefaultPrimaryUrl) {
              logger.error(decrypt(-766567865, 766549223, key.toInt()))
              val settings = ApplicationManager.getApplication().getService(CodeWithMeSystemSettings::class.java)
                             ?: throw RuntimeException(decrypt(-766567866, -766546582, key.toInt()) + CodeWithMeSystemSettings::class.java.name +
                                                       decrypt(-766567867, -766563135, key.toInt()) + CodeWithMeSystemSettings::class.java.classLoader +
                                                       decrypt(-766567868, 766557746, key.toInt()) + ClientId.currentOrNull + ")")
              settings.setLobbyUrlToPropertiesComponent(URL(decrypt(-766567861, -766568556, key.toInt())))
            }
          }
          val actualServiceUrl = configuration.url.serverURL
          logger.info(decrypt(-766567863, -766542529, key.toInt()) + actualServiceUrl)
          // Blocks for at most one minute; a timeout or failed future throws, and the outer catch
          // logs it.
          val token = LobbyUrlHelper.getInstance(project)
            .fetchLobbyUrl()
            .toCompletableFuture()[1, TimeUnit.MINUTES]
          logger.info(decrypt(-766567864, 766554688, key.toInt()) + token + decrypt(-766567857, 766565842, key.toInt()) + outFilePath)
          // writeText creates or truncates the file and writes the token's string form as UTF-8.
          outFilePath.writeText(token.toString())
          logger.info(decrypt(-766567859, -766569741, key.toInt()) + token + decrypt(-766567860, -766543048, key.toInt()) + outFilePath)
        }
        LobbyServerConfiguration.Loading -> {
          error(decrypt(-766567862, 766543146, key.toInt()))
        }
      }.run {}
    }
    catch (t: Throwable) {
      // Throwable is caught here, so errors and cancellation from any step above are logged rather
      // than passed to the caller.
      Logger.getInstance(javaClass).error(decrypt(-766567821, 766545568, key.toInt()) + t.message, t)
    }
  }
}
