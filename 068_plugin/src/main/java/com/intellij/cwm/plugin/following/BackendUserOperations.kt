/*
 * Carries out follow-me actions between two client sessions of one project. jump reads where the
 * target user is focused. It hands a tool-window focus to jumpTo. Otherwise it reads the target's
 * selected editor under the target's client id, then reopens that file under the follower's client
 * id, using a navigatable from a BackendFileEditorHandler or a plain OpenFileDescriptor.
 * requestFollowing and requestStopFollowing log the request and pass it to a
 * ClientFollowMeManager. The fixed text of the log messages is decoded on first use from a shared
 * string table and cached in a second array.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.concurrency.client.ClientIdPropagation
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorNavigatable
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.jetbrains.codeWithMe.model.RdToolWindowFocusLocation
import com.jetbrains.rd.platform.codeWithMe.focus.UserFocusManager
import com.jetbrains.rdserver.fileEditors.BackendFileEditorHandler
import com.jetbrains.rdserver.ui.BackendUserFocusHost

object BackendUserOperations {
    // Encrypted string table, unpacked from two packed blobs when the object is initialized
    private val encryptedStrings: Array<String?> = arrayOfNulls<String>(31).also { strings ->
        val unpacked = unpackStrings("", 3, 78, strings, 0)
        // unpackStrings returns the next free slot, so the second blob is written into the table
        // right after the first. Each blob has its own first segment length and mask.
        unpackStrings("", 8, 89, strings, unpacked)
    }

    // Cache of already decrypted strings
    private val decryptedStrings = arrayOfNulls<String>(31)

    /**
     * Moves who to where toWhom is looking: the matching tool-window location, or the file open in
     * toWhom's selected editor.
     */
    fun jump(who: ClientProjectSession, toWhom: ClientProjectSession) {
        // Long.toInt keeps only the low 32 bits; the result is passed as the seed to every
        // decryptString call in this method.
        val seed = 50098454129125L.toInt()
        // Control token; a null value takes the reduced path
        val flowToken = ClientFollowMeManager.flowToken()
        val project = who.project
        val logger = Logger.getInstance(BackendUserOperations::class.java)
        logger.debug("$who${decryptString(-1955564400 - 10260, 1955564400 + 6673, seed)}$toWhom")
        val rdFocusLocation = BackendUserFocusHost.getCurrentFocus(toWhom)
        // With a token, a focus of another type becomes null through the safe cast. Without a
        // token, the plain nullable cast throws ClassCastException on a focus of another type.
        val toolWindowFocus = if (flowToken != null) rdFocusLocation as? RdToolWindowFocusLocation else rdFocusLocation as RdToolWindowFocusLocation?
        if (flowToken == null || toolWindowFocus != null) {
            if (flowToken != null && toolWindowFocus != null) {
                jumpTo(who, toolWindowFocus)
            }
            logger.debug("$who${decryptString(-1955564400 - 10262, 1955564400 + 2896, seed)}")
            return
        }
        val fileEditorManager = FileEditorManager.getInstance(project)

        val clientId = toWhom.clientId
        // A null service means no client sessions are tracked, and both lookups below run under
        // whatever client id is already current.
        val sessionsManager = ClientId.cachedService

        val fileEditor = if (sessionsManager == null) {
            fileEditorManager.getSelectedEditor()
        } else {
            // The selected editor is read while toWhom's client id is current, so it is toWhom's
            // selection and not the caller's. If that client has disconnected, resolveClientId
            // yields null and the lookup runs with no client id set.
            propagating(resolveClientId(sessionsManager, clientId,
                                        decryptString(-1955564400 - 10263, -1955564400 - 23234, seed),
                                        decryptString(-1955564400 - 10264, -1955564400 - 7227, seed))) {
                fileEditorManager.getSelectedEditor()
            }
        }

        // Each early return logs who together with the reason, so no exception reaches the caller
        // when toWhom has no editor or the editor has no file.
        if (fileEditor == null) {
            logger.debug("$who${decryptString(-1955564400 - 10265, -1955564400 - -1192, seed)}")
            return
        }

        val file = fileEditor.file
        if (file == null) {
            logger.debug("$who${decryptString(-1955564400 - 10266, 1955564400 + 13269, seed)}")
            return
        }

        // The first handler that returns a non-null navigatable wins; with no match, the file is
        // opened by a plain descriptor with no position.
        var navigatable: FileEditorNavigatable? = BackendFileEditorHandler.EP_NAME.computeSafeIfAny { handler: BackendFileEditorHandler ->
            handler.createFollowNavigatable(project, fileEditor)
        }
        if (navigatable == null) {
            navigatable = OpenFileDescriptor(project, file)
        }
        logger.info("${decryptString(-1955564400 - 10267, 1955564400 + 24729, seed)}$who" +
                    "${decryptString(-1955564400 - 10268, 1955564400 + 12358, seed)}$toWhom" +
                    "${decryptString(-1955564400 - 10269, -1955564400 - 23857, seed)}$file")

        // The file is opened under who's own client id, so the editor opens for the follower, with
        // focus requested.
        val whoClientId = who.clientId
        val openSessionsManager = ClientId.cachedService
        if (openSessionsManager == null) {
            fileEditorManager.openFileEditor(navigatable, true)
        } else {
            propagating(resolveClientId(openSessionsManager, whoClientId,
                                        decryptString(-1955564400 - 10270, -1955564400 - 20334, seed),
                                        decryptString(-1955564400 - 10271, -1955564400 - 2734, seed))) {
                fileEditorManager.openFileEditor(navigatable, true)
            }
        }
    }

    /**
     * For a local session with a flow token, the focus is only highlighted through
     * UserFocusManager. Every other case, including any call without a token, is forwarded to the
     * session's BackendUserFocusHost.
     */
    fun jumpTo(session: ClientProjectSession, userFocus: RdToolWindowFocusLocation) {
        val seed = 93601941218606L.toInt()
        val flowToken = ClientFollowMeManager.flowToken()
        if (flowToken != null) {
            val logger = Logger.getInstance(BackendUserOperations::class.java)
            // Without a content tab name, a fixed text from the string table stands in, so the
            // debug line always has a value here; path entries are joined with the default
            // separator.
            val toolWindowId = userFocus.contentTabName
                               ?: decryptString(-1718983050 - -(-9681 and 0xffff), 1718983050 - (-19453 and 0xffff), seed)
            val path = userFocus.path.joinToString()
            logger.debug("$session${decryptString(-1718983050 - -(-9680 and 0xffff), 1718983050 - (-4330 and 0xffff), seed)}" +
                         "$toolWindowId${decryptString(-1718983050 - -(-9679 and 0xffff), -1718851980 + -(-4673 and 0xffff), seed)}$path")
            if (session.isLocal) {
                UserFocusManager.getInstance(session.project).highlightFocus(userFocus)
                return
            }
        }
        BackendUserFocusHost.getInstance(session).jumpTo(userFocus)
    }

    /**
     * Logs the request, then hands it to the followed session's manager, naming who as the
     * follower; force is passed through unchanged.
     */
    fun requestFollowing(who: ClientProjectSession, whom: ClientProjectSession, force: Boolean) {
        val seed = 119933068648213L.toInt()
        val logger = Logger.getInstance(BackendUserOperations::class.java)
        val clientId = whom.clientId
        val name = whom.name
        logger.info("$who${decryptString(-401860620 - 23899, -401860620 - 23236, seed)}$clientId" +
                    "${decryptString(-401860620 - 23900, -401860620 - 20225, seed)}$name" +
                    decryptString(-401860620 - 23901, 401860620 + (-31899 and 0xffff), seed))
        ClientFollowMeManager.getInstance(whom).requestFollowing(who, force)
    }

    fun requestStopFollowing(who: ClientProjectSession, whom: ClientProjectSession) {
        val seed = 83847832470032L.toInt()
        val logger = Logger.getInstance(BackendUserOperations::class.java)
        val clientId = whom.clientId
        val name = whom.name
        logger.info("$who${decryptString(-1480959930 - -20298, -1480959930 - -(-26513 and 0xffff), seed)}$clientId" +
                    "${decryptString(-1480959930 - -20299, 1480959930 - 26742, seed)}$name" +
                    decryptString(-1480959930 - -20304, -1480959930 - -16475, seed))
        // The session is looked up again from who's project by whom's client id, rather than using
        // whom directly.
        ClientFollowMeManager.getInstance(ClientSessionsUtil.session(who.project, whom.clientId)).requestStopFollowing()
    }

    /**
     * Makes clientIdString the current propagated client id while point runs. Because the function
     * is inline, point may return from its caller.
     */
    private inline fun <T> propagating(clientIdString: String?, point: () -> T): T {
        val previousClientIdString = ClientIdPropagation.currentClientIdString
        return try {
            ClientIdPropagation.currentClientIdString = clientIdString
            point()
        } finally {
            // Runs even if point throws, so a failure cannot leave the other client's id set for
            // later code on this thread.
            ClientIdPropagation.currentClientIdString = previousClientIdString
        }
    }

    /**
     * Returns null when the id belongs to a session that clientSessionsManager no longer treats as
     * valid. A null id passes through as null, and a valid fake local id is replaced by
     * ClientId.localId.
     */
    private fun ClientId?.asNullOnDisconnect(clientSessionsManager: ClientSessionsManager,
                                             beforeMsg: String,
                                             afterMsg: String): ClientId? = when {
        this == null || clientSessionsManager.isValid(this) -> when {
            this != null && ClientId.isFakeLocalId(this) -> ClientId.localId
            else -> this
        }
        else -> {
            when {
                // The extra message is built only when trace logging is on, so disconnected ids
                // cost nothing otherwise.
                ClientId.clientIdLogger.isTraceEnabled -> {
                    ClientId.clientIdLogger.trace(beforeMsg
                                                  + this
                                                  + afterMsg
                                                  + Throwable().fillInStackTrace())
                }
            }
            null
        }
    }

    /**
     * Produces the string for propagating. It is null when clientId is null or its session is
     * gone, which makes the guarded block run with no client id.
     */
    private  fun resolveClientId(clientSessionsManager: ClientSessionsManager,
                                 clientId: ClientId?,
                                 beforeMsg: String,
                                 afterMsg: String): String? {
        return clientId?.asNullOnDisconnect(clientSessionsManager, beforeMsg, afterMsg)?.value
    }

    // Each blob holds length-prefixed segments; the first segment length is passed in
    private fun unpackStrings(packed: String, firstLength: Int, mask: Int, target: Array<String?>, start: Int): Int {
        // Returns the index after the last slot written, so a later call can continue from it.
        var count = start
        var length = firstLength
        var position = -1
        while (true) {
            position++
            val chars = packed.substring(position, position + length).toCharArray()
            var index = 0
            do {
                // Each character is XORed with mask combined with a key that repeats every seven
                // positions, so characters 0 and 7 of a segment use the same key.
                chars[index] = (chars[index].code xor (mask xor segmentKey(index % 7))).toChar()
                index++
            } while (index < chars.size)
            // A segment of length zero would make the do-while above index an empty array and
            // throw.
            target[count++] = String(chars).intern()
            position += length
            if (position >= packed.length) {
                return count
            }
            // The character after a segment holds the next segment's length. The loop's position++
            // then skips that character. For example, a first segment of 3 covers 0..2, its length
            // sits at 3, and the next segment starts at 4.
            length = packed[position].code
        }
    }

    private fun segmentKey(position: Int): Int = when (position) {
        0 -> 2
        1 -> 99
        2 -> 79
        3 -> 61
        4 -> 6
        5 -> 78
        else -> 18
    }

    private fun decryptString(first: Int, second: Int, seed: Int): String {
        // The low 16 bits select the table slot. Callers' argument pairs combined with the method
        // seed must land in 0..30.
        val index = (first xor seed xor 0xffffa59a.toInt()) and 0xffff
        if (decryptedStrings[index] == null) {
            val chars = encryptedStrings[index]!!.toCharArray()
            // The shift comes from the first stored character's low byte before decoding. It is
            // subtracted from both starting keys.
            val shift = shiftFor(chars[0].code and 0xff)
            val mixed = second xor seed
            // Subtracting can go below zero and is wrapped into 0..255. For example, a low byte of
            // 10 with a shift of 20 gives -10, then 246.
            var evenKey = (mixed and 0xff) - shift
            if (evenKey < 0) {
                evenKey += 256
            }
            // The odd key starts from the second byte of mixed, found by masking 16 bits and
            // shifting right by 8.
            var oddKey = ((mixed and 0xffff) ushr 8) - shift
            if (oddKey < 0) {
                oddKey += 256
            }
            // Even and odd positions are decoded by separate keys, so each key depends only on the
            // characters of its own parity.
            for (position in chars.indices) {
                if (position % 2 == 0) {
                    chars[position] = (chars[position].code xor evenKey).toChar()
                    // Each key is rotated right by 3 within a byte, then XORed with the character
                    // just decoded. For example, 246 (11110110) rotates to 222 (11011110) before
                    // that XOR.
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
                } else {
                    chars[position] = (chars[position].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
                }
            }
            // The decoded string is cached, so later calls with the same slot return it without
            // decoding again.
            decryptedStrings[index] = String(chars).intern()
        }
        return decryptedStrings[index]!!
    }

    /**
     * Maps a selector byte to a shift. decryptString masks the selector to 0..255, so only 255
     * reaches the else branch.
     */
    private fun shiftFor(selector: Int): Int = when (selector) {
        0 -> 194
        1 -> 136
        2 -> 145
        3 -> 124
        4 -> 5
        5 -> 150
        6 -> 208
        7 -> 221
        8 -> 230
        9 -> 34
        10 -> 168
        11 -> 213
        12 -> 239
        13 -> 90
        14 -> 1
        15 -> 86
        16 -> 253
        17 -> 209
        18 -> 251
        19 -> 167
        20 -> 240
        21 -> 231
        22 -> 122
        23 -> 54
        24 -> 3
        25 -> 116
        26 -> 152
        27 -> 20
        28 -> 153
        29 -> 191
        30 -> 155
        31 -> 200
        32 -> 254
        33 -> 166
        34 -> 70
        35 -> 157
        36 -> 73
        37 -> 196
        38 -> 89
        39 -> 115
        40 -> 43
        41 -> 44
        42 -> 31
        43 -> 13
        44 -> 206
        45 -> 207
        46 -> 81
        47 -> 192
        48 -> 170
        49 -> 33
        50 -> 51
        51 -> 101
        52 -> 84
        53 -> 15
        54 -> 14
        55 -> 7
        56 -> 93
        57 -> 36
        58 -> 53
        59 -> 71
        60 -> 237
        61 -> 68
        62 -> 255
        63 -> 109
        64 -> 215
        65 -> 173
        66 -> 241
        67 -> 77
        68 -> 74
        69 -> 146
        70 -> 39
        71 -> 163
        72 -> 175
        73 -> 132
        74 -> 250
        75 -> 147
        76 -> 212
        77 -> 112
        78 -> 229
        79 -> 223
        80 -> 139
        81 -> 113
        82 -> 238
        83 -> 218
        84 -> 28
        85 -> 19
        86 -> 55
        87 -> 23
        88 -> 76
        89 -> 149
        90 -> 79
        91 -> 169
        92 -> 97
        93 -> 133
        94 -> 48
        95 -> 8
        96 -> 210
        97 -> 225
        98 -> 120
        99 -> 62
        100 -> 222
        101 -> 26
        102 -> 45
        103 -> 24
        104 -> 98
        105 -> 148
        106 -> 138
        107 -> 134
        108 -> 95
        109 -> 111
        110 -> 248
        111 -> 171
        112 -> 236
        113 -> 216
        114 -> 121
        115 -> 60
        116 -> 172
        117 -> 186
        118 -> 58
        119 -> 164
        120 -> 63
        121 -> 185
        122 -> 204
        123 -> 50
        124 -> 56
        125 -> 130
        126 -> 18
        127 -> 52
        128 -> 190
        129 -> 117
        130 -> 105
        131 -> 181
        132 -> 245
        133 -> 176
        134 -> 41
        135 -> 25
        136 -> 110
        137 -> 217
        138 -> 228
        139 -> 29
        140 -> 91
        141 -> 106
        142 -> 233
        143 -> 144
        144 -> 129
        145 -> 78
        146 -> 182
        147 -> 183
        148 -> 32
        149 -> 178
        150 -> 99
        151 -> 242
        152 -> 107
        153 -> 69
        154 -> 131
        155 -> 40
        156 -> 10
        157 -> 38
        158 -> 151
        159 -> 220
        160 -> 103
        161 -> 135
        162 -> 161
        163 -> 232
        164 -> 247
        165 -> 22
        166 -> 156
        167 -> 94
        168 -> 211
        169 -> 49
        170 -> 187
        171 -> 127
        172 -> 67
        173 -> 128
        174 -> 179
        175 -> 202
        176 -> 234
        177 -> 27
        178 -> 96
        179 -> 104
        180 -> 59
        181 -> 226
        182 -> 92
        183 -> 160
        184 -> 82
        185 -> 75
        186 -> 197
        187 -> 246
        188 -> 198
        189 -> 64
        190 -> 143
        191 -> 137
        192 -> 66
        193 -> 177
        194 -> 46
        195 -> 114
        196 -> 85
        197 -> 12
        198 -> 195
        199 -> 189
        200 -> 162
        201 -> 65
        202 -> 87
        203 -> 4
        204 -> 108
        205 -> 154
        206 -> 227
        207 -> 17
        208 -> 214
        209 -> 35
        210 -> 126
        211 -> 118
        212 -> 57
        213 -> 243
        214 -> 0
        215 -> 244
        216 -> 88
        217 -> 142
        218 -> 165
        219 -> 100
        220 -> 249
        221 -> 37
        222 -> 61
        223 -> 252
        224 -> 219
        225 -> 205
        226 -> 201
        227 -> 159
        228 -> 123
        229 -> 180
        230 -> 11
        231 -> 72
        232 -> 199
        233 -> 158
        234 -> 102
        235 -> 203
        236 -> 83
        237 -> 80
        238 -> 125
        239 -> 42
        240 -> 188
        241 -> 224
        242 -> 193
        243 -> 174
        244 -> 235
        245 -> 184
        246 -> 6
        247 -> 9
        248 -> 2
        249 -> 30
        250 -> 16
        251 -> 47
        252 -> 141
        253 -> 119
        254 -> 140
        else -> 21
    }
}
