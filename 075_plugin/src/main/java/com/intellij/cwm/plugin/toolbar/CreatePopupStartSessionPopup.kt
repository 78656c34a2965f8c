/*
 * Builds the host-side popup for starting and managing a shared session. The middle pane has a
 * permissions combo box, a start/copy-link button and a red terminate button. The bottom pane
 * switches between an info-and-link panel and the user list as `sessionEnabled` changes. The start
 * button's look is driven by the `set*` helpers: `startSession` shows a spinner, the join-link
 * callback shows a "copied" look, and an EDT coroutine restores the copy-link look. Listeners and
 * coroutines are tied to the inherited `lifetime`, and UI strings and client-property keys come
 * from `decryptString`, which decodes companion table entries on first use.
 */
package com.intellij.cwm.plugin.toolbar

import com.intellij.codeWithMe.ClientId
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
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.SwingConstants
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import org.jetbrains.annotations.Nls
import kotlin.time.Duration.Companion.milliseconds

/**
 * `event` is kept for building the permissions combo box, and `project` is used to look up the
 * per-project permission, join-link and session managers.
 */
internal class CreatePopupStartSessionPopup(private val event: AnActionEvent, private val project: Project) : CWMNewStartSessionPopup(event) {

  override fun beforeShow(): Boolean {
    // Because the listener is registered on `lifetime`, the user list repaints on every permission
    // change while the popup lives, so the mode icons from `getUserState` stay current.
    CwmSharedPermissionManager.getInstance(project).addListener(lifetime, object : SharedPermissionManagerListener {
      override fun permissionsChanged() {
        myUserList.repaint()
      }
    })
    return super.beforeShow()
  }

  override fun createMiddlePane(): JComponent {
    val combobox = CWMHostPopupHandlerNewUI.createPermissionsCombobox(event, project)

    val panel = panel {
      row {
        // `UnscaledGaps` takes top, left, bottom, right, so the right gap here is 12 rather than
        // 20 because the start button follows in the same row.
        cell(combobox)
          .align(AlignX.LEFT)
          .customize(UnscaledGaps(6, 20, 6, 12))
          .applyToComponent { isOpaque = false }

        createStartLinkButton(combobox)
          .customize(UnscaledGaps(top = 6, bottom = 6, right = 20))
      }

      row {
        // Clicking this button ends the whole session for the project through
        // `ShutdownCodeWithMeAction`.
        createRedButton(CodeWithMeBackendBundle.message(decryptString(1011166295, -1011180996, 113901521521190L.toInt()))) {
          ShutdownCodeWithMeAction.terminateSession(project)
        }.customize(UnscaledGaps(6, 20, 6, 20))
      }

      row {
        // The separator is shown only while `sessionEnabledProperty` is true.
        cell(createSeparator(ListSeparator(), false))
          .align(Align.FILL)
          .customize(UnscaledGaps(top = 4, bottom = 0))
          .visibleIf(sessionEnabledProperty)
      }
    }.withMinimumWidth(280)
      .also { it.isOpaque = false } as JComponent

    val permissionsFlag = CWMHostPopupHandlerNewUI.permissionsFlag()
    if (!LobbyServerConfiguration.isLobbyServerEnabled()) {
      CWMHostPopupHandlerNewUI.setPermissionsFlag(!permissionsFlag)
    }
    return panel
  }

  /**
   * When `codeWithMeFlag` is set and the enterprise configuration service is absent, this throws
   * with the class name, its class loader and the current client id. In the other case a missing
   * service fails at `!!` with a NullPointerException.
   */
  override fun getCompanyName(): String? {
    val stringKey = 96342805209852L.toInt()
    val checkService = CWMHostPopupHandlerNewUI.codeWithMeFlag()
    val serviceClass = CodeWithMeEnterpriseConfiguration::class.java
    val configuration = ApplicationManager.getApplication().getService(serviceClass)
    if (checkService && configuration == null) {
      throw RuntimeException(decryptString(1901167768, -1901197607, stringKey) + serviceClass.name +
                             decryptString(1901167771, -1901182312, stringKey) + serviceClass.classLoader +
                             decryptString(1901167770, 1901189768, stringKey) + ClientId.currentOrNull + ")")
    }
    return configuration!!.companyName
  }

  override fun createBottomPane(): JComponent {
    val infoRow = Wrapper()
    // The bottom content is rebuilt on each `sessionEnabled` change for as long as `lifetime`
    // lasts, so this `Wrapper` is the stable container whose content is swapped.
    userManager.sessionEnabled.advise(lifetime) { enabled ->
      createBottomPaneContent(infoRow, enabled)
    }
    return infoRow
  }

  override fun getUserState(action: RdUserActionGroup): Pair<@Nls String, Icon?> {
    val manager = CwmSharedPermissionManager.getInstance(project)
    // The `!!` requires the action's user to have a project session; a user whose client id has no
    // session fails here.
    val model = manager.getClientPermissionModel(ClientSessionsManager.getProjectSession(project, action.user.getClientId())!!)

    // The text from the base state is kept, while the icon is replaced by the one for the client's
    // permission mode.
    return super.getUserState(action).let {
      val toMode = CWMHostPopupHandlerNewUI.toMode(model)
      it.first to toMode.icon
    }
  }

  private fun Row.createStartLinkButton(combobox: ComboBox<Any>): Cell<JButton> {
    // A click copies the link and plays the animation only when `codeWithMeFlag` is set and a
    // session is running; otherwise it starts a session.
    return button("") { event ->
      val button = event.source as JButton
      if (CWMHostPopupHandlerNewUI.codeWithMeFlag() && userManager.sessionEnabled.value) {
        CopyJoinLinkAction.copyLink(project)

        button.showLinkCopiedAnimation()
      }
      else {
        button.startSession(combobox)
      }
    }.applyToComponent {
      // The initial look uses the same condition as the click handler, so what the button shows
      // matches what a click does.
      if (CWMHostPopupHandlerNewUI.codeWithMeFlag() && userManager.sessionEnabled.value) {
        setCopyLink()
      }
      else {
        setStartSession()
      }

      // Only the switch to disabled is handled here; the switch to the copy-link look comes from
      // `startSession`'s callback via `showLinkCopiedAnimation`.
      sessionEnabledProperty.afterChange {
        if (it.not()) {
          setStartSession()
        }
      }

      isFocusable = false
    }.align(AlignX.FILL)
  }

  /**
   * The combo box stays disabled while the join link is being created, so the permission choice
   * cannot change mid-creation. The callback re-enables it and shows the copied state.
   */
  private fun JButton.startSession(combobox: ComboBox<Any>) {
    combobox.isEnabled = false
    setSessionStarting()

    BackendJoinLinkManager.getInstance(project).createJoinLink {
      showLinkCopiedAnimation()
      combobox.isEnabled = true
    }
  }

  /**
   * The copied look appears at once, and the coroutine on `lifetime` then resets to the copy-link
   * look. It waits 800 ms only when `codeWithMeFlag` is set; otherwise the reset happens on the
   * next EDT dispatch.
   */
  private fun JButton.showLinkCopiedAnimation() {
    setLinkCopied()

    lifetime.launch(Dispatchers.EDT) {
      if (CWMHostPopupHandlerNewUI.codeWithMeFlag()) {
        delay(800.milliseconds)
      }
      setCopyLink()
    }
  }

  /**
   * The button gets green background and foreground client properties, and the default-button
   * style is cleared so the green is not overridden.
   */
  private fun JButton.setLinkCopied() {
    val stringKey = 135069898612838L.toInt()
    isEnabled = true
    icon = null
    text = CodeWithMeBackendBundle.message(decryptString(-1767094778, 1767102458, stringKey))

    putClientProperty(decryptString(-1767094779, -1767111740, stringKey), CWMHostPopupHandlerNewUI.GREEN_BUTTON_BG)
    putClientProperty(decryptString(-1767094780, -1767111734, stringKey), CWMHostPopupHandlerNewUI.GREEN_BUTTON_BG)
    putClientProperty(decryptString(-1767094773, -1767105101, stringKey), CWMHostPopupHandlerNewUI.GREEN_BUTTON_FG)
    putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)

  }

  /**
   * The three colour properties are cleared so no green from `setLinkCopied` carries over to the
   * invite-icon look.
   */
  private fun JButton.setCopyLink() {
    val stringKey = 93570745602932L.toInt()
    isEnabled = true
    icon = AllIcons.CodeWithMe.CwmInvite
    text = CodeWithMeBackendBundle.message(decryptString(-588090088, -588117299, stringKey))
    putClientProperty(decryptString(-588090085, -588110935, stringKey), null)
    putClientProperty(decryptString(-588090086, 588111144, stringKey), null)
    putClientProperty(decryptString(-588090083, 588104768, stringKey), null)
    putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
  }

  /**
   * The button is disabled with a spinning icon until the join-link callback replaces this state.
   */
  private fun JButton.setSessionStarting() {
    val stringKey = 4742849186214L.toInt()
    isEnabled = false
    icon = SpinningProgressIcon()
    text = CodeWithMeBackendBundle.message(decryptString(-1205293106, 1205291882, stringKey))
    putClientProperty(decryptString(-1205293111, -1205274245, stringKey), null)
    putClientProperty(decryptString(-1205293112, 1205274618, stringKey), null)
    putClientProperty(decryptString(-1205293105, 1205280402, stringKey), null)
    putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)

  }

  /**
   * The button is left disabled with a tooltip and marked as the default-styled button. A
   * coroutine queued on the EDT then re-enables it and clears the tooltip.
   */
  private fun JButton.setStartSession() {
    val stringKey = 107382822943816L.toInt()
    val text = CodeWithMeBackendBundle.message(decryptString(-50603485, -50595190, stringKey))
    setText(text)
    val button = this
    // The coroutine is dispatched to the EDT rather than run inline, so the disabled state and
    // tooltip below are applied first. It re-enables only if the text is still the start text,
    // leaving alone any state that replaced it meanwhile.
    lifetime.launch(Dispatchers.EDT) {
      if (button.text == text) {
        button.isEnabled = true
        button.toolTipText = null
      }
    }
    isEnabled = false
    toolTipText = CodeWithMeBackendBundle.message(decryptString(-50603486, 50614168, stringKey))
    icon = null
    putClientProperty(decryptString(-50603481, -50623339, stringKey), null)
    putClientProperty(decryptString(-50603482, 50622996, stringKey), null)
    putClientProperty(decryptString(-50603487, 50621308, stringKey), null)
    putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, true)
  }

  /**
   * Picks one of two bundle messages by the application-wide `isCodeWithMeEnabled` setting and
   * shows it in info colour, wrapped at a line length of 30.
   */
  private fun Row.createBottomInfoRow() {
    val stringKey = 70736890187477L.toInt()
    val permissionsFlag = CWMHostPopupHandlerNewUI.permissionsFlag()
    val serviceClass = CodeWithMeSystemSettings::class.java
    val settings = ApplicationManager.getApplication().getService(serviceClass)
    val codeWithMeEnabled: Any? = when {
      permissionsFlag -> settings.isCodeWithMeEnabled.value
      settings == null -> throw RuntimeException(decryptString(1221175462, -1221183108, stringKey) + serviceClass.name +
                                                 decryptString(1221175463, -1221174318, stringKey) + serviceClass.classLoader +
                                                 decryptString(1221175464, -1221172109, stringKey) + ClientId.currentOrNull + ")")
      else -> settings.isCodeWithMeEnabled.value
    }
    // The setting value must be a `Boolean`; any other value fails this cast with a
    // `ClassCastException`.
    val shortLabel = if (codeWithMeEnabled as Boolean) {
      CodeWithMeBackendBundle.message(decryptString(1221175465, 1221192318, stringKey))
    }
    else {
      CodeWithMeBackendBundle.message(decryptString(1221175466, -1221176658, stringKey))
    }
    text(shortLabel, 30)
      .applyToComponent { foreground = UIUtil.getLabelInfoForeground() }
      .customize(UnscaledGaps(top = 4, left = 20, right = 20))
  }

  /**
   * The link opens a bundle-supplied address in the browser. `SwingConstants.LEFT` puts the text
   * to the left of the external-link arrow.
   */
  private fun Row.createBottomLinkRow() {
    val link = LinkLabel<Unit>(CodeWithMeCommonBundle.message(decryptString(1895557416, -1895555269, 83062771945297L.toInt())),
                               AllIcons.Ide.External_link_arrow) { _, _ ->
      BrowserUtil.browse(CodeWithMeCommonBundle.message(decryptString(-849096525, 849114544, 9668820481739L.toInt())))
    }.apply {
      horizontalTextPosition = SwingConstants.LEFT
    }
    cell(link)
      .customize(UnscaledGaps(6, 20, 8, 20))
  }

  /**
   * With `enabled` false, the info and link panel is set first. When `codeWithMeFlag` is unset,
   * the user list immediately replaces it; for example, enabled=false and flag=false ends with the
   * user list. With `enabled` true, the user list is always shown.
   */
  private fun createBottomPaneContent(infoRow: Wrapper, enabled: Boolean) {
    val isCodeWithMeFlag = CWMHostPopupHandlerNewUI.codeWithMeFlag()

    var doNotCreateUserList = false
    if (!enabled) {
      val infoRowContent = panel {
        row { createBottomInfoRow() }
        row { createBottomLinkRow() }
      }.also { it.isOpaque = false }

      infoRow.setContent(infoRowContent)
      doNotCreateUserList = isCodeWithMeFlag

    }

    if (!doNotCreateUserList) {
      infoRow.setContent(myUserList)
    }
    // After adding elements to bottom part, popup should be resized
    if (!isCodeWithMeFlag || isVisible) {
      pack(true, true)
    }

  }

  /**
   * Holds the tables and caches behind `decryptString`, which serves the bundle keys and
   * client-property keys used above.
   */
  private companion object {
    /**
     * Seven values cycled by `decodePiece` by character index modulo 7.
     */
    private val PIECE_KEY = intArrayOf(32, 85, 72, 27, 16, 97, 30)

    /**
     * Has 256 entries, indexed by the low byte of a stored string's first character, and gives the
     * shift subtracted from both seed bytes in `decryptString`.
     */
    private val SHIFT_TABLE = intArrayOf(
      223, 64, 186, 98, 253, 0, 25, 85, 242, 144, 229, 69, 91, 79, 50, 171,
      112, 252, 191, 58, 179, 149, 82, 136, 114, 247, 202, 20, 190, 164, 6, 80,
      51, 230, 94, 124, 54, 228, 59, 117, 132, 119, 8, 56, 17, 9, 77, 220,
      165, 63, 224, 45, 65, 62, 216, 194, 249, 159, 90, 72, 135, 250, 147, 137,
      251, 30, 157, 36, 170, 185, 245, 13, 234, 126, 184, 155, 93, 113, 31, 81,
      74, 233, 152, 87, 84, 181, 213, 175, 41, 241, 134, 225, 70, 239, 1, 154,
      231, 89, 177, 105, 221, 78, 180, 14, 163, 5, 49, 99, 243, 38, 127, 40,
      71, 75, 173, 123, 12, 189, 161, 111, 193, 27, 211, 34, 145, 107, 4, 238,
      168, 35, 240, 60, 156, 255, 122, 254, 106, 210, 53, 43, 16, 42, 232, 201,
      33, 209, 178, 2, 37, 218, 61, 217, 195, 237, 55, 204, 148, 32, 7, 142,
      108, 160, 86, 182, 57, 198, 222, 166, 3, 52, 67, 139, 187, 11, 100, 174,
      47, 28, 115, 183, 92, 95, 212, 129, 21, 176, 121, 153, 102, 131, 96, 116,
      248, 73, 88, 215, 146, 39, 110, 196, 29, 22, 103, 104, 236, 109, 188, 140,
      120, 208, 227, 128, 203, 23, 244, 219, 138, 172, 143, 235, 10, 18, 83, 133,
      206, 101, 197, 68, 19, 200, 192, 26, 150, 130, 169, 141, 207, 46, 214, 44,
      97, 24, 15, 118, 162, 158, 76, 246, 199, 125, 226, 151, 48, 66, 167, 205
    )

    /**
     * Both arrays have 32 slots indexed by the same value derived in `decryptString`; the second
     * caches decoded results.
     */
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    init {
      val strings = arrayOfNulls<String>(32)
      // The second segment is written directly after the first, starting at the count the first
      // call returns.
      val count = decodeSegment("", 10, 119, strings, 0)
      decodeSegment("", 2, 77, strings, count)
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(32)
    }

    // Each piece of the segment is prefixed by its length character
    private fun decodeSegment(data: String, firstLength: Int, seed: Int, target: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var position = -1
      while (true) {
        position++
        target[count++] = decodePiece(data.substring(position, position + length), seed)
        position += length
        if (position >= data.length) return count
        length = data[position].code
      }
    }

    /**
     * Each character is XORed with `seed` XOR a cycled `PIECE_KEY` value. The do-while reads index
     * 0 before checking, so an empty piece throws.
     */
    private fun decodePiece(piece: String, seed: Int): String {
      val chars = piece.toCharArray()
      var index = 0
      do {
        chars[index] = (chars[index].code xor (seed xor PIECE_KEY[index % 7])).toChar()
        index++
      }
      while (index < chars.size)
      return String(chars).intern()
    }

    // Decodes the stored string on first use and caches the result
    private fun decryptString(id: Int, seed: Int, key: Int): String {
      // The index is the low 16 bits of `id` XOR `key` XOR a constant, and it must fall below 32
      // to fit the arrays.
      val index = (id xor key xor 0xffffe665.toInt()) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        val shift = SHIFT_TABLE[chars[0].code and 0xff]
        val mixed = seed xor key
        // A negative difference wraps into 0..255; for example, a mixed low byte of 10 with a
        // shift of 20 gives -10 + 256 = 246.
        var low = (mixed and 0xff) - shift
        if (low < 0) {
          low += 256
        }
        var high = ((mixed and 0xffff) ushr 8) - shift
        if (high < 0) {
          high += 256
        }
        // Even positions use the `low` state and odd ones use `high`. Each state is then rotated
        // right by 3 within a byte and XORed with the character just decoded, so every output
        // depends on the ones before it.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor low).toChar()
            low = ((low ushr 3 or (low shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor high).toChar()
            high = ((high ushr 3 or (high shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Caching means each index is decoded once; later calls with the same index return the
        // interned result.
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }
}
