/*
 * Loads the bundled host agreement document once and either reports whether it has been accepted
 * or shows a dialog that records acceptance. Both public functions go through the lazy `eula`, so
 * the HTML resource is read only on first use, and a missing resource fails at that point.
 */
package com.intellij.cwm.connection.backend.internal

import com.intellij.DynamicBundle
import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.ide.gdpr.EndUserAgreement
import com.intellij.ide.gdpr.showAgreementUi
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.util.ResourceUtil
import java.util.ResourceBundle

/* Called on demand when calling isAccepted or showEulaAcceptanceDialog */
internal object CwmEULA {
  /**
   * A getter, not a stored value, so the bundle is looked up again on every access.
   */
  private val commonEulaBundle: ResourceBundle
    get() = DynamicBundle.getResourceBundle(CwmEULA::class.java.classLoader, "messages.AgreementsBundle")

  private val eula by lazy {
    @Suppress("HardCodedStringLiteral")
    val name = "cwmHostEua"
    val path = "/$name.html"
    // If the resource is absent this throws; because the lazy value then stays uninitialized, the
    // next access retries the load.
    val stream = CwmEULA::class.java.getResourceAsStream(path) ?: error("Can't find CWM Host EULA text")
    stream.use {
      EndUserAgreement.Document(name, ResourceUtil.loadText(it))
    }
  }

  fun isAccepted(): Boolean {
    return eula.isAccepted().also {
      if (it) {
        logger<CwmEULA>().info("EULA is accepted")
      }
      else {
        logger<CwmEULA>().info("EULA is not accepted")
      }
    }
  }

  fun showEulaAcceptanceDialog(): Boolean {
    return showAgreementUi {
        @Suppress("HardCodedStringLiteral")
        setHtmlText(eula.text)
        exitOnCancel = false
        useRtfPane = false

        setTitle(CodeWithMeBackendBundle.message("license.terms.title"))
        declineButton(CodeWithMeBackendBundle.message("userAgreement.dialog.decline")) { it.close(DialogWrapper.CANCEL_EXIT_CODE) }
        // The `false` argument goes with the checkbox below, which is what enables this button.
        // Acceptance is recorded before the dialog closes with the OK code.
        acceptButton(commonEulaBundle.getString("userAgreement.dialog.continue"), false) { dialogWrapper -> EndUserAgreement.setAccepted(eula); dialogWrapper.close(DialogWrapper.OK_EXIT_CODE) }
        // Ticking enables the accept button and moves focus to it, so the user must tick before
        // continuing; unticking disables it again.
        checkBox(commonEulaBundle.getString("userAgreement.dialog.checkBox")) {
          enableAcceptButton(it.isSelected)
          if (it.isSelected) {
            focusToAcceptButton()
          }
        }
      }
    }
}
