/*
 * Checks how CodeWithMeSystemSettings resolves the lobby URL. Candidate sources are set as system
 * properties and a stored property, and the provisioner is driven through Loading back to Public
 * so the settings rebuild their configuration. A source is then removed after each lookup, so each
 * lookup shows the next source in line. The second test checks that a URL from the OS cannot be
 * edited and that an OS switch yields Disabled. Every source, except the OS switch that its own
 * test clears, is cleared after each test so none leaks into the next.
 */
package options

import com.intellij.cwm.plugin.options.CodeWithMeEnterpriseConfiguration
import com.intellij.cwm.plugin.options.CodeWithMeProvisionerState
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings.LobbyServerURLSource
import com.intellij.cwm.plugin.options.LobbyServerConfiguration
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.components.service
import join.waitFor
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The public lobby URL is taken from the OS, then the stored property, then the system property, then the region, then the default. */
class LobbyUrlOrderTest {
  private val settings = service<CodeWithMeSystemSettings>()
  private val provisioner = service<CodeWithMeEnterpriseConfiguration>().enterpriseConfiguration

  /** The provisioner says "public" again, as after a restart: the configuration is worked out anew. */
  private fun reprovision(): LobbyServerConfiguration {
    // A settings service just created holds Loading until its collector has taken the provisioner's first state.
    waitFor("the first configuration") { settings.currentConfig.value != LobbyServerConfiguration.Loading }
    // Passing through Loading and waiting for the settings to show it ensures the next non-Loading
    // value is newly computed, not the configuration from before.
    provisioner.value = CodeWithMeProvisionerState.Loading
    waitFor("loading") { settings.currentConfig.value == LobbyServerConfiguration.Loading }
    provisioner.value = CodeWithMeProvisionerState.Public
    waitFor("a configuration") { settings.currentConfig.value != LobbyServerConfiguration.Loading }
    return settings.currentConfig.value
  }

  /**
   * The cast fails with ClassCastException unless the result is Public.
   */
  private fun lookUp() = (reprovision() as LobbyServerConfiguration.Public).url

  @AfterEach fun clear() {
    listOf("standin.os.CodeWithMe.lobbyServerUrl", "codeWithMe.internal.lobby.url", "ide.region").forEach { System.clearProperty(it) }
    PropertiesComponent.getInstance().unsetValue("codeWithMe.lobby.url")
  }

  @Test fun `the lobby URL is picked in the code's order`() {
    // All four sources are set at once, and each is cleared after it has been seen, so every
    // lookup exposes the next one down.
    System.setProperty("standin.os.CodeWithMe.lobbyServerUrl", "http://127.0.0.1:1/os/")
    PropertiesComponent.getInstance().setValue("codeWithMe.lobby.url", "http://127.0.0.1:2/properties", null)
    System.setProperty("codeWithMe.internal.lobby.url", "http://127.0.0.1:3/system")
    System.setProperty("ide.region", "china")

    val os = lookUp()
    assertEquals("http://127.0.0.1:1/os" to false, os.serverURL.toString() to os.isEditable)
    System.clearProperty("standin.os.CodeWithMe.lobbyServerUrl")
    assertEquals("http://127.0.0.1:2/properties", lookUp().serverURL.toString())
    PropertiesComponent.getInstance().unsetValue("codeWithMe.lobby.url")
    assertEquals("http://127.0.0.1:3/system", lookUp().serverURL.toString())
    System.clearProperty("codeWithMe.internal.lobby.url")
    val regional = lookUp()
    // With only the region "china" left, the host ends in ".cn" and the URL does not count as set
    // explicitly.
    assertTrue(regional.serverURL.host.endsWith(".cn") && !regional.isSetExplicitly, regional.serverURL.toString())
    System.clearProperty("ide.region")
    assertEquals(LobbyServerURLSource.Default, lookUp().urlSource)
  }

  @Test fun `an OS lobby URL cannot be changed, and an OS switch disables sessions`() {
    System.setProperty("standin.os.CodeWithMe.lobbyServerUrl", "http://127.0.0.1:1/os")
    lookUp()
    // runCatching keeps the refusal as a value, so its message can be compared.
    val refused = runCatching { settings.setLobbyUrlToPropertiesComponent(java.net.URL("http://127.0.0.1:2")) }.exceptionOrNull()
    assertEquals("Lobby URL is not editable.", refused?.message)

    System.setProperty("standin.os.CodeWithMe.isCodeWithMeHostEnabled", "false")
    try {
      // With the OS switch false, the configuration is Disabled rather than Public.
      assertEquals(LobbyServerConfiguration.Disabled, reprovision())
    }
    finally {
      // Clearing the switch and looking up again leaves the shared settings in a Public
      // configuration before the next test.
      System.clearProperty("standin.os.CodeWithMe.isCodeWithMeHostEnabled")
      lookUp()
    }
  }
}
