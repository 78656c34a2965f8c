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

/** A pane about one user, whose button acts on that user. */
abstract class UserStatePane(buttonKey: String, private val messageKey: String, onClick: (RdUserModel) -> Unit) : StatePane(buttonKey) {
  private var user: RdUserModel? = null
  init { button!!.addActionListener { user?.let(onClick) } }
  fun setUser(user: RdUserModel?) {
    this.user = user
    label.text = CodeWithMeCommonBundle.message(messageKey, user?.name ?: "")
  }
}

/** Following a user, with a stop button. */
class FollowingPane(onStop: (RdUserModel) -> Unit) : UserStatePane("state.stop", "state.following", onStop)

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
class FollowingStoppedPane(onStart: (RdUserModel) -> Unit) : UserStatePane("state.resume", "state.following.stopped", onStart)

/** Full sync stopped, with a resume button. */
class FullSyncStoppedPane(onStart: (RdUserModel) -> Unit) : UserStatePane("state.resume", "state.full.sync.stopped", onStart)
