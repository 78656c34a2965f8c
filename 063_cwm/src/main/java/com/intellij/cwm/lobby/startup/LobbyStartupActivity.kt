/*
 * Runs once per process when a project opens and Code With Me is available. It reads a port, a
 * secret and an output path through a reflectively resolved reader and configures the project's
 * ConnectionStateEntry. When a path is given, it waits for a Public lobby configuration, then
 * writes the project's connection URI into that file. Every literal message comes from
 * decodeString, which decodes slots of a packed table built in the companion object and caches the
 * results. The companion also holds the started flag, which is shared by every project and limits
 * the real work to the first caller.
 */
package com.intellij.cwm.lobby.startup

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.licensing.ConnectionStateEntry
import com.intellij.cwm.plugin.common.CodeWithMeAvailabilityService
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.options.LobbyServerConfiguration
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.refactoring.rename.inplace.InplaceRefactoring
import com.jetbrains.codeWithMe.model.CodeWithMeModelReflection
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
import kotlin.io.path.exists
import kotlin.io.path.writeText
import kotlin.text.toIntOrNull

/**
 * As a ProjectActivity, execute is called with each opened project, but only the first call that
 * passes the availability check does any work in this process.
 */
@Suppress("UnstableApiUsage")
class LobbyStartupActivity : ProjectActivity {

    /**
     * Returns normally in every case: each failure below is turned into an exception, caught at
     * the end and logged at error level, so nothing reaches the platform.
     */
    override suspend fun execute(project: Project) {
        // The full Long seed goes to readValue, where it selects the reflective target together
        // with a fixed id.
        val seed = 123089059372452L
        // toInt keeps only the low 32 bits. stringKey is XORed into every id and mask in
        // decodeString, so changing seed changes both the table slot and the key each call below
        // resolves to.
        val stringKey = seed.toInt()
        try {
            // Returns without touching the started flag, so the guard below is only used up by a
            // run that gets past this check.
            if (!CodeWithMeAvailabilityService.isAvailable()) {
                return
            }
            // getAndSet is atomic and started lives in the companion, so across all projects and
            // concurrent calls only the first caller continues. The flag is set before any value
            // is read, so if a later step throws, no later project in this process retries.
            if (started.getAndSet(true)) {
                return
            }
            // Pushes IdeaRdLoggerFactor onto the Statics stack for ILoggerFactory; this method
            // never pops it again.
            Statics.of(ILoggerFactory::class).push(IdeaRdLoggerFactor)
            InplaceRefactoring.setShowBalloonInHeadlessMode(true)

            // toIntOrNull makes a missing value and a non-numeric value behave the same: lobbyPort
            // stays null and the port branch below is skipped.
            val lobbyPort = readValue(decodeString(-408355409, 408358747, stringKey), seed)?.toIntOrNull()
            // The secret is kept as the raw string and may be null; the port branch substitutes a
            // decoded default for null.
            val lobbySecret = readValue(decodeString(-408355410, -408374478, stringKey), seed)
            // toAbsolutePath resolves a relative path against the working directory, so the parent
            // used for the temp file below is a concrete directory.
            val lobbyUrlPath = readValue(decodeString(-408355411, 408382255, stringKey), seed)
                ?.let { Path.of(it).toAbsolutePath() }

            // The port and the URL file must not be given together
            if (lobbyPort != null && lobbyUrlPath != null) {
                // error throws IllegalStateException, which the outer catch logs; in this case
                // nothing has been configured yet.
                error(decodeString(-408355412, -408378028, stringKey))
            }

            if (lobbyPort != null) {
                // lobbySecret?.let { "***" } yields "***" when a secret exists and null otherwise,
                // so the log shows whether a secret was given but never its text.
                logger.info(decodeString(-408355413, 408384880, stringKey) + lobbyPort + decodeString(-408355414, 408371635, stringKey) + lobbySecret?.let { "***" })

                // Runs before the path check, so a setup with a port but no path ends right after
                // this configuration.
                ConnectionStateEntry.getInstance(project).configure(
                    lobbySecret ?: decodeString(-408355415, -408374123, stringKey),
                    lobbyPort
                )
            }

            // Without a path there is no file to write, so the lobby configuration below is never
            // consulted.
            if (lobbyUrlPath == null) {
                return
            }
            logger.info(decodeString(-408355416, -408357939, stringKey) + lobbyUrlPath)

            var tempFile: Path? = null
            // An existing file is moved to a fresh temp file in the same directory, which keeps
            // the move on one file system, and that copy is then deleted. The old content is
            // therefore gone before the new URI is written.
            if (lobbyUrlPath.exists()) {
                logger.info(lobbyUrlPath.toString() + decodeString(-408355417, 408383869, stringKey))
                // createTempFile with an empty prefix and a decoded suffix creates an empty file
                // at a unique name; REPLACE_EXISTING lets the move overwrite it.
                tempFile = Files.createTempFile(lobbyUrlPath.parent, "", decodeString(-408355418, 408364605, stringKey)).toAbsolutePath()
                Files.move(lobbyUrlPath, tempFile, StandardCopyOption.REPLACE_EXISTING)
                logger.info(decodeString(-408355421, 408369230, stringKey) + lobbyUrlPath + decodeString(-408355422, 408375278, stringKey) + tempFile)
                // Removes the moved copy. If this throws, the temp file stays behind and the catch
                // logs the error.
                Files.delete(tempFile)
                logger.info(decodeString(-408355423, 408367048, stringKey) + tempFile)
            }

            // getService returns null when the service cannot be obtained. The exception message
            // then carries the class name, its class loader and the current ClientId for
            // diagnosis.
            val settings = ApplicationManager.getApplication().getService(CodeWithMeSystemSettings::class.java)
            if (settings == null) {
                throw RuntimeException(
                    decodeString(-408355424, 408358989, stringKey)
                            + CodeWithMeSystemSettings::class.java.name
                            + decodeString(-408355393, 408381673, stringKey)
                            + CodeWithMeSystemSettings::class.java.classLoader
                            + decodeString(-408355394, -408373177, stringKey)
                            + ClientId.currentOrNull
                            + ')'
                )
            }
            val currentConfig = settings.currentConfig
            // first suspends the coroutine until the flow emits something other than Loading, so
            // the when below sees a settled configuration. If the flow completes without such a
            // value, first throws NoSuchElementException, which the outer catch logs.
            val result = currentConfig.first { it != LobbyServerConfiguration.Loading }
            // Disabled and Enterprise throw through error(), so only a Public configuration
            // reaches the URI write below.
            when (result) {
                LobbyServerConfiguration.Disabled -> {
                    error(decodeString(-408355395, -408360030, stringKey))
                }

                is LobbyServerConfiguration.Enterprise -> {
                    error(decodeString(-408355396, 408358444, stringKey))
                }

                LobbyServerConfiguration.Loading -> {
                    error(decodeString(-408355402, 408384381, stringKey))
                }

                is LobbyServerConfiguration.Public -> {
                    // Only an editable URL equal to DEFAULT_LOBBY_URL is replaced. A non-editable
                    // URL, or one already changed, is left as is and only logged.
                    if (result.url.isEditable) {
                        if (result.url.serverURL == CodeWithMeSystemSettings.DEFAULT_LOBBY_URL) {
                            logger.error(decodeString(-408355397, 408358816, stringKey))
                            // Fetches the service again and null-checks it with the same
                            // diagnostic message format as above before storing the new URL.
                            val service = ApplicationManager.getApplication().getService(CodeWithMeSystemSettings::class.java)
                            if (service == null) {
                                throw RuntimeException(
                                    decodeString(-408355398, 408384279, stringKey)
                                            + CodeWithMeSystemSettings::class.java.name
                                            + decodeString(-408355399, -408357712, stringKey)
                                            + CodeWithMeSystemSettings::class.java.classLoader
                                            + decodeString(-408355400, 408372065, stringKey)
                                            + ClientId.currentOrNull
                                            + ')'
                                )
                            }
                            // The URL constructor throws MalformedURLException for a bad string;
                            // the outer catch logs it and the file is not written.
                            service.setLobbyUrlToPropertiesComponent(
                                URL(decodeString(-408355401, 408356134, stringKey)))
                        }
                    }
                    logger.info(decodeString(-408355403, 408360976, stringKey) + result.url.serverURL)
                }
            }

            // Converts the stage to a CompletableFuture and blocks the calling thread for up to
            // one minute. On TimeoutException or ExecutionException the catch logs the error and
            // no file is written, since any earlier file was already removed above.
            val lobbyConnectionInfo = ConnectionStateEntry.getInstance(project).connectionUri().toCompletableFuture()[1, TimeUnit.MINUTES]

            logger.info(decodeString(-408355404, 408385095, stringKey) + lobbyConnectionInfo + decodeString(-408355405, 408380987, stringKey) + lobbyUrlPath)
            // writeText creates or truncates the file and writes the URI's toString in UTF-8,
            // replacing whatever appeared there after the move.
            lobbyUrlPath.writeText(lobbyConnectionInfo.toString())
            logger.info(decodeString(-408355407, 408360935, stringKey) + lobbyConnectionInfo + decodeString(-408355408, 408386712, stringKey) + lobbyUrlPath)

        }
        catch (e: Throwable) {
            // Catching Throwable covers every path above: the error() calls, unwrapped reflective
            // exceptions, timeouts and I/O failures. Each is logged with a decoded prefix, the
            // exception message and the stack trace.
            Logger.getInstance(this::class.java).error(decodeString(-408355441, 408384468, stringKey) + e.message, e)
        }
    }

    /**
     * Holds process-wide state: the test flag, the string table and its cache, and the started
     * flag. Property initializers run in declaration order, so encodedStrings and decodedStrings
     * must stay above the three lookup names, which call decodeString while the companion
     * initializes.
     */
    companion object {
        /**
         * Only written by setUnderTest and only read by isUnderTest and isNotUnderTest.
         */
        private var underTest: Boolean = false

        // Two packed blocks; every chunk is followed by the length of the next one
        private val encodedStrings: Array<String?> = arrayOfNulls<String>(38).also { table ->
            var count = 0
            // Each triple holds a packed block, the length of its first chunk and the XOR key for
            // that block. Both blocks fill the 38-slot table one after another through count.
            for ((packed, firstLength, key) in listOf(Triple("", 43, 115), Triple("", 28, 111))) {
                var length = firstLength
                var position = 0
                while (true) {
                    // Copies the chunk into a char array so it can be decoded in place.
                    val chars = packed.substring(position, position + length).toCharArray()
                    var index = 0
                    // A do-while runs its body at least once, so every chunk length must be at
                    // least 1 or chars[0] is out of range.
                    do {
                        // The salt cycles through seven values by position and restarts for each
                        // chunk. It is combined with the block key and XORed into the char; for
                        // example, index 8 gives 8 % 7 = 1, salt 52, and with key 115 the mask is
                        // 115 xor 52 = 71.
                        val salt = when (index % 7) {
                            0 -> 119
                            1 -> 52
                            2 -> 55
                            3 -> 13
                            4 -> 21
                            5 -> 58
                            else -> 119
                        }
                        chars[index] = (chars[index].code xor (key xor salt)).toChar()
                        index++
                    } while (index < chars.size)
                    // Stores the interned result at the next free slot, so table order follows
                    // chunk order across both blocks.
                    table[count++] = String(chars).intern()
                    position += length
                    if (position >= packed.length) {
                        break
                    }
                    // The char right after a chunk is its successor's length, read through its
                    // code; position then skips that char. The loop ends once position reaches the
                    // end of the block.
                    length = packed[position].code
                    position++
                }
            }
        }
        /**
         * A lazily filled cache with the same indices as encodedStrings. It is not synchronized,
         * so concurrent callers may decode one slot twice, but both store the same interned value.
         */
        private val decodedStrings = arrayOfNulls<String>(38)

        @JvmField
        val primaryLookupName: String = decodeString(-1275110521, -1275111121, 50151058013103L.toInt())
        @JvmField
        val secondaryLookupName: String = decodeString(-1275110528, -1275101256, 50151058013103L.toInt())
        private val tertiaryLookupName: String = decodeString(-1275110527, 1275119292, 50151058013103L.toInt())

        private val logger = Logger.getInstance(LobbyStartupActivity::class.java)
        /**
         * Shared by every LobbyStartupActivity instance in the process; execute sets it once and
         * never clears it.
         */
        private val started = AtomicBoolean()

        @JvmStatic
        fun setUnderTest(value: Boolean) {
            underTest = value
        }

        @JvmStatic
        fun isUnderTest(): Boolean = underTest

        @JvmStatic
        fun isNotUnderTest(): Boolean = !underTest

        /**
         * Packs key into an argument array and resolves a method from a fixed id and the caller's
         * seed. It invokes that method with a null receiver, so it must be static, and casts the
         * result to String?. InvocationTargetException is unwrapped so callers see the target's
         * own exception.
         */
        private fun readValue(key: String, seed: Long): String? {
            val arguments = CodeWithMeModelReflection.packArguments(key)
            val method = CodeWithMeModelReflection.resolveMethod(-2568243492097235795L, seed)
            try {
                return method.invoke(null, *arguments) as String?
            } catch (e: InvocationTargetException) {
                throw e.targetException
            }
        }

        /**
         * Finds a table slot from id and seed, then decodes it once with a key derived from mask,
         * seed and the slot's first char. Later calls return the cached string.
         */
        private fun decodeString(id: Int, mask: Int, seed: Int): String {
            val offset = 0x200b
            // id, seed and 0x200b are XORed and masked to 16 bits, and the result must fall in
            // 0..37 to fit the tables. For example, if id xor seed equals 0x200b xor 5, the slot
            // is 5.
            val index = (id xor seed xor offset) and 65535
            // Only the first call for a slot decodes it. Later calls return the cached string
            // whatever mask they pass, so mask matters only on first use.
            if (decodedStrings[index] == null) {
                val str = encodedStrings[index]!!.toCharArray()
                // The low byte of the first encoded char selects e from a 256-entry table. That
                // same char is then decoded in the loop below like every other char.
                val e: Int = when ((str[0].code and 255).toChar()) {
                    (0).toChar() -> 104
                    (1).toChar() -> 56
                    (2).toChar() -> 181
                    (3).toChar() -> 32
                    (4).toChar() -> 112
                    (5).toChar() -> 164
                    (6).toChar() -> 76
                    (7).toChar() -> 255
                    (8).toChar() -> 102
                    (9).toChar() -> 225
                    (10).toChar() -> 253
                    (11).toChar() -> 132
                    (12).toChar() -> 128
                    (13).toChar() -> 30
                    (14).toChar() -> 105
                    (15).toChar() -> 58
                    (16).toChar() -> 239
                    (17).toChar() -> 90
                    (18).toChar() -> 152
                    (19).toChar() -> 6
                    (20).toChar() -> 204
                    (21).toChar() -> 150
                    (22).toChar() -> 127
                    (23).toChar() -> 149
                    (24).toChar() -> 230
                    (25).toChar() -> 224
                    (26).toChar() -> 179
                    (27).toChar() -> 169
                    (28).toChar() -> 114
                    (29).toChar() -> 206
                    (30).toChar() -> 182
                    (31).toChar() -> 36
                    (32).toChar() -> 45
                    (33).toChar() -> 1
                    (34).toChar() -> 29
                    (35).toChar() -> 156
                    (36).toChar() -> 34
                    (37).toChar() -> 109
                    (38).toChar() -> 210
                    (39).toChar() -> 222
                    (40).toChar() -> 48
                    (41).toChar() -> 246
                    (42).toChar() -> 158
                    (43).toChar() -> 107
                    (44).toChar() -> 106
                    (45).toChar() -> 191
                    (46).toChar() -> 131
                    (47).toChar() -> 80
                    (48).toChar() -> 251
                    (49).toChar() -> 212
                    (50).toChar() -> 84
                    (51).toChar() -> 20
                    (52).toChar() -> 192
                    (53).toChar() -> 120
                    (54).toChar() -> 97
                    (55).toChar() -> 237
                    (56).toChar() -> 27
                    (57).toChar() -> 147
                    (58).toChar() -> 186
                    (59).toChar() -> 254
                    (60).toChar() -> 228
                    (61).toChar() -> 3
                    (62).toChar() -> 86
                    (63).toChar() -> 183
                    (64).toChar() -> 124
                    (65).toChar() -> 37
                    (66).toChar() -> 12
                    (67).toChar() -> 4
                    (68).toChar() -> 2
                    (69).toChar() -> 123
                    (70).toChar() -> 129
                    (71).toChar() -> 162
                    (72).toChar() -> 62
                    (73).toChar() -> 180
                    (74).toChar() -> 196
                    (75).toChar() -> 103
                    (76).toChar() -> 111
                    (77).toChar() -> 15
                    (78).toChar() -> 247
                    (79).toChar() -> 98
                    (80).toChar() -> 203
                    (81).toChar() -> 144
                    (82).toChar() -> 26
                    (83).toChar() -> 233
                    (84).toChar() -> 171
                    (85).toChar() -> 178
                    (86).toChar() -> 87
                    (87).toChar() -> 121
                    (88).toChar() -> 145
                    (89).toChar() -> 50
                    (90).toChar() -> 49
                    (91).toChar() -> 234
                    (92).toChar() -> 168
                    (93).toChar() -> 41
                    (94).toChar() -> 8
                    (95).toChar() -> 151
                    (96).toChar() -> 118
                    (97).toChar() -> 43
                    (98).toChar() -> 214
                    (99).toChar() -> 241
                    (100).toChar() -> 21
                    (101).toChar() -> 7
                    (102).toChar() -> 83
                    (103).toChar() -> 117
                    (104).toChar() -> 122
                    (105).toChar() -> 140
                    (106).toChar() -> 202
                    (107).toChar() -> 71
                    (108).toChar() -> 70
                    (109).toChar() -> 217
                    (110).toChar() -> 110
                    (111).toChar() -> 96
                    (112).toChar() -> 137
                    (113).toChar() -> 134
                    (114).toChar() -> 155
                    (115).toChar() -> 101
                    (116).toChar() -> 108
                    (117).toChar() -> 197
                    (118).toChar() -> 52
                    (119).toChar() -> 74
                    (120).toChar() -> 167
                    (121).toChar() -> 19
                    (122).toChar() -> 125
                    (123).toChar() -> 211
                    (124).toChar() -> 199
                    (125).toChar() -> 238
                    (126).toChar() -> 232
                    (127).toChar() -> 189
                    (128).toChar() -> 223
                    (129).toChar() -> 47
                    (130).toChar() -> 55
                    (131).toChar() -> 194
                    (132).toChar() -> 88
                    (133).toChar() -> 75
                    (134).toChar() -> 64
                    (135).toChar() -> 67
                    (136).toChar() -> 173
                    (137).toChar() -> 250
                    (138).toChar() -> 133
                    (139).toChar() -> 119
                    (140).toChar() -> 63
                    (141).toChar() -> 244
                    (142).toChar() -> 226
                    (143).toChar() -> 188
                    (144).toChar() -> 236
                    (145).toChar() -> 153
                    (146).toChar() -> 136
                    (147).toChar() -> 77
                    (148).toChar() -> 31
                    (149).toChar() -> 205
                    (150).toChar() -> 81
                    (151).toChar() -> 160
                    (152).toChar() -> 60
                    (153).toChar() -> 44
                    (154).toChar() -> 146
                    (155).toChar() -> 51
                    (156).toChar() -> 174
                    (157).toChar() -> 95
                    (158).toChar() -> 219
                    (159).toChar() -> 85
                    (160).toChar() -> 193
                    (161).toChar() -> 209
                    (162).toChar() -> 227
                    (163).toChar() -> 68
                    (164).toChar() -> 126
                    (165).toChar() -> 53
                    (166).toChar() -> 163
                    (167).toChar() -> 143
                    (168).toChar() -> 220
                    (169).toChar() -> 23
                    (170).toChar() -> 195
                    (171).toChar() -> 218
                    (172).toChar() -> 11
                    (173).toChar() -> 201
                    (174).toChar() -> 213
                    (175).toChar() -> 229
                    (176).toChar() -> 215
                    (177).toChar() -> 157
                    (178).toChar() -> 13
                    (179).toChar() -> 138
                    (180).toChar() -> 216
                    (181).toChar() -> 240
                    (182).toChar() -> 18
                    (183).toChar() -> 0
                    (184).toChar() -> 5
                    (185).toChar() -> 40
                    (186).toChar() -> 175
                    (187).toChar() -> 198
                    (188).toChar() -> 16
                    (189).toChar() -> 115
                    (190).toChar() -> 46
                    (191).toChar() -> 242
                    (192).toChar() -> 141
                    (193).toChar() -> 252
                    (194).toChar() -> 73
                    (195).toChar() -> 235
                    (196).toChar() -> 35
                    (197).toChar() -> 25
                    (198).toChar() -> 142
                    (199).toChar() -> 113
                    (200).toChar() -> 207
                    (201).toChar() -> 248
                    (202).toChar() -> 99
                    (203).toChar() -> 177
                    (204).toChar() -> 78
                    (205).toChar() -> 59
                    (206).toChar() -> 185
                    (207).toChar() -> 161
                    (208).toChar() -> 66
                    (209).toChar() -> 135
                    (210).toChar() -> 39
                    (211).toChar() -> 79
                    (212).toChar() -> 172
                    (213).toChar() -> 9
                    (214).toChar() -> 166
                    (215).toChar() -> 184
                    (216).toChar() -> 165
                    (217).toChar() -> 10
                    (218).toChar() -> 245
                    (219).toChar() -> 93
                    (220).toChar() -> 89
                    (221).toChar() -> 116
                    (222).toChar() -> 159
                    (223).toChar() -> 130
                    (224).toChar() -> 91
                    (225).toChar() -> 61
                    (226).toChar() -> 28
                    (227).toChar() -> 190
                    (228).toChar() -> 249
                    (229).toChar() -> 82
                    (230).toChar() -> 33
                    (231).toChar() -> 22
                    (232).toChar() -> 92
                    (233).toChar() -> 221
                    (234).toChar() -> 148
                    (235).toChar() -> 42
                    (236).toChar() -> 65
                    (237).toChar() -> 200
                    (238).toChar() -> 94
                    (239).toChar() -> 154
                    (240).toChar() -> 187
                    (241).toChar() -> 176
                    (242).toChar() -> 243
                    (243).toChar() -> 14
                    (244).toChar() -> 231
                    (245).toChar() -> 57
                    (246).toChar() -> 170
                    (247).toChar() -> 208
                    (248).toChar() -> 100
                    (249).toChar() -> 54
                    (250).toChar() -> 38
                    (251).toChar() -> 72
                    (252).toChar() -> 69
                    (253).toChar() -> 17
                    (254).toChar() -> 139
                    else -> 24
                }
                // The low byte of mask xor seed, minus e, wrapped into 0..255. For example, a low
                // byte of 16 with e = 32 gives -16, which becomes 240.
                var res1 = ((mask xor seed) and 255) - e
                if (res1 < 0) {
                    res1 += 256
                }
                // The same as res1, but using the second byte of mask xor seed, that is, bits 8 to
                // 15.
                var res2 = (((mask xor seed) and 65535) ushr 8) - e
                if (res2 < 0) {
                    res2 += 256
                }
                // Even positions use res1 and odd positions use res2. After each char its key
                // becomes an 8-bit rotate right by 3, XORed with the decoded char. For example,
                // res1 = 240 rotates to 30, and a decoded char code of 65 makes the next res1 30
                // xor 65 = 95.
                for (i in str.indices) {
                    if (i % 2 == 0) {
                        str[i] = (str[i].code xor res1).toChar()
                        res1 = (((res1 ushr 3) or (res1 shl 5)) xor str[i].code) and 255
                    }
                    else {
                        str[i] = (str[i].code xor res2).toChar()
                        res2 = (((res2 ushr 3) or (res2 shl 5)) xor str[i].code) and 255
                    }
                }
                // Interning makes equal decoded strings share one instance; the cached value is
                // what every later call for this slot returns.
                decodedStrings[index] = String(str).intern()
            }
            return decodedStrings[index]!!
        }
    }
}
