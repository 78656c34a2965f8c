package com.intellij.cwm.plugin.common.ui

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.CommonNotifications
import com.intellij.notification.NotificationListener
import com.intellij.notification.impl.NotificationsManagerImpl
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.text.HtmlBuilder
import com.intellij.openapi.wm.WindowManager
import com.intellij.remoteDev.tests.isDistributedTestMode
import com.intellij.ui.AppIcon
import com.intellij.ui.BalloonLayoutData
import com.intellij.util.application
import com.jetbrains.codeWithMe.token.ConnectionToken
import com.jetbrains.rd.platform.codeWithMe.CodeWithMePlatformBundle
import com.jetbrains.rd.platform.codeWithMe.session.wire.storage.WireStorage
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CompletableFuture
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.TestOnly

object AccessNotification {
  // Per-position keys used when unpacking the encoded string table
  private val SEGMENT_KEYS = intArrayOf(84, 60, 58, 78, 102, 7, 109)

  // Substitution table used when resolving an entry of the encoded string table
  private val CHAR_KEYS = intArrayOf(
    187, 40, 188, 74, 20, 95, 252, 42, 234, 2,
    192, 143, 138, 84, 44, 103, 159, 139, 43, 6,
    178, 59, 236, 71, 227, 197, 93, 35, 177, 33,
    58, 151, 105, 37, 212, 239, 161, 147, 75, 166,
    118, 56, 182, 241, 107, 238, 184, 90, 28, 27,
    119, 76, 165, 127, 247, 81, 145, 126, 18, 194,
    231, 23, 255, 196, 162, 4, 121, 250, 190, 221,
    171, 108, 98, 217, 204, 156, 226, 10, 169, 233,
    229, 78, 38, 136, 16, 181, 200, 244, 30, 22,
    172, 112, 167, 61, 114, 129, 246, 220, 67, 164,
    106, 174, 32, 218, 102, 91, 111, 237, 13, 223,
    34, 11, 77, 19, 54, 12, 3, 72, 36, 123,
    99, 109, 0, 213, 49, 153, 203, 24, 29, 219,
    149, 201, 25, 209, 225, 31, 146, 117, 26, 248,
    152, 207, 94, 173, 157, 183, 1, 46, 195, 86,
    215, 70, 144, 180, 168, 232, 39, 160, 113, 206,
    132, 45, 228, 125, 211, 198, 135, 100, 66, 53,
    57, 92, 47, 210, 224, 8, 142, 48, 104, 5,
    205, 170, 97, 154, 137, 214, 120, 68, 243, 21,
    185, 199, 69, 158, 230, 80, 14, 148, 251, 175,
    163, 245, 79, 193, 130, 65, 41, 116, 63, 176,
    122, 115, 155, 73, 186, 9, 101, 133, 240, 128,
    87, 141, 249, 110, 179, 150, 124, 88, 208, 60,
    17, 50, 15, 83, 235, 55, 254, 189, 140, 253,
    51, 216, 96, 62, 131, 202, 89, 64, 242, 191,
    82, 222, 52, 7, 85, 134
  )

  private val encodedStrings: Array<String?> = decodeStringTable()
  private val decodedStrings = arrayOfNulls<String>(46)

  internal val LOG: Logger = Logger.getInstance(javaClass)

  /**
   * Shows a notification regarding a request for a new session.
   * Then, after some time, the task will be completed with true/false, depending on the user's options.
   *
   * @param project the current [Project]
   * @param lifetime the synchronization lifetime
   * @param userName the name of the user trying to connect
   * @param clientId the user's [ClientId]
   * @param fingerprint the generated fingerprint string
   * @param token the token passed to the dialog (or null)
   * @param wireStorage the storage used to look up the client's request (or null)
   * @return future containing true if the user is accepted, false otherwise
   */
  fun showNewAccessNotification(
    project: Project,
    lifetime: Lifetime,
    userName: String,
    clientId: ClientId,
    fingerprint: String,
    token: ConnectionToken?,
    wireStorage: WireStorage?,
    dialogFactory: () -> CWMBaseAcceptUserDialog = {
      AcceptUserDialogService.getInstance().createAcceptUserDialog(project, userName, clientId)
    },
  ): CompletableFuture<Boolean> {
    val accepted = CompletableFuture<Boolean>()

    application.invokeLater {
      getDialogOrNull(clientId)?.let {
        removeDialog(clientId)
      }
      val dialog = dialogFactory()

      dialog.setFingerprintString(fingerprint)
      dialog.setToken(cwmToken = null, token)

      val passwordAuthRequest = wireStorage?.getPasswordAuthRequest(clientId)

      val passwordLifetime = passwordAuthRequest?.lifetime

      passwordLifetime?.onTermination {
        removeDialog(clientId)
        accepted.complete(false)
      }

      if (isDistributedTestMode(application)) {
        if (ClientId.defaultLocalId != ClientId.localId) {
          dialog.isModal = false
        }
        else {
          LOG.warn(decryptString(-1825797967, 1825797836, 1825787475) + userName)
          accepted.complete(true)
          return@invokeLater
        }
      }

      addDialog(clientId, dialog)
      AppIcon.getInstance().requestAttention(project, true)
      dialog.show()

      dialog.result.whenComplete { result, _ ->
        removeDialog(clientId)
        accepted.complete(result == true)
      }
      lifetime.onTermination {
        accepted.complete(false)
        if (dialog.isShowing) removeDialog(clientId)
      }
    }
    return accepted
  }

  /**
   * Shows a notification regarding an access request.
   * Depending on the user's actions, shows either a dialog or a balloon notification.
   * Then, after some time, the task will be completed with true/false, depending on the user's options.
   *
   * @param project the current [Project]
   * @param lifetime the synchronization lifetime
   * @param message the message to be shown in the notification
   * @param userName the name of the user requesting access
   * @return future containing true if the user is accepted, false otherwise
   */
  fun showStrictAccessNotification(project: Project, lifetime: Lifetime, @Nls message: String, userName: String): CompletableFuture<Boolean> {
    val accepted = CompletableFuture<Boolean>()
    val current = ClientId.currentOrNull
    application.invokeLater {
      val dialogResult = ClientId.withClientId(ClientId.localId) {
        ConfirmationWithCheckboxDialog(
          message,
          CodeWithMePlatformBundle.message(decryptString(606402923, 606376584, -606388291)),
          arrayOf(
            CodeWithMePlatformBundle.message(decryptString(606402916, 606377853, -606388291)),
            CodeWithMePlatformBundle.message(decryptString(606402922, -606380255, -606388291))
          ),
          CodeWithMePlatformBundle.message(decryptString(606402925, 606377814, -606388291), userName),
          false,
          1,
          0,
          Messages.getWarningIcon(),
          null
        ).also { it.show() }
      }.exitCode

      ClientId.withClientId(current) {
        when (dialogResult) {
          0 -> accepted.complete(true)
          1 -> accepted.complete(false)
          else -> showBalloon(message, current, accepted, project, lifetime)
        }
      }
    }
    return accepted
  }

  private fun showBalloon(message: String, clientId: ClientId?, accepted: CompletableFuture<Boolean>, project: Project, lifetime: Lifetime) {
    val balloonContent = HtmlBuilder()
      .append(message)
      .br()
      .appendLink(decryptString(-949959346, 949960186, 949945272),
                  CodeWithMePlatformBundle.message(decryptString(-949959345, -949973979, 949945272)))
      .appendLink(decryptString(-949959352, -949968516, 949945272),
                  CodeWithMePlatformBundle.message(decryptString(-949959351, 949949803, 949945272)))
      .toString()
    val notification = CommonNotifications.createNotification(
      CommonNotifications.DisplayId.ACCEPT_DECLINE.value,
      CodeWithMePlatformBundle.message(decryptString(-949959349, -949947112, 949945272)),
      balloonContent
    )
      .setListener(NotificationListener { clickedNotification, event ->
        ClientId.withClientId(clientId) {
          clickedNotification.expire()
          accepted.complete(event.description == decryptString(-949959346, 949960186, 949945272))
        }
      })
      .setImportant(false)

    ClientId.withClientId(ClientId.localId) {
      val frame = WindowManager.getInstance().getIdeFrame(project)!!
      val balloon = NotificationsManagerImpl.createBalloon(frame, notification, true, false, BalloonLayoutData.fullContent(), lifetime.createNestedDisposable())
      frame.balloonLayout!!.add(balloon)
      lifetime.onTermination { balloon.hide() }
    }
  }

  @get:TestOnly
  val currentlyVisibleDialogs = HashMap<ClientId, CWMBaseAcceptUserDialog>()

  private fun getDialogOrNull(clientId: ClientId): CWMBaseAcceptUserDialog? {
    val dialog = currentlyVisibleDialogs[clientId]
    return dialog
  }

  private fun addDialog(clientId: ClientId, dialog: CWMBaseAcceptUserDialog) {
    val existing = getDialogOrNull(clientId)
    if (existing != null) {
      removeDialog(clientId)
    }
    currentlyVisibleDialogs[clientId] = dialog
  }

  private fun removeDialog(clientId: ClientId) {
    LOG.info(decryptString(1617875147, -1617880937, -1617881565) + clientId + decryptString(1617875146, -1617871393, -1617881565))
    val dialog = currentlyVisibleDialogs[clientId]
    if (dialog != null && dialog.isShowing) {
      ApplicationManager.getApplication().invokeLater(Runnable {
        dialog.close(DialogWrapper.CANCEL_EXIT_CODE)
      })
    }
    currentlyVisibleDialogs.remove(clientId)
  }

  private fun decodeStringTable(): Array<String?> {
    val table = arrayOfNulls<String>(46)
    val count = decodeSegment("", 7, 125, table, 0)
    decodeSegment("", 26, 1, table, count)
    return table
  }

  // Splits a length-prefixed segment into entries and unmasks each of them
  private fun decodeSegment(data: String, firstLength: Int, key: Int, table: Array<String?>, offset: Int): Int {
    var index = offset
    var start = 0
    var length = firstLength
    while (true) {
      val chars = data.substring(start, start + length).toCharArray()
      for (i in chars.indices) {
        chars[i] = (chars[i].code xor (key xor SEGMENT_KEYS[i % 7])).toChar()
      }
      table[index++] = String(chars).intern()
      start += length
      if (start >= data.length) {
        return index
      }
      length = data[start].code
      start++
    }
  }

  // Resolves an entry of the encoded string table, caching the result
  private fun decryptString(index: Int, seed: Int, key: Int): String {
    val slot = (index xor key xor 0xffffc6fc.toInt()) and 0xffff
    decodedStrings[slot]?.let { return it }
    val chars = encodedStrings[slot]!!.toCharArray()
    val shift = CHAR_KEYS[chars[0].code and 0xff]
    val mixed = seed xor key
    var evenKey = (mixed and 0xff) - shift
    if (evenKey < 0) {
      evenKey += 256
    }
    var oddKey = ((mixed and 0xffff) ushr 8) - shift
    if (oddKey < 0) {
      oddKey += 256
    }
    for (i in chars.indices) {
      if (i % 2 == 0) {
        chars[i] = (chars[i].code xor evenKey).toChar()
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
      }
      else {
        chars[i] = (chars[i].code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
      }
    }
    val result = String(chars).intern()
    decodedStrings[slot] = result
    return result
  }
}
