/*
 * Keeps telephonyUsersCounter equal to the number of users joined to a call, using nested
 * lifetimes for each user entry, telephony value and joined period.
 */
package com.intellij.cwm.plugin.following

import com.jetbrains.rd.util.reactive.whenTrue

internal fun LocalFollowMeManager.observeUserProperties() {
  commonFollowMeManager.userProperties.view(serviceLifetime) { userPropertiesLifetime, entry ->
    entry.value.telephonyProperty.view(userPropertiesLifetime) { telephonyPropertiesLifetime, telephony ->
      // Count users while they are joined to a call
      telephony?.isJoinedToCall?.whenTrue(telephonyPropertiesLifetime) {
        // Requires the counter to already hold a value, since !! throws otherwise.
        commonFollowMeManager.telephonyUsersCounter.set(commonFollowMeManager.telephonyUsersCounter.valueOrNull!! + 1)
        // Undoes the increment when that joined period ends.
        it.onTermination {
          commonFollowMeManager.telephonyUsersCounter.set(commonFollowMeManager.telephonyUsersCounter.valueOrNull!! - 1)
        }
      }
    }
  }
}
