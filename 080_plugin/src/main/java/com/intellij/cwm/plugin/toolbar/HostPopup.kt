/*
 * Builds the host-side popup for a shared session. The middle pane holds a permissions combobox, a
 * start-or-copy-link button and a terminate button. The bottom pane swaps between a notice with an
 * external link and the user list as `sessionEnabled` changes. Small helpers put the button into
 * one of four states, each resetting its text, icon and client properties, and clicks, the
 * join-link callback and `sessionEnabledProperty` move it between them. Listeners and coroutines
 * are tied to the popup's `lifetime`, and labels and property keys come from the companion's
 * cached `decodeString`.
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.SwingConstants
import kotlin.time.Duration.Companion.milliseconds

/**
 * Popup for one project; `event` goes to the base class and is also used to build the permissions
 * combobox.
 */
internal class HostPopup(private val event: AnActionEvent, private val project: Project) : CWMNewStartSessionPopup(event) {

  override fun beforeShow(): Boolean {
    // Repaints the user list whenever permissions change, so the icons from `getUserState` stay
    // current; the listener is registered on `lifetime` and goes away with it.
    CwmSharedPermissionManager.getInstance(project).addListener(lifetime, object : SharedPermissionManagerListener {
      override fun permissionsChanged() {
        myUserList.repaint()
      }
    })
    // The base class result is returned unchanged.
    return super.beforeShow()
  }

  override fun createMiddlePane(): JComponent {
    // The same combobox instance is passed to the start button so `startSession` can disable it
    // while a join link is being created.
    val permissionsCombobox = CWMHostPopupHandlerNewUI.createPermissionsCombobox(event, project)
    val panel = panel {
      row {
        cell(permissionsCombobox)
          .align(AlignX.LEFT)
          .customize(UnscaledGaps(6, 20, 6, 12))
          .applyToComponent {
            isOpaque = false
          }
        createStartLinkButton(permissionsCombobox)
          .customize(UnscaledGaps(6, 0, 6, 20))
      }
      row {
        // Clicking this button ends the shared session through
        // `ShutdownCodeWithMeAction.terminateSession` for this project.
        createRedButton(CodeWithMeBackendBundle.message(decodeString(-1832031332, -1832045156, 19625537632631L.toInt()))) {
          ShutdownCodeWithMeAction.terminateSession(project)
        }.customize(UnscaledGaps(6, 20, 6, 20))
      }
      row {
        cell(createSeparator(ListSeparator(), false))
          .align(Align.FILL)
          .customize(UnscaledGaps(4, 0, 0, 0))
          .visibleIf(sessionEnabledProperty)
      }
    }.withMinimumWidth(280)
    panel.isOpaque = false
    return panel
  }

  override fun getCompanyName(): String? =
    service<CodeWithMeEnterpriseConfiguration>().companyName

  override fun createBottomPane(): JComponent {
    val panel = Wrapper()
    // Each delivered value of `sessionEnabled` replaces the wrapper's content, so the pane follows
    // the session state for as long as `lifetime` lasts.
    userManager.sessionEnabled.advise(lifetime) { enabled ->
      if (!enabled) {
        panel.setContent(panel {
          row {
            val salt = 79367858824714L.toInt()
            // The current `isCodeWithMeEnabled` value picks one of two bundle messages for the
            // disabled-session notice.
            val isCwmEnabled = service<CodeWithMeSystemSettings>().isCodeWithMeEnabled.value
            text(
              if (isCwmEnabled) CodeWithMeBackendBundle.message(decodeString(-1158171413, -1158162604, salt))
              else CodeWithMeBackendBundle.message(decodeString(-1158171416, 1158169833, salt)),
              maxLineLength = 30
            ).applyToComponent {
              foreground = UIUtil.getLabelInfoForeground()
            }.customize(UnscaledGaps(4, 20, 0, 20))
          }
          row {
            @Suppress("DialogTitleCapitalization")
            cell(
              LinkLabel(
                CodeWithMeCommonBundle.message(decodeString(404099515, -404122211, 71154319065951L.toInt())),
                AllIcons.Ide.External_link_arrow
              ) { _, _ ->
                BrowserUtil.browse(CodeWithMeCommonBundle.message(decodeString(-1804517468, -1804517441, 38089574493511L.toInt())))
              }.apply {
                horizontalTextPosition = SwingConstants.LEFT
              })
              .customize(UnscaledGaps(6, 20, 8, 20))
          }
        }.apply { isOpaque = false })
      }
      else {
        // While a session runs, the user list replaces the notice.
        panel.setContent(myUserList)
      }
      // Resizing is done only when the popup is already on screen, so the swapped content fits.
      if (isVisible) {
        pack(true, true)
      }
    }
    return panel
  }

  override fun getUserState(action: RdUserActionGroup): kotlin.Pair<String?, Icon?> {
    val permissionManager = CwmSharedPermissionManager.getInstance(project)
    // `!!` assumes every listed user has a client session in this project; a user without one
    // throws here.
    val session = ClientSessionsManager.getProjectSession(project, action.user.clientId)!!
    val model = permissionManager.getClientPermissionModel(session)
    // Keeps the text from the base class but replaces the icon with the one for the user's
    // permission mode.
    return super.getUserState(action).first to with(CWMHostPopupHandlerNewUI) { model.toMode() }.icon
  }

  private fun Row.createStartLinkButton(combobox: ComboBox<Any>): Cell<JButton> {
    // The same button either copies the link and plays the copied animation (session running) or
    // starts a session.
    return button("") {
      val button = it.source as JButton
      if (userManager.sessionEnabled.value) {
        CopyJoinLinkAction.copyLink(project)
        showLinkCopiedAnimation(button)
      }
      else {
        startSession(button, combobox)
      }
    }.applyToComponent {
      // The initial state matches the session state at the time the popup is built.
      if (userManager.sessionEnabled.value) {
        setCopyLink(this)
      }
      else {
        setStartSession(this)
      }
      // Only the switch to "off" is handled here; the switch to copy-link state comes from
      // `showLinkCopiedAnimation` after a start or a copy.
      sessionEnabledProperty.afterChange { isSessionEnabled ->
        if (!isSessionEnabled) {
          setStartSession(this)
        }
      }
      isFocusable = false
    }.align(AlignX.FILL)
  }

  private fun startSession(button: JButton, combobox: ComboBox<Any>) {
    // The combobox stays disabled until the join-link callback runs, so permissions can't change
    // mid-start; the callback shows the copied state and re-enables it.
    combobox.isEnabled = false
    setSessionStarting(button)
    BackendJoinLinkManager.getInstance(project).createJoinLink {
      showLinkCopiedAnimation(button)
      combobox.isEnabled = true
    }
  }

  private fun showLinkCopiedAnimation(button: JButton) {
    setLinkCopied(button)
    // The coroutine is launched on `lifetime`, so closing the popup cancels the pending reset. A
    // click at 0 ms shows the copied state until about 800 ms, then the copy-link state returns.
    lifetime.launch(Dispatchers.EDT) {
      delay(800.milliseconds)
      setCopyLink(button)
    }
  }

  /**
   * Three client properties get the green background and foreground colors, and the default-button
   * style is cleared so those colors take effect.
   */
  private fun setLinkCopied(button: JButton) {
    val salt = 130470754465192L.toInt()
    button.apply {
      isEnabled = true
      icon = null
      text = CodeWithMeBackendBundle.message(decodeString(1762043733, -1762045721, salt))
      putClientProperty(decodeString(1762043734, -1762058618, salt), CWMHostPopupHandlerNewUI.GREEN_BUTTON_BG)
      putClientProperty(decodeString(1762043735, 1762059156, salt), CWMHostPopupHandlerNewUI.GREEN_BUTTON_BG)
      putClientProperty(decodeString(1762043736, -1762050365, salt), CWMHostPopupHandlerNewUI.GREEN_BUTTON_FG)
      putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
    }
  }

  private fun setCopyLink(button: JButton) {
    val salt = 82611984209128L.toInt()
    button.apply {
      isEnabled = true
      icon = AllIcons.CodeWithMe.CwmInvite
      text = CodeWithMeBackendBundle.message(decodeString(1711703577, 1711712195, salt))
      // Clears the same three color properties that `setLinkCopied` sets, which undoes the green
      // look.
      putClientProperty(decodeString(1711703578, -1711721542, salt), null)
      putClientProperty(decodeString(1711703579, 1711722757, salt), null)
      putClientProperty(decodeString(1711703580, -1711713554, salt), null)
      putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
    }
  }

  private fun setSessionStarting(button: JButton) {
    val salt = 98297251739234L.toInt()
    button.apply {
      // The button stays disabled with a spinning icon until `startSession`'s callback changes the
      // state.
      isEnabled = false
      icon = SpinningProgressIcon()
      text = CodeWithMeBackendBundle.message(decodeString(1664754839, 1664748354, salt))
      putClientProperty(decodeString(1664754832, -1664773840, salt), null)
      putClientProperty(decodeString(1664754833, 1664775055, salt), null)
      putClientProperty(decodeString(1664754838, -1664749468, salt), null)
      putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
    }
  }

  private fun setStartSession(button: JButton) {
    val salt = 44252014712560L.toInt()
    // The text is set first, and the launched coroutine runs in a later EDT event. It re-enables
    // the button and clears the tooltip only if the text still equals this label. If a click has
    // since moved the button to another state, the enable is skipped.
    CodeWithMeBackendBundle.message(decodeString(-966687738, -966676580, salt)).let {
      button.text = it
      lifetime.launch(Dispatchers.EDT) {
        if (button.text == it) {
          button.isEnabled = true
          button.toolTipText = null
        }
      }
    }
    button.apply {
      // These run before the coroutine above, so the button is briefly disabled with a tooltip,
      // then enabled if nothing changed it.
      isEnabled = false
      toolTipText = CodeWithMeBackendBundle.message(decodeString(-966687737, 966669247, salt))
      icon = null
      putClientProperty(decodeString(-966687742, 966668706, salt), null)
      putClientProperty(decodeString(-966687741, -966667491, salt), null)
      putClientProperty(decodeString(-966687740, 966676726, salt), null)
      // Unlike the other states, this one marks the button with the default (primary) style.
      putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, true)
    }
  }

  private companion object {
    /**
     * Seven keys used cyclically by character position (`j % 7`) in `unpackStrings`.
     */
    private val CHUNK_KEYS = intArrayOf(74, 104, 110, 58, 14, 97, 72)

    /**
     * A 256-entry table indexed by the low byte of an entry's first character in `decodeString`.
     */
    private val SUBSTITUTION = intArrayOf(
      42, 154, 115, 158, 242, 159, 219, 228, 39, 8,
      237, 238, 118, 140, 14, 153, 65, 253, 248, 169,
      233, 197, 190, 196, 0, 178, 71, 100, 26, 87,
      221, 68, 180, 61, 112, 252, 148, 188, 215, 86,
      47, 232, 157, 247, 254, 216, 223, 15, 142, 191,
      24, 116, 69, 235, 130, 179, 209, 49, 92, 7,
      27, 162, 21, 174, 35, 214, 231, 70, 23, 152,
      20, 37, 250, 240, 167, 128, 161, 111, 155, 171,
      200, 146, 36, 133, 255, 44, 243, 73, 189, 175,
      220, 202, 195, 74, 105, 99, 98, 78, 12, 144,
      45, 88, 136, 22, 182, 77, 227, 13, 1, 213,
      16, 40, 201, 229, 76, 81, 90, 199, 119, 137,
      151, 186, 132, 149, 134, 131, 120, 85, 62, 83,
      29, 19, 41, 67, 84, 30, 2, 145, 222, 11,
      170, 38, 193, 124, 3, 194, 147, 32, 176, 183,
      96, 246, 91, 206, 10, 33, 64, 5, 150, 226,
      63, 107, 28, 117, 168, 57, 17, 82, 211, 234,
      101, 177, 163, 141, 89, 121, 125, 95, 160, 165,
      52, 217, 123, 212, 198, 25, 135, 102, 139, 56,
      59, 122, 54, 185, 129, 204, 224, 244, 187, 108,
      79, 72, 225, 93, 103, 203, 66, 230, 245, 166,
      173, 241, 104, 218, 143, 4, 94, 110, 80, 60,
      184, 18, 114, 46, 75, 31, 9, 172, 53, 164,
      156, 48, 55, 34, 249, 236, 205, 192, 239, 97,
      43, 127, 138, 210, 181, 106, 113, 208, 109, 6,
      126, 58, 207, 251, 51, 50
    )

    // Encoded string table, unpacked once when the class is loaded
    private val encodedStrings: Array<String?> = unpackStrings()
    /**
     * Per-slot cache filled lazily by `decodeString`; it must be declared after `encodedStrings`,
     * which `decodeString` reads on a miss.
     */
    private val decodedStrings = arrayOfNulls<String>(32)

    // Each packed segment is a run of length-prefixed chunks, every chunk xored with the segment key
    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(32)
      var count = 0
      for ((packed, firstLength, segmentKey) in listOf(Triple("", 10, 115), Triple("", 2, 3))) {
        // The first chunk's length comes from the triple, and each later length is the single
        // character just before that chunk. A chunk of 10 at offset 0 is followed by a length
        // character at offset 10, and the next chunk starts at 11.
        var length = firstLength
        var offset = 0
        while (true) {
          val chars = packed.substring(offset, offset + length).toCharArray()
          for (j in chars.indices) {
            chars[j] = (chars[j].code xor (segmentKey xor CHUNK_KEYS[j % 7])).toChar()
          }
          strings[count++] = String(chars).intern()
          offset += length
          // Stops once the offset reaches the end of the packed text, then moves to the next
          // segment while `count` keeps filling slots.
          if (offset >= packed.length) break
          length = packed[offset].code
          offset++
        }
      }
      return strings
    }

    // Decodes the table entry selected by index and salt, caching the result
    fun decodeString(index: Int, seed: Int, salt: Int): String {
      // The slot comes from `index`, `salt` and a fixed constant, masked to 16 bits.
      val slot = (index xor salt xor 0xffff92f8.toInt()) and 0xffff
      // A cached slot is returned at once, so each entry is decoded at most once.
      decodedStrings[slot]?.let { return it }
      val chars = encodedStrings[slot]!!.toCharArray()
      // The shift comes from the substitution entry for the first character, and even and odd
      // positions use separate keys. These are the low and second bytes of `seed xor salt`, each
      // minus the shift and wrapped into 0..255. A low byte of 10 with shift 30 gives -20, wrapped
      // to 236.
      val shift = SUBSTITUTION[chars[0].code and 0xff]
      val mixed = seed xor salt
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // After each character, its parity's key is rotated right by 3 within 8 bits, then XORed
          // with the character just decoded, so every output depends on earlier characters of the
          // same parity. A key of 1 rotates to 32.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      // The interned result is stored in its slot for later calls.
      val decoded = String(chars).intern()
      decodedStrings[slot] = decoded
      return decoded
    }
  }
}
