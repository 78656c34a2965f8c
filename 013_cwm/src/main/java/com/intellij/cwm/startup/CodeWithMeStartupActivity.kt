/*
 * A project startup activity that reads a port, a hostname and a config file path through
 * reflectively resolved calls, then either activates licensing on that port or replaces the config
 * file with the server URL fetched from the licensing service. A companion flag lets only the
 * first call that passes the availability check do this work. All literal text is taken from a
 * packed table by decodeString, which unpacks and caches each entry on first use. Any throwable
 * along the way, including one thrown inside a reflective target, is caught and logged rather than
 * propagated.
 */
package com.intellij.cwm.startup

import com.intellij.cwm.core.remote.licensing.LicensingService
import com.intellij.cwm.plugin.common.CodeWithMeAvailabilityService
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.options.LobbyServerConfiguration
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.thisLogger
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
import kotlin.io.path.writeText
import kotlinx.coroutines.flow.first

class CodeWithMeStartupActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    // key is passed to every ReflectiveCalls.method lookup, and its low 32 bits, taken by toInt,
    // become the salt for every decodeString call in this method.
    val key = 71907989765629L
    val salt = key.toInt()
    try {
      if (!CodeWithMeAvailabilityService.isAvailable()) {
        return
      }
      // getAndSet flips the shared flag atomically, so concurrent or later project openings return
      // here and only the first one continues.
      if (started.getAndSet(true)) return

      // Pushes IdeaRdLoggerFactor onto the ILoggerFactory statics before any other work here, so
      // logging goes through it from this point on.
      Statics.of(ILoggerFactory::class).push(IdeaRdLoggerFactor)
      InplaceRefactoring.setShowBalloonInHeadlessMode(true)

      // each value is read through a reflectively resolved method
      val portArguments = ReflectiveCalls.arguments(decodeString(1647287760 + 10419, -1647287760 - -4125, salt))
      // Each of the three values is read with the same method id and key; only the decoded
      // argument differs between them.
      val portMethod = ReflectiveCalls.method(-4899106884955723707L, key)
      val port = try {
        portMethod.invoke(null, *portArguments) as String?
      }
      catch (e: InvocationTargetException) {
        // Unwraps the reflective wrapper so the outer catch logs the target's own exception and
        // message.
        throw e.targetException
      }
      // A port that is absent or not a valid integer becomes null and is treated as no port at
      // all.
      val fePort = port?.toIntOrNull()

      val hostnameArguments = ReflectiveCalls.arguments(decodeString(1647287760 + 10418, 1647287760 + 24935, salt))
      val hostnameMethod = ReflectiveCalls.method(-4899106884955723707L, key)
      val hostname = try {
        hostnameMethod.invoke(null, *hostnameArguments) as String?
      }
      catch (e: InvocationTargetException) {
        throw e.targetException
      }

      val configFileArguments = ReflectiveCalls.arguments(decodeString(1647287760 + 10417, -1647287760 - 25065, salt))
      val configFileMethod = ReflectiveCalls.method(-4899106884955723707L, key)
      val configFile = try {
        configFileMethod.invoke(null, *configFileArguments) as String?
      }
      catch (e: InvocationTargetException) {
        throw e.targetException
      }
      // Resolving to an absolute path gives the file a parent directory, which the temp-file step
      // below relies on.
      val feConfigFile = configFile?.let { Path.of(it).toAbsolutePath() }

      // a port and a config file are not accepted together
      if (fePort != null && feConfigFile != null) {
        throw IllegalStateException(decodeString(1647287760 + 10416, -1647287760 - 25000, salt))
      }

      // With a port, licensing is activated and the method still goes on, but it stops at the next
      // check because a port and a config file cannot both be set.
      if (fePort != null) {
        log.info(decodeString(1647287760 + 10423, -1647287760 - -910, salt) + fePort + decodeString(
          1647287760 + 10422, -1647287760 - -7604, salt) + hostname)

        val service = LicensingService.forProject(project)
        // When no hostname was supplied, a decoded default host is used in its place.
        service.activate(hostname ?: decodeString(1647287760 + 10421, -1647287760 - 24897, salt), fePort)
      }

      if (feConfigFile == null) return

      log.info(decodeString(1647287760 + 10420, 1647287760 + 23306, salt) + feConfigFile)
      // An existing file is moved onto a fresh temp file in the same directory and that temp file
      // is then deleted. The old file is therefore gone before the new content is written, and a
      // missing file simply skips this step.
      if (Files.exists(feConfigFile)) {
        log.info(feConfigFile.toString() + decodeString(1647287760 + 10427, 1647287760 + 7187, salt))
        val tempFile = Files.createTempFile(feConfigFile.parent, "", decodeString(1647287760 + 10426, 1647287760 + 4667, salt))
        val tmpConfigFile = tempFile.toAbsolutePath()
        Files.move(feConfigFile, tmpConfigFile, StandardCopyOption.REPLACE_EXISTING)
        log.info(decodeString(1647287760 + 10431, 1647287760 + 7857, salt) + feConfigFile + decodeString(1647287760 + 10430, 1647287760 + 23239, salt) + tmpConfigFile)
        Files.delete(tmpConfigFile)
        log.info(decodeString(1647287760 + 10429, 1647287760 + 1364, salt) + tmpConfigFile)
      }

      val systemSettings = ApplicationManager.getApplication().service<CodeWithMeSystemSettings>()
      // first suspends until the settings flow emits something other than Loading, so the switch
      // sees a settled configuration.
      when (val c = systemSettings.currentConfig.first { it != LobbyServerConfiguration.Loading }) {
        // Only a Public lobby configuration lets the method go on; Disabled and Enterprise throw
        // into the outer catch.
        LobbyServerConfiguration.Disabled -> throw IllegalStateException(decodeString(1647287760 + 10433, 1647287760 - 3299, salt))
        is LobbyServerConfiguration.Enterprise -> throw IllegalStateException(decodeString(1647287760 + 10432, -1647287760 - 5092, salt))
        // This branch cannot match because first has already excluded Loading.
        LobbyServerConfiguration.Loading -> throw IllegalStateException(decodeString(1647287760 + 10442, -1647287760 - 885, salt))
        is LobbyServerConfiguration.Public -> {
          // An editable URL still equal to the default is logged as an error and replaced in the
          // stored properties by a decoded URL. The value c, already read, keeps the old URL.
          if (c.url.isEditable && c.url.serverURL == CodeWithMeSystemSettings.DEFAULT_LOBBY_URL) {
            log.error(decodeString(1647287760 + 10439, -1647287760 - -5931, salt))
            ApplicationManager.getApplication().service<CodeWithMeSystemSettings>()
              .setLobbyUrlToPropertiesComponent(URL(decodeString(1647287760 + 10443, 1647287760 + 2634, salt)))
          }
          // This local is only logged; the URL that is written is fetched again below.
          val serverURL = c.url.serverURL
          log.info(decodeString(1647287760 + 10441, 1647287760 + 10933, salt) + serverURL)
        }
      }

      // Blocks for up to one minute on the licensing service's future; a timeout or failure throws
      // and ends up in the outer catch.
      val serverURL = LicensingService.forProject(project).fetchServerUrl().toCompletableFuture()[1, TimeUnit.MINUTES]
      log.info(decodeString(1647287760 + 10440, -1647287760 - 15308, salt) + serverURL + decodeString(1647287760 + 10447, 1647287760 + 7064, salt) + feConfigFile)
      // Creates the file or overwrites its content with the URL's string form.
      feConfigFile.writeText(serverURL.toString())
      log.info(decodeString(1647287760 + 10445, -1647287760 - 4457, salt) + serverURL + decodeString(1647287760 + 10444, 1647287760 - 3972, salt) + feConfigFile)
    }
    catch (t: Throwable) {
      // Every failure above ends here, including the IllegalStateExceptions thrown on purpose, so
      // execute itself never throws.
      thisLogger().error(decodeString(1647287760 + 10451, 1647287760 + 16061, salt) + t.message, t)
    }
  }

  companion object {
    /**
     * Companion properties initialize in declaration order, so both tables must stay above the
     * keys below, whose initializers already call decodeString.
     */
    private val encryptedStrings: Array<String?> = unpackStrings()
    /**
     * Cache parallel to encryptedStrings with the same 38 slots; a slot stays null until its entry
     * is first decoded.
     */
    private val decodedStrings = arrayOfNulls<String>(38)

    @JvmField
    val PORT_KEY: String = decodeString(178479180, 178466454, 139247313165073L.toInt())
    @JvmField
    val HOST_KEY: String = decodeString(178479179, 178484534, 139247313165073L.toInt())
    private val CONFIG_FILE_KEY: String = decodeString(178479178, 178478063, 139247313165073L.toInt())

    /**
     * Shared by every instance and every project, since it lives in the companion.
     */
    private val started = AtomicBoolean(false)
    private val log = Logger.getInstance(CodeWithMeStartupActivity::class.java)

    // Builds the packed string table from two chunked, xor-masked sources
    private fun unpackStrings(): Array<String?> {
      // The table has one slot per decoded entry, and count is the next slot to fill across both
      // sources.
      val table = arrayOfNulls<String>(38)
      var count = 0
      var data = ""
      var length = data.length
      // The first chunk length is fixed here; every later length is read from the character that
      // follows the previous chunk.
      var chunkLength = 43
      var index = -1
      var mask = 44
      var lastPass = false
      while (true) {
        index++
        val chars = data.substring(index, index + chunkLength).toCharArray()
        var position = 0
        do {
          // The step cycles through seven constants by position, and each character is xored with
          // mask xor step. For example, position 9 uses step 88 (9 mod 7 is 2), giving 44 xor 88 =
          // 116 under the first mask.
          val step = when (position % 7) {
            0 -> 3
            1 -> 50
            2 -> 88
            3 -> 107
            4 -> 84
            5 -> 57
            else -> 15
          }
          chars[position] = (chars[position].code xor (mask xor step)).toChar()
          position++
        } while (position < chars.size)
        table[count++] = String(chars).intern()
        index += chunkLength
        // Reaching the end of the data finishes the current source. The first time, the loop
        // switches to the second source with mask 117 and chunk length 28; the second time it
        // returns the table.
        if (index < length) {
          chunkLength = data[index].code
          continue
        }
        if (lastPass) return table
        data = ""
        length = data.length
        chunkLength = 28
        index = -1
        mask = 117
        lastPass = true
      }
    }

    // Decodes and caches one entry of the string table
    private fun decodeString(id: Int, seed: Int, salt: Int): String {
      // The id is unscrambled into a table index with the caller's salt and a fixed constant; the
      // result must fall below 38.
      val index = (id xor salt xor 0x7b7e) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The low byte of the entry's first character picks an offset from a fixed 256-entry
        // substitution.
        val offset = when (chars[0].code and 0xff) {
          0 -> 187
          1 -> 223
          2 -> 61
          3 -> 235
          4 -> 207
          5 -> 47
          6 -> 127
          7 -> 169
          8 -> 43
          9 -> 148
          10 -> 53
          11 -> 204
          12 -> 155
          13 -> 149
          14 -> 74
          15 -> 23
          16 -> 34
          17 -> 175
          18 -> 152
          19 -> 176
          20 -> 4
          21 -> 5
          22 -> 174
          23 -> 252
          24 -> 192
          25 -> 197
          26 -> 25
          27 -> 52
          28 -> 221
          29 -> 186
          30 -> 239
          31 -> 214
          32 -> 117
          33 -> 225
          34 -> 227
          35 -> 118
          36 -> 12
          37 -> 138
          38 -> 244
          39 -> 36
          40 -> 40
          41 -> 56
          42 -> 21
          43 -> 126
          44 -> 236
          45 -> 150
          46 -> 254
          47 -> 95
          48 -> 70
          49 -> 97
          50 -> 85
          51 -> 220
          52 -> 233
          53 -> 24
          54 -> 91
          55 -> 86
          56 -> 62
          57 -> 196
          58 -> 51
          59 -> 115
          60 -> 37
          61 -> 107
          62 -> 243
          63 -> 105
          64 -> 66
          65 -> 202
          66 -> 208
          67 -> 140
          68 -> 198
          69 -> 229
          70 -> 33
          71 -> 184
          72 -> 76
          73 -> 218
          74 -> 135
          75 -> 146
          76 -> 137
          77 -> 32
          78 -> 156
          79 -> 245
          80 -> 101
          81 -> 249
          82 -> 71
          83 -> 128
          84 -> 3
          85 -> 154
          86 -> 42
          87 -> 93
          88 -> 14
          89 -> 251
          90 -> 27
          91 -> 30
          92 -> 162
          93 -> 48
          94 -> 108
          95 -> 230
          96 -> 132
          97 -> 248
          98 -> 213
          99 -> 80
          100 -> 18
          101 -> 133
          102 -> 242
          103 -> 188
          104 -> 131
          105 -> 49
          106 -> 250
          107 -> 0
          108 -> 165
          109 -> 35
          110 -> 190
          111 -> 224
          112 -> 185
          113 -> 168
          114 -> 1
          115 -> 64
          116 -> 67
          117 -> 28
          118 -> 100
          119 -> 210
          120 -> 193
          121 -> 60
          122 -> 211
          123 -> 59
          124 -> 82
          125 -> 45
          126 -> 253
          127 -> 10
          128 -> 109
          129 -> 189
          130 -> 116
          131 -> 68
          132 -> 84
          133 -> 141
          134 -> 6
          135 -> 241
          136 -> 88
          137 -> 231
          138 -> 122
          139 -> 39
          140 -> 212
          141 -> 209
          142 -> 161
          143 -> 125
          144 -> 13
          145 -> 15
          146 -> 19
          147 -> 151
          148 -> 222
          149 -> 247
          150 -> 136
          151 -> 158
          152 -> 143
          153 -> 54
          154 -> 55
          155 -> 124
          156 -> 99
          157 -> 200
          158 -> 22
          159 -> 106
          160 -> 171
          161 -> 163
          162 -> 191
          163 -> 92
          164 -> 195
          165 -> 78
          166 -> 57
          167 -> 232
          168 -> 29
          169 -> 228
          170 -> 50
          171 -> 96
          172 -> 160
          173 -> 46
          174 -> 167
          175 -> 38
          176 -> 102
          177 -> 98
          178 -> 103
          179 -> 121
          180 -> 194
          181 -> 215
          182 -> 217
          183 -> 63
          184 -> 238
          185 -> 7
          186 -> 246
          187 -> 129
          188 -> 183
          189 -> 219
          190 -> 73
          191 -> 177
          192 -> 114
          193 -> 90
          194 -> 94
          195 -> 199
          196 -> 181
          197 -> 130
          198 -> 147
          199 -> 178
          200 -> 31
          201 -> 9
          202 -> 79
          203 -> 226
          204 -> 205
          205 -> 8
          206 -> 234
          207 -> 170
          208 -> 134
          209 -> 119
          210 -> 237
          211 -> 182
          212 -> 16
          213 -> 113
          214 -> 255
          215 -> 104
          216 -> 201
          217 -> 153
          218 -> 89
          219 -> 142
          220 -> 139
          221 -> 180
          222 -> 111
          223 -> 144
          224 -> 81
          225 -> 44
          226 -> 20
          227 -> 164
          228 -> 11
          229 -> 77
          230 -> 240
          231 -> 110
          232 -> 69
          233 -> 166
          234 -> 157
          235 -> 26
          236 -> 17
          237 -> 75
          238 -> 173
          239 -> 179
          240 -> 83
          241 -> 123
          242 -> 41
          243 -> 72
          244 -> 159
          245 -> 112
          246 -> 87
          247 -> 206
          248 -> 2
          249 -> 145
          250 -> 172
          251 -> 216
          252 -> 58
          253 -> 203
          254 -> 65
          else -> 120
        }
        val mixed = seed xor salt
        // Both starting masks come from the seed xor the salt: the low byte feeds evenMask and the
        // next byte feeds oddMask, each minus the offset and wrapped into 0..255. For example, a
        // low byte of 10 with offset 23 gives -13, and adding 256 makes it 243.
        var evenMask = (mixed and 0xff) - offset
        if (evenMask < 0) {
          evenMask += 256
        }
        var oddMask = ((mixed and 0xffff) ushr 8) - offset
        if (oddMask < 0) {
          oddMask += 256
        }
        // Even and odd positions use separate rolling masks. After each character is decoded, its
        // mask is rotated right by 3 within a byte and xored with the decoded character, so every
        // output depends on the characters before it at the same parity.
        for (i in chars.indices) {
          val c = chars[i]
          if (i % 2 == 0) {
            chars[i] = (c.code xor evenMask).toChar()
            evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (c.code xor oddMask).toChar()
            oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Interning and caching mean each entry is decoded once, and repeated calls return the
        // same instance.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
