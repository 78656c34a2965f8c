// Stand-in of the IDE host's queued update, merged with a pending one of the same identity.
package com.intellij.util.ui.update

abstract class Update(val identity: Any) : Runnable {
  abstract override fun run()
}
