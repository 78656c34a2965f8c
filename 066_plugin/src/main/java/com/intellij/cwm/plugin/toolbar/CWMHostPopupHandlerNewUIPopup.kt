/*
 * Builds the host-side popup for a shared session. Its middle pane holds a permissions combo box,
 * one button that either starts sharing or copies the join link, a stop-sharing button and a
 * separator. Its bottom pane switches between an explanatory empty state and the user list
 * whenever userManager.sessionEnabled changes. The start/copy button moves between four looks,
 * each set by one of the set helpers: start, starting, copied and copy link. A coroutine on the
 * inherited lifetime turns "copied" back into "copy link" after 800 ms. Texts and several
 * client-property keys are looked up through decryptString, which decodes entries of a companion
 * table on first use and caches them.
 */
package com.intellij.cwm.plugin.toolbar

import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.license.InviteLinkSource
import com.intellij.cwm.plugin.license.SessionCloser
import com.intellij.cwm.plugin.license.StartupActions
import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.cwm.plugin.join.CopyJoinLinkAction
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
import org.jetbrains.annotations.Nls

import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.SwingConstants

import kotlin.time.Duration.Companion.milliseconds

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Host variant of CWMNewStartSessionPopup; event is kept to build the permissions combo box, and
 * project to reach project-scoped services such as the permission manager, session closer and
 * startup actions.
 */
internal class CWMHostPopupHandlerNewUIPopup(private val event: AnActionEvent, private val project: Project) : CWMNewStartSessionPopup(
  event) {

  /**
   * Registers a permissions listener against lifetime before the base class runs its own checks,
   * so the per-user icons that getUserState derives from permission models are redrawn whenever
   * permissions change; the base result is returned unchanged.
   */
  override fun beforeShow(): Boolean {
    CwmSharedPermissionManager.getInstance(project).addListener(lifetime, object : SharedPermissionManagerListener {
      override fun permissionsChanged() {
        myUserList.repaint()
      }
    })

    return super.beforeShow()
  }

  /**
   * Three rows: combo box plus start/copy button, stop-sharing button, and a separator; the pane
   * is at least 280 wide and non-opaque so the popup background shows through.
   */
  override fun createMiddlePane(): JComponent {
    val permissionsCombobox = CWMHostPopupHandlerNewUI.createPermissionsCombobox(event, project)
    val startLinkPane = panel {
      row {
        cell(permissionsCombobox)
          .align(AlignX.LEFT)
          .customize(UnscaledGaps(top = 6, left = 20, bottom = 6, right = 12))
          .applyToComponent { isOpaque = false }

        // The button is handed the combo box so startSession can disable it while a session is
        // starting and re-enable it in the completion callback.
        createStartLinkButton(permissionsCombobox)
          .customize(UnscaledGaps(top = 6, bottom = 6, right = 20))
      }
      row {
        // Only the low 32 bits of the literal survive toInt(); decryptString mixes that key with
        // its index and seed arguments to pick a table slot and decode the bundle key.
        val key = 92498130840588L.toInt()
        val stopSharingButton = createRedButton(this, CodeWithMeBackendBundle.message(
          decryptString(1715182020 - (-27673).toChar().code, -1715182020 - -31857, key))) {
          // Ends sharing for this project; the resulting change of sessionEnabled is what resets
          // the button and bottom pane elsewhere in this class.
          SessionCloser.instance.close(project)
        }
        stopSharingButton.customize(UnscaledGaps(top = 6, bottom = 6, right = 20, left = 20))
      }
      row {
        // Bound to sessionEnabledProperty, so the separator only appears while sharing is on, i.e.
        // when the user list is shown beneath it.
        val separator = createSeparator(ListSeparator(), false)
        cell(separator)
          .align(Align.FILL)
          .customize(UnscaledGaps(top = 4, bottom = 0))
          .visibleIf(sessionEnabledProperty)
      }
    }.withMinimumWidth(280)
    startLinkPane.isOpaque = false

    return startLinkPane
  }

  override fun getCompanyName(): String {
    return ApplicationManager.getApplication().service<CodeWithMeEnterpriseConfiguration>().companyName
  }

  /**
   * Returns one Wrapper and replaces its content on every sessionEnabled value, so the bottom pane
   * object stays the same while what it shows changes.
   */
  override fun createBottomPane(): JComponent {
    val emptyState = Wrapper()
    userManager.sessionEnabled.advise(lifetime) { sharingEnabled ->
      if (!sharingEnabled) {
        // Host has not started sharing, show empty list
        val emptyStatePanel = panel {
          row {
            val key = 57866976669235L.toInt()
            // Two different bundle messages explain the empty list: one when the
            // isCodeWithMeEnabled system setting is true, the other when it is false.
            val reason =
              if (ApplicationManager.getApplication().service<CodeWithMeSystemSettings>().isCodeWithMeEnabled.value) {
                CodeWithMeBackendBundle.message(
                  decryptString(882232170 + (-17282).toChar().code, -882232170 + -(-9887).toChar().code, key))
              }
              else {
                CodeWithMeBackendBundle.message(
                  decryptString(882232170 + (-17279).toChar().code, -882232170 + -(-10797).toChar().code, key))
              }
            text(reason, maxLineLength = 30).applyToComponent { foreground = UIUtil.getLabelInfoForeground() }
              .customize(UnscaledGaps(top = 4, left = 20, right = 20))
          }
          row {
            val key = 133211695987756L.toInt()
            // Link label with an external-link arrow; clicking it opens in the browser a URL that
            // is itself read from the common bundle, not hard-coded here.
            val link = LinkLabel<Unit>(CodeWithMeCommonBundle.message(
              decryptString(-1009632210 + -(-22980).toChar().code, 1009632210 + (-25071).toChar().code, key)),
                                       AllIcons.Ide.External_link_arrow) { _, _ ->
              BrowserUtil.browse(CodeWithMeCommonBundle.message(
                decryptString(-957073140 - -(-4284).toChar().code, 956942070 + (-18007).toChar().code,
                              24948508000649L.toInt())))
            }.apply {
              // Text to the left of the icon puts the arrow after the label text.
              horizontalTextPosition = SwingConstants.LEFT
            }
            cell(link).customize(UnscaledGaps(top = 6, bottom = 8, left = 20, right = 20))
          }
        }
        emptyStatePanel.isOpaque = false

        emptyState.setContent(emptyStatePanel)
      }
      else {
        // Host has started sharing, show user list
        emptyState.setContent(myUserList)
      }
      // Before the popup is visible there is nothing to resize; once shown, pack(true, true)
      // refits width and height to the newly set content.
      if (isVisible) {
        pack(true, true)
      }
    }

    return emptyState
  }

  /**
   * Keeps the base class's user text but swaps the icon for the one matching the client's
   * permission mode; the !! makes this throw if a listed user has no session in this project.
   */
  override fun getUserState(action: RdUserActionGroup): Pair<@Nls String, Icon> {
    val permissionManager = CwmSharedPermissionManager.getInstance(project)
    val session = ClientSessionsManager.getProjectSession(project, action.user.clientId)!!
    val permissionModel = permissionManager.getClientPermissionModel(session)
    return super.getUserState(action).first to CWMHostPopupHandlerNewUI.toMode(permissionModel).icon
  }

  /**
   * The button is created with empty text and given its first look in applyToComponent; the click
   * handler reads sessionEnabled at click time, so the same button copies the link when sharing is
   * on and starts a session when it is off.
   */
  private fun Row.createStartLinkButton(combobox: ComboBox<Any>): Cell<JButton> {
    return button("") {
      val linkButton = it.source as JButton
      if (userManager.sessionEnabled.value) {
        CopyJoinLinkAction.copyLink(project)

        showLinkCopiedAnimation(linkButton)
      }
      else {
        startSession(linkButton, combobox)
      }
    }.applyToComponent {
      if (userManager.sessionEnabled.value) {
        setCopyLink(this)
      }
      else {
        setStartSession(this)
      }
      // Only the switch to disabled is handled here; the switch to enabled is covered by
      // startSession's callback, which shows the copied look and later the copy-link look.
      sessionEnabledProperty.afterChange { sessionEnabled ->
        if (!sessionEnabled) {
          setStartSession(this)
        }
      }
      // Not focusable, so clicking it does not take focus from other parts of the popup.
      isFocusable = false
    }
      .align(AlignX.FILL)
  }

  /**
   * Order matters: the combo box is disabled and the spinner look applied before StartupActions
   * starts the session; of the two lambdas passed, the first cancels invite-link customizations,
   * the second shows the copied animation and re-enables the combo box.
   */
  private fun startSession(button: JButton, combobox: ComboBox<Any>) {
    combobox.isEnabled = false
    setSessionStarting(button)
    StartupActions.instance.startSession(project, false, {
      InviteLinkSource.getInstance(project).cancelCustomizations()
    }, {
                                           showLinkCopiedAnimation(button)

                                           combobox.isEnabled = true
                                         })
  }

  /**
   * Example: a click at t = 0 sets the copied look; at t = 800 ms the coroutine, running on the
   * EDT, restores the copy-link look, unless lifetime has ended first.
   */
  private fun showLinkCopiedAnimation(button: JButton) {
    setLinkCopied(button)
    lifetime.launch(Dispatchers.EDT) {
      delay(800.milliseconds)
      setCopyLink(button)
    }
  }

  /**
   * Copied look: enabled, no icon, confirmation text, and three client properties (keys from
   * decryptString) set to the green background twice and the green foreground once; clearing
   * DEFAULT_STYLE_KEY keeps the default-button style from applying.
   */
  private fun setLinkCopied(button: JButton) {
    val key = 132489147924003L.toInt()
    button.isEnabled = true

    button.icon = null
    button.text = CodeWithMeBackendBundle.message(
      decryptString(-2003273880 - -(-24452).toChar().code, 2003273880 - (-13663).toChar().code, key))
    button.putClientProperty(decryptString(-2003273880 - -(-24449).toChar().code, -2003273880 - -(-25655).toChar().code, key),
                             CWMHostPopupHandlerNewUI.GREEN_BUTTON_BG)
    button.putClientProperty(decryptString(-2003273880 - -(-24450).toChar().code, -2003273880 - -(-149).toChar().code, key),
                             CWMHostPopupHandlerNewUI.GREEN_BUTTON_BG)
    button.putClientProperty(decryptString(-2003273880 - -(-24447).toChar().code, 2003273880 - (-6299).toChar().code, key),
                             CWMHostPopupHandlerNewUI.GREEN_BUTTON_FG)

    button.putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
  }

  /**
   * Copy-link look: enabled, invite icon, copy text, three decryptString-keyed client properties
   * reset to null and the default style cleared.
   */
  private fun setCopyLink(button: JButton) {
    val key = 3127152201982L.toInt()
    button.isEnabled = true

    button.icon = AllIcons.CodeWithMe.CwmInvite
    button.text = CodeWithMeBackendBundle.message(decryptString(416016180 + 4609, 416016180 - 282, key))
    button.putClientProperty(decryptString(416016180 + 4610, -416016180 - -8165, key), null)
    button.putClientProperty(decryptString(416016180 + 4611, -416016180 - -7423, key), null)
    button.putClientProperty(decryptString(416016180 + 4604, 416016180 - 19068, key), null)

    button.putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
  }

  /**
   * Starting look: disabled with a spinning progress icon so it cannot be clicked twice while the
   * session starts; colour properties and default style are cleared.
   */
  private fun setSessionStarting(button: JButton) {
    val key = 74071536153836L.toInt()
    button.isEnabled = false

    button.icon = SpinningProgressIcon()
    button.text = CodeWithMeBackendBundle.message(decryptString(530178150 - 17219, -530178150 - -18443, key))
    button.putClientProperty(decryptString(530178150 - 17218, -530178150 - -15625, key), null)
    button.putClientProperty(decryptString(530178150 - 17217, -530178150 - -12863, key), null)
    button.putClientProperty(decryptString(530178150 - 17220, 530178150 + 6212, key), null)

    button.putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
  }

  /**
   * Start look, the only one that sets DEFAULT_STYLE_KEY to true. The button is disabled with an
   * explanatory tooltip, and the launched coroutine re-enables it on the EDT.
   */
  private fun setStartSession(button: JButton) {
    val key = 547084187078L.toInt()
    val text = CodeWithMeBackendBundle.message(decryptString(1623301950 + 31948, 1623301950 + (-19842).toChar().code, key))
    button.text = text
    // When called on the EDT, the withContext block cannot run before this call returns, so the
    // disabling below happens first; the text check then leaves the button alone if another look
    // has replaced the start text meanwhile.
    lifetime.launch {
      withContext(Dispatchers.EDT) {
        // Re-enable the button only if it still shows the start text
        if (button.text == text) {
          button.isEnabled = true
          button.toolTipText = null
        }
      }
    }

    button.isEnabled = false
    button.toolTipText = CodeWithMeBackendBundle.message(decryptString(1623301950 + 31949, 1623301950 + (-9742).toChar().code, key))

    button.icon = null
    button.putClientProperty(decryptString(1623301950 + 31952, -1623301950 + -(-31943).toChar().code, key), null)
    button.putClientProperty(decryptString(1623301950 + 31953, -1623301950 + -(-28721).toChar().code, key), null)
    button.putClientProperty(decryptString(1623301950 + 31946, 1623301950 + (-9662).toChar().code, key), null)

    button.putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, true)
  }

  /**
   * Two parallel 32-slot tables: encodedStrings is filled once in init, decodedStrings caches each
   * entry after decryptString first decodes it.
   */
  companion object {
    // Strings are kept encoded and decoded on first use
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    init {
      val strings = arrayOfNulls<String>(32)
      // The second block is written starting at the slot count returned by the first, so both
      // blocks share one array without overlap.
      val count = unpack("", 10, 21, strings, 0)
      unpack("", 2, 27, strings, count)
      encodedStrings = strings
      decodedStrings = arrayOfNulls(32)
    }

    // Each entry of a block is prefixed by its length; the first entry's length is given separately
    private fun unpack(block: String, firstLength: Int, salt: Int, into: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var position = 0
      while (true) {
        val chars = block.substring(position, position + length).toCharArray()
        for (index in chars.indices) {
          chars[index] = (chars[index].code xor (salt xor blockMask(index % 7))).toChar()
        }
        into[count++] = String(chars).intern()
        position += length
        if (position >= block.length) {
          return count
        }
        length = block[position].code
        position++
      }
    }

    /**
     * Seven-step mask cycle; index 6 and above maps to 50, and callers only pass 0..6.
     */
    private fun blockMask(index: Int): Int = when (index) {
      0 -> 34; 1 -> 11; 2 -> 116; 3 -> 52; 4 -> 103; 5 -> 119
      else -> 50
    }

    /**
     * Maps index, key and 0x29c2 to a slot by XOR and a 16-bit mask, then decodes that slot once.
     * The low byte of the first character picks an offset from keyOffset. Two running keys, the
     * low and second bytes of seed xor key minus that offset (wrapped into 0..255), decode even
     * and odd positions. After each character its key is rotated right by 3 within 8 bits and
     * XORed with the decoded character, e.g. 0x01 becomes 0x20 before the XOR.
     */
    private fun decryptString(index: Int, seed: Int, key: Int): String {
      val slot = (index xor key xor 0x29c2) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        val offset = keyOffset(chars[0].code and 0xff)
        val mixed = seed xor key
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }

    /**
     * Lookup for 0..254; 255 and any other value give 133, and since callers mask to a byte, the
     * fallback only covers 255.
     */
    private fun keyOffset(value: Int): Int = when (value) {
      0 -> 190; 1 -> 138; 2 -> 62; 3 -> 162; 4 -> 103; 5 -> 36; 6 -> 91; 7 -> 112; 8 -> 200; 9 -> 82
      10 -> 197; 11 -> 22; 12 -> 106; 13 -> 42; 14 -> 198; 15 -> 171; 16 -> 84; 17 -> 60; 18 -> 232; 19 -> 212
      20 -> 56; 21 -> 99; 22 -> 100; 23 -> 136; 24 -> 169; 25 -> 45; 26 -> 234; 27 -> 130; 28 -> 176; 29 -> 179
      30 -> 75; 31 -> 94; 32 -> 196; 33 -> 38; 34 -> 153; 35 -> 101; 36 -> 229; 37 -> 157; 38 -> 230; 39 -> 203
      40 -> 15; 41 -> 39; 42 -> 30; 43 -> 70; 44 -> 17; 45 -> 66; 46 -> 216; 47 -> 217; 48 -> 141; 49 -> 172
      50 -> 68; 51 -> 204; 52 -> 93; 53 -> 178; 54 -> 34; 55 -> 164; 56 -> 137; 57 -> 247; 58 -> 3; 59 -> 175
      60 -> 208; 61 -> 148; 62 -> 121; 63 -> 195; 64 -> 128; 65 -> 80; 66 -> 44; 67 -> 170; 68 -> 64; 69 -> 18
      70 -> 53; 71 -> 90; 72 -> 241; 73 -> 168; 74 -> 6; 75 -> 65; 76 -> 237; 77 -> 183; 78 -> 9; 79 -> 109
      80 -> 214; 81 -> 174; 82 -> 255; 83 -> 24; 84 -> 251; 85 -> 108; 86 -> 73; 87 -> 7; 88 -> 61; 89 -> 19
      90 -> 199; 91 -> 210; 92 -> 98; 93 -> 201; 94 -> 118; 95 -> 114; 96 -> 155; 97 -> 54; 98 -> 2; 99 -> 156
      100 -> 219; 101 -> 23; 102 -> 104; 103 -> 77; 104 -> 166; 105 -> 107; 106 -> 47; 107 -> 5; 108 -> 226; 109 -> 194
      110 -> 135; 111 -> 57; 112 -> 227; 113 -> 131; 114 -> 211; 115 -> 252; 116 -> 248; 117 -> 67; 118 -> 245; 119 -> 33
      120 -> 132; 121 -> 250; 122 -> 50; 123 -> 242; 124 -> 154; 125 -> 173; 126 -> 240; 127 -> 14; 128 -> 35; 129 -> 72
      130 -> 59; 131 -> 150; 132 -> 207; 133 -> 243; 134 -> 224; 135 -> 228; 136 -> 215; 137 -> 127; 138 -> 88; 139 -> 58
      140 -> 140; 141 -> 11; 142 -> 126; 143 -> 1; 144 -> 119; 145 -> 29; 146 -> 13; 147 -> 209; 148 -> 246; 149 -> 89
      150 -> 26; 151 -> 253; 152 -> 129; 153 -> 63; 154 -> 221; 155 -> 74; 156 -> 165; 157 -> 139; 158 -> 97; 159 -> 81
      160 -> 159; 161 -> 193; 162 -> 120; 163 -> 79; 164 -> 31; 165 -> 78; 166 -> 223; 167 -> 55; 168 -> 142; 169 -> 20
      170 -> 181; 171 -> 95; 172 -> 28; 173 -> 41; 174 -> 177; 175 -> 187; 176 -> 152; 177 -> 110; 178 -> 69; 179 -> 182
      180 -> 27; 181 -> 40; 182 -> 238; 183 -> 192; 184 -> 12; 185 -> 151; 186 -> 244; 187 -> 116; 188 -> 76; 189 -> 71
      190 -> 202; 191 -> 117; 192 -> 185; 193 -> 122; 194 -> 92; 195 -> 233; 196 -> 48; 197 -> 180; 198 -> 52; 199 -> 218
      200 -> 206; 201 -> 231; 202 -> 85; 203 -> 125; 204 -> 191; 205 -> 105; 206 -> 134; 207 -> 143; 208 -> 249; 209 -> 235
      210 -> 254; 211 -> 188; 212 -> 4; 213 -> 32; 214 -> 160; 215 -> 51; 216 -> 25; 217 -> 220; 218 -> 236; 219 -> 213
      220 -> 167; 221 -> 145; 222 -> 49; 223 -> 239; 224 -> 16; 225 -> 225; 226 -> 87; 227 -> 146; 228 -> 96; 229 -> 186
      230 -> 113; 231 -> 205; 232 -> 21; 233 -> 102; 234 -> 83; 235 -> 111; 236 -> 184; 237 -> 43; 238 -> 46; 239 -> 222
      240 -> 147; 241 -> 8; 242 -> 144; 243 -> 161; 244 -> 158; 245 -> 163; 246 -> 37; 247 -> 10; 248 -> 189; 249 -> 124
      250 -> 149; 251 -> 115; 252 -> 0; 253 -> 123; 254 -> 86
      else -> 133
    }
  }
}
