/*
 * Tracks this project's collaborative following state and picks the Swing container that should be
 * marked for it. Once the user list is non-empty, changes to followers and to the lead call
 * checkState, which derives a State and an active flag. Turning active on resolves the marked
 * component, trying the tool window first and then the editor tabs; turning it off clears it. The
 * state property is shared with StatePaneController, which also gets a border-thickness supplier
 * and the last known lead.
 */
package com.intellij.cwm.plugin.common.control.following

import com.intellij.cwm.plugin.common.users.CWMUserFocusHost
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.impl.EditorTabbedContainer
import com.intellij.openapi.fileEditor.impl.EditorWindow
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.toolWindow.InternalDecoratorImpl
import com.intellij.ui.ComponentUtil
import com.intellij.ui.tabs.JBTabs
import com.intellij.ui.tabs.impl.JBEditorTabs
import com.intellij.ui.tabs.impl.JBTabsImpl
import com.intellij.util.ui.JBUI
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.codeWithMe.focus.UserFocusManager
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.adviseWithPrev
import java.awt.Component
import java.awt.Container
import javax.swing.JComponent
import javax.swing.Timer

@Service(Service.Level.PROJECT)
class CodeWithMeEditorMarkService(project: Project) {
  private val userFocusManager = UserFocusManager.getInstance(project)
  private val toolWindowManager = ToolWindowManager.getInstance(project)
  internal val userManager = UserManager.getInstance(project)
  private val cwmUserFocusHost = CWMUserFocusHost.getInstance(project)
  private val fileEditorManager = FileEditorManager.getInstance(project) as FileEditorManagerImpl

  /**
   * Holds the current following mode; checkState is the only writer here, and the component
   * lookups below branch on it.
   */
  internal val state = Property(State.NONE)
  private val active = Property(false)
  internal var activeComponentUpdater: Timer? = null
  internal val markedComponent = Property<JComponent?>(null)

  internal val statePaneController: StatePaneController

  init {
    // Recomputed on every change of the users collection, so it stays true only while at least one
    // user exists. Ending the view's lifetime when it turns false drops the subscriptions made
    // inside.
    val started = Property(false)
    val lifetime = project.lifetime
    userManager.users.advise(lifetime) { started.set(userManager.users.isNotEmpty()) }
    val userForResume = Property<RdUserModel?>(null)

    // The supplier returns the tab border thickness of the current editor window when its tabs are
    // a JBTabsImpl; otherwise it returns one pixel scaled by JBUI.
    statePaneController = StatePaneController(userManager, state, getBorderTicknessSupport@{
      val win: EditorWindow? = fileEditorManager.splitters.currentWindow
      val tabbedPane: EditorTabbedContainer? = if (win == null) null else win.tabbedPane
      val tabs: JBTabs? = tabbedPane?.tabs
      return@getBorderTicknessSupport if (tabs is JBTabsImpl) tabs.borderThickness else JBUI.scale(1)
    }, userForResume)

    started.view(lifetime) { componentLifetime, isStarted ->
      if (!isStarted) return@view
      // Followers changes re-evaluate the state.
      userManager.followers.advise(componentLifetime) { checkState() }
      val leadLifetimes: SequentialLifetimes = SequentialLifetimes(componentLifetime)
      // next() ends the lifetime opened for the previous lead before the new value is handled.
      userManager.lead.adviseWithPrev(componentLifetime) { _, lead ->
        leadLifetimes.next()
        // Keeps the last non-null lead even after the lead is cleared, so the pane controller
        // still has a user to refer to.
        if (lead != null) userForResume.set(lead)
        // Passing true lets a lead change leave a stopped state, which plain checkState() calls
        // keep.
        checkState(true)
      }
      // Active state changes update the marked component.
      active.view(componentLifetime) { _, isActive ->
        if (isActive) checkMarkedComponent() else markedComponent.set(null)
      }
    }
  }

  internal fun checkMarkedComponent() {
    // A tool window wins; the editor is looked up only when no tool window container is found.
    markedComponent.set(getToolWindowComponent() ?: getEditorComponent())
  }

  private fun getEditorComponent(): JComponent? {
    val selectedEditor: Editor? = fileEditorManager.selectedEditor?.let {
      return@let if (it !is TextEditor) null else it.editor
    }
    // In FOLLOWED_BY and the stopped states, the user's own selected editor is used. In other
    // states the lead's editor is wanted: the selected editor if the lead has it, otherwise the
    // first open text editor that the lead has.
    val currentEditor: Editor? = if (isSelectedEditorActive()) {
      selectedEditor
    } else selectedEditor?.let { editor ->
      if (cwmUserFocusHost.isLeadEditor(editor)) {
        editor
      } else {
        fileEditorManager.allEditors.filterIsInstance<TextEditor>()
          .map { it.editor }
          .filter { cwmUserFocusHost.isLeadEditor(it) }
          .firstOrNull()
      }
    }
    val editor1: EditorEx = if (currentEditor is EditorEx) currentEditor else return null
    // The mark goes on the container that holds the JBEditorTabs around the editor's scroll pane.
    // If there are no such tabs, or the parent is not a JComponent, the result is null.
    val title: JBEditorTabs? = ComponentUtil.getParentOfType(JBEditorTabs::class.java, editor1.scrollPane as Component?)
    val parent: Container? = title?.parent
    return if (parent is JComponent) parent else null
  }

  private fun isSelectedEditorActive(): Boolean {
    return state.value == State.FOLLOWED_BY
           || state.value == State.FOLLOWING_STOPPED
           || state.value == State.FULL_SYNC_STOPPED
  }

  private fun getToolWindowComponent(): JComponent? {
    val toolWindowId: String? = when (state.value) {
      // While following, the lead's active tool window is used; in the local-driven states, the
      // user's own active tool window is used.
      State.FULL_SYNC, State.FOLLOWING -> cwmUserFocusHost.leadActiveToolWindowId
      State.FOLLOWED_BY, State.FOLLOWING_STOPPED, State.FULL_SYNC_STOPPED -> userFocusManager.currentActiveToolWindowId
      else -> null
    }
    val tw: ToolWindow? = if (toolWindowId == null) null else toolWindowManager.getToolWindow(toolWindowId)
    if (tw == null) return null
    // A hidden tool window is opened automatically only in FOLLOWING or FULL_SYNC.
    if (!tw.isVisible) {
      if (state.value == State.FOLLOWING) {
        CodeWithMeToolWindowCookie.autoOpen { tw.show() }
      }
      if (state.value == State.FULL_SYNC) {
        CodeWithMeToolWindowCookie.autoOpen { tw.show() }
      }
    }
    val parent: Container? = tw.component.parent
    // Only a parent that is the tool window's decorator is returned.
    return if (parent is InternalDecoratorImpl) parent else null
  }

  internal fun checkState(clear: Boolean = false) {
    if (state.value == State.FOLLOWING_STOPPED || state.value == State.FULL_SYNC_STOPPED) {
      // Stopped states are kept unless an explicit clear is requested.
      if (!clear) return
    }
    val users = userManager.users
    // Example: users exist, no lead, one follower gives FOLLOWED_BY; a lead with full sync gives
    // FULL_SYNC; no users gives NONE.
    var newState = (if (users.size <= 0) {
      State.NONE
    } else {
      val leaderId = userManager.lead.value
      if (leaderId != null) {
        if (userManager.isFullSyncWith(leaderId)) State.FULL_SYNC else State.FOLLOWING
      } else if (userManager.followers.isEmpty()) State.NONE else State.FOLLOWED_BY
    })
    state.set(newState)
    // Any state but NONE sets active to true, and the view in init reacts to that by updating the
    // marked component.
    active.set(state.value != State.NONE)
  }

  companion object {
    fun getInstance(project: Project): CodeWithMeEditorMarkService {
      return project.service<CodeWithMeEditorMarkService>()
    }
  }
}
