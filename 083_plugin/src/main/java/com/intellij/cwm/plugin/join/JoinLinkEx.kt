/*
 * Extension helpers on lobby responses. One builds the join link that is shared with guests; the
 * other tells whether the lobby server build is recent enough to support the new UI.
 */
package com.intellij.cwm.plugin.join

import com.intellij.openapi.application.ApplicationInfo
import com.intellij.ui.NewUiValue
import com.intellij.util.withFragment
import com.intellij.util.text.VersionComparatorUtil
import com.jetbrains.codeWithMe.lobby.CodeWithMeFeature
import com.jetbrains.codeWithMe.lobby.CreateSessionResponse
import com.jetbrains.codeWithMe.lobby.ServerInfoResponse
import com.jetbrains.rd.platform.codeWithMe.connection.SelfSignedCertificate
import java.net.URI

internal fun CreateSessionResponse.getShareableJoinLink(hostCertificate: SelfSignedCertificate.SelfSignedCertificateData): URI {
  // The short joinUrl is returned as-is only when short links are enabled locally and the lobby
  // enabled the ShortLinks feature for the host. Otherwise a fragment carrying the product code,
  // the certificate fingerprint and the new UI flag is attached.
  return if (RdServerLobbySessionManager.isShortLinksEnabled() &&
             hostFeaturesToEnable.contains(CodeWithMeFeature.ShortLinks)) {
    joinUrl
  }
  else {
    val productCode = ApplicationInfo.getInstance().build.productCode
    val fragment = "p=" + productCode + "&fp=" + hostCertificate.fingerprint + "&newUi=" + NewUiValue.isEnabled()
    joinUrl.withFragment(fragment)
  }
}

internal fun ServerInfoResponse.isSupportsNewUi(): Boolean {
  val requiredNewUiServerBuildNumber = "1952"
  // Uses version-aware comparison, so a server build "1960" passes and "1900" fails; a build equal
  // to "1952" passes.
  return VersionComparatorUtil.compare(this.lobbyServerBuildNumber, requiredNewUiServerBuildNumber) >= 0
}
