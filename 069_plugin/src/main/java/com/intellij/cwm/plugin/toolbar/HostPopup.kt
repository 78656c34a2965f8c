/*
 * Builds the host-side session popup: a permissions combobox next to a start or copy-link button,
 * a red terminate button, and a bottom area that shows either the connected users list or a
 * disabled-session message with an external link. The shared button moves through styled states
 * (start, starting, link copied, copy link) according to userManager.sessionEnabled and
 * sessionEnabledProperty. Timed resets run as coroutines tied to the popup's lifetime. Display
 * texts and client property keys come from a companion string table that is filled once in the
 * static initializer and decoded on demand by decrypt, which caches each entry by slot.
 */
package com.intellij.cwm.plugin.toolbar

import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.cwm.plugin.common.toolbar.CWMNewStartSessionPopup
import com.intellij.cwm.plugin.common.toolbar.RdUserActionGroup
import com.intellij.cwm.plugin.common.users.getClientId
import com.intellij.cwm.plugin.license.ClientGuard
import com.intellij.cwm.plugin.license.LinkCopyAction
import com.intellij.cwm.plugin.license.SessionStarterHolder
import com.intellij.cwm.plugin.license.SessionTerminator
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
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.SwingConstants
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.time.Duration.Companion.milliseconds

/**
 * Host variant of the start-session popup; the event is kept because the permissions combobox is
 * built from it.
 */
class HostPopup internal constructor(private val event: AnActionEvent, private val project: Project) : CWMNewStartSessionPopup(event) {
  /**
   * The listener is registered on the popup lifetime before the base class decides whether to
   * show, so repaints stop when the popup is disposed.
   */
  override fun beforeShow(): Boolean {
    CwmSharedPermissionManager.getInstance(project).addListener(lifetime, object : SharedPermissionManagerListener {
      override fun permissionsChanged() {
        // A repaint is enough because user rows fetch their icons again through getUserState,
        // which reads the current permission model.
        myUserList.repaint()
      }
    })
    return super.beforeShow()
  }

  override fun createMiddlePane(): JComponent {
    // The same combobox goes to the start button so that startSession can disable it while a
    // session is starting.
    val combobox = CWMHostPopupHandlerNewUI.createPermissionsCombobox(event, project)
    return panel {
      row {
        cell(combobox).align(AlignX.LEFT)
          .customize(UnscaledGaps(6, 20, 6, 12))
          .applyToComponent { isOpaque = false }
        // createStartLinkButton is a Row extension, so the button joins this row to the right of
        // the combobox.
        createStartLinkButton(combobox)
          .customize(UnscaledGaps(top = 6, bottom = 6, right = 20))
      }
      row {
        // toInt keeps only the low 32 bits of the Long literal; each block passes its own key into
        // decrypt together with the index and seed pair.
        val key = 35377675788572L.toInt()
        // The red button ends the session for this project through SessionTerminator.
        createRedButton(CodeWithMeBackendBundle.message(decrypt(-30173309, -30152502, key))) {
          SessionTerminator.terminate(project)
        }.customize(UnscaledGaps(6, 20, 6, 20))
      }
      row {
        // The separator is shown only while sessionEnabledProperty is true.
        cell(CWMNewStartSessionPopup.createSeparator(ListSeparator(), false)).align(Align.FILL)
          .customize(UnscaledGaps(top = 4, bottom = 0))
          .visibleIf(sessionEnabledProperty)
      }
    }.withMinimumWidth(280).apply {
      isOpaque = false
    }
  }

  /**
   * Read from the enterprise configuration service on every access, so it is never cached here.
   */
  override val companyName: String
    get() = service<CodeWithMeEnterpriseConfiguration>().companyName

  override fun createBottomPane(): JComponent {
    val panel = Wrapper()
    // Each received value swaps the Wrapper content: a message panel when the session is disabled,
    // the user list when it is enabled.
    userManager.sessionEnabled.advise(lifetime) { isEnabled ->
      if (!isEnabled) {
        panel.setContent(panel {
          row {
            val key = 127419132163217L.toInt()
            // The message depends on whether Code With Me is enabled in system settings.
            val message = if (service<CodeWithMeSystemSettings>().isCodeWithMeEnabled.value)
              CodeWithMeBackendBundle.message(decrypt(-337395196, -337384130, key))
            else
              CodeWithMeBackendBundle.message(decrypt(-337395193, -337385111, key))
            // The second argument limits line length so the message wraps inside the popup width.
            text(message, 30)
              .applyToComponent { foreground = UIUtil.getLabelInfoForeground() }
              .customize(UnscaledGaps(top = 4, left = 20, right = 20))
          }
          row {
            val key = 102352172146946L.toInt()
            // Clicking the label opens a bundle-provided address in the browser; the text sits to
            // the left of the external-link arrow.
            cell(LinkLabel<Unit>(CodeWithMeCommonBundle.message(decrypt(1193482130, 1193490336, key)),
                                 AllIcons.Ide.External_link_arrow) { _, _ ->
              BrowserUtil.browse(CodeWithMeCommonBundle.message(decrypt(-1249084148, 1249102518, 349141437339L.toInt())))
            }.apply {
              horizontalTextPosition = SwingConstants.LEFT
            }).customize(UnscaledGaps(6, 20, 8, 20))
          }
        }.apply { isOpaque = false })
      }
      else {
        panel.setContent(myUserList)
      }
      // The popup is resized to fit the new content only while it is visible.
      if (isVisible) {
        pack(true, true)
      }
    }
    return panel
  }

  /**
   * The base text is kept but the icon is replaced by the icon of the user's permission mode; the
   * !! throws if the client has no session in this project.
   */
  override fun getUserState(action: RdUserActionGroup): Pair<String, Icon> {
    val permissionModel = CwmSharedPermissionManager.getInstance(project).getClientPermissionModel(
                            ClientSessionsManager.getProjectSession(project, action.user.getClientId())!!)
    val userIcon = CWMHostPopupHandlerNewUI.toMode(permissionModel).icon
    return super.getUserState(action).first to userIcon
  }

  private fun Row.createStartLinkButton(combobox: ComboBox<Any>): Cell<JButton> {
    // The click branches on sessionEnabled at click time: copy the link and flash the
    // confirmation, or start a new session.
    return button("") {
      val button = it.source as JButton
      if (userManager.sessionEnabled.value) {
        LinkCopyAction.copyLink(project)
        showLinkCopiedAnimation(button)
      }
      else {
        startSession(button, combobox)
      }
    }.applyToComponent {
      // The initial look follows the current session state, and afterChange resets to the start
      // look whenever the session is turned off. The copy-link look comes back only through
      // showLinkCopiedAnimation.
      if (userManager.sessionEnabled.value) setCopyLink(this) else setStartSession(this)
      sessionEnabledProperty.afterChange { enabled ->
        if (!enabled) setStartSession(this)
      }
      isFocusable = false
    }.align(AlignX.FILL)
  }

  /**
   * Disables the combobox and shows the spinner; the completion callback passed to
   * handleStartButton shows the copied confirmation and re-enables the combobox.
   */
  private fun startSession(button: JButton, combobox: ComboBox<Any>) {
    combobox.isEnabled = false
    setSessionStarting(button)
    // isQuickSession is passed as a lambda, so the starter reads ClientGuard's value when it needs
    // it rather than now.
    SessionStarterHolder.starter.handleStartButton(project, isJoinAction = false, isQuickSession = { ClientGuard.get(project).isQuickSession }) {
      showLinkCopiedAnimation(button)
      combobox.isEnabled = true
    }
  }

  private fun showLinkCopiedAnimation(button: JButton) {
    setLinkCopied(button)
    // After 800 ms on the EDT the button returns to the copy-link look; the job is cancelled if
    // the lifetime ends first.
    lifetime.launch(Dispatchers.EDT) {
      delay(800.milliseconds)
      setCopyLink(button)
    }
  }

  /**
   * Green foreground and background are applied through client properties, and the default-button
   * style is cleared so those colors show.
   */
  private fun setLinkCopied(button: JButton) {
    val key = 130377079358400L.toInt()
    val textColor = CWMHostPopupHandlerNewUI.GREEN_BUTTON_FG
    val backgroundColor = CWMHostPopupHandlerNewUI.GREEN_BUTTON_BG
    button.also {
      it.isEnabled = true
      it.icon = null
      it.text = CodeWithMeBackendBundle.message(decrypt(947877193, -947874984, key))
      it.putClientProperty(decrypt(947877194, 947872925, key), backgroundColor)
      it.putClientProperty(decrypt(947877195, 947871044, key), backgroundColor)
      it.putClientProperty(decrypt(947877188, -947866185, key), textColor)
      it.putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
    }
  }

  /**
   * Clears the color properties set by setLinkCopied and restores the invite icon.
   */
  private fun setCopyLink(button: JButton) {
    val key = 34547632962058L.toInt()
    button.also {
      it.isEnabled = true
      it.icon = AllIcons.CodeWithMe.CwmInvite
      it.text = CodeWithMeBackendBundle.message(decrypt(1083968655, 1083995127, key))
      it.putClientProperty(decrypt(1083968652, -1083990977, key), null)
      it.putClientProperty(decrypt(1083968653, 1083976445, key), null)
      it.putClientProperty(decrypt(1083968650, -1083969884, key), null)
      it.putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
    }
  }

  /**
   * The disabled button with a spinning icon blocks repeated clicks until the start callback runs.
   */
  private fun setSessionStarting(button: JButton) {
    val key = 80603806654080L.toInt()
    button.let {
      it.isEnabled = false
      it.icon = SpinningProgressIcon()
      it.text = CodeWithMeBackendBundle.message(decrypt(-155408383, 155410062, key))
      it.putClientProperty(decrypt(-155408378, 155400373, key), null)
      it.putClientProperty(decrypt(-155408377, -155414921, key), null)
      it.putClientProperty(decrypt(-155408384, 155404846, key), null)
      it.putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
    }
  }

  /**
   * The button is disabled with a tooltip below. The coroutine later re-enables it and clears the
   * tooltip only if its text still equals this message, so a state applied in the meantime is not
   * undone.
   */
  private fun setStartSession(button: JButton) {
    val key = 88349488082165L.toInt()
    val message = CodeWithMeBackendBundle.message(decrypt(-2010801545, -2010797043, key))
    button.text = message
    lifetime.launch {
      withContext(Dispatchers.EDT) {
        if (button.text == message) {
          button.isEnabled = true
          button.toolTipText = null
        }
      }
    }
    button.setEnabled(false)
    button.setToolTipText(CodeWithMeBackendBundle.message(decrypt(-2010801546, 2010786197, key)))
    button.icon = null
    button.putClientProperty(decrypt(-2010801549, 2010778304, key), null)
    button.putClientProperty(decrypt(-2010801550, -2010792958, key), null)
    button.putClientProperty(decrypt(-2010801547, 2010806363, key), null)
    // Marking the button as the default style makes the start action the primary button.
    button.putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, true)
  }

  companion object {
    /**
     * Per-position masks, cycled with index % 7 when the initializer unmasks each chunk.
     */
    private val CHUNK_MASKS = intArrayOf(109, 65, 70, 108, 38, 87, 58)

    /**
     * 256 offsets indexed by the low byte of an entry's first character; decrypt subtracts the
     * chosen offset from both starting keys.
     */
    private val KEY_OFFSETS = intArrayOf(
      119, 180, 169, 112, 110, 40, 220, 123, 68, 190,
      191, 148, 78, 165, 8, 145, 244, 60, 176, 14,
      139, 56, 156, 143, 89, 248, 168, 106, 186, 181,
      214, 50, 92, 74, 65, 235, 188, 155, 19, 228,
      38, 206, 218, 174, 128, 35, 210, 121, 196, 103,
      20, 70, 160, 66, 94, 43, 24, 251, 71, 120,
      64, 22, 216, 4, 203, 150, 232, 90, 27, 146,
      47, 9, 230, 30, 83, 57, 127, 25, 198, 61,
      81, 153, 117, 54, 49, 124, 122, 52, 138, 1,
      149, 194, 255, 172, 10, 219, 179, 229, 238, 100,
      222, 79, 13, 166, 197, 247, 107, 130, 33, 118,
      199, 102, 39, 16, 187, 111, 11, 236, 249, 15,
      114, 162, 75, 59, 242, 144, 225, 177, 115, 48,
      240, 5, 200, 0, 3, 99, 73, 211, 252, 237,
      175, 108, 234, 37, 51, 182, 31, 239, 245, 201,
      95, 227, 213, 202, 41, 170, 23, 76, 164, 137,
      250, 21, 91, 184, 159, 217, 85, 158, 125, 29,
      36, 208, 183, 141, 147, 67, 7, 223, 152, 224,
      134, 46, 189, 195, 133, 98, 93, 97, 34, 126,
      171, 226, 17, 253, 116, 80, 105, 101, 62, 26,
      72, 82, 104, 18, 53, 58, 221, 209, 233, 205,
      42, 167, 84, 163, 87, 6, 157, 129, 231, 151,
      161, 96, 193, 113, 45, 140, 44, 207, 135, 12,
      178, 204, 154, 212, 241, 63, 173, 88, 185, 192,
      243, 246, 132, 55, 254, 28, 2, 86, 215, 69,
      32, 142, 109, 77, 131, 136
    )

    /**
     * Filled once by the initializer with up to 32 masked entries.
     */
    private val encodedStrings: Array<String?>
    /**
     * Lazily filled cache with the same slots as encodedStrings.
     */
    private val decodedStrings: Array<String?>

    // Decodes the string table from two data blocks; each chunk is preceded by its length.
    init {
      // count is the next free slot; a 33rd chunk would overflow this array.
      val strings = arrayOfNulls<String>(32)
      var count = 0
      var data = ""
      var dataLength = "".length
      var chunkLength = 10
      var position = -1
      var chunkKey = 117
      var secondBlock = false
      while (true) {
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        var index = 0
        do {
          // Each character is XORed with chunkKey combined with the mask for its position modulo
          // 7.
          chars[index] = (chars[index].code xor (chunkKey xor CHUNK_MASKS[index % 7])).toChar()
          index++
        } while (index < chars.size)
        strings[count++] = String(chars).intern()
        position += chunkLength
        if (position < dataLength) {
          // The character right after a chunk gives the next chunk's length, and the loop
          // continues from there.
          chunkLength = data[position].code
          continue
        }
        // The first block ends by switching to the second block with its own chunk length and key;
        // the second ends the loop.
        if (secondBlock) break
        data = ""
        dataLength = "".length
        chunkLength = 2
        position = -1
        chunkKey = 125
        secondBlock = true
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(32)
    }

    // Returns an entry of the encoded string table, decoding and caching it on first use.
    private fun decrypt(index: Int, seed: Int, key: Int): String {
      // Masking keeps the low 16 bits, so the same index and key pair always selects the same slot
      // in both tables.
      val slot = (index xor key xor 0xfffff68c.toInt()) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        // The offset depends on the entry itself, through its first character's low byte.
        val offset = KEY_OFFSETS[chars[0].code and 0xff]
        val mixed = seed xor key
        // The even key comes from the low byte and the odd key from the second byte of seed xor
        // key, each wrapped into 0..255. For example, 16 minus offset 40 gives -24, which becomes
        // 232.
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate running keys. After each character, its key is
        // rotated right by 3 within a byte and XORed with the decoded character, so every output
        // depends on earlier ones; key 1 rotates to 32.
        for (i in chars.indices) {
          val c = chars[i]
          if (i % 2 == 0) {
            chars[i] = (c.code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (c.code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // The decoded string is interned and cached, so later calls with the same slot skip
        // decoding.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
