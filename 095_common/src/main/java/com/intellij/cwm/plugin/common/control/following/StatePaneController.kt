/*
 * Overlays a status pane, and for following or full sync a coloured frame, on the window's layered
 * pane around a given component. The current State picks one of five pre-built panes, and any
 * other state shows nothing. Each pane lives in a nested lifetime: it is added when its state
 * begins, kept in step with user data and with the component's moves and resizes, and removed when
 * the state or the layered pane changes. Both the pane and the frame are placed from one shared
 * rectangle, so the pane sits in the component's bottom-right corner just inside the frame.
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
 * The state property decides which pane is shown, and userForResume supplies the user named on
 * both "stopped" panes.
 */
class StatePaneController(
  val userManager: UserManager,
  val state: IProperty<State>,
  val getTabThickness: () -> Int,
  private val userForResume: IProperty<RdUserModel?>,
) {

  private val statePane = Property<StatePane?>(null)
  private val layeredPane = Property<JLayeredPane?>(null)

  private val followingStoppedPane = FollowingStoppedPane(
    onStart = {
      // Resume only for a user who is still in the session
      if (it in userManager.users)
        userManager.startFollowing(it)
    }
  )
  private val fullSyncStoppedPane = FullSyncStoppedPane(
    onStart = {
      // Resume only for a user who is still in the session
      if (it in userManager.users)
        userManager.startFullSync(it)
    }
  )
  private val followingPane = FollowingPane(
    onStop = {
      userManager.stopFollowingOrSync()
    }
  )

  /**
   * These four frame lines are shared by the following and full-sync states and are added to and
   * removed from the layer as the lead changes.
   */
  private val top = createBorderLine()
  private val bottom = createBorderLine()
  private val left = createBorderLine()
  private val right = createBorderLine()

  private val fullSyncPane = FullSyncPane(
    onStop = {
      userManager.stopFollowingOrSync()
    }
  )
  private val followedByPane = FollowedByPane()

  /**
   * The thickness is scaled for the screen's density, and getBounds also uses it to pull the right
   * and bottom edges inward.
   */
  private val borderThickness = JBUI.scale(3)

  /**
   * Fills its whole area with its background colour, which is set to the lead's colour before the
   * line is added.
   */
  private fun createBorderLine(): JComponent = object : JComponent() {
    override fun paint(g: Graphics) {
      super.paint(g)
      (g as Graphics2D).fill2DRect(Rectangle(0, 0, width, height), background)
    }
  }

  fun start(component: JComponent, lifetime: Lifetime) {
    // Overlays go on the component's root layered pane, and the null view branch below adds
    // nothing while there is no root pane.
    if (layeredPane.value != UIUtil.getRootPane(component)?.layeredPane)
      layeredPane.set(UIUtil.getRootPane(component)?.layeredPane)

    // Keeps statePane on the pane for the current state, or null for states without one.
    state.view(lifetime) { _, st ->
      statePane.set(when (st) {
        State.FOLLOWING_STOPPED -> followingStoppedPane
        State.FULL_SYNC_STOPPED -> fullSyncStoppedPane
        State.FULL_SYNC -> fullSyncPane
        State.FOLLOWING -> followingPane
        State.FOLLOWED_BY -> followedByPane
        else -> null
      })
    }

    // layerLT ends whenever the layered pane changes, and that ends every nested state lifetime,
    // which removes the overlays from the old layer.
    layeredPane.view(lifetime) { layerLT, layer ->
      if (layer != null) {
        state.view(layerLT) { stLT, st ->
          (when (st) {
            State.FOLLOWING_STOPPED -> followingStoppedPane
            State.FULL_SYNC_STOPPED -> fullSyncStoppedPane
            State.FULL_SYNC -> fullSyncPane
            State.FOLLOWING -> followingPane
            State.FOLLOWED_BY -> followedByPane
            else -> null
          })?.let { pane ->
            val view = pane.view
            // Keep the pane and the borders attached to the component when it moves or resizes
            val componentListener = object : ComponentAdapter() {
              override fun componentResized(e: ComponentEvent) {
                updatePaneBounds(component, layer, view)
                updateBorderBounds(component, layer)
              }

              override fun componentMoved(e: ComponentEvent) {
                updatePaneBounds(component, layer, view)
                updateBorderBounds(component, layer)
              }
            }
            // bracket runs the first block now and the second when stLT ends, which happens on the
            // next state change or the next layer change.
            stLT.bracket({
              // With a frame, top and bottom both get 12 because the first add does not increment,
              // then left gets 13, right gets 14 and the pane gets 15. Without a frame, the pane
              // gets 12.
              var layerIndex = 12

              // In full sync or following mode, add borders in the lead's color
              when (st) {
                // The frame is rebuilt for each non-null lead, and while the lead is null no frame
                // is shown.
                State.FULL_SYNC, State.FOLLOWING -> userManager.lead.view(stLT) { leadLT, model ->
                  if (model != null) {
                    top.background = getBackgroundColor(model)
                    bottom.background = getBackgroundColor(model)
                    left.background = getBackgroundColor(model)
                    right.background = getBackgroundColor(model)
                    layer.add(top, Integer(layerIndex))
                    layer.add(bottom, Integer(layerIndex++))
                    layer.add(left, Integer(layerIndex++))
                    layer.add(right, Integer(layerIndex++))
                    updateBorderBounds(component, layer)
                    // Ending the lead's lifetime removes the four lines, so a new lead's lines
                    // replace them rather than adding more.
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

              // In all cases, following panes are located on the top, border is below.
              layer.add(view, Integer(layerIndex++))

              // Update information when it changes.
              when (pane) {
                is FollowingPane -> userManager.lead.advise(stLT) {
                  pane.setUser(userManager.lead.value)
                  // The bounds are recomputed because the new content can change the pane's
                  // preferred size.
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

              component.addComponentListener(componentListener)
            }, {
              // Teardown reverses the setup, and the repaint clears the area the pane covered.
              component.removeComponentListener(componentListener)
              layer.remove(view)

              layer.repaint()
            })
          }
        }
      }
    }
  }

  /**
   * Gives the component's rectangle in layer coordinates with width and height reduced by the
   * border thickness. For example, a 100x50 component at (10,20) gives (10,20,97,47).
   */
  private fun getBounds(component: JComponent, layer: JLayeredPane) = RelativeRectangle(component).getRectangleOn(layer).also {
    it.width -= borderThickness
    it.height -= borderThickness
  }

  /**
   * Place the pane on the layer
   */
  fun updatePaneBounds(
    component: JComponent,
    layer: JLayeredPane,
    view: JComponent
  ) {
    val bounds = getBounds(component, layer)
    val preferredSize = view.preferredSize

    // The pane uses its preferred size and is aligned to the bottom-right corner. With the bounds
    // above and a 40x20 pane, it lands at (70,50), ending at x 110 and y 70, the component's own
    // edges.
    view.bounds = Rectangle(
      (bounds.maxX - preferredSize.getWidth() + borderThickness).toInt(),
      (bounds.maxY - preferredSize.getHeight() + borderThickness).toInt(),
      preferredSize.getWidth().toInt(),
      preferredSize.getHeight().toInt()
    )
  }

  /**
   * Set borders bounds for lines
   */
  fun updateBorderBounds(
    component: JComponent,
    layer: JLayeredPane,
  ) {
    val bounds = getBounds(component, layer)

    top.bounds = Rectangle(
      bounds.getX().toInt(),
      bounds.getY().toInt(),
      bounds.getWidth().toInt(),
      borderThickness
    )

    // With the bounds above, the bottom line starts at y 67 and is 3 tall, so it ends at the
    // component's bottom edge of 70.
    bottom.bounds = Rectangle(
      bounds.getX().toInt(),
      (bounds.getY() + bounds.getHeight()).toInt(),
      bounds.getWidth().toInt(),
      borderThickness
    )

    left.bounds = Rectangle(
      bounds.getX().toInt(),
      bounds.getY().toInt(),
      borderThickness,
      bounds.getHeight().toInt()
    )

    // The right line starts at x 107 and covers up to 110, which matches the component's right
    // edge.
    right.bounds = Rectangle(
      (bounds.getX() + bounds.getWidth()).toInt(),
      bounds.getY().toInt(),
      borderThickness,
      bounds.getHeight().toInt()
    )
  }
}
