/*
 * Builds and shows a toolbar popup with a header, a middle pane that subclasses supply, and a list
 * of the session's users; clicking a user row or pressing Enter on it opens a small popup of that
 * user's actions. show subscribes to the user manager under the popup's lifetime, adding a list
 * row as each user appears and removing it when the user leaves. It then builds the content and
 * asks beforeShow whether to go on. Closing the popup, or beforeShow refusing, terminates that
 * lifetime, which ends those subscriptions.
 */
package com.intellij.cwm.plugin.common.toolbar

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.common.users.isHost
import com.intellij.cwm.plugin.common.users.isMe
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.ui.popup.ListSeparator
import com.intellij.ui.JBColor
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.JBFont
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.intellij.util.ui.components.BorderLayoutPanel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.awt.BorderLayout
import java.awt.Component
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.DefaultListModel
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JSeparator
import javax.swing.ListCellRenderer

/**
 * The start-session popup of the toolbar: a header, the side's own pane (the host's permissions,
 * start and shutdown buttons) and, at the bottom, the users of the session. The popup's [lifetime]
 * ends when it closes.
 */
open class CWMNewStartSessionPopup(private val event: AnActionEvent) {
  /**
   * The event must carry a project; otherwise construction throws.
   */
  private val project: Project = event.project!!

  /**
   * Ends when the popup closes or when beforeShow refuses; the user-list and session-flag
   * subscriptions live under it.
   */
  val lifetime: LifetimeDefinition = LifetimeDefinition()
  val userManager: UserManager = UserManager.getInstance(project)

  /** Whether a session runs, for the popup's components. */
  val sessionEnabledProperty = AtomicBooleanProperty(userManager.sessionEnabled.value)

  /**
   * Its model is a DefaultListModel, which show relies on when it casts the model to add and
   * remove rows.
   */
  val myUserList: JList<RdUserActionGroup> = MyList()

  /**
   * Empty by default, so the header shows only the title; a non-empty name is added as a grey
   * label beside it.
   */
  open val companyName: String get() = ""

  /**
   * Null until show creates the popup, so pack and close do nothing before that.
   */
  private var popup: JBPopup? = null
  /**
   * Assigned in show; reading popupWindow before show throws.
   */
  private lateinit var content: JComponent

  /** The popup's content, the parent of the popups opened from it. */
  val popupWindow: Component get() = content

  /**
   * False before show has created the popup.
   */
  val isVisible: Boolean get() = popup?.isVisible == true

  /**
   * A subclass returns false to cancel showing; by then the content is built, and the lifetime is
   * terminated.
   */
  open fun beforeShow(): Boolean = true

  open fun createMiddlePane(): JComponent = JPanel()

  open fun createBottomPane(): JComponent = myUserList

  /** The state text shown for a user, and an icon for it. */
  open fun getUserState(action: RdUserActionGroup): Pair<String, Icon?> {
    val user = action.user
    // The first matching case wins, so a user who is both the lead you follow and the host gets
    // the following text, not the host text.
    val text = when {
      user.isMe() -> CodeWithMeCommonBundle.message("start.session.popup.user.you")
      userManager.lead.value == user -> CodeWithMeCommonBundle.message("start.session.popup.user.following")
      userManager.followers.contains(user) -> CodeWithMeCommonBundle.message("start.session.popup.user.follows.you")
      user.isHost() -> CodeWithMeCommonBundle.message("start.session.popup.user.host")
      else -> ""
    }
    // The base version never supplies an icon.
    return text to null
  }

  fun show() = show(event.dataContext)

  private fun show(dataContext: DataContext) {
    // Mirrors the session flag into the property that the red buttons' visibility is bound to, for
    // as long as the popup lives.
    userManager.sessionEnabled.advise(lifetime) { sessionEnabledProperty.set(it) }
    // Each user's row lives as long as that user's lifetime, which ends when the user leaves or
    // when the popup's lifetime ends.
    userManager.users.view(lifetime) { userLifetime, _, user ->
      val group = RdUserActionGroup(user, userManager.createUserActions(user))
      val model = myUserList.model as DefaultListModel<RdUserActionGroup>
      model.addElement(group)
      userLifetime.onTermination { model.removeElement(group) }
    }
    // The panes are built only after the subscriptions, so the bottom list already holds the
    // current users.
    content = BorderLayoutPanel().apply {
      background = JBUI.CurrentTheme.Popup.BACKGROUND
      addToTop(createTopPane())
      addToCenter(createMiddlePane())
      addToBottom(createBottomPane())
    }
    if (!beforeShow()) {
      lifetime.terminate()
      return
    }
    // The user list is the preferred focus component, so key handling starts there; the key
    // handler receives this popup object.
    popup = JBPopupFactory.getInstance().createComponentPopupBuilder(content, myUserList)
      .setRequestFocus(true)
      .setKeyEventHandler(CWMNewStartSessionPopupKeyHandler(this))
      .addListener(object : JBPopupListener {
        override fun onClosed(event: LightweightWindowEvent) {
          // Any way of closing, close included, ends the lifetime and with it every subscription
          // made in show.
          lifetime.terminate()
        }
      })
      .createPopup()
      .also { it.showInBestPositionFor(dataContext) }
  }

  /**
   * Resizes the popup to its content after a pane changes; does nothing before show.
   */
  fun pack(width: Boolean, height: Boolean) {
    popup?.pack(width, height)
  }

  fun close() {
    popup?.cancel()
  }

  private fun createTopPane(): JComponent = panel {
    row {
      label(CodeWithMeCommonBundle.message("start.session.popup.title")).applyToComponent { font = JBFont.label().deriveFont(java.awt.Font.BOLD) }
        .customize(com.intellij.ui.dsl.gridLayout.UnscaledGaps(top = 10, left = 20, bottom = 4, right = 20))
      if (companyName.isNotEmpty()) {
        label(companyName).applyToComponent { foreground = UIUtil.getLabelInfoForeground() }
      }
    }
  }.apply { isOpaque = false }

  /** A button drawn in red for what ends something; shown while a session runs. */
  protected fun Row.createRedButton(text: String, action: () -> Unit): Cell<JButton> =
    cell(JButton().apply {
      // The button shows a panel instead of its own text, so every JLabel found in that panel is
      // coloured red.
      layout = BorderLayout()
      val content = com.intellij.ui.dsl.builder.panel(CreateButtonPanel(text)).apply { isOpaque = false }
      UIUtil.findComponentsOfType(content, JLabel::class.java).forEach { it.foreground = JBColor.RED }
      add(content)
      isFocusable = false
      // Visible only while sessionEnabledProperty is true.
      addActionListener { action() }
    }).align(AlignX.FILL).visibleIf(sessionEnabledProperty)

  /** The user list; key events reach it from the popup through [processKeyEvent]. */
  inner class MyList : JList<RdUserActionGroup>(DefaultListModel()) {
    init {
      cellRenderer = UserRenderer()
      addMouseListener(object : MouseAdapter() {
        override fun mouseClicked(e: MouseEvent) = showUserActions()
      })
    }

    // Enter opens the selected user's actions instead of the list's default handling, and every
    // other key goes to the list as usual.
    public override fun processKeyEvent(e: KeyEvent) {
      if (e.id == KeyEvent.KEY_PRESSED && e.keyCode == KeyEvent.VK_ENTER) showUserActions() else super.processKeyEvent(e)
    }

    /** The selected user's actions, in a popup of their own. */
    private fun showUserActions() {
      // Nothing opens when no row is selected.
      val group = selectedValue ?: return
      val buttons = panel {
        // One full-width button per child action, labelled with its template text or left blank; a
        // click runs the action with an event built from the popup's original data context.
        for (action in group.getChildren(null)) {
          row {
            button(action.templateText ?: "") { action.actionPerformed(AnActionEvent.createFromDataContext("CWMPopup", null, event.dataContext)) }
              .align(AlignX.FILL)
          }
        }
      }
      // The actions popup opens under the whole list, not under the row that was clicked.
      JBPopupFactory.getInstance().createComponentPopupBuilder(buttons, null).createPopup().showUnderneathOf(this)
    }
  }

  private inner class UserRenderer : ListCellRenderer<RdUserActionGroup> {
    override fun getListCellRendererComponent(list: JList<out RdUserActionGroup>, value: RdUserActionGroup, index: Int,
                                              isSelected: Boolean, cellHasFocus: Boolean): Component {
      // The state text comes from the overridable getUserState, so a subclass controls the grey
      // right-hand label.
      val (state, icon) = getUserState(value)
      return BorderLayoutPanel().apply {
        border = JBUI.Borders.empty(4, 20)
        background = if (isSelected) UIUtil.getListSelectionBackground(true) else JBUI.CurrentTheme.Popup.BACKGROUND
        addToCenter(JLabel(value.user.name))
        addToRight(JLabel(state, icon, JLabel.RIGHT).apply { foreground = UIUtil.getLabelInfoForeground() })
      }
    }
  }

  companion object {
    /** A separator line, with the separator's caption under it; [hideLine] leaves the line out. */
    fun createSeparator(separator: ListSeparator, hideLine: Boolean): JComponent = JPanel(BorderLayout()).apply {
      isOpaque = false
      border = JBUI.Borders.empty(4, 0, 2, 0)
      // With hideLine set, only the caption is added, if there is one.
      if (!hideLine) add(JSeparator(), BorderLayout.NORTH)
      // A separator without text adds no label, which leaves just the line, or an empty padded
      // panel when the line is hidden too.
      separator.text?.let {
        add(JLabel(it).apply { font = JBFont.small(); foreground = UIUtil.getLabelInfoForeground(); border = JBUI.Borders.empty(4, 20, 0, 20) },
            BorderLayout.CENTER)
      }
    }
  }
}
