/*
 * Tracks how this project's users follow each other and marks the UI area where the watched work
 * happens: either a tool window decorator or the container of the editor tabs. All work waits
 * until at least one user is present. After that, follower and lead changes feed checkState, which
 * derives the State. Any state other than NONE turns on a 200 ms poll that picks the marked
 * component, and each pairing of component and state starts the StatePaneController on it. When a
 * lead who is still connected stops being followed, a stopped state and the marker are kept for up
 * to five seconds so following can be resumed.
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
internal class CodeWithMeEditorMarkService(project: Project) {
  companion object {
    fun getInstance(project: Project): CodeWithMeEditorMarkService = project.service()
  }

  private val userFocusManager = UserFocusManager.getInstance(project)
  private val toolWindowManager = ToolWindowManager.getInstance(project)
  private val userManager = UserManager.getInstance(project)
  private val cwmUserFocusHost = CWMUserFocusHost.getInstance(project)
  /**
   * The cast to FileEditorManagerImpl gives access to splitters, which the border-thickness
   * supplier below reads.
   */
  private val fileEditorManager = FileEditorManager.getInstance(project) as FileEditorManagerImpl

  /**
   * checkState recomputes this value. The two stopped states are set only by the lead handler, and
   * they stay until checkState(true) is called.
   */
  private val state = Property(State.NONE)

  /**
   * Set to true whenever state is not NONE; switching it on or off starts or stops the polling
   * below.
   */
  private val active = Property(false)
  private var activeComponentUpdater: Timer? = null

  /**
   * Stays null while inactive, or when neither a tool window nor an editor container can be
   * resolved.
   */
  private val markedComponent = Property<JComponent?>(null)

  private val statePaneController: StatePaneController

  init {
    val started = Property(false)
    val lifetime = project.lifetime

    // Flips back to false when the last user leaves, which ends every nested subscription under
    // started.
    userManager.users.advise(lifetime) { started.set(userManager.users.isNotEmpty()) }

    // Holds the former lead during the resume window so the pane can offer to follow them again;
    // it is cleared when the window ends.
    val userForResume = Property<RdUserModel?>(null)
    // The supplier returns the border thickness of the current editor tabs. If there is no
    // JBTabsImpl tab pane, it falls back to one scaled pixel.
    statePaneController = StatePaneController(userManager, state, {
      val borderThickness = fileEditorManager
        .splitters.currentWindow
        ?.tabbedPane
        ?.tabs
        ?.let { (it as? JBTabsImpl)?.borderThickness }
        ?: JBUI.scale(1)
      borderThickness
    }, userForResume)

    started.view(lifetime) { startedLifetime, start ->
      if (!start) return@view
      userManager.followers.advise(startedLifetime) { checkState() }

      // Each lead change takes a fresh lifetime, and next() ends the previous one, so a new lead
      // change cuts short any pending resume window.
      val leadLifetimes = SequentialLifetimes(startedLifetime)
      userManager.lead.adviseWithPrev(startedLifetime) { prev, curr ->
        val leadLifetime = leadLifetimes.next()
        val prevLead = prev.asNullable
        // The lead stopped being followed while still connected: keep the marker for a while so following can be resumed
        if (curr == null && prevLead != null && userManager.users.contains(prevLead)) {
          // A resume window opens only if something is already marked; otherwise control falls
          // through to a normal recompute.
          val component = markedComponent.value
          if (component != null) {
            // If the former lead is still among the followers, full sync was stopped; otherwise
            // only following was stopped.
            if (userManager.followers.contains(prevLead)) {
              state.set(State.FULL_SYNC_STOPPED)
            } else {
              state.set(State.FOLLOWING_STOPPED)
            }
            userForResume.set(prevLead)

            val timer = Timer(5000) { leadLifetimes.terminateCurrent() }
            val ancestorListener = object : AncestorListener {
              override fun ancestorAdded(event: AncestorEvent) {}

              override fun ancestorRemoved(event: AncestorEvent) {
                leadLifetimes.terminateCurrent()
              }

              override fun ancestorMoved(event: AncestorEvent) {}
            }
            // If the marked component is removed from the hierarchy, the resume window ends early.
            component.addAncestorListener(ancestorListener)
            // checkState ignores stopped states unless clear is passed, so the cleanup forces a
            // recompute with true.
            leadLifetime.onTermination {
              component.removeAncestorListener(ancestorListener)
              timer.stop()
              checkState(true)
              userForResume.set(null)
            }
            statePaneController.start(component, leadLifetime)
            timer.start()
            // The window also ends if the former lead disconnects.
            userManager.users.adviseAddRemove(leadLifetime) { addRemove, _, user ->
              if (addRemove == AddRemove.Remove && user == prevLead) {
                leadLifetimes.terminateCurrent()
              }
            }
            // Returning here skips the normal recompute so the stopped state survives until the
            // lead lifetime ends.
            return@adviseWithPrev
          }
        }
        checkState(true)
      }

      active.view(startedLifetime) { activeLifetime, isActive ->
        if (isActive) {
          // While active, the timer re-selects the marked component every 200 ms.
          activeComponentUpdater = Timer(200) {
            checkMarkedComponent()
            activeComponentUpdater?.start()
          }
          activeComponentUpdater?.start()
          // On deactivation, polling stops and the mark is cleared.
          activeLifetime.onTerminationIfAlive {
            activeComponentUpdater?.stop()
            activeComponentUpdater = null
            markedComponent.set(null)
          }
        }
        // Nested views end the previous pane whenever the component or the state changes. The pane
        // is started here only for FULL_SYNC, FOLLOWING and FOLLOWED_BY; the lead handler starts
        // it for the stopped states.
        markedComponent.view(activeLifetime) { componentLifetime, comp ->
          if (comp != null) {
            state.view(componentLifetime) { stateLifetime, st ->
              when (st) {
                State.FULL_SYNC, State.FOLLOWING, State.FOLLOWED_BY -> statePaneController.start(comp, stateLifetime)
                else -> {}
              }
            }
          }
        }
      }
    }
  }

  private fun checkMarkedComponent() {
    // A resolvable tool window takes priority over the editor.
    val component = getToolWindowComponent() ?: getEditorComponent()

    markedComponent.set(component)
  }

  /**
   * In followed or stopped states, the selected text editor is used. While following, the selected
   * editor is used only if it is the lead's; otherwise the first open text editor the lead has is
   * taken, or none. The result is the parent of the JBEditorTabs around the editor's scroll pane,
   * and an editor that is not an EditorEx yields null.
   */
  private fun getEditorComponent(): JComponent? {
    val editor = (fileEditorManager.selectedEditor as? TextEditor)?.editor
    val currentEditor = if (isSelectedEditorActive()) {
      editor
    } else {
      editor?.let {
        if (cwmUserFocusHost.isLeadEditor(it)) {
          it
        } else {
          val s = fileEditorManager.allEditors.filterIsInstance<TextEditor>()
          val lead = s.map { it.editor }.filter {
            cwmUserFocusHost.isLeadEditor(it)
          }.firstOrNull()
          lead
        }
      }
    }
    val component = currentEditor?.let {
      when (it) {
        is EditorEx -> it.scrollPane
        else -> null
      }
    }?.let {
      ComponentUtil.getParentOfType(JBEditorTabs::class.java, it)?.parent
    }

    return component as? JComponent
  }

  /**
   * True in the states where the local user's own selection is shown rather than the lead's.
   */
  private fun isSelectedEditorActive(): Boolean {
    return state.value in listOf(State.FOLLOWED_BY, State.FOLLOWING_STOPPED, State.FULL_SYNC_STOPPED)
  }

  /**
   * The local user's active tool window is used in followed or stopped states, and the lead's
   * while following or in full sync; NONE gives null. Only the decorator parent is returned, so a
   * window with any other parent yields null.
   */
  private fun getToolWindowComponent(): JComponent? {
    val activeToolWindowId = when (state.value) {
      State.FOLLOWED_BY, State.FOLLOWING_STOPPED, State.FULL_SYNC_STOPPED -> userFocusManager.currentActiveToolWindowId
      State.FOLLOWING, State.FULL_SYNC -> cwmUserFocusHost.getLeadActiveToolWindowId()
      else -> null
    } ?: return null

    val window = toolWindowManager.getToolWindow(activeToolWindowId) ?: return null
    // While following or in full sync, a hidden lead tool window is opened through the autoOpen
    // wrapper.
    if (!window.isVisible) {
      if (state.value == State.FOLLOWING) {
        CodeWithMeToolWindowCookie.autoOpen {
          window.show()
        }
      }
      if (state.value == State.FULL_SYNC) {
        CodeWithMeToolWindowCookie.autoOpen {
          window.show()
        }
      }
    }

    val parent = window.component.parent
    return (parent as? InternalDecoratorImpl)
  }

  /**
   * Example: with users present, a lead and isFullSyncWith(lead) true, the state becomes
   * FULL_SYNC. With no lead and two followers it becomes FOLLOWED_BY; with neither it becomes
   * NONE.
   */
  private fun checkState(clear: Boolean = false) {
    if (state.value in listOf(State.FOLLOWING_STOPPED, State.FULL_SYNC_STOPPED) && !clear) return

    if (userManager.users.size <= 0) {
      state.set(State.NONE)
    } else {
      val lead = userManager.lead.value as? RdUserModel?
      if (lead != null) {
        val newState = when (userManager.isFullSyncWith(lead)) {
          true -> State.FULL_SYNC
          false -> State.FOLLOWING
        }
        state.set(newState)
      } else {
        val followers = userManager.followers
        state.set(if (followers.isEmpty()) State.NONE else State.FOLLOWED_BY)
      }
    }

    // active is always brought in line with the newly set state, so polling follows the state.
    active.set(state.value != State.NONE)
  }
}
