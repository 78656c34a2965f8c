package com.intellij.cwm.plugin.join

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.remoteDev.downloader.CodeWithMeGuestLauncher
import com.jetbrains.rd.platform.codeWithMe.CodeWithMePlatformBundle
import com.jetbrains.rd.platform.codeWithMe.options.CodeWithMeSystemSettings
import org.jetbrains.annotations.ApiStatus
import java.net.URI

/**
 * Service that connects to a remote host by a join link.
 */
@ApiStatus.Internal
@Service
class ConnectToRemoteFromHostService {

  companion object {
    /**
     * This is an application-level service. A failed lookup throws, naming the class loader and
     * client, rather than returning null.
     */
    fun getInstance(): ConnectToRemoteFromHostService {
      val serviceClass = ConnectToRemoteFromHostService::class.java
      return ApplicationManager.getApplication().getService(serviceClass)
             ?: throw RuntimeException("Cannot find service ${serviceClass.name}" +
                                       " (classloader=${serviceClass.classLoader}" +
                                       ", client=${ClientId.currentOrNull}" + ")")
    }
  }

  /**
   * Connect to a remote cwm endpoint with the given [link]
   * @param link The link can be
   *  - a http(s) link, which is opened in the browser or, for well-known lobby servers, in the client, or
   *  - any other link, which directly opens the client.
   */
  fun connect(link: URI, project: Project?) {
    val scheme = link.scheme

    // http and https links go through handleCodeWithMeUrl. Any other scheme skips the browser and
    // launches a compatible client with the full link.
    when (scheme) {
      "http", "https" -> handleCodeWithMeUrl(link, project)
      else -> CodeWithMeGuestLauncher.downloadCompatibleClientAndLaunch(
        applicationInfo = null,
        project = project,
        progressIndicator = null,
        link = link.toString(),
        productName = CodeWithMePlatformBundle.message("product.name")
      )
    }
  }

  private fun browseToCodeWithMeUrl(link: URI) {
    BrowserUtil.browse(link)
  }

  private fun handleCodeWithMeUrl(link: URI, project: Project?) {
    // Order matters here. The short-link check runs first, so a short link opens in the browser
    // even when its host is a well-known lobby domain.
    when {
      link.isShortCWMLink() -> browseToCodeWithMeUrl(link)
      // Only hosts listed in wellKnownLobbyServersDomains launch the client directly. Other long
      // links fall through to the browser.
      CodeWithMeSystemSettings.wellKnownLobbyServersDomains.contains(link.host) -> {
        CodeWithMeGuestLauncher.downloadCompatibleClientAndLaunch(
          applicationInfo = null,
          project = project,
          progressIndicator = null,
          link = link.toString(),
          productName = CodeWithMePlatformBundle.message("product.name")
        )
      }
      else -> browseToCodeWithMeUrl(link)
    }
  }
}
