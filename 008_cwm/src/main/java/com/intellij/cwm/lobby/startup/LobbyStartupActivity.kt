/*
 * At project startup, once the availability check passes, this routes rd logging through the IDE
 * and turns on in-place refactoring balloons in headless mode. It then reads a port, a log value
 * and a file path from system properties. A port configures the project's ConnectionSession. A
 * file makes it wait for a Public lobby configuration and write the session URL into that file.
 * Every message and property name comes from decode, which unmasks entries of a table that
 * unpackStrings builds when the companion initialises, and any failure is logged rather than
 * thrown.
 */
package com.intellij.cwm.lobby.startup

import com.intellij.cwm.license.ConnectionSession
import com.intellij.cwm.plugin.common.CodeWithMeAvailabilityService
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.options.LobbyServerConfiguration
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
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
import kotlin.io.path.writeText
import kotlinx.coroutines.flow.first

class LobbyStartupActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    // The low 32 bits of the long go into every decode call here, where they are xor-ed with each
    // id to pick a table slot, so changing this value moves every lookup.
    val key = 42598696146394L.toInt()
    try {
      // Returning before the flag is set means an unavailable service leaves later projects free
      // to try again.
      if (!CodeWithMeAvailabilityService.isAvailable()) return

      // getAndSet lets only the first caller past this point proceed, even when several projects
      // open at once; every later call sees true and returns.
      if (started.getAndSet(true)) return

      @Suppress("BlockingMethodInNonBlockingContext")
      Statics.of(ILoggerFactory::class).push(IdeaRdLoggerFactor)
      InplaceRefactoring.setShowBalloonInHeadlessMode(true)

      // toIntOrNull turns a non-numeric value into null, so a malformed port is treated as absent
      // instead of failing.
      val port = System.getProperty(decode(1210503104, -1210513771, key))?.toIntOrNull()
      val log = System.getProperty(decode(1210503105, -1210486449, key))
      val file: Path? = System.getProperty(decode(1210503106, -1210515412, key))
        ?.let { Path.of(it).toAbsolutePath() }

      // Setting both port and file raises IllegalStateException here, before either is applied;
      // the outer catch logs it.
      check(port == null || file == null) { decode(1210503107, -1210504343, key) }

      if (port != null) {
        LOG.info(decode(1210503108, 1210484212, key) + port + decode(1210503109, 1210515422, key) + log)
        // When the log property is unset, a fixed text from the table is passed in its place.
        ConnectionSession.getInstance(project).config(log ?: decode(1210503110, 1210485560, key), port)
      }

      // Without a file property the activity ends after the optional port setup.
      if (file == null) return

      LOG.info(decode(1210503111, -1210495438, key) + file)
      // An existing file is moved to a new temp file in the same directory and then deleted, so
      // the old content is gone before the new URL is written.
      if (Files.exists(file)) {
        LOG.info(file.toString() + decode(1210503112, -1210493286, key))
        val tmp = Files.createTempFile(file.parent, "", decode(1210503113, 1210509385, key)).toAbsolutePath()
        Files.move(file, tmp, StandardCopyOption.REPLACE_EXISTING)
        LOG.info(decode(1210503116, 1210500636, key) + file + decode(1210503117, 1210488511, key) + tmp)
        Files.delete(tmp)
        LOG.info(decode(1210503118, -1210492128, key) + tmp)
      }

      val service = service<CodeWithMeSystemSettings>()

      // first suspends until the settings flow emits a value other than Loading, so the Loading
      // branch below cannot be reached from this value.
      val config = service.currentConfig.first { it != LobbyServerConfiguration.Loading }

      // Disabled and Enterprise end in error, which throws IllegalStateException into the catch;
      // only Public goes on to write the file.
      when (config) {
        LobbyServerConfiguration.Disabled -> error(decode(1210503122, -1210507263, key))
        is LobbyServerConfiguration.Enterprise -> error(decode(1210503123, -1210493741, key))
        is LobbyServerConfiguration.Public -> {
          // If the URL is still editable and equals the default, an error is logged and another
          // URL is stored; the rest of this branch keeps using the config already read, not the
          // stored one.
          if (config.url.isEditable && config.url.serverURL == CodeWithMeSystemSettings.DEFAULT_LOBBY_URL) {
            LOG.error(decode(1210503124, 1210500635, key))
            service<CodeWithMeSystemSettings>()
              .setLobbyUrlToPropertiesComponent(URL(decode(1210503128, -1210491399, key)))
          }

          LOG.info(decode(1210503130, -1210510910, key) + config.url.serverURL)

          // This blocks the current thread for up to one minute; a timeout throws
          // TimeoutException, which the catch logs, and the file is not written.
          val url = ConnectionSession.getInstance(project)
            .urlStage
            .toCompletableFuture()
            .get(1, TimeUnit.MINUTES)

          LOG.info(decode(1210503131, 1210509625, key) + url + decode(1210503132, -1210512432, key) + file)

          // writeText creates or overwrites the file with the URL's string form only.
          file.writeText(url.toString())
          LOG.info(decode(1210503134, -1210498979, key) + url + decode(1210503135, -1210494266, key) + file)
        }
        LobbyServerConfiguration.Loading -> error(decode(1210503129, 1210512886, key))
      }
    }
    catch (e: Throwable) {
      // Catching Throwable covers check, error, I/O and timeout failures alike; the message and
      // stack trace are logged and nothing reaches the platform.
      Logger.getInstance(javaClass).error(decode(1210503136, 1210489224, key) + e.message, e)
    }
  }

  companion object {
    /**
     * The packed table is built eagerly when the companion initialises, while decodedStrings, of
     * the same size, fills in lazily as decode is called.
     */
    private val encodedStrings: Array<String?> = unpackStrings()
    private val decodedStrings = arrayOfNulls<String>(38)

    /**
     * These keys are decoded with a different key during companion initialisation, which only
     * works because encodedStrings is declared, and so initialised, above them.
     */
    @JvmField
    val SETTINGS_KEY: String = decode(-1442381673, -1442368326, 102201599400622L.toInt())

    @JvmField
    val FILE_KEY: String = decode(-1442381680, 1442361611, 102201599400622L.toInt())

    @JvmField
    val ENTRY_KEY: String = decode(-1442381679, 1442352985, 102201599400622L.toInt())

    private val LOG = logger<LobbyStartupActivity>()
    private val started = AtomicBoolean(false)

    // Splits the packed blobs into length-prefixed chunks and unmasks each chunk with the blob's key.
    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(38)
      var count = 0
      // Each triple holds packed text, the length of its first chunk and a mask key. With a first
      // length of 43, the first chunk spans 0..42, position becomes 43, the char there gives the
      // next length, and the loop's increment steps past that prefix.
      for ((packed, firstLength, blobKey) in listOf(Triple("", 43, 6), Triple("", 28, 115))) {
        var length = firstLength
        var position = -1
        while (true) {
          position++
          val chars = packed.substring(position, position + length).toCharArray()
          var i = 0
          do {
            // Each char is xor-ed with the blob key combined with chunkMask(i % 7), so the mask
            // pattern repeats every seven characters.
            chars[i] = (chars[i].code xor (blobKey xor chunkMask(i % 7))).toChar()
            i++
          }
          while (i < chars.size)
          // count runs on across both blobs, so the second blob's entries follow the first one's
          // in the 38-slot table.
          strings[count++] = String(chars).intern()
          position += length
          if (position >= packed.length) break
          length = packed[position].code
        }
      }
      return strings
    }

    /**
     * There are seven cases because unpackStrings only ever passes i % 7.
     */
    private fun chunkMask(position: Int): Int = when (position) {
      0 -> 56
      1 -> 26
      2 -> 3
      3 -> 32
      4 -> 120
      5 -> 122
      else -> 60
    }

    // Lazily decrypts and caches an entry of the string table; even and odd characters use separate rolling masks.
    private fun decode(id: Int, seed: Int, key: Int): String {
      // Only the low 16 bits of id xor key xor 0x1a1a are kept; the result must fall in 0..37 to
      // address the table.
      val index = (id xor key xor 0x1a1a) and 0xffff
      decodedStrings[index]?.let { return it }
      val chars = encodedStrings[index]!!.toCharArray()
      // The low byte of the first stored char, passed through substitute, gives a shift subtracted
      // from both mask bytes; adding 256 when the result is negative keeps each mask in 0..255.
      val shift = substitute(chars[0].code and 0xff)
      val mixed = seed xor key
      var evenMask = (mixed and 0xff) - shift
      if (evenMask < 0) {
        evenMask += 256
      }
      // The odd mask is taken from bits 8 to 15 of mixed, while the even mask uses bits 0 to 7.
      var oddMask = ((mixed and 0xffff) ushr 8) - shift
      if (oddMask < 0) {
        oddMask += 256
      }
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenMask).toChar()
          // The next mask is the old one rotated right by three within eight bits, xor-ed with the
          // char just produced, so each output depends on earlier outputs of the same parity.
          evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddMask).toChar()
          oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[i].code) and 0xff
        }
      }
      val result = String(chars).intern()
      // Caching means each slot is unmasked at most once per successful call; later calls return
      // the interned string directly.
      decodedStrings[index] = result
      return result
    }

    /**
     * This is a fixed byte-to-byte lookup; callers mask the input to 0..255, so the else case is
     * reached only for 255.
     */
    private fun substitute(value: Int): Int = when (value) {
      0 -> 147
      1 -> 119
      2 -> 46
      3 -> 148
      4 -> 32
      5 -> 104
      6 -> 255
      7 -> 146
      8 -> 106
      9 -> 227
      10 -> 29
      11 -> 42
      12 -> 54
      13 -> 213
      14 -> 77
      15 -> 210
      16 -> 139
      17 -> 216
      18 -> 56
      19 -> 131
      20 -> 171
      21 -> 72
      22 -> 62
      23 -> 166
      24 -> 152
      25 -> 60
      26 -> 3
      27 -> 30
      28 -> 180
      29 -> 83
      30 -> 115
      31 -> 85
      32 -> 175
      33 -> 137
      34 -> 145
      35 -> 101
      36 -> 88
      37 -> 22
      38 -> 120
      39 -> 168
      40 -> 97
      41 -> 158
      42 -> 114
      43 -> 66
      44 -> 209
      45 -> 174
      46 -> 8
      47 -> 64
      48 -> 57
      49 -> 155
      50 -> 28
      51 -> 134
      52 -> 239
      53 -> 17
      54 -> 232
      55 -> 107
      56 -> 143
      57 -> 39
      58 -> 124
      59 -> 14
      60 -> 69
      61 -> 220
      62 -> 102
      63 -> 25
      64 -> 82
      65 -> 1
      66 -> 222
      67 -> 76
      68 -> 231
      69 -> 163
      70 -> 218
      71 -> 198
      72 -> 223
      73 -> 219
      74 -> 161
      75 -> 6
      76 -> 41
      77 -> 234
      78 -> 112
      79 -> 93
      80 -> 245
      81 -> 91
      82 -> 190
      83 -> 55
      84 -> 177
      85 -> 87
      86 -> 68
      87 -> 151
      88 -> 243
      89 -> 71
      90 -> 75
      91 -> 61
      92 -> 202
      93 -> 52
      94 -> 187
      95 -> 242
      96 -> 214
      97 -> 191
      98 -> 127
      99 -> 74
      100 -> 49
      101 -> 162
      102 -> 238
      103 -> 186
      104 -> 9
      105 -> 95
      106 -> 135
      107 -> 113
      108 -> 109
      109 -> 184
      110 -> 154
      111 -> 138
      112 -> 132
      113 -> 248
      114 -> 10
      115 -> 201
      116 -> 185
      117 -> 236
      118 -> 192
      119 -> 206
      120 -> 167
      121 -> 230
      122 -> 23
      123 -> 160
      124 -> 26
      125 -> 73
      126 -> 48
      127 -> 81
      128 -> 0
      129 -> 233
      130 -> 193
      131 -> 173
      132 -> 45
      133 -> 224
      134 -> 204
      135 -> 2
      136 -> 235
      137 -> 63
      138 -> 188
      139 -> 211
      140 -> 27
      141 -> 92
      142 -> 217
      143 -> 100
      144 -> 21
      145 -> 96
      146 -> 35
      147 -> 108
      148 -> 13
      149 -> 67
      150 -> 80
      151 -> 90
      152 -> 221
      153 -> 252
      154 -> 157
      155 -> 254
      156 -> 150
      157 -> 125
      158 -> 58
      159 -> 126
      160 -> 149
      161 -> 244
      162 -> 197
      163 -> 182
      164 -> 229
      165 -> 215
      166 -> 170
      167 -> 240
      168 -> 110
      169 -> 133
      170 -> 159
      171 -> 7
      172 -> 241
      173 -> 53
      174 -> 59
      175 -> 250
      176 -> 79
      177 -> 37
      178 -> 129
      179 -> 15
      180 -> 249
      181 -> 105
      182 -> 99
      183 -> 144
      184 -> 205
      185 -> 70
      186 -> 196
      187 -> 253
      188 -> 156
      189 -> 199
      190 -> 19
      191 -> 47
      192 -> 98
      193 -> 89
      194 -> 111
      195 -> 44
      196 -> 130
      197 -> 16
      198 -> 251
      199 -> 179
      200 -> 34
      201 -> 165
      202 -> 212
      203 -> 5
      204 -> 247
      205 -> 65
      206 -> 181
      207 -> 33
      208 -> 178
      209 -> 142
      210 -> 24
      211 -> 94
      212 -> 128
      213 -> 116
      214 -> 123
      215 -> 194
      216 -> 84
      217 -> 31
      218 -> 121
      219 -> 78
      220 -> 183
      221 -> 103
      222 -> 189
      223 -> 86
      224 -> 43
      225 -> 176
      226 -> 20
      227 -> 228
      228 -> 200
      229 -> 172
      230 -> 38
      231 -> 122
      232 -> 203
      233 -> 169
      234 -> 36
      235 -> 246
      236 -> 50
      237 -> 118
      238 -> 237
      239 -> 51
      240 -> 12
      241 -> 195
      242 -> 164
      243 -> 18
      244 -> 207
      245 -> 141
      246 -> 226
      247 -> 153
      248 -> 225
      249 -> 4
      250 -> 11
      251 -> 140
      252 -> 40
      253 -> 136
      254 -> 208
      else -> 117
    }
  }
}
