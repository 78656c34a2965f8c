/*
 * Shows a status pane and, in the two synced states, a coloured frame over a component by adding
 * Swing components to its root's layered pane. start derives the layered pane from the component,
 * then watches the state property and adds the pane matching the current state, removing it again
 * when the state changes. FULL_SYNC and FOLLOWING also draw four BorderLine strips in the lead
 * user's colour around the component. A component listener re-runs the bounds helpers on each move
 * or resize, so the pane stays in the bottom-right corner and the frame stays on the edges.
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

internal class StatePaneController(
  val userManager: UserManager,
  val state: IProperty<State>,
  val getTabThickness: () -> Int,
  private val userForResume: IProperty<RdUserModel?>,
) {
  /**
   * Holds the pane for the latest state, or null for states that have no pane.
   */
  private val statePane: Property<StatePane?> = Property(null)

  /**
   * Layered pane of the root that holds the component given to start; nothing is shown while it is
   * null.
   */
  private val layeredPane: Property<JLayeredPane?> = Property(null)

  private val followingStoppedPane: FollowingStoppedPane
  private val fullSyncStoppedPane: FullSyncStoppedPane
  private val followingPane: FollowingPane
  private fun createBorderLine(): JComponent = BorderLine()

  private val top: JComponent = createBorderLine()
  private val bottom: JComponent = createBorderLine()
  private val left: JComponent = createBorderLine()
  private val right: JComponent = createBorderLine()

  private val fullSyncPane: FullSyncPane
  private val followedByPane: FollowedByPane

  /**
   * Strip width in pixels, scaled by JBUI for the screen; getBounds also trims this amount from
   * the width and height.
   */
  private val borderThickness = JBUI.scale(3)


  init {
    // The resume actions act only if the user is still in userManager.users.
    followingStoppedPane = FollowingStoppedPane(
      { if (userManager.users.contains(it)) userManager.startFollowing(it) }
    )

    fullSyncStoppedPane = FullSyncStoppedPane(
      { if (userManager.users.contains(it)) userManager.startFullSync(it) }
    )

    // Both active panes get the same stop action, which ends either following or full sync.
    followingPane = FollowingPane({
      userManager.stopFollowingOrSync()
    })

    fullSyncPane = FullSyncPane() {
      userManager.stopFollowingOrSync()
    }
    followedByPane = FollowedByPane()
  }

  fun start(component: JComponent, lifetime: Lifetime) {
    // The value is set only when the root's layered pane differs from the stored one.
    if (layeredPane.value != UIUtil.getRootPane(component)?.layeredPane) {
      layeredPane.set(UIUtil.getRootPane(component)?.layeredPane)
    }

    state.view(lifetime) { lt, st ->
      statePane.value = when (st) {
        State.FOLLOWING_STOPPED -> followingStoppedPane
        State.FULL_SYNC_STOPPED -> fullSyncStoppedPane
        State.FULL_SYNC -> fullSyncPane
        State.FOLLOWING -> followingPane
        State.FOLLOWED_BY -> followedByPane
        else -> null
      }
    }

    // Until the component sits in a root pane, nothing is added.
    layeredPane.view(lifetime) { _, layer ->
      if (layer == null) return@view

      // Each state change ends the previous stLT, which runs the bracket's closing block and takes
      // the previous pane down.
      state.view(lifetime) { stLT, st ->
        val pane = when (st) {
          State.FOLLOWING_STOPPED -> followingStoppedPane
          State.FULL_SYNC_STOPPED -> fullSyncStoppedPane
          State.FULL_SYNC -> fullSyncPane
          State.FOLLOWING -> followingPane
          State.FOLLOWED_BY -> followedByPane
          else -> null
        }

        if (pane == null) return@view

        val view = pane.view

        // keeps the pane and the border lines aligned with the component
        val listener = object : ComponentAdapter() {
          override fun componentResized(e: ComponentEvent) {
            updatePaneBounds(component, layer, view)
            updateBorderBounds(component, layer)
          }

          override fun componentMoved(e: ComponentEvent) {
            updatePaneBounds(component, layer, view)
            updateBorderBounds(component, layer)
          }
        }

        // The first block runs when the state starts and the second when stLT ends, so the pane,
        // its listener and its repaint are paired.
        stLT.bracket(
          {
            // Starting layer index for the added components.
            var le = 12
            when (st) {
              State.FULL_SYNC, State.FOLLOWING -> {
                // Only these two states get the frame, drawn in the lead's colour; a new lead ends
                // leadLT, which removes the strips before they are re-added.
                userManager.lead.view(stLT) { leadLT, lead ->
                  if (lead == null) return@view

                  top.background = lead.getBackgroundColor()
                  bottom.background = lead.getBackgroundColor()
                  left.background = lead.getBackgroundColor()
                  right.background = lead.getBackgroundColor()

                  layer.add(top, Integer(le))
                  layer.add(bottom, Integer(le++))
                  layer.add(left, Integer(le++))
                  layer.add(right, Integer(le++))

                  updateBorderBounds(component, layer)

                  leadLT.onTermination {
                    layer.remove(top)
                    layer.remove(bottom)
                    layer.remove(left)
                    layer.remove(right)
                  }
                }
              }
              else -> {}
            }

            layer.add(view, Integer(le++))

            // Each pane gets fresh user data on change and is then repositioned, since its
            // preferred size may change.
            when (pane) {
              is FollowingPane -> userManager.lead.advise(stLT) {
                pane.setUser(userManager.lead.value)
                updatePaneBounds(component, layer, view)
              }
              is FollowedByPane -> userManager.followers.advise(stLT) {
                pane.setFollowers(userManager.followers as List<RdUserModel>)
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

            // The listener is added last in the opening block and removed first in the closing
            // block.
            component.addComponentListener(listener)
          },
          {
            component.removeComponentListener(listener)
            layer.remove(view)
            layer.repaint()
          }
        )
      }
    }
  }

  /**
   * Converts the component's bounds to layer coordinates and trims the strip width, e.g. a
   * component at (10,20) sized 100x50 gives (10,20,97,47).
   */
  private fun getBounds(component: JComponent, layer: JLayeredPane): Rectangle {
    return RelativeRectangle(component)
      .getRectangleOn(layer)
      .apply {
        width -= borderThickness
        height -= borderThickness
      }
  }

  /**
   * Puts the pane's bottom-right corner on the component's: with the bounds above and a 40x20
   * pane, x = 107 - 40 + 3 = 70 and y = 67 - 20 + 3 = 50.
   */
  private fun updatePaneBounds(component: JComponent, layer: JLayeredPane, view: JComponent) {
    val b = getBounds(component, layer)

    val size = view.preferredSize
    view.bounds = Rectangle(
      (b.maxX - size.width + borderThickness).toInt(),
      (b.maxY - size.height + borderThickness).toInt(),
      size.width,
      size.height
    )
  }

  /**
   * With bounds (10,20,97,47), bottom goes to y=67 and right to x=107, so both strips end at the
   * component's far edges, 70 and 110.
   */
  private fun updateBorderBounds(component: JComponent, layer: JLayeredPane) {
    val rectangle = getBounds(component, layer)

    top.setBounds(rectangle.x, rectangle.y, rectangle.width, borderThickness)
    bottom.setBounds(rectangle.x, rectangle.y + rectangle.height, rectangle.width, borderThickness)
    left.setBounds(rectangle.x, rectangle.y, borderThickness, rectangle.height)
    right.setBounds(rectangle.x + rectangle.width, rectangle.y, borderThickness, rectangle.height)
  }

  /**
   * Fills its whole area with its background colour, which the lead view sets.
   */
  private class BorderLine : JComponent() {
    override fun paint(g: Graphics) {
      super.paint(g)

      val d = (g as Graphics2D)
      val rectangle = Rectangle(0, 0, width, height)
      (g as Graphics2D).fill2DRect(rectangle, background)
    }
  }
}
