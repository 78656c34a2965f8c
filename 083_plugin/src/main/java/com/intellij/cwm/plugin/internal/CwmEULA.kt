/*
 * Loads a bundled HTML agreement once, reports whether the user has accepted it, and shows a
 * dialog for accepting it. The lazy document is shared by both public methods. In the dialog, the
 * accept button records acceptance. Ticking the checkbox enables that button and moves focus to
 * it.
 */
package com.intellij.cwm.plugin.internal

import com.intellij.DynamicBundle
import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.ide.gdpr.EndUserAgreement
import com.intellij.ide.gdpr.showAgreementUi
import com.intellij.openapi.diagnostic.logger
import com.intellij.util.ResourceUtil
import java.util.ResourceBundle

internal object CwmEULA {

  private fun getCommonEulaBundle(): ResourceBundle = DynamicBundle.getResourceBundle(javaClass.classLoader, "messages.AgreementsBundle")

  /**
   * Read from the classpath root on first use. A missing resource throws IllegalStateException,
   * and `use` closes the stream after the text is read.
   */
  private val eula: EndUserAgreement.Document by lazy {
    val docName = "cwmHostEua"
    val stream = CwmEULA::class.java.getResourceAsStream("/$docName.html")
                 ?: throw IllegalStateException("Can't find CWM Host EULA text")
    stream.use { EndUserAgreement.Document(docName, ResourceUtil.loadText(it)) }
  }

  /**
   * Logs the result on every call and returns the accepted flag unchanged.
   */
  fun isAccepted() = eula.isAccepted().also {
    if (it) {
      logger<CwmEULA>().info("EULA is accepted")
    }
    else {
      logger<CwmEULA>().info("EULA is not accepted")
    }
  }

  fun showEulaAcceptanceDialog() = showAgreementUi {
    htmlText = eula.text
    exitOnCancel = false
    useRtfPane = false
    title = CodeWithMeBackendBundle.message("license.terms.title")
    // Declining closes with code 1 and records nothing.
    declineButton(CodeWithMeBackendBundle.message("userAgreement.dialog.decline")) { it.close(1) }
    // Accepting records acceptance before closing with code 0, so a later isAccepted call returns
    // true.
    acceptButton(getCommonEulaBundle().getString("userAgreement.dialog.continue"), false) {
      EndUserAgreement.setAccepted(eula)
      it.close(0)
    }
    checkBox(getCommonEulaBundle().getString("userAgreement.dialog.checkBox")) {
      enableAcceptButton(it.isSelected)
      if (it.isSelected) {
        focusToAcceptButton()
      }
    }
  }
}
