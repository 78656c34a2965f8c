/*
 * Builds the host-side popup for starting and managing a shared session. It has a permissions
 * combo box next to a start/copy-link button, a terminate button, and a bottom area that switches
 * between a disclaimer with an external link and the user list, depending on whether the session
 * is enabled. The start button moves through several looks: start, starting with a spinner, link
 * copied in green, and copy link. These changes come from clicks, the join-link callback, an 800
 * ms coroutine and sessionEnabledProperty. Listeners and coroutines are bound to the popup's
 * lifetime, and all UI text and client property keys come from decodeString, which decodes a
 * companion table on first use.
 */
package com.intellij.cwm.plugin.toolbar

import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.cwm.plugin.common.toolbar.CWMNewStartSessionPopup
import com.intellij.cwm.plugin.common.toolbar.RdUserActionGroup
import com.intellij.cwm.plugin.common.users.clientId
import com.intellij.cwm.plugin.join.BackendJoinLinkManager
import com.intellij.cwm.plugin.join.CopyJoinLinkAction
import com.intellij.cwm.plugin.join.ShutdownCodeWithMeAction
import com.intellij.cwm.plugin.options.CodeWithMeEnterpriseConfiguration
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.permissions.CwmSharedPermissionManager
import com.intellij.icons.AllIcons
import com.intellij.ide.BrowserUtil
import com.intellij.ide.ui.laf.darcula.ui.DarculaButtonUI
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.popup.ListSeparator
import com.intellij.ui.SpinningProgressIcon
import com.intellij.ui.components.labels.LinkLabel
import com.intellij.ui.components.panels.Wrapper
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import com.intellij.util.ui.UIUtil
import com.jetbrains.rd.util.threading.coroutines.launch
import com.jetbrains.rdserver.permissions.SharedPermissionManagerListener
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.SwingConstants
import kotlinx.coroutines.Dispatchers

/**
 * The event goes both to the superclass and to the permissions combo box factory; the project
 * selects the permission manager, the session to terminate and the join-link manager.
 */
class CWMHostStartSessionPopup internal constructor(
    private val event: AnActionEvent,
    private val project: Project,
) : CWMNewStartSessionPopup(event) {

    /**
     * The listener is registered with the popup lifetime, so it is dropped when that lifetime
     * ends; the decision whether to show is left to the superclass.
     */
    override fun beforeShow():

            Boolean {
        CwmSharedPermissionManager.getInstance(project)
            .addListener(lifetime, object : SharedPermissionManagerListener {
                override fun permissionsChanged() {
                    // Repainting makes each row call getUserState again, so the permission icons
                    // follow the new permissions.
                    myUserList.repaint()
                }
            })
        return super.beforeShow()
    }

    /**
     * Lays out three rows: the combo box with the start/copy-link button, the terminate button,
     * and a separator that appears only while the session is enabled.
     */
    override fun createMiddlePane


                (): JComponent {
        // The same combo box instance is handed to the button, so startSession can lock it while a
        // join link is being created.
        val combobox = CWMHostPopupHandlerNewUI.createPermissionsCombobox(event, project)

        return panel {
            row {
                cell(combobox)
                    .align(AlignX.LEFT)
                    .customize(UnscaledGaps(top = 6, left = 20, bottom = 6, right = 12))
                    .applyToComponent { isOpaque = false }
                // Placed in the same row as the combo box and filling the remaining width; the
                // right gap of 20 matches the left gap of the combo box.
                createStartLinkButton(combobox)
                    .customize(UnscaledGaps(top = 6, bottom = 6, right = 20))
            }
            row {
                val key = 110133930037761L.toInt()
                createRedButton(CodeWithMeBackendBundle.message(decodeString(-1916374470 + 61275, 1916374470 - 44870, key))) {
                    // Clicking the red button ends the session for this project.
                    ShutdownCodeWithMeAction.terminateSession(project)
                }.customize(UnscaledGaps(top = 6, left = 20, bottom = 6, right = 20))
            }

            row {
                cell(createSeparator(ListSeparator(), false))
                    .align(Align.FILL)
                    .customize(UnscaledGaps(top = 4, bottom = 0))
                    .visibleIf(sessionEnabledProperty)
            }
        }.withMinimumWidth(280).apply {
            isOpaque = false
        }
    }

    override fun getCompanyName(): String? {
        // Comes from the enterprise configuration service and may be null.
        return service<CodeWithMeEnterpriseConfiguration>().companyName
    }

    /**
     * The Wrapper's content is replaced each time sessionEnabled emits: a disclaimer panel when
     * the session is off, the user list when it is on.
     */
    override fun createBottomPane(): JComponent {
        return Wrapper().also {
            userManager.sessionEnabled.advise(lifetime) { enabled ->
                if (!enabled) {
                    val panel = panel {
                        row {
                            val key = 90880065184595L.toInt()
                            // This local shadows the lambda's enabled and reads the system
                            // setting, not the session state; it selects which of two disclaimer
                            // texts is shown.
                            val enabled = service<CodeWithMeSystemSettings>().isCodeWithMeEnabled.value
                            val disclaimerText =
                                if (enabled) CodeWithMeBackendBundle.message(decodeString(-1442818560 + 31434, 1442818560 - 34871, key))
                                else CodeWithMeBackendBundle.message(decodeString(-1442818560 + 31433, 1442818560 - 23528, key))
                            // Lines are wrapped at 30 characters and use the info foreground
                            // colour, so the text reads as secondary.
                            text(disclaimerText, maxLineLength = 30).applyToComponent { foreground = UIUtil.getLabelInfoForeground() }
                                .customize(UnscaledGaps(left = 20, right = 20, top = 4, bottom = 0))
                        }
                        row {
                            val key = 26950986768791L.toInt()
                            // The label's text sits to the left of the external-link arrow, and a
                            // click opens a browser on the address taken from the bundle.
                            val linkLabels =
                                LinkLabel<Unit>(CodeWithMeCommonBundle.message(decodeString(66976770 + 22025, -66976770 - 27108, key)), AllIcons.Ide.External_link_arrow) { aSource, aLinkData ->
                                    BrowserUtil.browse(CodeWithMeCommonBundle.message(decodeString(-1965394650 + 41732, -1965394650 + 49482, 94564624591799L.toInt())))
                                }
                                    .also { it.horizontalTextPosition = SwingConstants.LEFT }
                            cell(linkLabels).customize(UnscaledGaps(left = 20, right = 20, top = 6, bottom = 8))
                        }
                    }.apply { isOpaque = false }

                    it.setContent(panel)
                }
                else {
                    it.setContent(myUserList)
                }
                // The popup is re-packed only when it is already visible, so its size follows the
                // new content; before it is shown, packing is left to the normal show path.
                if (isVisible) {
                    pack(true, true)
                }
            }
        }
    }

    /**
     * Keeps the text from the superclass but replaces the icon with one derived from the user's
     * permission model.
     */
    override fun getUserState(action: RdUserActionGroup): Pair<String?, Icon?> {
        val manager = CwmSharedPermissionManager.getInstance(project)
        // The non-null assertion throws if the user's client id has no project session in this
        // project.
        val projectSession = ClientSessionsManager.getProjectSession(project, action.user.clientId)!!
        val mode = CWMHostPopupHandlerNewUI.toMode(manager.getClientPermissionModel(projectSession))
        return Pair<String?, Icon?>(super.getUserState(action).first, mode.icon)
    }

    /**
     * On click, the current session state decides the action: with no session, a session is
     * started; with a session running, the link is copied and the green confirmation is shown.
     */
    private fun Row.createStartLinkButton(combobox: ComboBox<Any>): Cell<JButton> {
        return button("") {
            val button = (it.source as JButton)
            if (!userManager.sessionEnabled.value) {
                startSession(button, combobox)
            } else {
                CopyJoinLinkAction.copyLink(project)
                showLinkCopiedAnimation(button)
            }
        }.applyToComponent {
            // The initial look follows the session state at the moment the button is built.
            if (!userManager.sessionEnabled.value) {
                setStartSession(this)
            } else {
                setCopyLink(this)
            }
            // Only the switch to false is handled here; the copy-link look after a start comes
            // from the join-link callback through showLinkCopiedAnimation.
            sessionEnabledProperty.afterChange {
                if (!it)
                    setStartSession(this)
            }
            // Not focusable, so clicking it does not take focus from other controls in the popup.
            isFocusable = false
        }.align(AlignX.FILL)
    }


    /**
     * Locks the combo box and shows the spinner until the join-link manager invokes its callback;
     * the callback then shows the copied state and unlocks the combo box.
     */
    private fun startSession(button: JButton, combobox: ComboBox<Any>) {
        combobox.isEnabled = false
        setSessionStarting(button)
        BackendJoinLinkManager.getInstance(project).createJoinLink {
            showLinkCopiedAnimation(button)
            combobox.isEnabled = true
        }
    }

    /**
     * Shows the green state at once, then switches to the copy-link look after 800 ms.
     */
    private fun showLinkCopiedAnimation(button: JButton) {
        setLinkCopied(button)
        // The coroutine runs on the EDT because it changes Swing state, and it is tied to the
        // popup lifetime, so it is cancelled when the popup lifetime ends.
        lifetime.launch(Dispatchers.EDT) {
            delay(800.milliseconds)
            setCopyLink(button)
        }
    }

    /**
     * Every set* method writes the same fields: enabled, icon, text, three client properties and
     * DEFAULT_STYLE_KEY. Each one therefore fully overrides what the previous state left behind.
     */
    private fun setLinkCopied(button: JButton) {
        val key = 96930007187141L.toInt()
        button.isEnabled = true
        button.icon = null
        button.text = CodeWithMeBackendBundle.message(decodeString(1185266010 - 44058, 1185266010 - 46135, key))
        // The first two keys receive the green background and the third receives the green
        // foreground; the other states reset these three keys to null.
        button.putClientProperty(decodeString(1185266010 - 44055, -1185266010 + 47048, key), CWMHostPopupHandlerNewUI.GREEN_BUTTON_BG)
        button.putClientProperty(decodeString(1185266010 - 44056, -1185266010 + 37243, key), CWMHostPopupHandlerNewUI.GREEN_BUTTON_BG)
        button.putClientProperty(decodeString(1185266010 - 44045, 1185266010 - 40327, key), CWMHostPopupHandlerNewUI.GREEN_BUTTON_FG)
        // Clearing the default style keeps the green colours from being replaced by the
        // default-button colours.
        button.putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
    }

    private fun setCopyLink(button: JButton) {
        val key = 28359964117643L.toInt()
        button.isEnabled = true
        // The invite icon marks the copy-link state; the green colours set by setLinkCopied are
        // cleared below.
        button.icon = AllIcons.CodeWithMe.CwmInvite
        button.text = CodeWithMeBackendBundle.message(decodeString(295038570 + 19096, -295038570 - 7791, key))
        button.putClientProperty(decodeString(295038570 + 19095, 295038570 + 18794, key), null)
        button.putClientProperty(decodeString(295038570 + 19094, -295038570 - 27738, key), null)
        button.putClientProperty(decodeString(295038570 + 19101, -295038570 - 34951, key), null)
        button.putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
    }

    private fun setSessionStarting(button: JButton) {
        val key = 13145942069216L.toInt()
        // Disabled with a spinner icon, so a second click cannot start another session while the
        // join link is being created.
        button.isEnabled = false
        button.icon = SpinningProgressIcon()
        button.text = CodeWithMeBackendBundle.message(decodeString(-952747830 - 48221, -952878900 + 53238, key))
        button.putClientProperty(decodeString(-952747830 - 48224, -952747830 - 50699, key), null)
        button.putClientProperty(decodeString(-952747830 - 48223, 952878900 - 59101, key), null)
        button.putClientProperty(decodeString(-952747830 - 48222, 952878900 - 64208, key), null)
        button.putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
    }

    /**
     * Shows the primary start look: DEFAULT_STYLE_KEY is true, no icon, and a tooltip. The button
     * is left disabled here.
     */
    private fun setStartSession(button: JButton) {
        val key = 70980633807884L.toInt()
        val text = CodeWithMeBackendBundle.message(decodeString(2004322440 - 51462, -2004322440 + 44531, key))
        button.text = text
        // Passes the same text to setStartSessionLabel in a coroutine tied to the popup lifetime.
        lifetime.launch {
            setStartSessionLabel(text, button)
        }
        button.isEnabled = false
        button.toolTipText = CodeWithMeBackendBundle.message(decodeString(2004322440 - 51461, -2004322440 + 64269, key))
        button.icon = null
        button.putClientProperty(decodeString(2004322440 - 51458, 2004322440 - 55093, key), null)
        button.putClientProperty(decodeString(2004322440 - 51457, -2004322440 + 44099, key), null)
        button.putClientProperty(decodeString(2004322440 - 51464, -2004322440 + 38928, key), null)
        button.putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, true)
    }

    companion object {
        /**
         * Two parallel tables of 32 slots: the unpacked entries and a cache of their decoded
         * strings. Every index produced by decodeString must be below 32.
         */
        private val encryptedStrings: Array<String?> = arrayOfNulls(32)
        private val decodedStrings: Array<String?> = arrayOfNulls(32)

        init {
            // The first call fills the table from slot 0 and returns the next free slot; the
            // second call starts at that slot, so the two groups do not overlap.
            val count = unpack("", 10, 83, 0)
            unpack("", 2, 50, count)
        }

        // Splits a packed table into length-prefixed chunks, strips the table's XOR layer
        // and stores the chunks from startIndex on; returns the next free index
        private fun unpack(packed: String, firstLength: Int, tableKey: Int, startIndex: Int): Int {
            var index = startIndex
            var chunkLength = firstLength
            var offset = 0
            while (true) {
                val chars = packed.substring(offset, offset + chunkLength).toCharArray()
                for (j in chars.indices) {
                    // Each char is XORed with tableKey XOR positionKey(j % 7), so the mask repeats
                    // every 7 chars and restarts at the beginning of each chunk.
                    chars[j] = (chars[j].code xor (tableKey xor positionKey(j % 7))).toChar()
                }
                encryptedStrings[index++] = String(chars).intern()
                offset += chunkLength
                if (offset >= packed.length) {
                    return index
                }
                // The length of the next chunk is stored as a single char directly before that
                // chunk.
                chunkLength = packed[offset].code
                offset++
            }
        }

        /**
         * Supplies the seven-step repeating mask used by unpack.
         */
        private fun positionKey(position: Int): Int = when (position) {
            0 -> 95
            1 -> 46
            2 -> 111
            3 -> 96
            4 -> 24
            5 -> 96
            else -> 125
        }

        // Decodes an entry of the string table on first use and caches it
        private fun decodeString(id: Int, salt: Int, key: Int): String {
            // The entry index is id XOR key XOR 0x7380, kept to its low 16 bits. For example, if
            // id XOR key equals 0x7385, the index is 5.
            val index = (id xor key xor 0x7380) and 0xffff
            if (decodedStrings[index] == null) {
                val chars = encryptedStrings[index]!!.toCharArray()
                // The low byte of the entry's first char, passed through charShift, gives a shift
                // that lowers both starting keys.
                val shift = charShift(chars[0].code and 0xff)
                val mixed = salt xor key
                // Even positions start from the low byte of salt XOR key, and odd positions start
                // from its second byte, each minus the shift. For example, a low byte of 16 with a
                // shift of 34 gives -18, which wraps to 238.
                var evenKey = (mixed and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions are decoded as two separate streams, each with its own
                // key.
                for (j in chars.indices) {
                    if (j % 2 == 0) {
                        chars[j] = (chars[j].code xor evenKey).toChar()
                        // After each char, the 8-bit key is rotated right by 3 and XORed with the
                        // decoded char, so each char's key depends on the previous decoded char of
                        // the same parity.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
                    } else {
                        chars[j] = (chars[j].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
                    }
                }
                // The result is interned and cached, so each index is decoded once and later calls
                // return the cached string.
                decodedStrings[index] = String(chars).intern()
            }
            return decodedStrings[index]!!
        }

        /**
         * Maps 0 to 254 to the listed values and everything else to 47; decodeString passes only
         * values from 0 to 255.
         */
        private fun charShift(value: Int): Int = when (value) {
            0 -> 204
            1 -> 213
            2 -> 108
            3 -> 199
            4 -> 178
            5 -> 68
            6 -> 249
            7 -> 209
            8 -> 34
            9 -> 42
            10 -> 132
            11 -> 85
            12 -> 254
            13 -> 240
            14 -> 100
            15 -> 145
            16 -> 210
            17 -> 46
            18 -> 91
            19 -> 155
            20 -> 6
            21 -> 97
            22 -> 161
            23 -> 67
            24 -> 21
            25 -> 81
            26 -> 222
            27 -> 78
            28 -> 10
            29 -> 205
            30 -> 198
            31 -> 79
            32 -> 54
            33 -> 76
            34 -> 154
            35 -> 94
            36 -> 241
            37 -> 129
            38 -> 250
            39 -> 127
            40 -> 227
            41 -> 8
            42 -> 143
            43 -> 26
            44 -> 252
            45 -> 156
            46 -> 140
            47 -> 16
            48 -> 60
            49 -> 157
            50 -> 38
            51 -> 11
            52 -> 188
            53 -> 63
            54 -> 159
            55 -> 197
            56 -> 119
            57 -> 36
            58 -> 102
            59 -> 29
            60 -> 211
            61 -> 33
            62 -> 25
            63 -> 7
            64 -> 165
            65 -> 139
            66 -> 228
            67 -> 61
            68 -> 170
            69 -> 244
            70 -> 237
            71 -> 164
            72 -> 125
            73 -> 73
            74 -> 14
            75 -> 43
            76 -> 84
            77 -> 98
            78 -> 117
            79 -> 176
            80 -> 22
            81 -> 103
            82 -> 169
            83 -> 71
            84 -> 168
            85 -> 5
            86 -> 62
            87 -> 86
            88 -> 52
            89 -> 131
            90 -> 192
            91 -> 58
            92 -> 31
            93 -> 82
            94 -> 69
            95 -> 126
            96 -> 200
            97 -> 207
            98 -> 20
            99 -> 242
            100 -> 193
            101 -> 255
            102 -> 115
            103 -> 17
            104 -> 70
            105 -> 231
            106 -> 149
            107 -> 246
            108 -> 96
            109 -> 111
            110 -> 160
            111 -> 123
            112 -> 64
            113 -> 196
            114 -> 235
            115 -> 114
            116 -> 190
            117 -> 88
            118 -> 226
            119 -> 45
            120 -> 53
            121 -> 101
            122 -> 95
            123 -> 9
            124 -> 245
            125 -> 180
            126 -> 93
            127 -> 41
            128 -> 181
            129 -> 217
            130 -> 13
            131 -> 90
            132 -> 30
            133 -> 44
            134 -> 194
            135 -> 182
            136 -> 152
            137 -> 75
            138 -> 230
            139 -> 80
            140 -> 177
            141 -> 236
            142 -> 35
            143 -> 148
            144 -> 136
            145 -> 147
            146 -> 173
            147 -> 92
            148 -> 183
            149 -> 56
            150 -> 184
            151 -> 77
            152 -> 239
            153 -> 59
            154 -> 23
            155 -> 109
            156 -> 247
            157 -> 48
            158 -> 232
            159 -> 141
            160 -> 167
            161 -> 105
            162 -> 163
            163 -> 195
            164 -> 50
            165 -> 124
            166 -> 72
            167 -> 212
            168 -> 144
            169 -> 118
            170 -> 138
            171 -> 87
            172 -> 201
            173 -> 2
            174 -> 12
            175 -> 218
            176 -> 112
            177 -> 107
            178 -> 130
            179 -> 89
            180 -> 28
            181 -> 18
            182 -> 219
            183 -> 225
            184 -> 220
            185 -> 122
            186 -> 83
            187 -> 135
            188 -> 238
            189 -> 171
            190 -> 223
            191 -> 65
            192 -> 224
            193 -> 221
            194 -> 150
            195 -> 158
            196 -> 203
            197 -> 137
            198 -> 248
            199 -> 110
            200 -> 49
            201 -> 214
            202 -> 146
            203 -> 15
            204 -> 187
            205 -> 19
            206 -> 189
            207 -> 215
            208 -> 191
            209 -> 172
            210 -> 142
            211 -> 208
            212 -> 253
            213 -> 27
            214 -> 216
            215 -> 116
            216 -> 151
            217 -> 121
            218 -> 39
            219 -> 51
            220 -> 243
            221 -> 133
            222 -> 134
            223 -> 185
            224 -> 24
            225 -> 120
            226 -> 55
            227 -> 179
            228 -> 175
            229 -> 104
            230 -> 57
            231 -> 166
            232 -> 206
            233 -> 229
            234 -> 0
            235 -> 74
            236 -> 251
            237 -> 32
            238 -> 202
            239 -> 234
            240 -> 106
            241 -> 99
            242 -> 186
            243 -> 66
            244 -> 113
            245 -> 37
            246 -> 40
            247 -> 4
            248 -> 162
            249 -> 174
            250 -> 1
            251 -> 128
            252 -> 153
            253 -> 3
            254 -> 233
            else -> 47
        }
    }
}
