package com.intellij.cwm.plugin.common.users

/**
 * Marks the follow requests this client fires itself: the model's signals tell them back to this
 * client's own handlers too, which skip them while [isLocalChange] is true.
 */
object UserRequestFollowingCookie {
  private val localChange = ThreadLocal.withInitial { false }

  fun isLocalChange(): Boolean = localChange.get()

  fun using(block: () -> Unit) {
    val outer = localChange.get()
    localChange.set(true)
    try {
      block()
    }
    finally {
      localChange.set(outer)
    }
  }
}
