/*
 * Builds the host-side popup for a shared session. The middle pane holds a permissions combobox,
 * one link button and a red terminate button. The bottom pane switches between the user list and
 * an explanatory message, depending on whether the session is enabled. The link button moves
 * through four looks (start, starting, link copied, copy link), applied by the private set helpers
 * in response to clicks and to changes of the session-enabled flag. Listeners and coroutines are
 * tied to the inherited popup lifetime. Button texts and client-property keys come from a
 * companion lookup that decodes table entries on first request and caches them by slot.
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
 * Host variant of the start-session popup. The members lifetime, userManager, myUserList,
 * sessionEnabledProperty, isVisible and pack are inherited rather than declared here. The event is
 * passed both to the base class and to the permissions combobox factory.
 */
internal class CWMHostPopup(
  private val event: AnActionEvent,
  private val project: Project,
) : CWMNewStartSessionPopup(event) {

  /**
   * The listener is registered under the popup lifetime before delegating, so permission edits
   * made while the popup is open repaint the user rows and their mode icons. Whether the popup is
   * shown at all is still decided by the base implementation's return value.
   */
  override fun beforeShow(): Boolean {
    // repaint the user list when permissions change
    CwmSharedPermissionManager.getInstance(project).addListener(lifetime, object : SharedPermissionManagerListener {
      override fun permissionsChanged() {
        myUserList.repaint()
      }
    })

    return super.beforeShow()
  }

  /**
   * Read from the enterprise configuration service on every access rather than being captured
   * once.
   */
  override val companyName: String
    get() = service<CodeWithMeEnterpriseConfiguration>().companyName

  /**
   * Lays out three rows: the combobox beside the link button, the terminate button, and a
   * separator. The panel is non-opaque, so the popup background shows through, and it is at least
   * 280 wide.
   */
  override fun createMiddlePane(): JComponent {
    val combobox = CWMHostPopupHandlerNewUI.createPermissionsCombobox(event, project)
    val panel = panel {
      row {
        cell(combobox)
          .align(AlignX.LEFT)
          .customize(UnscaledGaps(top = 6, left = 20, bottom = 6, right = 12))
          .applyToComponent { isOpaque = false }
        // A left gap of 0 is used because the combobox cell already reserves 12 on its right side.
        createStartLinkButton(this, combobox).customize(UnscaledGaps(6, 0, 6, 20))
      }
      row {
        // Clicking this row's button ends the session for this project through
        // ShutdownCodeWithMeAction.
        createRedButton(this, CodeWithMeBackendBundle.message(decrypt(-2006157420 - 51884, 2006157420 + 53080, 129186315088911L.toInt()))) {
          ShutdownCodeWithMeAction.terminateSession(project)
        }.customize(UnscaledGaps(6, 20, 6, 20))
      }
      row {
        // The separator is only visible while sessionEnabledProperty is true, so it divides the
        // controls from the user list only when that list is present.
        cell(createSeparator(ListSeparator(), false))
          .align(Align.FILL)
          .customize(UnscaledGaps(top = 4, left = 0, bottom = 0, right = 0))
          .visibleIf(sessionEnabledProperty)
      }
    }.withMinimumWidth(280)
    panel.isOpaque = false

    return panel
  }

  /**
   * Returns one Wrapper whose content is replaced each time sessionEnabled delivers a value to the
   * handler. A disabled session gets a freshly built message panel, and an enabled one gets the
   * shared user list. The subscription lasts as long as the popup lifetime.
   */
  override fun createBottomPane(): JComponent {
    val wrapper = Wrapper()
    userManager.sessionEnabled.advise(lifetime) { enabled ->
      if (!enabled) {
        val panel = panel {
          row {
            // The wording depends on whether Code With Me is enabled in system settings. The text
            // wraps at 30 characters and uses the info foreground colour, so it reads as a hint.
            text(
              if (service<CodeWithMeSystemSettings>().isCodeWithMeEnabled.value)
                CodeWithMeBackendBundle.message(decrypt(-777507240 - 9635, -777507240 + 10018, 65269840482392L.toInt()))
              else
                CodeWithMeBackendBundle.message(decrypt(-777507240 - 9634, 777507240 - 13608, 65269840482392L.toInt())),
              maxLineLength = 30).applyToComponent { foreground = UIUtil.getLabelInfoForeground() }
              .customize(UnscaledGaps(top = 4, left = 20, bottom = 0, right = 20))
          }
          row {
            // A link label with an external-link arrow. Clicking it opens, in the system browser,
            // an address taken from the common bundle.
            val label = LinkLabel<Unit>(CodeWithMeCommonBundle.message(decrypt(-849464670 + 5631, 849464670 - 15795, 107558016536649L.toInt())), AllIcons.Ide.External_link_arrow) { _, _ ->
              BrowserUtil.browse(CodeWithMeCommonBundle.message(decrypt(-2025817920 - 63311, -2025817920 - 40200, 109077258541470L.toInt())))
            }
            // This places the text to the left of the arrow icon.
            label.horizontalTextPosition = SwingConstants.LEFT
            cell(label).customize(UnscaledGaps(top = 6, left = 20, bottom = 8, right = 20))
          }
        }
        panel.isOpaque = false
        wrapper.setContent(panel)
      }
      else {
        // The same myUserList instance is reused on every switch back to the enabled state.
        wrapper.setContent(myUserList)
      }

      // The popup is repacked only when it is already visible, so it resizes to fit the swapped
      // content. While the popup is still being built, no pack happens here.
      if (isVisible) pack(true, true)
    }
    return wrapper
  }

  /**
   * Keeps the base text for the user but replaces the icon with the one for that client's current
   * permission mode. The `!!` throws if the project has no session for the user's clientId.
   */
  override fun getUserState(action: RdUserActionGroup): Pair<String?, Icon?> {
    val permissionManager = CwmSharedPermissionManager.getInstance(project)
    val peerSession = ClientSessionsManager.getProjectSession(project, action.user.clientId)!!
    val clientPermissionModel = permissionManager.getClientPermissionModel(peerSession)

    // toMode is an extension from CWMHostPopupHandlerNewUI, which is why the call runs inside
    // with() on that object.
    return super.getUserState(action).first to with(CWMHostPopupHandlerNewUI) { clientPermissionModel.toMode() }.icon
  }

  /**
   * The click handler checks sessionEnabled at click time. With a live session it copies the join
   * link and plays the copied animation; otherwise it starts a session. The initial look follows
   * the current flag. When the session ends, afterChange resets the button to start-session. When
   * the session begins, startSession's callback ends in the copy-link look via the animation.
   */
  private fun createStartLinkButton(row: Row, combobox: ComboBox<*>): Cell<JButton> = row.button("") {
    val button = it.source as JButton
    if (userManager.sessionEnabled.value) {
      CopyJoinLinkAction.copyLink(project)
      showLinkCopiedAnimation(button)
    }
    else {
      startSession(button, combobox)
    }
  }.applyToComponent {
    if (!userManager.sessionEnabled.value) {
      setStartSession(this)
    }
    else {
      setCopyLink(this)
    }
    sessionEnabledProperty.afterChange {
      if (!it) {
        setStartSession(this)
      }
    }
    isFocusable = false
  }.align(AlignX.FILL)

  /**
   * The combobox is disabled while the join link is created, so the permission choice stays fixed
   * until createJoinLink's callback runs. That callback shows the copied state and re-enables the
   * combobox.
   */
  private fun startSession(button: JButton, combobox: ComboBox<*>) {
    combobox.isEnabled = false
    setSessionStarting(button)
    BackendJoinLinkManager.getInstance(project).createJoinLink {
      showLinkCopiedAnimation(button)
      combobox.isEnabled = true
    }
  }

  /**
   * Shows the copied look, then reverts to copy-link after 800 ms on the EDT. For example, a click
   * at t=0 turns the button green, and at t≈800 ms it shows the invite icon and copy-link text
   * again. Because the coroutine runs under the popup lifetime, it does not outlive the popup.
   */
  private fun showLinkCopiedAnimation(button: JButton) {
    setLinkCopied(button)
    lifetime.launch(Dispatchers.EDT) {
      delay(800.milliseconds)
      setCopyLink(button)
    }
  }

  /**
   * Sets three client properties to the green colours from CWMHostPopupHandlerNewUI and clears the
   * default-button style, so the green colours apply instead.
   */
  private fun setLinkCopied(button: JButton) {
    val key = 68591429236349L.toInt()
    button.isEnabled = true
    button.icon = null
    button.text = CodeWithMeBackendBundle.message(decrypt(801493050 + 24146, -801493050 - 36938, key))
    button.putClientProperty(decrypt(801493050 + 24149, 801493050 + 16497, key), CWMHostPopupHandlerNewUI.GREEN_BUTTON_BG)
    button.putClientProperty(decrypt(801493050 + 24148, 801493050 + 17623, key), CWMHostPopupHandlerNewUI.GREEN_BUTTON_BG)
    button.putClientProperty(decrypt(801493050 + 24135, -801493050 - 30284, key), CWMHostPopupHandlerNewUI.GREEN_BUTTON_FG)
    button.putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
  }

  /**
   * Nulls the same three colour properties the copied look sets, which returns the button to its
   * normal colours, and shows the invite icon.
   */
  private fun setCopyLink(button: JButton) {
    val key = 33342334192062L.toInt()
    button.isEnabled = true
    button.icon = AllIcons.CodeWithMe.CwmInvite
    button.text = CodeWithMeBackendBundle.message(decrypt(503046660 + 28479, 503046660 + 34394, key))
    button.putClientProperty(decrypt(503046660 + 28476, 503046660 + 38244, key), null)
    button.putClientProperty(decrypt(503046660 + 28477, 503046660 + 21408, key), null)
    button.putClientProperty(decrypt(503046660 + 28482, 503046660 + 13369, key), null)
    button.putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
  }

  /**
   * The button is disabled with a spinner while the join link is being created. The colour
   * properties and default style are cleared, as in the copy-link look.
   */
  private fun setSessionStarting(button: JButton) {
    val key = 65769001490277L.toInt()
    button.isEnabled = false
    button.icon = SpinningProgressIcon()
    button.text = CodeWithMeBackendBundle.message(decrypt(167245320 + 39316, 167245320 + 53586, key))
    button.putClientProperty(decrypt(167245320 + 39315, 167245320 + 45995, key), null)
    button.putClientProperty(decrypt(167245320 + 39314, 167245320 + 62839, key), null)
    button.putClientProperty(decrypt(167245320 + 39317, 167245320 + 53982, key), null)
    button.putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
  }

  /**
   * The text is set first, and the block is launched on the EDT before the lines below disable the
   * button and add a tooltip. When the block runs, it re-enables the button and clears the tooltip
   * only if the text is still the start-session text. If another state has replaced the text in
   * the meantime, that state is left untouched. The block also fits the text into 220 minus the
   * button's left and right insets.
   */
  private fun setStartSession(button: JButton) {
    val key = 100489308887009L.toInt()
    val text = CodeWithMeBackendBundle.message(decrypt(-40893840 - 45909, -40893840 - 49387, key))
    button.setText(text)
    lifetime.launch(Dispatchers.EDT) {
      if (button.text == text) {
        button.isEnabled = true
        button.toolTipText = null
      }
      CwmNewTheme.resizeTextToFit(text, button, 220 - button.insets.left - button.insets.right, 10)
    }
    button.isEnabled = false
    button.toolTipText = CodeWithMeBackendBundle.message(decrypt(-40893840 - 45910, 40893840 + 35531, key))
    button.icon = null
    button.putClientProperty(decrypt(-40893840 - 45905, -40893840 - 39225, key), null)
    button.putClientProperty(decrypt(-40893840 - 45906, -40893840 - 54901, key), null)
    button.putClientProperty(decrypt(-40893840 - 45911, -40893840 - 64014, key), null)
    // A true DEFAULT_STYLE_KEY gives start-session the default-button look, unlike the other three
    // states, which set it to null.
    button.putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, true)
  }

  /**
   * Holds two 32-slot arrays indexed by the same slot: entries built in init, and decrypt's cache
   * of decoded results.
   */
  private companion object {
    // Encoded string table; entries are decoded on first use by decrypt()
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    /**
     * Walks the data string in chunks. The first chunk is 10 characters long, and each later
     * chunk's length is read from the character just before it. Each chunk becomes one interned
     * entry. When the first string is used up, a second pass starts over a second string with
     * chunk length 2 and seed 77. The loop stops when the second string is also used up.
     */
    init {
      val strings = arrayOfNulls<String>(32)
      var count = 0
      var data = ""
      var length = data.length
      var chunkLength = 10
      var position = -1
      var seed = 96
      var secondPass = false
      while (true) {
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        for (i in chars.indices) {
          // The mask cycles through seven values by position within the chunk, and it is combined
          // with the pass seed before each XOR.
          val mask = when (i % 7) {
            0 -> 56
            1 -> 63
            2 -> 16
            3 -> 95
            4 -> 46
            5 -> 62
            else -> 104
          }
          chars[i] = (chars[i].code xor (seed xor mask)).toChar()
        }
        strings[count++] = String(chars).intern()
        position += chunkLength
        if (position < length) {
          // each further chunk is preceded by its length
          chunkLength = data[position].code
        }
        else if (!secondPass) {
          data = ""
          length = data.length
          chunkLength = 2
          position = -1
          seed = 77
          secondPass = true
        }
        else {
          break
        }
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(32)
    }

    private fun decrypt(index: Int, seed: Int, key: Int): String {
      // Three XORs and a 16-bit mask map the caller's index to a slot. Later calls for the same
      // slot return the cached string at once.
      val slot = (index xor key xor 0x18f4) and 0xffff
      decryptedStrings[slot]?.let { return it }
      val chars = encryptedStrings[slot]!!.toCharArray()
      // The low byte of the first encoded character selects the starting offset through a fixed
      // 256-way table. Any value the table does not list, which is only 255, maps to 247.
      val offset = when (chars[0].code and 0xff) {
        0 -> 129
        1 -> 179
        2 -> 115
        3 -> 229
        4 -> 57
        5 -> 135
        6 -> 245
        7 -> 1
        8 -> 176
        9 -> 113
        10 -> 3
        11 -> 21
        12 -> 11
        13 -> 82
        14 -> 72
        15 -> 192
        16 -> 151
        17 -> 104
        18 -> 8
        19 -> 125
        20 -> 61
        21 -> 188
        22 -> 203
        23 -> 117
        24 -> 16
        25 -> 250
        26 -> 25
        27 -> 43
        28 -> 42
        29 -> 58
        30 -> 4
        31 -> 126
        32 -> 110
        33 -> 54
        34 -> 222
        35 -> 33
        36 -> 23
        37 -> 40
        38 -> 172
        39 -> 249
        40 -> 29
        41 -> 56
        42 -> 196
        43 -> 202
        44 -> 136
        45 -> 165
        46 -> 194
        47 -> 18
        48 -> 106
        49 -> 67
        50 -> 99
        51 -> 102
        52 -> 88
        53 -> 163
        54 -> 181
        55 -> 233
        56 -> 123
        57 -> 112
        58 -> 201
        59 -> 152
        60 -> 199
        61 -> 93
        62 -> 131
        63 -> 234
        64 -> 143
        65 -> 89
        66 -> 254
        67 -> 12
        68 -> 78
        69 -> 226
        70 -> 210
        71 -> 174
        72 -> 62
        73 -> 130
        74 -> 150
        75 -> 235
        76 -> 59
        77 -> 27
        78 -> 128
        79 -> 215
        80 -> 28
        81 -> 65
        82 -> 90
        83 -> 69
        84 -> 220
        85 -> 149
        86 -> 38
        87 -> 252
        88 -> 217
        89 -> 77
        90 -> 144
        91 -> 127
        92 -> 186
        93 -> 119
        94 -> 114
        95 -> 228
        96 -> 70
        97 -> 241
        98 -> 51
        99 -> 195
        100 -> 32
        101 -> 223
        102 -> 206
        103 -> 168
        104 -> 66
        105 -> 73
        106 -> 85
        107 -> 132
        108 -> 189
        109 -> 37
        110 -> 81
        111 -> 219
        112 -> 97
        113 -> 204
        114 -> 184
        115 -> 137
        116 -> 6
        117 -> 24
        118 -> 148
        119 -> 212
        120 -> 120
        121 -> 171
        122 -> 0
        123 -> 156
        124 -> 101
        125 -> 139
        126 -> 230
        127 -> 182
        128 -> 100
        129 -> 197
        130 -> 7
        131 -> 22
        132 -> 193
        133 -> 39
        134 -> 147
        135 -> 19
        136 -> 180
        137 -> 84
        138 -> 240
        139 -> 109
        140 -> 103
        141 -> 26
        142 -> 213
        143 -> 190
        144 -> 218
        145 -> 225
        146 -> 98
        147 -> 251
        148 -> 45
        149 -> 178
        150 -> 30
        151 -> 237
        152 -> 154
        153 -> 208
        154 -> 118
        155 -> 10
        156 -> 52
        157 -> 116
        158 -> 60
        159 -> 47
        160 -> 200
        161 -> 191
        162 -> 155
        163 -> 198
        164 -> 159
        165 -> 76
        166 -> 167
        167 -> 161
        168 -> 138
        169 -> 158
        170 -> 34
        171 -> 74
        172 -> 238
        173 -> 9
        174 -> 48
        175 -> 36
        176 -> 153
        177 -> 122
        178 -> 91
        179 -> 64
        180 -> 175
        181 -> 86
        182 -> 111
        183 -> 157
        184 -> 107
        185 -> 166
        186 -> 205
        187 -> 142
        188 -> 224
        189 -> 75
        190 -> 173
        191 -> 13
        192 -> 216
        193 -> 134
        194 -> 41
        195 -> 246
        196 -> 92
        197 -> 2
        198 -> 80
        199 -> 244
        200 -> 141
        201 -> 242
        202 -> 185
        203 -> 187
        204 -> 164
        205 -> 145
        206 -> 140
        207 -> 15
        208 -> 94
        209 -> 133
        210 -> 253
        211 -> 49
        212 -> 232
        213 -> 169
        214 -> 63
        215 -> 20
        216 -> 231
        217 -> 96
        218 -> 255
        219 -> 50
        220 -> 221
        221 -> 35
        222 -> 108
        223 -> 177
        224 -> 14
        225 -> 214
        226 -> 105
        227 -> 53
        228 -> 55
        229 -> 170
        230 -> 207
        231 -> 209
        232 -> 239
        233 -> 183
        234 -> 87
        235 -> 46
        236 -> 79
        237 -> 146
        238 -> 227
        239 -> 71
        240 -> 31
        241 -> 248
        242 -> 44
        243 -> 68
        244 -> 243
        245 -> 5
        246 -> 236
        247 -> 17
        248 -> 211
        249 -> 162
        250 -> 124
        251 -> 160
        252 -> 95
        253 -> 121
        254 -> 83
        else -> 247
      }
      val mixed = seed xor key
      // Two starting keys come from the low byte and the second byte of seed XOR key, each reduced
      // by the offset and wrapped into 0..255 by adding 256 when negative.
      var evenKey = (mixed and 0xff) - offset
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - offset
      if (oddKey < 0) {
        oddKey += 256
      }
      // even and odd positions use separate rolling keys fed by the decoded characters
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      // The decoded string is interned and stored in its slot, so the decoding loop runs once per
      // slot.
      val decrypted = String(chars).intern()
      decryptedStrings[slot] = decrypted
      return decrypted
    }
  }

}
