// Stand-in of the host's guest-client launcher: it would download the client that fits the link's
// host and start it with the link; the stand-in prints that.
package com.intellij.remoteDev.downloader

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.standin.Host

object CodeWithMeGuestLauncher {
  @JvmStatic fun downloadCompatibleClientAndLaunch(applicationInfo: Any?, project: Project?, progressIndicator: ProgressIndicator?,
                                                   link: String, productName: String) {
    Host.show("guest client", "download a compatible $productName client and launch it with $link")
  }
}
