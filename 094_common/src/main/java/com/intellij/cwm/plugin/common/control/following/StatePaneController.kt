/*
 * Overlays a status pane on the bottom-right corner of a given component. While following or full
 * sync is active, it also frames the component with four strips in the lead user's colour. start
 * finds the component's root layered pane and watches the state property, mapping each of five
 * states to a prebuilt pane. That pane stays on the layered pane while the state lasts and is
 * removed when it ends. A component listener keeps the pane and strips aligned, and property
 * subscriptions refresh each pane's user or follower content.
 */
package com.intellij.cwm.plugin.common.control.following

import com.intellij.cwm.plugin.common.control.backgroundColor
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

class StatePaneController(
  val userManager: UserManager,
  val state: IProperty<State>,
  val getTabThickness: () -> Int,
  private val userForResume: IProperty<RdUserModel?>
) {
  private val statePane = Property<StatePane?>(null)
  /**
   * Root layered pane of the last component passed to start; it is null before that, or when the
   * component has no root pane.
   */
  private val layeredPane = Property<JLayeredPane?>(null)

  /**
   * Resume runs only if the chosen user is still in the user manager's list, so a click naming a
   * user who has gone does nothing.
   */
  private val followingStoppedPane =
    FollowingStoppedPane { rdUserModel ->
      if (userManager.users.contains(rdUserModel)) {
        userManager.startFollowing(rdUserModel)
      }
    }
  private val fullSyncStoppedPane =
    FullSyncStoppedPane { rdUserModel ->
      if (userManager.users.contains(rdUserModel)) {
        userManager.startFullSync(rdUserModel)
      }
    }
  /**
   * Both active panes stop whichever of following or sync is running and ignore the user they
   * pass.
   */
  private val followingPane =
    FollowingPane({ rdGuestModel -> userManager.stopFollowingOrSync() })
  /**
   * The four strips are single instances shared by all states, so they are re-added and removed
   * rather than recreated.
   */
  private val top = createBorderLine()
  private val bottom = createBorderLine()
  private val left = createBorderLine()
  private val right = createBorderLine()
  private val fullSyncPane =
    FullSyncPane(
      { user -> userManager.stopFollowingOrSync() }
    )

  private val followedByPane = FollowedByPane()
  private val borderThickness = JBUI.scale(3)

  /**
   * A bare JComponent paints no background, so each strip fills its whole area with its background
   * colour, which is later set to the lead's colour.
   */
  private fun createBorderLine(): JComponent = object : JComponent() {
    override fun paint(g: Graphics) {
      super.paint(g)
      (g as Graphics2D).fill2DRect(Rectangle(0, 0, width, height), background)
    }
  }

  fun start(component: JComponent, lifetime: Lifetime) {
    val priorLayeredPane = layeredPane.value
    val currentLayeredPane = UIUtil.getRootPane(component)?.layeredPane
    if (priorLayeredPane != currentLayeredPane) {
      layeredPane.value = currentLayeredPane
    }
    state.view(lifetime) { stLifetime, st ->
      val pane = when (st) {
        State.FOLLOWING_STOPPED -> followingStoppedPane
        State.FULL_SYNC_STOPPED -> fullSyncStoppedPane
        State.FULL_SYNC -> fullSyncPane
        State.FOLLOWING -> followingPane
        State.FOLLOWED_BY -> followedByPane
        else -> null
      }
      statePane.value = pane
    }
    // A null layered pane means the component is not in a window yet, so nothing is added until a
    // real pane is set.
    layeredPane.view(lifetime) { _, layer ->
      layer ?: return@view
      // Each state change ends the previous state's lifetime, so its pane and listener are removed
      // before the new ones are added. States with no pane show nothing.
      state.view(lifetime) { stLT, st ->
        val pane = when (st) {
          State.FOLLOWING_STOPPED -> followingStoppedPane
          State.FULL_SYNC_STOPPED -> fullSyncStoppedPane
          State.FULL_SYNC -> fullSyncPane
          State.FOLLOWING -> followingPane
          State.FOLLOWED_BY -> followedByPane
          else -> null
        }
        pane ?: return@view
        val view = pane.view
        val listener = object : ComponentAdapter() {
          override fun componentMoved(e: ComponentEvent?) {
            updatePaneBounds(
              component,
              layer,
              view
            )
            updateBorderBounds(component, layer)
          }

          override fun componentResized(e: ComponentEvent?) {
            updatePaneBounds(
              component,
              layer,
              view
            )
            updateBorderBounds(component, layer)
          }
        }
        // The first block runs when the state's lifetime starts and the second when it ends.
        stLT.bracket({
                       // layer index for the components added on top of the layered pane
                       var layerIndex = 12
                       when (st) {
                         State.FULL_SYNC, State.FOLLOWING -> userManager.lead.view(stLT) { leadLT, user ->
                           user ?: return@view
                           // frame the component with the lead's color
                           top.background = user.backgroundColor
                           bottom.background = user.backgroundColor
                           left.background = user.backgroundColor
                           right.background = user.backgroundColor
                           // Boxing to Any selects add(Component, Object), so JLayeredPane reads
                           // the Integer as a layer rather than a child index.
                           layer.add(top, layerIndex as Any)
                           layer.add(bottom, layerIndex++ as Any)
                           layer.add(left, layerIndex++ as Any)
                           layer.add(right, layerIndex++ as Any)
                           updateBorderBounds(component, layer)
                           // The strips are removed when the lead changes or the state ends; a new
                           // lead re-adds them in its colour.
                           leadLT.onTermination {
                             layer.remove(top)
                             layer.remove(bottom)
                             layer.remove(left)
                             layer.remove(right)
                           }
                         }
                         else -> {}
                       }
                       layer.add(view, layerIndex++ as Any)
                       when (pane) {
                         is FollowingPane -> userManager.lead.advise(stLT) {
                           pane.setUser(userManager.lead.value)
                           updatePaneBounds(component, layer, view)
                         }
                         is FollowedByPane -> userManager.followers.advise(stLT) {
                           pane.setFollowers(userManager.followers)
                           updatePaneBounds(component, layer, view)
                         }
                         is FollowingStoppedPane -> userForResume.advise(stLT) {
                           pane.setUser(it)
                           updatePaneBounds(component, layer, view)
                         }
                         is FullSyncStoppedPane -> userForResume.advise(stLT) {
                           pane.setUser(it)
                           updatePaneBounds(component, layer, view)
                         }
                       }
                       // The listener is registered last and removed first on termination.
                       component.addComponentListener(listener)
                     }, {
                       component.removeComponentListener(listener)
                       layer.remove(view)
                       layer.repaint()
                     })
      }
    }
  }

  /**
   * Converts the component's rectangle into layer coordinates, less one border thickness. With
   * thickness 3, a 100x50 component at (10,20) gives (10,20,97,47).
   */
  private fun getBounds(component: JComponent, layer: JLayeredPane): Rectangle {
    val bounds = RelativeRectangle(component).getRectangleOn(layer)
    bounds.width -= borderThickness
    bounds.height -= borderThickness
    return bounds
  }

  /**
   * Pins the pane's bottom-right corner to the component's. Continuing the example, a 40x20
   * preferred size gives x = 107-40+3 = 70 and y = 67-20+3 = 50, so it spans 70-110 by 50-70.
   */
  private fun updatePaneBounds(component: JComponent, layer: JLayeredPane, view: JComponent) {
    val bounds = getBounds(component, layer)
    val size = view.preferredSize
    view.bounds = Rectangle(
      (bounds.maxX - size.width + borderThickness).toInt(),
      (bounds.maxY - size.height + borderThickness).toInt(),
      size.width,
      size.height
    )
  }

  /**
   * Continuing the example, bottom sits at y = 67 and right at x = 107, so each outer edge ends
   * exactly at the component's edge at 110 and 70.
   */
  private fun updateBorderBounds(component: JComponent, layer: JLayeredPane) {
    val bounds = getBounds(component, layer)
    top.setBounds(bounds.x, bounds.y, bounds.width, borderThickness)
    bottom.setBounds(bounds.x, bounds.y + bounds.height, bounds.width, borderThickness)
    left.setBounds(bounds.x, bounds.y, borderThickness, bounds.height)
    right.setBounds(bounds.x + bounds.width, bounds.y, borderThickness, bounds.height)
  }

}
