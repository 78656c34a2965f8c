package com.intellij.cwm.plugin.following

import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.codeWithMe.model.TelephonyProperties
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.whenTrue

/**
 * Observes user properties to keep the telephony users counter of a [LocalFollowMeManager] up to date.
 */
internal class LocalUserPropertiesObserver(private val manager: LocalFollowMeManager) {
  /**
   * Starts observing user properties for the lifetime of the manager's service.
   *
   * Each user's telephony properties are observed for as long as that user's entry lives.
   */
  fun start() {
    manager.commonFollowMeManager.userProperties
      .view(manager.serviceLifetime) { userPropertiesLifetime: Lifetime, entry: Map.Entry<*, *> ->
        observeUserProperties(userPropertiesLifetime, entry)
      }
  }

  // Counts the user while the given lifetime is alive.
  private fun countTelephonyUser(lifetime: Lifetime) {
    manager.commonFollowMeManager.telephonyUsersCounter.set(
      (manager.commonFollowMeManager.telephonyUsersCounter.valueOrNull!! as Number).toInt() + 1
    )
    lifetime.onTermination {
      manager.commonFollowMeManager.telephonyUsersCounter.set(
        (manager.commonFollowMeManager.telephonyUsersCounter.valueOrNull!! as Number).toInt() - 1
      )
    }
  }

  private fun observeTelephony(
    lifetime: Lifetime,
    telephonyProperties: TelephonyProperties?,
  ) {
    val isJoinedToCall = telephonyProperties?.isJoinedToCall ?: return
    isJoinedToCall.whenTrue(lifetime) {
      countTelephonyUser(it)
    }
  }

  private fun observeUserProperties(
    lifetime: Lifetime,
    entry: Map.Entry<*, *>,
  ) {
    val userProperties = entry.value as RdUserProperties
    userProperties.telephonyProperty
      .view(lifetime) { telephonyLifetime: Lifetime, telephonyProperties: TelephonyProperties? ->
        observeTelephony(telephonyLifetime, telephonyProperties)
      }
  }
}
