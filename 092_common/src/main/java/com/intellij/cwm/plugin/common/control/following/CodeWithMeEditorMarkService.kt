/*
 * Picks a Swing component to mark while users follow one another in a shared session: the
 * decorator of a relevant tool window, or else the container of the editor tabs holding the lead's
 * editor. checkState derives the State from the user list, the lead and the followers. Whenever
 * the state is not NONE, active turns true and a 200 ms Swing timer starts, which keeps
 * recomputing markedComponent. All subscriptions hang off the project lifetime and are suspended
 * while the user list is empty.
 */
package com.intellij.cwm.plugin.common.control.following

import com.intellij.cwm.plugin.common.users.CWMUserFocusHost
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.toolWindow.InternalDecoratorImpl
import com.intellij.ui.ComponentUtil
import com.intellij.ui.tabs.impl.JBEditorTabs
import com.intellij.ui.tabs.impl.JBTabsImpl
import com.intellij.util.ui.JBUI
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.codeWithMe.focus.UserFocusManager
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.adviseWithPrev

import javax.swing.JComponent
import javax.swing.Timer

@Service(Service.Level.PROJECT)
internal class CodeWithMeEditorMarkService(project: Project) {
  private val userFocusManager = UserFocusManager.getInstance(project)
  private val toolWindowManager = ToolWindowManager.getInstance(project)
  private val userManager = UserManager.getInstance(project)
  private val cwmUserFocusHost = CWMUserFocusHost.getInstance(project)
  private val fileEditorManager = FileEditorManager.getInstance(project) as FileEditorManagerImpl

  /**
   * Written only by checkState and read by the lookups below and by StatePaneController.
   */
  private val state = Property<State>(State.NONE)
  private val active = Property(false)

  /**
   * At most one timer is kept; it is replaced each time active turns true.
   */
  private var activeComponentUpdater: Timer? = null

  /**
   * Cleared to null on each lead change and on each timer tick while there is no lead.
   */
  private val markedComponent = Property<JComponent?>(null)

  private val statePaneController: StatePaneController

  companion object {
    fun getInstance(project: Project): CodeWithMeEditorMarkService {
      return project.service()
    }
  }

  init {
    val paused = Property(false)
    val lifetime = project.lifetime

    // Fires on every change to the user list, so an empty list pauses everything registered in the
    // view below.
    userManager.users.advise(lifetime) {
      paused.set(userManager.users.isEmpty())
    }

    val userForResume = Property<RdUserModel?>(null)

    // The border thickness of the current editor tabs, or a scaled default of one pixel
    statePaneController = StatePaneController(userManager, state, {
      val currentWindow = fileEditorManager.splitters.currentWindow
      val tabbedPane = currentWindow?.tabbedPane
      if (tabbedPane != null) {
        val tabs = tabbedPane.tabs
        if (tabs is JBTabsImpl) {
          tabs.borderThickness
        }
        else {
          JBUI.scale(1)
        }
      }
      else {
        JBUI.scale(1)
      }
    }, userForResume)

    // Each switch to unpaused gets a fresh lifetime, so the follower, lead and active
    // subscriptions are dropped again as soon as the user list empties.
    paused.view(lifetime) { pausedLifetime, pausedStatus ->
      if (pausedStatus) return@view

      userManager.followers.advise(pausedLifetime) {
        checkState()
      }

      // next() ends the previous inner lifetime on each lead change.
      val lifetimes = SequentialLifetimes(pausedLifetime)
      userManager.lead.adviseWithPrev(pausedLifetime) { _, lead ->
        lifetimes.next()
        // Passing true lets a lead change leave the sticky FOLLOWING_STOPPED and FULL_SYNC_STOPPED
        // states.
        checkState(true)
        markedComponent.set(null)
        if (lead != null) {
          // A present lead makes any pending resume candidate obsolete.
          userForResume.set(null)
        }
      }

      active.view(pausedLifetime) { activeLifetime, value ->
        if (!value) {
          return@view
        }
        // Stopping the old timer first keeps two timers from updating markedComponent at once.
        activeComponentUpdater?.stop()
        activeComponentUpdater = Timer(200) {
          val lead = userManager.lead.value
          if (lead == null) {
            markedComponent.set(null)
          } else {
            checkMarkedComponent()
          }
        }
        activeComponentUpdater?.start()
        // Stops polling when active turns false, the user list empties or the project closes.
        activeLifetime.onTermination { activeComponentUpdater?.stop() }
      }
    }
  }

  private fun checkMarkedComponent() {
    val toolWindow = getToolWindowComponent()
    // A tool window wins over an editor when both are found.
    val component = toolWindow ?: getEditorComponent()
    markedComponent.set(component)
  }

  private fun getEditorComponent(): JComponent? {
    val editor = (fileEditorManager.selectedEditor as? TextEditor)?.editor
    // The branches are checked in order. In a followed or stopped state the selected editor is
    // used as is. Otherwise it is used only if it belongs to the lead, and failing that, the first
    // open text editor that does.
    val leadUserEditor = when {
      isSelectedEditorActive() -> editor
      editor == null -> null
      cwmUserFocusHost.isLeadEditor(editor) -> editor
      else -> fileEditorManager.allEditors.filterIsInstance<TextEditor>().map { it.editor }.filter { cwmUserFocusHost.isLeadEditor(it) }
        .firstOrNull()
    }

    if (leadUserEditor == null) {
      return null
    }

    // Walks up from the editor's scroll pane to the enclosing JBEditorTabs. Non-EditorEx editors
    // and editors outside any tabs yield null.
    val editorTabs = (leadUserEditor as? EditorEx)?.scrollPane?.let {
      ComponentUtil.getParentOfType(JBEditorTabs::class.java, it)
    } ?: return null

    return (editorTabs.parent as? JComponent)
  }

  private fun isSelectedEditorActive(): Boolean =
    state.value == State.FOLLOWED_BY || state.value == State.FOLLOWING_STOPPED || state.value == State.FULL_SYNC_STOPPED

  private fun getToolWindowComponent(): JComponent? {
    // While following, the lead's tool window is marked; otherwise the local one
    val id = when (state.value) {
      State.FULL_SYNC -> cwmUserFocusHost.leadActiveToolWindowId
      State.FOLLOWING -> cwmUserFocusHost.leadActiveToolWindowId
      State.FOLLOWING_STOPPED, State.FULL_SYNC_STOPPED, State.FOLLOWED_BY -> userFocusManager.currentActiveToolWindowId
      else -> null
    } ?: return null

    val toolWindow = toolWindowManager.getToolWindow(id) ?: return null

    // A hidden window is opened only when mirroring the lead. In local states it is still returned
    // hidden.
    if (!toolWindow.isVisible) {
      if (state.value == State.FOLLOWING) {
        CodeWithMeToolWindowCookie.autoOpen { toolWindow.show() }
      }

      if (state.value == State.FULL_SYNC) {
        CodeWithMeToolWindowCookie.autoOpen { toolWindow.show() }
      }
    }

    // Yields null when the tool window component is not wrapped in an InternalDecoratorImpl.
    return (toolWindow.component.parent as? InternalDecoratorImpl)
  }

  private fun checkState(clear: Boolean = false) {
    // Stopped states are kept on follower changes and are reset only by a lead change, which
    // passes clear.
    if ((state.value == State.FOLLOWING_STOPPED || state.value == State.FULL_SYNC_STOPPED) && !clear) return

    // With users present, no lead and two followers, the result is FOLLOWED_BY. With a lead in
    // full sync, it is FULL_SYNC. With no users at all, it is NONE.
    state.set(when {
                userManager.users.size <= 0 -> State.NONE
                else -> userManager.lead.value?.let { lead ->
                  if (userManager.isFullSyncWith(lead)) State.FULL_SYNC else State.FOLLOWING
                } ?: if (userManager.followers.isEmpty()) State.NONE else State.FOLLOWED_BY
              })
    active.set(state.value != State.NONE)
  }
}
