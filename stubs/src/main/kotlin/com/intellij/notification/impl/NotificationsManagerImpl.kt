// Stand-in of the IDE host's balloon maker: a balloon for a notification, shown by printing it.
package com.intellij.notification.impl

import com.intellij.notification.Notification
import com.intellij.notification.Notifications
import com.intellij.openapi.Disposable
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.IdeFrame
import com.intellij.ui.BalloonLayoutData

class NotificationsManagerImpl {
  companion object {
    /**
     * Ignores the frame, callout, click-outside and layout arguments, which the host's balloon
     * uses.
     */
    @JvmStatic fun createBalloon(frame: IdeFrame, notification: Notification, showCallout: Boolean, hideOnClickOutside: Boolean,
                                 layoutData: BalloonLayoutData, parentDisposable: Disposable): Balloon {
      val balloon = Balloon { Notifications.Bus.notify(notification) }
      Disposer.register(parentDisposable) { balloon.hide() }
      return balloon
    }
  }
}
