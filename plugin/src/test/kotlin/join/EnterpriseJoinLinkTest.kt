/*
 * Points the provisioner at an enterprise endpoint served by a local lobby and runs GetJoinLink to
 * see a session created there. It then swaps in an endpoint whose token flow fails and expects
 * that failure's text in an error. provision sets the endpoint, waits until the system settings
 * take up the enterprise configuration, queues the two answers and runs the action. AfterEach
 * disposes the project, sets the provisioner back to Public, waits for the settings to follow and
 * stops the lobby.
 */
package join

import com.intellij.cwm.plugin.options.CodeWithMeEnterpriseConfiguration
import com.intellij.cwm.plugin.options.CodeWithMeProvisionerState
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.options.EnterpriseAuthTokenResult
import com.intellij.cwm.plugin.options.EnterpriseServiceEndpoint
import com.intellij.cwm.plugin.options.LobbyServerConfiguration
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.standin.Host
import com.intellij.standin.openProject
import com.intellij.standin.performAction
import kotlinx.coroutines.flow.flowOf
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files

/** A provisioner that names an enterprise service: sessions are created there with its tokens. */
class EnterpriseJoinLinkTest {
  /**
   * Field order matters: hostLobby points the settings at the lobby and clears Host.answers and
   * Host.shown before the project opens.
   */
  private val lobby = hostLobby()
  private val project: Project = openProject(Files.createTempDirectory("host").toString())
  private val provisioner = service<CodeWithMeEnterpriseConfiguration>().enterpriseConfiguration

  private fun provision(token: EnterpriseAuthTokenResult) {
    // The endpoint's token flow emits just the one token given.
    provisioner.value = CodeWithMeProvisionerState.Enterprise(EnterpriseServiceEndpoint(lobby.url, flowOf(token)))
    // The settings change is observed by polling, and the action must not run until the enterprise
    // configuration is current.
    waitFor("the enterprise configuration") { service<CodeWithMeSystemSettings>().currentConfig.value is LobbyServerConfiguration.Enterprise }
    Host.answers.addAll(listOf("accept", "ok"))
    performAction(project, "GetJoinLink")
  }

  @AfterEach fun close() {
    project.dispose()
    provisioner.value = CodeWithMeProvisionerState.Public
    waitFor("the public configuration") { service<CodeWithMeSystemSettings>().currentConfig.value is LobbyServerConfiguration.Public }
    lobby.stop()
  }

  @Test fun `the session is created at the enterprise service, and a token failure shows the error`() {
    provision(EnterpriseAuthTokenResult.Success(EnterpriseAuthTokenResult.AuthToken(mapOf("Authorization" to "Bearer t"))))
    waitFor("the link") { Host.shown.any { it.startsWith("clipboard: ${lobby.url}/") } }
    // The lobby holds exactly one session, and its id must follow the lobby URL in the copied
    // link.
    val sessionId = lobby.sessions.keys.single()
    assertTrue(Host.shown.any { it.startsWith("clipboard: ${lobby.url}/$sessionId#") }, Host.shown.toString())

    project.dispose()
    // A second project is opened to run the action against the failing endpoint.
    val other = openProject(Files.createTempDirectory("host").toString())
    try {
      val failing = EnterpriseServiceEndpoint(lobby.url, flowOf(EnterpriseAuthTokenResult.Failure("token expired")))
      provisioner.value = CodeWithMeProvisionerState.Enterprise(failing)
      // The wait is for this exact endpoint instance, since the configuration is already
      // enterprise from the first part.
      waitFor("the new endpoint") { (service<CodeWithMeSystemSettings>().currentConfig.value as? LobbyServerConfiguration.Enterprise)?.serviceEndpoint === failing }
      Host.answers.add("ok")
      performAction(other, "GetJoinLink")
      // Only the end of the error line is matched: the fixed prefixes followed by the failure text
      // from the token result.
      waitFor("the error") { Host.shown.any { it.endsWith("Could not create the invitation link: Failed to get authorization token: token expired") } }
    }
    finally {
      other.dispose()
    }
  }
}
