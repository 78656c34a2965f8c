/*
 * Runs at most once per loaded class, when a project opens and Code With Me is available. It reads
 * a port, a product name and a config file path through a reflective string lookup, and configures
 * the lobby connector when a port is given. When a path is given, it waits for the settings
 * service to leave its Loading state; for a Public lobby it requests a client URI and writes it
 * into that file, replacing any earlier file. All readable text comes from an encoded string table
 * that the companion's init fills before any decodeString call, and any Throwable ends in a logged
 * error.
 */
package com.intellij.cwm.lobby.startup

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.license.LobbyConnector
import com.intellij.cwm.plugin.common.CodeWithMeAvailabilityService
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.options.LobbyServerConfiguration
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.refactoring.rename.inplace.InplaceRefactoring
import com.jetbrains.codeWithMe.model.ReflectiveInvoker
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
import kotlin.io.path.absolute
import kotlin.io.path.deleteExisting
import kotlin.io.path.exists
import kotlin.io.path.writeText
import kotlinx.coroutines.flow.first
import kotlin.text.toIntOrNull

class LobbyStartupActivity : ProjectActivity {
    /**
     * The key is passed whole to the reflective lookup, and truncated by toInt() for every
     * decodeString call, where it takes part in choosing the table slot; changing it shifts every
     * slot.
     */
    override suspend fun execute(project: Project) {
        val key = 59702265638679L
        try {
            // Availability is checked first, so when it fails the flag stays clear and a later
            // project open checks again; once set, the flag is never reset, so a failure further
            // down is not retried.
            if (!CodeWithMeAvailabilityService.isAvailable() || started.getAndSet(true)) return

            Statics.of(ILoggerFactory::class).push(IdeaRdLoggerFactor)
            InplaceRefactoring.setShowBalloonInHeadlessMode(true)

            // A value that is not a valid integer becomes null through toIntOrNull, so it is
            // handled exactly like a missing port.
            val port: Int? = invokeStringLookup(decodeString(-2074743940, -2074771369, key.toInt()), key)?.toIntOrNull()
            val productMonitoringName: String? = invokeStringLookup(decodeString(-2074743939, 2074739148, key.toInt()), key)
            // A relative path is made absolute against the process working directory before any
            // file operation.
            val configFilePath = invokeStringLookup(decodeString(-2074743938, -2074767922, key.toInt()), key)
                ?.let { Path.of(it).absolute() }

            // Supplying both a port and a config path is rejected: error throws
            // IllegalStateException, which the catch at the end logs, so neither the lobby nor the
            // file is touched.
            if (port != null && configFilePath != null) {
                error(decodeString(-2074743937, -2074741539, key.toInt()))
            }

            if (port != null) {
                logger.info(decodeString(-2074743944, 2074741209, key.toInt()) + port +
                            decodeString(-2074743943, -2074758494, key.toInt()) + productMonitoringName)
                // A decoded default stands in when no product name was supplied.
                LobbyConnector.getServicePassThroughClass(project).configureLobby(productMonitoringName
                                                                                  ?: decodeString(-2074743942, 2074760618, key.toInt()), port)
            }

            // Without a config path, work ends after the optional port setup; everything below
            // only serves to write the client URI into that file.
            if (configFilePath == null) return

            logger.info(decodeString(-2074743941, 2074753862, key.toInt()) + configFilePath)

            // An existing file is first moved to a fresh temp file in the same directory and then
            // deleted, so the path no longer exists when writeText runs below.
            if (configFilePath.exists()) {
                @Suppress("SSBasedInspection")
                logger.info(configFilePath.toString() + decodeString(-2074743948, 2074769644, key.toInt()))
                // createTempFile already creates the empty target, which is why the move below
                // needs REPLACE_EXISTING.
                val oldFilePath = Files.createTempFile(
                    configFilePath.parent, "",
                    /* suffix = */
                    decodeString(-2074743947, -2074765077, key.toInt())
                ).absolute()
                Files.move(configFilePath, oldFilePath, StandardCopyOption.REPLACE_EXISTING)
                logger.info(decodeString(-2074743952, 2074759279, key.toInt()) + configFilePath +
                            decodeString(-2074743951, 2074739557, key.toInt()) + oldFilePath)
                oldFilePath.deleteExisting()
                logger.info(decodeString(-2074743950, -2074742011, key.toInt()) + oldFilePath)
            }

            val settingsClass = CodeWithMeSystemSettings::class.java
            // first suspends until currentConfig emits something other than Loading; if the flow
            // completes without such a value, first throws NoSuchElementException, which the catch
            // logs.
            val lobbyConfiguration =
              (ApplicationManager.getApplication().getService(settingsClass)
               ?: throw RuntimeException(
                 decodeString(-2074743949, 2074760683, key.toInt()) + settingsClass.name +
                 decodeString(-2074743956, -2074750063, key.toInt()) + settingsClass.classLoader +
                 decodeString(-2074743955, -2074752098, key.toInt()) + ClientId.currentOrNull + ')'
               ))
                .currentConfig
                .first { it !is LobbyServerConfiguration.Loading }

            // Only a Public configuration leads to the file being written; Disabled and Enterprise
            // throw through error and end in the catch.
            when (lobbyConfiguration) {
                LobbyServerConfiguration.Disabled -> error(decodeString(-2074743954, 2074749097, key.toInt()))
                is LobbyServerConfiguration.Enterprise -> error(decodeString(-2074743953, -2074751807, key.toInt()))
                is LobbyServerConfiguration.Public -> {
                    // The URL counts as the default only when it is editable and equals
                    // DEFAULT_LOBBY_URL; a non-editable default URL skips the reset.
                    val isDefaultLobbyUrl = lobbyConfiguration.url.let {
                        it.isEditable && it.serverURL == CodeWithMeSystemSettings.DEFAULT_LOBBY_URL
                    }

                    // The reset stores a decoded URL in the properties component, but serverURL
                    // below is still read from the configuration already obtained, so this run
                    // goes on with the old URL.
                    if (isDefaultLobbyUrl) {
                        logger.error(decodeString(-2074743960, -2074750013, key.toInt()))
                        // reset the lobby property
                        (ApplicationManager.getApplication().getService(settingsClass)
                         ?: throw RuntimeException(
                           decodeString(-2074743959, -2074767610, key.toInt()) + settingsClass.name +
                           decodeString(-2074743958, 2074741872, key.toInt()) + settingsClass.classLoader +
                           decodeString(-2074743957, 2074742166, key.toInt()) + ClientId.currentOrNull + ')'
                         ))
                            .setLobbyUrlToPropertiesComponent(URL(decodeString(-2074743964, -2074755016, key.toInt())))
                    }
                    val serverURL = lobbyConfiguration.url.serverURL
                    logger.info(decodeString(-2074743962, -2074754869, key.toInt()) + serverURL)
                    // Blocks the coroutine's thread for up to one minute; a TimeoutException is
                    // caught and logged, and the file is then never written.
                    val clientUrl = LobbyConnector.getServicePassThroughClass(project).requestClientUri().toCompletableFuture()
                      .get(1, TimeUnit.MINUTES)
                    logger.info(decodeString(-2074743961, -2074749843, key.toInt()) + clientUrl +
                                decodeString(-2074743968, 2074748913, key.toInt()) + configFilePath)

                    // writeText creates the file, since it was removed above if present, and
                    // writes the URI as UTF-8.
                    configFilePath.writeText(clientUrl.toString())
                    logger.info(decodeString(-2074743966, -2074757187, key.toInt()) + clientUrl +
                                decodeString(-2074743965, 2074758833, key.toInt()) + configFilePath)
                }

                LobbyServerConfiguration.Loading -> error(decodeString(-2074743963, 2074747407, key.toInt()))
            }
        }
        catch (t: Throwable) {
            Logger.getInstance(javaClass).error(decodeString(-2074743972, 2074764975, key.toInt()) + t.message, t)
        }
    }

    companion object {
        /**
         * Only changed through setFlowState; the init block sets it to null.
         */
        private var flowState: IntArray? = null

        /**
         * decodeString uses the low byte of an entry's first char as an index here to get a
         * starting key offset; an index at or past the table size falls back to 238.
         */
        private val keyTable: IntArray = intArrayOf(157, 3, 119, 121, 76, 251,193, 95, 183, 192, 210, 60, 107, 158, 189, 23, 205, 45, 180, 83, 40, 148, 70, 168, 94, 243, 167, 61,
          22, 48, 57, 102, 11, 145, 143, 150, 113, 166, 17, 106, 254, 188, 138, 144, 235, 177, 137, 164, 56, 36, 71,
          162, 38, 93, 118, 128, 90, 123, 221, 129, 9, 126, 255, 4, 2, 52, 159, 217, 197, 219, 191, 241, 29, 231, 44,
          209, 165, 194, 174, 213, 133, 250, 105, 127, 10, 186, 218, 134, 16, 30, 140, 12, 237, 204, 230, 176, 181, 34,
          185, 246, 74, 125, 1, 212, 75, 249, 142, 247, 39, 207, 13, 248, 252, 201, 216, 91, 77, 87, 43, 154, 78, 59,
          53, 234, 42, 135, 19, 225, 228, 110, 149, 66, 8, 104, 153, 117, 101, 46, 26, 14, 122, 232, 223, 178, 62, 85,
          171, 169, 179, 146, 220, 233, 124, 21, 114, 64, 55, 184, 0, 82, 253, 89, 58, 120, 49, 155, 222, 35, 187, 24,
          200, 227, 69, 224, 97, 130, 68, 240, 100, 182, 73, 152, 80, 239, 84, 116, 156, 109, 7, 139, 15, 245, 63, 79,
          244, 215, 132, 96, 131, 31, 33, 111, 103, 226, 206, 211, 6, 136, 229, 173, 147, 81, 202, 65, 47, 214, 115,
          20, 172, 195, 198, 86, 54, 170, 88, 28, 108, 98, 32, 196, 18, 141, 163, 99, 51, 161, 72, 236, 25, 242, 27,
          160, 67, 199, 5, 151, 190, 41, 50, 37, 112, 175, 208, 203, 92)

        /**
         * Both arrays are assigned in init below; property initializers and init blocks run in
         * textual order, so decodedKeyOne and the other decoded properties must stay after init.
         */
        private val encodedStrings: Array<String?>
        private val decodeCache: Array<String?>

        // Unpacks the encrypted string table from its length-prefixed chunks
        init {
            // Walks each packed string in chunks: the first chunk's length is fixed, and every
            // later chunk is preceded by a char whose code is its length. Each char is xored with
            // salt xor a mask chosen by position % 7; for example, position 9 gives 9 % 7 = 2,
            // mask 126, and with salt 10 the char is xored with 116.
            setFlowState(null)
            // Every chunk takes the next slot, so the packed data must hold at most 38 chunks.
            val unpacked = arrayOfNulls<String>(38)
            var count = 0
            var packed = ""
            var packedLength = packed.length
            var chunkLength = '+'.code
            var offset = -1
            var salt = 10
            var lastBatch = false
            while (true) {
                offset++
                val chars = packed.substring(offset, offset + chunkLength).toCharArray()
                var position = 0
                do {
                    val mask = when (position % 7) {
                        0 -> 26
                        1 -> 127
                        2 -> 126
                        3 -> 5
                        4 -> 1
                        5 -> 7
                        else -> 12
                    }
                    chars[position] = (chars[position].code xor (salt xor mask)).toChar()
                    position++
                } while (position < chars.size)
                unpacked[count++] = String(chars).intern()
                // offset now sits on the next chunk's length char, and the offset++ at the top of
                // the loop steps past it.
                offset += chunkLength
                if (offset < packedLength) {
                    chunkLength = packed[offset].code
                    continue
                }
                // The second packed string uses its own first length and salt 3; lastBatch stops
                // the loop after that second pass.
                if (lastBatch) break
                packed = ""
                packedLength = packed.length
                chunkLength = '\u001c'.code
                offset = -1
                salt = 3
                lastBatch = true
            }
            encodedStrings = unpacked
            // Starts empty; decodeString fills each slot on first use.
            decodeCache = arrayOfNulls(38)
        }

        @JvmField
        public val decodedKeyOne: String = decodeString(-1052081992, 1052061937, 45401047205104L.toInt())

        @JvmField
        public val decodedKeyTwo: String =
          decodeString(-1052081985, -1052068324, 45401047205104L.toInt())

        private val decodedKeyThree: String = decodeString(-1052081986, 1052070309, 45401047205104L.toInt())

        private val logger = Logger.getInstance(LobbyStartupActivity::class.java)
        private val started = AtomicBoolean(false)

        // Resolves the target method reflectively and invokes it with the single string argument
        private fun invokeStringLookup(argument: String, key: Long): String? {
            // The method is resolved from a fixed id and the caller's key and invoked statically
            // with a null receiver; an InvocationTargetException is unwrapped so the caller's
            // catch sees the original exception.
            val arguments = ReflectiveInvoker.argumentsOf(argument)
            val method = ReflectiveInvoker.methodFor(-1231657531825791083L, key)
            return try {
                method.invoke(null, *arguments) as String?
            }
            catch (e: InvocationTargetException) {
                throw e.targetException
            }
        }

        // Decrypts an entry of the string table once and caches it
        private fun decodeString(index: Int, seed: Int, key: Int): String {
            // The slot is the low 16 bits of index xor key xor 0x46b and must be below 38; for
            // example, a combined value ending in 0x0005 reads slot 5.
            val slot = (index xor key xor 0x46b) and 0xffff
            if (decodeCache[slot] == null) {
                val strCharArray = encodedStrings[slot]!!.toCharArray()
                val iCharAt = strCharArray[0].code
                var tableKey = 238
                if ((iCharAt and 255) < keyTable.size) {
                    tableKey = keyTable[iCharAt and 255];
                }
                // Each byte of seed xor key, minus tableKey and wrapped into 0..255, seeds one
                // stream; for example, a low byte of 10 with tableKey 20 gives -10 + 256 = 246.
                val mixed = seed xor key
                var intKeyLow = (mixed and 255) - tableKey
                if (intKeyLow < 0) {
                    intKeyLow += 256;
                }
                var intKeyHigh = ((mixed and 65535) ushr 8) - tableKey
                if (intKeyHigh < 0) {
                    intKeyHigh += 256;
                }
                // Even positions use the low key and odd positions the high key. After each char
                // the key becomes (rotate left 5 within eight bits) xor the decoded char, masked
                // to 255; for example, key 1 with a decoded 'A' (65) becomes 32 xor 65 = 97.
                for (i in strCharArray.indices) {
                    if (i % 2 == 0) {
                        val c = strCharArray[i];
                        strCharArray[i] = (c.code xor intKeyLow).toChar();
                        intKeyLow = (intKeyLow shl 5 or (intKeyLow ushr 3)) xor strCharArray[i].code and 255;
                    }
                    else {
                        val c2 = strCharArray[i];
                        strCharArray[i] = (c2.code xor intKeyHigh).toChar();
                        intKeyHigh = (intKeyHigh shl 5 or (intKeyHigh ushr 3)) xor strCharArray[i].code and 255;
                    }
                }
                // The cache is keyed by slot alone, so a later call with the same slot returns
                // this result whatever seed it passes.
                decodeCache[slot] = String(strCharArray).intern();
            }
            return decodeCache[slot]!!;
        }


        /**
         * JVM-static getter for flowState, paired with the setter below.
         */
        @JvmStatic
        fun getFlowState(): IntArray? {
            return flowState;
        }


        @JvmStatic
        fun setFlowState(value: IntArray?) {
            flowState = value;
        }
    }
}
