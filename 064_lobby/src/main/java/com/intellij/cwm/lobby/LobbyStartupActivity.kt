/*
 * Runs lobby setup once per application when a project opens and the feature is available, in one
 * of two modes picked by launch values read through `readValue`: with a port it connects
 * `LobbyService`, with an output path it waits for the lobby URI and writes it to that file. The
 * path goes through guards, value reads, a mode check, then either the connect or the file steps.
 * Every failure, including lobby configurations other than `Public`, is thrown and ends in the
 * single catch that logs it. All literal text comes from the companion's table, which `init` fills
 * and `decryptString` decodes lazily.
 */
package com.intellij.cwm.lobby

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.licensing.LobbyService
import com.intellij.cwm.plugin.common.CodeWithMeAvailabilityService
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.options.LobbyServerConfiguration
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.refactoring.rename.inplace.InplaceRefactoring
import com.jetbrains.codeWithMe.model.ReflectiveCalls
import com.jetbrains.rd.platform.util.IdeaRdLoggerFactor
import com.jetbrains.rd.util.ILoggerFactory
import com.jetbrains.rd.util.Statics
import kotlinx.coroutines.flow.first
import java.lang.reflect.InvocationTargetException
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.path.writeText

/**
 * Configures the lobby connection on startup and writes the lobby URI
 * to the requested output file.
 */
class LobbyStartupActivity : ProjectActivity {
  /**
   * Supplying both a port and an output path is rejected, and supplying neither does only the
   * global setup before returning.
   */
  override suspend fun execute(project: Project) {
    val seed = 82884744070871L
    // `toInt` keeps the low 32 bits of `seed`. This one key goes to every `decryptString` call
    // below, while the full `seed` goes to `readValue`.
    val key = seed.toInt()
    try {
      if (!CodeWithMeAvailabilityService.isAvailable()) {
        return
      }
      // `getAndSet` returns the previous value, so only the first call in the process gets past
      // here. `started` lives in the companion, so later projects skip the whole setup.
      if (started.getAndSet(true)) {
        return
      }
      // Pushes `IdeaRdLoggerFactor` as the `ILoggerFactory` held by `Statics`, before any
      // connection is made.
      Statics.of(ILoggerFactory::class).push(IdeaRdLoggerFactor)
      InplaceRefactoring.setShowBalloonInHeadlessMode(true)
      // `toIntOrNull` turns a missing or non-numeric value into null, and null means the connect
      // step is skipped.
      val port: Int? = readValue(decryptString(465167430 + 27908, 465167430 + 10842, key), seed)?.toIntOrNull()
      val host: String? = readValue(decryptString(465167430 + 27909, 465167430 + 31457, key), seed)
      // A relative path resolves against the process working directory, so later logs and the
      // parent used for the temp file are absolute.
      val output: Path? = readValue(decryptString(465167430 + 27906, -465167430 - 16021, key), seed)?.let {
        Path.of(
            it).toAbsolutePath()
      }
      // `error` throws `IllegalStateException`, which the outer catch logs, so the two modes never
      // run together.
      if (port != null && output != null) {
        error(decryptString(465167430 + 27907, 465167430 + 30505, key))
      }
      if (port != null) {
        logger.info(decryptString(465167430 + 27912, -465167430 - 26557, key) + port + decryptString(465167430 + 27913, 465167430 + 19026, key) + host)
        // A null host falls back to a decoded default.
        LobbyService.getInstance(project).connect(host ?: decryptString(465167430 + 27910, 465167430 + 26815, key), port)
      }
      // In port mode `output` is null because of the check above, so execution ends here after
      // connecting.
      if (output == null) {
        return
      }

      logger.info(decryptString(465167430 + 27911, 465167430 + 37875, key) + output)
      // An existing file is moved onto a fresh temp file in the same directory and then deleted,
      // so nothing remains at `output` until the URI is written.
      if (Files.exists(output)) {
        logger.info(output.toString() + decryptString(465167430 + 27900, -465167430 - 19840, key))
        // `createTempFile` creates an empty file. `REPLACE_EXISTING` on the next line lets the
        // move overwrite it.
        val tempFile = Files.createTempFile(output.parent, "", decryptString(465167430 + 27901, -465167430 - 33137, key)).toAbsolutePath()
        Files.move(output, tempFile, StandardCopyOption.REPLACE_EXISTING)
        logger.info(decryptString(465167430 + 27904, 465167430 + 16520, key) + output + decryptString(465167430 + 27905, -465167430 - 38548, key) + tempFile)
        Files.delete(tempFile)
        logger.info(decryptString(465167430 + 27902, -465167430 - 30381, key) + tempFile)
      }

      // Wait for the current server configuration and fix it if needed
      run {
        // Throws if the settings service is missing, with its class name, class loader and current
        // `ClientId` in the message. `first` suspends until the config flow emits a value other
        // than `Loading`.
        val lobbyConfig = (ApplicationManager.getApplication().getService(CodeWithMeSystemSettings::class.java) ?: throw RuntimeException(
            decryptString(465167430 + 27903, 465167430 + 36875, key) + CodeWithMeSystemSettings::class.java.name + decryptString(465167430 + 27924, -465167430 - 8160, key) + CodeWithMeSystemSettings::class.java.classLoader + decryptString(465167430 + 27925, -465167430 - 19414, key) + ClientId.currentOrNull + ")")
        ).currentConfig.first {
          it != LobbyServerConfiguration.Loading
        }
        when (lobbyConfig) {
          is LobbyServerConfiguration.Public -> {
            val p = lobbyConfig.url
            // Only an editable URL equal to `DEFAULT_LOBBY_URL` is rewritten. `serverURL` below is
            // still read from the snapshot taken before the rewrite.
            if (p.isEditable && p.serverURL == CodeWithMeSystemSettings.DEFAULT_LOBBY_URL) {
              // Fix bad URL
              logger.error(decryptString(465167430 + 27928, -465167430 - 39096, key))
              (ApplicationManager.getApplication().getService(CodeWithMeSystemSettings::class.java) ?: throw RuntimeException(
                  decryptString(465167430 + 27929, 465167430 + 19099, key) + CodeWithMeSystemSettings::class.java.name + decryptString(465167430 + 27926, -465167430 - 34944, key) + CodeWithMeSystemSettings::class.java.classLoader + decryptString(465167430 + 27927, -465167430 - 19481, key) + ClientId.currentOrNull + ")")
              ).setLobbyUrlToPropertiesComponent(URL(decryptString(465167430 + 27916, -465167430 - 15491, key)))
            }
            val serverURL = lobbyConfig.url.serverURL
            logger.info(decryptString(465167430 + 27914, -465167430 - 25299, key) + serverURL)
            // Blocks for up to one minute. A `TimeoutException` or a failed stage goes to the
            // outer catch and no file is written.
            val uri = LobbyService.getInstance(project).lobbyUri().toCompletableFuture()[1, TimeUnit.MINUTES]
            logger.info(decryptString(465167430 + 27915, 465167430 + 28504, key) + uri + decryptString(465167430 + 27920, -465167430 - 34958, key) + output)
            // Creates or overwrites the file with the URI text in UTF-8, the default for
            // `writeText`.
            output.writeText(uri.toString())
            logger.info(decryptString(465167430 + 27918, 465167430 + 8850, key) + uri + decryptString(465167430 + 27919, 465167430 + 37738, key) + output)
          }

          // `Disabled` and `Enterprise` end output mode with an exception that the outer catch
          // logs.
          LobbyServerConfiguration.Disabled -> {
            error(decryptString(465167430 + 27922, -465167430 - 17859, key))
          }

          is LobbyServerConfiguration.Enterprise -> {
            error(decryptString(465167430 + 27923, -465167430 - 16452, key))
          }

          // `first` above never yields `Loading`. This branch only keeps the `when` covering every
          // case.
          LobbyServerConfiguration.Loading -> {
            error(decryptString(465167430 + 27917, -465167430 - 32704, key))
          }
        }
      }
    }
    catch (e: Throwable) {
      // The single handler for every exception thrown above, including the deliberate `error`
      // calls. It logs the message and stack trace.
      Logger.getInstance(javaClass).error(decryptString(465167430 + 27940, 465167430 + 16910, key) + e.message, e)
    }
  }

  companion object {
    /**
     * Starts as true and changes only through `setDisabled`. `shouldRun` is its negation.
     */
    private var disabled = true

    /**
     * Both arrays have 38 slots shared by index. `encryptedStrings` is filled once by `init`, and
     * `decryptedStrings` caches decoded results, where null means not decoded yet.
     */
    private val encryptedStrings: Array<String?> = arrayOfNulls(38)
    private val decryptedStrings: Array<String?> = arrayOfNulls(38)

    /**
     * Must stay after the arrays and before the property keys, because companion members
     * initialize in declaration order and the keys call `decryptString`. The second call starts at
     * the count returned by the first, so the two tables fill consecutive slots.
     */
    init {
      val count = unpackStrings("", 43, 23, 0)
      unpackStrings("", 28, 10, count)
    }

    @JvmField
    val urlPropertyKey: String = decryptString(-1127459406, 1127478494, 26498820751884L.toInt())

    @JvmField
    val pathPropertyKey: String = decryptString(-1127459403, 1127470522, 26498820751884L.toInt())

    private val tokenPropertyKey: String = decryptString(-1127459404, 1127472138, 26498820751884L.toInt())

    @JvmStatic
    fun setDisabled(value: Boolean) {
      disabled = value
    }

    @JvmStatic
    fun shouldRun(): Boolean = !isDisabled()

    @JvmStatic
    fun isDisabled(): Boolean = disabled

    private val logger = Logger.getInstance(LobbyStartupActivity::class.java)
    /**
     * Shared by every project's activity, which is what makes the guard in `execute` global.
     */
    private val started = AtomicBoolean(false)

    // Reads a string value through a reflectively resolved static method.
    private fun readValue(name: String, seed: Long): String? {
      // Builds the argument array from the decoded name. A `Method` is then resolved from a
      // constant and `seed`.
      val args = ReflectiveCalls.arguments(name)
      val method = ReflectiveCalls.method(5124665947709327021L, seed)
      try {
        // Invoked with a null receiver, so the resolved method must be static and return a
        // `String` or null.
        return method.invoke(null, *args) as String?
      }
      catch (e: InvocationTargetException) {
        // Unwraps reflection's wrapper so callers and the outer catch see the method's own
        // exception.
        throw e.targetException
      }
    }

    // Splits a packed table of length-prefixed chunks and unmasks each chunk into the string table.
    private fun unpackStrings(packed: String, firstLength: Int, key: Int, start: Int): Int {
      // `count` is the next free slot, and the return value is the first slot left unused.
      var count = start
      var offset = 0
      var length = firstLength
      // The first chunk length comes from `firstLength`. Each later chunk is preceded by one char
      // whose code is its length, and the loop stops when a chunk ends exactly at or past the end
      // of `packed`.
      while (true) {
        val chars = packed.substring(offset, offset + length).toCharArray()
        var index = 0
        // A do-while, so a zero-length chunk would still touch `chars[0]` and throw.
        do {
          // The mask cycles with period 7 over positions in the chunk. For example, with `key` 23,
          // index 9 gives `9 % 7 = 2`, mask 106 and XOR value `23 xor 106 = 125`.
          val mask = when (index % 7) {
            0 -> 7
            1 -> 47
            2 -> 106
            3 -> 64
            4 -> 45
            5 -> 5
            else -> 117
          }
          chars[index] = (chars[index].code xor (key xor mask)).toChar()
          index++
        } while (index < chars.size)
        // More chunks than the 38 slots would throw `ArrayIndexOutOfBoundsException`.
        encryptedStrings[count++] = String(chars).intern()
        offset += length
        if (offset >= packed.length) {
          return count
        }
        // Reads the length char of the next chunk, and `offset++` skips past it.
        length = packed[offset].code
        offset++
      }
    }

    // Decodes an entry of the string table once and caches the result.
    private fun decryptString(id: Int, salt: Int, key: Int): String {
      // Keeps the low 16 bits of the XOR, so 0x12345 becomes 0x2345. The result must fall in 0 to
      // 37 and name a filled slot, or the array access or `!!` throws.
      val index = (id xor key xor 0x179d) and 0xffff
      if (decryptedStrings[index] == null) {
        // Later calls with the same index skip the decoding and return the cached string.
        val chars = encryptedStrings[index]!!.toCharArray()
        // The low byte of the still-encoded first char picks a value from the table. For example,
        // a first char with code 3 gives 158.
        val shift = when (chars[0].code and 0xff) {
          0 -> 145
          1 -> 155
          2 -> 95
          3 -> 158
          4 -> 112
          5 -> 92
          6 -> 246
          7 -> 51
          8 -> 240
          9 -> 200
          10 -> 130
          11 -> 100
          12 -> 29
          13 -> 78
          14 -> 153
          15 -> 43
          16 -> 193
          17 -> 41
          18 -> 159
          19 -> 237
          20 -> 173
          21 -> 230
          22 -> 131
          23 -> 74
          24 -> 59
          25 -> 205
          26 -> 25
          27 -> 47
          28 -> 20
          29 -> 111
          30 -> 123
          31 -> 67
          32 -> 19
          33 -> 187
          34 -> 16
          35 -> 136
          36 -> 214
          37 -> 247
          38 -> 213
          39 -> 14
          40 -> 66
          41 -> 94
          42 -> 62
          43 -> 56
          44 -> 2
          45 -> 215
          46 -> 233
          47 -> 174
          48 -> 180
          49 -> 86
          50 -> 61
          51 -> 198
          52 -> 185
          53 -> 184
          54 -> 105
          55 -> 151
          56 -> 245
          57 -> 101
          58 -> 5
          59 -> 207
          60 -> 229
          61 -> 139
          62 -> 117
          63 -> 164
          64 -> 203
          65 -> 46
          66 -> 33
          67 -> 21
          68 -> 169
          69 -> 98
          70 -> 196
          71 -> 12
          72 -> 49
          73 -> 26
          74 -> 23
          75 -> 226
          76 -> 48
          77 -> 27
          78 -> 217
          79 -> 178
          80 -> 53
          81 -> 146
          82 -> 107
          83 -> 166
          84 -> 4
          85 -> 182
          86 -> 154
          87 -> 108
          88 -> 137
          89 -> 1
          90 -> 252
          91 -> 238
          92 -> 163
          93 -> 9
          94 -> 201
          95 -> 39
          96 -> 179
          97 -> 60
          98 -> 157
          99 -> 197
          100 -> 31
          101 -> 210
          102 -> 202
          103 -> 206
          104 -> 3
          105 -> 227
          106 -> 244
          107 -> 162
          108 -> 75
          109 -> 119
          110 -> 82
          111 -> 32
          112 -> 241
          113 -> 212
          114 -> 57
          115 -> 11
          116 -> 148
          117 -> 165
          118 -> 175
          119 -> 255
          120 -> 188
          121 -> 219
          122 -> 55
          123 -> 40
          124 -> 24
          125 -> 99
          126 -> 64
          127 -> 181
          128 -> 195
          129 -> 91
          130 -> 140
          131 -> 160
          132 -> 199
          133 -> 250
          134 -> 127
          135 -> 141
          136 -> 218
          137 -> 109
          138 -> 44
          139 -> 85
          140 -> 242
          141 -> 236
          142 -> 84
          143 -> 183
          144 -> 77
          145 -> 102
          146 -> 170
          147 -> 58
          148 -> 204
          149 -> 138
          150 -> 87
          151 -> 254
          152 -> 81
          153 -> 144
          154 -> 110
          155 -> 38
          156 -> 90
          157 -> 37
          158 -> 70
          159 -> 114
          160 -> 72
          161 -> 186
          162 -> 52
          163 -> 10
          164 -> 126
          165 -> 243
          166 -> 124
          167 -> 209
          168 -> 132
          169 -> 128
          170 -> 142
          171 -> 34
          172 -> 231
          173 -> 135
          174 -> 223
          175 -> 171
          176 -> 68
          177 -> 222
          178 -> 121
          179 -> 35
          180 -> 156
          181 -> 8
          182 -> 103
          183 -> 149
          184 -> 224
          185 -> 211
          186 -> 7
          187 -> 13
          188 -> 251
          189 -> 22
          190 -> 76
          191 -> 220
          192 -> 228
          193 -> 248
          194 -> 71
          195 -> 125
          196 -> 150
          197 -> 221
          198 -> 50
          199 -> 167
          200 -> 0
          201 -> 93
          202 -> 122
          203 -> 208
          204 -> 45
          205 -> 28
          206 -> 191
          207 -> 79
          208 -> 42
          209 -> 113
          210 -> 63
          211 -> 234
          212 -> 73
          213 -> 80
          214 -> 115
          215 -> 36
          216 -> 6
          217 -> 168
          218 -> 69
          219 -> 65
          220 -> 129
          221 -> 118
          222 -> 253
          223 -> 177
          224 -> 235
          225 -> 83
          226 -> 232
          227 -> 88
          228 -> 104
          229 -> 133
          230 -> 176
          231 -> 134
          232 -> 216
          233 -> 116
          234 -> 54
          235 -> 30
          236 -> 172
          237 -> 97
          238 -> 190
          239 -> 249
          240 -> 161
          241 -> 120
          242 -> 106
          243 -> 96
          244 -> 18
          245 -> 194
          246 -> 89
          247 -> 225
          248 -> 239
          249 -> 147
          250 -> 189
          251 -> 15
          252 -> 152
          253 -> 17
          254 -> 143
          else -> 192
        }
        // The two low bytes of `salt xor key` seed separate streams for even and odd positions.
        val mixed = salt xor key
        // The subtraction wraps modulo 256. For example, a low byte of 10 minus a shift of 30
        // gives -20, which becomes 236.
        var even = (mixed and 0xff) - shift
        if (even < 0) {
          even += 256
        }
        var odd = ((mixed and 0xffff) ushr 8) - shift
        if (odd < 0) {
          odd += 256
        }
        // Each step rotates the 8-bit stream value right by 3 and XORs in the char just decoded.
        // Later chars therefore depend on earlier output and must be decoded in order. For
        // example, `even` = 1 rotates to 32 before the XOR.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor even).toChar()
            even = (((even ushr 3) or (even shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor odd).toChar()
            odd = (((odd ushr 3) or (odd shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Interned and cached, so repeated calls with the same index return the same `String`
        // instance.
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }
}
