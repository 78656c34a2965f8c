/*
 * On project open, reads internal system properties and does one of two things. It can start
 * direct TCP guest access on a fixed port, or it can obtain a session join link from the lobby
 * server and write that link to a file. Setting both the port and the file is rejected as mutually
 * exclusive. A shared atomic flag lets only the first call in the process do this work. Every
 * failure, including the deliberate `error` calls, is caught and logged instead of propagating.
 */
package com.intellij.cwm.plugin.internal

import com.intellij.cwm.plugin.join.RdServerJoinLinkManager
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.options.LobbyServerConfiguration
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.RdCoroutineHost
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.refactoring.rename.inplace.InplaceRefactoring
import com.intellij.util.application
import com.jetbrains.rd.platform.util.IdeaRdLoggerFactor
import com.jetbrains.rd.util.ILoggerFactory
import com.jetbrains.rd.util.Statics
import com.jetbrains.rdserver.startup.RdServerDirectConnectionsListener
import com.jetbrains.rdserver.startup.RdServerPort
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import kotlinx.coroutines.flow.first
import java.net.InetAddress
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.path.writeText

class RdServerOnProjectOpen : ProjectActivity {

  companion object {
    /**
     * Parsed with toIntOrNull, so a non-numeric value counts as unset.
     */
    const val listenOnProjectOpenPortProperty = "codeWithMe.internal.listenPortOnProjectOpen"
    /**
     * Used only when the port property is set.
     */
    const val listenOnInterfaceProperty = "codeWithMe.internal.listenOn"

    // The file to write the session join link into.
    private const val createSessionJoinLinkFileOnProjectOpenProperty = "codeWithMe.internal.createSessionJoinLinkFileOnProjectOpen"
    private val logger: Logger = Logger.getInstance(RdServerOnProjectOpen::class.java)
    /**
     * Lives in the companion object, so one flag covers every project opened in the process.
     */
    private val initiatedListening = AtomicBoolean(false)
  }

  override suspend fun execute(project: Project) {
    try {
      // The flag is claimed before any setup, so a first attempt that throws is never retried.
      if (initiatedListening.getAndSet(true)) return

      // Routes rd logging through the IDE's logger factory before any rd work starts.
      Statics<ILoggerFactory>().push(IdeaRdLoggerFactor)

      RdCoroutineHost.init()

      InplaceRefactoring.setShowBalloonInHeadlessMode(true)

      // TCP guests.
      val listenPort = System.getProperty(listenOnProjectOpenPortProperty)?.toIntOrNull()
      val listenInterface = System.getProperty(listenOnInterfaceProperty)

      // A relative path is resolved against the process working directory.
      val joinLinkFile = System.getProperty(createSessionJoinLinkFileOnProjectOpenProperty)
        ?.let { Path.of(it).toAbsolutePath() }

      // error throws IllegalStateException, which is caught at the bottom, so neither mode starts.
      if (listenPort != null && joinLinkFile != null) {
        error("Auto-listening via TCP and a auto-creating a session are mutually exclusive.")
      }

      if (listenPort != null) {
        logger.info("CWM debug connection parameters: $listenOnProjectOpenPortProperty=${listenPort}, $listenOnInterfaceProperty=${listenInterface}")
        // In unattended mode the port gets a real listener. Otherwise only a debug join link is
        // requested, and its result is discarded.
        if (UnattendedHostManager.getInstance().isUnattendedMode) {
          logger.info("Unattended host debug connection parameters: $listenOnProjectOpenPortProperty=${listenPort}, $listenOnInterfaceProperty=${listenInterface}")
          val inetAddress = listenInterface?.let { InetAddress.getByName(it) }
          RdServerDirectConnectionsListener.getInstance().startListener(project.lifetime, application.service<UnattendedHostManager>().connectionManager,
                                                                        inetAddress,
                                                                        RdServerPort.Fixed(listenPort), true, true)
        } else {
          // With no interface property set, the link targets the loopback address 127.0.0.1.
          RdServerJoinLinkManager.getInstance(project).getDebugJoinLink(listenInterface ?: "127.0.0.1", listenPort)
        }
      }

      // Session guests.
      if (joinLinkFile == null) return

      logger.info("$createSessionJoinLinkFileOnProjectOpenProperty=$joinLinkFile")
      // Ensures no earlier link remains at this path before the new one is written.
      if (Files.exists(joinLinkFile)) {
        logger.info("$joinLinkFile already exists, deleting it.")
        // Move the existing file aside to a temporary name, then delete it.
        val tmpname = Files.createTempFile(joinLinkFile.parent, "", ".tmp").toAbsolutePath()
        Files.move(joinLinkFile, tmpname, StandardCopyOption.REPLACE_EXISTING)
        logger.info("Moved: ${joinLinkFile} -> ${tmpname}")
        Files.delete(tmpname)
        logger.info("Deleted: ${tmpname}")
      }

      val systemSettings = service<CodeWithMeSystemSettings>()
      // Suspends until the settings flow emits a configuration other than Loading.
      val currentConfig = systemSettings.currentConfig.first { it !is LobbyServerConfiguration.Loading }

      // The Disabled and Enterprise configurations abort through error; only Public goes on to
      // request a link.
      if (currentConfig == LobbyServerConfiguration.Disabled) {
        error("Code With Me is Disabled by enterprise policy")
      } else if (currentConfig is LobbyServerConfiguration.Enterprise) {
        error("Code With Me Enterprise is not supported for test join links.")
      } else if (currentConfig is LobbyServerConfiguration.Public) {
        // The lobby URL is switched only when it is editable and still equals the default. The
        // logged URL below comes from the snapshot taken above, so it shows the value from before
        // the switch.
        if (currentConfig.url.isEditable && currentConfig.url.serverURL == CodeWithMeSystemSettings.DEFAULT_LOBBY_URL) {
          logger.error("Production server URI is used with the test-specific flag for generating join links on start. Setting lobby server URI to staging.")
          service<CodeWithMeSystemSettings>().setLobbyUrlToPropertiesComponent(URL("https://codewithme-lobby-staging.api.jetbrains.com"))
        }
        logger.info("Lobby server URI=${currentConfig.url.serverURL}")
        // Blocks for at most one minute. A timeout throws TimeoutException, which the catch below
        // logs.
        val joinLink = RdServerJoinLinkManager.getInstance(project).getJoinLink().toCompletableFuture().get(1, TimeUnit.MINUTES)
        logger.info("Received $joinLink to write into $joinLinkFile")
        // Creates the file or overwrites it with the link's string form.
        joinLinkFile.writeText(joinLink.toString())
        logger.info("Written $joinLink to $joinLinkFile")
      } else {
        error("Should not be in loading state")
      }
    }
    catch (t: Throwable) {
      // Logs at error level with the throwable attached and does not rethrow.
      thisLogger().error("Unable to listen on project open: ${t.message}", t)
    }
  }
}
