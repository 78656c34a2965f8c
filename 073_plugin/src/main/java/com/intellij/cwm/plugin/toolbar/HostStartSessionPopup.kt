/*
 * Builds the host-side toolbar popup for starting, sharing and stopping a collaborative session,
 * on top of CWMNewStartSessionPopup. The middle pane pairs a permissions combo box with one button
 * whose look and click action follow userManager.sessionEnabled: it starts a session, then copies
 * the invite link. Below them sits a red stop button. The bottom pane switches between the user
 * list and an explanatory text with a link. The JButton extension setters switch the button's
 * look; listeners and coroutines are bound to the popup's lifetime, and all texts and property
 * keys come from the cached decrypt helper.
 */
package com.intellij.cwm.plugin.toolbar

import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.cwm.plugin.common.toolbar.CWMNewStartSessionPopup
import com.intellij.cwm.plugin.common.toolbar.RdUserActionGroup
import com.intellij.cwm.plugin.common.users.getClientId
import com.intellij.cwm.plugin.license.ClientSessionRegistry
import com.intellij.cwm.plugin.license.SessionLinkCopier
import com.intellij.cwm.plugin.license.SessionStarterHolder
import com.intellij.cwm.plugin.license.SessionStopper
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
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay

/**
 * New toolbar popup for host side
 */
class HostStartSessionPopup(
  private val event: AnActionEvent,
  private val project: Project,
) : CWMNewStartSessionPopup(event) {

  /**
   * Registers a permission listener for the popup's lifetime so that the user list repaints when
   * permissions change; each repaint calls getUserState again, which picks the icons up from the
   * current permission model.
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
   * Lays out three rows: the permissions combo box beside the start/copy button, the red stop
   * button, and a separator shown only while sessionEnabledProperty is true.
   */
  override fun createMiddlePane(): JComponent {
    // The same combo box is handed to createStartLinkButton so that starting a session can disable
    // it until the start callback runs.
    val comboBox: ComboBox<Any> = CWMHostPopupHandlerNewUI.createPermissionsCombobox(event, project)
    return panel {
      row {
        cell(comboBox)
          .align(AlignX.LEFT)
          .customize(UnscaledGaps(top = 6, right = 12, bottom = 6, left = 20))
          .applyToComponent {
            isOpaque = false
          }
        createStartLinkButton(this, comboBox).customize(UnscaledGaps(top = 6, bottom = 6, right = 20))
      }
      row {
        val key = 124300718827673L.toInt()
        createRedButton(this, CodeWithMeBackendBundle.message(
          decrypt(70253520 + (-5548).toChar().code, 70253520 + (-19511).toChar().code, key))) {
          // Stops the session for this project; the resulting sessionEnabled change drives the
          // button back to its start look and swaps the bottom pane.
          SessionStopper.stopSession(project)
        }
          .customize(UnscaledGaps(top = 6, right = 20, bottom = 6, left = 20))
      }
      row {
        cell(createSeparator(ListSeparator(), hasBorder = false))
          .align(Align.FILL)
          .customize(UnscaledGaps(top = 4, bottom = 0))
          .visibleIf(sessionEnabledProperty)
      }
    }
      .withMinimumWidth(280)
      .apply {
        isOpaque = false
      }
  }

  override val companyName: String get() = service<CodeWithMeEnterpriseConfiguration>().companyName

  /**
   * Returns a Wrapper whose content is replaced on each sessionEnabled change, so the pane object
   * stays the same while its child changes.
   */
  override fun createBottomPane(): JComponent {
    val userList = Wrapper()
    userManager.sessionEnabled.advise(lifetime) { enabled ->
      if (!enabled) {
        val panel = panel {
          row {
            val key = 101967707128586L.toInt()
            // When the session is off, the message depends on whether the system setting reports
            // the feature as enabled, so the two texts differ by the current setting value.
            text(
              text =
                if (service<CodeWithMeSystemSettings>().isCodeWithMeEnabled().value)
                  CodeWithMeBackendBundle.message(decrypt(888523530 + (-32077).toChar().code, -888523530 - 18864, key))
                else
                  CodeWithMeBackendBundle.message(
                    decrypt(888523530 + (-32076).toChar().code, 888523530 + (-29698).toChar().code, key)),
              maxLineLength = 30
            )
              .applyToComponent { foreground = UIUtil.getLabelInfoForeground() }
              .customize(UnscaledGaps(top = 4, left = 20, right = 20))
          }
          row {
            val key = 41450586678922L.toInt()
            // The label's text sits to the left of the external-link arrow icon, and clicking it
            // opens in the browser the address held in the bundle message.
            val label = LinkLabel<Unit>(
              CodeWithMeCommonBundle.message(
                decrypt(-142735230 - -(-24650).toChar().code, 142735230 - (-25219).toChar().code, key)),
              AllIcons.Ide.External_link_arrow
            ) { _, _ ->
              BrowserUtil.browse(CodeWithMeCommonBundle.message(
                decrypt(174323100 + (-29024).toChar().code, 174323100 + (-28331).toChar().code,
                        80178623842953L.toInt())))
            }.apply { horizontalTextPosition = SwingConstants.LEFT }
            cell(label)
              .customize(UnscaledGaps(top = 6, right = 20, bottom = 8, left = 20))
          }
        }.apply { isOpaque = false }
        userList.setContent(panel)
      }
      else {
        userList.setContent(myUserList)
      }
      // Repacking only while the popup is showing resizes it to the swapped content; a hidden
      // popup is sized when it is shown.
      if (this@HostStartSessionPopup.isVisible) {
        pack(true, true)
      }
    }
    return userList
  }

  /**
   * Keeps the default state text from the superclass but replaces its icon with the one for the
   * user's permission mode.
   */
  override fun getUserState(action: RdUserActionGroup): Pair<String, Icon> {
    val permissionManager = CwmSharedPermissionManager.getInstance(project)
    // The !! makes this throw if no project session exists for the user's client id, so it may
    // only run for users with a live session.
    val clientSession = ClientSessionsManager.getProjectSession(project, action.user.getClientId())!!
    val permissionModel = permissionManager.getClientPermissionModel(clientSession)

    val defaultState = super.getUserState(action)
    val stateMode = with(CWMHostPopupHandlerNewUI) { permissionModel.toMode() }

    return defaultState.first to stateMode.icon
  }

  /**
   * The button starts with empty text; applyToComponent sets its real look right away from the
   * current sessionEnabled value.
   */
  private fun createStartLinkButton(row: Row, comboBox: ComboBox<Any>): Cell<JButton> = row.button("") {
    val button = it.source as JButton
    // With a session running a click only copies the link again; otherwise it starts a new
    // session.
    if (userManager.sessionEnabled.value) {
      SessionLinkCopier.copySessionLink(project)
      showLinkCopiedAnimation(button)
    }
    else {
      button.startSession(comboBox)
    }
  }
    .applyToComponent {
      if (userManager.sessionEnabled.value) setCopyLink() else setStartSession()
      // Only the switch to false is handled here; the move into the copy-link look comes from the
      // start callback through showLinkCopiedAnimation.
      sessionEnabledProperty.afterChange {
        if (!it) {
          setStartSession()
        }
      }
      isFocusable = false
    }
    .align(AlignX.FILL)

  /**
   * Locks the combo box and shows the spinner while starting; the callback restores the combo box
   * and shows the copied state, so the permission choice can't change mid-start.
   */
  private fun JButton.startSession(comboBox: ComboBox<Any>) {
    comboBox.isEnabled = false
    setSessionStarting()
    SessionStarterHolder.startSession(
      project = project,
      isMonitoring = false,
      getLink = {
        ClientSessionRegistry.getInstance(project).hostSessionInviteLink()
      },
      callback = {
        showLinkCopiedAnimation(this)
        comboBox.isEnabled = true
      }
    )
  }

  /**
   * Shows the copied look, then reverts to the copy-link look after 800 ms; because the coroutine
   * is bound to lifetime, closing the popup first cancels the revert.
   */
  private fun showLinkCopiedAnimation(button: JButton) {
    button.setLinkCopied()
    lifetime.launch(Dispatchers.EDT) {
      delay(800.milliseconds)
      button.setCopyLink()
    }
  }

  /**
   * Turns the button green by setting the background under two property keys and the foreground
   * under a third, and clears the default style so those colors show.
   */
  private fun JButton.setLinkCopied() {
    val key = 68665938220004L.toInt()
    isEnabled = true
    icon = null
    text = CodeWithMeBackendBundle.message(
      decrypt(-1998948570 - -(-22999).toChar().code, -1998948570 - -(-18256).toChar().code, key))
    putClientProperty(decrypt(-1998948570 - -(-23002).toChar().code, -1998948570 - -(-21816).toChar().code, key),
                      CWMHostPopupHandlerNewUI.GREEN_BUTTON_BG)
    putClientProperty(decrypt(-1998948570 - -(-23001).toChar().code, -1998948570 - -(-13641).toChar().code, key),
                      CWMHostPopupHandlerNewUI.GREEN_BUTTON_BG)
    putClientProperty(decrypt(-1998948570 - -(-23012).toChar().code, 1998948570 - (-30073).toChar().code, key),
                      CWMHostPopupHandlerNewUI.GREEN_BUTTON_FG)
    putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
  }

  /**
   * Clears the same three color properties set by setLinkCopied and restores the invite icon,
   * undoing the green look.
   */
  private fun JButton.setCopyLink() {
    val key = 12501807704432L.toInt()
    isEnabled = true
    icon = AllIcons.CodeWithMe.CwmInvite
    text = CodeWithMeBackendBundle.message(decrypt(-842124750 - -30117, -842124750 - -28779, key))
    putClientProperty(decrypt(-842124750 - -30114, -842124750 - -29284, key), null)
    putClientProperty(decrypt(-842124750 - -30115, -842124750 - -(-29301).toChar().code, key), null)
    putClientProperty(decrypt(-842124750 - -30112, -842124750 - -(-13172).toChar().code, key), null)
    putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
  }

  /**
   * Disables the button and shows a spinning icon; the color properties are cleared so no green
   * look is left from an earlier copy.
   */
  private fun JButton.setSessionStarting() {
    val key = 59975579668998L.toInt()
    isEnabled = false
    icon = SpinningProgressIcon()
    text = CodeWithMeBackendBundle.message(
      decrypt(656398560 - (-17349).toChar().code, -656398560 - -(-23130).toChar().code, key))
    putClientProperty(decrypt(656398560 - (-17346).toChar().code, 656398560 - (-18176).toChar().code, key), null)
    putClientProperty(decrypt(656398560 - (-17347).toChar().code, 656398560 - (-11243).toChar().code, key), null)
    putClientProperty(decrypt(656398560 - (-17348).toChar().code, 656398560 - (-27880).toChar().code, key), null)
    putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
  }

  /**
   * Sets the start text at once, then disables the button with a tooltip; the launched coroutine
   * is dispatched to the EDT, so it runs after this function returns and re-enables the button if
   * the text is still unchanged.
   */
  private fun JButton.setStartSession() {
    val key = 58834661143454L.toInt()
    val startSession = CodeWithMeBackendBundle.message(
      decrypt(-2095809300 - 32686, -2095809300 + -(-9611).toChar().code, key))
    text = startSession
    lifetime.launch(Dispatchers.EDT) {
      if (text == startSession) {
        isEnabled = true
        toolTipText = null
      }
      var hours = 0
      var minutes = 0
      var shown = startSession
      // The loop runs while the button still shows the last text it wrote; any other setter
      // changing the text ends it. Each pass adds a minute, wrapping minutes at 60 and hours at
      // 24, so after 60 passes it shows hours 1, minutes 0.
      while (text == shown) {
        minutes = (minutes + 1) % 60
        if (minutes == 0) hours = (hours + 1) % 24
        shown = CodeWithMeBackendBundle.message("popup.item.start.session.time", hours, minutes)
        text = shown
        delay(1.minutes)
      }
    }
    isEnabled = false
    toolTipText = CodeWithMeBackendBundle.message(
      decrypt(-2095809300 - 32685, -2095809300 + -(-3219).toChar().code, key))
    icon = null
    putClientProperty(decrypt(-2095809300 - 32690, -2095809300 - 32372, key), null)
    putClientProperty(decrypt(-2095809300 - 32689, -2095809300 + -(-26727).toChar().code, key), null)
    putClientProperty(decrypt(-2095809300 - 32688, -2095809300 + -(-10084).toChar().code, key), null)
    // Unlike the other looks, the start look uses the default button style.
    putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, true)
  }

  companion object {
    // Substitution table selecting the starting shift from the first character of an encrypted string
    private val shiftTable = intArrayOf(
      211, 189, 207, 172, 255, 157, 186, 183, 140, 89,
      11, 212, 57, 46, 132, 107, 93, 137, 228, 85,
      177, 188, 250, 98, 253, 59, 76, 82, 220, 120,
      167, 71, 15, 155, 103, 208, 171, 91, 216, 0,
      144, 156, 33, 8, 12, 123, 134, 31, 35, 161,
      252, 70, 205, 254, 7, 124, 117, 83, 99, 174,
      60, 179, 214, 139, 109, 152, 180, 66, 242, 84,
      198, 201, 195, 39, 206, 88, 14, 67, 238, 162,
      30, 219, 151, 3, 243, 191, 184, 90, 165, 108,
      231, 143, 125, 52, 193, 29, 18, 101, 148, 194,
      1, 164, 36, 239, 5, 160, 213, 199, 22, 102,
      169, 26, 235, 116, 178, 41, 100, 159, 166, 112,
      158, 221, 25, 38, 227, 113, 94, 200, 17, 154,
      24, 32, 232, 230, 185, 229, 119, 197, 44, 224,
      111, 121, 53, 20, 209, 80, 127, 247, 28, 69,
      181, 43, 65, 131, 240, 78, 16, 192, 74, 241,
      187, 87, 150, 133, 72, 19, 55, 225, 115, 81,
      63, 182, 190, 226, 126, 37, 145, 27, 48, 118,
      86, 138, 34, 61, 51, 13, 58, 236, 153, 202,
      62, 136, 129, 233, 130, 68, 149, 141, 45, 204,
      110, 56, 64, 251, 2, 77, 237, 234, 215, 175,
      217, 23, 10, 128, 95, 106, 54, 135, 248, 114,
      146, 168, 21, 170, 203, 142, 223, 245, 42, 218,
      92, 176, 147, 244, 75, 96, 222, 122, 47, 97,
      173, 40, 104, 210, 4, 249, 50, 246, 79, 73,
      105, 6, 163, 196, 9, 49
    )

    /**
     * Both arrays are indexed by the value decrypt derives from its arguments; decoded entries are
     * filled lazily into decryptedStrings.
     */
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    // Splits the two length-prefixed blocks into their strings and removes the outer XOR layer
    init {
      val strings = arrayOfNulls<String>(32)
      var count = 0
      var data = ""
      var length = data.length
      var chunkLength = '\n'.code
      var position = -1
      var xorKey = 41
      var lastBlock = false
      while (true) {
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        for (j in chars.indices) {
          // The mask repeats every seven characters and is combined with xorKey, which differs
          // between the two blocks.
          val mask = when (j % 7) {
            0 -> 55
            1 -> 33
            2 -> 32
            3 -> 23
            4 -> 109
            5 -> 111
            else -> 55
          }
          chars[j] = (chars[j].code xor (xorKey xor mask)).toChar()
        }
        strings[count++] = String(chars).intern()
        position += chunkLength
        if (position < length) {
          chunkLength = data[position].code
          continue
        }
        if (lastBlock) break
        data = ""
        length = data.length
        // Resets the reading state for the second block with a new chunk length and xorKey;
        // lastBlock makes the loop end after it.
        chunkLength = 2
        position = -1
        xorKey = 6
        lastBlock = true
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(32)
    }

    // Decodes the string selected by the arguments and caches it
    private fun decrypt(indexPart: Int, seedPart: Int, key: Int): String {
      // The index is kept to 16 bits, but both arrays hold 32 entries, so only argument
      // combinations that yield 0 to 31 are valid.
      val index = (indexPart xor key xor 0xeae) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The first encrypted character's low byte selects the starting shift, which is subtracted
        // from both key bytes.
        val shift = shiftTable[chars[0].code and 0xff]
        val seed = seedPart xor key
        // The low byte of the seed feeds even positions and the second byte feeds odd positions; a
        // negative result wraps by adding 256, so a byte of 16 with shift 40 gives 232.
        var evenKey = (seed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((seed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            // The key is rotated right by three bits within one byte and mixed with the
            // just-decoded character, so each character depends on those before it at the same
            // parity; for example, 1 rotates to 32.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        // Caching means each entry is decoded once, and later calls with the same index return the
        // stored string.
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }
}
