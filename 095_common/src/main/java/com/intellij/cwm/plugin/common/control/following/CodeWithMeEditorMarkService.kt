/*
 * Tracks the Code With Me relation between the local user and others, and passes a Swing component
 * plus a lifetime to a StatePaneController. Changes to users, lead and followers feed checkState,
 * which derives a State and sets active whenever that state is not NONE. While active, a 200 ms
 * timer re-picks the marked component, preferring a tool window decorator over the editor tab
 * area. When the lead drops to null while a component is marked, a stopped state is kept for the
 * former lead. That state ends after 5 s, on an ancestor change of the component, or when that
 * user leaves.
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
import java.awt.Component
import javax.swing.JComponent
import javax.swing.Timer
import javax.swing.event.AncestorEvent
import javax.swing.event.AncestorListener

/**
 * Service showing [StatePaneController] in proper places depending on plugin state
 */
@Service(Service.Level.PROJECT)
class CodeWithMeEditorMarkService(project: Project) {
  private val userFocusManager = UserFocusManager.getInstance(project)
  private val toolWindowManager = ToolWindowManager.getInstance(project)
  private val userManager = UserManager.getInstance(project)
  private val cwmUserFocusHost = CWMUserFocusHost.getInstance(project)
  private val fileEditorManager = FileEditorManager.getInstance(project) as FileEditorManagerImpl
  /**
   * Set by checkState, except for the two stopped states, which the lead handler sets directly.
   */
  private val state = Property(State.NONE)
  private val active = Property(false)

  // Periodically refreshes [markedComponent] while the service is active
  private var activeComponentUpdater: Timer? = null
  /**
   * Null while inactive; each non-null value gets its own lifetime from markedComponent.view
   * below.
   */
  private val markedComponent = Property<JComponent?>(null)
  private val statePaneController: StatePaneController

  init {
    // Becomes true once the user list is non-empty; all tracking below lives only while it stays
    // true.
    val usersStarted = Property(false)
    val lifetime = project.lifetime
    userManager.users.advise(lifetime) { _ ->
      usersStarted.set(!userManager.users.isEmpty())
    }
    // Holds the former lead during a stopped state and is cleared when that state ends.
    val userForResume = Property<RdUserModel?>(null)
    // Border thickness of the current editor tabs, 1px by default
    statePaneController = StatePaneController(userManager, state, {
      val tabs = fileEditorManager.splitters.currentWindow?.tabbedPane?.tabs
      if (tabs is JBTabsImpl) tabs.borderThickness else JBUI.scale(1)
    }, userForResume)
    // view ends lt when usersStarted turns false, which drops every subscription made inside.
    usersStarted.view(lifetime) { lt, started ->
      if (!started) return@view
      userManager.followers.advise(lt) {
        checkState()
      }
      // Each lead change calls next(), which ends the lifetime of the stopped state set up by the
      // previous change.
      val leadSLT = SequentialLifetimes(lt)
      userManager.lead.adviseWithPrev(lt) { pr, curr ->
        val slt = leadSLT.next()
        val prev = pr.asNullable
        // A stopped state applies only when the lead went from a user still in the list to null
        // and a component is marked; any other change recomputes the state.
        if (curr == null && prev != null && userManager.users.contains(prev)) {
          val markedComponentValue = markedComponent.value
          if (markedComponentValue != null) {
            // If the former lead is also among the followers, full sync was stopped rather than
            // plain following.
            if (userManager.followers.contains(prev)) {
              state.set(State.FULL_SYNC_STOPPED)
            } else {
              state.set(State.FOLLOWING_STOPPED)
            }
            userForResume.set(prev)
            // Ends the stopped state after 5000 ms; the termination handler also stops this timer.
            val timer = Timer(5000) {
              leadSLT.terminateCurrent()
            }
            // Adding the marked component to a hierarchy or removing it from one also ends the
            // stopped state.
            val ancestorListener = object : AncestorListener {
              override fun ancestorAdded(event: AncestorEvent?) {
                leadSLT.terminateCurrent()
              }

              override fun ancestorRemoved(event: AncestorEvent?) {
                leadSLT.terminateCurrent()
              }

              override fun ancestorMoved(event: AncestorEvent?) {
              }
            }
            markedComponentValue.addAncestorListener(ancestorListener)
            // Detaches the listener and stops the timer, then recomputes with clear=true so the
            // stopped state is replaced, and drops the resume user.
            slt.onTermination {
              markedComponentValue.removeAncestorListener(ancestorListener)
              timer.stop()
              checkState(true)
              userForResume.set(null)
            }
            statePaneController.start(markedComponentValue, slt)
            timer.start()
            // If the former lead leaves the session, there is nothing left to resume, so the
            // stopped state ends.
            userManager.users.adviseAddRemove(slt) { addRemove, _, userModel ->
              if (addRemove == AddRemove.Remove && userModel == prev) {
                leadSLT.terminateCurrent()
              }
            }
            // Skips the checkState(true) below, which would overwrite the stopped state just set.
            return@adviseWithPrev
          }
        }
        // clear=true lets a new lead or an ordinary lead loss replace any stopped state.
        checkState(true)
      }

      active.view(lt) { activeLT, activeValue ->
        if (activeValue) {
          // Every 200 ms this re-picks the marked component from the current state.
          activeComponentUpdater = Timer(200) {
            checkMarkedComponent()
            activeComponentUpdater?.start()
          }
          activeComponentUpdater?.start()
          // On deactivation the timer stops and markedComponent is reset to null, which ends the
          // lifetimes scoped to the component.
          activeLT.onTerminationIfAlive {
            activeComponentUpdater?.stop()
            activeComponentUpdater = null
            markedComponent.set(null)
          }
        }
        // Runs for both active values; while inactive, markedComponent stays null, so nothing
        // starts.
        markedComponent.view(activeLT) changed@{ componentLT, component ->
          component ?: return@changed
          // A new component or state ends the previous slt, so the pane restarts for each pair;
          // NONE and the stopped states start nothing here, because the lead handler starts the
          // pane for stopped states.
          state.view(componentLT) { slt, currentState ->
            when (currentState) {
              State.FULL_SYNC, State.FOLLOWING, State.FOLLOWED_BY -> {
                statePaneController.start(component, slt)
              }
              else -> {}
            }
          }
        }
      }
    }
  }

  private fun checkMarkedComponent() {
    // A tool window decorator wins over the editor area when both resolve.
    val component = getToolWindowComponent() ?: getEditorComponent()
    markedComponent.set(component)
  }

  private fun getEditorComponent(): JComponent? {
    val baseOfEditor = fileEditorManager.selectedEditor
    val component = if (baseOfEditor is TextEditor) baseOfEditor.editor else null
    // In FOLLOWED_BY and the stopped states the local selection is used. Otherwise the selected
    // editor counts only if it is the lead's; failing that, the first open text editor that is the
    // lead's is used. With no selected text editor the result is null.
    val editor = if (isSelectedEditorActive()) component else {
      when {
        component != null -> {
          when {
            cwmUserFocusHost.isLeadEditor(component) -> {
              component
            }
            else -> fileEditorManager.allEditors.filterIsInstance<TextEditor>()
              .map { it.editor }
              .filter { cwmUserFocusHost.isLeadEditor(it) }
              .firstOrNull()
          }
        }
        else -> null
      }
    } ?: return null
    if (editor !is EditorEx) return null
    // Returns the container of the JBEditorTabs around the editor's scroll pane, or null when
    // there is no such tabs component.
    return (ComponentUtil.getParentOfType(JBEditorTabs::class.java, editor.scrollPane as Component?) as JBEditorTabs?)?.parent as? JComponent
  }

  private fun isSelectedEditorActive(): Boolean {
    return when(state.value) {
      State.FOLLOWED_BY, State.FOLLOWING_STOPPED, State.FULL_SYNC_STOPPED -> true
      else -> false
    }
  }

  private fun getToolWindowComponent(): JComponent? {
    return when (state.value) {
      // Following states mark the lead's active tool window, and the other states mark the local
      // user's.
      State.FULL_SYNC, State.FOLLOWING -> cwmUserFocusHost.getLeadActiveToolWindowId()
      State.FOLLOWED_BY, State.FOLLOWING_STOPPED, State.FULL_SYNC_STOPPED -> {
        userFocusManager.getCurrentActiveToolWindowId()
      }
      else -> null
    }?.let { id ->
      toolWindowManager.getToolWindow(id)?.run {
        // Hidden tool windows are shown only while following or in full sync.
        if (!isVisible) {
          if (state.value == State.FOLLOWING) {
            CodeWithMeToolWindowCookie.autoOpen {
              show()
            }
          }
          if (state.value == State.FULL_SYNC)
            CodeWithMeToolWindowCookie.autoOpen {
              show()
            }
        }
        // The parent counts only if it is an InternalDecoratorImpl; any other parent gives null.
        component.parent
      }
    } as? InternalDecoratorImpl
  }

  private fun checkState(clear: Boolean = false) {
    // Stopped states are kept unless explicitly cleared
    if ((state.value == State.FOLLOWING_STOPPED || state.value == State.FULL_SYNC_STOPPED) && !clear)
      return
    // Example: with users present, a null lead and one follower, the state is FOLLOWED_BY; with a
    // lead set and isFullSyncWith false, it is FOLLOWING.
    if (userManager.users.size <= 0) state.set(State.NONE)
    else {
      val lead = userManager.lead.value
      if (lead != null) {
        if (userManager.isFullSyncWith(lead)) state.set(State.FULL_SYNC)
        else state.set(State.FOLLOWING)
      }
      else {
        if (userManager.followers.isEmpty()) state.set(State.NONE)
        else state.set(State.FOLLOWED_BY)
      }
    }
    // Turning active on or off starts or stops the periodic component refresh in the init block.
    active.set(state.value != State.NONE)
  }

  companion object {
    fun getInstance(project: Project): CodeWithMeEditorMarkService = project.service()
  }
}
