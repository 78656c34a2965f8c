/*
 * Runs once per application when a project opens and prepares the Code With Me lobby setup from
 * values fetched through reflection: an optional server port with a port key, and an optional file
 * path. All the literal text it needs (log messages, error messages, a fallback key, a URL) is
 * rebuilt at runtime by the companion's decode from a packed table of encoded strings. When a path
 * is given, any existing file there is removed, the application settings flow is awaited until it
 * leaves the Loading state, and for a Public lobby the resolved lobby host URL is written to that
 * path. Every failure on the way is caught and logged rather than thrown to the platform.
 */
package com.intellij.cwm.lobby.startup

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.core.lobby.licensing.LicensingService
import com.intellij.cwm.plugin.common.CodeWithMeAvailabilityService
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.options.LobbyServerConfiguration
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.refactoring.rename.inplace.InplaceRefactoring
import com.jetbrains.codeWithMe.model.ReflectionHelper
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
import kotlinx.coroutines.flow.first
import kotlin.io.path.writeText

/**
 * Registered as a ProjectActivity, so execute is a suspend function called for each opened
 * project; all shared state lives in the companion object and is therefore per class, not per
 * project.
 */
class CodeWithMeStartupActivity : ProjectActivity {
    /**
     * Invokes the reflectively resolved method with the given argument and returns its string result.
     */
    private fun reflectString(arg: String): String? {
        // The argument array is built separately so it can be spread into the varargs of
        // Method.invoke below.
        val args = ReflectionHelper.arguments(arg)
        // The target is chosen by a numeric id plus this class's EXECUTE_SEED; the invoke passes a
        // null receiver, so the resolved method has to be static.
        val method = ReflectionHelper.method(-2741580664980202292L, EXECUTE_SEED)
        try {
            return method.invoke(null, *args) as String?
        } catch (e: InvocationTargetException) {
            // Rethrowing the wrapped cause means callers, and the catch-all in execute, see the
            // real exception and its message instead of the reflection wrapper.
            throw e.getTargetException()
        }
    }

    override suspend fun execute(project: Project) {
        try {
            // The availability check comes before the flag below, so a call made while the feature
            // is unavailable does not use up the one-time start.
            if (!CodeWithMeAvailabilityService.isAvailable()) return

            // getAndSet is atomic, so with several projects opening at once exactly one caller
            // gets false and continues; all others return here for the rest of the class's
            // lifetime.
            if (started.getAndSet(true)) {
                return
            }

            // Pushes the IDE-backed logger factory onto the rd Statics stack for ILoggerFactory,
            // so rd logging from here on goes through the IDE logger.
            Statics.of(ILoggerFactory::class).push(IdeaRdLoggerFactor)

            InplaceRefactoring.setShowBalloonInHeadlessMode(true)

            // The first reflective value is parsed with toIntOrNull, so a missing value or a
            // non-numeric one such as "abc" both leave the port null and skip the port branch.
            val v = reflectString(decode(1244640720 - 16530, -1244640720 - -(-28019).toChar().code, EXECUTE_SEED.toInt()))
            val enabledServerPortString = v?.toIntOrNull()
            val portKey = reflectString(decode(1244640720 - 16529, -1244640720 - -15184, EXECUTE_SEED.toInt()))
            // A relative value is resolved against the current working directory by
            // toAbsolutePath, which also keeps parent non-null later unless the path is a
            // filesystem root.
            val gatewayKeysDir = reflectString(decode(1244640720 - 16532, 1244640720 - 21269, EXECUTE_SEED.toInt()))
                ?.let { Path.of(it).toAbsolutePath() }

            // The port and the keys file are mutually exclusive
            if (enabledServerPortString != null && gatewayKeysDir != null) {
                // Thrown inside the outer try, so the conflict only ends up as a logged error and
                // the rest of the setup is skipped.
                throw IllegalStateException(decode(1244640720 - 16531, 1244640720 - 26012, EXECUTE_SEED.toInt()))
            }

            if (enabledServerPortString != null) {
                logger.info(
                    decode(1244640720 - 16534, -1244640720 - -24865, EXECUTE_SEED.toInt()) +
                            enabledServerPortString +
                            decode(1244640720 - 16533, 1244640720 - 30864, EXECUTE_SEED.toInt()) +
                            portKey
                )

                // When the port key lookup returned null, a fallback string from the table is
                // passed instead, so the licensing service always receives a non-null key together
                // with the port.
                LicensingService.getInstance(project).setPortKeyWithServerPort(
                    portKey ?: decode(1244640720 - 16536, -1244640720 - -20620, EXECUTE_SEED.toInt()),
                    enabledServerPortString
                )
            }

            // Without a path there is nothing more to do; with a port only, the run ends after the
            // licensing call above.
            if (gatewayKeysDir == null) return

            logger.info("${decode(1244640720 - 16535, -1244640720 - -(-22418).toChar().code, EXECUTE_SEED.toInt())}$gatewayKeysDir")

            // Any existing entry at the path is cleared before a new one is written: it is moved
            // onto a fresh temp file in the same parent directory, replacing that empty file, and
            // the temp file is then deleted.
            if (Files.exists(gatewayKeysDir))
            {
                logger.info("$gatewayKeysDir${decode(1244640720 - 16538, -1244640720 - -(-29680).toChar().code, EXECUTE_SEED.toInt())}")

                // Creating the temp file in the path's parent keeps the move within one directory,
                // and the empty prefix gives createTempFile a name built only from random
                // characters and the decoded suffix.
                val temp = Files.createTempFile(gatewayKeysDir.parent, "", decode(1244640720 - 16537, -1244640720 - -(-23473).toChar().code, EXECUTE_SEED.toInt())).toAbsolutePath()
                Files.move(gatewayKeysDir, temp, StandardCopyOption.REPLACE_EXISTING)
                logger.info("${decode(1244640720 - 16542, -1244640720 - -(-19560).toChar().code, EXECUTE_SEED.toInt())}$gatewayKeysDir${decode(1244640720 - 16541, 1244640720 - (-29994).toChar().code, EXECUTE_SEED.toInt())}$temp")

                // After the move the original path no longer exists, so the later writeText
                // creates a new file rather than editing the old one.
                Files.delete(temp)
                logger.info("${decode(1244640720 - 16544, -1244640720 - -24554, EXECUTE_SEED.toInt())}$temp")
            }

            val settingsClass = CodeWithMeSystemSettings::class.java
            // A null service fails with a message built from the settings class name, its class
            // loader and the current ClientId, which helps tell apart a missing registration from
            // a lookup in the wrong plugin class loader or client context.
            val currentConfig = ApplicationManager.getApplication().getService(settingsClass)
                ?: throw RuntimeException(
                    decode(1244640720 - 16543, -1244640720 - -18131, EXECUTE_SEED.toInt()) +
                            settingsClass.name +
                            decode(1244640720 - 16546, -1244640720 - -(-21276).toChar().code, EXECUTE_SEED.toInt()) +
                            settingsClass.classLoader +
                            decode(1244640720 - 16545, -1244640720 - -25035, EXECUTE_SEED.toInt()) +
                            ClientId.currentOrNull +
                            ")"
                )
            // first suspends until the configuration flow emits a value that is not Loading, so
            // this coroutine may wait here for the settings to load.
            when (val lobbyConfig = currentConfig.currentConfig.first { it !is LobbyServerConfiguration.Loading }) {
                // Disabled and Enterprise configurations both raise errors that the outer catch
                // turns into log entries; only Public goes on to write the file.
                LobbyServerConfiguration.Disabled -> {
                    throw IllegalStateException(decode(1244640720 - 16548, -1244640720 - -21259, EXECUTE_SEED.toInt()))
                }
                is LobbyServerConfiguration.Enterprise -> {
                    throw IllegalStateException(decode(1244640720 - 16547, -1244640720 - -14159, EXECUTE_SEED.toInt()))
                }
                is LobbyServerConfiguration.Public -> {
                    val url: CodeWithMeSystemSettings.LobbyServerURL = lobbyConfig.url
                    // Only an editable URL that still equals the default lobby URL is overridden;
                    // a user-set URL or a non-editable one is left untouched.
                    if (url.isEditable && (url.serverURL == CodeWithMeSystemSettings.DEFAULT_LOBBY_URL)) {
                        logger.error(decode(1244640720 - 16550, 1244640720 - 24857, EXECUTE_SEED.toInt()))
                        // The same settings service is fetched again with the same null check, and
                        // the replacement URL is stored through it.
                        val settings = ApplicationManager.getApplication().getService(settingsClass)
                            ?: throw RuntimeException(
                                decode(1244640720 - 16549, 1244640720 - (-23893).toChar().code, EXECUTE_SEED.toInt()) +
                                        settingsClass.name +
                                        decode(1244640720 - 16552, 1244640720 - 16321, EXECUTE_SEED.toInt()) +
                                        settingsClass.classLoader +
                                        decode(1244640720 - 16551, 1244640720 - (-20231).toChar().code, EXECUTE_SEED.toInt()) +
                                        ClientId.currentOrNull +
                                        ")"
                            )
                        // java.net.URL parses the decoded text here, so malformed text would raise
                        // MalformedURLException, caught and logged by the outer handler.
                        settings.setLobbyUrlToPropertiesComponent(URL(decode(1244640720 - 16554, 1244640720 - (-29132).toChar().code, EXECUTE_SEED.toInt())))
                    }
                    logger.info("${decode(1244640720 - 16556, 1244640720 - 25584, EXECUTE_SEED.toInt())}${url.serverURL}")
                    // The licensing future is waited on for at most one minute; a timeout throws
                    // TimeoutException, which the outer catch logs, and the file is then not
                    // written.
                    val realLobbyHostUrl = LicensingService.getInstance(project).lobbyUrl()
                        .toCompletableFuture().get(1, TimeUnit.MINUTES)

                    logger.info("${decode(1244640720 - 16555, -1244640720 - -(-19893).toChar().code, EXECUTE_SEED.toInt())}$realLobbyHostUrl${decode(1244640720 - 16558, 1244640720 - 18621, EXECUTE_SEED.toInt())}$gatewayKeysDir")

                    // Writes the URL's string form as the whole file content, creating the file or
                    // truncating an existing one with the default UTF-8 charset.
                    gatewayKeysDir.writeText(realLobbyHostUrl.toString())

                    logger.info("${decode(1244640720 - 16560, -1244640720 - -(-31785).toChar().code, EXECUTE_SEED.toInt())}$realLobbyHostUrl${decode(1244640720 - 16559, -1244640720 - -23304, EXECUTE_SEED.toInt())}$gatewayKeysDir")
                }
                // The predicate given to first never lets Loading through, so this branch exists
                // only to keep the when exhaustive.
                LobbyServerConfiguration.Loading -> {
                    throw IllegalStateException(decode(1244640720 - 16553, -1244640720 - -(-22557).toChar().code, EXECUTE_SEED.toInt()))
                }
            }
        } catch (e: Throwable) {
            // Catching Throwable keeps any failure from reaching the platform's startup machinery;
            // the decoded prefix is joined with the exception message, which may be the text
            // "null".
            Logger.getInstance(javaClass).error(decode(1244640720 - 16562, 1244640720 - (-27976).toChar().code, EXECUTE_SEED.toInt()) + e.message, e)
        }
    }

    /**
     * Companion properties are initialised in declaration order, and clientKey, serverKey and
     * portKey call decode, so keyTable, encoded and decoded must stay above them or decode would
     * read uninitialised fields.
     */
    companion object {
        /**
         * Only the low 32 bits of these Long seeds are used, because every call site converts them
         * with toInt before passing them to decode.
         */
        private const val L: Long = 100608967173840L
        private const val EXECUTE_SEED: Long = 131519243934712L

        /**
         * JvmName fixes the JVM accessor names of this mutable property to getKey and setKey.
         */
        @get:JvmName("getKey")
        @set:JvmName("setKey")
        var key: String? = ""

        /**
         * Looked up by decode using the low byte of an encoded string's first character, so
         * indices run from 0 to 255.
         */
        private val keyTable = intArrayOf(
            110,
            105,
            176,
            194,
            216,
            102,
            169,
            211,
            76,
            145,
            44,
            250,
            9,
            142,
            46,
            162,
            199,
            202,
            153,
            31,
            113,
            195,
            190,
            215,
            185,
            92,
            226,
            114,
            101,
            112,
            73,
            67,
            39,
            186,
            238,
            32,
            204,
            212,
            193,
            196,
            107,
            219,
            64,
            4,
            241,
            225,
            206,
            243,
            167,
            165,
            253,
            221,
            63,
            14,
            255,
            157,
            239,
            91,
            58,
            22,
            121,
            50,
            8,
            83,
            192,
            161,
            254,
            137,
            229,
            80,
            223,
            174,
            154,
            146,
            0,
            55,
            210,
            144,
            152,
            106,
            248,
            177,
            99,
            164,
            27,
            119,
            29,
            232,
            5,
            26,
            108,
            111,
            179,
            78,
            30,
            93,
            247,
            7,
            120,
            198,
            15,
            208,
            13,
            228,
            133,
            234,
            237,
            117,
            126,
            68,
            21,
            100,
            82,
            251,
            140,
            87,
            43,
            181,
            19,
            249,
            143,
            252,
            129,
            71,
            72,
            54,
            103,
            94,
            122,
            245,
            128,
            61,
            213,
            141,
            45,
            41,
            2,
            25,
            3,
            95,
            203,
            42,
            62,
            69,
            56,
            172,
            12,
            116,
            53,
            160,
            218,
            156,
            209,
            49,
            222,
            97,
            217,
            135,
            187,
            168,
            131,
            159,
            132,
            205,
            182,
            151,
            184,
            231,
            207,
            115,
            81,
            118,
            35,
            170,
            79,
            33,
            48,
            148,
            178,
            214,
            36,
            109,
            86,
            84,
            17,
            1,
            66,
            23,
            127,
            191,
            11,
            16,
            242,
            158,
            227,
            24,
            224,
            90,
            236,
            163,
            70,
            74,
            240,
            139,
            60,
            89,
            155,
            166,
            34,
            38,
            59,
            197,
            233,
            201,
            37,
            18,
            75,
            96,
            77,
            134,
            124,
            180,
            57,
            173,
            175,
            171,
            147,
            183,
            130,
            136,
            189,
            220,
            138,
            88,
            28,
            10,
            246,
            85,
            235,
            47,
            20,
            123,
            6,
            98,
            125,
            230,
            150,
            200,
            40,
            52,
            65,
            149,
            188,
            244,
            104,
            51
        )

        /**
         * Splits two packed blobs into the string table; every chunk is preceded by its length
         * and unmasked with a position-dependent xor.
         */
        private val encoded: Array<String?> = run {
            // Sized to match the decoded cache, since decode uses the same slot number to index
            // both arrays.
            val table = arrayOfNulls<String>(38)
            var count = 0
            var blob = ""
            var blobLength = blob.length
            var chunkLength = 43
            // Starts at -1 because the loop increments pos before each chunk, which skips the
            // length character that precedes every chunk after the first.
            var pos = -1
            var mask = 106
            var inSecondBlob = false
            while (true) {
                pos++
                val chars = blob.substring(pos, pos + chunkLength).toCharArray()
                var index = 0
                do {
                    // The salt cycles with period 7 over the chunk's character index, so each
                    // character is xored with the blob's mask combined with one of seven
                    // constants.
                    val salt = when (index % 7) {
                        0 -> 13
                        1 -> 24
                        2 -> 2
                        3 -> 58
                        4 -> 71
                        5 -> 116
                        else -> 96
                    }
                    chars[index] = (chars[index].code xor (mask xor salt)).toChar()
                    index++
                } while (index < chars.size)
                // Strings are interned and stored in the order the chunks appear, first-blob
                // chunks before second-blob chunks.
                table[count++] = String(chars).intern()
                pos += chunkLength
                // While characters remain, the character at pos is read as the next chunk length,
                // and the increment at the loop top then steps past it.
                if (pos < blobLength) {
                    chunkLength = blob[pos].code
                    continue
                }
                if (inSecondBlob) {
                    break
                }
                // After the first blob is used up, the state is reset for the second blob with its
                // own starting chunk length and mask; the flag makes the loop stop once the second
                // blob ends as well.
                blob = ""
                blobLength = blob.length
                chunkLength = 28
                pos = -1
                mask = 115
                inSecondBlob = true
            }
            table
        }
        /**
         * Lazily filled cache of decoded strings, so each slot is decoded at most once and later
         * calls return the same interned instance.
         */
        private val decoded = arrayOfNulls<String>(38)

        /**
         * Computed once at class initialisation, using the L seed instead of EXECUTE_SEED.
         */
        @JvmField
        val clientKey: String = decode(641746997, 641747238, L.toInt())

        @JvmField
        val serverKey: String = decode(641746994, -641743960, L.toInt())
        /**
         * Not read by execute, whose local portKey from the reflective lookup shadows this name.
         */
        private val portKey = decode(641746995, -641738665, L.toInt())

        private val logger = Logger.getInstance(CodeWithMeStartupActivity::class.java)

        /**
         * Held in the companion, so the once-only guard in execute applies across all projects.
         */
        private val started = AtomicBoolean(false)

        /**
         * Decodes an entry of the string table and caches the result.
         */
        private fun decode(id: Int, mask: Int, seed: Int): String {
            // Kotlin's infix operators bind left to right, so this is ((id xor seed) xor constant)
            // and 0xFFFF: the slot is the low 16 bits of that xor and must fall inside the
            // 38-entry tables.
            val slot = id xor seed xor 0xFFFFAEC6.toInt() and 0xFFFF
            val str: String? = decoded[slot]
            if (str != null) {
                return str
            }
            val charArray = encoded[slot]!!.toCharArray()
            // The first encoded character chooses the starting table key, so decoding an entry
            // needs its encoded string to have at least one character.
            var key = keyTable[charArray[0].code and 0xFF]
            var evenKey: Int
            // Evaluated as ((mask xor seed) and 0xFF) minus key, giving the low byte of the
            // combined mask; adding 256 once keeps the result in 0..255, because both operands
            // already lie in that range.
            evenKey = ((mask xor seed and 0xFF) - key)
            if (evenKey < 0) {
                evenKey += 256
            }
            var oddKey: Int
            // Uses the second byte of the combined mask, bits 8 to 15, to seed the key for
            // characters at odd positions.
            oddKey = (((mask xor seed and 0xFFFF) ushr 8) - key)
            if (oddKey < 0) {
                oddKey += 256
            }
            var pos = 0
            while (pos < charArray.size) {
                // Even and odd positions keep separate running keys, so each decoded character
                // changes only the key used two positions later.
                if (pos % 2 == 0) {
                    charArray[pos] = ((charArray[pos].code xor evenKey).toChar())
                    key = charArray[pos].code
                    // The key is rotated right by 3 within a byte and then xored with the
                    // just-decoded character; for example 0x81 (10000001) rotates to 0x30
                    // (00110000), and a decoded character 0x41 then gives 0x71.
                    evenKey = (evenKey ushr 3 or (evenKey shl 5)) xor key and 0xFF
                } else {
                    charArray[pos] = ((charArray[pos].code xor oddKey).toChar())
                    key = charArray[pos].code
                    oddKey = (oddKey ushr 3 or (oddKey shl 5)) xor key and 0xFF
                }
                pos++
            }
            // Interning before caching means repeated lookups, and equal strings from other slots,
            // share one instance.
            val intern = String(charArray).intern()
            decoded[slot] = intern
            return intern
        }
    }

}
