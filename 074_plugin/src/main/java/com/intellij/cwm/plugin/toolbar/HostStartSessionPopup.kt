/*
 * Builds the host's popup for starting and running a shared session: a middle pane with a
 * permissions combo box, a start/copy-link button and a red terminate button, and a bottom pane
 * that swaps between an info panel and the user list. The one action button moves through four
 * looks, set by the set* helpers: start, starting (spinner, disabled), link copied, then copy link
 * after a short delay. Listeners and delayed coroutines are bound to the popup's lifetime, so they
 * stop when it closes. Bundle keys and client property keys come from decodeString, whose tables
 * the companion's init unpacks once.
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
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import com.intellij.util.ui.UIUtil
import com.jetbrains.rd.util.threading.coroutines.launch
import com.jetbrains.rdserver.permissions.SharedPermissionManagerListener
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.SwingConstants
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay

class HostStartSessionPopup(private val event: AnActionEvent, private val project: Project) :
    CWMNewStartSessionPopup(event) {
    /**
     * Registers the permissions listener before the popup shows, so that any change repaints the
     * user list and getUserState recomputes each user's mode icon. The listener is bound to
     * lifetime and goes away with the popup; the base beforeShow result still decides whether
     * showing goes ahead.
     */
    override fun beforeShow(): Boolean {
        CwmSharedPermissionManager.getInstance(project).addListener(lifetime, object : SharedPermissionManagerListener {
            override fun permissionsChanged() {
                myUserList.repaint()
            }
        })

        return super.beforeShow()
    }

    override fun createMiddlePane(): JComponent {
        // The combo box is built first because the start button gets it and disables it while a
        // join link is being created.
        val permissionsCombobox = CWMHostPopupHandlerNewUI.createPermissionsCombobox(event, project)
        return panel {
            row {
                cell(permissionsCombobox)
                    .align(AlignX.LEFT)
                    .customize(UnscaledGaps(top = 6, left = 20, bottom = 6, right = 12))
                    .applyToComponent { isOpaque = false }

                // Shares the row with the combo box; createStartLinkButton aligns it to fill the
                // space the combo box leaves.
                createStartLinkButton(this, permissionsCombobox).customize(
                    UnscaledGaps(
                        top = 6,
                        right = 20,
                        bottom = 6
                    )
                )
            }

            row {
                createRedButton(
                    this,
                    CodeWithMeBackendBundle.message(
                        decodeString(1198635150 - 31268, -1198635150 - -25752, 134615961361259L.toInt())
                    )
                ) {
                    // Ends the session for this project when the red button is clicked.
                    ShutdownCodeWithMeAction.terminateSession(project)
                }.customize(
                    UnscaledGaps(
                        top = 6,
                        right = 20,
                        bottom = 6,
                        left = 20
                    )
                )
            }

            row {
                // The separator is shown only while sessionEnabledProperty is true.
                cell(createSeparator(ListSeparator(), false))
                    .align(Align.FILL)
                    .customize(UnscaledGaps(top = 4, bottom = 0))
                    .visibleIf(sessionEnabledProperty)
            }

        }.withMinimumWidth(280).apply { isOpaque = false }
    }

    /**
     * Read from the enterprise configuration service on every call, so it is never cached here.
     */
    override fun getCompanyName(): String = service<CodeWithMeEnterpriseConfiguration>().companyName

    override fun createBottomPane(): JComponent {
        // A single Wrapper is returned, and its content is replaced each time the session-enabled
        // property reports a value, so callers keep one component.
        val panel = Wrapper()
        userManager.getSessionEnabled().advise(lifetime) {
            if (!it) {
                // toInt keeps only the low 32 bits of the Long literal; both decodeString calls in
                // this branch share that seed.
                val seed = 97487960110492L.toInt()
                panel.setContent(panel {
                    row {
                        // The message depends on whether Code With Me is enabled in system
                        // settings, and maxLineLength 30 wraps it into a narrow column.
                        text(
                            if (service<CodeWithMeSystemSettings>().isCodeWithMeEnabled.value) CodeWithMeBackendBundle.message(
                                decodeString(-792449220 - -24923, -792449220 - -34625, seed)
                            ) else
                                CodeWithMeBackendBundle.message(decodeString(-792449220 - -24920, -792449220 - -28551, seed)),
                            maxLineLength = 30
                        ).applyToComponent {
                            // Info foreground dims the text against regular labels.
                            foreground = UIUtil.getLabelInfoForeground()
                        }.customize(UnscaledGaps(top = 4, left = 20, right = 20))
                    }
                    row {
                        // Clicking opens the browser at an address that is itself a bundle
                        // message, so it comes from the same bundle as the link text.
                        val link = LinkLabel<Unit>(
                            CodeWithMeCommonBundle.message(
                                decodeString(-565042770 - -43067, 565042770 - 49450, 54370555997415L.toInt())
                            ),
                            AllIcons.Ide.External_link_arrow
                        ) { _, _ ->
                            BrowserUtil.browse(
                                CodeWithMeCommonBundle.message(
                                    decodeString(-199226400 - 23878, 199226400 + 27420, 106060121656211L.toInt())
                                )
                            )
                        }
                        // Putting the text left of the icon places the external-link arrow after
                        // the words.
                        link.setHorizontalTextPosition(SwingConstants.LEFT)
                        cell(link).customize(UnscaledGaps(top = 6, right = 20, bottom = 8, left = 20))
                    }
                }.apply { isOpaque = false })
            } else {
                // With a session enabled, the user list itself becomes the pane content.
                panel.setContent(myUserList)
            }
            // Repacks so the popup resizes to the swapped content; before the popup is visible no
            // pack happens.
            if (isVisible) {
                this.pack(true, true)
            }
        }

        return panel
    }

    /**
     * Keeps the base class's text but swaps the icon for the user's permission-mode icon. The !!
     * throws if the user's client id has no project session.
     */
    override fun getUserState(action: RdUserActionGroup): Pair<String?, Icon?> {
        val sharedPermissionsManager = CwmSharedPermissionManager.getInstance(project)
        val clientPermissionModel = sharedPermissionsManager.getClientPermissionModel(
            ClientSessionsManager.getProjectSession(
                project,
                action.user.getClientId()
            )!!
        )
        return super.getUserState(action).first to
                CWMHostPopupHandlerNewUI.toMode(clientPermissionModel).icon
    }

    private fun createStartLinkButton(row: Row, permissionCombobox: ComboBox<Any>): Cell<JButton> {
        // The click handler reads the session state at click time, so the same button copies the
        // link while a session runs and starts one otherwise.
        return row.button("") { e ->
            val btn = e.source as JButton
            if (userManager.getSessionEnabled().value) {
                CopyJoinLinkAction.copyLink(project)
                showLinkCopiedAnimation(btn)
            } else {
                startSession(btn, permissionCombobox)
            }
        }.applyToComponent {
            // Sets the initial look from the current session state.
            if (userManager.getSessionEnabled().value) {
                setCopyLink(this)
            } else {
                setStartSession(this)
            }

            // Only the change to false is handled here: when the session ends the button reverts
            // to its start look. Moving to the link-copied look is done by startSession's callback
            // instead.
            sessionEnabledProperty.afterChange {
                if (it) return@afterChange

                setStartSession(this)
            }

            isFocusable = false
        }.align(AlignX.FILL)
    }

    /**
     * Disables the combo box first so permissions cannot change while the link is being created;
     * the createJoinLink callback is the only place here that enables it again.
     */
    private fun startSession(btn: JButton, permissionsCombobox: ComboBox<Any>) {
        permissionsCombobox.isEnabled = false
        // Disables the button as well, so a second click cannot start another link request.
        setSessionStarting(btn)

        val manager = BackendJoinLinkManager.getInstance(project)
        manager.createJoinLink {
            showLinkCopiedAnimation(btn)
            permissionsCombobox.isEnabled = true
        }
    }

    /**
     * Shows the copied look for 800 ms, then the copy-link look. The coroutine runs on the EDT
     * under lifetime, so it is cancelled if the popup closes first; each click launches its own
     * delay.
     */
    private fun showLinkCopiedAnimation(btn: JButton) {
        setLinkCopied(btn)
        lifetime.launch(Dispatchers.EDT) {
            delay(800.milliseconds)
            setCopyLink(btn)
        }
    }

    /**
     * Enables the button, drops the icon and sets three client properties, the first two to
     * GREEN_BUTTON_BG and the third to GREEN_BUTTON_FG, while clearing the default-button style.
     */
    private fun setLinkCopied(btn: JButton) {
        val seed = 46391225847101L.toInt()
        btn.isEnabled = true
        btn.icon = null
        btn.text = CodeWithMeBackendBundle.message(decodeString(-1284092790 - -7072, 1284092790 + 17112, seed))
        btn.putClientProperty(
            decodeString(-1284092790 - -7071, -1284092790 - 981, seed),
            CWMHostPopupHandlerNewUI.GREEN_BUTTON_BG
        )
        btn.putClientProperty(
            decodeString(-1284092790 - -7070, 1284092790 + 6769, seed),
            CWMHostPopupHandlerNewUI.GREEN_BUTTON_BG
        )
        btn.putClientProperty(
            decodeString(-1284092790 - -7069, -1284092790 - 17574, seed),
            CWMHostPopupHandlerNewUI.GREEN_BUTTON_FG
        )
        btn.putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
    }

    /**
     * Restores the invite icon and sets three client properties and the default style to null, so
     * the button falls back to its normal look.
     */
    private fun setCopyLink(btn: JButton) {
        val seed = 69171108979293L.toInt()
        btn.isEnabled = true
        btn.icon = AllIcons.CodeWithMe.CwmInvite
        btn.text = CodeWithMeBackendBundle.message(decodeString(-660723870 - -40932, -660723870 - -35475, seed))
        btn.putClientProperty(decodeString(-660723870 - -40931, -660723870 - -49900, seed), null)
        btn.putClientProperty(decodeString(-660723870 - -40930, -660723870 - -48945, seed), null)
        btn.putClientProperty(decodeString(-660723870 - -40929, 660723870 - 25848, seed), null)
        btn.putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
    }

    /**
     * Disables the button and shows a spinning icon; only the createJoinLink callback, through
     * showLinkCopiedAnimation, moves it out of this look.
     */
    private fun setSessionStarting(btn: JButton) {
        val seed = 92981545707418L.toInt()
        btn.isEnabled = false
        btn.icon = SpinningProgressIcon()
        btn.text = CodeWithMeBackendBundle.message(decodeString(201323520 - 45435, 201323520 - 33724, seed))
        btn.putClientProperty(decodeString(201323520 - 45438, 201323520 - 33911, seed), null)
        btn.putClientProperty(decodeString(201323520 - 45437, 201323520 - 37036, seed), null)
        btn.putClientProperty(decodeString(201323520 - 45436, -201323520 - -60001, seed), null)
        btn.putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
    }

    /**
     * The button is disabled at once and re-enabled by the coroutine after 1000 ms, so the start
     * action cannot be clicked during the first second. Unlike the other three looks, this one
     * marks the button as default style.
     */
    private fun setStartSession(btn: JButton) {
        val seed = 22420886106161L.toInt()
        val prefix = CodeWithMeBackendBundle.message(decodeString(-1156823820 - -4153, 1156823820 - 2858, seed))
        val defaultText = prefix
        btn.text = defaultText
        lifetime.launch(Dispatchers.EDT) {
            // enables the button again after a short pause
            delay(1000.milliseconds)
            btn.text = defaultText
            btn.isEnabled = true
        }
        btn.isEnabled = false
        btn.toolTipText = CodeWithMeBackendBundle.message(decodeString(-1156823820 - -4152, 1156823820 + 2409, seed))
        btn.icon = null
        btn.putClientProperty(decodeString(-1156823820 - -4149, -1156823820 - -13102, seed), null)
        btn.putClientProperty(decodeString(-1156823820 - -4148, -1156823820 - -12299, seed), null)
        btn.putClientProperty(decodeString(-1156823820 - -4155, 1156823820 + 9918, seed), null)
        btn.putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, true)
    }

    companion object {
        /**
         * Seven keys, used in turn by character position j % 7 within each chunk.
         */
        private val CHUNK_KEYS = intArrayOf(56, 53, 5, 74, 90, 41, 64)

        /**
         * Indexed by the low byte of the first encoded character of an entry to get the shift that
         * both of decodeString's keys start from.
         */
        private val BYTE_KEYS = intArrayOf(
            193, 199, 153, 51, 117, 144, 104, 6, 68, 55,
            110, 200, 43, 235, 98, 81, 19, 7, 231, 94,
            123, 24, 50, 25, 169, 79, 219, 84, 8, 99,
            140, 118, 114, 255, 121, 113, 11, 133, 162, 150,
            26, 249, 124, 2, 112, 95, 66, 21, 31, 85,
            164, 168, 251, 226, 192, 109, 195, 132, 185, 227,
            223, 126, 47, 197, 254, 196, 203, 175, 80, 16,
            46, 23, 97, 10, 70, 90, 41, 174, 111, 38,
            125, 139, 134, 4, 13, 206, 191, 52, 64, 29,
            27, 160, 107, 189, 244, 247, 96, 15, 158, 100,
            209, 178, 60, 229, 167, 240, 215, 157, 56, 161,
            44, 179, 78, 83, 243, 154, 204, 184, 156, 91,
            217, 32, 170, 62, 188, 228, 250, 232, 131, 143,
            75, 49, 205, 198, 224, 187, 182, 130, 135, 220,
            12, 180, 48, 141, 147, 237, 201, 45, 149, 246,
            5, 136, 211, 35, 103, 76, 30, 3, 105, 129,
            82, 115, 171, 216, 20, 67, 165, 128, 146, 221,
            65, 122, 214, 18, 1, 92, 218, 102, 0, 213,
            61, 210, 148, 119, 22, 39, 242, 208, 28, 138,
            230, 194, 40, 108, 120, 234, 72, 253, 53, 155,
            186, 59, 183, 225, 34, 142, 233, 222, 176, 89,
            14, 241, 145, 58, 151, 173, 9, 77, 236, 181,
            71, 88, 177, 163, 152, 248, 116, 166, 86, 54,
            93, 74, 42, 106, 57, 245, 190, 172, 17, 73,
            69, 101, 137, 63, 212, 87, 202, 36, 239, 37,
            238, 207, 127, 159, 252, 33
        )

        /**
         * Filled once by init and never changed afterwards.
         */
        private val encodedStrings: Array<String?>
        /**
         * Same size as encodedStrings, all null at first, and filled one slot at a time as
         * decodeString is called.
         */
        private val decodedStrings: Array<String?>

        // Unpacks the two length-prefixed string tables; each chunk is masked with its table's key.
        init {
            // Entries from both tables go into these 32 slots in order, with count as the next
            // free slot.
            val strings = arrayOfNulls<String>(32)
            var count = 0
            var data = ""
            var chunkLength = 10
            var offset = -1
            var mask = 48
            var secondPart = false
            while (true) {
                offset++
                val chars = data.substring(offset, offset + chunkLength).toCharArray()
                var j = 0
                do {
                    // Each char is XORed with the table mask XOR the position key; for example, in
                    // the first table at j = 8 the key is CHUNK_KEYS[1] = 53, and 48 xor 53 = 5.
                    chars[j] = (chars[j].code xor (mask xor CHUNK_KEYS[j % 7])).toChar()
                    j++
                } while (j < chars.size)
                strings[count++] = String(chars).intern()
                offset += chunkLength
                // The character right after a chunk holds the next chunk's length; the offset++ at
                // the top of the loop skips past it.
                if (offset < data.length) {
                    chunkLength = data[offset].code
                    continue
                }
                // Ends after the second table; after the first it switches to the second one's
                // mask and initial length.
                if (secondPart) break
                data = ""
                chunkLength = 2
                offset = -1
                mask = 111
                secondPart = true
            }
            encodedStrings = strings
            decodedStrings = arrayOfNulls(32)
        }

        // Decodes one of the packed UI strings and caches the result.
        private fun decodeString(index: Int, key: Int, seed: Int): String {
            // Only the low 16 bits are kept, so a given index and seed always lead to the same
            // slot, which lets the cache below hit.
            val slot = (index xor seed xor 0xffffe512.toInt()) and 0xffff
            // Once a slot is decoded, later calls return the cached string no matter what key is
            // passed.
            if (decodedStrings[slot] == null) {
                val chars = encodedStrings[slot]!!.toCharArray()
                val shift = BYTE_KEYS[chars[0].code and 0xff]
                val mixed = key xor seed
                // Below zero wraps into 0..255; e.g. a low byte of 16 with a shift of 40 gives 16
                // - 40 = -24, plus 256 = 232.
                var evenKey = (mixed and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                // The odd key comes from bits 8..15 of mixed, the even key from bits 0..7.
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                for (j in chars.indices) {
                    if (j % 2 == 0) {
                        chars[j] = (chars[j].code xor evenKey).toChar()
                        // Rotates the key right by 3 within 8 bits, then mixes in the decoded
                        // char, so each character depends on all earlier ones at the same parity;
                        // e.g. 8 rotates to (1 or 256) and 0xff = 1.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
                    } else {
                        chars[j] = (chars[j].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
                    }
                }
                // Interned so repeated lookups share one String instance.
                decodedStrings[slot] = String(chars).intern()
            }
            return decodedStrings[slot]!!
        }
    }
}
