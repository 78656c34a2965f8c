/*
 * Marks the screen component that shows the current follow relationship in a shared session and
 * shows a state pane on it. checkState derives a State from the users, the lead and the followers
 * in UserManager, and sets active whenever that State is not NONE. While active, a 200 ms timer
 * keeps markedComponent pointed at the relevant tool window or editor area. The pane is shown on
 * it in the FULL_SYNC, FOLLOWING and FOLLOWED_BY states. When the lead changes from a user to
 * none, a stopped state keeps the pane up until five seconds pass, the component leaves its
 * hierarchy, that user leaves, or the lead changes again.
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

/**
 * One instance per project; every subscription hangs off the project lifetime.
 */
@Service(Service.Level.PROJECT)
internal class CodeWithMeEditorMarkService(project: Project) {
  private val userFocusManager = UserFocusManager.getInstance(project)
  private val toolWindowManager = ToolWindowManager.getInstance(project)
  private val userManager = UserManager.getInstance(project)
  private val cwmUserFocusHost = CWMUserFocusHost.getInstance(project)
  /**
   * The cast gives access to the splitters used for the pane's border thickness.
   */
  private val fileEditorManager = FileEditorManager.getInstance(project) as FileEditorManagerImpl
  /**
   * The two STOPPED values persist through checkState() and leave only through checkState(true).
   */
  private val state = Property(State.NONE)
  private val active = Property(false)
  private var activeComponentUpdater: Timer? = null
  /**
   * Null whenever active is false; otherwise refreshed on every timer tick.
   */
  private val markedComponent = Property<JComponent?>(null)

  private val statePaneController: StatePaneController

  init {
    // Nothing listens to followers or lead until at least one user exists, and those listeners end
    // when the last user leaves.
    val started = Property(false)
    val lifetime = project.lifetime
    userManager.users.advise(lifetime) {
      started.set(!userManager.users.isEmpty())
    }
    val userForResume = Property<RdUserModel?>(null)
    // Border thickness comes from the current editor window's tabs, or 1 scaled pixel when that is
    // not a JBTabsImpl.
    statePaneController = StatePaneController(userManager, state, { (fileEditorManager.splitters.currentWindow?.tabbedPane?.tabs as? JBTabsImpl)?.borderThickness ?: JBUI.scale(1) }, userForResume)

    started.view(lifetime) { lt, value ->
      if (!value)
        return@view

      userManager.followers.advise(lt) {
        checkState()
      }

      // Each lead change takes next(), which ends the previous nested lifetime, so a pending stop
      // sequence is torn down by any further change.
      val leadSLT = SequentialLifetimes(lt)
      userManager.lead.adviseWithPrev(lt) { prev, new ->
        val definition = leadSLT.next()

        val stopFollowingUser = prev.asNullable
        // Only a change from some user to no lead starts the stop sequence; A→B or none→A just
        // recomputes, and clear=true also leaves any STOPPED state.
        if (new != null || stopFollowingUser == null) {
          checkState(true)
          return@adviseWithPrev
        }

        if (!userManager.users.contains(stopFollowingUser)) {
          checkState(true)
          return@adviseWithPrev
        }

        val component = markedComponent.value
        if (component == null) {
          checkState(true)
          return@adviseWithPrev
        }

        // A stopped lead who was also following us means full sync ended.
        val wasFollower = userManager.followers.contains(stopFollowingUser)
        if (wasFollower)
          state.set(State.FULL_SYNC_STOPPED)
        else
          state.set(State.FOLLOWING_STOPPED)

        userForResume.set(stopFollowingUser)

        // On the first tick it ends the definition, whose termination stops this timer, so the
        // sequence lasts at most five seconds.
        val timer = Timer(5000) { leadSLT.terminateCurrent() }
        val ancestorListener = object : AncestorListener {
          override fun ancestorAdded(event: AncestorEvent?) {}

          override fun ancestorRemoved(event: AncestorEvent?) {
            leadSLT.terminateCurrent()
          }

          override fun ancestorMoved(event: AncestorEvent?) {}
        }
        component.addAncestorListener(ancestorListener)

        // Resets the state out of STOPPED and drops the resume candidate once the sequence ends
        // for any reason.
        definition.onTermination {
          component.removeAncestorListener(ancestorListener)
          timer.stop()
          checkState(true)
          userForResume.set(null)
        }

        // Shown directly, since the markedComponent view below starts the pane only for
        // non-stopped states.
        statePaneController.start(component, definition)
        timer.start()

        // Ends the sequence early if the user who was followed leaves the session.
        userManager.users.adviseAddRemove(definition) { addRemove, _, value ->
          if (addRemove == AddRemove.Remove && value == stopFollowingUser) {
            leadSLT.terminateCurrent()
          }
        }
      }

      active.view(lt) { activeLT, value ->
        if (value) {
          // Each tick refreshes the marked component and restarts the timer.
          activeComponentUpdater = Timer(200) {
            checkMarkedComponent()
            activeComponentUpdater?.start()
          }
          activeComponentUpdater?.start()
          // Clearing the component ends the nested views below, which removes the pane.
          activeLT.onTerminationIfAlive {
            activeComponentUpdater?.stop()
            activeComponentUpdater = null
            markedComponent.set(null)
          }
        }

        // The pane lives on the nested lifetime, so changing either the component or the state
        // ends the old pane before a new one starts.
        markedComponent.view(activeLT) { compLT, comp ->
          if (comp == null) return@view
          state.view(compLT) { lt, state ->
            when (state) {
              State.FULL_SYNC,
              State.FOLLOWING,
              State.FOLLOWED_BY -> statePaneController.start(comp, lt)
              else -> {}
            }
          }
        }
      }
    }
  }

  private fun checkMarkedComponent() {
    // An active tool window takes precedence over the editor.
    markedComponent.set(getToolWindowComponent() ?: getEditorComponent())
  }

  /**
   * Returns the parent of the JBEditorTabs around the chosen editor's scroll pane; anything that
   * is not an EditorEx, null included, yields null.
   */
  private fun getEditorComponent(): JComponent? {
    val selectedEditor = (fileEditorManager.selectedEditor as? TextEditor)?.editor
    // Unless the selected editor is the active one, fall back to an editor the lead is in
    val activeEditor =
      if (isSelectedEditorActive()) selectedEditor
      else selectedEditor?.let { editor ->
        if (cwmUserFocusHost.isLeadEditor(editor)) editor
        else fileEditorManager.allEditors
          .filterIsInstance<TextEditor>()
          .map { it.editor }
          .filter { cwmUserFocusHost.isLeadEditor(it) }
          .firstOrNull()
      }

    if (activeEditor !is EditorEx) return null
    return ComponentUtil.getParentOfType(JBEditorTabs::class.java, activeEditor.scrollPane)?.parent as? JComponent
  }

  /**
   * True in the states where the local user leads or a follow just stopped, so the local selection
   * is what gets marked.
   */
  private fun isSelectedEditorActive() =
    state.value == State.FOLLOWED_BY || state.value == State.FOLLOWING_STOPPED || state.value == State.FULL_SYNC_STOPPED

  private fun getToolWindowComponent(): JComponent? {
    // While following, the lead's active tool window is marked; otherwise the local one is.
    val activeToolWindowId = when (state.value) {
      State.FULL_SYNC, State.FOLLOWING -> cwmUserFocusHost.leadActiveToolWindowId
      State.FOLLOWED_BY, State.FOLLOWING_STOPPED, State.FULL_SYNC_STOPPED -> userFocusManager.currentActiveToolWindowId
      else -> null
    } ?: return null

    val activeToolWindow = toolWindowManager.getToolWindow(activeToolWindowId) ?: return null
    // A tool window the lead uses but that is hidden here is opened while following.
    if (!activeToolWindow.isVisible &&
        (state.value == State.FOLLOWING || state.value == State.FULL_SYNC)) {
      CodeWithMeToolWindowCookie.autoOpen { activeToolWindow.show() }
    }
    // Null unless the tool window sits directly in an InternalDecoratorImpl.
    return activeToolWindow.component.parent as? InternalDecoratorImpl
  }

  /**
   * Example: users present, no lead, one follower gives FOLLOWED_BY; with clear=false, as on
   * follower changes, a STOPPED state is left as it is.
   */
  private fun checkState(clear: Boolean = false) {
    val currentState = state.value
    if (!clear && (currentState == State.FOLLOWING_STOPPED || currentState == State.FULL_SYNC_STOPPED))
      return

    when {
      userManager.users.size <= 0 -> state.set(State.NONE)
      else -> {
        val lead = userManager.lead.value
        val newState = when {
          lead != null -> when {
            userManager.isFullSyncWith(lead) -> State.FULL_SYNC
            else -> State.FOLLOWING
          }
          userManager.followers.isEmpty() -> State.NONE
          else -> State.FOLLOWED_BY
        }
        state.set(newState)
      }
    }
    // Switching active starts or stops the polling and marking above.
    active.set(state.value != State.NONE)
  }

  companion object {
    fun getInstance(project: Project): CodeWithMeEditorMarkService = project.service()
  }
}
