/*
 * Holds an owner pane, a user manager and a lifetime so the pane can be refreshed later with a
 * no-argument call.
 */
package com.intellij.cwm.plugin.common.control.oldUi

import com.intellij.cwm.plugin.common.users.UserManager
import com.jetbrains.rd.util.lifetime.Lifetime

internal class CWMCirclesPaneShowUpdate(private val owner: CWMCirclesPane,
                                        private val userManager: UserManager,
                                        private val lifetime: Lifetime) {
  fun updateUser() {
    owner.update(userManager, lifetime)
  }
}
