/*
 * Overlays a status panel and a colored frame on a component's root layered pane, according to the
 * current following or full-sync state. start finds the layered pane and watches both it and the
 * state. For each non-null layer, every state change installs the matching panel under a lifetime
 * and removes it when that lifetime ends. During FOLLOWING and FULL_SYNC, four strips framing the
 * component are tinted with the lead user's color. Panel clicks call back into the user manager to
 * resume or stop following or full sync.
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
import java.awt.Component
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.event.ComponentEvent
import java.awt.event.ComponentListener
import javax.swing.JComponent
import javax.swing.JLayeredPane

/**
 * state selects which panel is shown; userForResume supplies the user shown in, and acted on by,
 * the two stopped panels.
 */
class StatePaneController(val userManager: UserManager,
                          val state: IProperty<State>,
                          val getTabThickness: () -> Int,
                          private val userForResume: IProperty<RdUserModel?>) {
  private val statePane = Property<StatePane?>(null)
  /**
   * Replacing this value ends the previous layer's lifetime, so panels and strips on the old layer
   * are removed before the new layer is filled.
   */
  private val layeredPane = Property<JLayeredPane?>(null)

  private val followingStoppedPane: FollowingStoppedPane = FollowingStoppedPane(this::followingStoppedPaneAction)
  private val fullSyncStoppedPane: FullSyncStoppedPane = FullSyncStoppedPane(this::fullSyncStoppedPaneAction)
  private val followingPane: FollowingPane = FollowingPane(this::followingPaneAction)
  /**
   * The four strips are single instances reused across states; they are added to the layer for
   * each non-null lead user and removed when that lead changes.
   */
  private val top: JComponent = createBorderLine()
  private val bottom: JComponent = createBorderLine()
  private val left: JComponent = createBorderLine()
  private val right: JComponent = createBorderLine()
  private val fullSyncPane: FullSyncPane = FullSyncPane(this::fullSyncPaneAction)
  private val followedByPane: FollowedByPane = FollowedByPane()
  /**
   * Frame thickness in pixels, scaled for HiDPI (3 at 100% scale, 6 at 200%).
   */
  private val thickness = JBUI.scale(3)

  /**
   * Each strip paints a solid fill in its background color, which startPaneContent sets from the
   * lead user.
   */
  private fun createBorderLine(): JComponent {
    return object : JComponent() {
      override fun paint(g: Graphics) {
        super.paint(g)
        (g as Graphics2D).fill2DRect(Rectangle(0, 0, width, height), background)
      }
    }
  }

  fun start(component: JComponent, lifetime: Lifetime) {
    // A component without a root pane yields null here; the layer view then installs nothing.
    if (layeredPane.value != UIUtil.getRootPane(component)?.layeredPane) {
      layeredPane.set(UIUtil.getRootPane(component)?.layeredPane)
    }
    state.view(lifetime) { slt, st -> startStateView(slt, st) }

    layeredPane.view(lifetime) { layLifetime, layer ->
      startLayerView(component, layLifetime, layer)
    }
  }

  /**
   * Converts the component's rectangle into layer coordinates and shrinks it by the thickness so
   * the right and bottom strips end on its edge; e.g. 400x300 at (10,20) gives (10,20,397,297),
   * and the right strip at x=407 ends at 410.
   */
  private fun getBounds(component: JComponent, layer: JLayeredPane): Rectangle {
    return RelativeRectangle(component).getRectangleOn(layer).apply {
      width -= thickness
      height -= thickness
    }
  }

  internal fun updatePaneBounds(component: JComponent,
                                layer: JLayeredPane,
                                view: JComponent) {
    val bounds: Rectangle = getBounds(component, layer)
    val preferredSize: Dimension = view.preferredSize
    // Anchors the panel at the component's bottom-right corner at its preferred size; with maxX
    // 407, width 120 and thickness 3, x = 290 and the right edge lands at 410.
    view.bounds = Rectangle((bounds.maxX - preferredSize.width + thickness).toInt(),
                            (bounds.maxY - preferredSize.height + thickness).toInt(), preferredSize.width,
                            preferredSize.height)
  }

  internal fun updateBorderBounds(component: JComponent,
                                  layer: JLayeredPane) {
    val bounds: Rectangle = getBounds(component, layer)

    // Top and left start at the origin; bottom and right sit at the shrunken height and width,
    // inside the component.
    top.setBounds(bounds.x, bounds.y, bounds.width, thickness)
    bottom.setBounds(bounds.x, bounds.y + bounds.height, bounds.width, thickness)
    left.setBounds(bounds.x, bounds.y, thickness, bounds.height)
    right.setBounds(bounds.x + bounds.width, bounds.y, thickness, bounds.height)
  }

  private fun followingStoppedPaneAction(it: RdUserModel) {
    // Resuming happens only if the user is still in the session; otherwise the click does nothing.
    if (userManager.users.contains(it)) {
      userManager.startFollowing(it)
    }
  }

  private fun fullSyncStoppedPaneAction(it: RdUserModel) {
    if (userManager.users.contains(it)) {
      startFullSync(userManager, it)
    }
  }

  /**
   * The clicked user is ignored; the click stops whichever of following or full sync is active.
   */
  private fun followingPaneAction(it: RdUserModel) {
    userManager.stopFollowingOrSync()
  }

  private fun fullSyncPaneAction(it: RdUserModel) {
    userManager.stopFollowingOrSync()
  }

  private fun startStateView(slt: Lifetime, st: State) {
    val result = when (st) {
      State.FOLLOWING_STOPPED -> followingStoppedPane
      State.FULL_SYNC_STOPPED -> fullSyncStoppedPane
      State.FULL_SYNC -> fullSyncPane
      State.FOLLOWING -> followingPane
      State.FOLLOWED_BY -> followedByPane
      else -> null
    }
    statePane.set(result)
  }

  private fun startLayerView(component: JComponent,
                             layLifetime: Lifetime,
                             layer: JLayeredPane?) {
    // The state view is tied to this layer's lifetime, so replacing the layer tears down every
    // panel installed on it.
    layer?.let {
      state.view(layLifetime) { stLifetime, st ->
        startPaneView(component, layer, stLifetime, st)
      }
    }
  }

  private fun startPaneView(component: JComponent,
                            l: JLayeredPane,
                            stLT: Lifetime,
                            st: State) {
    val pane: StatePane?
    pane = when (st) {
      State.FOLLOWING_STOPPED -> followingStoppedPane
      State.FULL_SYNC_STOPPED -> fullSyncStoppedPane
      State.FULL_SYNC -> fullSyncPane
      State.FOLLOWING -> followingPane
      State.FOLLOWED_BY -> followedByPane
      else -> null
    }
    if (pane != null) {
      startPaneContent(st, l, stLT, pane, component)
    }
  }

  private fun startPaneContent(st: State,
                               l: JLayeredPane,
                               stLT: Lifetime,
                               pane: StatePane,
                               component: JComponent) {
    val view: JComponent = pane.view

    // Move, resize and show events reposition the panel. Hide removes the panel and the listener
    // itself, so it stays gone until the state or layer changes.
    val listener = object : ComponentListener {
      override fun componentResized(e: ComponentEvent) {
        updatePaneBounds(component, l, view)
      }

      override fun componentMoved(e: ComponentEvent) {
        updatePaneBounds(component, l, view)
      }

      override fun componentShown(e: ComponentEvent) {
        updatePaneBounds(component, l, view)
      }

      override fun componentHidden(e: ComponentEvent) {
        component.removeComponentListener(this)
        l.remove(view)
        l.repaint()
      }
    }

    // The first block runs now; the second runs when the state lifetime ends.
    stLT.bracket(
      {
        // Layer indices passed as constraints, so the Object overload of add is used
        var le = 12

        if ((st == State.FULL_SYNC || st == State.FOLLOWING)) {
          // Viewing the lead means a lead change removes the old strips through leadLT and adds
          // them again in the new user's color.
          userManager.lead.view(stLT) { leadLT, user ->
            if (user != null) {
              top.background = user.getBackgroundColor()
              bottom.background = user.getBackgroundColor()
              left.background = user.getBackgroundColor()
              right.background = user.getBackgroundColor()

              l.add(top, le as Any)
              // le++ is a post-increment, so with a lead present, top and bottom both use layer
              // 12, left 13 and right 14, and the panel then goes to 15.
              l.add(bottom, (le++) as Any)
              l.add(left, (le++) as Any)
              l.add(right, (le++) as Any)
              updateBorderBounds(component, l)
              leadLT.onTermination {
                l.remove(top)
                l.remove(bottom)
                l.remove(left)
                l.remove(right)
              }
            }
          }
        }
        // Without a lead frame the panel takes layer 12; otherwise it is placed above the strips.
        l.add(view, (le++) as Any)

        // Each panel refreshes its content from its source and is repositioned, since new content
        // can change its preferred size.
        when (pane) {
          is FollowingPane -> {
            userManager.lead.advise(stLT) { _ ->
              pane.setUser(userManager.lead.value)
              updatePaneBounds(component, l, view)
            }
          }
          is FollowedByPane -> {
            userManager.followers.advise(stLT) { _ ->
              pane.setFollowers(userManager.followers)
              updatePaneBounds(component, l, view)
            }
          }
          is FollowingStoppedPane -> {
            userForResume.advise(stLT) {
              pane.setUser(it)
              updatePaneBounds(component, l, view)
            }
          }
          is FullSyncStoppedPane -> {
            userForResume.advise(stLT) {
              pane.setUser(it)
              updatePaneBounds(component, l, view)
            }
          }
        }

        // The listener is registered last, after the panel is in the layer.
        component.addComponentListener(listener)
      },
      {
        // Only the panel and listener are removed here; the strips go away through the lead
        // lifetime, which ends with this one.
        component.removeComponentListener(listener)
        l.remove(view as Component)
        l.repaint()
      }
    )
  }
}
