/*
 * Overlays a state badge on a component, and while following or in full sync a coloured frame
 * around it, by placing Swing components on the component's root layered pane. start finds that
 * layer and then reacts to each state change. On entry it picks the matching pane and adds it,
 * plus four border strips coloured for the lead user. It keeps the pane's content and position
 * current from the lead, followers or resume-user properties, and removes everything when that
 * state's lifetime ends. A BoundsListener recomputes positions whenever the component is resized,
 * and the panes' click callbacks go back to UserManager to start or stop following.
 */
package com.intellij.cwm.plugin.common.control.following

import com.intellij.cwm.plugin.common.control.getBackgroundColor
import com.intellij.cwm.plugin.common.toolbar.startFullSync
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.rd.fill2DRect
import com.intellij.ui.awt.RelativeRectangle
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property

import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

import javax.swing.JComponent
import javax.swing.JLayeredPane

/**
 * userForResume supplies the user shown on the two stopped panes and is watched only while one of
 * them is displayed.
 */
internal class StatePaneController(
        val userManager: UserManager,
        val state: IProperty<State>,
        val getTabThickness: () -> Int,
        private val userForResume: IProperty<RdUserModel?>
) {
    private val statePane = Property<StatePane?>(null)
    private val layeredPane = Property<JLayeredPane?>(null)

    /**
     * The clicked user is followed again only if it is still among the current users, so a user
     * who has left in the meantime is ignored.
     */
    private val followingStoppedPane = FollowingStoppedPane {
        if (it in userManager.users) {
            userManager.startFollowing(it)
        }
    }

    /**
     * Same check as for resuming following, but it restarts full sync instead.
     */
    private val fullSyncStoppedPane = FullSyncStoppedPane {
        if (it in userManager.users) {
            userManager.startFullSync(it)
        }
    }

    /**
     * Both active panes, following and full sync, stop whatever mode is running through the same
     * call.
     */
    private val followingPane = FollowingPane {
        userManager.stopFollowingOrSync()
    }

    /**
     * Four thin strips that together frame the component; they are created once and re-added to
     * the layer each time a following or full-sync state is entered.
     */
    private val top = createBorderLine()
    private val bottom = createBorderLine()
    private val left = createBorderLine()
    private val right = createBorderLine()

    fun start(component: JComponent, lifetime: Lifetime) {
        val oldLayer = layeredPane.value
        // Null while the component is not inside a root pane; the layer view below then installs
        // nothing until a non-null layered pane arrives.
        val newLayer = UIUtil.getRootPane(component)?.layeredPane
        if (oldLayer != newLayer) {
            layeredPane.value = newLayer
        }
        state.view(lifetime) { _, st ->
            statePane.value = when (st) {
                State.FOLLOWING_STOPPED -> followingStoppedPane
                State.FULL_SYNC_STOPPED -> fullSyncStoppedPane
                State.FULL_SYNC -> fullSyncPane
                State.FOLLOWING -> followingPane
                State.FOLLOWED_BY -> followedByPane
                else -> null
            }
        }

        // Whenever the layer or the state changes, the previous state lifetime ends first,
        // removing the old pane, borders and listener before the new ones are installed.
        layeredPane.view(lifetime) { _, layer ->
            if (layer == null) return@view

            state.view(lifetime) { stateLt, state ->
                val pane = when (state) {
                    State.FOLLOWING_STOPPED -> followingStoppedPane
                    State.FULL_SYNC_STOPPED -> fullSyncStoppedPane
                    State.FULL_SYNC -> fullSyncPane
                    State.FOLLOWING -> followingPane
                    State.FOLLOWED_BY -> followedByPane
                    else -> null
                } ?: return@view

                val view = pane.view

                // One listener per state lifetime, so the termination action can remove exactly
                // the instance that was added.
                val boundsListener = BoundsListener(this, component, layer, view)

                stateLt.bracket(
                        opening = {
                            // layers of the layered pane used for the border lines and the state view
                            var index = 12
                            when (state) {
                                State.FOLLOWING, State.FULL_SYNC -> {
                                    // The view fires at once with the current lead and again on
                                    // each change; lt ends on every change, so the strips are
                                    // removed before being recoloured and re-added.
                                    userManager.lead.view(stateLt) { lt, user ->
                                        if (user != null) {
                                            top.background = getBackgroundColor(user)
                                            bottom.background = getBackgroundColor(user)
                                            left.background = getBackgroundColor(user)
                                            right.background = getBackgroundColor(user)
                                            // Starting from 12 with a lead already set, top and
                                            // bottom both land on layer 12, left on 13 and right
                                            // on 14, and the state view afterwards goes on 15;
                                            // without a lead, or in other states, the view goes on
                                            // 12.
                                            layer.add(top, Integer(index))
                                            layer.add(bottom, Integer(index++))
                                            layer.add(left, Integer(index++))
                                            layer.add(right, Integer(index++))
                                            // Positioned here as well as on resize, because the
                                            // resize listener is attached only at the end of
                                            // opening.
                                            updateBorderBounds(component, layer)
                                            lt.onTermination {
                                                layer.remove(top)
                                                layer.remove(bottom)
                                                layer.remove(left)
                                                layer.remove(right)
                                            }
                                        }
                                    }
                                }
                                else -> {
                                }
                            }
                            layer.add(view, Integer(index++))
                            when (pane) {
                                is FollowingPane -> {
                                    // advise runs with the current value and on every change;
                                    // bounds are recomputed because new content can change the
                                    // preferred size used for placement.
                                    userManager.lead.advise(stateLt) {
                                        pane.user = userManager.lead.value
                                        updatePaneBounds(component, layer, view)
                                    }
                                }
                                is FollowedByPane -> {
                                    userManager.followers.advise(stateLt) {
                                        pane.followers = userManager.followers
                                        updatePaneBounds(component, layer, view)
                                    }
                                }
                                is FollowingStoppedPane -> {
                                    userForResume.advise(stateLt) {
                                        pane.user = it
                                        updatePaneBounds(component, layer, view)
                                    }
                                }
                                is FullSyncStoppedPane -> {
                                    userForResume.advise(stateLt) {
                                        pane.user = it
                                        updatePaneBounds(component, layer, view)
                                    }
                                }
                            }
                            component.addComponentListener(boundsListener)
                        },
                        terminationAction = {
                            component.removeComponentListener(boundsListener)
                            layer.remove(view)
                            layer.repaint()
                        }
                )
            }
        }
    }

    /**
     * Declared after start but still initialized during construction, so it exists before start
     * can run.
     */
    private val fullSyncPane = FullSyncPane {
        userManager.stopFollowingOrSync()
    }
    private val followedByPane = FollowedByPane()

    private fun getBounds(component: JComponent, layer: JLayeredPane): Rectangle {
        val relativeRectangle = RelativeRectangle(component).getRectangleOn(layer)
        // Example: a component of 800x600 at (10,20) with a thickness of 3 yields (10,20,797,597),
        // leaving room for the right and bottom strips inside the original area.
        relativeRectangle.width -= borderThickness
        relativeRectangle.height -= borderThickness
        return relativeRectangle
    }

    internal fun updatePaneBounds(component: JComponent, layer: JLayeredPane, view: JComponent) {
        val bounds = getBounds(component, layer)
        val size = view.preferredSize
        // With bounds (10,20,797,597), thickness 3 and a preferred size of 200x40, maxX is 807 and
        // maxY is 617, giving x 610 and y 580, so the view's bottom-right corner meets the
        // component's bottom-right corner at (810,620).
        view.bounds = Rectangle(
                (bounds.maxX - size.width + borderThickness).toInt(),
                (bounds.maxY - size.height + borderThickness).toInt(),
                size.width,
                size.height)
    }

    internal fun updateBorderBounds(component: JComponent, layer: JLayeredPane) {
        val relativeRectangle = getBounds(component, layer)
        // With bounds (10,20,797,597) and thickness 3: top is (10,20,797,3), bottom
        // (10,617,797,3), left (10,20,3,597) and right (807,20,3,597).
        top.setBounds(relativeRectangle.x, relativeRectangle.y, relativeRectangle.width, borderThickness)
        bottom.setBounds(relativeRectangle.x, relativeRectangle.y + relativeRectangle.height, relativeRectangle.width, borderThickness)
        left.setBounds(relativeRectangle.x, relativeRectangle.y, borderThickness, relativeRectangle.height)
        right.setBounds(relativeRectangle.x + relativeRectangle.width, relativeRectangle.y, borderThickness, relativeRectangle.height)
    }

    private fun createBorderLine(): JComponent = object : JComponent() {
        // Fills the whole strip with its background, which is set to the lead user's colour before
        // the strip is added.
        override fun paint(g: Graphics) {
            super.paint(g)
            (g as Graphics2D).fill2DRect(Rectangle(0, 0, width, height), background)
        }
    }

    /**
     * Scaled by the current UI scale, so 3 pixels at 100%; it is subtracted from the size in
     * getBounds and added back when placing the pane.
     */
    private val borderThickness = JBUI.scale(3)
}

/**
 * Keeps the pane and borders aligned when the watched component changes size; a move without a
 * resize does not trigger it.
 */
private class BoundsListener(
        private val controller: StatePaneController,
        private val component: JComponent,
        private val layer: JLayeredPane,
        private val view: JComponent
) : ComponentAdapter() {

    override fun componentResized(e: ComponentEvent?) {
        controller.updatePaneBounds(component, layer, view)
        controller.updateBorderBounds(component, layer)
    }
}
