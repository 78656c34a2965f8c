/*
 * Builds a popup for running a shared session from this project: a middle pane with a permissions
 * combo box, a start or copy-link button and a terminate button, and a bottom pane that swaps
 * between the user list and an empty-state message. The permission listener, the sessionEnabled
 * subscription and the delayed button updates are all bound to the popup's lifetime, so they stop
 * when it closes. The one button moves between start, starting, link-copied and copy-link looks,
 * driven by clicks, the join-link callback and sessionEnabledProperty. Texts and property keys
 * come from a string table in the companion that is decoded on first use.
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
import javax.swing.SwingConstants
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay

internal class CWMHostPopupHandlerNewUICreatePopup1(
  private val actionEvent: AnActionEvent,
  private val project: Project,
) : CWMNewStartSessionPopup(actionEvent) {

  override fun beforeShow(): Boolean {
    // The user list draws each user's permission icon through getUserState, so it is repainted
    // whenever shared permissions change; the listener is registered before the superclass decides
    // whether the popup may be shown.
    CwmSharedPermissionManager.getInstance(project).addListener(lifetime, object : SharedPermissionManagerListener {
      override fun permissionsChanged() {
        myUserList.repaint()
      }
    })
    return super.beforeShow()
  }

  /**
   * Lays out three rows: combo box beside the start/copy button, the terminate button, then a
   * separator shown only while a session is running. The result is at least 280 wide and
   * non-opaque so the popup background shows through.
   */
  override fun createMiddlePane(): JComponent {
    val permissionsCombobox = CWMHostPopupHandlerNewUI.createPermissionsCombobox(actionEvent, project)
    return panel {
      // Local helper that gives the action button its outer gaps, so the first row's call stays
      // short.
      fun Cell<JButton>.applyStyle() = customize(UnscaledGaps(top = 6, bottom = 6, right = 20))
      row {
        cell(permissionsCombobox)
          .align(AlignX.LEFT)
          .customize(UnscaledGaps(6, 20, 6, 12))
          .applyToComponent { isOpaque = false }
        createStartLinkButton(this, permissionsCombobox).applyStyle()
      }
      row {
        // Clicking the red button ends the whole session through ShutdownCodeWithMeAction, not
        // just one user's connection.
        createRedButton(this, CodeWithMeBackendBundle.message(decodeString(1542440904, -1542426310, 34021978403223L.toInt()))) {
          ShutdownCodeWithMeAction.terminateSession(project)
        }.customize(UnscaledGaps(6, 20, 6, 20))
      }
      row {
        val separator = createSeparator(ListSeparator(), false)
        cell(separator).align(Align.FILL).customize(UnscaledGaps(top = 4, bottom = 0)).visibleIf(sessionEnabledProperty)
      }
    }.withMinimumWidth(280).also {
      it.isOpaque = false
    }
  }

  override fun getCompanyName(): String {
    val key = 41493433883886L.toInt()
    val serviceClass = CodeWithMeEnterpriseConfiguration::class.java
    // If the enterprise configuration service is not registered, this fails at once with a message
    // naming the class, its class loader and the current client id, instead of returning a default
    // name.
    val configuration = ApplicationManager.getApplication().getService(serviceClass)
                        ?: throw RuntimeException(decodeString(-245159261, -245152052, key) + serviceClass.name +
                                                  decodeString(-245159264, 245168697, key) + serviceClass.classLoader +
                                                  decodeString(-245159263, -245168520, key) + ClientId.currentOrNull + ')')
    return configuration.companyName
  }

  override fun createBottomPane(): JComponent {
    // The Wrapper stays the same component while its content is replaced on every sessionEnabled
    // change, so the popup holds one stable bottom pane.
    val panel = Wrapper()
    userManager.sessionEnabled.advise(lifetime) { sessionEnabled ->
      if (sessionEnabled) {
        panel.setContent(myUserList)
      }
      else {
        // A new empty-state panel is built each time the session turns off; its text depends on
        // whether the system setting allows sessions at all.
        val emptyStatePanel = panel {
          row {
            val key = 63535770765514L.toInt()
            val settingsClass = CodeWithMeSystemSettings::class.java
            val settings = ApplicationManager.getApplication().getService(settingsClass)
                           ?: throw RuntimeException(decodeString(319569552, -319579592, key) + settingsClass.name +
                                                     decodeString(319569553, 319582253, key) + settingsClass.classLoader +
                                                     decodeString(319569566, 319572808, key) + ClientId.currentOrNull + ')')
            // The 30 passed to text is the maximum line length before the label wraps.
            val label = text(settings.isCodeWithMeEnabled.value.let {
              if (it) CodeWithMeBackendBundle.message(decodeString(319569567, 319585334, key))
              else CodeWithMeBackendBundle.message(decodeString(319569564, 319582312, key))
            }, 30)
            label.applyToComponent {
              foreground = UIUtil.getLabelInfoForeground()
            }.customize(UnscaledGaps(top = 4, left = 20, right = 20))
          }
          row {
            val key = 23916734212697L.toInt()
            // The link's label and its target address both come from the common bundle; clicking
            // opens that address in the system browser.
            val browserLink = LinkLabel<Unit>(CodeWithMeCommonBundle.message(decodeString(-1938662391, -1938683479, key)),
                                              AllIcons.Ide.External_link_arrow) { _, _ ->
              BrowserUtil.browse(CodeWithMeCommonBundle.message(decodeString(2073625608, -2073643717, 70456717161055L.toInt())))
            }
            browserLink.horizontalTextPosition = SwingConstants.LEFT
            cell(browserLink).customize(UnscaledGaps(6, 20, 8, 20))
          }
        }
        emptyStatePanel.isOpaque = false
        panel.setContent(emptyStatePanel)
      }
      // Re-packing only while the popup is visible lets it resize to the new content; before it is
      // shown there is nothing to resize.
      if (isVisible) {
        pack(true, true)
      }
    }
    return panel
  }

  override fun getUserState(action: RdUserActionGroup): Pair<String, Icon?> {
    val sharedPermissionManager = CwmSharedPermissionManager.getInstance(project)
    // Requires each listed user to have a project session for their client id; a user without one
    // makes the non-null assertion throw.
    val session = ClientSessionsManager.getProjectSession(project, action.user.getClientId())!!
    val clientPermissionModel = sharedPermissionManager.getClientPermissionModel(session)
    // Keeps the label text from the superclass but replaces its icon with the icon of the client's
    // permission mode.
    return super.getUserState(action).first to with(CWMHostPopupHandlerNewUI) { clientPermissionModel.toMode() }.icon
  }

  /**
   * One button with two roles: while a session is running a click copies the join link and flashes
   * the copied state; otherwise it starts a session. Its initial look follows the current session
   * state.
   */
  private fun createStartLinkButton(row: Row, combobox: ComboBox<*>): Cell<JButton> =
    row.button("", { event ->
      val button = event.source as JButton
      if (userManager.sessionEnabled.value) {
        CopyJoinLinkAction.copyLink(project)
        showLinkCopiedAnimation(button)
      }
      else {
        startSession(button, combobox)
      }
    }).applyToComponent {
      if (userManager.sessionEnabled.value) {
        setCopyLink()
      }
      else {
        setStartSession()
      }
      // Only the switch to no session is handled here; the switch to a running session is reached
      // through startSession, whose callback ends in the copy-link look.
      sessionEnabledProperty.afterChange {
        if (!it) {
          setStartSession()
        }
      }
      // Not focusable, so clicking it does not pull focus into the button.
      isFocusable = false
    }.align(AlignX.FILL)

  private fun startSession(button: JButton, combobox: ComboBox<*>) {
    // The combo box is locked while the join link is created and is unlocked only in the creation
    // callback, so the permission mode cannot change partway through.
    combobox.isEnabled = false
    button.setSessionStarting()
    BackendJoinLinkManager.getInstance(project).createJoinLink {
      showLinkCopiedAnimation(button)
      combobox.isEnabled = true
    }
  }

  private fun showLinkCopiedAnimation(button: JButton) {
    button.setLinkCopied()
    // The coroutine runs on the EDT under the popup lifetime; after 800 ms it restores the
    // copy-link look, and it is cancelled if the popup closes first.
    lifetime.launch(Dispatchers.EDT) {
      delay(800.milliseconds)
      button.setCopyLink()
    }
  }

  private fun JButton.setLinkCopied() {
    val key = 44148345489384L.toInt()
    isEnabled = true
    icon = null
    text = CodeWithMeBackendBundle.message(decodeString(376664481, -376649989, key))
    // The three client properties set the button's background and foreground colours; the other
    // look setters clear them to null to return to the default colours.
    putClientProperty(decodeString(376664482, 376649646, key), CWMHostPopupHandlerNewUI.GREEN_BUTTON_BG)
    putClientProperty(decodeString(376664483, -376665802, key), CWMHostPopupHandlerNewUI.GREEN_BUTTON_BG)
    putClientProperty(decodeString(376664492, -376656112, key), CWMHostPopupHandlerNewUI.GREEN_BUTTON_FG)
    putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
  }

  private fun JButton.setCopyLink() {
    val key = 18744258878311L.toInt()
    isEnabled = true
    icon = AllIcons.CodeWithMe.CwmInvite
    text = CodeWithMeBackendBundle.message(decodeString(1021603106, -1021580984, key))
    putClientProperty(decodeString(1021603105, 1021585185, key), null)
    putClientProperty(decodeString(1021603104, -1021594773, key), null)
    putClientProperty(decodeString(1021603111, -1021586395, key), null)
    putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
  }

  private fun JButton.setSessionStarting() {
    val key = 41904023461787L.toInt()
    isEnabled = false
    // A spinning icon and a disabled button signal that the join link is still being created.
    icon = SpinningProgressIcon()
    text = CodeWithMeBackendBundle.message(decodeString(-1972442662, 1972444465, key))
    putClientProperty(decodeString(-1972442659, -1972460579, key), null)
    putClientProperty(decodeString(-1972442660, 1972451223, key), null)
    putClientProperty(decodeString(-1972442661, 1972457689, key), null)
    putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
  }

  private fun JButton.setStartSession() {
    val key = 60578262604375L.toInt()
    @Suppress("UsePropertyAccessSyntax")
    val startSessionText = CodeWithMeBackendBundle.message(decodeString(2043866133, 2043853142, key))
    text = startSessionText
    lifetime.launch(Dispatchers.EDT) {
      // The launched block re-enables the button and drops the tooltip only while the text is
      // still the start-session text; if setSessionStarting or setLinkCopied has replaced it
      // first, the block leaves the button as it is.
      if (text == startSessionText) {
        isEnabled = true
        toolTipText = null
      }
    }
    isEnabled = false
    toolTipText = CodeWithMeBackendBundle.message(decodeString(2043866132, -2043855887, key))
    icon = null
    putClientProperty(decodeString(2043866129, 2043848209, key), null)
    putClientProperty(decodeString(2043866128, -2043858341, key), null)
    putClientProperty(decodeString(2043866135, -2043849451, key), null)
    // Only this look turns on the default button style; the other setters clear it.
    putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, true)
  }

  companion object {
    /**
     * Seven values cycled by position within a chunk (j % 7) and combined with the chunk key while
     * the table is unpacked.
     */
    private val CHUNK_MASK = intArrayOf(88, 97, 117, 7, 52, 17, 70)

    /**
     * 256 entries, indexed by the low byte of an entry's first encoded character, giving the
     * amount subtracted from both starting keys in decodeString.
     */
    private val KEY_PERMUTATION = intArrayOf(
      199, 14, 73, 214, 46, 178, 91, 82, 102, 83, 90, 37, 39, 177, 154, 71,
      79, 64, 128, 0, 183, 200, 6, 204, 80, 57, 205, 61, 168, 2, 195, 188,
      234, 120, 35, 196, 153, 114, 138, 27, 247, 223, 44, 12, 131, 36, 161, 47,
      143, 98, 101, 125, 242, 130, 126, 208, 118, 25, 108, 42, 163, 88, 127, 253,
      240, 165, 241, 56, 30, 95, 140, 166, 84, 74, 60, 31, 10, 4, 111, 113,
      222, 20, 70, 219, 236, 156, 87, 246, 202, 77, 22, 137, 225, 197, 129, 201,
      28, 8, 148, 116, 66, 184, 228, 96, 207, 41, 211, 230, 11, 182, 164, 157,
      63, 16, 231, 106, 152, 213, 67, 203, 85, 18, 146, 117, 139, 97, 160, 169,
      144, 51, 50, 38, 232, 189, 134, 43, 180, 145, 251, 105, 162, 171, 48, 193,
      224, 255, 248, 155, 216, 252, 45, 100, 99, 172, 158, 245, 238, 175, 147, 78,
      59, 23, 94, 210, 149, 209, 124, 112, 179, 3, 132, 62, 49, 237, 141, 122,
      103, 75, 215, 109, 9, 159, 55, 81, 142, 167, 229, 1, 40, 68, 191, 221,
      115, 26, 135, 173, 250, 53, 235, 233, 239, 151, 76, 93, 86, 89, 92, 194,
      5, 123, 227, 198, 54, 34, 19, 104, 220, 121, 187, 190, 24, 32, 181, 65,
      192, 212, 110, 185, 206, 136, 176, 226, 249, 72, 69, 58, 33, 186, 150, 174,
      52, 170, 243, 17, 133, 244, 217, 254, 21, 7, 15, 218, 107, 13, 119, 29,
    )

    /**
     * Both arrays have 32 slots; a decoded entry is cached in decodedStrings under the same slot
     * as its encoded form.
     */
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    // The encoded string table is unpacked from two segments of length-prefixed chunks.
    init {
      val strings = arrayOfNulls<String>(32)
      var count = 0
      var segment = ""
      var chunkLength = 10
      var chunkKey = 100
      // offset starts at -1 and is incremented before each read, so every read after the first
      // skips the length character that ends the previous chunk.
      var offset = -1
      var lastSegment = false
      while (true) {
        offset++
        val chars = segment.substring(offset, offset + chunkLength).toCharArray()
        for (j in chars.indices) {
          chars[j] = (chars[j].code xor (chunkKey xor CHUNK_MASK[j % 7])).toChar()
        }
        strings[count++] = String(chars).intern()
        offset += chunkLength
        if (offset < segment.length) {
          // The character right after a chunk gives the length of the next chunk in that segment.
          chunkLength = segment[offset].code
          continue
        }
        if (lastSegment) {
          break
        }
        // The second segment is read with its own starting length of 2 and key 95; lastSegment
        // ends the loop once that segment is used up.
        segment = ""
        chunkLength = 2
        chunkKey = 95
        offset = -1
        lastSegment = true
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(32)
    }

    // Decodes an entry of the string table on first use and caches it.
    private fun decodeString(index: Int, key: Int, seed: Int): String {
      // The slot is index xor seed xor 0x364c, cut to 16 bits; callers pass index and seed so that
      // it lands inside the 32-slot table.
      val slot = (index xor seed xor 0x364c) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        val shift = KEY_PERMUTATION[chars[0].code and 0xff]
        val mixed = key xor seed
        // Both keys are wrapped back into 0..255; for example, a low byte of 10 with a shift of
        // 200 gives 10 - 200 + 256 = 66.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (j in chars.indices) {
          // Even and odd positions use separate keys; even ones start from the low byte of key xor
          // seed and odd ones from the byte above it.
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            // The key rotates right by three bits and is then mixed with the character just
            // decoded, so each key depends on the text already read; 66 (01000010) rotates to 72
            // (01001000) before that mix.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        // Interning lets equal decoded strings share one instance, and later calls for the same
        // slot return the cached value.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
