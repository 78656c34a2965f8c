// Stand-in of rd's catch helper: runs an action and logs what it throws.
package com.jetbrains.rd.util

import com.intellij.openapi.diagnostic.Logger

fun catch(action: () -> Unit) {
  try { action() } catch (e: Throwable) { Logger.getInstance("rd").error("Exception in catch block", e) }
}
