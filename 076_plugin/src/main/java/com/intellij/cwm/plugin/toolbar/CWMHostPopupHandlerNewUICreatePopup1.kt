/*
 * Builds the host-side popup for starting and managing a shared session. Its middle pane holds a
 * permission combobox, a start or copy-link button and a terminate button, and its bottom pane
 * switches between a status-and-help panel and the user list as the session turns on or off. The
 * button moves through four looks, start, starting, copied and copy link, driven by the
 * session-enabled value, by join-link creation and by a short timed reset. Two integer flags from
 * CWMHostPopupHandlerNewUI pick branches in several methods, and createMiddlePane can change one
 * of them. All user-visible and property-key strings come from an encoded table in the companion
 * that is decoded lazily and cached.
 */
package com.intellij.cwm.plugin.toolbar

import com.intellij.codeWithMe.ClientId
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.SwingConstants
import kotlin.time.Duration.Companion.milliseconds

/**
 * Most lookups run against the project passed in, and every listener and coroutine started here is
 * tied to the popup's lifetime, so each stops when the popup is disposed.
 */
@Suppress("UnstableApiUsage", "UsagesOfObsoleteApi")
class CWMHostPopupHandlerNewUICreatePopup1 internal constructor(
  private val event: AnActionEvent,
  private val project: Project,
) : CWMNewStartSessionPopup(event) {
  override fun beforeShow(): Boolean {
    // User icons in the list come from permission models through getUserState, so a repaint on
    // each permission change keeps those icons current while the popup is open.
    CwmSharedPermissionManager.getInstance(project).addListener(lifetime, object : SharedPermissionManagerListener {
      override fun permissionsChanged() {
        myUserList.repaint()
      }
    })
    return super.beforeShow()
  }

  override fun createMiddlePane(): JComponent {
    // The branch flag is read once, before the panel is built; the increment below works on this
    // local copy, not on a fresh read.
    var branchFlag = CWMHostPopupHandlerNewUI.getBranchFlag()
    val permissionCombobox = CWMHostPopupHandlerNewUI.createPermissionsCombobox(event, project)
    return panel {
      row {
        cell(permissionCombobox)
          .align(AlignX.LEFT)
          .customize(UnscaledGaps(top = 6, left = 20, bottom = 6, right = 12))
          .applyToComponent {
            isOpaque = false
          }

        // The combobox is passed in so that starting a session can lock it until the join link
        // exists.
        createStartLinkButton(permissionCombobox)
          .customize(UnscaledGaps(top = 6, bottom = 6, right = 20))
      }

      row {
        // The terminate action is always laid out; only the separator row below depends on whether
        // a session is running.
        createRedButton(this, CodeWithMeBackendBundle.message(decryptString(-1024180980 - 736, 1024180980 + 9420, 45770442289121L.toInt()))) {
          ShutdownCodeWithMeAction.terminateSession(project)
        }.customize(UnscaledGaps(top = 6, left = 20, bottom = 6, right = 20))
      }

      row {
        val separator = createSeparator(ListSeparator(), false)
        // Shown only while a session is enabled, so the line appears only when the user list fills
        // the bottom pane.
        cell(separator).align(Align.FILL)
          .customize(UnscaledGaps(top = 4, bottom = 0))
          .visibleIf(sessionEnabledProperty)
      }
    }.withMinimumWidth(280).apply { isOpaque = false }.also {
      // When no control table is configured, the control flag is set to the branch flag read
      // earlier plus one, for example 0 becomes 1. Later reads of the control flag in this class
      // see the new value.
      if (LobbyServerConfiguration.getControlTable() == null) {
        CWMHostPopupHandlerNewUI.setControlFlag(++branchFlag)
      }
    }
  }

  /**
   * With a nonzero control flag, a missing service raises a RuntimeException whose message names
   * the class, its class loader and the current client id. With a zero flag that check is skipped,
   * and a missing service fails at the non-null assertion instead.
   */
  override fun getCompanyName(): String? {
    val salt = 126773228324680L.toInt()
    val controlFlag = CWMHostPopupHandlerNewUI.getControlFlag()
    val serviceClass = CodeWithMeEnterpriseConfiguration::class.java
    val service = ApplicationManager.getApplication().getService(serviceClass)
    if (controlFlag != 0 && service == null) {
      throw RuntimeException(
        decryptString(-1321316670 - 31787, -1321316670 - 39175, salt) + serviceClass.name +
        decryptString(-1321316670 - 31790, 1321316670 + 31862, salt) + serviceClass.classLoader +
        decryptString(-1321316670 - 31789, -1321316670 - 30301, salt) + ClientId.currentOrNull + ")"
      )
    }
    return service!!.getCompanyName()
  }

  override fun createBottomPane(): JComponent {
    val wrapper = Wrapper()
    // The handler runs for the current value and again on each change. It rebuilds the bottom
    // content each time rather than toggling visibility.
    userManager.sessionEnabled.advise(lifetime) { sessionEnabled ->
      val controlFlag = CWMHostPopupHandlerNewUI.getControlFlag()
      // A disabled session gets a status line and a help link instead of the user list.
      if (!sessionEnabled) {
        val panel = panel {
          row {
            val salt = 98655631486505L.toInt()
            val rowControlFlag = CWMHostPopupHandlerNewUI.getControlFlag()
            val settingsClass = CodeWithMeSystemSettings::class.java
            val settings = ApplicationManager.getApplication().getService(settingsClass)
            // With a zero control flag the raw service object is used as the flag value
            val codeWithMeEnabled: Any? = if (rowControlFlag == 0) settings
            else {
              // Same failure shape as in getCompanyName: a missing settings service under a
              // nonzero flag raises a RuntimeException naming the class, its class loader and the
              // client id.
              if (settings == null) {
                throw RuntimeException(
                  decryptString(232649250 + 51647, 232780320 - 62467, salt) + settingsClass.name +
                  decryptString(232649250 + 51646, -232649250 - 57483, salt) + settingsClass.classLoader +
                  decryptString(232649250 + 51661, 232649250 + 44096, salt) + ClientId.currentOrNull + ")"
                )
              }
              settings.isCodeWithMeEnabled.value
            }
            // Picks one of two bundle messages depending on whether the feature is turned on in
            // the system settings.
            val status = if (codeWithMeEnabled as Boolean) CodeWithMeBackendBundle.message(decryptString(232649250 + 51660, 232649250 + 59876, salt)) else CodeWithMeBackendBundle.message(decryptString(232649250 + 51659, 232649250 + 52667, salt))
            // The second argument caps the text width so a long status message wraps inside the
            // popup.
            text(status, 30)
              .applyToComponent { foreground = UIUtil.getLabelInfoForeground() }
              .customize(UnscaledGaps(top = 4, left = 20, right = 20))
          }

          row {
            val salt = 49011699474295L.toInt()
            // Clicking the label opens, in the system browser, a URL that is itself read from the
            // common bundle.
            val helpLink = LinkLabel<Unit>(CodeWithMeCommonBundle.message(decryptString(1827640080 + 14245, 1827640080 + 5238, salt)), AllIcons.Ide.External_link_arrow) { _, _ ->
              BrowserUtil.browse(CodeWithMeCommonBundle.message(decryptString(-1305326130 - 48772, -1305326130 - 51986, 111444506024591L.toInt())))
            }
            // Places the external-link arrow after the text instead of before it.
            helpLink.horizontalTextPosition = SwingConstants.LEFT
            cell(helpLink).customize(UnscaledGaps(top = 6, left = 20, bottom = 8, right = 20))
          }
        }
        panel.isOpaque = false
        wrapper.setContent(panel)
      }
      // With a zero control flag the user list is set even while the session is disabled,
      // replacing the panel just set above.
      if (sessionEnabled || controlFlag == 0) {
        wrapper.setContent(myUserList)
      }
      // Packing resizes the popup to fit the swapped content; it is skipped for a hidden popup
      // unless the control flag is zero.
      if (controlFlag == 0 || isVisible) pack(true, true)
    }
    return wrapper
  }

  override fun getUserState(action: RdUserActionGroup): Pair<String, Icon?> {
    val permissionsManager = CwmSharedPermissionManager.getInstance(project)
    // Every user shown must have a project session; the non-null assertion throws for a user
    // without one.
    val clientSession = ClientSessionsManager.getProjectSession(project, action.user.clientId)!!
    val permissionModel = permissionsManager.getClientPermissionModel(clientSession)
    // Keeps the label from the base class and replaces only the icon with the one for the user's
    // permission mode.
    return Pair(super.getUserState(action).first, CWMHostPopupHandlerNewUI.toMode(permissionModel).getIcon())
  }

  private fun Row.createStartLinkButton(combobox: ComboBox<Any>): Cell<JButton> {
    // The click handler re-reads the branch flag on every press, so a flag change after the popup
    // opens alters later clicks.
    return button("") { event ->
        val branchFlag = CWMHostPopupHandlerNewUI.getBranchFlag()
        val button = event.source as JButton
        // With a zero branch flag and a running session, a press copies the existing link. In
        // every other case it starts a new session.
        if (branchFlag == 0 && userManager.sessionEnabled.value) {
          CopyJoinLinkAction.copyLink(project)
          showLinkCopiedAnimation(button)
        }
        else {
          startSession(button, combobox)
        }
      }
      .applyToComponent {
        val controlFlag = CWMHostPopupHandlerNewUI.getControlFlag()
        // The initial look depends on the control flag, not the branch flag used by the click
        // handler, so the two can disagree.
        if (controlFlag != 0 && userManager.sessionEnabled.value) {
          setCopyLink(this)
        }
        else {
          setStartSession(this)
        }

        // Only the transition to a disabled session is handled here. Moving to enabled is
        // reflected through startSession and the copied animation.
        sessionEnabledProperty.afterChange {
          if (!it) setStartSession(this)
        }

        // Keeps the popup's focus from landing on this button.
        isFocusable = false
      }
      .align(AlignX.FILL)
  }

  private fun startSession(button: JButton, combobox: ComboBox<Any>) {
    // The combobox stays disabled until the join-link callback runs, so the permission choice
    // cannot change mid-creation.
    combobox.isEnabled = false
    setSessionStarting(button)
    // The callback both shows the copied state and re-enables the combobox; if it never runs, the
    // button stays in the starting look.
    BackendJoinLinkManager.getInstance(project).createJoinLink {
      showLinkCopiedAnimation(button)
      combobox.isEnabled = true
    }
  }

  private fun showLinkCopiedAnimation(button: JButton) {
    setLinkCopied(button)
    // Runs on the UI thread inside the popup lifetime, so the reset is dropped if the popup closes
    // during the wait.
    lifetime.launch(Dispatchers.EDT) {
      val branchFlag = CWMHostPopupHandlerNewUI.getBranchFlag()
      // The copied look holds for 800 ms when the branch flag is zero, and is replaced at once
      // otherwise.
      delay((if (branchFlag != 0) 0 else 800).milliseconds)
      setCopyLink(button)
    }
  }

  /**
   * The copied look is the only state that writes the green background and foreground values into
   * the button's client properties, under three encoded keys.
   */
  private fun setLinkCopied(button: JButton) {
    val salt = 79851014410116L.toInt()
    button.isEnabled = true
    // Clears any spinner or invite icon left by an earlier state.
    button.icon = null
    button.text = CodeWithMeBackendBundle.message(decryptString(-1017496410 - 57927, 1017496410 + 59936, salt))
    button.putClientProperty(decryptString(-1017496410 - 57930, -1017496410 - 49677, salt), CWMHostPopupHandlerNewUI.GREEN_BUTTON_BG)
    button.putClientProperty(decryptString(-1017496410 - 57929, 1017496410 + 63676, salt), CWMHostPopupHandlerNewUI.GREEN_BUTTON_BG)
    button.putClientProperty(decryptString(-1017496410 - 57940, 1017496410 + 59189, salt), CWMHostPopupHandlerNewUI.GREEN_BUTTON_FG)
    // Drops the default-button style so the green colors are not overridden.
    button.putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
  }

  /**
   * Resets the three color properties written by setLinkCopied, so returning from the copied look
   * brings back the normal colors.
   */
  private fun setCopyLink(button: JButton) {
    val salt = 64959428590233L.toInt()
    button.isEnabled = true
    button.icon = AllIcons.CodeWithMe.CwmInvite
    button.text = CodeWithMeBackendBundle.message(decryptString(-1951763370 - 1288, 1951763370 + 609, salt))
    button.putClientProperty(decryptString(-1951763370 - 1289, 1951763370 + 19548, salt), null)
    button.putClientProperty(decryptString(-1951763370 - 1290, -1951763370 - 4032, salt), null)
    button.putClientProperty(decryptString(-1951763370 - 1291, -1951763370 - 21501, salt), null)
    button.putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
  }

  /**
   * Disables the button and shows a spinner while the join link is being created. The button is
   * enabled again only when a later state is applied.
   */
  private fun setSessionStarting(button: JButton) {
    val salt = 124947568640051L.toInt()
    button.isEnabled = false
    button.icon = SpinningProgressIcon()
    button.text = CodeWithMeBackendBundle.message(decryptString(-1619894130 - 35502, 1619894130 + 38102, salt))
    button.putClientProperty(decryptString(-1619894130 - 35495, 1619894130 + 49978, salt), null)
    button.putClientProperty(decryptString(-1619894130 - 35496, -1619894130 - 33362, salt), null)
    button.putClientProperty(decryptString(-1619894130 - 35501, -1619894130 - 50587, salt), null)
    button.putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
  }

  /**
   * Unlike the other states, this one turns on the default-button style and shows a tooltip while
   * the button is disabled.
   */
  private fun setStartSession(button: JButton) {
    val salt = 53357298234760L.toInt()
    val message = CodeWithMeBackendBundle.message(decryptString(919456050 + 55078, -919587120 + 61121, salt))
    button.text = message
    // The block runs on the UI thread after it is dispatched. It enables the button and clears the
    // tooltip only if the text still equals this message, so a state applied in the meantime, such
    // as starting, is not undone.
    lifetime.launch(Dispatchers.EDT) {
      button.accessibleContext.accessibleDescription = message
      if (button.text == message) {
        button.isEnabled = true
        button.toolTipText = null
      }
    }
    // These synchronous lines run before the launched block, so the button starts out disabled
    // with a tooltip.
    button.isEnabled = false
    button.toolTipText = CodeWithMeBackendBundle.message(decryptString(919456050 + 55079, 919456050 + 55415, salt))
    button.icon = null
    button.putClientProperty(decryptString(919456050 + 55082, -919587120 + 57415, salt), null)
    button.putClientProperty(decryptString(919456050 + 55083, 919456050 + 57941, salt), null)
    button.putClientProperty(decryptString(919456050 + 55080, 919587120 - 55784, salt), null)
    button.putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, true)
  }

  private companion object {
    /**
     * Raw table entries built once in the initializer and indexed by slot number.
     */
    private val encryptedStrings: Array<String?>
    /**
     * Lazy cache parallel to encryptedStrings: a slot is filled on first lookup and then returned
     * without decoding again.
     */
    private val decryptedStrings: Array<String?>

    // Unpacks the encoded string table from its length-prefixed chunks
    init {
      // Holds 32 slots; both loops together must not write more entries than that.
      val strings = arrayOfNulls<String>(32)
      var count = 0
      var data = ""
      var dataLength = data.length
      // The first chunk's length is fixed here; each later length is read from the character right
      // after the previous chunk.
      var chunkLength = 10
      // Starts at -1 because the loop adds one before reading, which skips the length character
      // before each chunk.
      var position = -1
      var key = 81
      var lastPart = false
      while (true) {
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        var charIndex = 0
        do {
          // The mask cycles through seven values by position within the chunk and is combined with
          // the segment key, so equal characters encode differently at different positions.
          val mask = when (charIndex % 7) {
            0 -> 47
            1 -> 8
            2 -> 29
            3 -> 34
            4 -> 42
            5 -> 71
            else -> 22
          }
          chars[charIndex] = (chars[charIndex].code xor (key xor mask)).toChar()
          charIndex++
        } while (charIndex < chars.size)
        // Entries are interned, so equal decoded texts share one instance.
        strings[count++] = String(chars).intern()
        position += chunkLength
        if (position < dataLength) {
          chunkLength = data[position].code
          continue
        }
        // Two segments are read in turn. After the first runs out, the second is set up with its
        // own key and starting chunk length, and the loop stops when that one is exhausted too.
        if (lastPart) break
        data = ""
        dataLength = data.length
        chunkLength = 2
        position = -1
        key = 21
        lastPart = true
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(32)
    }

    // Decodes the table entry selected by the given keys and caches the result
    private fun decryptString(id: Int, key: Int, salt: Int): String {
      // The id is combined with the salt and a fixed constant, then kept to 16 bits to give the
      // table index. Distinct calls that yield the same slot share one cached result.
      val slot = (id xor salt xor 0x15de) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The low byte of the entry's first character selects an offset from a fixed 256-entry
        // table. The offset is taken from both key bytes below.
        val offset = when (chars[0].code and 0xff) {
          0 -> 14
          1 -> 111
          2 -> 15
          3 -> 132
          4 -> 146
          5 -> 252
          6 -> 34
          7 -> 195
          8 -> 203
          9 -> 152
          10 -> 117
          11 -> 243
          12 -> 61
          13 -> 159
          14 -> 66
          15 -> 60
          16 -> 174
          17 -> 0
          18 -> 154
          19 -> 51
          20 -> 237
          21 -> 53
          22 -> 160
          23 -> 47
          24 -> 198
          25 -> 192
          26 -> 62
          27 -> 176
          28 -> 93
          29 -> 161
          30 -> 167
          31 -> 238
          32 -> 197
          33 -> 41
          34 -> 123
          35 -> 188
          36 -> 181
          37 -> 223
          38 -> 216
          39 -> 190
          40 -> 151
          41 -> 103
          42 -> 114
          43 -> 57
          44 -> 63
          45 -> 52
          46 -> 18
          47 -> 56
          48 -> 112
          49 -> 32
          50 -> 254
          51 -> 72
          52 -> 210
          53 -> 105
          54 -> 169
          55 -> 186
          56 -> 6
          57 -> 158
          58 -> 163
          59 -> 128
          60 -> 224
          61 -> 80
          62 -> 42
          63 -> 168
          64 -> 208
          65 -> 187
          66 -> 215
          67 -> 122
          68 -> 172
          69 -> 217
          70 -> 86
          71 -> 213
          72 -> 108
          73 -> 200
          74 -> 36
          75 -> 64
          76 -> 82
          77 -> 35
          78 -> 50
          79 -> 16
          80 -> 124
          81 -> 218
          82 -> 99
          83 -> 109
          84 -> 220
          85 -> 212
          86 -> 131
          87 -> 138
          88 -> 179
          89 -> 71
          90 -> 77
          91 -> 102
          92 -> 33
          93 -> 214
          94 -> 76
          95 -> 250
          96 -> 142
          97 -> 209
          98 -> 106
          99 -> 143
          100 -> 240
          101 -> 253
          102 -> 26
          103 -> 94
          104 -> 246
          105 -> 177
          106 -> 156
          107 -> 137
          108 -> 115
          109 -> 166
          110 -> 201
          111 -> 245
          112 -> 148
          113 -> 135
          114 -> 133
          115 -> 202
          116 -> 239
          117 -> 230
          118 -> 55
          119 -> 39
          120 -> 70
          121 -> 67
          122 -> 162
          123 -> 235
          124 -> 228
          125 -> 21
          126 -> 12
          127 -> 221
          128 -> 144
          129 -> 68
          130 -> 116
          131 -> 84
          132 -> 2
          133 -> 199
          134 -> 97
          135 -> 248
          136 -> 184
          137 -> 155
          138 -> 205
          139 -> 204
          140 -> 226
          141 -> 79
          142 -> 98
          143 -> 92
          144 -> 242
          145 -> 48
          146 -> 125
          147 -> 231
          148 -> 127
          149 -> 83
          150 -> 87
          151 -> 222
          152 -> 44
          153 -> 20
          154 -> 139
          155 -> 194
          156 -> 147
          157 -> 81
          158 -> 17
          159 -> 141
          160 -> 104
          161 -> 130
          162 -> 45
          163 -> 54
          164 -> 118
          165 -> 75
          166 -> 185
          167 -> 129
          168 -> 43
          169 -> 241
          170 -> 46
          171 -> 38
          172 -> 100
          173 -> 78
          174 -> 171
          175 -> 149
          176 -> 219
          177 -> 1
          178 -> 207
          179 -> 59
          180 -> 170
          181 -> 255
          182 -> 24
          183 -> 121
          184 -> 95
          185 -> 164
          186 -> 88
          187 -> 249
          188 -> 69
          189 -> 236
          190 -> 232
          191 -> 229
          192 -> 227
          193 -> 178
          194 -> 126
          195 -> 191
          196 -> 153
          197 -> 31
          198 -> 234
          199 -> 173
          200 -> 196
          201 -> 189
          202 -> 119
          203 -> 101
          204 -> 85
          205 -> 136
          206 -> 74
          207 -> 145
          208 -> 7
          209 -> 22
          210 -> 134
          211 -> 11
          212 -> 40
          213 -> 13
          214 -> 157
          215 -> 65
          216 -> 211
          217 -> 29
          218 -> 182
          219 -> 206
          220 -> 183
          221 -> 49
          222 -> 23
          223 -> 175
          224 -> 89
          225 -> 140
          226 -> 25
          227 -> 233
          228 -> 19
          229 -> 58
          230 -> 120
          231 -> 27
          232 -> 165
          233 -> 193
          234 -> 150
          235 -> 4
          236 -> 91
          237 -> 8
          238 -> 5
          239 -> 107
          240 -> 180
          241 -> 110
          242 -> 244
          243 -> 90
          244 -> 10
          245 -> 247
          246 -> 73
          247 -> 9
          248 -> 30
          249 -> 3
          250 -> 28
          251 -> 37
          252 -> 96
          253 -> 251
          254 -> 113
          else -> 225
        }
        // The caller's key and salt are combined; the low byte seeds the key for even positions
        // and the next byte seeds the key for odd positions.
        val mixed = key xor salt
        var evenKey = (mixed and 0xff) - offset
        // Wraps the difference back into 0..255. For example, a low byte of 0x10 with an offset of
        // 0x20 gives -16, which becomes 240.
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // After each decoded character, its key is rotated right by three bits within a byte
            // and mixed with that decoded character. Each output therefore depends on every
            // earlier one in the same parity, so the entry must be decoded from its start.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Cached by slot so the bundle keys and property keys in this class are decoded at most
        // once each.
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }
}
