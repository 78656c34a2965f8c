/*
 * Builds the host-side session popup: a permission combobox next to a button that either starts
 * the session or copies its join link, a red stop button, and a bottom area that switches between
 * an information panel and the user list as the session turns on or off. The class plugs into its
 * base popup through overrides, and ties every listener and coroutine it installs to the popup's
 * `lifetime`. The start/copy button moves between four looks set by the `set*` helpers, and
 * `startSession` and `showLinkCopiedAnimation` drive it from starting, to copied, to copy-link.
 * Message keys and client property keys are fetched at runtime through `decryptString`, which
 * decodes them from the companion's tables and caches the results.
 */
package com.intellij.cwm.plugin.toolbar

import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.connection.CopyJoinLinkAction
import com.intellij.cwm.plugin.connection.HostSessionService
import com.intellij.cwm.plugin.connection.StopGuestSessionAction
import com.intellij.cwm.plugin.connection.GuestSessionLogSource
import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.cwm.plugin.common.toolbar.CWMNewStartSessionPopup
import com.intellij.cwm.plugin.common.toolbar.RdUserActionGroup
import com.intellij.cwm.plugin.common.users.getClientId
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
import kotlin.time.Duration.Companion.seconds

/**
 * The popup keeps the event and project so the permission combobox, the session actions and the
 * per-user permission lookups all work against the same project.
 */
class CWMHostPopupHandlerNewUIPopup(private val event: AnActionEvent, private val project: Project) : CWMNewStartSessionPopup(event) {
  override fun beforeShow(): Boolean {
    // User icons come from `getUserState`, which reads permissions, so any permission change must
    // repaint the list; the listener is registered with the popup's lifetime so it is scoped to
    // this popup.
    CwmSharedPermissionManager.getInstance(project).addListener(lifetime, object : SharedPermissionManagerListener {
      override fun permissionsChanged() {
        myUserList.repaint()
      }
    })
    // What the base decides is returned unchanged, so the base can still cancel showing the popup.
    return super.beforeShow()
  }

  override fun createMiddlePane(): JComponent {
    // The same combobox is passed to the start button so `startSession` can disable it while a
    // session is starting and re-enable it afterwards.
    val combobox = CWMHostPopupHandlerNewUI.createPermissionsCombobox(event, project)
    return panel {
      row {
        cell(combobox)
          .align(AlignX.LEFT)
          .customize(UnscaledGaps(top = 6, left = 20, bottom = 6, right = 12))
          .applyToComponent {
            // Transparent so the popup background shows through the combobox.
            isOpaque = false
          }
        // The button shares the combobox row and takes the remaining width through its own
        // `AlignX.FILL`.
        createStartLinkButton(combobox)
          .customize(UnscaledGaps(top = 6, left = 0, bottom = 6, right = 20))
      }
      row {
        // Stopping ends the session for the whole project, not for one guest.
        createRedButton(CodeWithMeBackendBundle.message(decryptString(988661010 - 55414, 988661010 - 55865, 92005800820361L.toInt()))) {
          StopGuestSessionAction.stopSession(project)
        }.customize(UnscaledGaps(top = 6, left = 20, bottom = 6, right = 20))
      }
      row {
        // The separator shows only while the session is enabled, which is when the user list sits
        // directly below this pane.
        cell(CWMNewStartSessionPopup.createSeparator(ListSeparator(), false))
          .align(Align.FILL)
          .customize(UnscaledGaps(top = 4, left = 0, bottom = 0, right = 0))
          .visibleIf(sessionEnabledProperty)
      }
    }
      .withMinimumWidth(280)
      .apply { isOpaque = false }
  }

  /**
   * Nullable, so the base popup must cope with no company name being configured.
   */
  override val companyName: String?
    get() = service<CodeWithMeEnterpriseConfiguration>().getCompanyName()

  override fun createBottomPane(): JComponent {
    val bottomPane = Wrapper()
    // The wrapper's content is replaced every time `sessionEnabled` is delivered: an information
    // panel while the session is off, the shared user list while it is on.
    userManager.sessionEnabled.advise(lifetime) { sessionEnabled ->
      if (!sessionEnabled) {
        bottomPane.setContent(panel {
          row {
            val seed = 53704408980379L
            // The setting picks which of two bundle messages is shown in the info row.
            val showTerms = service<CodeWithMeSystemSettings>().isCodeWithMeEnabled.value

            val text = if (showTerms) {
              CodeWithMeBackendBundle.message(decryptString(-137885640 - 32436, -137885640 - 15401, seed.toInt()))
            } else {
              CodeWithMeBackendBundle.message(decryptString(-137885640 - 32433, -137885640 + -32846, seed.toInt()))
            }
            // `maxLineLength = 30` wraps the text so the pane does not widen the popup beyond its
            // minimum width.
            text(text, maxLineLength = 30)
              .applyToComponent {
                foreground = UIUtil.getLabelInfoForeground()
              }
              .customize(UnscaledGaps(top = 4, left = 20, bottom = 0, right = 20))
          }
          row {
            val seed = 54425570949869L
            // Clicking the label opens a browser at a URL that is itself read from the message
            // bundle.
            val homepageLabel = LinkLabel<Unit>(CodeWithMeCommonBundle.message(decryptString(254669010 - 34779, 254669010 - 33587, seed.toInt())), AllIcons.Ide.External_link_arrow) { _, _ ->
              BrowserUtil.browse(CodeWithMeCommonBundle.message(decryptString(-1556718390 - -33906, -1556718390 - -9444, 128893525242657L.toInt())))
            }
            // Places the text before the external-link arrow icon.
            homepageLabel.horizontalTextPosition = SwingConstants.LEFT
            cell(homepageLabel)
              .customize(UnscaledGaps(top = 6, left = 20, bottom = 8, right = 20))
          }
        }
        .apply {
          isOpaque = false
        }
        )
      } else {
        bottomPane.setContent(myUserList)
      }
      // Repacking only while visible lets an open popup resize to the new content; before it is
      // shown, the normal sizing takes over.
      if (isVisible) {
        this.pack(true, true)
      }
    }
    return bottomPane
  }

  /**
   * Keeps the base text but replaces the icon with one that reflects the permission mode of the
   * user's client session.
   */
  override fun getUserState(action: RdUserActionGroup): Pair<String, Icon> {
    val sharedManager = CwmSharedPermissionManager.getInstance(project)
    // `!!` throws if no session exists for this user's client id in the project.
    val session = ClientSessionsManager.getProjectSession(project, action.user.getClientId())!!
    val permissionModel = sharedManager.getClientPermissionModel(session)
    val customIconForMode = CWMHostPopupHandlerNewUI.toMode(permissionModel).getIcon()
    return Pair(super.getUserState(action).first, customIconForMode)
  }

  private fun Row.createStartLinkButton(combobox: ComboBox<*>): Cell<JButton> {
    // Copies the property into a local captured by the click lambda.
    val project = project
    return button("") { event ->
      val button = event.source as JButton
      // The check runs at click time, so the same button copies the link once a session exists and
      // starts one otherwise.
      if (userManager.sessionEnabled.value) {
        CopyJoinLinkAction.copyJoinLink(project)
        showLinkCopiedAnimation(button)
      }
      else {
        startSession(button, combobox)
      }
    }.applyToComponent {
      // The initial look follows the session state at the moment the pane is built.
      if (userManager.sessionEnabled.value) {
        setCopyLink(this)
      } else {
        setStartSession(this)
      }
      // Only the switch to disabled is handled here; the copied and copy-link looks after a start
      // come from the completion callback in `startSession`.
      sessionEnabledProperty.afterChange {
        if (!it) {
          setStartSession(this)
        }
      }
      isFocusable = false
    }
      .align(AlignX.FILL)
  }

  /**
   * The combobox is locked until the start finishes, so the permission choice cannot change during
   * startup.
   */
  private fun startSession(button: JButton, combobox: ComboBox<*>) {
    combobox.isEnabled = false
    setSessionStarting(button)
    val logSource = GuestSessionLogSource.sessionStarter
    // The first lambda starts the host session with progress; the second shows the copied
    // confirmation and unlocks the combobox.
    logSource.start(project, false, {
      HostSessionService.getInstance(project).startWithProgressAsync()
    }, {
      showLinkCopiedAnimation(button)
      combobox.isEnabled = true
    })
  }

  /**
   * Shows the copied look for 800 ms, then restores copy-link on the EDT; the coroutine is
   * launched on `lifetime`, so it is bound to the popup.
   */
  private fun showLinkCopiedAnimation(button: JButton) {
    setLinkCopied(button)
    lifetime.launch(Dispatchers.EDT) {
      delay(800.milliseconds)
      setCopyLink(button)
    }
  }

  /**
   * Green background on two client property keys and a green foreground on a third; the default
   * style flag is cleared so the default-button look does not override the colours.
   */
  private fun setLinkCopied(button: JButton) {
    val seed = 25733552208827L
    with(button) {
      // Enabled so the confirmation renders in normal, not greyed, colours.
      isEnabled = true
      icon = null
      text = CodeWithMeBackendBundle.message(decryptString(1891864380 - 25988, -1891864380 - -12616, seed.toInt()))
      putClientProperty(decryptString(1891864380 - 25985, 1891864380 - 36596, seed.toInt()), CWMHostPopupHandlerNewUI.GREEN_BUTTON_BG)
      putClientProperty(decryptString(1891864380 - 25986, -1891864380 - -28793, seed.toInt()), CWMHostPopupHandlerNewUI.GREEN_BUTTON_BG)
      putClientProperty(decryptString(1891864380 - 25991, 1891864380 - 5236, seed.toInt()), CWMHostPopupHandlerNewUI.GREEN_BUTTON_FG)
      putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
    }
  }

  /**
   * Sets the invite icon and text and nulls three client properties and the default style flag.
   */
  private fun setCopyLink(button: JButton) {
    val seed = 16783999990670L
    with(button) {
      isEnabled = true
      icon = AllIcons.CodeWithMe.CwmInvite
      text = CodeWithMeBackendBundle.message(decryptString(732157020 + 54565, -732157020 + -62190, seed.toInt()))
      putClientProperty(decryptString(732157020 + 54566, -732157020 + -49548, seed.toInt()), null)
      putClientProperty(decryptString(732157020 + 54567, -732288090 - -61044, seed.toInt()), null)
      putClientProperty(decryptString(732157020 + 54568, -732288090 - -57118, seed.toInt()), null)
      putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
    }
  }

  /**
   * Disabled with a spinner so the user cannot start a second session while one is starting.
   */
  private fun setSessionStarting(button: JButton) {
    val seed = 16494351242118L
    with(button) {
      isEnabled = false
      icon = SpinningProgressIcon()
      text = CodeWithMeBackendBundle.message(decryptString(-1676778510 + -57957, -1676778510 + -48653, seed.toInt()))
      putClientProperty(decryptString(-1676778510 + -57960, 1676778510 + 42498, seed.toInt()), null)
      putClientProperty(decryptString(-1676778510 + -57959, 1676778510 + 38404, seed.toInt()), null)
      putClientProperty(decryptString(-1676778510 + -57958, 1676778510 + 34494, seed.toInt()), null)
      putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
    }
  }

  /**
   * Puts the button in its idle start state: disabled with a tooltip and default style, while a
   * coroutine may later re-enable it and animate trailing dots.
   */
  private fun setStartSession(button: JButton) {
    val seed = 137824262467917L
    with(button) {
      val startText = CodeWithMeBackendBundle.message(decryptString(1238087220 - 21231, 1238087220 - 17506, seed.toInt()))
      text = startText
      lifetime.launch(Dispatchers.EDT) {
          // Re-enables the button and drops the tooltip only if the text is still the start text,
          // so a state set in between, such as the starting spinner, is not undone.
          if (text == startText) {
              isEnabled = true
              toolTipText = null
          }
          delay(1.seconds)
          // Every `isShowing` check ends the animation once the popup is hidden.
          if (!button.isShowing) return@launch
          text = startText
          // Produces a short dot cycle: with start text `T`, the text reads `T`, then `T.`, then
          // after a second `T..`, then the coroutine ends after one more second.
          repeat(2) {
              if (!button.isShowing) return@launch
              text += "."
              if (!button.isShowing) return@launch
              delay(1.seconds)
          }
      }
      isEnabled = false
      toolTipText = CodeWithMeBackendBundle.message(decryptString(1238087220 - 21232, 1238087220 - 28596, seed.toInt()))
      icon = null
      putClientProperty(decryptString(1238087220 - 21235, -1238087220 - -22287, seed.toInt()), null)
      putClientProperty(decryptString(1238087220 - 21236, -1238087220 - -34573, seed.toInt()), null)
      putClientProperty(decryptString(1238087220 - 21229, -1238087220 - -30267, seed.toInt()), null)
      // `true` here gives the button the default-button look, unlike every other state, which sets
      // this flag to null.
      putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, true)
    }
  }

  companion object {
    /**
     * Holds 32 encoded entries filled by `init`; `decryptedStrings` is a cache of the same size,
     * filled on demand.
     */
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    // Splits the packed data into length-prefixed entries and unmasks each one.
    init {
      // Both arrays have 32 slots, so the packed data may hold at most 32 entries in total.
      val strings = arrayOfNulls<String>(32)
      var count = 0
      var data = ""
      var length = data.length
      var entryLength = 10
      // Starts at -1 because `position++` at the top of the loop moves past the length character
      // that precedes every entry after the first.
      var position = -1
      var xorSeed = 61
      // Two chunks are read: the first with a starting entry length of 10 and seed 61, the second
      // with 2 and 73; `lastChunk` stops the loop after the second.
      var lastChunk = false
      while (true) {
        position++
        val chars = data.substring(position, position + entryLength).toCharArray()
        var charIndex = 0
        do {
          // The mask cycles every seven characters and is combined with the chunk seed before
          // being XORed into each character.
          val mask = when (charIndex % 7) {
            0 -> 53
            1 -> 12
            2 -> 72
            3 -> 67
            4 -> 32
            5 -> 16
            else -> 83
          }
          chars[charIndex] = (chars[charIndex].code xor (xorSeed xor mask)).toChar()
          charIndex++
        } while (charIndex < chars.size)
        strings[count++] = String(chars).intern()
        // After an entry, the next character, if any, holds the length of the following entry; at
        // the end of the data the loop moves to the next chunk or stops.
        position += entryLength
        if (position < length) {
          entryLength = data[position].code
          continue
        }
        if (lastChunk) break
        data = ""
        length = data.length
        entryLength = 2
        position = -1
        xorSeed = 73
        lastChunk = true
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(32)
    }

    // Decodes the table entry selected by the arguments once and caches the result.
    private fun decryptString(id: Int, keyBits: Int, seed: Int): String {
      // Only the low 16 bits are kept, and the result must fall in 0..31 or the array access
      // fails.
      val slot = (id xor seed xor 0xffffd206.toInt()) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The first encoded character's low byte selects an offset from a 256-entry table; any
        // value not listed falls to the last branch.
        val offset = when (chars[0].code and 0xff) {
          0 -> 157
          1 -> 208
          2 -> 238
          3 -> 147
          4 -> 146
          5 -> 87
          6 -> 34
          7 -> 18
          8 -> 138
          9 -> 190
          10 -> 96
          11 -> 137
          12 -> 37
          13 -> 184
          14 -> 106
          15 -> 69
          16 -> 98
          17 -> 90
          18 -> 195
          19 -> 123
          20 -> 204
          21 -> 20
          22 -> 211
          23 -> 144
          24 -> 246
          25 -> 51
          26 -> 38
          27 -> 2
          28 -> 105
          29 -> 81
          30 -> 122
          31 -> 187
          32 -> 49
          33 -> 239
          34 -> 225
          35 -> 200
          36 -> 102
          37 -> 201
          38 -> 196
          39 -> 65
          40 -> 234
          41 -> 117
          42 -> 206
          43 -> 71
          44 -> 109
          45 -> 44
          46 -> 23
          47 -> 199
          48 -> 202
          49 -> 182
          50 -> 140
          51 -> 189
          52 -> 241
          53 -> 253
          54 -> 247
          55 -> 178
          56 -> 28
          57 -> 222
          58 -> 9
          59 -> 29
          60 -> 24
          61 -> 114
          62 -> 56
          63 -> 30
          64 -> 113
          65 -> 155
          66 -> 170
          67 -> 219
          68 -> 88
          69 -> 177
          70 -> 13
          71 -> 131
          72 -> 68
          73 -> 101
          74 -> 22
          75 -> 11
          76 -> 67
          77 -> 63
          78 -> 80
          79 -> 1
          80 -> 126
          81 -> 183
          82 -> 89
          83 -> 218
          84 -> 120
          85 -> 64
          86 -> 236
          87 -> 139
          88 -> 212
          89 -> 172
          90 -> 103
          91 -> 76
          92 -> 21
          93 -> 14
          94 -> 53
          95 -> 45
          96 -> 143
          97 -> 152
          98 -> 243
          99 -> 255
          100 -> 127
          101 -> 58
          102 -> 78
          103 -> 217
          104 -> 232
          105 -> 55
          106 -> 180
          107 -> 54
          108 -> 66
          109 -> 57
          110 -> 142
          111 -> 197
          112 -> 33
          113 -> 27
          114 -> 94
          115 -> 132
          116 -> 0
          117 -> 97
          118 -> 25
          119 -> 95
          120 -> 125
          121 -> 224
          122 -> 240
          123 -> 249
          124 -> 244
          125 -> 149
          126 -> 135
          127 -> 228
          128 -> 86
          129 -> 52
          130 -> 130
          131 -> 165
          132 -> 221
          133 -> 43
          134 -> 173
          135 -> 42
          136 -> 118
          137 -> 242
          138 -> 40
          139 -> 163
          140 -> 164
          141 -> 145
          142 -> 168
          143 -> 79
          144 -> 46
          145 -> 162
          146 -> 4
          147 -> 215
          148 -> 254
          149 -> 181
          150 -> 15
          151 -> 75
          152 -> 154
          153 -> 16
          154 -> 124
          155 -> 150
          156 -> 226
          157 -> 12
          158 -> 85
          159 -> 210
          160 -> 91
          161 -> 77
          162 -> 191
          163 -> 209
          164 -> 93
          165 -> 159
          166 -> 193
          167 -> 121
          168 -> 104
          169 -> 32
          170 -> 19
          171 -> 220
          172 -> 237
          173 -> 166
          174 -> 8
          175 -> 7
          176 -> 133
          177 -> 251
          178 -> 70
          179 -> 39
          180 -> 148
          181 -> 92
          182 -> 188
          183 -> 151
          184 -> 119
          185 -> 213
          186 -> 174
          187 -> 233
          188 -> 112
          189 -> 99
          190 -> 248
          191 -> 176
          192 -> 115
          193 -> 47
          194 -> 250
          195 -> 84
          196 -> 169
          197 -> 167
          198 -> 207
          199 -> 216
          200 -> 192
          201 -> 161
          202 -> 252
          203 -> 110
          204 -> 171
          205 -> 62
          206 -> 235
          207 -> 175
          208 -> 82
          209 -> 107
          210 -> 205
          211 -> 194
          212 -> 179
          213 -> 153
          214 -> 141
          215 -> 214
          216 -> 245
          217 -> 158
          218 -> 35
          219 -> 3
          220 -> 59
          221 -> 230
          222 -> 203
          223 -> 185
          224 -> 60
          225 -> 229
          226 -> 5
          227 -> 231
          228 -> 31
          229 -> 198
          230 -> 136
          231 -> 26
          232 -> 186
          233 -> 160
          234 -> 111
          235 -> 128
          236 -> 41
          237 -> 50
          238 -> 227
          239 -> 36
          240 -> 74
          241 -> 10
          242 -> 100
          243 -> 156
          244 -> 48
          245 -> 108
          246 -> 129
          247 -> 61
          248 -> 6
          249 -> 73
          250 -> 17
          251 -> 83
          252 -> 134
          253 -> 223
          254 -> 116
          else -> 72
        }
        // The low byte of `keyBits xor seed` minus the offset gives the even key, the next byte
        // minus the offset gives the odd key; negatives wrap by adding 256, so a byte of 10 with
        // offset 20 yields 246.
        val mixed = keyBits xor seed
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate running keys; after each character its key is
        // rotated right by three bits within a byte and XORed with the decoded character, so every
        // output depends on the characters before it at the same parity.
        for (index in chars.indices) {
          if (index % 2 == 0) {
            chars[index] = (chars[index].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[index].code) and 0xff
          } else {
            chars[index] = (chars[index].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[index].code) and 0xff
          }
        }
        // Interned and cached, so later calls for the same slot return the stored string without
        // decoding again.
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }
}
