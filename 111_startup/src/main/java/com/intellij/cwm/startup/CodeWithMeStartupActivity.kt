/*
 * Sets up Code With Me lobby access once per application, from the first project that opens after
 * the service reports itself available. Three values are fetched through callReflective: a port, a
 * secret and a path to a lobby URL file. The port and secret configure the project's
 * LobbyUrlProvider. If a file path is given, any existing file is cleared, the activity waits for
 * the lobby configuration to load and, for a public lobby, writes the provided lobby URI into that
 * file. All lookups and log texts come from decodeString, which depends on the companion's tables.
 */
package com.intellij.cwm.startup

import com.intellij.cwm.licensing.LobbyUrlProvider
import com.intellij.cwm.plugin.common.CodeWithMeAvailabilityService
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.options.LobbyServerConfiguration
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.refactoring.rename.inplace.InplaceRefactoring
import com.jetbrains.codeWithMe.model.ReflectiveInvoker
import com.jetbrains.rd.platform.util.IdeaRdLoggerFactor
import com.jetbrains.rd.util.ILoggerFactory
import com.jetbrains.rd.util.Statics
import kotlinx.coroutines.flow.first
import java.lang.reflect.InvocationTargetException
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.path.absolute
import kotlin.io.path.deleteExisting
import kotlin.io.path.exists
import kotlin.io.path.moveTo
import kotlin.io.path.writeText

/**
 * Runs as a project startup activity; the shared initialized flag keeps the body from running more
 * than once even though execute is called per project.
 */
class CodeWithMeStartupActivity : ProjectActivity {
    override suspend fun execute(project: Project) {
        @Suppress("TooGenericExceptionCaught")
        try {
            // When the service reports itself unavailable, the flag stays false, so a later
            // project can still perform the setup.
            if (CodeWithMeAvailabilityService.isAvailable().not()) {
                return
            }
            // Runs only once per application
            if (initialized.getAndSet(true)) {
                return
            }

            // Pushes IdeaRdLoggerFactor onto the Statics stack for ILoggerFactory.
            Statics.of(ILoggerFactory::class).push(IdeaRdLoggerFactor)
            InplaceRefactoring.setShowBalloonInHeadlessMode(true)

            // A value that does not parse as an Int becomes null, so it is treated the same as an
            // absent port.
            val port = callReflective(0, 51661)?.toIntOrNull()
            val secret = callReflective(1, 1279)
            // Made absolute so the parent directory used for the temp file below is never null.
            val lobbyUrlFile = callReflective(2, 64642)?.let { Path.of(it).absolute() }

            // Setting both a port and a URL file is rejected; error throws IllegalStateException,
            // which the outer catch logs.
            if (port != null && lobbyUrlFile != null) {
                error(decodeString(3, 34904))
            }

            if (port != null) {
                // The secret is shown as "***" when present and as "null" when absent, so its
                // value never reaches the log.
                LOG.info("${decodeString(4, 5869)}$port${decodeString(5, 44914)}${secret?.let { "***" }}")
                // Without a secret, a fixed decoded default is passed instead.
                LobbyUrlProvider.project(project).configure(secret ?: decodeString(6, 24308), port)
            }

            if (lobbyUrlFile == null) {
                return
            }

            LOG.info("${decodeString(7, 25509)}${lobbyUrlFile}")
            // An existing file is moved to a fresh temp name in the same directory and then
            // deleted, so nothing is left at the path until the new URI is written.
            if (lobbyUrlFile.exists()) {
                LOG.info("$lobbyUrlFile${decodeString(8, 60421)}")
                val movedUrlFile =
                    Files.createTempFile(lobbyUrlFile.parent, "", decodeString(9, 35890)).absolute()
                lobbyUrlFile.moveTo(movedUrlFile, overwrite = true)
                LOG.info("${decodeString(12, 38196)}$lobbyUrlFile${decodeString(13, 60046)}$movedUrlFile")
                movedUrlFile.deleteExisting()
                LOG.info("${decodeString(14, 51369)}$movedUrlFile")
            }

            val currentConfig = service<CodeWithMeSystemSettings>().currentConfig
            // Wait for the first configuration that has finished loading
            when (val configFromService = currentConfig.first { it != LobbyServerConfiguration.Loading }) {
                // Disabled and Enterprise both throw, so only a Public configuration leads to
                // writing the file.
                LobbyServerConfiguration.Disabled -> error(decodeString(18, 51802))
                is LobbyServerConfiguration.Enterprise -> error(decodeString(19, 64320))
                is LobbyServerConfiguration.Public -> {
                    val url = configFromService.url

                    // An editable URL that still equals the default is logged as an error and
                    // replaced in the stored properties; url and userInstance still come from the
                    // snapshot read before that change.
                    if (url.isEditable && url.serverURL == CodeWithMeSystemSettings.DEFAULT_LOBBY_URL) {
                        LOG.error(decodeString(20, 12751))
                        service<CodeWithMeSystemSettings>().setLobbyUrlToPropertiesComponent(URL(decodeString(24, 2747)))
                    }

                    val userInstance = configFromService.url.serverURL
                    LOG.info("${decodeString(26, 39945)}$userInstance")

                    // Blocks for at most one minute; a timeout or failure ends up in the outer
                    // catch and no file is written.
                    val providedUri = LobbyUrlProvider.project(project)
                        .requestLobbyUri()
                        .toCompletableFuture()
                        .get(1, TimeUnit.MINUTES)

                    LOG.info("${decodeString(27, 22851)}$providedUri${decodeString(28, 14128)}$lobbyUrlFile")
                    // writeText creates the file or truncates an existing one.
                    lobbyUrlFile.writeText(providedUri.toString())
                    LOG.info(decodeString(30, 60314) +
                             "$providedUri${decodeString(31, 62998)}$lobbyUrlFile")
                }
                // Cannot be reached because first filters out Loading, but the branch keeps the
                // when exhaustive.
                LobbyServerConfiguration.Loading -> {
                    error(decodeString(25, 4781))
                }
            }
        } catch (e: Throwable) {
            // Every failure in the steps above is logged here and not rethrown, so project startup
            // goes on.
            Logger.getInstance(javaClass).error("${decodeString(32, 29438)}${e.message}", e)
        }
        return
    }

    companion object {
        private val encodedStrings: Array<String> = loadEncodedStrings()

        /**
         * Cache for decodeString, one slot per table entry; valid indexes are 0 to 37.
         */
        private val decodedStrings = Array<String?>(38) { null }

        /**
         * 256 entries, indexed by the low byte of a string's first char to get the shift that
         * decodeString subtracts from both key bytes.
         */
        private val switchTable = intArrayOf(23,112,93,109,80,132,240,158,58,27,123,194,148,179,227,73,100,184,222,246,111,102,187,21,157,161,218,16,82,154,133,182,60,61,79,201,249,33,175,9,163,87,136,84,180,43,152,74,208,211,55,239,231,119,17,159,20,135,91,254,178,78,28,170,117,72,5,94,193,101,88,83,146,242,96,35,229,71,99,149,207,24,25,64,225,243,90,156,244,232,131,138,130,203,57,213,38,85,31,67,215,237,116,14,50,214,220,45,183,195,59,77,68,97,66,197,8,234,7,118,248,40,129,209,204,190,210,233,69,219,205,56,181,44,212,226,173,98,26,141,12,18,196,224,251,32,126,166,0,228,142,108,34,30,11,62,114,127,49,191,140,151,169,137,106,110,238,143,52,41,124,223,48,160,125,75,36,120,10,145,167,115,200,46,162,65,107,188,39,164,128,165,92,76,221,105,63,121,255,236,6,3,241,54,198,245,53,168,153,253,147,89,192,103,202,177,199,1,250,144,22,171,95,29,217,247,47,37,139,15,176,13,252,51,186,70,155,42,216,2,4,174,150,104,19,113,189,81,230,206,122,134,172,185,235,86)

        @JvmField
        val CLIENT_PROPERTY_NAME: String = decodeString(35, 58305)
        @JvmField
        val LOBBY_PROPERTY_NAME: String = decodeString(36, 62455)
        private val STATE_PROPERTY_NAME: String = decodeString(37, 29082)

        private val LOG = Logger.getInstance(CodeWithMeStartupActivity::class.java)

        /**
         * Shared by all projects in the application.
         */
        private val initialized = AtomicBoolean(false)

        // Each blob is a run of chunks; the char following a chunk holds the length of the next one
        private fun loadEncodedStrings(): Array<String> {
            // Per-position keys that repeat every 7 chars.
            val chunkKeys = intArrayOf(97, 115, 45, 94, 97, 57, 54)
            // Each Triple holds the blob, the length of its first chunk and the blob's xor key.
            val blobs = listOf(Triple("", 43, 51), Triple("", 28, 63))
            val result = ArrayList<String>(38)
            for ((blob, firstLength, blobKey) in blobs) {
                var start = 0
                var length = firstLength
                while (true) {
                    val chars = blob.substring(start, start + length).toCharArray()
                    for (position in chars.indices) {
                        // With blobKey 51, position 8 uses chunkKeys[1] = 115, so the char is
                        // xored with 51 xor 115 = 64.
                        chars[position] = (chars[position].code xor (blobKey xor chunkKeys[position % 7])).toChar()
                    }
                    result.add(String(chars).intern())
                    start += length
                    if (start >= blob.length) {
                        break
                    }
                    // The length char itself is skipped by start++ and never added to the result.
                    length = blob[start].code
                    start++
                }
            }
            return result.toTypedArray()
        }

        // index selects the table entry, key holds the two 8-bit seeds of the rolling xor
        private fun decodeString(index: Int, key: Int): kotlin.String {
            decodedStrings[index]?.let { return it }

            val chars = encodedStrings[index].toCharArray()
            val shift = switchTable[(chars[0].code and 255)]
            // For key 0x1234 and shift 60: the low byte 52 − 60 wraps to 248 for r1, and the high
            // byte 18 − 60 wraps to 214 for r2.
            val low = (key and 255) - shift

            var r1 = if (low < 0) {
                0 + (low + 256)
            } else {
                0 + low
            }

            val high = ((key and (65535)) ushr 8) - shift
            var r2 = if (high < 0) {
                0 + (high + 256)
            } else {
                0 + high
            }

            // Even positions use r1 and odd positions use r2. After each char, the register is
            // rotated right by 3 within 8 bits and xored with the decoded char, so each output
            // depends on all earlier ones in its lane.
            for ((position, c) in chars.withIndex()) {
                if (position % 2 == 0) {
                    chars[position] = (c.code xor r1).toChar()
                    val rotated = ((r1 ushr 3) or (r1 shl 5))
                    val mixed = rotated xor chars[position].code
                    r1 = mixed and 0xFF
                }
                else {
                    chars[position] = (c.code xor r2).toChar()
                    val rotated = (r2 ushr 3) or (r2 shl 5)
                    val mixed = rotated xor chars[position].code
                    r2 = mixed and 255
                }
            }
            // Interned and cached, so later calls with the same index skip decoding and ignore the
            // key.
            decodedStrings[index] = String(chars).intern()
            return decodedStrings[index]!!
        }

        // Resolves the target method reflectively and invokes it statically with the decoded key
        private fun callReflective(index: Int, key: Int): String? {
            val st = decodeString(index, key)
            // The decoded string is turned into the argument array for the reflective call.
            val ctx = ReflectiveInvoker.arguments(st)
            // The target method is resolved from these two fixed identifiers.
            val jm = ReflectiveInvoker.method(2032337729475189023L, 135969008197117L)

            try {
                // A null receiver means the method is invoked as static; the result must be a
                // String or null.
                return jm.invoke(null, *ctx) as String?
            } catch (e: InvocationTargetException) {
                // Unwraps the reflection wrapper so callers see the exception the target method
                // actually threw.
                throw e.targetException
            }
        }
    }

}
