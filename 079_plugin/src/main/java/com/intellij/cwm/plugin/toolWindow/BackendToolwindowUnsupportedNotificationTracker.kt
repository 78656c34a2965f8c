/*
 * Shows a warning header on tool windows whose backend mode is unsupported, but only while the
 * project has followers. The constructor listens for tool windows being shown and for changes to
 * the followers collection; both paths end in addNotification, and losing every follower makes the
 * code call removeNotification on each tool window. A client property stored under KEY on a
 * window's decorator records that the user closed the warning, so addNotification skips that
 * window until the session-disabled handler clears the property. KEY and the bundle message keys
 * are produced by decrypt from a string table that the companion unpacks once.
 */
package com.intellij.cwm.plugin.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.toolWindow.InternalDecoratorImpl
import com.intellij.ui.ClientProperty
import com.intellij.ui.EditorNotificationPanel
import com.intellij.util.ui.JBUI
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.reactive.whenFalse
import com.jetbrains.rdserver.toolWindow.BackendToolWindowModeProvider

/**
 * Created per project; all work is wired up in init, and the subscriptions last for the project's
 * lifetime or message bus.
 */
class BackendToolwindowUnsupportedNotificationTracker(val project: Project) {
    companion object {
        // Encrypted string table, unpacked from two blobs of length-prefixed entries
        private val encryptedStrings: Array<String?> = unpackStrings()
        /**
         * Caches each decoded entry by slot so decrypt runs its mixing loop only once per slot;
         * the size matches the table built by unpackStrings.
         */
        private val decryptedStrings = arrayOfNulls<String>(8)

        /**
         * Computed during companion initialization, which runs top to bottom, so encryptedStrings
         * and decryptedStrings already exist when decrypt is called here.
         */
        val KEY: Key<Boolean> = Key.create(decrypt(540270540 + 27844, 540270540 + 20113, 7800200911102L.toInt()))

        /**
         * Walks each blob entry by entry: the first entry's length comes from the triple, and
         * every later entry is preceded by one char whose code is its length. Each char is XORed
         * with the blob's mask combined with tableMask of its position, and the position restarts
         * at 0 for every entry. Entries are stored in order across both blobs, so the second
         * blob's entries take the table slots after the first blob's.
         */
        private fun unpackStrings(): Array<String?> {
            val table = arrayOfNulls<String>(8)
            var count = 0
            for ((blob, firstLength, mask) in listOf(Triple("", 7, 53), Triple("", 30, 116))) {
                var index = 0
                var length = firstLength
                while (true) {
                    val chars = blob.substring(index, index + length).toCharArray()
                    for (position in chars.indices) {
                        chars[position] = (chars[position].code xor (mask xor tableMask(position))).toChar()
                    }
                    table[count++] = String(chars).intern()
                    // Skips past the entry just decoded; the next char, if any, is the length
                    // prefix read below.
                    index += length
                    if (index >= blob.length) break
                    // Each following entry is prefixed with its length
                    length = blob[index].code
                    index++
                }
            }
            return table
        }

        /**
         * The pattern repeats every 7 positions, so position 7 uses the same value as position 0
         * and position 8 the same as position 1.
         */
        private fun tableMask(position: Int): Int = when (position % 7) {
            0 -> 9
            1 -> 123
            2 -> 50
            3 -> 118
            4 -> 118
            5 -> 32
            else -> 61
        }

        /**
         * Maps the arguments to a table slot and returns the cached string if that slot was
         * decoded before. Otherwise the first char of the entry goes through substitute to give a
         * shift, and the starting masks for even and odd positions are the low and high bytes of
         * seed xor key minus that shift. Each char is XORed with its parity's mask, and that mask
         * is then updated from the char just decoded, so every char depends on the earlier chars
         * of the same parity.
         */
        private fun decrypt(index: Int, seed: Int, key: Int): String {
            // Only the low 16 bits of the combined value select the slot.
            val slot = (index xor key xor 0x1468) and 0xffff
            decryptedStrings[slot]?.let { return it }
            val chars = encryptedStrings[slot]!!.toCharArray()
            val shift = substitute(chars[0].code and 0xff)
            val mixed = seed xor key
            var even = (mixed and 0xff) - shift
            // Wraps a negative difference back into 0..255; for example a low byte of 10 with a
            // shift of 30 gives -20, which becomes 236.
            if (even < 0) even += 256
            var odd = ((mixed and 0xffff) ushr 8) - shift
            if (odd < 0) odd += 256
            for (position in chars.indices) {
                if (position % 2 == 0) {
                    chars[position] = (chars[position].code xor even).toChar()
                    // Rotates the 8-bit mask right by 3 and mixes in the decoded char, which has
                    // already been written back into chars. For example, a mask of 9 (00001001)
                    // rotates to 33 (00100001) before the XOR.
                    even = (((even ushr 3) or (even shl 5)) xor chars[position].code) and 0xff
                } else {
                    chars[position] = (chars[position].code xor odd).toChar()
                    odd = (((odd ushr 3) or (odd shl 5)) xor chars[position].code) and 0xff
                }
            }
            val result = String(chars).intern()
            // Stored so later calls with the same slot return this string without decoding again.
            decryptedStrings[slot] = result
            return result
        }

        // Byte substitution used to derive the starting masks of an entry
        private fun substitute(value: Int): Int = when (value) {
            0 -> 253
            1 -> 4
            2 -> 179
            3 -> 156
            4 -> 234
            5 -> 136
            6 -> 53
            7 -> 238
            8 -> 36
            9 -> 123
            10 -> 88
            11 -> 76
            12 -> 51
            13 -> 107
            14 -> 92
            15 -> 205
            16 -> 89
            17 -> 131
            18 -> 225
            19 -> 178
            20 -> 73
            21 -> 30
            22 -> 19
            23 -> 29
            24 -> 220
            25 -> 204
            26 -> 33
            27 -> 126
            28 -> 150
            29 -> 47
            30 -> 17
            31 -> 125
            32 -> 135
            33 -> 108
            34 -> 214
            35 -> 62
            36 -> 250
            37 -> 162
            38 -> 242
            39 -> 198
            40 -> 27
            41 -> 134
            42 -> 186
            43 -> 172
            44 -> 227
            45 -> 222
            46 -> 118
            47 -> 209
            48 -> 152
            49 -> 195
            50 -> 171
            51 -> 98
            52 -> 175
            53 -> 146
            54 -> 211
            55 -> 82
            56 -> 199
            57 -> 43
            58 -> 32
            59 -> 194
            60 -> 236
            61 -> 10
            62 -> 21
            63 -> 12
            64 -> 23
            65 -> 243
            66 -> 180
            67 -> 99
            68 -> 110
            69 -> 8
            70 -> 113
            71 -> 83
            72 -> 219
            73 -> 188
            74 -> 117
            75 -> 2
            76 -> 187
            77 -> 93
            78 -> 230
            79 -> 215
            80 -> 87
            81 -> 164
            82 -> 232
            83 -> 105
            84 -> 207
            85 -> 141
            86 -> 255
            87 -> 15
            88 -> 37
            89 -> 176
            90 -> 213
            91 -> 127
            92 -> 181
            93 -> 114
            94 -> 0
            95 -> 237
            96 -> 173
            97 -> 233
            98 -> 158
            99 -> 155
            100 -> 224
            101 -> 216
            102 -> 5
            103 -> 182
            104 -> 44
            105 -> 212
            106 -> 193
            107 -> 147
            108 -> 91
            109 -> 122
            110 -> 67
            111 -> 7
            112 -> 72
            113 -> 154
            114 -> 24
            115 -> 85
            116 -> 70
            117 -> 174
            118 -> 49
            119 -> 69
            120 -> 112
            121 -> 228
            122 -> 45
            123 -> 153
            124 -> 74
            125 -> 111
            126 -> 235
            127 -> 101
            128 -> 133
            129 -> 142
            130 -> 192
            131 -> 78
            132 -> 168
            133 -> 165
            134 -> 247
            135 -> 128
            136 -> 18
            137 -> 246
            138 -> 197
            139 -> 41
            140 -> 241
            141 -> 189
            142 -> 183
            143 -> 6
            144 -> 13
            145 -> 218
            146 -> 97
            147 -> 137
            148 -> 104
            149 -> 84
            150 -> 115
            151 -> 38
            152 -> 90
            153 -> 208
            154 -> 157
            155 -> 196
            156 -> 184
            157 -> 31
            158 -> 130
            159 -> 223
            160 -> 80
            161 -> 35
            162 -> 248
            163 -> 229
            164 -> 100
            165 -> 226
            166 -> 138
            167 -> 42
            168 -> 170
            169 -> 169
            170 -> 119
            171 -> 66
            172 -> 56
            173 -> 239
            174 -> 57
            175 -> 252
            176 -> 86
            177 -> 28
            178 -> 61
            179 -> 203
            180 -> 60
            181 -> 64
            182 -> 120
            183 -> 245
            184 -> 106
            185 -> 40
            186 -> 160
            187 -> 140
            188 -> 96
            189 -> 210
            190 -> 124
            191 -> 148
            192 -> 75
            193 -> 149
            194 -> 145
            195 -> 121
            196 -> 20
            197 -> 14
            198 -> 102
            199 -> 161
            200 -> 177
            201 -> 1
            202 -> 190
            203 -> 200
            204 -> 132
            205 -> 68
            206 -> 201
            207 -> 3
            208 -> 46
            209 -> 55
            210 -> 50
            211 -> 221
            212 -> 143
            213 -> 59
            214 -> 58
            215 -> 11
            216 -> 185
            217 -> 63
            218 -> 202
            219 -> 254
            220 -> 79
            221 -> 109
            222 -> 26
            223 -> 231
            224 -> 16
            225 -> 77
            226 -> 240
            227 -> 129
            228 -> 94
            229 -> 166
            230 -> 48
            231 -> 249
            232 -> 139
            233 -> 163
            234 -> 151
            235 -> 159
            236 -> 144
            237 -> 34
            238 -> 103
            239 -> 217
            240 -> 52
            241 -> 22
            242 -> 251
            243 -> 81
            244 -> 65
            245 -> 167
            246 -> 244
            247 -> 95
            248 -> 39
            249 -> 9
            250 -> 206
            251 -> 25
            252 -> 71
            253 -> 116
            254 -> 191
            else -> 54
        }
    }

    init {
        // Requires a project session for the local client; the !! throws if there is none.
        val projectSession = ClientSessionsManager.getProjectSession(project, ClientId.localId)!!
        project.messageBus.connect().let { connection ->
            // Warn when a tool window that is unsupported on the backend is shown
            connection.subscribe(ToolWindowManagerListener.TOPIC, object : ToolWindowManagerListener {
                // Covers windows that are shown after the followers appeared; windows already
                // present are handled by the followers handler below.
                override fun toolWindowShown(toolWindow: ToolWindow) {
                    // Nothing to warn about while nobody is following
                    if (!hasFollowers()) return

                    if (BackendToolWindowModeProvider.getBackendToolWindowMode(toolWindow.id, projectSession).isUnsupported()) {
                        addNotification(toolWindow)
                    }
                }
            })

            // Add or remove the notifications whenever the followers change
            var wasNotified = false
            // Runs on each change to the followers collection and decides from its current
            // emptiness which branch to take.
            UserManager.getInstance(project).followers.advise(project.lifetime) {
                val followers = hasFollowers()
                if (followers) {
                    if (!wasNotified) {
                        wasNotified = true
                        val toolWindowManager = ToolWindowManager.getInstance(project)
                        // Walks every registered id and adds the warning wherever the backend mode
                        // is unsupported; addNotification itself skips dismissed windows and
                        // windows that already have a header.
                        for (toolWindowId in toolWindowManager.toolWindowIds) {
                            val toolWindow = toolWindowManager.getToolWindow(toolWindowId)
                            if (toolWindow == null) continue
                            val mode = BackendToolWindowModeProvider.getBackendToolWindowMode(toolWindowId, projectSession)
                            if (mode.isUnsupported()) {
                                addNotification(toolWindow)
                            }
                        }
                    } else {
                        // Followers were already present, so the warnings were already added and
                        // nothing more is done.
                        return@advise
                    }
                } else {
                    if (wasNotified) {
                        wasNotified = false
                        val toolWindowManager = ToolWindowManager.getInstance(project)
                        // Clears the warning from every window when the last follower leaves;
                        // removeNotification leaves headers of other kinds alone.
                        for (toolWindowId in toolWindowManager.toolWindowIds) {
                            val toolWindow = toolWindowManager.getToolWindow(toolWindowId)
                            if (toolWindow == null) continue
                            removeNotification(toolWindow)
                        }
                    }
                }
            }

            // Forget dismissed notifications when the session ends
            UserManager.getInstance(project).sessionEnabled.whenFalse(project.lifetime) {
                val toolWindowManager = ToolWindowManager.getInstance(project)
                for (toolWindowId in toolWindowManager.toolWindowIds) {
                    val toolWindow = toolWindowManager.getToolWindow(toolWindowId)
                    if (toolWindow == null) continue
                    // Windows whose content was never created are skipped, matching
                    // addNotification, which never sets a mark on them.
                    if (toolWindow.contentManagerIfCreated == null) continue
                    val decorator = (toolWindow as? ToolWindowEx)?.decorator
                                        as? InternalDecoratorImpl ?: continue
                    ClientProperty.remove(decorator, KEY)
                }
            }
        }
    }

    /**
     * Reads the followers collection afresh each time, so both handlers see its current state.
     */
    private fun hasFollowers(): Boolean =
        !UserManager.getInstance(project).followers.isEmpty()

    /**
     * Shows the warning header on the tool window unless the user dismissed it or another header is already set.
     */
    private fun addNotification(toolWindow: ToolWindow) {
        // A window whose content is not created yet gets no header; toolWindowShown calls this
        // again once the window is shown.
        if (toolWindow.contentManagerIfCreated == null) return
        val decorator = (toolWindow as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: return
        // Compared with true because the property is nullable; a missing property means the
        // warning was never dismissed.
        if (ClientProperty.get(decorator, KEY) == true) return
        // Another header is never replaced, and this check also keeps a second warning from being
        // stacked on the same window.
        if (decorator.headerComponent == null) {
            decorator.headerComponent = MyNotification().apply {
                setText(CodeWithMeBackendBundle.message(decrypt(281800500 + 63646, -281931570 + 64893, 19795786134456L.toInt())))
                toolTipText = CodeWithMeBackendBundle.message(decrypt(281800500 + 63647, 281931570 - 61235, 19795786134456L.toInt()))
                setCloseAction {
                    // If the header has been replaced by something else, closing does nothing, so
                    // neither the dismissal mark is set nor the other header removed.
                    if (decorator.headerComponent !is MyNotification) return@setCloseAction
                    // Marks the window as dismissed so later calls to addNotification skip it
                    // until the session ends.
                    ClientProperty.put(decorator, KEY, true)
                    decorator.headerComponent = null
                }
            }
        }
    }

    /**
     * Removes the warning header from the tool window if it is shown.
     */
    private fun removeNotification(toolWindow: ToolWindow) {
        if (toolWindow.contentManagerIfCreated == null) return
        val decorator = (toolWindow as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: return
        // Only a header of this class is removed, so headers set by other code stay.
        if (decorator.headerComponent !is MyNotification) return
        decorator.headerComponent = null
    }

    /**
     * A dedicated subclass lets the is checks tell this warning apart from any other header on the
     * decorator.
     */
    private class MyNotification : EditorNotificationPanel(
        JBUI.CurrentTheme.Validator.warningBackgroundColor()
    )
}
