/*
 * Builds the host-side Code With Me toolbar popup: a permission-mode combobox, a button that
 * either starts the session or copies the join link, a shutdown button, and a bottom pane that
 * switches between the participant list and an explanatory text as the session turns on or off.
 * Listeners, flow collectors and delayed UI updates are all bound to the popup's lifetime, so they
 * stop when the popup closes. The combobox holds every PermissionsMode followed by two ActionItem
 * commands, all drawn by PermissionsModeRenderer through renderPermissionsPopupItem. Choosing a
 * preset mode converts it with toModel and applies it to the project; choosing Custom or the
 * hidden-files item opens a dialog and then re-runs the popup action so a fresh combobox reflects
 * the result. The link button moves through four looks (start, starting, link copied, copy link),
 * and every setter resets the same client properties so no colour or style from the previous look
 * remains.
 */
package com.intellij.cwm.plugin.toolbar

import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.cwm.plugin.common.toolbar.CWMNewStartSessionPopup
import com.intellij.cwm.plugin.common.toolbar.CWMPopupHandlerNewUI
import com.intellij.cwm.plugin.common.toolbar.RdUserActionGroup
import com.intellij.cwm.plugin.common.users.getClientId
import com.intellij.cwm.plugin.join.CopyJoinLinkAction
import com.intellij.cwm.plugin.join.GetJoinLinkAction
import com.intellij.cwm.plugin.join.RdServerJoinLinkManager
import com.intellij.cwm.plugin.join.ShutdownCodeWithMeAction
import com.intellij.cwm.plugin.options.CodeWithMeEnterpriseConfiguration
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.permissions.CustomPermissionsDialog
import com.intellij.cwm.plugin.permissions.CwmSharedPermissionManager
import com.intellij.cwm.plugin.permissions.PermissionsFilesDialog
import com.intellij.icons.AllIcons
import com.intellij.ide.BrowserUtil
import com.intellij.ide.plugins.newui.ListPluginComponent
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.popup.ListSeparator
import com.intellij.openapi.ui.popup.util.PopupUtil
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.util.NlsSafe
import com.intellij.ui.JBColor
import com.intellij.ui.SpinningProgressIcon
import com.intellij.ui.components.labels.LinkLabel
import com.intellij.ui.components.panels.Wrapper
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.AlignY
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import com.intellij.ui.popup.list.SelectablePanel
import com.intellij.util.ui.EmptyIcon
import com.intellij.util.ui.JBFont
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.NamedColorUtil
import com.intellij.util.ui.UIUtil
import com.intellij.util.ui.components.BorderLayoutPanel
import com.jetbrains.rd.platform.codeWithMe.permissions.PermissionsMode
import com.jetbrains.rd.util.threading.coroutines.launch
import com.jetbrains.rdserver.permissions.PermissionModel
import com.jetbrains.rdserver.permissions.SharedPermissionManagerListener
import java.awt.Color
import java.awt.Component
import java.awt.event.ItemEvent
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.ListCellRenderer
import javax.swing.SwingConstants
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

object CWMHostPopupHandlerNewUI : CWMPopupHandlerNewUI {
  /**
   * Theme-named colours used only by setLinkCopied; when the theme does not define the key, the
   * JBColor fallback supplies separate light and dark values.
   */
  val GREEN_BUTTON_BG = JBColor.namedColor("CodeWithMe.Buttons.LinkCopied.Background", JBColor(Color(0xE3F7E7), Color(0x5FAD65)))
  val GREEN_BUTTON_FG = JBColor.namedColor("CodeWithMe.Buttons.LinkCopied.Foreground", JBColor(Color(0x208A3C), Color(0x375239)))

  /**
   * Each call builds a new popup object and, through createMiddlePane, a new combobox, so any
   * state read at build time reflects the moment the popup opens.
   */
  override fun createPopup(
    project: Project,
    event: AnActionEvent,
  ): CWMNewStartSessionPopup {
    return object : CWMNewStartSessionPopup(event) {
      override val companyName: @NlsSafe String
        get() = service<CodeWithMeEnterpriseConfiguration>().companyName

      /**
       * Registers the listener before the popup is shown and ties it to the popup lifetime, so
       * participant icons (from getUserState) repaint whenever permissions change and the listener
       * goes away with the popup.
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

      override fun createMiddlePane(): JComponent {
        // The combobox is created first because the start button must disable and re-enable it
        // while a session starts.
        val permissionsCombobox = createPermissionsCombobox(event, project)
        val middlePane = panel {
          row {
            cell(permissionsCombobox).align(AlignX.LEFT)
              .customize(UnscaledGaps(top = 6, left = 20, bottom = 6, right = 12))
              .applyToComponent {
                isOpaque = false
              }
            createStartLinkButton(permissionsCombobox)
              .customize(UnscaledGaps(top = 6, bottom = 6, right = 20))
          }
          // The shutdown row is built regardless of session state.
          row {
            createRedButton(CodeWithMeBackendBundle.message("action.ShutdownCodeWithMe.text")) {
              ShutdownCodeWithMeAction.terminateSession(project)
            }
              .customize(UnscaledGaps(top = 6, bottom = 6, right = 20, left = 20))
          }
          // The separator is visible only while the session runs, which is when the bottom pane
          // holds the participant list.
          row {
            cell(createSeparator(ListSeparator(), false))
              .align(Align.FILL)
              .customize(UnscaledGaps(top = 4, bottom = 0))
              .visibleIf(sessionEnabledProperty)
          }
        }
        // A minimum width of 280 keeps the combobox and link button side by side, even when the
        // translated labels are short.
        return middlePane.withMinimumWidth(280).apply {
          isOpaque = false
        }
      }

      override fun createBottomPane(): JComponent {
        val wrapper = Wrapper()
        // Swaps the wrapper content on every reported session state: the participant list while
        // the session runs, otherwise an explanation plus a learn-more link.
        userManager.sessionEnabled.advise(lifetime) {
          if (it) {
            wrapper.setContent(myUserList)
          } else {
            val dialogPanelWrapper = panel {
              row {
                // The message is chosen once per state change from the current setting, and the
                // second argument wraps the text at about 30 characters per line.
                text(
                  if (service<CodeWithMeSystemSettings>().isCodeWithMeEnabled.value) {
                    CodeWithMeBackendBundle.message("start.session.popup.start.text")
                  }
                  else {
                    CodeWithMeBackendBundle.message("start.session.popup.start.disabled.text")
                  },
                  30
                ).applyToComponent {
                  foreground = UIUtil.getLabelInfoForeground()
                }.customize(UnscaledGaps(top = 4, left = 20, right = 20))
              }
              row {
                cell(LinkLabel(CodeWithMeCommonBundle.message("action.LearnMore.text"), AllIcons.Ide.External_link_arrow) { _, _ ->
                  BrowserUtil.browse(CodeWithMeCommonBundle.message("code.with.me.learn.more.link"))
                }.apply {
                  horizontalTextPosition = SwingConstants.LEFT
                })
                  .customize(UnscaledGaps(top = 6, left = 20, bottom = 8, right = 20))
              }
            }.apply {
              isOpaque = false
            }
            wrapper.setContent(dialogPanelWrapper)
          }

          // Repacks only a popup that is already on screen, so the window grows or shrinks to the
          // new content; before the popup is shown there is nothing to resize.
          if (isVisible) {
            pack(true, true)
          }
        }

        return wrapper
      }

      /**
       * Keeps the text from the base implementation but replaces the icon with the participant's
       * permission-mode icon. The non-null assertion requires a project session for the
       * participant's client id and throws if none exists.
       */
      override fun getUserState(action: RdUserActionGroup): Pair<String, Icon> {
        val permissionManager = CwmSharedPermissionManager.getInstance(project)
        val clientSession = ClientSessionsManager.getProjectSession(project, action.user.getClientId())!!
        val permissionModel = permissionManager.getClientPermissionModel(clientSession)
        return super.getUserState(action).first to permissionModel.toMode().icon
      }

      /**
       * The button starts with empty text, and applyToComponent gives it its first look right
       * away. The afterChange hook handles only the session stopping; the move to the copy-link
       * look after a start comes from startSession's success callback.
       */
      private fun Row.createStartLinkButton(permissionsCombobox: ComboBox<Any>): Cell<JButton> {
        return button("") {
          // Copies the join link when the session is running, otherwise starts the session first
          val linkButton = it.source as JButton

          // The session state is read on each click, not captured at build time, so the same
          // button copies the link once the session is running.
          if (userManager.sessionEnabled.value) {
            CopyJoinLinkAction.copyLink(project)

            showLinkCopiedAnimation(linkButton)
          } else {
            startSession(linkButton, permissionsCombobox)
          }
        }.applyToComponent {
          if (userManager.sessionEnabled.value) setCopyLink(this)
          else setStartSession(this)

          sessionEnabledProperty.afterChange {
            if (!it) setStartSession(this)
          }
          isFocusable = false
        }.align(AlignX.FILL)
      }

      /**
       * Disables the combobox so the permission mode stays fixed while the session starts, shows
       * the spinner, then requests the join link without a dialog. The success callback plays the
       * copied animation and enables the combobox again.
       */
      private fun startSession(linkButton: JButton, permissionsCombobox: ComboBox<Any>) {
        // The permission mode cannot change while the session starts. onSuccessNotification
        // re-enables the combobox.
        permissionsCombobox.isEnabled = false
        setSessionStarting(linkButton)
        GetJoinLinkAction.getJoinLink(
          project, showDialog = false,
          getJoinLink = {
            RdServerJoinLinkManager.getInstance(project).getJoinLink()
          },
          onSuccessNotification = {
            showLinkCopiedAnimation(linkButton)
            permissionsCombobox.isEnabled = true
          }
        )
      }

      /**
       * Shows the copied look for 800 ms, then restores the copy-link look on the EDT. The
       * coroutine belongs to the popup lifetime, so if the popup closes within those 800 ms the
       * revert never runs.
       */
      private fun showLinkCopiedAnimation(linkButton: JButton) {
        setLinkCopied(linkButton)
        lifetime.launch(Dispatchers.EDT) {
          delay(800.milliseconds)
          setCopyLink(linkButton)
        }
      }

      /**
       * Re-enables the button, because setSessionStarting disabled it, and clears the
       * default-button style so the green client-property colours are shown.
       */
      private fun setLinkCopied(button: JButton) {
        button.apply {
          isEnabled = true
          icon = null
          text = CodeWithMeBackendBundle.message("start.session.popup.button.link.copied")
          putClientProperty("JButton.backgroundColor", GREEN_BUTTON_BG)
          putClientProperty("JButton.borderColor", GREEN_BUTTON_BG)
          putClientProperty("JButton.textColor", GREEN_BUTTON_FG)
          putClientProperty(com.intellij.ide.ui.laf.darcula.ui.DarculaButtonUI.DEFAULT_STYLE_KEY, null)
        }
      }

      /**
       * Clearing the three colour properties restores the theme colours after the green copied
       * look.
       */
      private fun setCopyLink(button: JButton) {
        button.apply {
          isEnabled = true
          icon = AllIcons.CodeWithMe.CwmInvite
          text = CodeWithMeBackendBundle.message("start.session.popup.button.copy.link")
          putClientProperty("JButton.backgroundColor", null)
          putClientProperty("JButton.borderColor", null)
          putClientProperty("JButton.textColor", null)
          putClientProperty(com.intellij.ide.ui.laf.darcula.ui.DarculaButtonUI.DEFAULT_STYLE_KEY, null)
        }
      }

      /**
       * Disabled with a spinner, so the user cannot click again while the join link is requested.
       */
      private fun setSessionStarting(button: JButton) {
        button.apply {
          isEnabled = false
          icon = SpinningProgressIcon()
          text = CodeWithMeBackendBundle.message("start.session.popup.button.starting")
          putClientProperty("JButton.backgroundColor", null)
          putClientProperty("JButton.borderColor", null)
          putClientProperty("JButton.textColor", null)
          putClientProperty(com.intellij.ide.ui.laf.darcula.ui.DarculaButtonUI.DEFAULT_STYLE_KEY, null)
        }
      }

      /**
       * Each call starts a collector, bound to the popup lifetime, that enables or disables the
       * button from Code With Me availability. The collector acts only while the button still
       * shows the start text, so availability changes do not override the starting, copied or
       * copy-link looks.
       */
      private fun setStartSession(button: JButton) {
        val text = CodeWithMeBackendBundle.message("start.session.popup.button.start")
        button.apply {
          setText(text)

          // Keeps the start button enabled state in sync with Code With Me availability
          lifetime.launch {
            service<CodeWithMeSystemSettings>().isCodeWithMeEnabled.collect {
              if (button.text == text) {
                withContext(Dispatchers.EDT) {
                  button.isEnabled = it
                  button.toolTipText = if (it) null else CodeWithMeBackendBundle.message("start.session.popup.start.disabled.text")
                }
              }
            }
          }

          // The button starts out disabled with the explanatory tooltip and stays that way until
          // the collector reports that Code With Me is available.
          isEnabled = false
          toolTipText = CodeWithMeBackendBundle.message("start.session.popup.start.disabled.text")
          icon = null
          putClientProperty("JButton.backgroundColor", null)
          putClientProperty("JButton.borderColor", null)
          putClientProperty("JButton.textColor", null)
          // Setting the default style to true gives the start button the highlighted
          // default-button look; the other looks set it to null.
          putClientProperty(com.intellij.ide.ui.laf.darcula.ui.DarculaButtonUI.DEFAULT_STYLE_KEY, true)
        }
      }
    }
  }

  /**
   * A combobox entry that runs onClick instead of representing a permission mode; it reports
   * itself as not selectable. isLink draws it with an external-link arrow, and addSeparator puts a
   * separator above it.
   */
  private class ActionItem(@NlsContexts.LinkLabel val text: String, val isLink: Boolean, val addSeparator: Boolean, val onClick: () -> Unit) : ComboBox.SelectableItem {
    override fun isSelectable(): Boolean = false
  }

  /**
   * Shown in the closed combobox, so a trailing ellipsis in the mode title is removed. For
   * example, a title ending with "…" is shown without it.
   */
  private fun renderSelectedPermissionItem(value: PermissionsMode): JComponent {
    return JLabel(value.title.trimEnd(Typography.ellipsis), value.icon, SwingConstants.LEFT).apply {
      isOpaque = false
      foreground = UIUtil.getListForeground()
    }
  }

  /**
   * An empty icon the size of the Readonly icon keeps command text aligned with the mode titles
   * above it, while showing no picture.
   */
  private fun ActionItem.present(isSelected: Boolean): JComponent {
    val icon = EmptyIcon.create(PermissionsMode.Readonly.icon)
    return renderPermissionsPopupItem(icon, title = this.text, smallGaps = true, isLink = this.isLink, description = null,
                                      isSelected = isSelected,
                                      separator = if (addSeparator) ListSeparator() else null, isHideLine = false)
  }

  /**
   * An index of -1 means the closed combobox, which shows a compact label. Otherwise the entry at
   * index 0 gets a titled separator with no line above it, and isCurrent wraps the title in the
   * "current" message.
   */
  fun PermissionsMode.present(
    isSelected: Boolean,
    index: Int,
    isCurrent: Boolean = false
  ): JComponent {
    return if (index == -1) {
      // selected item
      renderSelectedPermissionItem(this)
    }
    else {
      // popup item
      renderPermissionsPopupItem(
        this.icon,
        if (isCurrent) CodeWithMeBackendBundle.message("start.session.popup.permission.mode.current", this.title) else this.title,
        smallGaps = false, isLink = false,
        this.description, isSelected = isSelected,
        separator = if (index == 0) ListSeparator(CodeWithMeBackendBundle.message("start.session.popup.permissions.popup.title")) else null,
        isHideLine = true
      )
    }
  }

  /**
   * Any model that does not match one of the three presets through equal maps to Custom.
   */
  fun PermissionModel.toMode(): PermissionsMode =
    when {
      this.equal(PermissionModel.READONLY) -> PermissionsMode.Readonly
      this.equal(PermissionModel.EDIT_FILES) -> PermissionsMode.EditFiles
      this.equal(PermissionModel.FULL_ACCESS) -> PermissionsMode.FullAccess
      else -> PermissionsMode.Custom
    }

  /**
   * Custom has no fixed model, so it returns null and callers must let the user define the
   * permissions. For the three presets, toModel followed by toMode gives back the same mode.
   */
  fun PermissionsMode.toModel(): PermissionModel? =
    when (this) {
      PermissionsMode.Custom -> null
      PermissionsMode.Readonly -> PermissionModel.READONLY
      PermissionsMode.EditFiles -> PermissionModel.EDIT_FILES
      PermissionsMode.FullAccess -> PermissionModel.FULL_ACCESS
    }

  /**
   * See [com.intellij.ide.plugins.newui.ListPluginComponent]
   * Render single item of permissions popup list. Some items are links, some have the description.
   *
   *  @param smallGaps reduces the vertical gaps around the title
   *  @param isLink Render item as a link with an arrow icon
   *  @param separator If not null, render separator on the top of the item
   *  @param isHideLine if the separator is required, then hide or show the line above it. The first separator in permissions list
   *    doesn't have the line.
  */
  private fun renderPermissionsPopupItem(icon: Icon,
                                         @NlsContexts.LinkLabel title: String,
                                         smallGaps: Boolean,
                                         isLink: Boolean,
                                         @NlsSafe description: String?,
                                         isSelected: Boolean,
                                         separator: ListSeparator?,
                                         isHideLine: Boolean): JComponent {
    val panel = panel {
      row {
        // The icon sits in its own column, 8 units to the left of the text, and is centred against
        // the title and description rows.
        icon(icon).align(AlignY.CENTER).customize(UnscaledGaps(right = 8))
        panel {
          row {
            // For example, an ActionItem (smallGaps) gets 2 units above and below its title, while
            // a permission mode gets 4.
            val gap = if (smallGaps) 2 else 4
            if (isLink) {
              cell(LinkLabel(title, AllIcons.Ide.External_link_arrow).apply {
                horizontalTextPosition = SwingConstants.LEFT
              }).customize(UnscaledGaps(top = gap, bottom = gap))
            }
            else {
              // With a description below, the title has no bottom gap, so the two rows stay
              // together; the description row supplies the 8-unit bottom gap.
              label(title).customize(UnscaledGaps(top = gap, bottom = if (description == null) gap else 0)).applyToComponent {
                foreground = if (isSelected) NamedColorUtil.getListSelectionForeground(true) else UIUtil.getListForeground()
              }
            }
          }
          if (description != null) {
            row {
              text(
                description, 30
              ).applyToComponent {
                font = JBFont.smallOrNewUiMedium()

                foreground = UIUtil.getLabelInfoForeground()
              }.customize(UnscaledGaps(bottom = 8))
            }
          }
        }
      }
    }.apply {
      border = JBUI.Borders.empty()
      isOpaque = false
    }

    // The content is wrapped in a SelectablePanel so the selection can be drawn as a highlighted
    // area inside the popup background.
    val selectablePanel = SelectablePanel.wrap(panel, JBUI.CurrentTheme.Popup.BACKGROUND)

    // Items have different heights depending on whether they have a description, so the list
    // renderer must allow a flexible height.
    PopupUtil.configListRendererFlexibleHeight(selectablePanel)

    selectablePanel.border = JBUI.Borders.empty(JBUI.CurrentTheme.Popup.Selection.innerInsets())
    selectablePanel.setSelectionInsets(JBUI.emptyInsets())

    // Only a selected item gets a selection colour; the others keep the popup background.
    if (isSelected) {
      selectablePanel.selectionColor = ListPluginComponent.SELECTION_COLOR
    }

    val selectablePanelWrapper = BorderLayoutPanel()

    selectablePanelWrapper.background = JBUI.CurrentTheme.Popup.BACKGROUND
    // 12 units of padding on the left and right leave room between the highlight and the popup
    // edges.
    selectablePanelWrapper.border = JBUI.Borders.empty(0, 6 * 2)

    // The separator is added to the outer wrapper, above the selectable panel, so the selection
    // highlight never covers it.
    if (separator != null) {
      selectablePanelWrapper.addToTop(CWMNewStartSessionPopup.createSeparator(separator, isHideLine))
    }

    selectablePanelWrapper.addToCenter(selectablePanel)

    return selectablePanelWrapper
  }

  private class PermissionsModeRenderer : ListCellRenderer<Any> {
    override fun getListCellRendererComponent(list: JList<out Any>,
                                              value: Any?,
                                              index: Int,
                                              isSelected: Boolean,
                                              cellHasFocus: Boolean): Component {
      // index == -1 renders the selected item of the combobox itself, otherwise a popup item is rendered
      val component = when (value) {
        // A null value renders as an empty label rather than failing; other types raise an error.
        null -> JLabel()
        is PermissionsMode -> value.present(isSelected, index)
        is ActionItem -> value.present(isSelected)
        else -> error("Unsupported item type '${value.javaClass}'")
      }

      // Applied to the outer wrapper returned by the present functions, so the area around the
      // highlighted panel follows list selection colours.
      component.background = if (isSelected) UIUtil.getListSelectionBackground(true) else UIUtil.getListBackground()

      return component
    }
  }

  private fun createPermissionsCombobox(
    event: AnActionEvent,
    project: Project
  ): ComboBox<Any> {
    // Order matters to the renderer: all PermissionsMode entries come first in declaration order
    // (index 0 gets the titled separator), followed by the hidden-files command with a separator
    // and the documentation link.
    val itemList = mutableListOf<Any>()

    itemList.addAll(PermissionsMode.entries)
    itemList.add(ActionItem(CodeWithMeBackendBundle.message("permission.dialog.manage.hidden"),
                            false, true) {
      val permissionManager = CwmSharedPermissionManager.getInstance(project)
      val model = permissionManager.getProjectPermissionModel(project)
      // The dialog edits this mutable copy in place. The new model keeps the current file,
      // terminal, run and tool-window access and replaces only the excluded files.
      val excludedFiles = model.excludedFiles.toMutableList()
      PermissionsFilesDialog(project, excludedFiles).showAndGet()
      permissionManager.applyProjectPermissionModel(project, PermissionModel.create(
        excludedFiles,
        model.fileAccess, model.terminalAccess, model.runAccess, model.toolWindowAccess
      ))
      // reopen the popup to refresh the combobox
      ActionManager.getInstance().getAction("CWMHostShowPopupAction").actionPerformed(event)
    })
    // The link item opens the permissions help page in the browser.
    itemList.add(ActionItem(CodeWithMeBackendBundle.message("start.session.popup.about.permission.link.label"),
                            true, false) {
      BrowserUtil.browse("https://help.example/idea/code-with-me.html#permissions")
    })

    return ComboBox(itemList.toTypedArray()).apply {
      // The initial selection is set before the item listener is added, so opening the popup does
      // not re-apply the current model.
      selectedItem = CwmSharedPermissionManager.getInstance(project).getProjectPermissionModel(project).toMode()
      // Turning off the Swing popup makes the combobox use the platform list popup, which the
      // custom renderer is laid out for.
      isSwingPopup = false
      setRenderer(PermissionsModeRenderer())
      addItemListener {
        // A selection change sends DESELECTED for the old item and SELECTED for the new one, and
        // only the new selection is acted on.
        if (it.stateChange != ItemEvent.SELECTED) return@addItemListener

        when (val item = it.item) {
          is ActionItem -> item.onClick()
          is PermissionsMode -> {
            val model = item.toModel()
            if (model != null) {
              CwmSharedPermissionManager.getInstance(project).applyProjectPermissionModel(project, model)
            } else {
              // Custom has no preset model, so the dialog collects the permissions, and the popup
              // is then reopened to show what the dialog applied.
              CustomPermissionsDialog(project, null).show()

              // reopen the popup to refresh the combobox
              ActionManager.getInstance().getAction("CWMHostShowPopupAction").actionPerformed(event)
            }
          }
        }
      }
      // Not focusable, so clicking the combobox does not move keyboard focus inside the popup.
      isFocusable = false
    }
  }
}
