package join

import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.options.LobbyServerConfiguration
import com.intellij.ide.gdpr.EndUserAgreement
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.components.service
import com.intellij.standin.Host
import com.intellij.standin.lobby.LobbyServer
import kotlinx.coroutines.runBlocking
import java.net.URL

/** Waits up to 20 s for [condition]. */
fun waitFor(what: String, condition: () -> Boolean) {
  val deadline = System.currentTimeMillis() + 20_000
  while (!condition()) {
    check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what; shown: ${Host.shown}" }
    Thread.sleep(20)
  }
}

/** A replacement lobby server that the host's settings point at (as a user sets the lobby URL), with a fresh host user. */
fun hostLobby(): LobbyServer {
  val server = LobbyServer(port = 0)
  val settings = service<CodeWithMeSystemSettings>()
  runBlocking { settings.fetchCodeWithMeConfiguration() }
  settings.setLobbyUrlToPropertiesComponent(URL(server.url))
  waitFor("the lobby URL") {
    (settings.currentConfig.value as? LobbyServerConfiguration.Public)?.url?.serverURL?.toString() == server.url && settings.isCodeWithMeEnabled.value
  }
  EndUserAgreement.reset()
  Host.answers.clear()
  Host.shown.clear()
  return server
}

fun LobbyServer.stop() {
  close()
  PropertiesComponent.getInstance().unsetValue("codeWithMe.lobby.url")
}
