/*
 * Tracks the Code With Me follow relation in a project and outlines the tool window or editor tab
 * area it applies to. Once any user is present, checkState derives a State from the lead, the
 * followers and the full-sync status, and a state other than NONE sets active. While active, a 200
 * ms timer re-picks the marked component, and each pairing of that component with a following-type
 * state starts StatePaneController under its own lifetime. When a lead stops leading but stays
 * connected, a paused state is held for up to 5 seconds, until the component leaves the hierarchy,
 * or until that user disconnects.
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
import com.jetbrains.rd.util.reactive.AddRemove
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.adviseWithPrev
import javax.swing.JComponent
import javax.swing.Timer
import javax.swing.event.AncestorEvent
import javax.swing.event.AncestorListener

@Service(Service.Level.PROJECT)
class CodeWithMeEditorMarkService(project: Project) {
  companion object {
    fun getInstance(project: Project): CodeWithMeEditorMarkService {
      return project.service()
    }
  }

  private val userFocusManager = UserFocusManager.getInstance(project)
  private val toolWindowManager = ToolWindowManager.getInstance(project)
  private val userManager = UserManager.getInstance(project)
  private val cwmUserFocusHost = CWMUserFocusHost.getInstance(project)
  private val fileEditorManager = FileEditorManager.getInstance(project) as FileEditorManagerImpl
  /**
   * Set only by checkState and by the lead-change handler below.
   */
  private val state = Property(State.NONE)
  /**
   * Mirrors whether state is other than NONE after each checkState.
   */
  private val active = Property(false)
  /**
   * Kept in a field so that termination of the active lifetime can stop it and clear it.
   */
  private var activeComponentUpdater: Timer? = null
  /**
   * Reset to null when active ends, which also ends the nested state views tied to it.
   */
  private val markedComponent = Property(null as JComponent?)
  private val statePaneController: StatePaneController

  init {
    val start = Property(false)
    val projectLifetime = project.lifetime
    // Each time start's value changes, start.view below runs its body under a fresh lifetime, so
    // subscriptions from the previous session are dropped.
    userManager.users.advise(projectLifetime) { start.set(userManager.users.isNotEmpty()) }

    val userForResume = Property<RdUserModel?>(null)
    // The lambda yields the border thickness of the current editor window's tabs, falling back to
    // one scaled pixel.
    statePaneController = StatePaneController(userManager, state,
      {
        val tabs = fileEditorManager.splitters.currentWindow?.tabbedPane?.tabs

        if (tabs is JBTabsImpl) tabs.borderThickness else JBUI.scale(1)
      },
      userForResume)

    start.view(projectLifetime) { lifetime, started ->
      if (!started) return@view
      userManager.followers.advise(lifetime) { checkState() }

      // Every lead change takes a new lifetime from here and ends the previous one, so a pending
      // pause ends as soon as the lead changes again.
      val leadSLT = SequentialLifetimes(lifetime)
      userManager.lead.adviseWithPrev(lifetime) { pr, curr ->
        val definition = leadSLT.next()
        val prev = pr.asNullable
        // The lead stopped leading but is still connected: keep the mark in a paused state
        if (curr == null && prev != null && userManager.users.contains(prev)) {
          val component = markedComponent.value
          if (component != null) {
            if (userManager.followers.contains(prev)) {
              state.set(State.FULL_SYNC_STOPPED)
            }
            else {
              state.set(State.FOLLOWING_STOPPED)
            }
            userForResume.set(prev)
            // When the timer fires, it ends the pause definition after 5 seconds; the termination
            // handler then recomputes the state.
            val timer = Timer(5000) { leadSLT.terminateCurrent() }
            val ancestorListener = object : AncestorListener {
              override fun ancestorAdded(event: AncestorEvent) {}

              override fun ancestorRemoved(event: AncestorEvent) {
                leadSLT.terminateCurrent()
              }

              override fun ancestorMoved(event: AncestorEvent) {}
            }
            component.addAncestorListener(ancestorListener)
            definition.onTermination {
              component.removeAncestorListener(ancestorListener)
              timer.stop()
              // clear = true is needed because checkState otherwise leaves the stopped states
              // untouched.
              checkState(true)
              userForResume.set(null)
            }
            statePaneController.start(component, definition)
            timer.start()
            userManager.users.adviseAddRemove(definition) { addRemove, _, user ->
              if (addRemove == AddRemove.Remove && user == prev) {
                leadSLT.terminateCurrent()
              }
            }
            // Returning here skips the checkState(true) below, so the paused state survives.
            return@adviseWithPrev
          }
        }
        checkState(true)
      }

      active.view(lifetime) { activeLT, value ->
        if (value) {
          activeComponentUpdater = Timer(200) {
            checkMarkedComponent()
            activeComponentUpdater?.start()
          }
          activeComponentUpdater?.start()
          activeLT.onTerminationIfAlive {
            activeComponentUpdater?.stop()
            activeComponentUpdater = null
            markedComponent.set(null)
          }
        }
        // Each new component gets its own lifetime, and each state change under it ends the
        // previous pane's lifetime slt.
        markedComponent.view(activeLT) { compLT, comp ->
          if (comp != null) {
            state.view(compLT) { slt, st ->
              when (st) {
                // Stopped states are left out here because the lead handler starts the pane with
                // the pause lifetime.
                State.FULL_SYNC, State.FOLLOWING, State.FOLLOWED_BY -> statePaneController.start(comp, slt)
                else -> {}
              }
            }
          }
        }
      }
    }
  }

  private fun checkMarkedComponent() {
    // A tool window takes precedence over the editor area.
    val newComponent = getToolWindowComponent() ?: getEditorComponent()
    markedComponent.set(newComponent)
  }

  private fun getEditorComponent(): JComponent? {
    val selectedEditor = (fileEditorManager.selectedEditor as? TextEditor)?.editor
    // In FOLLOWED_BY and the stopped states, the local selection is used. Otherwise the selected
    // editor is used only if it is the lead's editor, and failing that the first open text editor
    // that is.
    val leadOrSelectedEditor = (if (isSelectedEditorActive()) selectedEditor
                                else selectedEditor?.let { editor ->
                                  if (cwmUserFocusHost.isLeadEditor(editor)) editor
                                  else fileEditorManager.allEditors.filterIsInstance<TextEditor>().map { it.editor }.firstOrNull { cwmUserFocusHost.isLeadEditor(it) }
                                })
                               ?: return null

    if (leadOrSelectedEditor !is EditorEx) return null
    // The outlined component is the parent of the editor tabs holding the scroll pane.
    val tabs = ComponentUtil.getParentOfType(JBEditorTabs::class.java, leadOrSelectedEditor.scrollPane) ?: return null
    return tabs.parent as? JComponent
  }

  private fun isSelectedEditorActive(): Boolean = state.value.let {
    it == State.FOLLOWED_BY || it == State.FOLLOWING_STOPPED || it == State.FULL_SYNC_STOPPED
  }

  private fun getToolWindowComponent(): JComponent? {
    // In the following states, the lead's tool window is used; in the others, the local user's
    // active one.
    val leadOrSelectedToolWindowId = when (state.value) {
      State.FULL_SYNC, State.FOLLOWING -> cwmUserFocusHost.leadActiveToolWindowId
      State.FOLLOWED_BY, State.FOLLOWING_STOPPED, State.FULL_SYNC_STOPPED -> userFocusManager.currentActiveToolWindowId
      else -> null
    } ?: return null
    val toolWindow = toolWindowManager.getToolWindow(leadOrSelectedToolWindowId) ?: return null
    // A hidden tool window is opened only while following or in full sync.
    if (!toolWindow.isVisible) {
      if (state.value == State.FOLLOWING) {
        CodeWithMeToolWindowCookie.autoOpen { toolWindow.show() }
      }
      if (state.value == State.FULL_SYNC) {
        CodeWithMeToolWindowCookie.autoOpen { toolWindow.show() }
      }
    }

    // Returns null if the parent is not an InternalDecoratorImpl.
    return toolWindow.component.parent as? InternalDecoratorImpl
  }

  private fun checkState(clear: Boolean = false) {
    // The stopped states are sticky unless clear is passed.
    if (state.value == State.FOLLOWING_STOPPED && !clear) return
    if (state.value == State.FULL_SYNC_STOPPED && !clear) return

    if (userManager.users.size <= 0) {
      state.set(State.NONE)
      active.set(state.value != State.NONE)
      return
    }
    // With a lead, the state is FULL_SYNC or FOLLOWING. Without one, it is FOLLOWED_BY if anyone
    // follows, otherwise NONE.
    userManager.lead.value?.let { lead ->
      state.set(if (userManager.isFullSyncWith(lead)) State.FULL_SYNC else State.FOLLOWING)
    } ?: run {
      val followers = userManager.followers
      state.set(if (followers.isEmpty()) State.NONE else State.FOLLOWED_BY)
    }

    active.set(state.value != State.NONE)
  }
}
