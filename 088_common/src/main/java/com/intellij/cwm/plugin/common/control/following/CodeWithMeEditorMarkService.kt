/*
 * Works out whether this project's user is following, fully synced with, or followed by another
 * user, and draws a state pane on the matching component. Changes to users, followers and the lead
 * all go through checkState, which derives the state. Any state other than NONE starts a 200 ms
 * poll that picks the component to mark, preferring a tool window over the editor tabs.
 * StatePaneController runs on that component until the component or the state changes. When the
 * lead stops leading, a stopped state is shown for up to five seconds, and then checkState(true)
 * clears it.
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
import com.intellij.ui.tabs.JBTabs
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
class CodeWithMeEditorMarkService(project: Project) {
  companion object {
    fun getInstance(project: Project): CodeWithMeEditorMarkService = project.service()
  }

  private val userFocusManager = UserFocusManager.getInstance(project)
  private val toolWindowManager = ToolWindowManager.getInstance(project)
  private val userManager = UserManager.getInstance(project)
  private val cwmUserFocusHost = CWMUserFocusHost.getInstance(project)
  private val fileEditorManager = FileEditorManager.getInstance(project) as FileEditorManagerImpl

  /**
   * Only checkState derives this, except for the two stopped values, which the lead handler sets
   * directly.
   */
  private val state = Property(State.NONE)
  private val active = Property(false)
  private var activeComponentUpdater: Timer? = null
  /**
   * Stays null while the poll is off. Changing it ends the pane session tied to the previous
   * component.
   */
  private val markedComponent = Property<JComponent?>(null)
  private val statePaneController: StatePaneController

  init {
    // Becomes true when the user set is non-empty and false when it empties, so the subscriptions
    // below are torn down and rebuilt on each change.
    val started = Property(false)
    val lifetime: Lifetime = project.lifetime
    userManager.users.advise(lifetime, {
      started.set(!userManager.users.isEmpty())
    })

    val userForResume = Property<RdUserModel?>(null)
    // Gives the controller the border thickness of the current editor window's tabs, or one scaled
    // pixel when there are no tabs or they are not JBTabsImpl.
    statePaneController = StatePaneController(userManager, state, {
      val tabs: JBTabs? = fileEditorManager.splitters.currentWindow?.tabbedPane?.tabs
      when (tabs) {
        !is JBTabsImpl -> JBUI.scale(1)
        else -> tabs.borderThickness
      }
    }, userForResume)

    started.view(lifetime) { lt, started ->
      if (!started) return@view // do not start until there are users

      // Calls checkState without clear, so a change in followers cannot override a stopped state.
      userManager.followers.advise(lt, {
        checkState()
      })

      // Each lead change takes the next lifetime, which ends the previous one and any stopped
      // display still running.
      val lifetimes = SequentialLifetimes(lt)
      userManager.lead.adviseWithPrev(lt, { prev, curr ->
        val definition = lifetimes.next()
        val prevUser = prev.asNullable

        // the lead is gone but the user is still here: show the stopped state until the timeout or until the user leaves
        if (curr == null && prevUser != null) {
          // A stopped state is shown only if the former lead is still connected and a component is
          // marked; otherwise control falls through to checkState(true).
          val component = if (userManager.users.contains(prevUser)) markedComponent.value else null
          if (component != null) {
            // Example: if user A stops leading while A is among the followers, the state becomes
            // FULL_SYNC_STOPPED; otherwise it becomes FOLLOWING_STOPPED.
            if (userManager.followers.contains(prevUser)) {
              state.set(State.FULL_SYNC_STOPPED)
            }
            else {
              state.set(State.FOLLOWING_STOPPED)
            }
            userForResume.set(prevUser)
            // The display ends when five seconds pass, when the component leaves the Swing
            // hierarchy, or when the former lead disconnects.
            val timer = Timer(5000) { _ -> lifetimes.terminateCurrent() }
            val ancestorListener = object : AncestorListener {
              override fun ancestorAdded(event: AncestorEvent) {}

              override fun ancestorRemoved(event: AncestorEvent) {
                lifetimes.terminateCurrent()
              }

              override fun ancestorMoved(event: AncestorEvent) {}
            }
            component.addAncestorListener(ancestorListener)
            // Runs once, however the display ends, including when the next lead change replaces
            // it.
            definition.onTermination {
              component.removeAncestorListener(ancestorListener)
              timer.stop()
              checkState(true)
              userForResume.set(null)
            }
            // Started here directly because the state view below starts the pane only for
            // FULL_SYNC, FOLLOWING and FOLLOWED_BY.
            statePaneController.start(component, definition)
            timer.start()
            userManager.users.adviseAddRemove(definition) { addRemove, _, user ->
              if (addRemove == AddRemove.Remove && user == prevUser) {
                lifetimes.terminateCurrent()
              }
            }
            return@adviseWithPrev
          }
        }

        checkState(true)
      })

      // While active, a 200 ms timer re-picks the marked component. Going inactive stops the timer
      // and clears the component.
      active.view(lt) { activeLT, active ->
        if (active) {
          activeComponentUpdater = Timer(200) { _ ->
            checkMarkedComponent()
            activeComponentUpdater?.start()
          }.also { it.start() }
          activeLT.onTerminationIfAlive {
            activeComponentUpdater?.stop()
            activeComponentUpdater = null
            markedComponent.set(null)
          }
        }
        // Each new component or state change ends the previous pane lifetime, so this view keeps
        // at most one pane session open.
        markedComponent.view(activeLT) { compLT, comp ->
          if (comp != null) {
            state.view(compLT) { slt, st ->
              when (st) {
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
    markedComponent.set(getToolWindowComponent() ?: getEditorComponent())
  }

  /**
   * Returns the parent of the JBEditorTabs holding the chosen text editor, or null if no editor
   * qualifies.
   */
  private fun getEditorComponent(): JComponent? {
    val selectedEditor = (fileEditorManager.selectedEditor as? TextEditor)?.editor
    // When others follow this user, or after a lead has stopped, the user's own selected editor is
    // marked; otherwise the lead's editor is looked up.
    val textEditor = if (isSelectedEditorActive()) {
      selectedEditor
    }
    else {
      // With nothing selected, the search is skipped. Otherwise it uses the selected editor if it
      // is the lead's, or else the first open text editor that is.
      selectedEditor?.let { editor ->
        if (cwmUserFocusHost.isLeadEditor(editor)) editor
        else fileEditorManager.allEditors.filterIsInstance<TextEditor>()
          .map { it.editor }
          .filter { cwmUserFocusHost.isLeadEditor(it) }
          .firstOrNull()
      }
    }
    val scroll = (textEditor as? EditorEx)
    val tabsParent = scroll?.scrollPane?.let {
      ComponentUtil.getParentOfType(JBEditorTabs::class.java, it) } ?: return null
    return (tabsParent as? JBEditorTabs)?.parent as? JComponent
  }

  private fun isSelectedEditorActive(): Boolean{
    return state.value == State.FOLLOWED_BY || state.value == State.FOLLOWING_STOPPED || state.value == State.FULL_SYNC_STOPPED
  }

  private fun getToolWindowComponent(): JComponent? {
    // Uses the lead's active tool window while following or in full sync, and this user's own
    // active tool window in FOLLOWED_BY or the stopped states.
    val id = when (state.value) {
      State.FULL_SYNC, State.FOLLOWING -> cwmUserFocusHost.getLeadActiveToolWindowId()
      State.FOLLOWED_BY, State.FOLLOWING_STOPPED, State.FULL_SYNC_STOPPED -> userFocusManager.getCurrentActiveToolWindowId()
      else -> null
    } ?: return null
    val toolWindow = toolWindowManager.getToolWindow(id) ?: return null
    // While following or in full sync, a hidden tool window is opened through
    // CodeWithMeToolWindowCookie.autoOpen so it can be marked.
    if (!toolWindow.isVisible) {
      if (state.value == State.FOLLOWING) {
        CodeWithMeToolWindowCookie.autoOpen {
          toolWindow.show()
        }
      }
      if (state.value == State.FULL_SYNC) {
        CodeWithMeToolWindowCookie.autoOpen {
          toolWindow.show()
        }
      }
    }
    // Accepts only an InternalDecoratorImpl parent; anything else returns null, and
    // checkMarkedComponent then falls back to the editor.
    return toolWindow.component.parent.let { if (it is InternalDecoratorImpl) it else null }
  }

  private fun checkState(clear: Boolean = false) {
    // Stopped states survive ordinary rechecks and are replaced only when clear is true.
    if (state.value == State.FOLLOWING_STOPPED || state.value == State.FULL_SYNC_STOPPED) {
      if (!clear) return
    }
    // Example: with users connected, no lead and one follower, the state is FOLLOWED_BY. With a
    // lead in full sync, it is FULL_SYNC.
    val newState = when {
      userManager.users.size <= 0 -> State.NONE
      else -> userManager.lead.value?.let {
        if (userManager.isFullSyncWith(it)) State.FULL_SYNC else State.FOLLOWING
      } ?: if (userManager.followers.isEmpty()) State.NONE else State.FOLLOWED_BY
    }
    state.set(newState)
    active.set(state.value != State.NONE)
  }
}
