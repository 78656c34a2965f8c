/*
 * Builds the host-side Code With Me popup: a middle pane with a permission combo box, a
 * start/copy-link button and a terminate button, and a bottom pane that shows either session
 * status and an external link or the connected user list. The start/copy-link button is driven by
 * a small set of state setters that rewrite its text, icon, enabled flag and color client
 * properties. These setters are switched by clicks, by the join-link callback, by an 800 ms timer
 * and by changes to the session-enabled property. All displayed texts and property keys are
 * fetched through a companion string table that is decoded lazily and cached per slot.
 */
package com.intellij.cwm.plugin.toolbar

import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.cwm.plugin.common.toolbar.CWMNewStartSessionPopup
import com.intellij.cwm.plugin.common.toolbar.RdUserActionGroup
import com.intellij.cwm.plugin.common.users.getClientId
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
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import com.intellij.util.ui.UIUtil
import com.jetbrains.rd.util.threading.coroutines.launch
import com.jetbrains.rdserver.permissions.SharedPermissionManagerListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.SwingConstants
import kotlin.time.Duration.Companion.milliseconds

/**
 * Extends the shared start-session popup and supplies host-specific panes; every listener and
 * coroutine it starts is bound to the popup's `lifetime`, so they stop when the popup is disposed.
 */
internal class CWMHostPopup(private val event: AnActionEvent, private val project: Project) : CWMNewStartSessionPopup(event) {

    /**
     * The listener repaints the user list because each row's icon is computed from the permission
     * model in `getUserState`, so a permission change would otherwise leave stale icons on screen.
     */
    override fun beforeShow(): Boolean {
        CwmSharedPermissionManager.getInstance(project)
            .addListener(lifetime, object : SharedPermissionManagerListener {
                override fun permissionsChanged() {
                    myUserList.repaint()
                }
            })

        return super.beforeShow()
    }

    override fun createMiddlePane(): JComponent {
        // The combo box is created once here and handed to `buildMiddlePane`, so the start button
        // can disable and re-enable that same instance while a session is being started.
        val permissionCombobox = CWMHostPopupHandlerNewUI.createPermissionsCombobox(event, project)

        return panel {
            buildMiddlePane(permissionCombobox, project, this)
        }.withMinimumWidth(280).apply {
            isOpaque = false
        }
    }

    override fun getCompanyName(): String {
        return service<CodeWithMeEnterpriseConfiguration>().companyName
    }

    override fun createBottomPane(): JComponent {
        // The wrapper stays fixed in the layout while its content is swapped by `updateBottomPane`
        // each time the session-enabled value changes.
        val wrapper = Wrapper()
        getUserManager().sessionEnabled.advise(lifetime) {
            updateBottomPane(wrapper, it)
        }

        return wrapper
    }

    override fun getUserState(action: RdUserActionGroup): Pair<String, Icon> {
        val permissionManager = CwmSharedPermissionManager.getInstance(project)
        // The `!!` throws if the project has no client session for this user's client id, so this
        // must only be called for users who are still connected.
        val projectSession = ClientSessionsManager.getProjectSession(project, action.user.clientId)!!
        val permissionModel = permissionManager.getClientPermissionModel(projectSession)

        // The text is kept from the superclass and only the icon is replaced by the icon of the
        // user's current permission mode.
        return super.getUserState(action).first to CWMHostPopupHandlerNewUI.toMode(permissionModel).icon
    }
    /**
     * Lays out three rows: combo box beside the start/copy-link button, a red button that
     * terminates the session through `ShutdownCodeWithMeAction`, and a separator that is visible
     * only while `sessionEnabledProperty` is true.
     */
    private fun Panel.buildMiddlePane(
        permissionCombo: ComboBox<Any>,
        project: Project,
        panel: Panel
    ) {
        panel.row {
            cell(permissionCombo)
                .align(AlignX.LEFT)
                .customize(UnscaledGaps(6, 20, 6, 12))
                .applyToComponent { isOpaque = false }

            createStartLinkButton(permissionCombo)
                .customize(UnscaledGaps(top = 6, bottom = 6, right = 20))

        }

        panel.row {
            createRedButton(
                this@row,
                CodeWithMeBackendBundle.message(decryptString(1322496300 - 25914, -1322496300 + 17848, 79960728615245L.toInt()))
            ) {
                ShutdownCodeWithMeAction.terminateSession(project)
            }.customize(
                UnscaledGaps(6, 20, 6, 20)
            )
        }

        panel.row {
            cell(createSeparator(ListSeparator(), false))
                .align(Align.FILL)
                .customize(UnscaledGaps(top = 4, bottom = 0))
                .visibleIf(sessionEnabledProperty)
        }
    }

    /**
     * The click handler reads the session state at click time: with a session running it copies
     * the join link and flashes the copied state, otherwise it starts a session.
     */
    private fun Row.createStartLinkButton(
        combobox: ComboBox<Any>
    ): Cell<JButton> {
        // Copies the class property into a local so the click lambda captures this value.
        val project = project

        return button("") {
            val button = it.source as JButton

            if (getUserManager().sessionEnabled.value) {
                CopyJoinLinkAction.copyLink(project)
                showLinkCopiedAnimation(button)
            } else {
                startSession(button, combobox)
            }
        }.applyToComponent {
            // The initial look matches the state at creation; afterwards the listener below only
            // switches back to the start look when a session ends, and the copy-link look arrives
            // later through the 800 ms timer in `showLinkCopiedAnimation`.
            if (getUserManager().sessionEnabled.value) {
                setCopyLink(this)
            } else {
                setStartSession(this)
            }

            sessionEnabledProperty.afterChange { sessionEnabled ->
                if (!sessionEnabled) {
                    setStartSession(this)
                }
            }

            isFocusable = false
        }.align(AlignX.FILL)
    }

    /**
     * The combo box stays disabled from here until `createJoinLink` invokes its callback, so the
     * permission mode cannot change while the link is being created.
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
     * Shows the copied look and, 800 ms later on the EDT, the copy-link look; the coroutine
     * belongs to the popup lifetime, so closing the popup first cancels the switch back.
     */
    private fun showLinkCopiedAnimation(button: JButton) {
        setLinkCopied(button)
        lifetime.launch(Dispatchers.EDT) {
            delay(800.milliseconds)
            setCopyLink(button)
        }
    }

    private fun setLinkCopied(button: JButton) {
        // `toInt()` keeps only the low 32 bits of the long literal; the resulting seed is combined
        // with each salt pair in `decryptString` to select and decode a table entry.
        val seed = 138895783538806L.toInt()
        button.isEnabled = true
        button.icon = null
        button.text = CodeWithMeBackendBundle.message(decryptString(836095530 + 62638, 836095530 + 52530, seed))
        // Three client properties set the button's green background and green foreground colors;
        // `setCopyLink`, `setSessionStarting` and `setStartSession` clear the same keys again.
        button.putClientProperty(decryptString(836095530 + 62641, -836095530 - 63851, seed), CWMHostPopupHandlerNewUI.GREEN_BUTTON_BG)
        button.putClientProperty(decryptString(836095530 + 62640, -836226600 + 53038, seed), CWMHostPopupHandlerNewUI.GREEN_BUTTON_BG)
        button.putClientProperty(decryptString(836095530 + 62635, -836226600 + 55892, seed), CWMHostPopupHandlerNewUI.GREEN_BUTTON_FG)
        // Clearing the default-style key keeps the default-button look from overriding the green
        // colors.
        button.putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
    }

    private fun setCopyLink(button: JButton) {
        val seed = 10232838395610L.toInt()
        button.isEnabled = true
        button.icon = AllIcons.CodeWithMe.CwmInvite
        button.text = CodeWithMeBackendBundle.message(decryptString(-2068677810 + 26922, 2068677810 - 18189, seed))
        button.putClientProperty(decryptString(-2068677810 + 26925, 2068677810 - 33062, seed), null)
        button.putClientProperty(decryptString(-2068677810 + 26924, -2068677810 + 8464, seed), null)
        button.putClientProperty(decryptString(-2068677810 + 26927, -2068677810 + 3329, seed), null)
        button.putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
    }

    /**
     * The button stays disabled with a spinning icon until the join-link callback calls
     * `showLinkCopiedAnimation`.
     */
    private fun setSessionStarting(button: JButton) {
        val seed = 63486373041476L.toInt()
        button.isEnabled = false
        button.icon = SpinningProgressIcon()
        button.text = CodeWithMeBackendBundle.message(decryptString(-1833538230 + 31384, -1833538230 + 28964, seed))
        button.putClientProperty(decryptString(-1833538230 + 31387, 1833538230 - 37540, seed), null)
        button.putClientProperty(decryptString(-1833538230 + 31386, -1833538230 + 12918, seed), null)
        button.putClientProperty(decryptString(-1833538230 + 31385, -1833538230 + 7815, seed), null)
        button.putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
    }

    private fun setStartSession(button: JButton) {
        val seed = 62750526910886L.toInt()
        // The text is assigned first because the coroutine below compares the button's text with
        // this value before it enables the button.
        val startMeetingText = CodeWithMeBackendBundle.message(decryptString(1054720290 + 481, -1054720290 - 15007, seed))
        button.text = startMeetingText

        // The button is disabled with a tooltip right away and re-enabled only when this coroutine
        // runs on the EDT; if another setter has replaced the text by then, the button is left as
        // that setter configured it.
        lifetime.launch {
            withContext(Dispatchers.EDT) {
                if (button.text == startMeetingText) {
                    button.isEnabled = true
                    button.toolTipText = null
                }
            }
        }

        button.isEnabled = false
        button.toolTipText = CodeWithMeBackendBundle.message(decryptString(1054720290 + 480, 1054720290 + 9022, seed))
        button.icon = null
        button.putClientProperty(decryptString(1054720290 + 485, -1054720290 - 6638, seed), null)
        button.putClientProperty(decryptString(1054720290 + 484, 1054720290 - 1536, seed), null)
        button.putClientProperty(decryptString(1054720290 + 479, 1054720290 - 4591, seed), null)
        // Unlike the other setters, this one marks the button with the default style, so the start
        // action looks like the primary button.
        button.putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, true)
    }

    /**
     * Without a session the wrapper holds the status and link rows; with a session it holds the
     * user list. The popup is repacked only while visible, because its size changes with the
     * content.
     */
    private fun updateBottomPane(wrapper: Wrapper, sessionEnabled: Boolean) {
        wrapper.setContent(
            if (sessionEnabled.not()) {
                panel {
                    buildBottomRows(this)
                }.apply {
                    isOpaque = false
                }
            } else {
                myUserList
            }
        )

        if (isVisible) {
            pack(true, true)
        }
    }

    private fun buildBottomRows(
        panel: Panel,
    ) {
        panel.row {
            buildStatusRow(this)
        }
        panel.row {
            buildLinkRow(this)
        }
    }

    private fun buildStatusRow(row: Row) {
        val seed = 4689019759917L.toInt()
        // The status text depends only on whether Code With Me is enabled in the system settings
        // and is read once, when the bottom rows are built.
        val enabled = service<CodeWithMeSystemSettings>().isCodeWithMeEnabled.value
        val text = if (enabled) {
            CodeWithMeBackendBundle.message(decryptString(-1084604250 + 57081, -1084473180 - 60583, seed))
        } else {
            CodeWithMeBackendBundle.message(decryptString(-1084604250 + 57078, -1084473180 - 55956, seed))
        }

        // The second argument caps the line length, so a long status message wraps instead of
        // widening the popup.
        row.text(text, 30)
            .applyToComponent {
                foreground = UIUtil.getLabelInfoForeground()
            }
            .customize(
                UnscaledGaps(top = 4, left = 20, right = 20)
            )
    }

    /**
     * The label text and the opened URL both come from `CodeWithMeCommonBundle` message keys, and
     * the label puts its text to the left of the external-link arrow icon.
     */
    private fun buildLinkRow(row: Row) {
        val seed = 88134343334495L.toInt()
        row.cell(LinkLabel<Unit>(
            CodeWithMeCommonBundle.message(decryptString(1614389190 + 51490, 1614389190 + 41159, seed)),
            AllIcons.Ide.External_link_arrow
        ) { _, _ ->
            BrowserUtil.browse(
                CodeWithMeCommonBundle.message(decryptString(594271380 + 34416, -594271380 - 29883, 89400338551218L.toInt()))
            )
        }.apply {
            horizontalTextPosition = SwingConstants.LEFT
        }).customize(
            UnscaledGaps(6, 20, 8, 20)
        )
    }

    /**
     * Holds the string table used by every message key and client property key above: `init` fills
     * `encryptedStrings`, and `decryptString` decodes one slot on first use and caches it in
     * `decryptedStrings`.
     */
    private companion object {
        // Per-position XOR keys used when unpacking the string table
        private val UNPACK_XOR_KEYS = intArrayOf(116, 1, 34, 98, 28, 6, 28)

        // Key offsets selected by the first character of an encrypted string
        private val KEY_OFFSETS = intArrayOf(
            86, 38, 182, 165, 246, 236, 113, 200, 112, 215,
            103, 130, 251, 230, 153, 167, 60, 70, 184, 101,
            104, 12, 84, 211, 250, 82, 34, 175, 40, 147,
            47, 45, 247, 72, 194, 94, 162, 221, 254, 11,
            208, 226, 93, 119, 189, 220, 234, 44, 158, 56,
            9, 232, 197, 202, 83, 66, 227, 122, 242, 80,
            1, 213, 129, 170, 204, 210, 166, 180, 253, 196,
            134, 146, 143, 115, 64, 212, 179, 22, 87, 32,
            88, 131, 108, 116, 71, 159, 150, 17, 235, 39,
            10, 102, 136, 79, 36, 154, 42, 160, 92, 76,
            176, 187, 49, 191, 31, 121, 98, 214, 244, 186,
            249, 123, 241, 99, 77, 245, 193, 198, 155, 30,
            171, 106, 203, 89, 2, 73, 185, 54, 90, 229,
            7, 240, 33, 161, 238, 51, 43, 26, 20, 172,
            128, 151, 18, 3, 97, 81, 91, 233, 132, 68,
            110, 169, 177, 157, 24, 133, 174, 65, 25, 107,
            111, 55, 195, 137, 120, 63, 228, 135, 41, 4,
            148, 124, 181, 118, 46, 105, 243, 209, 35, 29,
            144, 109, 140, 85, 59, 199, 156, 201, 223, 252,
            178, 126, 152, 50, 237, 53, 8, 6, 67, 13,
            142, 96, 218, 5, 48, 19, 58, 248, 141, 117,
            138, 207, 255, 28, 15, 62, 145, 127, 216, 14,
            21, 74, 149, 168, 61, 183, 188, 219, 173, 125,
            16, 0, 164, 231, 139, 224, 23, 217, 78, 205,
            95, 222, 192, 37, 239, 190, 75, 114, 57, 100,
            27, 163, 206, 52, 225, 69
        )

        /**
         * Both arrays have 32 slots, so every index computed in `decryptString` and every count
         * reached by `unpackStrings` must stay below 32.
         */
        private val encryptedStrings: Array<String?> = arrayOfNulls(32)
        private val decryptedStrings: Array<String?> = arrayOfNulls(32)

        init {
            val count = unpackStrings("", 10, 47, 0)
            // The second call starts at the count returned by the first, so its segments are
            // stored after the first batch instead of overwriting it.
            unpackStrings("", 2, 70, count)
        }

        // Splits a packed string into length-prefixed segments and stores each one, XOR-unmasked, from index start on
        private fun unpackStrings(packed: String, firstLength: Int, key: Int, start: Int): Int {
            // `position` starts at -1 because each pass first steps over the one-character length
            // prefix; the first segment has no prefix and takes its length from `firstLength`.
            var count = start
            var position = -1
            var length = firstLength
            while (true) {
                position++
                val chars = packed.substring(position, position + length).toCharArray()
                for (i in chars.indices) {
                    // The mask per character is `key` XOR the entry at position `i % 7`, so the
                    // seven-entry table repeats every seven characters.
                    chars[i] = (chars[i].code xor (key xor UNPACK_XOR_KEYS[i % 7])).toChar()
                }
                encryptedStrings[count++] = String(chars).intern()
                position += length
                if (position >= packed.length) {
                    return count
                }
                // The character right after a segment holds the next segment's length as its char
                // code.
                length = packed[position].code
            }
        }

        // Decrypts and caches the string table entry selected by indexSalt and seed
        private fun decryptString(indexSalt: Int, keySalt: Int, seed: Int): String {
            // Only the low 16 bits of the combined value are kept, and the resulting slot must
            // already be filled by `init`, or the `!!` below throws.
            val index = (indexSalt xor seed xor 0x72ab) and 0xffff
            decryptedStrings[index]?.let { return it }

            val chars = encryptedStrings[index]!!.toCharArray()
            // The first character's low byte selects an offset, which is subtracted from both key
            // bytes, with 256 added back when the result is negative; for example key byte 5 with
            // offset 100 gives -95, which becomes 161.
            val offset = KEY_OFFSETS[chars[0].code and 0xff]
            val key = keySalt xor seed
            var evenKey = (key and 0xff) - offset
            if (evenKey < 0) {
                evenKey += 256
            }
            // The even-position key comes from bits 0–7 of `key`, the odd-position key from bits
            // 8–15.
            var oddKey = ((key and 0xffff) ushr 8) - offset
            if (oddKey < 0) {
                oddKey += 256
            }
            // Even and odd positions use separate running keys. After each character its key is
            // rotated right by 3 within 8 bits and XORed with the decoded character, so each
            // output depends on the previous decoded character at the same parity; for example key
            // 10 rotates to 65, and after decoding 'A' (65) the key becomes 0.
            for (i in chars.indices) {
                if (i % 2 == 0) {
                    chars[i] = (chars[i].code xor evenKey).toChar()
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                } else {
                    chars[i] = (chars[i].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                }
            }
            // The cache is written only after the whole string has been decoded, so later calls
            // with the same index and seed return the stored instance without decoding again.
            val result = String(chars).intern()
            decryptedStrings[index] = result
            return result
        }
    }
}
