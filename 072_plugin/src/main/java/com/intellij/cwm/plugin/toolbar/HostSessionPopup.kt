/*
 * Builds the host's popup for a shared session. The middle pane holds a permission combobox, one
 * button that either starts a session or copies the join link, a stop button and a separator. The
 * bottom pane swaps between a status message with a link and the list of connected users.
 * Listeners and coroutines started here are bound to the popup's lifetime, and the sessionEnabled
 * state decides which content and button state is shown. Message keys and client-property keys are
 * produced by decodeString, which reads a string table that the companion's init fills and caches
 * each result.
 */
package com.intellij.cwm.plugin.toolbar

import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.cwm.plugin.common.toolbar.CWMNewStartSessionPopup
import com.intellij.cwm.plugin.common.toolbar.RdUserActionGroup
import com.intellij.cwm.plugin.common.users.getClientId
import com.intellij.cwm.plugin.options.CodeWithMeEnterpriseConfiguration
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.permissions.CwmSharedPermissionManager
import com.intellij.cwm.plugin.connection.LinkCopier
import com.intellij.cwm.plugin.connection.SessionTerminator
import com.intellij.cwm.plugin.connection.BackendSessionService
import com.intellij.cwm.plugin.connection.SessionTools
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
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.SwingConstants
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import org.jetbrains.annotations.Nls

class HostSessionPopup(private val event: AnActionEvent,
                       private val project: Project
) : CWMNewStartSessionPopup(event) {
  override fun beforeShow(): Boolean {
    // The listener is scoped to the popup lifetime, so permission changes repaint the user list
    // (and its per-user mode icons from getUserState) only while the popup exists; registration
    // happens before super.beforeShow so no change is missed once it shows.
    CwmSharedPermissionManager.getInstance(project).addListener(lifetime, object : SharedPermissionManagerListener {
      override fun permissionsChanged() {
        myUserList.repaint()
      }
    })
    return super.beforeShow()
  }

  override fun createMiddlePane(): JComponent {
    val permissionsCombobox = CWMHostPopupHandlerNewUI.createPermissionsCombobox(event, project)
    return panel {
      row { comboboxRow(permissionsCombobox) }
      row { redButtonRow() }
      row { separatorRow() }
    }.withMinimumWidth(280).apply {
      isOpaque = false
    }
  }

  private fun Row.comboboxRow(permissionsCombobox: ComboBox<Any>) {
    // Gaps are top, left, bottom, right; the combobox sits left and the start/copy button takes
    // the remaining width with a matching 20 right inset.
    cell(permissionsCombobox).align(AlignX.LEFT).customize(UnscaledGaps(6, 20, 6, 12)).applyToComponent { isOpaque = false }
    createStartLinkButton(permissionsCombobox).customize(UnscaledGaps(6, 0, 6, 20))
  }

  override fun createBottomPane(): JComponent {
    val bottomPanelWrapper = Wrapper()
    // Each change of sessionEnabled rebuilds the bottom content, so the wrapper returned below is
    // the stable component while its child is swapped.
    userManager.sessionEnabled.advise(lifetime) { sessionEnabled ->
      createBottomPaneUpdate(bottomPanelWrapper, sessionEnabled)
    }
    return bottomPanelWrapper
  }

  /**
   * With no session the status text and link are shown; with a session the shared user list
   * replaces them.
   */
  private fun createBottomPaneUpdate(bottomPanelWrapper: Wrapper, sessionEnabled: Boolean) {
    if (!sessionEnabled) {
      val panel = panel {
        bottomRows()
      }.apply {
        isOpaque = false
      }
      bottomPanelWrapper.setContent(panel)
    }
    else {
      bottomPanelWrapper.setContent(myUserList)
    }
    // Repacking only when visible resizes an open popup to the new content and avoids packing
    // before it is first shown.
    if (isVisible) pack(true, true)
  }

  private fun Panel.bottomRows() {
    row {
      statusTextRow()
    }
    row {
      learnMoreRow()
    }
  }

  private fun Row.redButtonRow() {
    // toInt keeps only the low 32 bits of the Long literal, which becomes the key decodeString
    // mixes with index and salt.
    val key = 15598384308263L.toInt()
    createRedButton(CodeWithMeBackendBundle.message(decodeString(936888360 + 21827, 936888360 + 27031, key))) {
      // Clicking the red button ends the session for this project.
      SessionTerminator.stop(project)
    }.customize(UnscaledGaps(6, 20, 6, 20))
  }

  private fun Row.separatorRow() {
    // Shown only while sessionEnabledProperty is true, so the separator appears only above the
    // user list.
    cell(createSeparator(ListSeparator(), false)).align(Align.FILL).customize(UnscaledGaps(4, 0, 0, 0))
      .visibleIf(sessionEnabledProperty)
  }

  override fun getCompanyName(): String? {
    return service<CodeWithMeEnterpriseConfiguration>().companyName
  }

  private fun Row.statusTextRow() {
    val key = 85709075785891L.toInt()
    // Chooses between two status messages depending on whether the feature is enabled in system
    // settings.
    val text = if (service<CodeWithMeSystemSettings>().isCodeWithMeEnabled.value)
      CodeWithMeBackendBundle.message(decodeString(1291563780 + 8929, -1291563780 - 12108, key))
    else
      CodeWithMeBackendBundle.message(decodeString(1291563780 + 8930, 1291563780 + 1402, key))
    // 30 is the maximum line length handed to the UI DSL; info foreground dims the text.
    text(text, 30).customize(UnscaledGaps(4, 20, 0, 20))
      .applyToComponent {
        foreground = UIUtil.getLabelInfoForeground()
      }
  }

  private fun Row.learnMoreRow() {
    val key = 117187905216237L.toInt()
    // Clicking the label opens the system browser at an address taken from the common bundle; the
    // external-link arrow marks that it leaves the IDE.
    val linkLabel = LinkLabel<Unit>(CodeWithMeCommonBundle.message(decodeString(277475190 - 19400, 277475190 - 17971, key)), AllIcons.Ide.External_link_arrow, { _, _ ->
      BrowserUtil.browse(CodeWithMeCommonBundle.message(decodeString(-1381084590 - 23529, 1381084590 + (-28615).toChar().code,
                                                                     101474278443821L.toInt())))
    })
    // Text is placed left of the icon so the arrow trails the label.
    linkLabel.setHorizontalTextPosition(SwingConstants.LEFT)
    cell(linkLabel).customize(UnscaledGaps(6, 20, 8, 20))
  }

  /**
   * Keeps the text from the base class but replaces the icon with the one for the user's current
   * permission mode. The !! throws if the user's client id has no project session.
   */
  override fun getUserState(action: RdUserActionGroup): Pair<@Nls String, Icon> {
    val activeEntry = CwmSharedPermissionManager.getInstance(project)
      .getClientPermissionModel(ClientSessionsManager.getProjectSession(project, action.user.getClientId())!!)
    return super.getUserState(action).first to with(CWMHostPopupHandlerNewUI) { activeEntry.toMode() }.icon
  }

  private fun Row.createStartLinkButton(permissionsCombobox: ComboBox<Any>): Cell<JButton> {
    // One button serves both roles: while a session runs it copies the link and flashes the copied
    // state, otherwise it starts a session using the combobox.
    return button("") {
      val button = it.source as JButton
      if (userManager.sessionEnabled.value) {
        LinkCopier.copy(project)
        showLinkCopiedAnimation(button)
      } else {
        startSession(button, permissionsCombobox)
      }
    }.applyToComponent {
        onStartLinkButtonCreated(this)
      }
      .align(AlignX.FILL)
  }

  /**
   * Sets the initial look from the current session state, then resets to the start look whenever
   * the session ends; the copy-link look is set from the copied animation instead.
   */
  private fun onStartLinkButtonCreated(button: JButton) {
    if (userManager.sessionEnabled.value) {
      setCopyLink(button)
    } else {
      setStartSession(button)
    }
    sessionEnabledProperty.afterChange { sessionEnabled ->
      if (!sessionEnabled) setStartSession(button)
    }
    // Not focusable, so opening the popup does not put focus on this button.
    button.isFocusable = false
  }

  private fun startSession(
    button: JButton,
    permissionsCombobox: ComboBox<Any>,
  ) {
    // The combobox stays disabled while the session starts and is re-enabled in onCopied, once the
    // link has been copied.
    permissionsCombobox.isEnabled = false
    setSessionStarting(button)
    val sessionLauncher = SessionTools.sessionLauncher
    // justCopy = false makes the launcher start the session through joinLinkStarter rather than
    // only copy an existing link.
    sessionLauncher.launch(
      project = project,
      justCopy = false,
      joinLinkStarter = {
        BackendSessionService.getInstance(project).startSessionWithProgress()
      },
      onCopied = {
        showLinkCopiedAnimation(button)
        permissionsCombobox.isEnabled = true
      }
    )
  }

  private fun showLinkCopiedAnimation(button: JButton) {
    setLinkCopied(button)
    // The coroutine runs on the EDT because it changes Swing state; being launched on lifetime, it
    // is cancelled if the popup closes within the 800 ms.
    lifetime.launch(Dispatchers.EDT) {
      delay(800.toDuration(DurationUnit.MILLISECONDS))
      setCopyLink(button)
    }
  }

  private fun setLinkCopied(button: JButton) {
    val key = 9201828694379L.toInt()
    button.apply {
      isEnabled = true
      icon = null
      text = CodeWithMeBackendBundle.message(decodeString(-2008778820 - -31861, -2008778820 - -8239, key))
      // Three client properties receive the green background and foreground constants, and the
      // default style is cleared so they are not overridden.
      putClientProperty(decodeString(-2008778820 - -31862, 2008778820 - 25430, key), CWMHostPopupHandlerNewUI.GREEN_BUTTON_BG)
      putClientProperty(decodeString(-2008778820 - -31863, -2008778820 - -9229, key), CWMHostPopupHandlerNewUI.GREEN_BUTTON_BG)
      putClientProperty(decodeString(-2008778820 - -31872, -2008778820 - -3823, key), CWMHostPopupHandlerNewUI.GREEN_BUTTON_FG)
      putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
    }
  }

  private fun setCopyLink(button: JButton) {
    val key = 27289706979122L.toInt()
    button.apply {
      isEnabled = true
      icon = AllIcons.CodeWithMe.CwmInvite
      text = CodeWithMeBackendBundle.message(decodeString(515236170 - 16102, 515236170 - 13876, key))
      // Clearing the same three properties set by setLinkCopied returns the button to its normal
      // colours.
      putClientProperty(decodeString(515236170 - 16099, 515236170 - 15295, key), null)
      putClientProperty(decodeString(515236170 - 16100, 515236170 - 24590, key), null)
      putClientProperty(decodeString(515236170 - 16105, -515236170 - -7725, key), null)
      putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
    }
  }

  private fun setSessionStarting(button: JButton) {
    val key = 115571114451281L.toInt()
    button.apply {
      // Disabled with a spinning icon so the start cannot be triggered twice while launching.
      isEnabled = false
      icon = SpinningProgressIcon()
      text = CodeWithMeBackendBundle.message(decodeString(-2134474950 - -23753, -2134474950 - -22420, key))
      putClientProperty(decodeString(-2134474950 - -23754, -2134474950 - -23726, key), null)
      putClientProperty(decodeString(-2134474950 - -23755, -2134474950 - -(-32731).toChar().code, key), null)
      putClientProperty(decodeString(-2134474950 - -23752, 2134474950 - 15942, key), null)
      putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
    }
  }

  private fun setStartSession(button: JButton) {
    val key = 49461596467097L.toInt()
    val startSessionText = CodeWithMeBackendBundle.message(
      decodeString(-753128220 - -(-23068).toChar().code, -753128220 - -(-27647).toChar().code, key))
    button.text = startSessionText
    // setStartSessionTask runs on the popup lifetime with the same text; the button starts
    // disabled here.
    lifetime.launch {
      button.setStartSessionTask(startSessionText, button)
    }
    button.apply {
      isEnabled = false
      toolTipText = CodeWithMeBackendBundle.message(
        decodeString(-753128220 - -(-23067).toChar().code, 753128220 - (-11960).toChar().code, key))
      icon = null
      putClientProperty(decodeString(-753128220 - -(-23064).toChar().code, -753128220 - -(-22468).toChar().code, key), null)
      putClientProperty(decodeString(-753128220 - -(-23063).toChar().code, -753128220 - -(-15181).toChar().code, key), null)
      putClientProperty(decodeString(-753128220 - -(-23066).toChar().code, 753128220 - (-31020).toChar().code, key), null)
      // Unlike the other states, this one uses the default (highlighted) button style.
      putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, true)
    }
  }

  companion object {
    /**
     * Seven per-position values; character i of a chunk is XORed with mask xor UNPACK_MASKS[i %
     * 7].
     */
    private val UNPACK_MASKS = intArrayOf(27, 29, 40, 71, 70, 124, 63)

    /**
     * 256 entries indexed by the low byte of a string's first character, giving the shift
     * subtracted from both starting keys in decodeString.
     */
    private val DECODE_SHIFTS = intArrayOf(
      203, 236, 97, 88, 87, 33, 126, 192, 180, 66, 119, 172, 113, 27, 68, 120,
      246, 30, 195, 136, 222, 229, 117, 230, 18, 235, 83, 105, 23, 51, 140, 153,
      32, 240, 99, 137, 216, 94, 169, 114, 168, 255, 11, 214, 121, 8, 78, 19,
      6, 186, 178, 198, 183, 21, 250, 118, 176, 24, 139, 46, 5, 9, 116, 218,
      217, 171, 185, 158, 135, 238, 177, 151, 100, 20, 111, 174, 81, 84, 26, 80,
      248, 234, 204, 197, 53, 225, 62, 190, 147, 37, 173, 232, 41, 213, 215, 245,
      69, 7, 95, 231, 47, 13, 103, 227, 164, 102, 56, 43, 162, 200, 157, 243,
      233, 89, 219, 0, 75, 170, 189, 54, 165, 128, 60, 38, 109, 212, 161, 253,
      224, 72, 45, 125, 122, 70, 211, 146, 241, 175, 129, 184, 12, 2, 58, 254,
      106, 188, 96, 16, 226, 223, 42, 220, 76, 182, 181, 191, 179, 50, 133, 65,
      64, 28, 79, 134, 187, 71, 205, 145, 91, 202, 39, 124, 115, 40, 92, 74,
      86, 3, 143, 249, 90, 44, 199, 237, 67, 228, 154, 239, 25, 206, 29, 17,
      152, 244, 104, 85, 52, 132, 130, 210, 101, 61, 221, 31, 242, 142, 1, 35,
      123, 36, 110, 193, 141, 57, 93, 127, 10, 15, 155, 209, 34, 48, 112, 14,
      208, 73, 77, 63, 82, 59, 163, 107, 166, 196, 149, 55, 108, 4, 150, 207,
      131, 22, 148, 159, 160, 144, 247, 201, 167, 156, 138, 98, 251, 252, 194, 49
    )

    // Encoded string table, unpacked once and decoded on first use.
    private val encodedStrings: Array<String?> = arrayOfNulls(32)
    /**
     * Cache parallel to encodedStrings; a non-null slot is returned directly, so each entry is
     * decoded once.
     */
    private val decodedStrings: Array<String?> = arrayOfNulls(32)

    /**
     * The second pass starts at the count returned by the first, so its entries follow in
     * encodedStrings.
     */
    init {
      val count = unpackStrings("", '\n'.code, 1, 0)
      unpackStrings("", 2, 111, count)
    }

    /**
     * Reads chunks from blob: the first has length firstLength, and each later one is prefixed by
     * one character whose code is its length. Each chunk is unmasked, interned and stored from
     * index start on; the return value is the next free index.
     */
    private fun unpackStrings(blob: String, firstLength: Int, mask: Int, start: Int): Int {
      var count = start
      var pos = -1
      var chunk = firstLength
      while (true) {
        pos++
        val chars = blob.substring(pos, pos + chunk).toCharArray()
        for (i in chars.indices) {
          chars[i] = (chars[i].code xor (mask xor UNPACK_MASKS[i % 7])).toChar()
        }
        encodedStrings[count++] = String(chars).intern()
        pos += chunk
        if (pos >= blob.length) return count
        chunk = blob[pos].code
      }
    }

    private fun decodeString(index: Int, salt: Int, key: Int): String {
      // The slot is index xor key xor a fixed constant, kept to 16 bits; the caller's index and
      // key must combine to a slot below 32.
      val slot = (index xor key xor 0xfffffd5f.toInt()) and 0xffff
      decodedStrings[slot]?.let { return it }
      val chars = encodedStrings[slot]!!.toCharArray()
      // The starting keys depend on the first encoded character, the salt and the key together.
      val shift = DECODE_SHIFTS[chars[0].code and 0xff]
      val mixed = salt xor key
      var evenKey = (mixed and 0xff) - shift
      // Wraps below zero into 0..255; e.g. low byte 16 with shift 40 gives -24, then 232.
      if (evenKey < 0) evenKey += 256
      // The odd-position key uses the second byte of salt xor key with the same shift and wrap.
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      for (pos in chars.indices) {
        if (pos % 2 == 0) {
          chars[pos] = (chars[pos].code xor evenKey).toChar()
          // Rotates the 8-bit key right by 3 and XORs in the decoded character, so each position
          // depends on the ones before it. E.g. 232 (11101000) rotates to 29 (00011101) before the
          // XOR.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[pos].code) and 0xff
        }
        else {
          chars[pos] = (chars[pos].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[pos].code) and 0xff
        }
      }
      // Interning and caching the result lets repeated calls with the same slot return the same
      // String instance.
      val decoded = String(chars).intern()
      decodedStrings[slot] = decoded
      return decoded
    }
  }

}
