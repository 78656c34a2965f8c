/*
 * Runs once per IDE process when a project opens: it reads a lobby port, host and file path
 * through reflective calls, rejects a port given together with a path, and passes any port to the
 * project's LobbyConfigCollector. When a path is given, it clears any file already there, suspends
 * until the Code With Me settings leave Loading, starts the lobby for a Public configuration and
 * writes the result's text to that path. Every log message, error text and default is built at run
 * time by the companion's decode, which reads the string pool that buildPool fills while the
 * companion is initialized. Any exception thrown along the way is caught and logged as an error
 * instead of reaching the caller.
 */
package com.intellij.cwm.internal.lobby.startup

import com.intellij.cwm.A.A.A.LobbyConfigCollector
import com.intellij.cwm.plugin.common.CodeWithMeAvailabilityService
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.options.LobbyServerConfiguration
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.refactoring.rename.inplace.InplaceRefactoring
import com.jetbrains.codeWithMe.model.ReflectiveCalls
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
import kotlin.io.path.exists
import kotlin.io.path.writeText
import kotlinx.coroutines.flow.first

class LobbyStartupActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    val callKey = 130079655145389L
    // toInt keeps only the low 32 bits of callKey; every decode call in execute mixes this seed
    // into both the pool index and the character key.
    val seed = callKey.toInt()
    runCatching {
      // started lives in the companion, so it is shared by all projects: getAndSet lets only the
      // first project that opens while the service is available go further, and every later call
      // returns here.
      if (!CodeWithMeAvailabilityService.isAvailable() || started.getAndSet(true)) return
      val logFactory = IdeaRdLoggerFactor
      // Pushes the IDE logger factory onto the shared Statics stack before any of the calls below.
      Statics.of(ILoggerFactory::class).push(logFactory)
      InplaceRefactoring.setShowBalloonInHeadlessMode(true)

      // each value is fetched through a reflectively resolved method
      val portArgs = ReflectiveCalls.argumentsOf(decode(-2019337961, 2019347831, seed))
      val portValue = try {
        // The method is invoked with a null receiver, so it has to be static; the result is cast
        // to a nullable String, and a missing value stays null.
        ReflectiveCalls.methodFor(3342894386019870540L, callKey).invoke(null, *portArgs) as String?
      } catch (e: InvocationTargetException) {
        // Rethrows the exception raised inside the invoked method rather than the reflection
        // wrapper, so runCatching logs the real cause.
        throw e.targetException
      }
      // toIntOrNull turns a value that is not a number, such as "80a", into null, which is handled
      // exactly like a missing port.
      val lobbyPort = portValue?.toIntOrNull()

      val hostArgs = ReflectiveCalls.argumentsOf(decode(-2019337962, 2019358167, seed))
      val lobbyHost = try {
        ReflectiveCalls.methodFor(3342894386019870540L, callKey).invoke(null, *hostArgs) as String?
      } catch (e: InvocationTargetException) {
        throw e.targetException
      }

      val pathArgs = ReflectiveCalls.argumentsOf(decode(-2019337963, -2019337043, seed))
      val pathValue = try {
        ReflectiveCalls.methodFor(3342894386019870540L, callKey).invoke(null, *pathArgs) as String?
      } catch (e: InvocationTargetException) {
        throw e.targetException
      }
      // Made absolute so that the parent directory used for the temp file below and the paths in
      // the log lines do not depend on the working directory.
      val lobbyFilePath = pathValue?.let { Path.of(it).toAbsolutePath() }

      // a port and a file path must not be given together
      check(lobbyPort == null || lobbyFilePath == null) { decode(-2019337964, -2019341751, seed) }

      if (lobbyPort != null) {
        LOG.info(decode(-2019337965, 2019346351, seed) + lobbyPort + decode(-2019337966, -2019351672, seed) + lobbyHost)
        // A missing host falls back to a decoded default, while the port is passed on as parsed.
        LobbyConfigCollector.getInstance(project).configure(lobbyHost ?: decode(-2019337967, 2019332614, seed), lobbyPort)
      }
      // Without a file path nothing is started, so giving only a port stops after configure.
      if (lobbyFilePath == null) return
      LOG.info(decode(-2019337968, 2019341959, seed) + lobbyFilePath)

      if (lobbyFilePath.exists()) {
        LOG.info("$lobbyFilePath" + decode(-2019337953, -2019330918, seed))
        // The temp file is made in the same directory as the target, so the move below stays
        // within one directory and does not cross into another file store.
        val tempFile = Files.createTempFile(lobbyFilePath.parent, "", decode(-2019337954, -2019330659, seed)).toAbsolutePath()
        // createTempFile has already created an empty file, so without REPLACE_EXISTING the move
        // would fail with FileAlreadyExistsException.
        Files.move(lobbyFilePath, tempFile, StandardCopyOption.REPLACE_EXISTING)
        LOG.info(decode(-2019337957, -2019348673, seed) + lobbyFilePath + decode(-2019337958, -2019338046, seed) + tempFile)

        // The old contents are removed here, so the write below always starts from a path that no
        // longer exists.
        Files.delete(tempFile)
        LOG.info(decode(-2019337959, 2019345918, seed) + tempFile)
      }

      // first suspends until the settings flow emits a value other than Loading, so the Loading
      // branch below is reached only if that filter is changed.
      when (val config = service<CodeWithMeSystemSettings>().currentConfig.first { it != LobbyServerConfiguration.Loading }) {
        is LobbyServerConfiguration.Public -> {
          // Only an editable URL still equal to the default is replaced; config keeps the value
          // read before this change, so the log line below prints the old URL.
          if (config.url.isEditable && config.url.serverURL == CodeWithMeSystemSettings.DEFAULT_LOBBY_URL) {
            LOG.error(decode(-2019337981, -2019351695, seed))
            service<CodeWithMeSystemSettings>().setLobbyUrlToPropertiesComponent(URL(decode(-2019337969, -2019335894, seed)))
          }

          LOG.info(decode(-2019337971, 2019334742, seed) + config.url.serverURL)
          val startLobby = LobbyConfigCollector.getInstance(project).startLobby()
          // get blocks the current thread for up to one minute; a timeout or failed start throws
          // and is logged by onFailure, and the path then stays without a file.
          val result = startLobby.toCompletableFuture().get(1, TimeUnit.MINUTES)
          LOG.info(decode(-2019337972, 2019352012, seed) + result + decode(-2019337973, -2019348182, seed) + lobbyFilePath)
          val content = result.toString()
          // writeText creates the file or overwrites it, writing the text of the start result.
          lobbyFilePath.writeText(content)
          LOG.info(decode(-2019337975, 2019351143, seed) + result + decode(-2019337976, -2019353151, seed) + lobbyFilePath)
        }
        LobbyServerConfiguration.Loading -> error(decode(-2019337970, -2019354074, seed))
        LobbyServerConfiguration.Disabled -> error(decode(-2019337979, 2019346587, seed))
        is LobbyServerConfiguration.Enterprise -> error(decode(-2019337980, 2019331112, seed))
      }
    }.onFailure { e -> Logger.getInstance(this::class.java).error(decode(-2019337929, 2019339786, seed) + e.message, e) }
  }

  companion object {
    /**
     * Must be declared before TAG and the other decoded fields: companion properties are
     * initialized in order, and decode reads this array.
     */
    private val encoded: Array<String?> = buildPool()
    /**
     * Cache of decoded strings, filled on first use; it has the same 38 slots as the pool, so each
     * decode index must be below 38.
     */
    private val decoded: Array<String?> = arrayOfNulls(38)

    @JvmField
    val TAG: String = decode(707136781, -707166055, 5459610598292L.toInt())

    @JvmField
    val PRIMARY_KEY: String = decode(707136778, 707148361, 5459610598292L.toInt())

    private val SECONDARY_KEY: String = decode(707136779, -707146646, 5459610598292L.toInt())

    private val LOG = logger<LobbyStartupActivity>()
    /**
     * Shared by every project in the process; nothing in this code sets it back to false.
     */
    private val started: AtomicBoolean = AtomicBoolean(false)

    // each blob holds length-prefixed segments, every char masked with the blob's key
    private fun buildPool(): Array<String?> {
      val pool = arrayOfNulls<String>(38)
      var count = 0
      // Each triple gives a blob, the length of its first segment and the mask key; both blobs
      // write into the same pool, continuing from where count left off.
      for ((blob, firstLength, blobKey) in listOf(Triple("", 43, 20), Triple("", 28, 117))) {
        var length = firstLength
        var start = 0
        while (true) {
          val chars = blob.substring(start, start + length).toCharArray()
          for (j in chars.indices) {
            val round = when (j % 7) {
              0 -> 88; 1 -> 40; 2 -> 30; 3 -> 21; 4 -> 104; 5 -> 66
              else -> 97
            }
            // The mask for a character is blobKey xor a round constant chosen by its position mod
            // 7, so the mask repeats every seven characters; xor with the same mask restores the
            // original.
            chars[j] = (chars[j].code xor (blobKey xor round)).toChar()
          }
          pool[count++] = String(chars).intern()
          start += length
          if (start >= blob.length) break
          // Apart from the first segment, each segment's length is stored in the single character
          // just before it, which start++ then skips.
          length = blob[start].code
          start++
        }
      }
      return pool
    }

    private fun decode(id: Int, key: Int, seed: Int): String {
      // For example, if id xor seed xor 0x76ba were 0x12340005, masking with 0xffff keeps 0x0005
      // and picks slot 5.
      val index = (id xor seed xor 0x76ba) and 0xffff
      decoded[index]?.let { return it }
      val chars = encoded[index]!!.toCharArray()
      // The first character's low byte picks a shift value from this table, and every character of
      // the entry, including the first, is then decoded with keys derived from that shift.
      val shift = when (chars[0].code and 0xff) {
        0 -> 108; 1 -> 19; 2 -> 238; 3 -> 135; 4 -> 144; 5 -> 160; 6 -> 70; 7 -> 191; 8 -> 132; 9 -> 28
        10 -> 3; 11 -> 18; 12 -> 76; 13 -> 210; 14 -> 64; 15 -> 186; 16 -> 125; 17 -> 118; 18 -> 255; 19 -> 190
        20 -> 102; 21 -> 146; 22 -> 239; 23 -> 1; 24 -> 95; 25 -> 232; 26 -> 23; 27 -> 120; 28 -> 17; 29 -> 46
        30 -> 244; 31 -> 63; 32 -> 14; 33 -> 42; 34 -> 203; 35 -> 49; 36 -> 104; 37 -> 158; 38 -> 99; 39 -> 90
        40 -> 195; 41 -> 162; 42 -> 55; 43 -> 215; 44 -> 43; 45 -> 50; 46 -> 197; 47 -> 93; 48 -> 80; 49 -> 199
        50 -> 110; 51 -> 58; 52 -> 194; 53 -> 250; 54 -> 32; 55 -> 164; 56 -> 180; 57 -> 8; 58 -> 184; 59 -> 152
        60 -> 224; 61 -> 20; 62 -> 25; 63 -> 127; 64 -> 138; 65 -> 2; 66 -> 207; 67 -> 22; 68 -> 10; 69 -> 254
        70 -> 208; 71 -> 67; 72 -> 147; 73 -> 35; 74 -> 117; 75 -> 82; 76 -> 103; 77 -> 24; 78 -> 165; 79 -> 159
        80 -> 172; 81 -> 21; 82 -> 119; 83 -> 149; 84 -> 156; 85 -> 112; 86 -> 213; 87 -> 192; 88 -> 44; 89 -> 141
        90 -> 211; 91 -> 252; 92 -> 222; 93 -> 183; 94 -> 206; 95 -> 220; 96 -> 251; 97 -> 178; 98 -> 101; 99 -> 27
        100 -> 143; 101 -> 231; 102 -> 96; 103 -> 57; 104 -> 134; 105 -> 83; 106 -> 249; 107 -> 114; 108 -> 60; 109 -> 229
        110 -> 0; 111 -> 92; 112 -> 106; 113 -> 148; 114 -> 128; 115 -> 188; 116 -> 51; 117 -> 41; 118 -> 78; 119 -> 171
        120 -> 168; 121 -> 170; 122 -> 151; 123 -> 116; 124 -> 123; 125 -> 185; 126 -> 169; 127 -> 81; 128 -> 12; 129 -> 175
        130 -> 234; 131 -> 7; 132 -> 201; 133 -> 26; 134 -> 121; 135 -> 97; 136 -> 16; 137 -> 242; 138 -> 109; 139 -> 216
        140 -> 217; 141 -> 233; 142 -> 88; 143 -> 38; 144 -> 248; 145 -> 34; 146 -> 56; 147 -> 30; 148 -> 54; 149 -> 202
        150 -> 5; 151 -> 40; 152 -> 36; 153 -> 48; 154 -> 68; 155 -> 163; 156 -> 225; 157 -> 223; 158 -> 87; 159 -> 139
        160 -> 137; 161 -> 218; 162 -> 246; 163 -> 131; 164 -> 77; 165 -> 94; 166 -> 142; 167 -> 53; 168 -> 176; 169 -> 52
        170 -> 253; 171 -> 129; 172 -> 100; 173 -> 182; 174 -> 193; 175 -> 205; 176 -> 219; 177 -> 245; 178 -> 33; 179 -> 91
        180 -> 79; 181 -> 47; 182 -> 155; 183 -> 179; 184 -> 85; 185 -> 140; 186 -> 9; 187 -> 167; 188 -> 136; 189 -> 74
        190 -> 157; 191 -> 181; 192 -> 230; 193 -> 214; 194 -> 209; 195 -> 59; 196 -> 247; 197 -> 11; 198 -> 62; 199 -> 107
        200 -> 150; 201 -> 71; 202 -> 174; 203 -> 86; 204 -> 111; 205 -> 39; 206 -> 212; 207 -> 45; 208 -> 124; 209 -> 153
        210 -> 72; 211 -> 65; 212 -> 4; 213 -> 130; 214 -> 133; 215 -> 198; 216 -> 31; 217 -> 29; 218 -> 113; 219 -> 204
        220 -> 37; 221 -> 89; 222 -> 15; 223 -> 105; 224 -> 98; 225 -> 13; 226 -> 173; 227 -> 75; 228 -> 226; 229 -> 235
        230 -> 161; 231 -> 6; 232 -> 237; 233 -> 177; 234 -> 200; 235 -> 69; 236 -> 227; 237 -> 236; 238 -> 66; 239 -> 115
        240 -> 154; 241 -> 228; 242 -> 122; 243 -> 241; 244 -> 61; 245 -> 73; 246 -> 240; 247 -> 196; 248 -> 84; 249 -> 187
        250 -> 243; 251 -> 221; 252 -> 145; 253 -> 126; 254 -> 189
        else -> 166
      }
      val mixed = key xor seed
      // Keys wrap modulo 256: with a low byte of 10 and a shift of 19, even = 10 - 19 + 256 = 247.
      var even = (mixed and 0xff) - shift
      if (even < 0) even += 256
      // ushr 8 takes bits 8 to 15 of mixed as the starting key for characters at odd positions.
      var odd = ((mixed and 0xffff) ushr 8) - shift
      if (odd < 0) odd += 256
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor even).toChar()
          // The key rotates right by three bits within a byte (1 becomes 32) and is xored with the
          // character just decoded, so each key depends on all earlier characters at the same
          // parity.
          even = (((even ushr 3) or (even shl 5)) xor chars[j].code) and 0xff
        } else {
          chars[j] = (chars[j].code xor odd).toChar()
          odd = (((odd ushr 3) or (odd shl 5)) xor chars[j].code) and 0xff
        }
      }
      // Cached by index, so later calls with an id that maps to the same slot return the same
      // interned string without decoding it again.
      val result = String(chars).intern()
      decoded[index] = result
      return result
    }
  }
}
