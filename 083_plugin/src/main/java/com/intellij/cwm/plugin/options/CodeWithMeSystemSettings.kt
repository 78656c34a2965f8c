/*
 * Resolves the Code With Me lobby server configuration and publishes it through a state flow. On
 * startup it collects the enterprise provisioner state and turns each one into a
 * LobbyServerConfiguration. For the public state it checks the OS registry flag, then takes a URL
 * from a manual source or from the region default. isCodeWithMeEnabled derives a boolean flow from
 * the same state, and fetchCodeWithMeConfiguration suspends until loading has ended. Storing a URL
 * with setLobbyUrlToPropertiesComponent saves it and then re-emits a recomputed public
 * configuration.
 */
package com.intellij.cwm.plugin.options

import com.intellij.ide.Region
import com.intellij.ide.RegionSettings
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.remoteDev.OsRegistryConfigProvider
import java.net.URI
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Fetches Lobby URL and flag that indicates that use of CodeWithMe is enabled
 */
@Service(Service.Level.APP)
class CodeWithMeSystemSettings(private val coroutineScope: CoroutineScope) {
  companion object {
    /**
     * The getter builds a new URL object on every access.
     */
    val DEFAULT_LOBBY_URL: URL
      get() = URL("https://code-with-me.jetbrains.com")
  }

  /** URL of the lobby server together with the source it was taken from. */
  data class LobbyServerURL(val serverURL: URL, val urlSource: LobbyServerURLSource) {

    /**
     * Indicates that the URL has been specified explicitly (OS, properties or system settings).
     */
    val isSetExplicitly =
      urlSource is LobbyServerURLSource.OS ||
        urlSource is LobbyServerURLSource.Properties ||
        urlSource is LobbyServerURLSource.SystemSettings

    /** Can the URL be edited by the user? */
    val isEditable = urlSource !is LobbyServerURLSource.OS
  }

  /**
   * OS keeps the registry origin it was read from, and RegionalMap keeps the region's external
   * name.
   */
  sealed class LobbyServerURLSource {
    class OS(val origin: String?) : LobbyServerURLSource()
    data object Properties : LobbyServerURLSource()
    data object SystemSettings : LobbyServerURLSource()
    class RegionalMap(val region: String) : LobbyServerURLSource()
    data object Default : LobbyServerURLSource()
  }

  /**
   * Starts as Loading, so fetchCodeWithMeConfiguration suspends until the collector in init emits
   * another state.
   */
  internal val myCurrentConfig = MutableStateFlow<LobbyServerConfiguration>(LobbyServerConfiguration.Loading)

  /**
   * Lazy because currentConfig is declared further down and would not yet be initialized here
   * otherwise; the flow holds false until the first mapped value arrives.
   */
  val isCodeWithMeEnabled by lazy {
    currentConfig.map {
        when(it) {
            // Loading counts as disabled, while Public reads the OS flag again on each emission.
            LobbyServerConfiguration.Disabled -> false
            is LobbyServerConfiguration.Enterprise -> true
            LobbyServerConfiguration.Loading -> false
            is LobbyServerConfiguration.Public -> isCodeWithMeEnabledInOs()
        }
    }.stateIn(coroutineScope, SharingStarted.Eagerly, false)
  }

  private val osRegistryConfigProvider = OsRegistryConfigProvider("CodeWithMe")

  /**
   * Mapping regional external name to the URL of the lobby server in the region.
   */
  private val regionsMapping = mapOf(
    "china" to URI("https://code-with-me.jetbrains.com.cn")
  )

  private fun getRegionalLobbyUrl(region: Region): String? {
    return regionsMapping[region.externalName()]?.toString()?.trimEnd('/')
  }

  /**
   * Current configuration flow.
   */
  val currentConfig: StateFlow<LobbyServerConfiguration> = myCurrentConfig

  /** Waits for the first configuration that is not Loading. */
  suspend fun fetchCodeWithMeConfiguration(): LobbyServerConfiguration = currentConfig.first { it !is LobbyServerConfiguration.Loading }

  /**
   * Every provisioner state replaces the current configuration, so a later Loading emission hides
   * an earlier resolved one.
   */
  init {
    coroutineScope.launch {
      service<CodeWithMeEnterpriseConfiguration>().enterpriseConfiguration.collect {
        when (it) {
          CodeWithMeProvisionerState.Loading -> myCurrentConfig.emit(LobbyServerConfiguration.Loading)
          is CodeWithMeProvisionerState.Disabled -> myCurrentConfig.emit(LobbyServerConfiguration.Disabled)
          is CodeWithMeProvisionerState.Enterprise -> myCurrentConfig.emit(LobbyServerConfiguration.Enterprise(it.serviceEndpoint))
          CodeWithMeProvisionerState.Public -> {
            if (isCodeWithMeEnabledInOs()) {
              // The region default never returns null, so the public configuration always has a
              // URL.
              val url = getCodeWithMeManualConfiguration() ?: getCodeWithMeDefaultConfiguration()
              myCurrentConfig.emit(LobbyServerConfiguration.Public(url))
            } else {
              myCurrentConfig.emit(LobbyServerConfiguration.Disabled)
            }
          }
        }
      }
    }
  }

  /**
   * Gets CodeWithMe server's URL based on the selected region.
   */
  internal fun getCodeWithMeDefaultConfiguration(): LobbyServerURL {
    val region = RegionSettings.getRegion()
    val regionalURI = getRegionalLobbyUrl(region)

    // Returns early with the regional URL; the global default is used only when the region has no
    // mapping.
    regionalURI?.let { uri ->
      logger.info("Got regional URL for $region: $uri")
      return LobbyServerURL(URL(uri), LobbyServerURLSource.RegionalMap(region.externalName()))
    }
    return LobbyServerURL(DEFAULT_LOBBY_URL, LobbyServerURLSource.Default)
  }

  internal fun getCodeWithMeManualConfiguration(): LobbyServerURL? {
    val value = osRegistryConfigProvider.get("lobbyServerUrl")

    if (value != null) {
      logger.info("From OS (${value.osOriginLocation}): LobbyUrl='${(value.value as String).trimEnd('/')}'")
      return LobbyServerURL(URL((value.value as String).trimEnd('/')), LobbyServerURLSource.OS(value.osOriginLocation))
    }

    val lobbyUrlFromSettings = try {
      getPropertiesComponent().getValue("codeWithMe.lobby.url")?.trimEnd('/')
    }
    catch (t: Throwable) { // PropertiesComponent may be unavailable when not running in the IDE
      logger.error("Error while getting PropertiesComponent value: ${t.message}")
      null
    }

    if (lobbyUrlFromSettings != null) {
      logger.info("From PropertiesComponent: LobbyUrl='$lobbyUrlFromSettings'")
      return LobbyServerURL(URL(lobbyUrlFromSettings), LobbyServerURLSource.Properties)
    }

    val lobbyUrlFromSystemSettings = System.getProperties().getProperty("codeWithMe.internal.lobby.url", null)
      ?.trimEnd('/')

    if (lobbyUrlFromSystemSettings != null) {
      logger.info("From SystemSettings: LobbyUrl='$lobbyUrlFromSystemSettings'")
      return LobbyServerURL(URL(lobbyUrlFromSystemSettings), LobbyServerURLSource.SystemSettings)
    }

    return null
  }

  /**
   * The check can reject the change only when the current configuration is Public with an OS
   * source; any other configuration skips it.
   */
  fun setLobbyUrlToPropertiesComponent(url: URL?) {
    when (val current = currentConfig.value) {
      is LobbyServerConfiguration.Public -> {
        check(current.url.isEditable) { "Lobby URL is not editable." }
      }
      else -> {}
    }

    getPropertiesComponent().setValue("codeWithMe.lobby.url", url?.toString(), null)
    // The new configuration is computed in a coroutine, so currentConfig shows it only after that
    // coroutine runs; it always emits a Public configuration.
    coroutineScope.launch {
      val newManualConfiguration = getCodeWithMeManualConfiguration() ?: getCodeWithMeDefaultConfiguration()
      myCurrentConfig.emit(LobbyServerConfiguration.Public(newManualConfiguration))
    }
  }

  /**
   * Any failure is rethrown as a RuntimeException that keeps the original cause.
   */
  private fun getPropertiesComponent(): PropertiesComponent {
    try {
      return PropertiesComponent.getInstance()
    }
    catch (e: Throwable) {
      throw RuntimeException("Probably you are requesting propertiesComponent not from running ide.", e)
    }
  }

  /**
   * An unset key gives null and therefore enabled; "FALSE" is lowercased to "false", so any casing
   * of false disables it.
   */
  internal fun isCodeWithMeEnabledInOs(): Boolean {
    logger.debug("reading public configuration because got public CWM enterprise configuration")
    val value = osRegistryConfigProvider.get("isCodeWithMeHostEnabled")?.value?.lowercase()
    // Enabled unless explicitly set to "false"
    return value == "true" || value != "false"
  }

  class CodeWithMeDisabledException : Exception()
}
