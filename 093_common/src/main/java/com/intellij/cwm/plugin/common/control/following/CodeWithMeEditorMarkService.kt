/*
 * Keeps a per-project collaboration state (none, following, full sync, followed by others, or a
 * stopped variant) and marks the UI component it concerns with a state pane. Reactive
 * subscriptions set up in init recompute the state when the users, the followers or the lead
 * change. When the state is not NONE, a 200 ms timer polls for the component to mark, preferring a
 * tool window over an editor. When the lead stops leading but is still in the session, a temporary
 * stopped state is shown on the marked component until a timeout or cleanup resets it.
 */
package com.intellij.cwm.plugin.common.control.following

import com.intellij.cwm.plugin.common.control.following.State.*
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
import com.jetbrains.rd.util.lifetime.Lifetime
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
  private val fileEditorManager = FileEditorManager.getInstance(project) as FileEditorManagerImpl

  /**
   * Starts at NONE and is changed by checkState or by the stopped-lead handling; it decides which
   * component is marked and whether a pane is shown on it.
   */
  private val state = Property(NONE)
  /**
   * Set only by checkState, to whether the state is not NONE; it switches the polling timer on and
   * off.
   */
  private val active = Property(false)
  private var activeComponentUpdater: Timer? = null

  private val markedComponent = Property<JComponent?>(null)

  private val statePaneController: StatePaneController

  init {
    // becomes true while there are other users in the session
    val anyFollowers = Property(false)
    val lifetime = project.lifetime
    // Runs on every change to the users set, so anyFollowers turns false when the set empties,
    // which ends every subscription nested under it.
    userManager.users.advise(lifetime) {
      anyFollowers.set(userManager.users.isNotEmpty())
    }
    val userForResume = Property<RdUserModel?>(null)
    // The lambda supplies the border thickness of the current editor window's tabs, falling back
    // to JBUI.scale(1) when the tabs are missing or not JBTabsImpl.
    statePaneController = StatePaneController(userManager, state, {
      fileEditorManager.splitters.currentWindow?.tabbedPane?.tabs?.let {
        if (it is JBTabsImpl) it.borderThickness else JBUI.scale(1)
      } ?: JBUI.scale(1)
    }, userForResume)
    anyFollowers.view(lifetime) { lifetime, hasFollowers ->
      if (hasFollowers) {
        userManager.followers.advise(lifetime) { checkState() }
        // process switching between following lead and doing nothing
        val leadSLT = SequentialLifetimes(lifetime)
        // Each lead change takes the next sequential lifetime, which ends any stopped-state
        // handling left over from the previous change.
        userManager.lead.adviseWithPrev(lifetime) { prev, current ->
          val leadLt = leadSLT.next()
          val prevLead = prev.asNullable
          // For example, if lead A becomes null while A is still in users, the stopped path runs;
          // if A has left users, only checkState(true) runs.
          val leadWentOfline = current == null && prevLead != null && prevLead in userManager.users
          if (!leadWentOfline) {
            checkState(true)
            return@adviseWithPrev
          }
          val component = markedComponent.value
          if (component == null) {
            checkState(true)
            return@adviseWithPrev
          }

          // A previous lead found among the followers selects FULL_SYNC_STOPPED instead of
          // FOLLOWING_STOPPED.
          val wasInFullSync = prevLead in userManager.followers

          if (wasInFullSync) {
            state.set(FULL_SYNC_STOPPED)
          }
          else {
            state.set(FOLLOWING_STOPPED)
          }

          userForResume.set(prevLead)

          // The stopped state ends on the first of three events: this 5000 ms timer fires, the
          // component leaves the hierarchy, or the previous lead leaves the session.
          val timer = Timer(5000) {
            leadSLT.terminateCurrent()
          }
          val ancestorListener = object : AncestorListener {
            override fun ancestorAdded(event: AncestorEvent?) {}
            override fun ancestorRemoved(event: AncestorEvent?) {
              leadSLT.terminateCurrent()
            }
            override fun ancestorMoved(event: AncestorEvent?) {}
          }

          component.addAncestorListener(ancestorListener)
          // Cleanup on termination calls checkState(true), so the state is recomputed instead of
          // staying at a stopped value.
          leadLt.onTermination {
            component.removeAncestorListener(ancestorListener)
            timer.stop()
            checkState(true)
            userForResume.set(null)
          }
          statePaneController.start(component, leadLt)
          timer.start()
          // stop once the previous lead leaves the session
          userManager.users.adviseAddRemove(leadLt) { op, index, user ->
            if (op == AddRemove.Remove) {
              if (user == prevLead) {
                leadSLT.terminateCurrent()
              }
            }
          }
        }
        active.view(lifetime) { activeLifetime, isActive ->
          if (isActive) {
            // Every 200 ms this re-resolves which component should be marked while the state is
            // not NONE.
            activeComponentUpdater = Timer(200) {
              checkMarkedComponent()
              activeComponentUpdater?.start()
            }
            activeComponentUpdater?.start()
            // When active turns false, the timer is stopped and the marked component is cleared,
            // which ends the pane subscriptions below.
            activeLifetime.onTerminationIfAlive {
              activeComponentUpdater?.stop()
              activeComponentUpdater = null
              markedComponent.set(null)
            }
          }
          markedComponent.view(activeLifetime) { componentLifetime, component ->
            if (component != null)
              // The pane is shown on the component only for as long as the state stays FULL_SYNC,
              // FOLLOWING or FOLLOWED_BY.
              state.view(componentLifetime) { stateLifetime: Lifetime, stateValue: State ->
                when (stateValue) {
                  FULL_SYNC,
                  FOLLOWING,
                  FOLLOWED_BY
                    -> statePaneController.start(component, stateLifetime)
                  else -> Unit
                }
              }
          }
        }
      }
    }
  }

  private fun checkMarkedComponent() {
    // A tool window matching the state takes priority; the editor is only a fallback.
    val alignedComponent = getToolWindowComponent() ?: getEditorComponent()
    markedComponent.set(alignedComponent)
  }

  private fun getEditorComponent(): JComponent? {
    val editor = (fileEditorManager.selectedEditor as? TextEditor)?.editor
    // In FOLLOWED_BY and the stopped states, the selected editor is used. Otherwise the selected
    // editor is used only if the lead has it, else the first open text editor the lead has.
    val actualEditor = when {
      isSelectedEditorActive() -> editor
      editor == null -> null
      cwmUserFocusHost.isLeadEditor(editor) -> editor
      else -> fileEditorManager.allEditors
        .filterIsInstance<TextEditor>()
        .map { it.editor }
        .filter { cwmUserFocusHost.isLeadEditor(it) }
        .firstOrNull()
    }
    if (actualEditor == null) return null
    if (actualEditor !is EditorEx)
      return null
    // The component returned is the parent of the editor tabs that enclose the editor's scroll
    // pane.
    val underlyingTabs = ComponentUtil.getParentOfType(JBEditorTabs::class.java, actualEditor.scrollPane)
    return underlyingTabs?.parent as? JComponent
  }

  private fun isSelectedEditorActive(): Boolean {
    return when(state.value) {
      FOLLOWED_BY,
      FULL_SYNC_STOPPED,
      FOLLOWING_STOPPED -> true
      else -> false
    }
  }

  private fun getToolWindowComponent(): JComponent? {
    // Following and full sync mark the lead's active tool window. FOLLOWED_BY and the stopped
    // states mark this user's active tool window.
    val activeToolWindowId = when (state.value) {
      FULL_SYNC -> cwmUserFocusHost.leadActiveToolWindowId
      FOLLOWING -> cwmUserFocusHost.leadActiveToolWindowId
      FOLLOWED_BY -> userFocusManager.currentActiveToolWindowId
      FOLLOWING_STOPPED -> userFocusManager.currentActiveToolWindowId
      FULL_SYNC_STOPPED -> userFocusManager.currentActiveToolWindowId
      else -> null
    } ?: return null

    val toolWindow = toolWindowManager.getToolWindow(activeToolWindowId) ?: return null
    if (!toolWindow.isVisible) {
      // show the lead's hidden tool window while following
      if (state.value == FOLLOWING) {
        // A hidden tool window of the lead is shown through autoOpen, but only in FOLLOWING and
        // FULL_SYNC.
        CodeWithMeToolWindowCookie.autoOpen { toolWindow.show() }
      }
      if (state.value == FULL_SYNC) {
        CodeWithMeToolWindowCookie.autoOpen { toolWindow.show() }
      }
    }

    // The decorator wrapping the tool window is returned; a component with any other parent yields
    // null.
    return toolWindow.component.parent as? InternalDecoratorImpl
  }

  private fun checkState(clear: Boolean = false) {
    val currentState = state.value
    // Calls without clear leave a stopped state as it is, so follower changes do not cut the
    // stopped display short.
    if (!clear && (currentState == FOLLOWING_STOPPED || currentState == FULL_SYNC_STOPPED)) {
      // a stopped state is kept unless clearing is requested
      return
    }

    // For example, with two users, no lead and one follower, the result is FOLLOWED_BY and active
    // becomes true; with no users at all, it is NONE.
    val followersCount = userManager.users.size
    val lead = userManager.lead.value
    val newState =
      if (followersCount <= 0) {
        NONE
      }
      else if (lead != null) {
        if (userManager.isFullSyncWith(lead)) {
          FULL_SYNC
        }
        else {
          FOLLOWING
        }
      }
      else if (userManager.followers.isNotEmpty()) {
        FOLLOWED_BY
      }
      else {
        NONE
      }

    state.set(newState)
    active.set(state.value != NONE)
  }
}
