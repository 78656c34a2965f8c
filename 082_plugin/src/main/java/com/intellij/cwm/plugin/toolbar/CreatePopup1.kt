/*
 * Builds the host-side popup for starting and managing a shared session: a permissions combo box
 * with a start/copy-link button, a red terminate button, and a bottom area that swaps between an
 * explanatory panel and the participant list. The popup follows `userManager.sessionEnabled`,
 * switching the bottom content and resetting the button when the session ends. The button moves
 * through four looks (start, starting, link copied, copy link), and each setter rewrites its text,
 * icon, enabled flag and the same color client properties, so the last setter called decides the
 * look. User-visible text and property keys come from a string table in the companion object,
 * unpacked once and decoded per entry on demand.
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.SwingConstants
import kotlin.time.Duration.Companion.milliseconds

/**
 * Popup built for one action event and project; its listeners and coroutines are tied to the
 * inherited `lifetime`, so they stop when the popup is disposed.
 */
class CreatePopup1(
    private val event: AnActionEvent,
    private val project: Project,
) : CWMNewStartSessionPopup(event) {

  override fun beforeShow(): Boolean {
    // Permission changes alter the icons that `getUserState` returns, so the list is repainted to
    // show them; the listener is removed when `lifetime` ends.
    CwmSharedPermissionManager.getInstance(project).addListener(lifetime, object : SharedPermissionManagerListener {
      override fun permissionsChanged() {
        myUserList.repaint()
      }
    })
    return super.beforeShow()
  }

  override fun createMiddlePane(): JComponent {
    // The same combo box is passed to the start button, which disables it while a join link is
    // being created.
    val combobox = CWMHostPopupHandlerNewUI.createPermissionsCombobox(event, project)

    return panel {
      row {
        cell(combobox)
          .align(AlignX.LEFT)
          .customize(UnscaledGaps(6, 20, 6, 12))
          .applyToComponent { isOpaque = false }
        createStartLinkButton(combobox)
          .customize(UnscaledGaps(6, 0, 6, 20))
      }
      row {
        createRedButton(this, CodeWithMeBackendBundle.message(
          decode(-1227339480 - -7477, 1227339480 - 231, 10502422380603L.toInt()))) {
          ShutdownCodeWithMeAction.terminateSession(project)
        }.customize(UnscaledGaps(6, 20, 6, 20))
      }
      row {
        // The separator shows only while a session runs, which is also when the bottom pane holds
        // the user list.
        cell(createSeparator(ListSeparator(), false)).align(Align.FILL).customize(UnscaledGaps(4, 0, 0, 0))
          .visibleIf(sessionEnabledProperty)
      }
    }.withMinimumWidth(280).apply {
      isOpaque = false
    }
  }

  override fun getCompanyName(): String {
    return service<CodeWithMeEnterpriseConfiguration>().companyName
  }

  override fun createBottomPane(): JComponent {
    val bottomPane = Wrapper()
    // The handler swaps the bottom content on every change of the session flag, and each call
    // builds a fresh description panel rather than reusing one.
    userManager.sessionEnabled.advise(lifetime) { enabled ->
      if (!enabled) {
        val description = panel {
          row {
            val seed = 23996809112090L.toInt()
            val text: String = CodeWithMeBackendBundle.message(
              if (service<CodeWithMeSystemSettings>().isCodeWithMeEnabled().value) {
                decode(-826789560 - 25815, -826789560 + -(-29767).toChar().code, seed)
              }
              else {
                decode(-826789560 - 25814, -826789560 - 17013, seed)
              }
            )
            text(text, 30)
              .applyToComponent { foreground = UIUtil.getLabelInfoForeground() }
              .customize(UnscaledGaps(4, 20, 0, 20))
          }

          row {
            val link = LinkLabel<Unit>(CodeWithMeCommonBundle.message(
              decode(1658297640 - 24994, -1658297640 - -9845, 121627520572904L.toInt())),
                                       AllIcons.Ide.External_link_arrow) { _, _ ->
              BrowserUtil.browse(CodeWithMeCommonBundle.message(
                decode(510255510 - (-26765).toChar().code, 510255510 - (-12857).toChar().code,
                       566425480268L.toInt())))
            }
            // Places the external-link arrow to the right of the text.
            link.horizontalTextPosition = SwingConstants.LEFT
            cell(link).customize(UnscaledGaps(6, 20, 8, 20))
          }
        }.apply {
          isOpaque = false
        }

        bottomPane.setContent(description)
      }
      else {
        bottomPane.setContent(myUserList)
      }
      // Repacks only an already shown popup so it resizes to the new content; before showing, the
      // normal layout sizes it.
      if (isVisible) {
        pack(true, true)
      }
    }
    return bottomPane
  }

  override fun getUserState(action: RdUserActionGroup): Pair<String, Icon> {
    val permissionManager = CwmSharedPermissionManager.getInstance(project)
    val id = getClientId(action.user)
    // Throws NullPointerException if the user in the row has no session in this project.
    val clientSession = ClientSessionsManager.getProjectSession(project, id)!!
    val clientPermissionModel = permissionManager.getClientPermissionModel(clientSession)
    // Keeps the label from the parent class and replaces only the icon with the one for the user's
    // permission mode.
    val name = super.getUserState(action).first
    return name to CWMHostPopupHandlerNewUI.toMode(clientPermissionModel).icon
  }

  private fun Row.createStartLinkButton(combobox: ComboBox<Any>): Cell<JButton> {
    // The label starts empty because `applyToComponent` below sets the real text and icon at once
    // through one of the state setters.
    return button("") { e ->
      val button = e.source as JButton
      // With no session running, a click starts one; otherwise it copies the existing link and
      // flashes the copied state.
      if (!userManager.sessionEnabled.value) {
        startSession(button, combobox)
      }
      else {
        CopyJoinLinkAction.copyLink(project)
        showLinkCopiedAnimation(button)
      }
    }.applyToComponent {
      if (!userManager.sessionEnabled.value) {
        setStartSession(this)
      }
      else {
        setCopyLink(this)
      }

      // Only the switch to disabled is handled here; the switch to enabled is shown by
      // `startSession`'s callback, which goes through the copied animation to the copy-link look.
      sessionEnabledProperty.afterChange { enabled ->
        if (!enabled) {
          setStartSession(this)
        }
      }

      // Keeps the button out of the focus order.
      isFocusable = false
    }.align(AlignX.FILL)
  }

  private fun startSession(button: JButton, combobox: ComboBox<Any>) {
    // The combo box stays disabled until the join link exists, so the permission mode cannot
    // change while the link is being created.
    combobox.isEnabled = false
    setSessionStarting(button)
    BackendJoinLinkManager.getInstance(project).createJoinLink {
      showLinkCopiedAnimation(button)
      combobox.isEnabled = true
    }
  }

  private fun showLinkCopiedAnimation(button: JButton) {
    setLinkCopied(button)
    // Runs on the EDT and inside `lifetime`, so if the popup closes within the 800 ms the button
    // is not touched again.
    lifetime.launch(Dispatchers.EDT) {
      delay(800.milliseconds)
      setCopyLink(button)
    }
  }

  private fun setLinkCopied(button: JButton) {
    val seed = 126858586313009L.toInt()
    // Re-enables the button in case it was disabled by the starting state.
    button.isEnabled = true
    button.icon = null
    button.text = CodeWithMeBackendBundle.message(
      decode(1862766840 - (-26190).toChar().code, -1862766840 - -(-1132).toChar().code, seed))
    // These three client properties give the button its green colors; `setCopyLink`,
    // `setSessionStarting` and `setStartSession` set the same three keys to null to remove them.
    button.putClientProperty(decode(1862766840 - (-26189).toChar().code, -1862766840 - -(-26155).toChar().code, seed),
                             CWMHostPopupHandlerNewUI.GREEN_BUTTON_BG)
    button.putClientProperty(decode(1862766840 - (-26188).toChar().code, 1862766840 - (-25703).toChar().code, seed),
                             CWMHostPopupHandlerNewUI.GREEN_BUTTON_BG)
    button.putClientProperty(decode(1862766840 - (-26195).toChar().code, -1862766840 - -(-2186).toChar().code, seed),
                             CWMHostPopupHandlerNewUI.GREEN_BUTTON_FG)
    button.putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
  }

  private fun setCopyLink(button: JButton) {
    val seed = 129630442404961L.toInt()
    button.isEnabled = true
    button.icon = AllIcons.CodeWithMe.CwmInvite
    button.text = CodeWithMeBackendBundle.message(
      decode(260567160 - (-10658).toChar().code, -260567160 - -32179, seed))
    button.putClientProperty(decode(260567160 - (-10657).toChar().code, -260567160 - -(-23174).toChar().code, seed), null)
    button.putClientProperty(decode(260567160 - (-10656).toChar().code, -260567160 - -(-26544).toChar().code, seed), null)
    button.putClientProperty(decode(260567160 - (-10663).toChar().code, -260567160 - -(-22287).toChar().code, seed), null)
    button.putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
  }

  private fun setSessionStarting(button: JButton) {
    val seed = 91505348734208L.toInt()
    // Disabled with a spinner so the link cannot be requested twice while creation is in progress.
    button.isEnabled = false
    button.icon = SpinningProgressIcon()
    button.text = CodeWithMeBackendBundle.message(decode(-1070448690 - 29775, 1070448690 + 30206, seed))
    button.putClientProperty(decode(-1070448690 - 29782, 1070448690 + (-23503).toChar().code, seed), null)
    button.putClientProperty(decode(-1070448690 - 29781, 1070448690 + (-18809).toChar().code, seed), null)
    button.putClientProperty(decode(-1070448690 - 29776, 1070448690 + (-22298).toChar().code, seed), null)
    button.putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
  }

  private fun setStartSession(button: JButton) {
    val seed = 94891640685863L.toInt()
    val text = CodeWithMeBackendBundle.message(
      decode(1366666890 + (-2863).toChar().code, 1366797960 - (-14821).toChar().code, seed))
    button.text = text
    // The re-enable waits for a later pass on the EDT and checks the text first; if another setter
    // has replaced the text by then, the button keeps whatever enabled state that setter left.
    lifetime.launch {
      withContext(Dispatchers.EDT) {
        if (button.text == text) {
          button.isEnabled = true
        }
      }
    }
    // Runs before the coroutine's re-enable, so the button is briefly disabled even in the start
    // state.
    button.isEnabled = false
    button.toolTipText = CodeWithMeBackendBundle.message(
      decode(1366666890 + (-2864).toChar().code, 1366797960 - (-706).toChar().code, seed))
    button.icon = null
    button.putClientProperty(decode(1366666890 + (-2859).toChar().code, -1366797960 - -(-17716).toChar().code, seed), null)
    button.putClientProperty(decode(1366666890 + (-2860).toChar().code, -1366797960 - -(-13018).toChar().code, seed), null)
    button.putClientProperty(decode(1366666890 + (-2865).toChar().code, -1366797960 - -(-20537).toChar().code, seed), null)
    // Unlike the other states, the start state uses the default (accented) button style.
    button.putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, true)
  }

  companion object {
    // Key derived from the first character of an encoded entry
    private val FIRST_CHAR_SHIFTS = intArrayOf(
      154, 99, 153, 26, 107, 82, 64, 243, 89, 215,
      105, 103, 76, 131, 172, 142, 229, 136, 101, 147,
      55, 126, 248, 189, 196, 212, 205, 139, 78, 72,
      66, 86, 181, 160, 25, 51, 175, 102, 90, 184,
      15, 207, 96, 80, 37, 232, 124, 33, 54, 20,
      143, 24, 228, 77, 109, 53, 246, 133, 52, 245,
      216, 141, 203, 219, 132, 60, 173, 140, 231, 146,
      23, 63, 169, 170, 117, 59, 179, 195, 250, 115,
      108, 50, 46, 214, 73, 61, 71, 97, 186, 43,
      70, 35, 227, 230, 29, 165, 75, 17, 221, 16,
      237, 223, 106, 255, 58, 202, 240, 123, 110, 93,
      163, 118, 239, 91, 191, 3, 253, 119, 151, 177,
      34, 127, 39, 2, 254, 10, 137, 187, 208, 74,
      164, 9, 209, 5, 188, 87, 192, 94, 135, 128,
      201, 252, 84, 218, 18, 197, 57, 129, 36, 158,
      242, 150, 244, 112, 138, 98, 152, 13, 49, 42,
      62, 40, 180, 198, 200, 19, 30, 247, 190, 185,
      235, 113, 236, 171, 21, 168, 104, 161, 8, 31,
      38, 85, 125, 7, 213, 81, 22, 174, 120, 47,
      56, 156, 100, 167, 14, 166, 162, 220, 130, 211,
      111, 144, 44, 222, 6, 28, 159, 217, 224, 194,
      249, 233, 92, 41, 27, 241, 83, 178, 67, 95,
      1, 32, 0, 88, 116, 45, 65, 210, 149, 134,
      199, 155, 193, 68, 251, 121, 157, 204, 148, 12,
      234, 206, 69, 238, 4, 114, 79, 145, 226, 122,
      182, 48, 176, 225, 183, 11,
    )

    // XOR pattern applied while unpacking the string table
    private val UNPACK_MASKS = intArrayOf(115, 14, 63, 69, 49, 7, 6)

    /**
     * Unpacked but still-encoded entries, indexed by the low 16 bits computed in `decode`.
     */
    private val encodedStrings: Array<String?>
    /**
     * Lazily filled cache, one slot per encoded entry; a null slot means the entry has not been
     * decoded yet.
     */
    private val decodedStrings: Array<String?>

    init {
      // The packed sources hold length-prefixed segments; the first uses key 3, the second key 57
      val strings = arrayOfNulls<String>(32)
      var count = 0
      var source = ""
      var sourceLength = source.length
      // The first segment of each source has a fixed length (10 here, 2 for the second source);
      // each later segment is preceded by one character holding its length.
      var segmentLength = '\n'.code
      var position = -1
      var key = 3
      var secondPart = false
      while (true) {
        // Steps past the length character, or from -1 to 0 for the first segment.
        position++
        val chars = source.substring(position, position + segmentLength).toCharArray()
        var index = 0
        do {
          // The mask index restarts at 0 for each segment, so equal text in two segments unpacks
          // the same way under the same key.
          chars[index] = (chars[index].code xor (key xor UNPACK_MASKS[index % 7])).toChar()
          index++
        } while (index < chars.size)
        strings[count++] = String(chars).intern()
        position += segmentLength
        // More data remains, so the character at `position` is read as the next segment's length.
        if (position < sourceLength) {
          segmentLength = source[position].code
          continue
        }
        if (secondPart) {
          break
        }
        // After the first source is used up, the loop starts over on the second with its own key
        // and first length; the second time the end is reached, it stops.
        source = ""
        sourceLength = source.length
        segmentLength = 2
        position = -1
        key = 57
        secondPart = true
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(32)
    }

    // Decodes and caches the table entry selected by the given keys
    private fun decode(id: Int, key: Int, seed: Int): String {
      // Only the low 16 bits pick the entry, so differing high bits in `id` or `seed` still select
      // the same slot.
      val index = (id xor seed xor 0xffffa672.toInt()) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // The low byte of the entry's first encoded character selects a shift from the 256-entry
        // table.
        val shift = FIRST_CHAR_SHIFTS[chars[0].code and 0xff]
        val mixed = key xor seed
        // Subtraction can go below zero, so 256 is added to stay in 0..255; for example, a low
        // byte of 10 with a shift of 30 gives -20, which becomes 236.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        // The odd-position key comes from the second byte of `key xor seed`, adjusted by the same
        // shift.
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            // Rotates the 8-bit key right by 3 and mixes in the just-decoded character, so each
            // character depends on all earlier ones at the same parity; for example, key 1 rotates
            // to 32 before the XOR.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        // Interned and cached so later calls with the same index return the same instance without
        // decoding again.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
