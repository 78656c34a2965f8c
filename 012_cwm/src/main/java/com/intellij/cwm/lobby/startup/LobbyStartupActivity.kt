/*
 * Runs once per IDE process when a project opens, and only if Code With Me is available. It reads
 * startup system properties to point the lobby connector at a given host and port, or to write the
 * resolved lobby URI into a file. execute drives all of this. The companion object holds a
 * process-wide started flag and a table of packed strings, and decode fetches these by index and
 * caches them, so messages, property names and defaults are built at run time. Any failure inside
 * execute, including the checks that end in error(), is caught and logged instead of being thrown
 * to the platform.
 */
package com.intellij.cwm.lobby.startup

import com.intellij.cwm.licensing.verification.checks.LobbyConnector
import com.intellij.cwm.plugin.common.CodeWithMeAvailabilityService
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.options.LobbyServerConfiguration
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.refactoring.rename.inplace.InplaceRefactoring
import com.jetbrains.rd.platform.util.IdeaRdLoggerFactor
import com.jetbrains.rd.util.ILoggerFactory
import com.jetbrains.rd.util.Statics
import kotlinx.coroutines.flow.first
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.path.writeText

class LobbyStartupActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    // key for the encoded strings used below
    val seed = 133144612838987L.toInt()
    // Every step below, including the blocking wait and the file operations, sits inside this try
    // so that no exception escapes to the startup machinery.
    try {
      if (!CodeWithMeAvailabilityService.isAvailable()) return
      // The first caller in the process flips the flag and continues, and every later project
      // returns here. The flag stays set even if a later step fails, so nothing is retried.
      if (started.getAndSet(true)) return
      // Pushes the IDE logger factory into the rd Statics registry, so rd library logging goes to
      // the IDE log from here on.
      Statics.of(ILoggerFactory::class).push(IdeaRdLoggerFactor)
      InplaceRefactoring.setShowBalloonInHeadlessMode(true)
      // toIntOrNull turns a non-numeric value into null, so a malformed port acts as if the
      // property were unset.
      val port: Int? = System.getProperty(decode(-626645670 - 22476, -626645670 - 21420, seed))?.toIntOrNull()
      val host = System.getProperty(decode(-626645670 - 22475, 626645670 + 41610, seed))
      // Making the path absolute ensures it has a parent directory, which createTempFile needs
      // further down. A bare relative name such as "x" would otherwise have a null parent.
      val path = System.getProperty(decode(-626645670 - 22478, -626645670 - 24590, seed))?.let { Path.of(it).toAbsolutePath() }
      // If both port and path are set, check throws IllegalStateException, which the catch below
      // logs. Setting either one alone, or neither, passes.
      check(port == null || path == null) { decode(-626645670 - 22477, 626645670 + 32621, seed) }
      if (port != null) {
        LOG.info(decode(-626645670 - 22480, -626645670 - 30583, seed) + port + decode(-626645670 - 22479, 626645670 + 12246, seed) + host)
        // When only the port is given, the host falls back to a decoded default.
        LobbyConnector.of(project).configure(host ?: decode(-626645670 - 22482, -626645670 - 13373, seed), port)
      }
      // Without a path there is nothing left to publish, so only the port configuration above
      // takes effect.
      if (path == null) return
      LOG.info(decode(-626645670 - 22481, -626645670 - 13610, seed) + path)
      if (Files.exists(path)) {
        // A leftover file is moved to a fresh temporary file, which is then deleted
        LOG.info("$path" + decode(-626645670 - 22484, 626645670 + 30788, seed))
        // The temp file is created in the same directory as the target, so the move stays within
        // one file store.
        val tempFile = Files.createTempFile(path.parent, "", decode(-626645670 - 22483, 626645670 + 23037, seed))
          .toAbsolutePath()
        // REPLACE_EXISTING is required because createTempFile has already created the destination
        // file.
        Files.move(path, tempFile, StandardCopyOption.REPLACE_EXISTING)
        LOG.info(decode(-626645670 - 22488, -626645670 - 24081, seed) + path + decode(-626645670 - 22487, -626645670 - 35740, seed) + tempFile)
        Files.delete(tempFile)
        LOG.info(decode(-626645670 - 22490, -626645670 - 39275, seed) + tempFile)
      }
      // first suspends until the settings flow emits something other than Loading. The branches
      // below then either throw through error(), which the catch handles, or publish the URI.
      when (val cfg = service<CodeWithMeSystemSettings>().currentConfig.first { it != LobbyServerConfiguration.Loading }) {
        LobbyServerConfiguration.Disabled -> error(decode(-626645670 - 22462, 626645670 + 13734, seed))

        is LobbyServerConfiguration.Enterprise -> error(decode(-626645670 - 22461, -626645670 - 17386, seed))

        // This branch is never reached, because the filter in first never yields Loading.
        LobbyServerConfiguration.Loading -> error(decode(-626645670 - 22467, 626645670 + 30989, seed))

        is LobbyServerConfiguration.Public -> {
          // The stored URL is replaced only when the user may still edit it and it still equals
          // the default. Any other URL is left as it is.
          if (cfg.url.isEditable && cfg.url.serverURL == CodeWithMeSystemSettings.DEFAULT_LOBBY_URL) {
            LOG.error(decode(-626645670 - 22464, 626645670 + 35104, seed))
            service<CodeWithMeSystemSettings>().setLobbyUrlToPropertiesComponent(URL(decode(-626645670 - 22468, 626645670 + 41744, seed)))
          }
          LOG.info(decode(-626645670 - 22470, -626645670 - 19278, seed) + cfg.url.serverURL)
          // This blocks the coroutine's thread for up to one minute. A TimeoutException, or an
          // ExecutionException from a failed future, falls through to the catch.
          val lobbyUri = LobbyConnector.of(project).lobbyUri()
            .toCompletableFuture()
            .get(1, TimeUnit.MINUTES)
          LOG.info(decode(-626645670 - 22469, 626645670 + 15038, seed) + lobbyUri + decode(-626645670 - 22472, 626645670 + 20349, seed) + path)
          // writeText creates the file or truncates it, then writes the URI text in UTF-8.
          path.writeText(lobbyUri.toString())
          LOG.info(decode(-626645670 - 22474, -626645670 - 28263, seed) + lobbyUri + decode(-626645670 - 22473, -626645670 - 12775, seed) + path)
        }
      }
    }
    catch (t: Throwable) {
      // This logs to the same category as LOG, since javaClass is this class.
      Logger.getInstance(javaClass).error(decode(-626645670 - 22444, -626645670 - 11783, seed) + t.message, t)
    }
  }

  companion object {
    // Strings are kept encoded and decoded on first use
    private val encoded: Array<String?> = unpackStrings()
    /**
     * Holds one slot per entry in encoded, both sized 38. decode fills a slot on first use and
     * returns it on later calls.
     */
    private val decoded: Array<String?> = arrayOfNulls(38)

    /**
     * Lives in the companion object, so it is shared by every instance and every project in the
     * process.
     */
    private val started: AtomicBoolean = AtomicBoolean(false)
    private val LOG = Logger.getInstance(
      LobbyStartupActivity::class.java)
    /**
     * Companion properties are initialized in declaration order. encoded and decoded are declared
     * above, so these decode calls find both arrays ready.
     */
    private val KEY_THREE: String = decode(-1143048189, 1143053768, 70408541940707L.toInt())
    @JvmField
    val KEY_ONE: String = decode(-1143048187, 1143063560, 70408541940707L.toInt())
    @JvmField
    val KEY_TWO: String = decode(-1143048190, 1143048384, 70408541940707L.toInt())

    /**
     * Unpacks two blobs into one array. Each blob is a run of parts, and each part is followed by
     * one char that gives the next part's length. Each char of a part is XORed with the blob's
     * salt combined with a mask that repeats every seven positions.
     */
    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(38)
      var count = 0
      var blob = ""
      var partLength = 43
      var salt = 52
      var lastBlob = false
      var pos = -1
      while (true) {
        // pos starts at -1, so the first increment lands on 0. Later increments step over the
        // length char that follows each part.
        pos++
        val chars = blob.substring(pos, pos + partLength).toCharArray()
        var i = 0
        do {
          val mask = when (i % 7) {
            0 -> 120
            1 -> 64
            2 -> 103
            3 -> 2
            4 -> 60
            5 -> 28
            else -> 18
          }
          chars[i] = (chars[i].code xor (salt xor mask)).toChar()
          i++
        } while (i < chars.size)
        // Parts fill strings in order, so an entry's index is its position across both blobs.
        strings[count++] = String(chars).intern()
        pos += partLength
        // If characters remain, the char at pos gives the next part's length. Otherwise the blob
        // is exhausted.
        if (pos < blob.length) {
          partLength = blob[pos].code
          continue
        }
        // The second pass ends the loop. The first pass switches to the second blob, with its own
        // starting length and salt.
        if (lastBlob) return strings
        lastBlob = true
        blob = ""
        partLength = 28
        salt = 91
        pos = -1
      }
    }

    private fun decode(id: Int, key: Int, seed: Int): String {
      // Maps the id to a 16-bit table index. The result must fall within 0..37, or the array
      // access below throws.
      val index = (id xor seed xor 0xffffd3c5.toInt()) and 0xffff
      decoded[index]?.let { return it }
      val chars = encoded[index]!!.toCharArray()
      // The shift is chosen by the low byte of the first encoded char, before any char is decoded.
      val shift = when (chars[0].code and 0xff) {
        0 -> 30
        1 -> 113
        2 -> 249
        3 -> 121
        4 -> 29
        5 -> 124
        6 -> 52
        7 -> 206
        8 -> 161
        9 -> 187
        10 -> 140
        11 -> 2
        12 -> 24
        13 -> 62
        14 -> 123
        15 -> 85
        16 -> 23
        17 -> 25
        18 -> 234
        19 -> 67
        20 -> 152
        21 -> 135
        22 -> 117
        23 -> 193
        24 -> 201
        25 -> 102
        26 -> 165
        27 -> 138
        28 -> 110
        29 -> 200
        30 -> 27
        31 -> 179
        32 -> 246
        33 -> 16
        34 -> 71
        35 -> 15
        36 -> 252
        37 -> 185
        38 -> 33
        39 -> 220
        40 -> 184
        41 -> 146
        42 -> 132
        43 -> 63
        44 -> 155
        45 -> 143
        46 -> 127
        47 -> 149
        48 -> 97
        49 -> 244
        50 -> 253
        51 -> 133
        52 -> 145
        53 -> 42
        54 -> 82
        55 -> 122
        56 -> 1
        57 -> 109
        58 -> 31
        59 -> 18
        60 -> 227
        61 -> 17
        62 -> 189
        63 -> 21
        64 -> 3
        65 -> 198
        66 -> 116
        67 -> 130
        68 -> 222
        69 -> 209
        70 -> 94
        71 -> 89
        72 -> 170
        73 -> 169
        74 -> 186
        75 -> 224
        76 -> 231
        77 -> 106
        78 -> 40
        79 -> 0
        80 -> 240
        81 -> 158
        82 -> 54
        83 -> 136
        84 -> 190
        85 -> 245
        86 -> 148
        87 -> 162
        88 -> 22
        89 -> 247
        90 -> 154
        91 -> 171
        92 -> 118
        93 -> 235
        94 -> 216
        95 -> 34
        96 -> 111
        97 -> 160
        98 -> 128
        99 -> 214
        100 -> 70
        101 -> 77
        102 -> 131
        103 -> 73
        104 -> 194
        105 -> 221
        106 -> 228
        107 -> 173
        108 -> 28
        109 -> 59
        110 -> 44
        111 -> 119
        112 -> 49
        113 -> 191
        114 -> 61
        115 -> 167
        116 -> 112
        117 -> 36
        118 -> 92
        119 -> 250
        120 -> 78
        121 -> 107
        122 -> 126
        123 -> 83
        124 -> 251
        125 -> 207
        126 -> 236
        127 -> 105
        128 -> 79
        129 -> 10
        130 -> 45
        131 -> 159
        132 -> 142
        133 -> 65
        134 -> 129
        135 -> 47
        136 -> 115
        137 -> 147
        138 -> 80
        139 -> 150
        140 -> 153
        141 -> 120
        142 -> 141
        143 -> 64
        144 -> 183
        145 -> 237
        146 -> 168
        147 -> 95
        148 -> 103
        149 -> 232
        150 -> 81
        151 -> 241
        152 -> 39
        153 -> 57
        154 -> 255
        155 -> 114
        156 -> 14
        157 -> 53
        158 -> 51
        159 -> 211
        160 -> 68
        161 -> 174
        162 -> 9
        163 -> 32
        164 -> 226
        165 -> 4
        166 -> 86
        167 -> 69
        168 -> 56
        169 -> 223
        170 -> 192
        171 -> 176
        172 -> 172
        173 -> 104
        174 -> 219
        175 -> 58
        176 -> 243
        177 -> 248
        178 -> 202
        179 -> 151
        180 -> 37
        181 -> 137
        182 -> 166
        183 -> 156
        184 -> 99
        185 -> 164
        186 -> 196
        187 -> 230
        188 -> 55
        189 -> 60
        190 -> 210
        191 -> 46
        192 -> 90
        193 -> 75
        194 -> 134
        195 -> 87
        196 -> 254
        197 -> 239
        198 -> 208
        199 -> 5
        200 -> 125
        201 -> 26
        202 -> 41
        203 -> 66
        204 -> 218
        205 -> 100
        206 -> 205
        207 -> 38
        208 -> 233
        209 -> 35
        210 -> 8
        211 -> 139
        212 -> 225
        213 -> 12
        214 -> 238
        215 -> 229
        216 -> 11
        217 -> 181
        218 -> 50
        219 -> 96
        220 -> 48
        221 -> 197
        222 -> 163
        223 -> 98
        224 -> 182
        225 -> 7
        226 -> 195
        227 -> 72
        228 -> 204
        229 -> 20
        230 -> 217
        231 -> 91
        232 -> 19
        233 -> 180
        234 -> 175
        235 -> 74
        236 -> 213
        237 -> 6
        238 -> 93
        239 -> 144
        240 -> 108
        241 -> 13
        242 -> 203
        243 -> 101
        244 -> 188
        245 -> 242
        246 -> 199
        247 -> 177
        248 -> 157
        249 -> 215
        250 -> 43
        251 -> 84
        252 -> 76
        253 -> 88
        254 -> 212
        else -> 178
      }
      // The low byte and the second byte of key xor seed, each minus the shift and wrapped into
      // 0..255, seed the even and odd streams. For example, with mixed 0x1234 and shift 30, even
      // is 52-30=22 and odd is 18-30+256=244.
      val mixed = key xor seed
      var even = (mixed and 0xff) - shift
      if (even < 0) {
        even += 256
      }
      var odd = ((mixed and 0xffff) ushr 8) - shift
      if (odd < 0) {
        odd += 256
      }
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor even).toChar()
          // Each stream rotates its 8-bit key right by 3 and mixes in the char just decoded. With
          // even 22, the rotation gives (2 or 704) and 0xff = 194, which is then XORed with the
          // new char. Because of this chaining, a string can only be decoded from its start.
          even = (((even ushr 3) or (even shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor odd).toChar()
          odd = (((odd ushr 3) or (odd shl 5)) xor chars[i].code) and 0xff
        }
      }
      // The result is cached in decoded, so later calls with the same index skip the work.
      val result = String(chars).intern()
      decoded[index] = result
      return result
    }
  }
}
