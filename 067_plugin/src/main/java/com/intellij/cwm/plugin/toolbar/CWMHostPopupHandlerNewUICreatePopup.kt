/*
 * Builds the host's start-session popup, whose layout and wording follow whether a session is
 * running. The middle pane holds a permissions combobox, one button that either starts a session
 * or copies the join link, a terminate button, and a separator. The bottom pane swaps between the
 * user list and an info panel. The button's looks come from a set of state setters, and they hand
 * off to each other through callbacks and coroutines tied to the inherited `lifetime`. Bundle keys
 * and client-property keys are resolved at runtime through the companion's `decrypt`, which
 * decodes each entry once and caches it.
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
import kotlinx.coroutines.withContext
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.SwingConstants
import kotlin.time.Duration.Companion.milliseconds

@Suppress("UnstableApiUsage")
class CWMHostPopupHandlerNewUICreatePopup(private val event: AnActionEvent, private val project: Project) :
  CWMNewStartSessionPopup(event) {
  /**
   * Repaints the user list whenever shared permissions change, so the per-user icons from
   * `getUserState` stay current; the listener is registered on the popup's `lifetime` before the
   * base class shows the popup.
   */
  override fun beforeShow(): Boolean {
    val permissionManager = CwmSharedPermissionManager.getInstance(project)
    permissionManager.addListener(lifetime, object : SharedPermissionManagerListener {
      override fun permissionsChanged() {
        myUserList.repaint()
      }
    })
    return super.beforeShow()
  }

  /**
   * The combobox is passed to the start/copy button so `startSession` can lock it while a link is
   * created; the separator row is shown only while `sessionEnabledProperty` is true, and the panel
   * is left transparent so the popup background shows through.
   */
  override fun createMiddlePane(): JComponent {
    val permissionsCombobox = CWMHostPopupHandlerNewUI.createPermissionsCombobox(event, project)
    val panel = panel {
      row {
        cell(permissionsCombobox).align(AlignX.LEFT)
          .customize(UnscaledGaps(6, 20, 6, 12))
          .applyToComponent { isOpaque = false }
        createStartLinkButton(permissionsCombobox).customize(UnscaledGaps(top = 6, bottom = 6, right = 20))
      }
      row {
        // Label key is resolved through `decrypt` and then looked up in the bundle; clicking ends
        // the running session.
        createRedButton(CodeWithMeBackendBundle.message(decrypt(829855622, -829873168, 100863841832462L.toInt()))) {
          ShutdownCodeWithMeAction.terminateSession(project)
        }.customize(UnscaledGaps(6, 20, 6, 20))
      }
      row {
        cell(CWMNewStartSessionPopup.createSeparator(ListSeparator(), false)).align(Align.FILL)
          .customize(UnscaledGaps(top = 4, bottom = 0))
          .visibleIf(sessionEnabledProperty)
      }
    }.withMinimumWidth(280)
    panel.isOpaque = false
    return panel
  }

  override fun getCompanyName(): String =
    service<CodeWithMeEnterpriseConfiguration>().companyName

  /**
   * The wrapper's content is replaced on every value of `sessionEnabled`: with no session it shows
   * an info text and an external link, and with a session it shows the user list.
   */
  override fun createBottomPane(): JComponent {
    val wrapper = Wrapper()
    userManager.sessionEnabled.advise(lifetime) { enabled ->
      if (!enabled) {
        wrapper.setContent(panel {
          row {
            val seed = 42298462397284L.toInt()
            // The info text uses one of two bundle keys, picked by the system-level enabled
            // setting.
            val message = if (service<CodeWithMeSystemSettings>().isCodeWithMeEnabled.value)
              CodeWithMeBackendBundle.message(decrypt(1624472294, 1624471371, seed))
            else
              CodeWithMeBackendBundle.message(decrypt(1624472293, 1624466683, seed))
            // Wraps at 30 characters and uses the dimmer info colour.
            text(message, 30)
              .applyToComponent { foreground = UIUtil.getLabelInfoForeground() }
              .customize(UnscaledGaps(top = 4, left = 20, right = 20))
          }
          row {
            val seed = 30631679921429L.toInt()
            // Both the label text and the browsed address come from the common bundle.
            val linkLabel = LinkLabel<Unit>(CodeWithMeCommonBundle.message(decrypt(-26831726, 26832321, seed)),
                                            AllIcons.Ide.External_link_arrow) { _, _ ->
              BrowserUtil.browse(
                CodeWithMeCommonBundle.message(decrypt(2113634712, -2113634492, 107406360811544L.toInt())))
            }
            linkLabel.horizontalTextPosition = SwingConstants.LEFT
            cell(linkLabel).customize(UnscaledGaps(6, 20, 8, 20))
          }
        }.apply {
          isOpaque = false
        })
      }
      else {
        wrapper.setContent(myUserList)
      }
      // The content size just changed, so an already visible popup is resized to fit it in both
      // width and height.
      if (isVisible) {
        pack(true, true)
      }
    }
    return wrapper
  }

  /**
   * Keeps the base state text but swaps the icon for the permission mode of this user's client
   * session; the `!!` throws if no project session exists for that client id.
   */
  override fun getUserState(action: RdUserActionGroup): Pair<String, Icon> {
    val clientPermissionModel = CwmSharedPermissionManager.getInstance(project).getClientPermissionModel(
      ClientSessionsManager.getProjectSession(project, action.user.clientId)!!)
    return super.getUserState(action).first to CWMHostPopupHandlerNewUI.toMode(clientPermissionModel).icon
  }

  /**
   * One button plays two roles, chosen when it is clicked: with a session it copies the link and
   * flashes the copied state, and without one it starts a session.
   */
  private fun Row.createStartLinkButton(combobox: ComboBox<Any>): Cell<JButton> {
    return button("") {
      // The action event's source is the button itself, so the setters below can restyle it.
      val jButton = it.source as JButton
      if (userManager.sessionEnabled.value) {
        CopyJoinLinkAction.copyLink(project)
        showLinkCopiedAnimation(jButton)
      }
      else {
        startSession(jButton, combobox)
      }
    }.applyToComponent {
      // The initial look follows the current session state, and `afterChange` sets the start look
      // again whenever the session ends. The switch to the copy look comes only through the
      // `startSession` callback.
      if (userManager.sessionEnabled.value) {
        setCopyLink(this)
      }
      else {
        setStartSession(this)
      }
      sessionEnabledProperty.afterChange {
        if (!it) {
          setStartSession(this)
        }
      }
      isFocusable = false
    }.align(AlignX.FILL)
  }

  /**
   * The combobox stays disabled from here until `createJoinLink` calls back, so the permission
   * can't change while the link is being made; the button shows a spinner meanwhile.
   */
  private fun startSession(jButton: JButton, permissionsCombobox: ComboBox<Any>) {
    permissionsCombobox.isEnabled = false
    setSessionStarting(jButton)

    BackendJoinLinkManager.getInstance(project).createJoinLink {
      showLinkCopiedAnimation(jButton)
      permissionsCombobox.isEnabled = true
    }
  }

  /**
   * Shows the copied look for 800 ms, then sets the copy-link look back on the EDT; the coroutine
   * is launched in the popup's `lifetime`.
   */
  private fun showLinkCopiedAnimation(jButton: JButton) {
    setLinkCopied(jButton)
    lifetime.launch(Dispatchers.EDT) {
      delay(800.milliseconds)
      setCopyLink(jButton)
    }
  }

  /**
   * The copied look has no icon, sets three client properties to the green background and
   * foreground values, and clears the default style.
   */
  private fun setLinkCopied(jButton: JButton) {
    val seed = 78665802136717L.toInt()
    jButton.apply {
      isEnabled = true
      icon = null
      text = CodeWithMeBackendBundle.message(decrypt(-818862829, -818841118, seed))
      putClientProperty(decrypt(-818862832, -818867250, seed), CWMHostPopupHandlerNewUI.GREEN_BUTTON_BG)
      putClientProperty(decrypt(-818862831, -818869740, seed), CWMHostPopupHandlerNewUI.GREEN_BUTTON_BG)
      putClientProperty(decrypt(-818862818, 818866001, seed), CWMHostPopupHandlerNewUI.GREEN_BUTTON_FG)

      putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
    }
  }

  /**
   * The copy-link look is enabled, uses the invite icon, and sets the same three client-property
   * slots to null.
   */
  private fun setCopyLink(jButton: JButton) {
    val seed = 138408367462443L.toInt()
    jButton.apply {
      isEnabled = true
      icon = AllIcons.CodeWithMe.CwmInvite
      text = CodeWithMeBackendBundle.message(decrypt(-1248624199, 1248620479, seed))
      putClientProperty(decrypt(-1248624198, -1248622006, seed), null)
      putClientProperty(decrypt(-1248624197, -1248617749, seed), null)
      putClientProperty(decrypt(-1248624196, 1248611774, seed), null)

      putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
    }
  }

  /**
   * The button stays disabled with a spinning icon until the `createJoinLink` callback sets
   * another look.
   */
  private fun setSessionStarting(jButton: JButton) {
    val seed = 20381967072893L.toInt()
    jButton.apply {
      isEnabled = false
      icon = SpinningProgressIcon()
      text = CodeWithMeBackendBundle.message(decrypt(-1947719701, 1947726934, seed))
      putClientProperty(decrypt(-1947719700, -1947718628, seed), null)
      putClientProperty(decrypt(-1947719699, -1947714371, seed), null)
      putClientProperty(decrypt(-1947719702, 1947724776, seed), null)

      putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, null)
    }
  }

  /**
   * The waiting look is set up below; a polling loop keeps it going until the feature becomes
   * enabled or another setter replaces the text.
   */
  private fun setStartSession(jButton: JButton) {
    val seed = 108477293725061L.toInt()
    val message = CodeWithMeBackendBundle.message(decrypt(-695264240, -695261134, seed))
    jButton.apply {
      text = message
      lifetime.launch {
        // Animates trailing dots on the button while it waits to become available
        var dots = 0
        // Each pass waits 500 ms and then works on the EDT. Example: with the setting off, the
        // text goes message, message + ".", "..", "...", then message again, since dots counts
        // modulo 4.
        while (true) {
          delay(500.milliseconds)
          val waiting = withContext(Dispatchers.EDT) {
            // Once the setting is on and the button still shows this label, it is enabled with the
            // plain label and no tooltip; `stillWaiting` then turns false, and the loop breaks.
            if (jButton.text.startsWith(message) && service<CodeWithMeSystemSettings>().isCodeWithMeEnabled.value) {
              jButton.text = message
              jButton.isEnabled = true
              jButton.toolTipText = null
            }
            // A text that no longer starts with the label means another setter took over, so the
            // loop stops too.
            val stillWaiting = !jButton.isEnabled && jButton.text.startsWith(message)
            if (stillWaiting) {
              dots = (dots + 1) % 4
              jButton.text = message + ".".repeat(dots)
            }
            stillWaiting
          }
          if (!waiting) break
        }
      }
      isEnabled = false
      toolTipText = CodeWithMeBackendBundle.message(decrypt(-695264239, -695268637, seed))
      icon = null
      putClientProperty(decrypt(-695264236, -695265308, seed), null)
      putClientProperty(decrypt(-695264235, -695269563, seed), null)
      putClientProperty(decrypt(-695264238, 695259152, seed), null)

      // Unlike the other setters, the waiting look turns the default button style on.
      putClientProperty(DarculaButtonUI.DEFAULT_STYLE_KEY, true)
    }
  }

  companion object {
    // Per-position keys used when unpacking the encoded string table
    private val SEGMENT_KEYS = intArrayOf(95, 33, 53, 70, 126, 87, 32)

    // Substitution table indexed by the first character of an encoded string
    private val SUBSTITUTION = intArrayOf(
      99, 28, 116, 166, 170, 11, 177, 163, 30, 79,
      26, 161, 103, 251, 9, 97, 33, 93, 139, 95,
      180, 92, 146, 70, 25, 34, 194, 224, 186, 254,
      53, 247, 204, 100, 108, 245, 153, 135, 229, 126,
      226, 209, 85, 137, 242, 182, 55, 22, 169, 167,
      62, 165, 143, 210, 157, 27, 239, 3, 105, 230,
      248, 181, 201, 14, 206, 156, 121, 48, 7, 106,
      221, 188, 65, 205, 243, 8, 231, 2, 73, 150,
      71, 41, 175, 228, 69, 212, 168, 12, 138, 211,
      29, 58, 94, 84, 31, 128, 178, 32, 56, 63,
      174, 136, 90, 184, 173, 155, 232, 76, 191, 38,
      83, 122, 172, 47, 125, 185, 113, 78, 112, 43,
      160, 66, 203, 50, 39, 86, 152, 16, 214, 37,
      120, 74, 6, 200, 159, 218, 241, 111, 64, 10,
      133, 148, 19, 36, 81, 91, 4, 202, 67, 190,
      187, 149, 72, 123, 40, 183, 140, 193, 162, 236,
      233, 127, 124, 60, 134, 44, 195, 253, 59, 249,
      21, 98, 216, 197, 15, 80, 46, 52, 192, 132,
      1, 234, 252, 235, 237, 176, 238, 142, 151, 179,
      107, 104, 49, 20, 17, 129, 82, 217, 227, 68,
      45, 117, 145, 141, 18, 57, 223, 131, 154, 207,
      42, 5, 189, 164, 225, 114, 199, 130, 23, 110,
      0, 213, 147, 196, 54, 215, 222, 77, 101, 24,
      158, 89, 13, 88, 87, 102, 208, 96, 75, 171,
      119, 144, 61, 219, 255, 51, 244, 220, 35, 250,
      198, 118, 246, 240, 109, 115
    )

    /**
     * Both tables hold 32 slots, and `decrypt` indexes them directly, so any computed index of 32
     * or more throws.
     */
    private val ENCODED = arrayOfNulls<String>(32)
    private val DECODED = arrayOfNulls<String>(32)

    /**
     * The second pass starts writing at the index the first pass returns, so its entries follow
     * the first pass's in `ENCODED`.
     */
    init {
      val next = unpackStrings("", 10, 91, 0)
      unpackStrings("", 2, 48, next)
    }

    // Splits length-prefixed chunks out of the packed data and unmasks each of them
    private fun unpackStrings(data: String, firstLength: Int, key: Int, startIndex: Int): Int {
      var index = startIndex
      var length = firstLength
      var position = -1
      while (true) {
        // Skips the length character read at the end of the previous pass; on the first pass it
        // moves from -1 to 0.
        position++
        val chars = data.substring(position, position + length).toCharArray()
        for (i in chars.indices) {
          // The mask cycles through the seven segment keys, so position 8 uses `SEGMENT_KEYS[1]`.
          chars[i] = (chars[i].code xor (key xor SEGMENT_KEYS[i % 7])).toChar()
        }
        ENCODED[index++] = String(chars).intern()
        position += length
        // Returns the next free slot once the data is used up; otherwise the character at
        // `position` gives the next chunk's length.
        if (position >= data.length) return index
        length = data[position].code
      }
    }

    // Decodes and caches the string selected by the given arguments
    private fun decrypt(selector: Int, keyBits: Int, seed: Int): String {
      // The slot comes from the low 16 bits of selector xor seed xor 0x199b.
      val index = (selector xor seed xor 0x199b) and 0xffff
      if (DECODED[index] == null) {
        val chars = ENCODED[index]!!.toCharArray()
        // The first encoded character's low byte picks a shift from the substitution table, and
        // the shift is taken off both starting keys.
        val shift = SUBSTITUTION[chars[0].code and 0xff]
        val mixed = keyBits xor seed
        // Even positions start from the low byte of keyBits xor seed and odd positions from its
        // second byte, each wrapped into 0..255; for example 10 - 30 = -20 becomes 236.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // After each character its key is rotated right by 3 within 8 bits and xored with the
            // decoded character, so each key depends on the earlier decoded characters of the same
            // parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Cached, so later calls with the same slot skip decoding and return the same interned
        // string.
        DECODED[index] = String(chars).intern()
      }
      return DECODED[index]!!
    }
  }
}
