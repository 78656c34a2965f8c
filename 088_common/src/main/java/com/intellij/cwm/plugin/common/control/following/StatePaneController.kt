/*
 * Overlays a status pane and, while following or in full sync, a colored frame on the root layered
 * pane that holds a given component, reflecting the current `state`. `start` stores the layered
 * pane; once it is set, a nested view on `state` adds the pane for the current state and removes
 * it when that state's lifetime ends. Bounds are recomputed on component move or resize and
 * whenever the shown user or followers change. All panes and the four frame lines are created once
 * and reused across state changes.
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

internal class StatePaneController(val userManager: UserManager,
                                   val state: IProperty<State>,
                                   val getTabThickness: () -> Int,
                                   private val userForResume: IProperty<RdUserModel?>) {
  private val statePane: Property<StatePane?> = Property(null)
  private val layeredPane: Property<JLayeredPane?> = Property(null)
  /**
   * The callback restarts following only if the user it is given is still in `userManager.users`;
   * otherwise it does nothing.
   */
  private val followingStoppedPane = FollowingStoppedPane {
    if (userManager.users.contains(it)) {
      userManager.startFollowing(it)
    }
  }
  private val fullSyncStoppedPane = FullSyncStoppedPane {
    if (userManager.users.contains(it)) {
      userManager.startFullSync(it)
    }
  }
  private val followingPane = FollowingPane({
    userManager.stopFollowingOrSync()
  })

  /**
   * Each frame line fills its whole area with its background color, which is set to the lead
   * user's color before the line is added.
   */
  private fun createBorderLine(): JComponent {
    return object : JComponent() {
      override fun paint(g: Graphics) {
        super.paint(g)
        (g as Graphics2D).fill2DRect(Rectangle(0, 0, width, height), background)
      }
    }
  }


  private val top: JComponent = createBorderLine()
  private val bottom: JComponent = createBorderLine()
  private val left: JComponent = createBorderLine()
  private val right: JComponent = createBorderLine()
  private val fullSyncPane: FullSyncPane = FullSyncPane({ userManager.stopFollowingOrSync() })
  private val followedByPane: FollowedByPane = FollowedByPane()
  /**
   * Both the width of each frame line and the amount `getBounds` shrinks the component rectangle
   * by.
   */
  private val borderThickness = JBUI.scale(3)

  /**
   * The layered pane is stored only when it differs from the current one, and it is null when the
   * component has no root pane, in which case the view below does nothing.
   */
  fun start(component: JComponent, lifetime: Lifetime) {
    val oldLayeredPale = layeredPane.value
    val layeredPane = UIUtil.getRootPane(component)?.layeredPane
    if (oldLayeredPale != layeredPane) {
      this.layeredPane.set(UIUtil.getRootPane(component)?.layeredPane)
    }

    // Mirrors `state` into `statePane`; states without a pane map to null.
    state.view(lifetime) { _, st ->
      val pane = when (st) {
        State.FOLLOWING -> followingPane
        State.FULL_SYNC -> fullSyncPane
        State.FOLLOWED_BY -> followedByPane
        State.FOLLOWING_STOPPED -> followingStoppedPane
        State.FULL_SYNC_STOPPED -> fullSyncStoppedPane
        else -> null
      }
      statePane.set(pane)
    }

    this.layeredPane.view(lifetime) { l, layerValue ->
      layerValue ?: return@view

      // `stLT` ends on every state change, so the previous pane and frame are removed before the
      // next state's pane is added.
      state.view(lifetime) { stLT, st ->
        val pane = when (st) {
          State.FOLLOWING -> followingPane
          State.FULL_SYNC -> fullSyncPane
          State.FOLLOWED_BY -> followedByPane
          State.FOLLOWING_STOPPED -> followingStoppedPane
          State.FULL_SYNC_STOPPED -> fullSyncStoppedPane
          else -> null
        } ?: return@view

        val view = pane.view
        // keeps the pane and the border lines aligned with the component
        val listener = object : ComponentAdapter() {
          override fun componentResized(e: ComponentEvent) {
            updatePaneBounds(component, layerValue, view)
            updateBorderBounds(component, layerValue)
          }

          override fun componentMoved(e: ComponentEvent) {
            updatePaneBounds(component, layerValue, view)
            updateBorderBounds(component, layerValue)
          }
        }

        // The first block runs now and the second runs when `stLT` terminates, undoing the
        // additions.
        stLT.bracket({
          // With a lead user present, `top` and `bottom` both go in at 12, `left` at 13, `right`
          // at 14, and the pane view at 15; without a lead user the view goes in at 12.
          var index = 12

          when(st) {
            State.FULL_SYNC, State.FOLLOWING -> {
              userManager.lead.view(stLT) { leadLT, leadUser ->
                leadUser?.let { user ->
                  top.background = getBackgroundColor(user)
                  bottom.background = getBackgroundColor(user)
                  left.background = getBackgroundColor(user)
                  right.background = getBackgroundColor(user)

                  layerValue.add(top, index)
                  layerValue.add(bottom, index++)
                  layerValue.add(left, index++)
                  layerValue.add(right, index++)

                  updateBorderBounds(component, layerValue)

                  // `leadLT` ends when the lead user changes or the state ends, so the lines are
                  // taken out before being re-added in the new user's color.
                  leadLT.onTermination {
                    layerValue.remove(top)
                    layerValue.remove(bottom)
                    layerValue.remove(left)
                    layerValue.remove(right)
                  }
                }
              }
            }
            else -> {}
          }

          layerValue.add(view, index++)
          when (pane) {
            is FollowingPane -> {
              // The pane's preferred size can change with the user, so it is repositioned after
              // every update.
              userManager.lead.advise(stLT) {
                pane.setUser(userManager.lead.value)
                updatePaneBounds(component, layerValue, view)
              }
            }
            is FollowedByPane -> {
              userManager.followers.advise(stLT) {
                pane.setFollowers(userManager.followers)
                updatePaneBounds(component, layerValue, view)
              }
            }
            is FollowingStoppedPane -> {
              userForResume.advise(stLT) {
                pane.setUser(it)
                updatePaneBounds(component, layerValue, view)
              }
            }
            is FullSyncStoppedPane -> {
              userForResume.advise(stLT) {
                pane.setUser(it)
                updatePaneBounds(component, layerValue, view)
              }
            }
          }

          // Added only after all parts are in place; it is removed together with the view on
          // termination, and the repaint clears the area they covered.
          component.addComponentListener(listener)
        }, {
          component.removeComponentListener(listener)
          layerValue.remove(view)
          layerValue.repaint()
        })
      }
    }
  }

  /**
   * Shrinking by the border thickness makes lines placed at x + width or y + height end exactly at
   * the component edge. For example, a 100×50 component at the layer origin gives 97×47, and the
   * right line spans x 97 to 100.
   */
  private fun getBounds(component: JComponent, layer: JLayeredPane): Rectangle {
    val rect = RelativeRectangle(component).getRectangleOn(layer)
    rect.width -= borderThickness
    rect.height -= borderThickness
    return rect
  }

  private fun updatePaneBounds(component: JComponent, layer: JLayeredPane, view: JComponent) {
    val bounds = getBounds(component, layer)
    val preferredSize = view.preferredSize
    // Aligns the pane's bottom-right corner with the component's. For example, with a 100-wide
    // component at x 0 and a preferred width of 40, x = 97 − 40 + 3 = 60.
    view.bounds = Rectangle(
      (bounds.maxX - preferredSize.width + borderThickness).toInt(),
      (bounds.maxY - preferredSize.height + borderThickness).toInt(),
      preferredSize.width,
      preferredSize.height
    )
  }

  private fun updateBorderBounds(component: JComponent, layer: JLayeredPane) {
    val bounds = getBounds(component, layer)
    // `top` and `left` start at the origin, while `bottom` and `right` start at the shrunk height
    // and width, so all four lines stay inside the component area.
    top.setBounds(bounds.x, bounds.y, bounds.width, borderThickness)
    bottom.setBounds(bounds.x, bounds.y + bounds.height, bounds.width, borderThickness)
    left.setBounds(bounds.x, bounds.y, borderThickness, bounds.height)
    right.setBounds(bounds.x + bounds.width, bounds.y, borderThickness, bounds.height)
  }
}
