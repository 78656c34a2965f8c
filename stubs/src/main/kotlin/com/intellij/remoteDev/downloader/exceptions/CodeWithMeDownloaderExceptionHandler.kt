// Stand-in of the IDE host's handler of download/availability errors: shows them as an error dialog.
package com.intellij.remoteDev.downloader.exceptions

import com.intellij.openapi.ui.Messages

object CodeWithMeDownloaderExceptionHandler {
  @JvmStatic fun handle(title: String, exception: Throwable) = Messages.showErrorDialog(exception.message, title)
}
