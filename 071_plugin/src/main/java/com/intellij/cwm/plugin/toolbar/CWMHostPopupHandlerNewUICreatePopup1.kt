/*
 * Builds the host-side popup for starting and managing a shared session. The popup holds a
 * permissions combobox with a start/copy-link button, a terminate button, and a bottom area that
 * switches between an explanatory panel and the user list depending on whether a session is
 * running. The start button moves between four looks (start, starting with a spinner, link copied,
 * copy link), driven by the session state and the join link callback. Each user's icon comes from
 * that client's permission mode, and a permissions listener repaints the list when modes change.
 * Message keys, client property keys and the help link come from a companion decoder that caches
 * each entry it decodes.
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

/**
 * The popup's lifetime, userManager, myUserList and sessionEnabledProperty are inherited from
 * CWMNewStartSessionPopup, and every listener and coroutine here is bound to that lifetime.
 */
class CWMHostPopupHandlerNewUICreatePopup1(
  private val event: AnActionEvent,
  private val project: Project
) : CWMNewStartSessionPopup(event) {
  override fun beforeShow(): Boolean {
    // getUserState reads permission modes only while painting, so a mode change shows up only
    // after this repaint; the listener is registered against the popup lifetime rather than
    // removed by hand.
    CwmSharedPermissionManager.getInstance(project).addListener(lifetime, object : SharedPermissionManagerListener {
      override fun permissionsChanged() {
        myUserList.repaint()
      }
    })
    return super.beforeShow()
  }

  /**
   * Lays out three rows: the combobox and the start/copy button side by side, the terminate
   * button, and a separator that shows only while a session is enabled.
   */
  override fun createMiddlePane(): JComponent {
    val permissionsCombobox = CWMHostPopupHandlerNewUI.createPermissionsCombobox(this.event, this.project)
    return com.intellij.ui.dsl.builder.panel {
      row {
        cell(permissionsCombobox)
          .align(AlignX.LEFT)
          .customize(UnscaledGaps(top = 6, left = 20, bottom = 6, right = 12))
          .applyToComponent { isOpaque = false }

        // Receives the same combobox so that starting a session can lock it until the join link
        // exists.
        createStartLinkButton(this, permissionsCombobox)
          .customize(UnscaledGaps(top = 6, left = 0, bottom = 6, right = 20))
      }

      row {
        createRedButton(
          this,
          CodeWithMeBackendBundle.message(
            decryptString(-1969326750 + -60523, -1969326750 + -58743, 94478721209761L.toInt()))
        ) { ShutdownCodeWithMeAction.terminateSession(project) }
          .customize(UnscaledGaps(top = 6, left = 20, bottom = 6, right = 20))
      }

      row {
        cell(createSeparator(ListSeparator(), false))
          .align(Align.FILL)
          .customize(UnscaledGaps(top = 4, left = 0, bottom = 0, right = 0))
          .visibleIf(sessionEnabledProperty)
      }
    }.withMinimumWidth(280).apply {
      isOpaque = false
    }
  }

  override fun getCompanyName(): String {
    return ApplicationManager.getApplication().service<CodeWithMeEnterpriseConfiguration>().companyName
  }

  /**
   * The Wrapper keeps one component in the popup while its content is swapped on each change of
   * sessionEnabled.
   */
  override fun createBottomPane(): JComponent {
    val wrapper = Wrapper()
    userManager.sessionEnabled.advise(lifetime) { enabled ->
      if (!enabled) {
        wrapper.setContent(com.intellij.ui.dsl.builder.panel {
          row {
            val stringKey = 16578324408402L.toInt()
            // The explanatory text depends on the system setting that enables the feature, so a
            // host who has switched it off sees different text from one who simply has no session
            // running; the 30 limits the line length before wrapping.
            text(
              when (ApplicationManager.getApplication().service<CodeWithMeSystemSettings>()
                .isCodeWithMeEnabled.value) {
                true -> CodeWithMeBackendBundle.message(
                  decryptString(-249295140 + -39374, 249295140 + 49025, stringKey))
                else -> CodeWithMeBackendBundle.message(
                  decryptString(-249295140 + -39375, 249295140 + 57658, stringKey))
              }, 30)
              .applyToComponent { foreground = UIUtil.getLabelInfoForeground() }
              .customize(UnscaledGaps(top = 4, left = 20, bottom = 0, right = 20))
          }
          row {
            // Clicking the label opens the browser at an address that also comes from the common
            // bundle.
            val linkLabel = LinkLabel<Unit>(
              CodeWithMeCommonBundle.message(
                decryptString(-1930005750 + -42081, 1930005750 + 35906, 54393830740976L.toInt())),
              AllIcons.Ide.External_link_arrow
            ) { _, _ ->
              BrowserUtil.browse(CodeWithMeCommonBundle.message(
                decryptString(-1150139250 + -53012, 1150270320 - 56512, 140547359582244L.toInt())))
            }.apply {
              // Places the external-link arrow after the text instead of before it.
              horizontalTextPosition = SwingConstants.LEFT
            }
            cell(linkLabel).customize(UnscaledGaps(top = 6, left = 20, bottom = 8, right = 20))
          }
        }.apply {
          isOpaque = false
        })
      }
      else {
        wrapper.setContent(myUserList)
      }
      // Resizes the popup only while it is on screen, because the content swap changes the
      // preferred size.
      if (isVisible) {
        pack(true, true)
      }
    }
    return wrapper
  }

  /**
   * Keeps the text from the base class and replaces only the icon with the one for the client's
   * permission mode. The !! assumes that every listed user still has a project session for its
   * client id, and it throws if that session is gone.
   */
  override fun getUserState(action: RdUserActionGroup): Pair<String, Icon?> {
    val permissionsManager = CwmSharedPermissionManager.getInstance(project)
    val mode = permissionsManager.getClientPermissionModel(
      ClientSessionsManager.getProjectSession(
        project,
        action.user.getClientId()
      )!!
    )
    return super.getUserState(action).first to CWMHostPopupHandlerNewUI.toMode(mode).icon
  }

  /**
   * The click handler checks sessionEnabled when the click happens, not when the button is built:
   * with a session it copies the link again and flashes the copied look, and without one it starts
   * a session.
   */
  private fun createStartLinkButton(row: Row, combobox: ComboBox<Any>): Cell<JButton> {
    return row.button("") { actionEvent ->
      val button = actionEvent.source as JButton
      if (userManager.sessionEnabled.value) {
        CopyJoinLinkAction.copyLink(project)
        showLinkCopiedAnimation(button)
      }
      else {
        startSession(button, combobox)
      }
    }.applyToComponent {
      // Sets the initial look from the current state. Later, the listener below resets the button
      // only when the session ends, and the copy look returns through showLinkCopiedAnimation.
      if (userManager.sessionEnabled.value) {
        setCopyLink(this)
      }
      else {
        setStartSession(this)
      }
      sessionEnabledProperty.afterChange { isSessionEnabled ->
        if (!isSessionEnabled) {
          setStartSession(this)
        }
      }
      // Not focusable, so opening the popup does not put keyboard focus on this button.
      isFocusable = false
    }.align(AlignX.FILL)
  }

  private fun startSession(button: JButton, combobox: ComboBox<Any>) {
    // Locks the permissions choice while the join link is being created; the callback below
    // unlocks it and switches the button from the spinner to the copied look.
    combobox.isEnabled = false
    setSessionStarting(button)

    val joinLinkManager = BackendJoinLinkManager.getInstance(project)
    joinLinkManager.createJoinLink {
      showLinkCopiedAnimation(button)
      combobox.isEnabled = true
    }
  }

  private fun showLinkCopiedAnimation(button: JButton) {
    setLinkCopied(button)

    // Runs on the EDT because it changes Swing state, and runs in the popup lifetime so the reset
    // is dropped if the popup closes during the 800 ms wait.
    lifetime.launch(Dispatchers.EDT) {
      delay(800.milliseconds)
      setCopyLink(button)
    }
  }

  /**
   * Colours the button with the green background and foreground through client properties, and
   * clears the default style so those colours take effect.
   */
  private fun setLinkCopied(button: JButton) {
    val stringKey = 31895041553172L.toInt()
    button.apply {
      isEnabled = true
      icon = null
      text = CodeWithMeBackendBundle.message(decryptString(614456160 - 27916, -614456160 - -45405, stringKey))
      putClientProperty(decryptString(614456160 - 27913, 614456160 - 47731, stringKey),
                        CWMHostPopupHandlerNewUI.GREEN_BUTTON_BG)
      putClientProperty(decryptString(614456160 - 27914, 614456160 - 29169, stringKey),
                        CWMHostPopupHandlerNewUI.GREEN_BUTTON_BG)
      putClientProperty(decryptString(614456160 - 27911, 614456160 - 27511, stringKey),
                        CWMHostPopupHandlerNewUI.GREEN_BUTTON_FG)
      putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
    }
  }

  /**
   * Clears the three colour properties set by setLinkCopied and shows the invite icon, turning the
   * button back into the plain copy-link button.
   */
  private fun setCopyLink(button: JButton) {
    val stringKey = 126941701086545L.toInt()
    button.apply {
      isEnabled = true
      icon = AllIcons.CodeWithMe.CwmInvite
      text = CodeWithMeBackendBundle.message(decryptString(-352316160 - -11037, 352316160 - 11794, stringKey))
      putClientProperty(decryptString(-352316160 - -11038, 352316160 + 2907, stringKey), null)
      putClientProperty(decryptString(-352316160 - -11039, -352316160 - -19806, stringKey), null)
      putClientProperty(decryptString(-352316160 - -11032, -352316160 - -25639, stringKey), null)
      putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
    }
  }

  /**
   * Disables the button and shows a spinner so it cannot be clicked twice while the join link is
   * being created.
   */
  private fun setSessionStarting(button: JButton) {
    val stringKey = 11850054307982L.toInt()
    button.apply {
      isEnabled = false
      icon = SpinningProgressIcon()
      text = CodeWithMeBackendBundle.message(decryptString(239595960 - 41970, 239595960 - 33509, stringKey))
      putClientProperty(decryptString(239595960 - 41975, -239595960 - -60732, stringKey), null)
      putClientProperty(decryptString(239595960 - 41976, 239595960 - 33335, stringKey), null)
      putClientProperty(decryptString(239595960 - 41969, 239595960 - 31936, stringKey), null)
      putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
    }
  }

  /**
   * The button is left disabled, with a tooltip and the default button style.
   * setStartSessionCoroutine is launched in the popup lifetime with the same text, so anything it
   * changes later stops when the popup closes.
   */
  private fun setStartSession(button: JButton) {
    val stringKey = 95724896115686L.toInt()
    val startButtonText = CodeWithMeBackendBundle.message(
      decryptString(-1334947950 + -51429, 1334947950 + 52591, stringKey))
    button.text = startButtonText
    lifetime.launch {
      setStartSessionCoroutine(startButtonText, button)
    }
    button.apply {
      isEnabled = false
      toolTipText = CodeWithMeBackendBundle.message(
        decryptString(-1334947950 + -51430, -1334947950 + -50042, stringKey))
      icon = null
      putClientProperty(decryptString(-1334947950 + -51433, 1334947950 + 32894, stringKey), null)
      putClientProperty(decryptString(-1334947950 + -51434, -1334947950 + -43689, stringKey), null)
      putClientProperty(decryptString(-1334947950 + -51427, -1334947950 + -36866, stringKey), null)
      putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, true)
    }
  }

  companion object {
    /**
     * Seven masks applied in turn, so the character at index 7 of a chunk reuses the mask of index
     * 0.
     */
    private val CHUNK_MASKS = intArrayOf(91, 90, 122, 117, 77, 51, 118)

    /**
     * A 256-entry lookup indexed by the low byte of an entry's first character; it gives the shift
     * subtracted from both decoding keys.
     */
    private val SUBSTITUTION = intArrayOf(
      163, 217, 44, 132, 99, 46, 41, 165, 122, 237,
      185, 148, 35, 20, 50, 60, 243, 17, 142, 86,
      124, 0, 214, 130, 123, 42, 13, 248, 253, 201,
      98, 4, 221, 66, 211, 25, 220, 152, 231, 1,
      29, 208, 21, 190, 149, 146, 184, 186, 244, 127,
      51, 154, 72, 249, 229, 47, 225, 168, 238, 224,
      129, 141, 137, 115, 79, 23, 63, 76, 7, 105,
      114, 226, 215, 96, 94, 196, 11, 192, 153, 33,
      143, 203, 213, 93, 180, 64, 62, 45, 117, 199,
      95, 166, 247, 58, 232, 254, 71, 188, 68, 183,
      205, 140, 138, 172, 43, 170, 113, 222, 189, 83,
      31, 3, 2, 242, 234, 5, 82, 145, 97, 210,
      236, 52, 252, 176, 49, 174, 162, 155, 87, 255,
      92, 195, 37, 198, 204, 164, 56, 38, 59, 73,
      173, 55, 175, 150, 111, 160, 110, 18, 81, 200,
      228, 61, 246, 77, 36, 135, 8, 16, 219, 118,
      102, 69, 112, 48, 136, 193, 22, 10, 101, 230,
      88, 206, 100, 30, 139, 171, 121, 207, 75, 107,
      12, 6, 109, 167, 54, 181, 133, 187, 178, 159,
      27, 28, 39, 19, 202, 78, 15, 26, 197, 84,
      14, 156, 250, 144, 239, 218, 235, 89, 177, 223,
      53, 119, 151, 103, 116, 104, 240, 106, 161, 125,
      126, 216, 40, 209, 57, 32, 157, 227, 182, 194,
      147, 179, 9, 80, 169, 70, 74, 158, 34, 251,
      120, 233, 65, 134, 85, 131, 212, 108, 241, 91,
      191, 245, 128, 24, 67, 90
    )

    private val ENCODED_STRINGS: Array<String?>
    private val DECODED_STRINGS: Array<String?>

    init {
      // Both tables have 32 slots that line up: ENCODED_STRINGS holds the chunk-decoded entries
      // and DECODED_STRINGS caches the finished results.
      val strings = arrayOfNulls<String>(32)
      var count = 0
      var data = ""
      var dataLength = data.length
      var chunkLength = 10
      var position = -1
      var chunkKey = 68
      var inSecondPart = false
      // The table is stored as length-prefixed chunks in two consecutive blocks
      while (true) {
        position++
        strings[count++] = decodeChunk(data.substring(position, position + chunkLength), chunkKey)
        position += chunkLength
        if (position < dataLength) {
          chunkLength = data[position].code
          continue
        }
        if (inSecondPart) break
        data = ""
        dataLength = data.length
        chunkLength = 2
        position = -1
        chunkKey = 76
        inSecondPart = true
      }
      ENCODED_STRINGS = strings
      DECODED_STRINGS = arrayOfNulls(32)
    }

    /**
     * Each character is XORed with the chunk key combined with the cycling mask for its position;
     * the result is interned, so equal entries share one instance.
     */
    private fun decodeChunk(chunk: String, chunkKey: Int): String {
      val chars = chunk.toCharArray()
      var index = 0
      do {
        chars[index] = (chars[index].code xor (chunkKey xor CHUNK_MASKS[index % 7])).toChar()
        index++
      }
      while (index < chars.size)
      return String(chars).intern()
    }

    // Decodes an entry of the encoded string table on first use and caches it
    private fun decryptString(index: Int, seed: Int, key: Int): String {
      // The index and key are folded with a fixed constant into a table slot; different argument
      // pairs that fold to the same slot return the same cached string.
      val slot = (index xor key xor 0x5d45) and 0xffff
      DECODED_STRINGS[slot]?.let { return it }
      val chars = ENCODED_STRINGS[slot]!!.toCharArray()
      val shift = SUBSTITUTION[chars[0].code and 0xff]
      val mixed = seed xor key
      // Subtracting the shift can go below zero, so 256 is added to keep each key within one byte;
      // for example, a low byte of 10 with a shift of 200 gives -190 and then 66.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      // The odd key uses the second byte of the mixed value, so the two keys usually differ.
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // The key is rotated right by three bits within a byte and then mixed with the character
          // just decoded, so each later character depends on all earlier ones in its half; for
          // example, a key of 1 rotates to 32 before the XOR.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      val result = String(chars).intern()
      // Stores the result so that later calls for this slot skip decoding and return the same
      // interned string.
      DECODED_STRINGS[slot] = result
      return result
    }
  }
}
