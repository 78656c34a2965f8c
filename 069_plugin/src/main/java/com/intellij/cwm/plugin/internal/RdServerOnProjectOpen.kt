/*
 * Runs when a project opens and, at most once per loaded class, starts a listener, writes a
 * session join link, or both, depending on values fetched through readValue. Both a port and a
 * join-link file at once is rejected. For a join-link file, any existing file at that path is
 * removed first. The method then waits for a loaded lobby configuration and writes the lobby URI,
 * obtained from the project's guard, into the file. Every literal text comes from decrypt, which
 * decodes one entry of the table built by unpackStrings and caches the result per slot. Any
 * failure inside execute is caught and logged, so opening the project continues.
 */
package com.intellij.cwm.plugin.internal

import com.intellij.cwm.plugin.common.CodeWithMeAvailabilityService
import com.intellij.cwm.plugin.license.ClientGuard
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.options.LobbyServerConfiguration
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.refactoring.rename.inplace.InplaceRefactoring
import com.jetbrains.codeWithMe.model.MethodLookup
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

class RdServerOnProjectOpen : ProjectActivity {

  override suspend fun execute(project: Project) {
    // readValue receives methodKey, and its low 32 bits become the key for every decrypt call
    // below. Changing either value changes which table slots and XOR keys are used.
    val methodKey = 30789290869635L
    val key = methodKey.toInt()
    try {
      if (!CodeWithMeAvailabilityService.isAvailable()) return

      // getAndSet returns the previous value, so only the first caller that reaches this line goes
      // on. The flag is never reset, so later project opens return here even if that first run
      // failed further down.
      if (initiatedListening.getAndSet(true)) return
      Statics.of(ILoggerFactory::class).push(IdeaRdLoggerFactor)

      InplaceRefactoring.setShowBalloonInHeadlessMode(true)

      // toIntOrNull turns a missing or non-numeric value into null, so a malformed port behaves
      // like no port at all.
      val port = readValue(decrypt(1329665975, -1329676203, key), methodKey)?.toIntOrNull()
      val listenInterface = readValue(decrypt(1329665974, 1329675718, key), methodKey)
      val createSessionJoinLinkFile = readValue(decrypt(1329665973, 1329660458, key), methodKey)
      // The path is made absolute here so that joinLinkFile.parent, used for the temp file below,
      // is not null even when only a bare file name was given.
      val joinLinkFile = createSessionJoinLinkFile?.let { Path.of(it).toAbsolutePath() }
      // Port and join-link file are mutually exclusive; setting both ends the run in the catch
      // block with an error log.
      if (port != null && joinLinkFile != null) {
        throw IllegalStateException(decrypt(1329665972, 1329670038, key))
      }

      if (port != null) {
        logger.info(decrypt(1329665971, -1329669417, key) + port + decrypt(1329665970, -1329676439, key) + listenInterface)
        // A decoded default interface is used when no interface value was found.
        ClientGuard.guard.forProject(project).connect(listenInterface ?: decrypt(1329665969, 1329670571, key), port)
      }
      if (joinLinkFile == null) return
      logger.info(decrypt(1329665968, -1329680669, key) + joinLinkFile)
      // An existing file is moved onto a fresh temp file in the same directory and then deleted.
      // If either step throws, the catch block logs the failure and no link is written.
      if (joinLinkFile.exists()) {
        logger.info("$joinLinkFile${decrypt(1329665983, -1329666359, key)}")
        val tempFile = Files.createTempFile(joinLinkFile.parent, "", decrypt(1329665982, -1329674372, key))
        val tmpJoinLinkFile = tempFile.toAbsolutePath()
        Files.move(joinLinkFile, tmpJoinLinkFile, StandardCopyOption.REPLACE_EXISTING)
        logger.info(decrypt(1329665979, -1329678724, key) + joinLinkFile + decrypt(1329665978, 1329691637, key) + tmpJoinLinkFile)
        Files.delete(tmpJoinLinkFile)
        logger.info(decrypt(1329665977, -1329682605, key) + tmpJoinLinkFile)
      }

      val codeWithMeSettings = service<CodeWithMeSystemSettings>()
      // first suspends until the flow emits a configuration that is not Loading, and returns that
      // value.
      val lobbyConfiguration = codeWithMeSettings.currentConfig.first {
        val config = it
        val isLoaded = config !is LobbyServerConfiguration.Loading
        if (ClientGuard.currentToken() != null) pendingToken = ""
        isLoaded
      }
      when (lobbyConfiguration) {
        // Disabled and Enterprise configurations end the join-link step with an exception, which
        // the catch block logs.
        LobbyServerConfiguration.Disabled -> {
          throw IllegalStateException(decrypt(1329665957, 1329675125, key))
        }
        is LobbyServerConfiguration.Enterprise -> {
          throw IllegalStateException(decrypt(1329665956, -1329682944, key))
        }

        is LobbyServerConfiguration.Public -> {
          val lobbyUrl = lobbyConfiguration.url
          if (lobbyUrl.isEditable && lobbyConfiguration.url.serverURL == CodeWithMeSystemSettings.DEFAULT_LOBBY_URL) {
            logger.error(decrypt(1329665955, -1329674287, key))
            val service1 = service<CodeWithMeSystemSettings>()
            service1.setLobbyUrlToPropertiesComponent(URL(decrypt(1329665967, 1329663421, key)))
          }
          val currentLobbyURL = lobbyConfiguration.url.serverURL
          logger.info(decrypt(1329665965, -1329662299, key) + currentLobbyURL)
          val currentGuest = ClientGuard.guard.forProject(project)
          // This blocks for up to one minute on the guard's lobby URI. A timeout or a failed
          // future throws, and the catch block logs it, so nothing is written.
          val lobbyUriWithQuery: URI = currentGuest.lobbyUrlFuture().toCompletableFuture().get(1, TimeUnit.MINUTES)
          logger.info(decrypt(1329665964, 1329667864, key) + lobbyUriWithQuery + decrypt(1329665963, 1329661149, key) + joinLinkFile)
          val lobbyUri = lobbyUriWithQuery.toString()
          // writeText creates the file or truncates it and writes the URI in UTF-8.
          joinLinkFile.writeText(lobbyUri)
          logger.info(decrypt(1329665961, 1329661412, key) + lobbyUri + decrypt(1329665960, 1329677644, key) + joinLinkFile)
          return
        }
        LobbyServerConfiguration.Loading -> {
          throw IllegalStateException(decrypt(1329665966, -1329671207, key))
        }
      }
    }
    catch (t: Throwable) {
      // Every Throwable from the steps above ends here and is logged with its message and stack
      // trace; execute itself never throws.
      Logger.getInstance(javaClass).error(decrypt(1329665943, 1329684951, key) + t.message, t)
    }
  }

  companion object {
    /**
     * Only the low 32 bits are used, as the decrypt key for the property names decoded during
     * companion initialization.
     */
    private const val INIT_KEY = 26149798018616L

    private var pendingToken: String? = null

    // packed string table, unpacked once and decoded on demand by decrypt()
    private val encryptedStrings: Array<String?> = unpackStrings()
    /**
     * Holds the lazily decoded strings, one per slot of the 38-entry table; decrypt fills each
     * slot on first use.
     */
    private val decryptedStrings = arrayOfNulls<String>(38)

    @JvmField
    val listenOnProjectOpenPortProperty: String = decrypt(-2037110225, 2037101001, INIT_KEY.toInt())
    @JvmField
    val listenOnInterfaceProperty: String = decrypt(-2037110232, 2037098387, INIT_KEY.toInt())
    private val createSessionJoinLinkFileOnProjectOpenProperty: String = decrypt(-2037110231, -2037104762, INIT_KEY.toInt())
    private val logger = Logger.getInstance(RdServerOnProjectOpen::class.java)
    /**
     * This flag is shared by all projects and is the only guard on the once-only start in execute.
     */
    private val initiatedListening = AtomicBoolean(false)

    // invokes the resolved lookup method with the given name and rethrows its own failure
    private fun readValue(name: String, key: Long): String? {
      // The method is invoked with a null receiver, that is as a static method. Its result is cast
      // to String?, so a null result reaches callers as "no value".
      val arguments = MethodLookup.arguments(name)
      val method = MethodLookup.method(-4525541000252624080L, key)
      try {
        return method.invoke(null, *arguments) as String?
      }
      catch (e: InvocationTargetException) {
        throw e.targetException
      }
    }

    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(38)
      // Two runs fill one table, and the second starts at the count returned by the first, so the
      // slots stay contiguous.
      val count = unpackInto(strings, 0, "", '+'.code, 58)
      unpackInto(strings, count, "", 0x1c, 68)
      return strings
    }

    // each segment is followed by a char holding the length of the next one
    private fun unpackInto(into: Array<String?>, start: Int, packed: String, firstLength: Int, key: Int): Int {
      var count = start
      var length = firstLength
      var index = -1
      while (true) {
        index++
        val chars = packed.substring(index, index + length).toCharArray()
        for (j in chars.indices) {
          chars[j] = (chars[j].code xor (key xor charKey(j % 7))).toChar()
        }
        into[count++] = String(chars).intern()
        index += length
        if (index >= packed.length) return count
        length = packed[index].code
      }
    }

    /**
     * unpackInto passes only positions 0 to 6, so the else branch serves position 6 alone.
     */
    private fun charKey(position: Int): Int = when (position) {
      0 -> 101
      1 -> 121
      2 -> 100
      3 -> 57
      4 -> 98
      5 -> 32
      else -> 112
    }

    private fun decrypt(index: Int, seed: Int, key: Int): String {
      // The slot is the low 16 bits of index xor key xor the constant, and it must fall within
      // 0..37 to index the arrays.
      val slot = (index xor key xor 0xffffd434.toInt()) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The first encoded char's low byte, looked up through shiftFor, gives an offset that is
        // subtracted from both starting keys.
        val offset = shiftFor(chars[0].code and 0xff)
        // Even positions start from byte 0 of seed xor key, odd positions from byte 1.
        val mixed = seed xor key
        var evenKey = (mixed and 0xff) - offset
        // Adding 256 wraps a negative result back into 0..255; for example, low byte 10 minus
        // offset 20 gives -10, which becomes 246.
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            // The key rotates right by 3 within one byte and is then XORed with the char just
            // decoded. So each key depends on every earlier decoded char of the same parity, and
            // chars must be processed in order. Example: key 0x01 rotates to 0x20 before the XOR.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        // The cache is keyed by slot alone, so a later call that hits the same slot returns this
        // first result whatever seed it passes.
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }

    /**
     * The caller masks the input to 0..255, so the else branch covers only 255.
     */
    private fun shiftFor(value: Int): Int = when (value) {
      0 -> 68; 1 -> 254; 2 -> 25; 3 -> 114; 4 -> 211; 5 -> 107; 6 -> 14; 7 -> 190
      8 -> 118; 9 -> 167; 10 -> 91; 11 -> 129; 12 -> 1; 13 -> 48; 14 -> 81; 15 -> 232
      16 -> 138; 17 -> 34; 18 -> 193; 19 -> 197; 20 -> 152; 21 -> 69; 22 -> 92; 23 -> 2
      24 -> 108; 25 -> 46; 26 -> 82; 27 -> 113; 28 -> 87; 29 -> 153; 30 -> 13; 31 -> 177
      32 -> 80; 33 -> 199; 34 -> 205; 35 -> 62; 36 -> 242; 37 -> 155; 38 -> 61; 39 -> 219
      40 -> 173; 41 -> 12; 42 -> 64; 43 -> 72; 44 -> 189; 45 -> 21; 46 -> 30; 47 -> 9
      48 -> 216; 49 -> 234; 50 -> 179; 51 -> 137; 52 -> 7; 53 -> 20; 54 -> 176; 55 -> 169
      56 -> 94; 57 -> 96; 58 -> 184; 59 -> 5; 60 -> 218; 61 -> 106; 62 -> 172; 63 -> 247
      64 -> 44; 65 -> 132; 66 -> 244; 67 -> 23; 68 -> 37; 69 -> 150; 70 -> 194; 71 -> 236
      72 -> 120; 73 -> 215; 74 -> 122; 75 -> 250; 76 -> 116; 77 -> 245; 78 -> 100; 79 -> 59
      80 -> 239; 81 -> 15; 82 -> 86; 83 -> 241; 84 -> 249; 85 -> 229; 86 -> 78; 87 -> 16
      88 -> 139; 89 -> 103; 90 -> 112; 91 -> 251; 92 -> 170; 93 -> 28; 94 -> 49; 95 -> 181
      96 -> 89; 97 -> 246; 98 -> 224; 99 -> 243; 100 -> 201; 101 -> 142; 102 -> 77; 103 -> 165
      104 -> 228; 105 -> 226; 106 -> 223; 107 -> 145; 108 -> 222; 109 -> 99; 110 -> 209; 111 -> 125
      112 -> 97; 113 -> 149; 114 -> 74; 115 -> 40; 116 -> 119; 117 -> 52; 118 -> 53; 119 -> 6
      120 -> 57; 121 -> 188; 122 -> 166; 123 -> 200; 124 -> 104; 125 -> 19; 126 -> 187; 127 -> 191
      128 -> 38; 129 -> 36; 130 -> 121; 131 -> 43; 132 -> 159; 133 -> 54; 134 -> 60; 135 -> 88
      136 -> 156; 137 -> 146; 138 -> 235; 139 -> 202; 140 -> 171; 141 -> 90; 142 -> 0; 143 -> 141
      144 -> 84; 145 -> 110; 146 -> 144; 147 -> 93; 148 -> 164; 149 -> 225; 150 -> 51; 151 -> 186
      152 -> 195; 153 -> 126; 154 -> 255; 155 -> 168; 156 -> 45; 157 -> 109; 158 -> 174; 159 -> 33
      160 -> 130; 161 -> 183; 162 -> 128; 163 -> 102; 164 -> 70; 165 -> 115; 166 -> 83; 167 -> 66
      168 -> 178; 169 -> 42; 170 -> 3; 171 -> 161; 172 -> 227; 173 -> 35; 174 -> 213; 175 -> 206
      176 -> 11; 177 -> 55; 178 -> 163; 179 -> 117; 180 -> 79; 181 -> 214; 182 -> 220; 183 -> 182
      184 -> 160; 185 -> 10; 186 -> 26; 187 -> 180; 188 -> 192; 189 -> 75; 190 -> 22; 191 -> 24
      192 -> 158; 193 -> 240; 194 -> 29; 195 -> 252; 196 -> 136; 197 -> 65; 198 -> 238; 199 -> 131
      200 -> 98; 201 -> 133; 202 -> 101; 203 -> 253; 204 -> 217; 205 -> 140; 206 -> 85; 207 -> 151
      208 -> 67; 209 -> 221; 210 -> 71; 211 -> 196; 212 -> 8; 213 -> 27; 214 -> 18; 215 -> 175
      216 -> 17; 217 -> 124; 218 -> 207; 219 -> 73; 220 -> 4; 221 -> 203; 222 -> 231; 223 -> 230
      224 -> 198; 225 -> 127; 226 -> 248; 227 -> 63; 228 -> 123; 229 -> 95; 230 -> 32; 231 -> 31
      232 -> 39; 233 -> 147; 234 -> 148; 235 -> 237; 236 -> 135; 237 -> 210; 238 -> 154; 239 -> 143
      240 -> 41; 241 -> 212; 242 -> 58; 243 -> 162; 244 -> 111; 245 -> 50; 246 -> 233; 247 -> 105
      248 -> 157; 249 -> 76; 250 -> 204; 251 -> 56; 252 -> 134; 253 -> 185; 254 -> 47
      else -> 208
    }
  }
}
