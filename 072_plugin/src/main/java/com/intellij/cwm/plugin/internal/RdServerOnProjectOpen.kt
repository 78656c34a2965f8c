/*
 * On the first project opened in the process, reads three system properties for a listen port, a
 * listen interface and a join-link file path, and either starts listening for connections or
 * writes a session join link to that file. The port and the file path may not both be set. With a
 * port, it starts a direct connection server in unattended mode or a local debug session
 * otherwise. With a file, it removes any file already there, waits for the lobby configuration to
 * finish loading and, for a public lobby, starts a session and writes its link. Property names and
 * messages all come from decryptString, which caches unpacked strings from the companion's pools,
 * and any Throwable ends in a single error log.
 */
package com.intellij.cwm.plugin.internal

import com.intellij.cwm.plugin.connection.BackendSessionService
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.options.LobbyServerConfiguration.Disabled
import com.intellij.cwm.plugin.options.LobbyServerConfiguration.Enterprise
import com.intellij.cwm.plugin.options.LobbyServerConfiguration.Loading
import com.intellij.cwm.plugin.options.LobbyServerConfiguration.Public
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.RdCoroutineHost
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.refactoring.rename.inplace.InplaceRefactoring
import com.intellij.util.application
import com.jetbrains.rd.platform.util.IdeaRdLoggerFactor
import com.jetbrains.rd.util.ILoggerFactory
import com.jetbrains.rd.util.Statics
import com.jetbrains.rdserver.server.DirectConnectionServer
import com.jetbrains.rdserver.server.FixedListenPort
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import java.net.InetAddress
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.path.writeText
import kotlinx.coroutines.flow.first

/**
 * The platform runs execute after a project opens, so it can run once for each project, but the
 * shared initiatedListening flag lets only the first call do any work.
 */
class RdServerOnProjectOpen : ProjectActivity {

    override suspend fun execute(project: Project) {
        // Only the low 32 bits take part, since every decryptString call passes key.toInt().
        val key = 139406452049241L
        try {
            // getAndSet returns the previous value, so the first caller sees false and goes on
            // while every later caller returns here. The flag stays true even if a later step
            // throws, so no later project opening retries.
            if (initiatedListening.getAndSet(true)) return
            // Pushes the IDE logger factory into the rd Statics before RdCoroutineHost.init, so
            // anything logged during init already goes through it.
            Statics.of(ILoggerFactory::class).push(IdeaRdLoggerFactor)
            RdCoroutineHost.init()
            InplaceRefactoring.setShowBalloonInHeadlessMode(true)

            // toIntOrNull makes a missing property and a non-numeric one look the same: both give
            // null, and no listening starts.
            val listenOnPort =
                System.getProperty(decryptString(-403564530 - -20803, -403564530 - -15143, key.toInt()))
                    ?.toIntOrNull()

            // Kept as a raw string; it becomes an InetAddress only on the unattended branch.
            val listenOnInterface =
                System.getProperty(decryptString(-403564530 - -20802, 403564530 + 2637, key.toInt()))
            // Made absolute here, so a relative value resolves against the working directory and
            // the parent lookup for the temporary file below has a directory to use.
            val writeJoinLinkToFile =
                System.getProperty(decryptString(-403564530 - -20805, 403564530 - 15127, key.toInt()))
                    ?.let { Path.of(it).toAbsolutePath() }

            // If both are set, check throws IllegalStateException before anything starts; the
            // outer catch logs it and execute returns normally.
            check(listenOnPort == null || writeJoinLinkToFile == null) {
                decryptString(-403564530 - -20804, 403564530 - 832, key.toInt())
            }

            if (listenOnPort != null) {
                logger.info(
                    decryptString(-403564530 - -20807, -403564530 - -15159, key.toInt()) + listenOnPort +
                            decryptString(-403564530 - -20806, 403564530 - 6430, key.toInt()) + listenOnInterface
                )

                // This choice decides which of the two listeners below is started on the same
                // port.
                val isUnattendedMode = UnattendedHostManager.getInstance().isUnattendedMode
                if (isUnattendedMode) {
                    logger.info(
                        decryptString(-403564530 - -20809, 403564530 - 5425, key.toInt()) + listenOnPort +
                                decryptString(-403564530 - -20808, -403564530 - -13634, key.toInt()) + listenOnInterface
                    )
                    // getByName accepts a host name or a literal address and may throw
                    // UnknownHostException, which reaches the outer catch. If the property is
                    // unset, null is passed on.
                    val hostInterface = listenOnInterface?.let { InetAddress.getByName(it) }
                    // The listener is tied to project.lifetime and uses the unattended host's
                    // connection manager to handle incoming connections.
                    DirectConnectionServer.getInstance().startListening(
                        project.lifetime,
                        application.service<UnattendedHostManager>().connectionManager,
                        hostInterface,
                        FixedListenPort(listenOnPort),
                        true,
                        true
                    )
                } else {
                    // In attended mode, a missing interface is replaced by a fixed string from the
                    // pool rather than passed on as null.
                    val hostProjectSession = BackendSessionService.getProject(project)
                    hostProjectSession.startLocalDebugSession(
                        listenOnInterface ?: decryptString(-403564530 - -20811, -403564530 - 4559, key.toInt()),
                        listenOnPort
                    )
                }
            }

            // Because the check above forbids both properties at once, any run that used a port
            // returns here: a port of 5990 with no file path means writeJoinLinkToFile is null.
            if (writeJoinLinkToFile == null) return
            logger.info(decryptString(-403564530 - -20810, 403564530 - 2863, key.toInt()) + writeJoinLinkToFile)

            // A file already at the target path is moved aside and then deleted, so the link
            // written later goes into a newly created file.
            if (Files.exists(writeJoinLinkToFile)) {
                logger.info(
                    writeJoinLinkToFile.toString() +
                            decryptString(-403564530 - -20813, 403564530 + 1634, key.toInt())
                )
                // Creating the temporary file in the same directory as the target keeps the move
                // below on one file system.
                val tempLinkFile = Files.createTempFile(
                    writeJoinLinkToFile.parent,
                    "",
                    decryptString(-403564530 - -20812, -403564530 - -25442, key.toInt()),
                ).toAbsolutePath()
                // REPLACE_EXISTING is required because createTempFile has already created the
                // target; without it, move throws FileAlreadyExistsException. The returned path is
                // the temporary file's path.
                val path = Files
                    .move(
                        writeJoinLinkToFile,
                        tempLinkFile,
                        StandardCopyOption.REPLACE_EXISTING,
                    )
                logger.info(
                    decryptString(-403564530 - -20817, 403564530 - 8814, key.toInt()) + writeJoinLinkToFile +
                            decryptString(-403564530 - -20816, -403564530 - -16263, key.toInt()) + tempLinkFile
                )
                // Deletes the moved file under its temporary name, so the old content is gone once
                // this succeeds.
                Files.delete(path)
                logger.info(decryptString(-403564530 - -20787, -403564530 - -22505, key.toInt()) + tempLinkFile)
            }

            val codeWithMeSystemSettings = service<CodeWithMeSystemSettings>()
            // first suspends until the settings flow emits a value that is not Loading, so this
            // waits for the configuration to finish loading.
            val codeWithMeCurrentConfig = codeWithMeSystemSettings.getCurrentConfig().first {
                it !is Loading
            }

            when (codeWithMeCurrentConfig) {
                is Public -> {
                    // Only an editable public URL that equals DEFAULT_LOBBY_URL is replaced, by
                    // storing a pooled URL through setLobbyUrlToPropertiesComponent. Any other
                    // public URL is left as it is.
                    if (codeWithMeCurrentConfig.url.isEditable &&
                        codeWithMeCurrentConfig.url.serverURL == CodeWithMeSystemSettings.DEFAULT_LOBBY_URL
                    ) {
                        logger.error(decryptString(-403564530 - -20793, -403564530 - -12316, key.toInt()))
                        service<CodeWithMeSystemSettings>()
                            .setLobbyUrlToPropertiesComponent(
                                URL(decryptString(-403564530 - -20797, 403564530 - 21415, key.toInt()))
                            )
                    }
                    logger.info(
                        decryptString(-403564530 - -20799, -403564530 - -23773, key.toInt()) +
                                codeWithMeCurrentConfig.url.serverURL
                    )
                    val hostProjectSession = BackendSessionService.getProject(project)
                    // Blocks for up to one minute. A timeout throws TimeoutException and a failed
                    // start throws ExecutionException; both reach the outer catch, and no link
                    // file is written.
                    val linkURI = hostProjectSession.startSessionWithProgress()
                        .toCompletableFuture()
                        .get(1, TimeUnit.MINUTES)
                    logger.info(
                        decryptString(-403564530 - -20798, -403564530 - -9735, key.toInt()) + linkURI +
                                decryptString(-403564530 - -20801, 403564530 - 13183, key.toInt()) + writeJoinLinkToFile
                    )

                    // writeText creates or truncates the file and writes the link in UTF-8.
                    writeJoinLinkToFile.writeText(linkURI.toString())

                    logger.info(
                        decryptString(-403564530 - -20835, -403564530 - 5951, key.toInt()) + linkURI +
                                decryptString(-403564530 - -20834, -403564530 - -23594, key.toInt()) + writeJoinLinkToFile
                    )
                }

                // Disabled, Enterprise and Loading each call error, which throws
                // IllegalStateException with a pooled message. The outer catch logs it, so only a
                // public lobby produces a link file.
                Disabled -> {
                    error(decryptString(-403564530 - -20791, -403564530 - 1853, key.toInt()))
                }

                is Enterprise -> {
                    error(decryptString(-403564530 - -20790, -403564530 - -5581, key.toInt()))
                }

                Loading -> {
                    error(decryptString(-403564530 - -20796, 403564530 - 20800, key.toInt()))
                }
            }
        } catch (t: Throwable) {
            // Logs the pooled prefix plus the message with the Throwable attached, and execute
            // still returns normally, so a failure here does not end the platform's startup
            // activity.
            Logger.getInstance(javaClass)
                .error(decryptString(-403564530 - -20837, 403564530 - 9229, key.toInt()) + t.message, t)
        }
    }

    companion object {
        /**
         * This initializer and decryptedStrings must stay above the properties below. Companion
         * initializers run in source order, and decryptString reads both arrays while those
         * properties are being set.
         */
        private val encryptedStrings: Array<String?> = unpackEncryptedStrings()
        /**
         * One cache slot per pooled string, with the same index as in encryptedStrings. A slot
         * stays null until its string is first requested.
         */
        private val decryptedStrings = arrayOfNulls<String>(40)

        /**
         * Decrypted once when the class is loaded, with a key other than the one execute uses. The
         * ids are paired with that key so they still land on valid indexes.
         */
        @JvmField
        val listenOnProjectOpenPortProperty: String =
            decryptString(-231291364, 231280754, 124227865373233L.toInt())

        @JvmField
        val listenOnInterfaceProperty: String =
            decryptString(-231291361, 231305408, 124227865373233L.toInt())

        private val createSessionJoinLinkFileOnProjectOpenProperty: String =
            decryptString(-231291362, 231279938, 124227865373233L.toInt())

        private val logger: Logger = Logger.getInstance(RdServerOnProjectOpen::class.java)
        /**
         * Held in the companion object, so it is shared across every project and instance for the
         * life of the process.
         */
        private val initiatedListening = AtomicBoolean(false)

        // Splits each packed pool into its parts (every part after the first is preceded by its length)
        // and unmasks the characters of each part with the pool's key.
        private fun unpackEncryptedStrings(): Array<String?> {
            val strings = arrayOfNulls<String>(40)
            var count = 0
            // Each Triple holds the pool text, the length of its first part and the pool's key.
            // count keeps running across both pools, so the second pool's strings take indexes
            // after the first pool's strings.
            for ((pool, firstLength, poolKey) in listOf(Triple("", 43, 110), Triple("", 28, 124))) {
                var start = 0
                var length = firstLength
                while (true) {
                    val chars = pool.substring(start, start + length).toCharArray()
                    for (position in chars.indices) {
                        // The mask repeats every seven positions, so position 8 uses the same row
                        // as position 1, since 8 % 7 = 1.
                        val mask = when (position % 7) {
                            0 -> 102
                            1 -> 20
                            2 -> 80
                            3 -> 47
                            4 -> 86
                            5 -> 13
                            else -> 50
                        }
                        // Each character is XORed with poolKey xor mask. XOR undoes itself, so the
                        // same step that packed a character restores it.
                        chars[position] = (chars[position].code xor (poolKey xor mask)).toChar()
                    }
                    // Strings are stored in unpacking order, and decryptString's index picks them
                    // out of this array by that order.
                    strings[count++] = String(chars).intern()
                    start += length
                    // Stops at the pool's end. Otherwise the next character's code is the length
                    // of the next part, so a part can be at most 65535 characters long.
                    if (start >= pool.length) break
                    length = pool[start].code
                    start++
                }
            }
            return strings
        }

        // Decrypts a pooled string on first use and caches the result.
        private fun decryptString(id: Int, seed: Int, key: Int): String {
            // Keeps the low 16 bits of id xor key xor the constant. The result must be in 0..39,
            // or the array access below throws.
            val index = (id xor key xor 0xffffac08.toInt()) and 0xffff
            // Only the first request for an index decrypts; later calls return the cached,
            // interned string.
            if (decryptedStrings[index] == null) {
                val chars = encryptedStrings[index]!!.toCharArray()
                // Chooses an offset from the 256-entry table by the low byte of the first
                // character; else covers 255.
                val offset = when (chars[0].code and 0xff) {
                    0 -> 231
                    1 -> 18
                    2 -> 204
                    3 -> 11
                    4 -> 201
                    5 -> 205
                    6 -> 14
                    7 -> 77
                    8 -> 121
                    9 -> 237
                    10 -> 96
                    11 -> 15
                    12 -> 89
                    13 -> 150
                    14 -> 200
                    15 -> 91
                    16 -> 139
                    17 -> 48
                    18 -> 170
                    19 -> 32
                    20 -> 124
                    21 -> 253
                    22 -> 192
                    23 -> 149
                    24 -> 165
                    25 -> 212
                    26 -> 87
                    27 -> 35
                    28 -> 130
                    29 -> 81
                    30 -> 148
                    31 -> 43
                    32 -> 108
                    33 -> 128
                    34 -> 52
                    35 -> 29
                    36 -> 123
                    37 -> 88
                    38 -> 71
                    39 -> 4
                    40 -> 106
                    41 -> 249
                    42 -> 210
                    43 -> 51
                    44 -> 70
                    45 -> 126
                    46 -> 65
                    47 -> 213
                    48 -> 238
                    49 -> 86
                    50 -> 129
                    51 -> 242
                    52 -> 151
                    53 -> 155
                    54 -> 118
                    55 -> 172
                    56 -> 194
                    57 -> 216
                    58 -> 248
                    59 -> 217
                    60 -> 7
                    61 -> 199
                    62 -> 247
                    63 -> 104
                    64 -> 189
                    65 -> 111
                    66 -> 95
                    67 -> 223
                    68 -> 182
                    69 -> 59
                    70 -> 141
                    71 -> 179
                    72 -> 22
                    73 -> 190
                    74 -> 120
                    75 -> 125
                    76 -> 207
                    77 -> 64
                    78 -> 37
                    79 -> 198
                    80 -> 30
                    81 -> 137
                    82 -> 28
                    83 -> 175
                    84 -> 74
                    85 -> 146
                    86 -> 66
                    87 -> 135
                    88 -> 185
                    89 -> 132
                    90 -> 3
                    91 -> 180
                    92 -> 168
                    93 -> 19
                    94 -> 235
                    95 -> 166
                    96 -> 75
                    97 -> 102
                    98 -> 225
                    99 -> 45
                    100 -> 226
                    101 -> 36
                    102 -> 99
                    103 -> 188
                    104 -> 63
                    105 -> 57
                    106 -> 176
                    107 -> 254
                    108 -> 84
                    109 -> 145
                    110 -> 224
                    111 -> 158
                    112 -> 218
                    113 -> 214
                    114 -> 119
                    115 -> 79
                    116 -> 138
                    117 -> 240
                    118 -> 159
                    119 -> 39
                    120 -> 116
                    121 -> 112
                    122 -> 157
                    123 -> 34
                    124 -> 144
                    125 -> 100
                    126 -> 23
                    127 -> 80
                    128 -> 173
                    129 -> 115
                    130 -> 78
                    131 -> 17
                    132 -> 236
                    133 -> 133
                    134 -> 53
                    135 -> 136
                    136 -> 24
                    137 -> 142
                    138 -> 244
                    139 -> 252
                    140 -> 73
                    141 -> 85
                    142 -> 113
                    143 -> 140
                    144 -> 9
                    145 -> 93
                    146 -> 161
                    147 -> 195
                    148 -> 92
                    149 -> 8
                    150 -> 27
                    151 -> 56
                    152 -> 44
                    153 -> 98
                    154 -> 109
                    155 -> 26
                    156 -> 220
                    157 -> 206
                    158 -> 114
                    159 -> 197
                    160 -> 107
                    161 -> 49
                    162 -> 183
                    163 -> 147
                    164 -> 153
                    165 -> 1
                    166 -> 251
                    167 -> 229
                    168 -> 154
                    169 -> 143
                    170 -> 97
                    171 -> 255
                    172 -> 203
                    173 -> 211
                    174 -> 169
                    175 -> 171
                    176 -> 83
                    177 -> 55
                    178 -> 58
                    179 -> 174
                    180 -> 33
                    181 -> 10
                    182 -> 20
                    183 -> 127
                    184 -> 177
                    185 -> 219
                    186 -> 233
                    187 -> 250
                    188 -> 25
                    189 -> 186
                    190 -> 208
                    191 -> 60
                    192 -> 101
                    193 -> 5
                    194 -> 160
                    195 -> 191
                    196 -> 167
                    197 -> 47
                    198 -> 243
                    199 -> 72
                    200 -> 12
                    201 -> 0
                    202 -> 134
                    203 -> 239
                    204 -> 222
                    205 -> 241
                    206 -> 163
                    207 -> 193
                    208 -> 117
                    209 -> 131
                    210 -> 69
                    211 -> 196
                    212 -> 105
                    213 -> 228
                    214 -> 42
                    215 -> 221
                    216 -> 232
                    217 -> 94
                    218 -> 230
                    219 -> 209
                    220 -> 187
                    221 -> 16
                    222 -> 202
                    223 -> 215
                    224 -> 156
                    225 -> 67
                    226 -> 164
                    227 -> 178
                    228 -> 227
                    229 -> 46
                    230 -> 245
                    231 -> 90
                    232 -> 110
                    233 -> 38
                    234 -> 184
                    235 -> 40
                    236 -> 21
                    237 -> 61
                    238 -> 181
                    239 -> 122
                    240 -> 162
                    241 -> 246
                    242 -> 41
                    243 -> 50
                    244 -> 68
                    245 -> 234
                    246 -> 54
                    247 -> 6
                    248 -> 31
                    249 -> 82
                    250 -> 2
                    251 -> 152
                    252 -> 76
                    253 -> 13
                    254 -> 103
                    else -> 62
                }
                // The even mask starts from the low byte of seed xor key and the odd mask from the
                // second byte, each minus offset and wrapped into 0..255. For example, a low byte
                // of 10 with an offset of 20 gives -10, which becomes 246.
                val mixed = seed xor key
                var evenMask = (mixed and 0xff) - offset
                if (evenMask < 0) {
                    evenMask += 256
                }
                var oddMask = ((mixed and 0xffff) ushr 8) - offset
                if (oddMask < 0) {
                    oddMask += 256
                }
                // Even and odd positions use separate masks, so each half depends only on earlier
                // characters of the same parity.
                for (position in chars.indices) {
                    if (position % 2 == 0) {
                        chars[position] = (chars[position].code xor evenMask).toChar()
                        // Rotates the 8-bit mask right by three and XORs in the character just
                        // restored, so every later even character depends on all earlier ones. A
                        // mask of 1 rotates to 32 before the XOR.
                        evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[position].code) and 0xff
                    } else {
                        chars[position] = (chars[position].code xor oddMask).toChar()
                        // The same rolling step for odd positions. The 0xff keeps the mask a
                        // single byte even when a character's code is above 255.
                        oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[position].code) and 0xff
                    }
                }
                // Interning lets equal pooled strings share one instance.
                decryptedStrings[index] = String(chars).intern()
            }
            return decryptedStrings[index]!!
        }
    }
}
