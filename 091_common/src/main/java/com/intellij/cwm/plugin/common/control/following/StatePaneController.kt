/*
 * Shows a state-specific overlay pane at the bottom-right corner of a component inside the
 * component's root layered pane. For FULL_SYNC and FOLLOWING it also draws a border around the
 * component in the lead user's color. start stores the root layered pane in a property and nests a
 * view of state inside a view of that layer. Each state value gets its own lifetime, whose
 * termination removes that state's pane and listener. A ViewListener repositions the pane and
 * border when the component moves or resizes, and panes are refreshed when the lead user, the
 * followers or userForResume change.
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
import java.awt.event.ComponentEvent
import java.awt.event.ComponentListener
import javax.swing.JComponent
import javax.swing.JLayeredPane

class StatePaneController(
  val userManager: UserManager,
  val state: IProperty<State>,
  val getTabThickness: () -> Int,
  private val userForResume: IProperty<RdUserModel?>
) {

  /**
   * Holds the pane chosen for the current state, or null for states that have no pane.
   */
  private val statePane: Property<StatePane?> = Property(null)
  private val layeredPane: Property<JLayeredPane?> = Property(null)

  /**
   * A resume request is ignored unless the user is still listed in userManager.users.
   */
  private val followingStoppedPane: FollowingStoppedPane = FollowingStoppedPane { user ->
    if (user in userManager.users) userManager.startFollowing(user)
  }

  private val fullSyncStoppedPane: FullSyncStoppedPane = FullSyncStoppedPane { user ->
    if (user in userManager.users) userManager.startFullSync(user)
  }

  private val followingPane: FollowingPane = FollowingPane(
    { userManager.stopFollowingOrSync() }
  )

  private val top: JComponent = createBorderLine()
  private val bottom: JComponent = createBorderLine()
  private val left: JComponent = createBorderLine()
  private val right: JComponent = createBorderLine()

  /**
   * Creates a border strip that fills its whole bounds with its background color, which start
   * later sets to the lead user's color.
   */
  private fun createBorderLine(): JComponent {
    return object : JComponent() {
      override fun paint(g: Graphics) {
        super.paint(g)
        (g as Graphics2D).fill2DRect(Rectangle(0, 0, width, height), background)
      }
    }
  }

  private val fullSyncPane: FullSyncPane = FullSyncPane { userManager.stopFollowingOrSync() }
  private val followedByPane: FollowedByPane = FollowedByPane()

  /**
   * A component outside any root pane yields a null layer, and the layer view below then adds
   * nothing.
   */
  fun start(component: JComponent, lifetime: Lifetime) {
    val value = layeredPane.value
    val rootLayer = UIUtil.getRootPane(component)?.layeredPane
    if (value != rootLayer) {
      layeredPane.set(UIUtil.getRootPane(component)?.layeredPane)
    }

    state.view(lifetime) { _, st ->
      val pane = when (st) {
        State.FOLLOWING_STOPPED -> followingStoppedPane
        State.FULL_SYNC_STOPPED -> fullSyncStoppedPane
        State.FULL_SYNC -> fullSyncPane
        State.FOLLOWING -> followingPane
        State.FOLLOWED_BY -> followedByPane
        else -> null
      }
      statePane.set(pane)
    }

    // Each non-null layer gets its own state view, so a new layer's lifetime replaces the panes
    // set up on the previous one.
    layeredPane.view(lifetime) { _, layer ->
      layer ?: return@view
      state.view(lifetime) { stLT, st ->
        val pane = when (st) {
          State.FOLLOWING_STOPPED -> followingStoppedPane
          State.FULL_SYNC_STOPPED -> fullSyncStoppedPane
          State.FULL_SYNC -> fullSyncPane
          State.FOLLOWING -> followingPane
          State.FOLLOWED_BY -> followedByPane
          else -> null
        } ?: return@view
        val view = pane.view

        val listener = ViewListener(component, layer, view)

        stLT.bracket({
                       // layer index for the added components
                       var le = 12
                       when (st) {
                         State.FULL_SYNC, State.FOLLOWING -> {
                           // Strips are added only while a lead user exists. Each lead value
                           // recolors and re-adds them, and its nested lifetime removes them when
                           // the lead changes or the state ends.
                           userManager.lead.view(stLT) { lt, user ->
                             user ?: return@view
                             top.background = user.backgroundColor
                             bottom.background = user.backgroundColor
                             left.background = user.backgroundColor
                             right.background = user.backgroundColor

                             layer.add(top, Integer(le))
                             layer.add(bottom, Integer(le++))
                             layer.add(left, Integer(le++))
                             layer.add(right, Integer(le++))

                             // Sizes the strips at once, because the component listener only
                             // reacts to later moves and resizes.
                             updateBorderBounds(component, layer)

                             lt.onTermination {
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

                       when {
                         pane is FollowingPane -> {
                           // After content changes, the pane is repositioned because its preferred
                           // size, which drives its placement, may have changed.
                           userManager.lead.advise(stLT) {
                             pane.setUser(userManager.lead.value)
                             updatePaneBounds(component, layer, view)
                           }
                         }
                         pane is FollowedByPane -> {
                           userManager.followers.advise(stLT) {
                             pane.setFollowers(userManager.followers)
                             updatePaneBounds(component, layer, view)
                           }
                         }
                         pane is FollowingStoppedPane -> {
                           userForResume.advise(stLT) {
                             pane.setUser(it)
                             updatePaneBounds(component, layer, view)
                           }
                         }
                         pane is FullSyncStoppedPane -> {
                           userForResume.advise(stLT) {
                             pane.setUser(it)
                             updatePaneBounds(component, layer, view)
                           }
                         }
                       }

                       // The listener is added last, and the termination block below removes it.
                       component.addComponentListener(listener)
                     },
                     {
                       // Undoes this state's additions, while the border strips are removed by the
                       // lead lifetime nested in stLT.
                       component.removeComponentListener(listener)
                       layer.remove(view)
                       layer.repaint()
                     })
      }
    }
  }

  /**
   * Converts the component's rectangle into layer coordinates and shrinks it by the strip
   * thickness. For example, with thickness 3, a 100x50 component at (10,20) gives (10,20,97,47),
   * so the right strip at x=107 ends at 110 and the bottom strip at y=67 ends at 70.
   */
  private fun getBounds(jComponent: JComponent, layer: JLayeredPane): Rectangle {
    val bounds = RelativeRectangle(jComponent).getRectangleOn(layer)
    bounds.width -= thickness
    bounds.height -= thickness
    return bounds
  }

  /**
   * Aligns the pane's bottom-right corner with the component's. For example, maxX 107 plus
   * thickness 3 is 110, so a pane 40 wide gets x=70.
   */
  private fun updatePaneBounds(jComponent: JComponent, layer: JLayeredPane, memberPanel: JComponent) {
    val bounds = getBounds(jComponent, layer)
    val preferredSize = memberPanel.preferredSize
    memberPanel.bounds = Rectangle(
      (bounds.maxX - preferredSize.width + thickness).toInt(),
      (bounds.maxY - preferredSize.height + thickness).toInt(),
      preferredSize.width,
      preferredSize.height
    )
  }

  /**
   * Strip thickness scaled by JBUI.scale, which getBounds also subtracts and updatePaneBounds adds
   * back.
   */
  private val thickness = JBUI.scale(3)

  private fun updateBorderBounds(jComponent: JComponent, layer: JLayeredPane) {
    val bounds = getBounds(jComponent, layer)
    top.setBounds(bounds.x, bounds.y, bounds.width, thickness)

    bottom.setBounds(bounds.x, bounds.y + bounds.height, bounds.width, thickness)
    left.setBounds(bounds.x, bounds.y, thickness, bounds.height)
    right.setBounds(bounds.x + bounds.width, bounds.y, thickness, bounds.height)
  }

  /**
   * Keeps the pane and border attached to the component as it moves or resizes; show and hide
   * events are ignored.
   */
  private inner class ViewListener(
    private val jComponent: JComponent,
    private val layer: JLayeredPane,
    private val view: JComponent
  ) : ComponentListener {
    override fun componentResized(e: ComponentEvent) {
      updatePaneBounds(jComponent, layer, view)
      updateBorderBounds(jComponent, layer)
    }

    override fun componentMoved(e: ComponentEvent) {
      updatePaneBounds(jComponent, layer, view)
      updateBorderBounds(jComponent, layer)
    }

    override fun componentShown(e: ComponentEvent) {}

    override fun componentHidden(e: ComponentEvent) {}
  }
}
