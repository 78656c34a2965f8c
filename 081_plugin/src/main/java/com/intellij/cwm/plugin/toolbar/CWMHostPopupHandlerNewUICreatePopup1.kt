/*
 * Builds the host-side popup for a Code With Me session: a permissions combo box with a start or
 * copy-link button, a red button that ends the session, and a bottom area that shows either the
 * connected users or an information panel. The base popup supplies the shared state used here:
 * lifetime, userManager, sessionEnabledProperty and myUserList. The button moves through four
 * looks (start, starting, link copied, copy link). Clicks, join-link callbacks and session changes
 * trigger those moves. Every user-visible text and client property key comes from decryptString,
 * which reads a companion-object table filled once when the class loads.
 */
package com.intellij.cwm.plugin.toolbar

import com.intellij.codeWithMe.ClientId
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
import com.intellij.cwm.plugin.options.LobbyServerConfiguration
import com.intellij.cwm.plugin.permissions.CwmSharedPermissionManager
import com.intellij.icons.AllIcons
import com.intellij.ide.BrowserUtil
import com.intellij.ide.ui.laf.darcula.ui.DarculaButtonUI
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientSessionsManager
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
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The event and project are kept for the whole popup, because the combo box, the join-link manager
 * and the permission manager are all looked up through them after construction.
 */
class CWMHostPopupHandlerNewUICreatePopup1(private val event: AnActionEvent, private val project: Project) :
    CWMNewStartSessionPopup(event) {

    /**
     * Subscribes to permission changes before the popup opens and only then defers to the base
     * class. The listener is bound to the popup lifetime, so it stops when the popup is disposed.
     * It repaints the user list so each row picks up the new permission icon from getUserState.
     */
    override fun beforeShow(): Boolean {
        val permissionManager = CwmSharedPermissionManager.getInstance(project)
        permissionManager.addListener(lifetime, object : SharedPermissionManagerListener {
            override fun permissionsChanged() {
                myUserList.repaint()
            }
        })
        return super.beforeShow()
    }

    /**
     * The first row holds the permissions combo box and the start/link button. The second holds
     * the terminate button. The third holds a separator that is shown only while
     * sessionEnabledProperty is true. The same combo box instance is handed to the button, so
     * starting a session can disable it and re-enable it later.
     */
    override fun createMiddlePane(): JComponent {
        val permissionsCombobox = CWMHostPopupHandlerNewUI.createPermissionsCombobox(event, project)
        return panel {
            row {
                cell(permissionsCombobox)
                    .align(AlignX.LEFT)
                    .customize(UnscaledGaps(top = 6, left = 20, bottom = 6, right = 12))
                    .applyToComponent { isOpaque = false }
                createStartLinkButton(permissionsCombobox)
                    .customize(UnscaledGaps(top = 6, left = 0, bottom = 6, right = 20))
            }
            row {
                createRedButton(
                    CodeWithMeBackendBundle.message(
                        decryptString(-389817468, 389831639, 48902887464499L.toInt())
                    )
                ) {
                    ShutdownCodeWithMeAction.terminateSession(project)
                }.customize(UnscaledGaps(top = 6, left = 20, bottom = 6, right = 20))
            }

            row {
                cell(CWMNewStartSessionPopup.createSeparator(ListSeparator(), false))
                    .align(Align.FILL)
                    .customize(UnscaledGaps(top = 4, left = 0, bottom = 0, right = 0))
                    .visibleIf(sessionEnabledProperty)
            }
        }.withMinimumWidth(280).apply {
            isOpaque = false
            // When the lobby server configuration reports a token, the handler's token is reset to
            // an empty string each time this pane is built.
            if (LobbyServerConfiguration.token() != null) {
                CWMHostPopupHandlerNewUI.setToken("")
            }
        }
    }

    /**
     * Returns the company name from the application-level enterprise configuration service. When
     * both the handler token and the service are null, it throws a RuntimeException whose message
     * includes the service class name, its class loader and the current ClientId, to help trace
     * which client asked for it.
     */
    override fun getCompanyName(): String {
        val seed = 114983217963023L.toInt()
        val token = CWMHostPopupHandlerNewUI.token()
        val serviceClass = CodeWithMeEnterpriseConfiguration::class.java
        val configuration = ApplicationManager.getApplication().getService(serviceClass)
        if (token == null && configuration == null) {
            throw RuntimeException(
                decryptString(1646470570, -1646476611, seed) + serviceClass.name +
                        decryptString(1646470569, -1646490981, seed) + serviceClass.classLoader +
                        decryptString(1646470568, -1646485400, seed) + ClientId.currentOrNull + ")"
            )
        }
        return configuration!!.companyName
    }

    /**
     * Returns one Wrapper and swaps its content each time sessionEnabled changes, so the popup
     * layout does not need rebuilding. While a session is on, the user list is shown. While it is
     * off, an information panel is built, with the user list put in its place when a token exists.
     * After each swap the popup is repacked, but only when it is visible or a token is set.
     */
    override fun createBottomPane(): JComponent {
        val wrapper = Wrapper()
        userManager.sessionEnabled.advise(lifetime) { enabled ->
            val token = CWMHostPopupHandlerNewUI.token()
            if (!enabled) {
                wrapper.setContent(panel {
                    row {
                        val seed = 126167906811977L.toInt()
                        val rowToken = CWMHostPopupHandlerNewUI.token()
                        val settingsClass = CodeWithMeSystemSettings::class.java
                        val settings = ApplicationManager.getApplication().getService(settingsClass)
                        // The enabled flag comes from the system settings service. With no token
                        // and no service, the same style of RuntimeException as in getCompanyName
                        // is thrown. Otherwise the current value of isCodeWithMeEnabled picks
                        // between two info messages, each wrapped at 30 columns.
                        val codeWithMeEnabled: Any? = if (rowToken != null) {
                            settings
                        } else {
                            if (settings == null) {
                                throw RuntimeException(
                                    decryptString(1052444155, -1052444418, seed) + settingsClass.name +
                                            decryptString(1052444154, -1052464140, seed) + settingsClass.classLoader +
                                            decryptString(1052444149, -1052445029, seed) + ClientId.currentOrNull + ")"
                                )
                            }
                            settings.isCodeWithMeEnabled().value
                        }
                        text(
                            if (codeWithMeEnabled as Boolean) {
                                CodeWithMeBackendBundle.message(decryptString(1052444148, -1052454982, seed))
                            } else {
                                CodeWithMeBackendBundle.message(decryptString(1052444151, -1052463623, seed))
                            }, 30
                        ).applyToComponent { foreground = UIUtil.getLabelInfoForeground() }
                            .customize(UnscaledGaps(top = 4, left = 20, bottom = 0, right = 20))

                    }
                    row {
                        val seed = 72747720219215L.toInt()
                        // The link label opens, in the system browser, an address taken from the
                        // common bundle. Its icon is the external-link arrow, and
                        // horizontalTextPosition 2 is SwingConstants.LEFT, which places the text
                        // before that icon.
                        val link =
                            LinkLabel<Unit>(
                                CodeWithMeCommonBundle.message(decryptString(435822583, -435845316, seed)),
                                AllIcons.Ide.External_link_arrow
                            ) { _, _ ->
                                BrowserUtil.browse(
                                    CodeWithMeCommonBundle.message(
                                        decryptString(-1511904742, 1511906339, 127970062479269L.toInt())
                                    )
                                )
                            }.apply { horizontalTextPosition = 2 }
                        cell(link)
                            .customize(UnscaledGaps(top = 6, left = 20, bottom = 8, right = 20))
                    }
                }.apply {
                    isOpaque = false
                })
                if (token != null) {
                    wrapper.setContent(myUserList)
                }
            } else {
                wrapper.setContent(myUserList)
            }
            if (token != null || isVisible) {
                pack(true, true)
            }
        }
        return wrapper
    }

    /**
     * Keeps the text from the base implementation but replaces the icon with the one for the
     * user's permission mode. The client session is resolved from the user's ClientId, and that
     * session must exist, because a null is dereferenced with !!.
     */
    override fun getUserState(action: RdUserActionGroup): Pair<String?, Icon?> {
        val permissionManager = CwmSharedPermissionManager.getInstance(project)
        val clientSession = ClientSessionsManager.getProjectSession(project, action.user.getClientId())
        val clientPermissionModel =
            permissionManager.getClientPermissionModel(clientSession!!)
        val permissionsMode = CWMHostPopupHandlerNewUI.toMode(clientPermissionModel)
        return super.getUserState(action).first to permissionsMode.icon
    }

    /**
     * The click and the initial look follow the same rule. With no token and a session already
     * enabled, the button copies the existing join link. Otherwise it starts a session.
     */
    private fun Row.createStartLinkButton(combobox: ComboBox<Any>): Cell<JButton> {
        return button("") {
            val token = CWMHostPopupHandlerNewUI.token()
            val button = it.source as JButton
            if (token == null && userManager.sessionEnabled.value) {
                CopyJoinLinkAction.copyLink(project)
                showLinkCopiedAnimation(button)
            } else {
                startSession(button, combobox)
            }
        }.applyToComponent {
            if (CWMHostPopupHandlerNewUI.token() == null && userManager.sessionEnabled.value) {
                setCopyLink(this)
            } else {
                setStartSession(this)
            }
            // Once the session turns off, the button goes back to the start look. Turning the
            // session on changes nothing here, because the link-copied animation switches the look
            // after a successful start.
            sessionEnabledProperty.afterChange {
                if (!it) {
                    setStartSession(this)
                }
            }
            isFocusable = false
        }.align(AlignX.FILL)
    }

    /**
     * The combo box stays disabled from the click until the join-link callback runs, so
     * permissions cannot change while the link is being created. The button shows the spinning
     * starting state for the same span.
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
     * Shows the link-copied look at once. With no token, it switches back to the copy-link look
     * after 800 ms on the EDT. The coroutine belongs to the popup lifetime, so closing the popup
     * cancels the pending switch.
     */
    private fun showLinkCopiedAnimation(button: JButton) {
        setLinkCopied(button)
        lifetime.launch(Dispatchers.EDT) {
            if (CWMHostPopupHandlerNewUI.token() == null) {
                delay(800.toDuration(DurationUnit.MILLISECONDS))
                setCopyLink(button)
            }
        }
    }

    /**
     * The three client properties get the green background twice and the green foreground once.
     * The default-style flag is cleared, so those colours are not replaced by the default button
     * style.
     */
    private fun setLinkCopied(button: JButton) {
        val seed = 62175907162127L.toInt()
        button.isEnabled = true
        button.icon = null
        button.text = CodeWithMeBackendBundle.message(decryptString(-1960596050, 1960591712, seed))
        button.putClientProperty(decryptString(-1960596051, 1960595138, seed), CWMHostPopupHandlerNewUI.GREEN_BUTTON_BG)
        button.putClientProperty(decryptString(-1960596052, 1960606124, seed), CWMHostPopupHandlerNewUI.GREEN_BUTTON_BG)
        button.putClientProperty(decryptString(-1960596061, -1960583962, seed), CWMHostPopupHandlerNewUI.GREEN_BUTTON_FG)
        button.putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
    }

    /**
     * Restores the invite icon and label and clears the three colour properties and the
     * default-style flag, so no green from the link-copied look remains.
     */
    private fun setCopyLink(button: JButton) {
        val seed = 81916182964626L.toInt()
        button.isEnabled = true
        button.icon = AllIcons.CodeWithMe.CwmInvite
        button.text = CodeWithMeBackendBundle.message(decryptString(1728261183, -1728265745, seed))
        button.putClientProperty(decryptString(1728261180, -1728279544, seed), null)
        button.putClientProperty(decryptString(1728261181, 1728278915, seed), null)
        button.putClientProperty(decryptString(1728261178, 1728266693, seed), null)
        button.putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
    }

    /**
     * Disables the button and shows a spinning progress icon while the join link is created. The
     * startSession callback replaces this look through showLinkCopiedAnimation.
     */
    private fun setSessionStarting(button: JButton) {
        val seed = 101535666109537L.toInt()
        button.isEnabled = false
        button.icon = SpinningProgressIcon()
        button.text = CodeWithMeBackendBundle.message(decryptString(1655765448, -1655748919, seed))
        button.putClientProperty(decryptString(1655765455, -1655744005, seed), null)
        button.putClientProperty(decryptString(1655765454, 1655743600, seed), null)
        button.putClientProperty(decryptString(1655765449, 1655739446, seed), null)
        button.putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
    }

    /**
     * Shows the start label at once but keeps the button disabled, with a tooltip, until a later
     * EDT turn. Of the four looks, only this one uses the default button style.
     */
    private fun setStartSession(button: JButton) {
        val seed = 115763328539912L.toInt()
        val startString = CodeWithMeBackendBundle.message(decryptString(-1074997086, -1074993378, seed))
        button.text = startString
        // The check compares against the label set just above. If another setter changes the text
        // before this block runs, the button is left as that setter made it and is not enabled
        // here. When this method runs on the EDT, the block can only run after the rest of the
        // method has disabled the button.
        lifetime.launch {
            // Enables the button on the EDT while it still shows the start label
            withContext(Dispatchers.EDT) {
                if (button.text == startString) {
                    button.isEnabled = true
                    button.toolTipText = null
                }
            }
        }
        button.isEnabled = false
        button.toolTipText = CodeWithMeBackendBundle.message(decryptString(-1074997085, 1075001802, seed))
        button.icon = null
        button.putClientProperty(decryptString(-1074997082, 1075017874, seed), null)
        button.putClientProperty(decryptString(-1074997081, -1075018471, seed), null)
        button.putClientProperty(decryptString(-1074997088, -1075006113, seed), null)
        button.putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, true)
    }

    companion object {
        // Per-position masks applied while unpacking the string table
        private val CHUNK_MASKS = intArrayOf(30, 52, 25, 67, 127, 27, 59)

        // Maps the first character of an encoded entry to its key offset
        private val KEY_OFFSETS = intArrayOf(
            202, 22, 111, 103, 127, 167, 151, 195, 102, 155,
            139, 177, 57, 109, 97, 10, 165, 32, 184, 187,
            251, 52, 168, 83, 150, 206, 116, 120, 253, 29,
            204, 148, 114, 15, 112, 58, 136, 128, 110, 132,
            76, 56, 246, 8, 35, 190, 228, 241, 230, 164,
            54, 209, 122, 49, 154, 63, 20, 82, 53, 244,
            81, 160, 153, 72, 252, 77, 194, 92, 96, 51,
            39, 172, 84, 18, 176, 159, 163, 216, 174, 93,
            7, 11, 193, 248, 30, 66, 171, 218, 118, 243,
            74, 255, 200, 182, 106, 104, 33, 166, 34, 129,
            237, 126, 40, 138, 141, 227, 21, 199, 234, 130,
            140, 161, 212, 232, 245, 90, 5, 211, 134, 24,
            12, 170, 250, 100, 147, 73, 98, 75, 254, 80,
            70, 38, 222, 26, 180, 64, 55, 107, 14, 61,
            217, 231, 197, 185, 25, 175, 219, 23, 242, 50,
            198, 89, 249, 78, 105, 133, 87, 19, 125, 67,
            236, 71, 229, 117, 181, 162, 0, 240, 113, 45,
            152, 27, 44, 46, 235, 28, 214, 183, 42, 4,
            85, 135, 178, 224, 221, 189, 60, 48, 37, 247,
            65, 131, 16, 119, 41, 101, 145, 88, 223, 201,
            47, 62, 186, 158, 208, 91, 196, 124, 31, 144,
            210, 238, 142, 115, 156, 233, 59, 203, 215, 213,
            17, 94, 108, 169, 173, 86, 9, 207, 6, 220,
            1, 2, 205, 191, 149, 69, 95, 13, 3, 143,
            79, 192, 188, 225, 157, 137, 123, 179, 239, 43,
            146, 121, 99, 68, 226, 36
        )

        /**
         * Both arrays have 32 slots, so any slot index computed in decryptString must fall in the
         * range 0 to 31. The second array caches decoded values so each slot is decoded at most
         * once.
         */
        private val encryptedStrings = arrayOfNulls<String>(32)
        private val decryptedStrings = arrayOfNulls<String>(32)

        /**
         * The table is filled in two runs. The second run starts at the slot count returned by the
         * first, so the two runs never overwrite each other's slots.
         */
        init {
            val count = unpackStrings("", 10, 102, 0)
            unpackStrings("", 2, 61, count)
        }

        // Splits a packed blob into length-prefixed entries and stores them, returning the next free slot
        private fun unpackStrings(packed: String, firstLength: Int, xorKey: Int, start: Int): Int {
            // Entries are laid out as one leading length, given by firstLength, followed by
            // entries that each have a one-character length prefix. Tracing firstLength 3:
            // position goes from -1 to 0, characters 0 to 2 are read, and position moves to 3. The
            // character at 3 gives the next length, and the next entry starts at 4. The method
            // returns as soon as position reaches the end of the blob.
            var count = start
            var length = firstLength
            var position = -1
            while (true) {
                position++
                val chars = packed.substring(position, position + length).toCharArray()
                var index = 0
                do {
                    // Each character is XORed with xorKey combined with one of seven masks, chosen
                    // by the character's index within its entry modulo 7.
                    chars[index] = (chars[index].code xor (xorKey xor CHUNK_MASKS[index % 7])).toChar()
                    index++
                } while (index < chars.size)
                encryptedStrings[count++] = String(chars).intern()
                position += length
                if (position >= packed.length) {
                    return count
                }
                length = packed[position].code
            }
        }

        private fun decryptString(slotKey: Int, cipherKey: Int, methodKey: Int): String {
            // The slot is the low 16 bits of the two keys XORed with a fixed constant. Because the
            // result must index a 32-slot array, each call site passes a key pair that lands in
            // that range.
            val slot = (slotKey xor methodKey xor 0xffff85a4.toInt()) and 0xffff
            if (decryptedStrings[slot] == null) {
                val chars = encryptedStrings[slot]!!.toCharArray()
                // The first character of the stored entry picks an offset from the 256-entry table
                // through its low byte. That offset is subtracted from both starting keys.
                val offset = KEY_OFFSETS[chars[0].code and 0xff]
                val mixedKey = cipherKey xor methodKey
                // The even key uses the low byte of cipherKey XOR methodKey, and the odd key uses
                // the next byte. Each result is wrapped into 0 to 255. For example, a byte of 5
                // with an offset of 20 gives -15, which becomes 241.
                var evenKey = (mixedKey and 0xff) - offset
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixedKey and 0xffff) ushr 8) - offset
                if (oddKey < 0) {
                    oddKey += 256
                }
                for (index in chars.indices) {
                    if (index % 2 == 0) {
                        chars[index] = (chars[index].code xor evenKey).toChar()
                        // After each character is decoded, its key is rotated right by three bits
                        // within a byte and then XORed with the decoded character. For example, a
                        // key of 10 (00001010) rotates to 65 (01000001). Each position therefore
                        // depends on every earlier character decoded at the same parity.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[index].code) and 0xff
                    } else {
                        chars[index] = (chars[index].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[index].code) and 0xff
                    }
                }
                // The decoded value is interned and cached, so later calls with the same slot
                // return the cached string without decoding again.
                decryptedStrings[slot] = String(chars).intern()
            }
            return decryptedStrings[slot]!!
        }
    }
}
