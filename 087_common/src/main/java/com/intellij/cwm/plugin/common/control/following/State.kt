package com.intellij.cwm.plugin.common.control.following

/** What the local user does in the session: the mark and pane shown around the followed component. */
enum class State { NONE, FOLLOWING, FULL_SYNC, FOLLOWED_BY, FOLLOWING_STOPPED, FULL_SYNC_STOPPED }
