/*
 * Builds the host-side popup for starting and running a shared session. The middle pane holds a
 * permissions combo box, a start/copy-link button and a red stop button. The bottom pane shows
 * either a status text with an external link or the user list, depending on whether a session is
 * enabled. The start/copy button moves between four looks (start, starting, link copied, copy
 * link), and a coroutine on the popup lifetime restores the copy-link look 800 ms after the copied
 * look appears. Per-user rows keep the base class's text but show an icon from that client's
 * permission model. Labels and property keys come from a companion table filled at class load and
 * decrypted on first use, with caching.
 */
package com.intellij.cwm.plugin.toolbar

import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.licensing.CopyLinkActions
import com.intellij.cwm.plugin.licensing.CwmProjectSession
import com.intellij.cwm.plugin.licensing.SessionActionHolder
import com.intellij.cwm.plugin.licensing.StopSessionActions
import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.cwm.plugin.common.toolbar.CWMNewStartSessionPopup
import com.intellij.cwm.plugin.common.toolbar.RdUserActionGroup
import com.intellij.cwm.plugin.common.users.clientId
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

class CWMHostPopupHandlerNewUICreatePopup(
  private val event: AnActionEvent,
  private val project: Project
) : CWMNewStartSessionPopup(event) {

  /**
   * The listener is tied to the popup's lifetime. It repaints the user list on every permission
   * change so the mode icons from getUserState stay current.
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
    // The same combo box instance goes to the start button, so startSession can disable it while a
    // session is starting.
    val permissions = CWMHostPopupHandlerNewUI.createPermissionsCombobox(event, project)

    // The separator row is tied to sessionEnabledProperty through visibleIf, so it appears only
    // while a session is enabled.
    val separatorRow = createSeparator(ListSeparator(), false)
    val middleComponent = panel {
      row {
        cell(permissions)
          .align(AlignX.LEFT)
          .customize(UnscaledGaps(6, 20, 6, 12)).applyToComponent { isOpaque = false }
        // The left gap is zero because the combo box cell already leaves a 12-unit right gap.
        createStartLinkButton(permissions).customize(UnscaledGaps(6, 0, 6, 20))
      }
      row {
        // This is a red button whose click runs StopSessionActions.stop for this project.
        createRedButton(CodeWithMeBackendBundle.message(
          decryptString(138147780 - 25600, -138147780 - -752, 14010321453889L.toInt()))) { StopSessionActions.stop(project) }.customize(
          UnscaledGaps(6, 20, 6, 20))
      }
      row {
        cell(separatorRow)
          .align(Align.FILL)
          .customize(UnscaledGaps(4, 0, 0, 0))
          .visibleIf(sessionEnabledProperty)
      }
    }.withMinimumWidth(280).apply { isOpaque = false }

    return middleComponent
  }

  override fun createBottomPane(): JComponent {
    val bottomPanel = Wrapper()
    // Each value of sessionEnabled swaps the wrapper's content. A disabled session gets a freshly
    // built status panel, and an enabled one gets the shared user list.
    userManager.sessionEnabled.advise(lifetime) { sessionEnabled ->
      //Status text
      if (!sessionEnabled) {
        bottomPanel.setContent(panel {
          row {
            val key = 55641365996361L.toInt()
            // The message shown depends on whether Code With Me is enabled in the
            // application-level system settings.
            val statusText =
              if (ApplicationManager.getApplication().service<CodeWithMeSystemSettings>().isCodeWithMeEnabled.value) CodeWithMeBackendBundle.message(
                decryptString(64617510 + (-18528).toChar().code, 64617510 + (-15159).toChar().code, key))
              else CodeWithMeBackendBundle.message(
                decryptString(64617510 + (-18529).toChar().code, -64617510 + -(-10591).toChar().code, key))
            // The second argument limits line length so long status text wraps. The info
            // foreground makes it read as secondary text.
            text(statusText, 30).applyToComponent { foreground = UIUtil.getLabelInfoForeground() }.customize(
              UnscaledGaps(4, 20, 0, 20))
          }
          row {
            val key = 123942104719610L.toInt()
            // Clicking the label opens the system browser at an address read from the common
            // bundle.
            val linkLabel = LinkLabel<Unit>(CodeWithMeCommonBundle.message(
              decryptString(-2061468960 + -(-13712).toChar().code, -2061468960 + -(-21398).toChar().code, key)),
                                            AllIcons.Ide.External_link_arrow) { _, _ ->
              BrowserUtil.browse(CodeWithMeCommonBundle.message(
                decryptString(1273869330 + (-2601).toChar().code, -1273869330 + -(-5550).toChar().code,
                              87382383589732L.toInt())))
            }
            // Putting the text on the left makes the external-link arrow icon trail the label.
            linkLabel.horizontalTextPosition = SwingConstants.LEFT
            cell(linkLabel).customize(UnscaledGaps(6, 20, 8, 20))
          }
        }.apply { isOpaque = false })
      }
      else {
        // The same myUserList component is reused on every switch, so its state survives toggling.
        bottomPanel.setContent(myUserList)
      }
      // The popup is packed only when visible, so the first call made before showing does not
      // resize it. When it does run, it refits width and height to the new content.
      if (isVisible) pack(true, true)
    }
    return bottomPanel
  }

  override fun getUserState(action: RdUserActionGroup): Pair<String?, Icon?> {
    val permissionModel = CwmSharedPermissionManager.getInstance(project)
      .getClientPermissionModel(ClientSessionsManager.getProjectSession(project, action.user.clientId)!!)
    // The base class's text is kept, and only the icon is replaced by the icon of the mode derived
    // from the permission model.
    return Pair(super.getUserState(action).first, with(CWMHostPopupHandlerNewUI) { permissionModel.toMode() }.icon)
  }

  /**
   * One button serves both roles. Without a session a click starts one, and with a session it
   * copies the invite link and shows the copied look.
   */
  private fun Row.createStartLinkButton(permissions: ComboBox<Any>): Cell<JButton> = button("") {
    val button = it.source as JButton
    if (!userManager.sessionEnabled.value) {
      startSession(button, permissions)
    }
    else {
      CopyLinkActions.copy(project)
      showLinkCopiedAnimation(button)
    }
  }
    .applyToComponent {
      // Initial state follows whether a session is already running
      if (userManager.sessionEnabled.value) {
        setCopyLink(this)
      }
      else {
        setStartSession(this)
      }
      // Only the transition to disabled is handled here, resetting to the start look. The look
      // after a start is set by the callback passed in startSession.
      sessionEnabledProperty.afterChange { enabled ->
        if (!enabled) {
          setStartSession(this)
        }
      }
      // The button is not focusable, so clicking it leaves keyboard focus where it was in the
      // popup.
      isFocusable = false
    }
    .align(AlignX.FILL)

  /**
   * The combo box is locked so permissions cannot change mid-start. The runner receives a lambda
   * that stops the project session and another that shows the copied look and unlocks the combo
   * box again.
   */
  private fun startSession(button: JButton, permissions: ComboBox<Any>) {
    permissions.isEnabled = false
    setSessionStarting(button)
    SessionActionHolder.runner
      .run(project, false, { CwmProjectSession.getInstance(project).stop() },
           { showLinkCopiedAnimation(button); permissions.isEnabled = true })
  }

  /**
   * The restore runs on the EDT because it touches Swing state. Launching on the popup lifetime
   * cancels the delay if the popup closes first.
   */
  private fun showLinkCopiedAnimation(button: JButton) {
    setLinkCopied(button)
    lifetime.launch(Dispatchers.EDT) {
      delay(800.milliseconds)
      setCopyLink(button)
    }
  }

  /**
   * This enables the button, drops its icon and sets three client properties to the green
   * background and foreground. It also clears the default-button style.
   */
  private fun setLinkCopied(button: JButton) = button.apply {
    val key = 20618159384489L.toInt()
    isEnabled = true
    icon = null
    @Suppress("DialogTitleCapitalization")
    text = CodeWithMeBackendBundle.message(decryptString(-1978632720 - -16714, 1978632720 - 14726, key))
    putClientProperty(decryptString(-1978632720 - -16713, 1978632720 - 17794, key), CWMHostPopupHandlerNewUI.GREEN_BUTTON_BG)
    putClientProperty(decryptString(-1978632720 - -16712, 1978632720 - 20413, key), CWMHostPopupHandlerNewUI.GREEN_BUTTON_BG)
    putClientProperty(decryptString(-1978632720 - -16711, -1978632720 - -10915, key), CWMHostPopupHandlerNewUI.GREEN_BUTTON_FG)
    putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
  }

  /**
   * The same three client properties set by setLinkCopied are reset to null here, so the green
   * colours do not persist after the 800 ms delay.
   */
  private fun setCopyLink(button: JButton) = button.apply {
    val key = 14453512865443L.toInt()
    isEnabled = true
    icon = AllIcons.CodeWithMe.CwmInvite
    text = CodeWithMeBackendBundle.message(decryptString(947898240 + (-28996).toChar().code, -947898240 - 23603, key))
    putClientProperty(decryptString(947898240 + (-28993).toChar().code, -947898240 - 29778, key), null)
    putClientProperty(decryptString(947898240 + (-28994).toChar().code, 947898240 + 27379, key), null)
    putClientProperty(decryptString(947898240 + (-28999).toChar().code, 947898240 + 18568, key), null)
    putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
  }

  /**
   * The button is disabled and shows a spinner while starting, so repeated clicks cannot trigger a
   * second start.
   */
  private fun setSessionStarting(button: JButton) = button.apply {
    val key = 74946088371889L.toInt()
    isEnabled = false
    icon = SpinningProgressIcon()
    text = CodeWithMeBackendBundle.message(
      decryptString(-1090895610 - 27356, -1090895610 + -(-28812).toChar().code, key))
    putClientProperty(decryptString(-1090895610 - 27353, 1090895610 + (-31422).toChar().code, key), null)
    putClientProperty(decryptString(-1090895610 - 27354, -1090895610 + -(-29019).toChar().code, key), null)
    putClientProperty(decryptString(-1090895610 - 27355, -1090895610 + -(-20244).toChar().code, key), null)
    putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
  }

  /**
   * This sets the label, launches startSessionCoroutine on the lifetime with that label and
   * button, then disables the button and marks it as the default style. This method itself never
   * re-enables it.
   */
  private fun setStartSession(button: JButton) = button.apply {
    val key = 91355574927229L.toInt()
    // The local `text` shadows the button's own text property, which is why setText is called
    // explicitly.
    val text = CodeWithMeBackendBundle.message(
      decryptString(1620549480 - 28547, 1620549480 - (-31088).toChar().code, key))
    setText(text)
    lifetime.launch {
      startSessionCoroutine(text, button)
    }
    isEnabled = false
    toolTipText = CodeWithMeBackendBundle.message(decryptString(1620549480 - 28548, -1620549480 - -26566, key))
    icon = null
    putClientProperty(decryptString(1620549480 - 28551, -1620549480 - -23896, key), null)
    putClientProperty(decryptString(1620549480 - 28552, 1620549480 - 21435, key), null)
    putClientProperty(decryptString(1620549480 - 28545, 1620549480 - 13714, key), null)
    putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, true)
  }

  /**
   * The name is read from the application-level enterprise configuration service on each access
   * and may be null.
   */
  override val companyName: String?
    get() = ApplicationManager.getApplication().service<CodeWithMeEnterpriseConfiguration>().companyName

  companion object {
    /**
     * Both tables have 32 slots. Any index computed by decryptString must fall in 0..31.
     */
    private val encodedStrings = arrayOfNulls<String>(32)
    private val decodedStrings = arrayOfNulls<String>(32)

    init {
      // Two packed tables; each entry is unmasked here and fully decrypted on first use
      val count = unpackStrings("", 10, 73, 0)
      unpackStrings("", 2, 23, count)
    }

    // Splits length-prefixed segments out of the packed data, unmasking each into the table
    private fun unpackStrings(data: String, firstLength: Int, mask: Int, start: Int): Int {
      var index = start
      var position = 0
      var length = firstLength
      while (true) {
        // This takes the current segment, which is length characters starting at position.
        val chars = data.substring(position, position + length).toCharArray()
        for (j in chars.indices) {
          // The per-character mask cycles over seven values by index. For example, j = 8 gives 8 %
          // 7 = 1, so the character is xored with (mask xor 97).
          chars[j] = (chars[j].code xor (mask xor segmentMask(j % 7))).toChar()
        }
        encodedStrings[index++] = String(chars).intern()
        position += length
        // Reaching the end returns the next free slot, which becomes the start for the following
        // call.
        if (position >= data.length) return index
        // Each later segment's length is the code of the single character right after the previous
        // segment. That character is skipped before reading.
        length = data[position].code
        position++
      }
    }

    /**
     * Positions 0 to 5 map to fixed values and everything else gives 77. Callers pass j % 7, so
     * only position 6 reaches the else branch.
     */
    private fun segmentMask(position: Int): Int = when (position) {
      0 -> 32; 1 -> 97; 2 -> 41; 3 -> 81; 4 -> 74; 5 -> 51
      else -> 77
    }

    // Decrypts a table entry selected by id and key, caching the result
    private fun decryptString(id: Int, seed: Int, key: Int): String {
      // The table index is id xor key xor 0x5096, kept to its low 16 bits.
      val index = (id xor key xor 0x5096) and 0xffff
      // Each slot is decrypted once, and later calls return the cached string.
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // The low byte of the first encrypted character picks a shift from this 256-entry table.
        // 255 falls through to the else value.
        val shift = when (chars[0].code and 0xff) {
          0 -> 113; 1 -> 208; 2 -> 60; 3 -> 71; 4 -> 154; 5 -> 12; 6 -> 251; 7 -> 193
          8 -> 72; 9 -> 130; 10 -> 160; 11 -> 119; 12 -> 66; 13 -> 183; 14 -> 140; 15 -> 197
          16 -> 219; 17 -> 77; 18 -> 215; 19 -> 111; 20 -> 62; 21 -> 86; 22 -> 255; 23 -> 245
          24 -> 250; 25 -> 56; 26 -> 121; 27 -> 116; 28 -> 222; 29 -> 61; 30 -> 244; 31 -> 79
          32 -> 59; 33 -> 29; 34 -> 210; 35 -> 112; 36 -> 11; 37 -> 203; 38 -> 37; 39 -> 91
          40 -> 185; 41 -> 186; 42 -> 106; 43 -> 46; 44 -> 63; 45 -> 70; 46 -> 44; 47 -> 54
          48 -> 7; 49 -> 76; 50 -> 23; 51 -> 27; 52 -> 143; 53 -> 163; 54 -> 68; 55 -> 170
          56 -> 246; 57 -> 178; 58 -> 155; 59 -> 19; 60 -> 166; 61 -> 236; 62 -> 223; 63 -> 90
          64 -> 48; 65 -> 212; 66 -> 209; 67 -> 120; 68 -> 118; 69 -> 159; 70 -> 132; 71 -> 148
          72 -> 142; 73 -> 95; 74 -> 167; 75 -> 99; 76 -> 235; 77 -> 238; 78 -> 198; 79 -> 248
          80 -> 220; 81 -> 1; 82 -> 224; 83 -> 126; 84 -> 169; 85 -> 129; 86 -> 80; 87 -> 172
          88 -> 105; 89 -> 39; 90 -> 182; 91 -> 107; 92 -> 214; 93 -> 149; 94 -> 253; 95 -> 20
          96 -> 127; 97 -> 175; 98 -> 201; 99 -> 10; 100 -> 51; 101 -> 18; 102 -> 144; 103 -> 84
          104 -> 17; 105 -> 151; 106 -> 47; 107 -> 88; 108 -> 103; 109 -> 134; 110 -> 249; 111 -> 156
          112 -> 100; 113 -> 123; 114 -> 173; 115 -> 232; 116 -> 89; 117 -> 43; 118 -> 150; 119 -> 162
          120 -> 131; 121 -> 13; 122 -> 218; 123 -> 192; 124 -> 195; 125 -> 174; 126 -> 237; 127 -> 152
          128 -> 161; 129 -> 75; 130 -> 247; 131 -> 190; 132 -> 177; 133 -> 233; 134 -> 41; 135 -> 157
          136 -> 40; 137 -> 239; 138 -> 240; 139 -> 122; 140 -> 115; 141 -> 124; 142 -> 97; 143 -> 200
          144 -> 33; 145 -> 146; 146 -> 230; 147 -> 176; 148 -> 229; 149 -> 194; 150 -> 94; 151 -> 141
          152 -> 138; 153 -> 114; 154 -> 147; 155 -> 31; 156 -> 93; 157 -> 226; 158 -> 0; 159 -> 81
          160 -> 4; 161 -> 202; 162 -> 184; 163 -> 211; 164 -> 42; 165 -> 16; 166 -> 228; 167 -> 74
          168 -> 117; 169 -> 128; 170 -> 243; 171 -> 231; 172 -> 73; 173 -> 92; 174 -> 241; 175 -> 3
          176 -> 52; 177 -> 24; 178 -> 217; 179 -> 110; 180 -> 78; 181 -> 6; 182 -> 165; 183 -> 179
          184 -> 38; 185 -> 15; 186 -> 168; 187 -> 53; 188 -> 64; 189 -> 125; 190 -> 181; 191 -> 65
          192 -> 153; 193 -> 69; 194 -> 199; 195 -> 45; 196 -> 205; 197 -> 2; 198 -> 252; 199 -> 145
          200 -> 187; 201 -> 191; 202 -> 14; 203 -> 57; 204 -> 180; 205 -> 188; 206 -> 21; 207 -> 216
          208 -> 108; 209 -> 135; 210 -> 98; 211 -> 83; 212 -> 137; 213 -> 189; 214 -> 207; 215 -> 67
          216 -> 196; 217 -> 164; 218 -> 30; 219 -> 254; 220 -> 5; 221 -> 26; 222 -> 158; 223 -> 35
          224 -> 28; 225 -> 133; 226 -> 227; 227 -> 55; 228 -> 136; 229 -> 139; 230 -> 109; 231 -> 8
          232 -> 9; 233 -> 36; 234 -> 96; 235 -> 22; 236 -> 82; 237 -> 171; 238 -> 32; 239 -> 85
          240 -> 25; 241 -> 49; 242 -> 221; 243 -> 242; 244 -> 87; 245 -> 234; 246 -> 213; 247 -> 225
          248 -> 50; 249 -> 34; 250 -> 101; 251 -> 102; 252 -> 204; 253 -> 206; 254 -> 104
          else -> 58
        }
        // The even-position key comes from the low byte of seed xor key, and the odd-position key
        // from the next byte.
        val mixed = seed xor key
        var evenKey = (mixed and 0xff) - shift
        // Subtracting the shift can go negative, so 256 is added back to stay in 0..255. For
        // example, a byte of 10 with a shift of 20 gives -10, which becomes 246.
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) oddKey += 256
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            // The key rotates right by 3 within 8 bits and is then xored with the just-decrypted
            // character. For example, 0x81 rotates to 0x30, because (0x10 or 0x1020) and 0xff is
            // 0x30. Each character therefore depends on earlier ones at the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        // The decrypted string is interned and stored in the slot, which skips the work on later
        // calls.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
