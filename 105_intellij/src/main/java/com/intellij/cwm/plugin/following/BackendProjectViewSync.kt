/*
 * Mirrors project view tree selection between a lead session and its followers. Two paths run in
 * parallel. First, for each follow relation whose lead is local, the service listens to the
 * follower session's pane trees and forwards every selection change to the matching pane binding.
 * When the lead is focused in the Project tool window, it also pushes the current selection once,
 * with focus. Second, `CwmFollowingProjectViewListener` reacts to a binding's model selection
 * changes and selects the same node for each follower. Both paths turn a node into a path-matching
 * `TreeVisitor` through `createVisitorByTreeNodeValue`, and every subscription lives only as long
 * as its following lifetime.
 */
package com.intellij.cwm.plugin.following

import com.intellij.ide.projectView.ProjectView
import com.intellij.ide.projectView.impl.AbstractProjectViewPane
import com.intellij.ide.projectView.impl.ProjectViewListener
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.client.session
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.tree.TreePathUtil
import com.intellij.ui.tree.TreeVisitor
import com.intellij.util.application
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.ui.tree.TreeUtil
import com.jetbrains.codeWithMe.model.RdToolWindowFocusLocation
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rdserver.projectView.BackendProjectViewBindingListener
import com.jetbrains.rdserver.projectView.BackendProjectViewHost
import com.jetbrains.rdserver.projectView.BackendProjectViewPaneBinding
import com.jetbrains.rdserver.ui.BackendUserFocusHost
import javax.swing.tree.TreePath
import javax.swing.event.TreeSelectionListener

class BackendProjectViewSync(project: Project) : LifetimedService() {
    /**
     * Compared against the lead's focused tool window id to decide whether the initial selection
     * is pushed with focus.
     */
    private val PROJECT_TOOLWINDOW_ID = "Project"

    init {
        // Connecting with `this` ties the application-wide listener subscription to the service's
        // disposal.
        application.messageBus.connect(this)
            .subscribe(BackendProjectViewBindingListener.TOPIC, CwmFollowingProjectViewListener())

        val followManager = FollowMeManager.getInstance(project)
        // The callback runs once per follower entry, and `followingLifetime` ends when that follow
        // relation ends; followers of a non-local lead get none of the setup below.
        followManager.followers.view(serviceLifetime) { followingLifetime, followerId, leadId ->
            val leadSession = project.session(leadId)
            if (!leadSession.isLocal) return@view

            val followerSession = project.session(followerId)
            val followerBackendProjectViewHost = BackendProjectViewHost.getInstance(followerSession)

            followerBackendProjectViewHost.paneBindings.forEach { binding ->
                val currentPaneProperty = Property(binding.provider.projectViewPane)

                // A nested disposable drops this bus connection as soon as following stops.
                followerSession.project.messageBus.connect(followingLifetime.createNestedDisposable())
                    .subscribe(ProjectViewListener.TOPIC, object : ProjectViewListener {
                        override fun paneShown(current: AbstractProjectViewPane, previous: AbstractProjectViewPane?) {
                            currentPaneProperty.set(current)
                        }
                    })

                // The view re-runs on each pane switch, and `lt` ends before the next run, so the
                // selection listener is removed from the old pane's tree before one is attached to
                // the new tree; a pane without a tree gets no listener.
                currentPaneProperty.view(followingLifetime) { lt, currentPane ->
                    currentPane.tree?.apply {
                        val listener = TreeSelectionListener { e ->
                            changeClientSelection(binding, e.newLeadSelectionPath, false)
                        }
                        selectionModel.addTreeSelectionListener(listener)

                        lt.onTermination { selectionModel.removeTreeSelectionListener(listener) }
                    }
                }
            }

            val leadFocus = BackendUserFocusHost.getCurrentFocus(leadSession)
            // The safe cast yields null for any focus that is not a tool window, so the condition
            // is then false.
            if ((leadFocus as? RdToolWindowFocusLocation)?.toolWindowId == PROJECT_TOOLWINDOW_ID) {
                BackendProjectViewHost.getInstance(followerSession).paneBindings.forEach { }

                // Initial sync: each follower binding receives its pane's current selection with
                // `requestFocus` set to true.
                BackendProjectViewHost.getInstance(followerSession).paneBindings.forEach { projectViewBinding ->
                    changeClientSelection(
                        projectViewBinding,
                        projectViewBinding.provider.projectViewPane.selectedPath,
                        true
                    )
                }
            }
        }
    }

    private fun changeClientSelection(clientsBinding: BackendProjectViewPaneBinding, path: TreePath?, requestFocus: Boolean) {
        // Returns silently when there is no path or its last component does not resolve to an
        // `AbstractTreeNode`.
        val value = path?.lastPathComponent?.let { TreeUtil.getAbstractTreeNode(it) } ?: return

        val visitor = createVisitorByTreeNodeValue(value)
        clientsBinding.select(visitor, requestFocus)
    }


    class CwmFollowingProjectViewListener : BackendProjectViewBindingListener {

        override fun onModelSelectionChanged(binding: BackendProjectViewPaneBinding, node: AbstractTreeNode<*>) {
            // Must be called on the event dispatch thread, because tool windows and trees are
            // touched below.
            ThreadingAssertions.assertEventDispatchThread()
            val leadSession = binding.session

            val followers = ClientFollowMeManager.getInstance(leadSession).followerSessions
            // Returns before building a visitor when nobody follows this session.
            if (followers.isEmpty()) {
                return
            }

            val pane = binding.provider.projectViewPane
            // One visitor is built and reused for every follower.
            val visitor = createVisitorByTreeNodeValue(node)
            for (follower in followers) {
                if (follower.isLocal) {
                    // A local follower shares the IDE UI, so the lead project's Project tool
                    // window is used; if it is absent, this follower is skipped.
                    val projectViewToolWindow = ToolWindowManager.getInstance(leadSession.project)
                        .getToolWindow("Project")
                        ?: continue

                    projectViewToolWindow.show {
                        val projectView = ProjectView.getInstance(binding.session.project)
                        // After the window is shown, it switches to the same pane and sub-pane,
                        // and selects only once that switch has been processed.
                        projectView.changeViewCB(pane.id, pane.subId).doWhenProcessed {
                            projectView.currentProjectViewPane?.tree?.let { TreeUtil.promiseSelect(it, visitor) }
                        }
                    }
                } else {
                    // A remote follower receives the node through its own project view host,
                    // without focus.
                    BackendProjectViewHost.getInstance(follower).selectNode(pane.id, visitor, false)
                }
            }
        }
    }


    companion object {
        private fun createVisitorByTreeNodeValue(node: AbstractTreeNode<*>): TreeVisitor {
            thisLogger().run {
                if (isTraceEnabled) {
                    trace("Creating visitor for node '${node.name}'...")
                }
            }

            // Walks parent links from the node up to the root. For example, a file `Foo.kt` under
            // `src` under the project root gives the path root → src → Foo.kt.
            val path = TreePathUtil.pathToCustomNode(node) { n -> n.parent }

            // The visitor matches tree rows by converting each row's value back to its
            // `AbstractTreeNode` and comparing it along that path.
            return TreeVisitor.ByTreePath(path, TreeUtil::getAbstractTreeNode)
        }
    }
}
