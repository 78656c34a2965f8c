package com.intellij.cwm.plugin.common.control.following

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.jetbrains.codeWithMe.model.RdUserModel
import java.awt.FlowLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

/** A small pane at the corner of the followed component: a text and, where it applies, a button. */
abstract class StatePane(buttonKey: String?) {
  protected val label = JLabel()
  protected val button: JButton? = buttonKey?.let { JButton(CodeWithMeCommonBundle.message(it)) }
  val view: JComponent = JPanel(FlowLayout(FlowLayout.LEFT, 4, 2)).apply {
    add(label)
    button?.let { add(it) }
  }
}

/** Following a user, with a stop button. */
class FollowingPane(onStop: (RdUserModel) -> Unit) : StatePane("state.stop") {
  private var user: RdUserModel? = null
  init { button!!.addActionListener { user?.let(onStop) } }
  fun setUser(user: RdUserModel?) {
    this.user = user
    label.text = CodeWithMeCommonBundle.message("state.following", user?.name ?: "")
  }
}

/** In full sync, with a stop button. */
class FullSyncPane(onStop: () -> Unit) : StatePane("state.stop") {
  init {
    label.text = CodeWithMeCommonBundle.message("state.full.sync")
    button!!.addActionListener { onStop() }
  }
}

/** Followed by others. */
class FollowedByPane : StatePane(null) {
  fun setFollowers(followers: List<RdUserModel>) {
    label.text = CodeWithMeCommonBundle.message("state.followed.by", followers.joinToString { it.name })
  }
}

/** Following stopped, with a resume button. */
class FollowingStoppedPane(onStart: (RdUserModel) -> Unit) : StatePane("state.resume") {
  private var user: RdUserModel? = null
  init { button!!.addActionListener { user?.let(onStart) } }
  fun setUser(user: RdUserModel?) {
    this.user = user
    label.text = CodeWithMeCommonBundle.message("state.following.stopped", user?.name ?: "")
  }
}

/** Full sync stopped, with a resume button. */
class FullSyncStoppedPane(onStart: (RdUserModel) -> Unit) : StatePane("state.resume") {
  private var user: RdUserModel? = null
  init { button!!.addActionListener { user?.let(onStart) } }
  fun setUser(user: RdUserModel?) {
    this.user = user
    label.text = CodeWithMeCommonBundle.message("state.full.sync.stopped", user?.name ?: "")
  }
}
