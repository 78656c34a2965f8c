/*
 * Shows the host prompts that approve a guest's access and reports each answer as a
 * CompletableFuture<Boolean>. The new-access path keeps at most one dialog per ClientId in a map,
 * replacing any earlier one. It settles false on decline, when the caller's lifetime ends, or when
 * the client's wire storage entry terminates. The strict path shows a checkbox confirmation and
 * falls back to a notification balloon, whose links then settle the answer. Log and bundle keys
 * come from decryptString, which decodes packed constants into a cache on first use.
 */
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
import com.jetbrains.codeWithMe.lobby.SessionToken
import com.jetbrains.rd.platform.codeWithMe.CodeWithMePlatformBundle
import com.jetbrains.rd.platform.codeWithMe.connection.wire.storage.WireStorage
import com.jetbrains.rd.util.lifetime.Lifetime
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.TestOnly

import java.util.HashMap
import java.util.concurrent.CompletableFuture

object AccessNotification {
  // Per-position masks applied to every packed string chunk
  private val CHUNK_MASKS = intArrayOf(98, 104, 65, 23, 102, 41, 65)

  /**
   * Lazy, so unpacking runs on the first decryptString call rather than when the object
   * initialises.
   */
  private val encryptedStrings: Array<String?> by lazy { unpackStrings() }

  /**
   * Cache slot i holds the decoded form of encryptedStrings[i]; its 46 slots match the array
   * unpackStrings builds.
   */
  private val decryptedStrings: Array<String?> = arrayOfNulls(46)

  // Key offsets selected by the first character of an encrypted string
  private val CHAR_SHIFTS = intArrayOf(
    81, 216, 139, 6, 170, 224, 189, 97, 96, 18,
    135, 54, 113, 177, 202, 2, 102, 98, 230, 122,
    180, 117, 236, 65, 131, 130, 70, 159, 193, 25,
    16, 95, 199, 4, 157, 67, 76, 94, 217, 125,
    15, 26, 198, 137, 12, 24, 160, 48, 185, 249,
    208, 79, 227, 133, 90, 42, 197, 50, 225, 93,
    191, 136, 45, 22, 80, 8, 211, 244, 20, 231,
    164, 124, 53, 183, 66, 247, 255, 134, 11, 200,
    215, 148, 46, 39, 87, 83, 158, 142, 82, 186,
    35, 85, 43, 1, 143, 242, 245, 30, 167, 151,
    41, 47, 252, 251, 108, 105, 196, 220, 33, 68,
    253, 19, 61, 75, 243, 210, 86, 206, 71, 64,
    138, 246, 163, 250, 17, 69, 74, 112, 212, 152,
    111, 101, 235, 195, 248, 241, 107, 154, 175, 238,
    40, 126, 59, 103, 34, 9, 88, 187, 214, 28,
    58, 237, 141, 240, 239, 37, 32, 232, 204, 123,
    223, 221, 149, 106, 31, 140, 127, 229, 118, 150,
    78, 161, 174, 219, 49, 0, 184, 60, 181, 10,
    27, 21, 179, 147, 115, 165, 168, 209, 172, 182,
    146, 29, 207, 36, 205, 13, 188, 203, 155, 38,
    55, 84, 153, 23, 5, 52, 144, 201, 169, 218,
    233, 228, 73, 128, 92, 57, 119, 176, 145, 100,
    120, 226, 89, 156, 192, 129, 132, 162, 51, 63,
    104, 114, 171, 56, 121, 62, 77, 173, 190, 222,
    254, 234, 109, 91, 7, 178, 14, 194, 3, 99,
    44, 110, 72, 213, 166, 116
  )

  private val LOG = Logger.getInstance(AccessNotification::class.java)

  /**
   * Plain HashMap without locking, written from the UI runnable and from completion and lifetime
   * callbacks.
   */
  private val currentlyVisibleDialogs: HashMap<ClientId, CWMBaseAcceptUserDialog> = HashMap()

  /**
   * Hands out the live map itself, so test changes affect the real registry.
   */
  @TestOnly
  fun getCurrentlyVisibleDialogs(): HashMap<ClientId, CWMBaseAcceptUserDialog> {
    return currentlyVisibleDialogs
  }

  private fun getDialogOrNull(clientId: ClientId): CWMBaseAcceptUserDialog? {
    return currentlyVisibleDialogs[clientId]
  }

  /**
   * Removing first makes an existing dialog for the same client get closed, not just overwritten
   * in the map.
   */
  private fun addDialog(clientId: ClientId, dialog: CWMBaseAcceptUserDialog) {
    getDialogOrNull(clientId)?.let {
      removeDialog(clientId)
    }
    currentlyVisibleDialogs[clientId] = dialog
  }

  /**
   * Drops the client's entry and closes its dialog if it is on screen; a repeated call finds no
   * entry, so it only logs.
   */
  internal fun removeDialog(clientId: ClientId) {
    val key = 108840334920945L.toInt()
    LOG.info(decryptString(1568645760 + 56098, -1568645760 - 55992, key) + clientId + decryptString(1568645760 + 56099, -1568645760 - 35353, key))
    val dialog = currentlyVisibleDialogs[clientId]
    if (dialog == null) {
      currentlyVisibleDialogs.remove(clientId)
      return
    }
    // close dialog
    if (dialog.isShowing) {
      // Closing is posted to the UI thread because this can run from lifetime or future callbacks.
      ApplicationManager.getApplication().invokeLater {
        dialog.close(DialogWrapper.CLOSE_EXIT_CODE)
      }
    }
    currentlyVisibleDialogs.remove(clientId)
  }

  /**
   * Returns at once; CompletableFuture.complete keeps only the first value, so the first of a
   * click, lifetime end or storage termination decides the answer.
   */
  fun showNewAccessNotification(
    project: Project,
    lifetime: Lifetime,
    userName: String,
    clientId: ClientId,
    fingerprint: String,
    token: SessionToken?,
    wireStorage: WireStorage?,
    dialogFactory: () -> CWMBaseAcceptUserDialog = {
      AcceptUserDialogService.getInstance().createAcceptUserDialog(project, userName, clientId)
    }
  ): CompletableFuture<Boolean> {
    val result = CompletableFuture<Boolean>()

    // All dialog work runs later on the UI thread.
    application.invokeLater {
      getDialogOrNull(clientId)?.let {
        removeDialog(clientId)
      }

      val dialog: CWMBaseAcceptUserDialog = dialogFactory()
      dialog.setFingerprintString(fingerprint)
      dialog.setToken(null, token)

      // With no storage, or no entry for this client, no termination watch is added.
      val storageEntryLifetime = wireStorage?.get(clientId)?.lifetime

      storageEntryLifetime?.onTermination {
        result.complete(false)
        removeDialog(clientId)
      }

      // In distributed test mode the default local client accepts without showing or registering a
      // dialog; other clients get a non-modal dialog so show() does not block.
      if (application.isDistributedTestMode) {
        if (ClientId.defaultLocalId == ClientId.localId) {
          val key = 130997631252326L.toInt()
          LOG.warn(decryptString(1128643770 + 51589, -1128774840 + 55299, key) + userName)
          result.complete(true)
          return@invokeLater
        }
        else {
          dialog.isModal = false
        }
      }

      // register dialog
      addDialog(clientId, dialog)

      AppIcon.getInstance().requestAttention(project, true)
      dialog.show()

      // Any exit code but OK, such as cancel or a window close, counts as a decline.
      dialog.result.whenComplete { clicked, _ ->
        if (clicked == DialogWrapper.OK_EXIT_CODE) {
          result.complete(true)
        }
        else {
          result.complete(false)
        }

        // after click, delete from queue
        removeDialog(clientId)
      }

      // After a click this is a no-op for the result, because the future is already complete.
      lifetime.onTermination {
        dialog.close(DialogWrapper.CANCEL_EXIT_CODE)
        result.complete(false)
        removeDialog(clientId)
      }
    }

    return result
  }

  fun showStrictAccessNotification(project: Project, lifetime: Lifetime, message: @Nls String, userName: String): CompletableFuture<Boolean> {
    val result = CompletableFuture<Boolean>()
    // Captured on the calling thread so the answer and any balloon run under the caller's client,
    // while the dialog itself runs as the local client.
    val currentClient = ClientId.currentOrNull
    application.invokeLater {
      val key = 88967732673768L.toInt()

      val exitCode = ClientId.withExplicitClientId(ClientId.localId) {
        ConfirmationWithCheckboxDialog(
          message,
          CodeWithMePlatformBundle.message(decryptString(1780061670 + 47007, -1780061670 - 40097, key)),
          arrayOf(CodeWithMePlatformBundle.message(decryptString(1780061670 + 47012, 1780061670 + 41896, key)), CodeWithMePlatformBundle.message(decryptString(1780061670 + 47006, 1780061670 + 47886, key))),
          CodeWithMePlatformBundle.message(decryptString(1780061670 + 47005, -1780061670 - 35972, key), userName),
          false,
          1,
          0,
          Messages.getWarningIcon(),
          null,
        ).let {
          // show() returns before exitCode is read, so the code relies on the dialog having
          // finished by then.
          it.show()
          it.exitCode
        }
      }

      ClientId.withExplicitClientId(currentClient) {
        when (exitCode) {
          DialogWrapper.OK_EXIT_CODE -> {
            result.complete(true)
          }

          DialogWrapper.CANCEL_EXIT_CODE -> {
            result.complete(false)
          }

          else -> {
            showBalloon(message, currentClient, result, project, lifetime)
          }
        }
      }
    }

    return result
  }

  private fun showBalloon(
    message: @Nls String,
    currentClientId: ClientId?,
    result: CompletableFuture<Boolean>,
    project: Project,
    lifetime: Lifetime,
  ) {
    val key = 140346936148369L.toInt()
    // The two links differ by their href, the first argument, which the listener later compares
    // against.
    val htmlBody = HtmlBuilder()
      .append(message)
      .br()
      .appendLink(decryptString(289795770 + 16930, 289795770 + 9929, key), CodeWithMePlatformBundle.message(decryptString(289795770 + 16931, 289795770 + 7671, key)))
      .appendLink(decryptString(289795770 + 16928, -289795770 - 23667, key), CodeWithMePlatformBundle.message(decryptString(289795770 + 16929, 289795770 + 26584, key)))
      .toString()

    val notification = CommonNotifications.createNotification(
      CommonNotifications.DisplayId.ACCEPT_DECLINE.value,
      CodeWithMePlatformBundle.message(decryptString(289795770 + 16927, 289795770 + 21480, key)), htmlBody)

    // Any link click hides and expires the notification, so it answers at most once.
    notification.setListener(NotificationListener { notification, event ->
      notification.hideBalloon()
      notification.expire()
      ClientId.withExplicitClientId(currentClientId) {
        // Decodes the same constant as the first link's href, so that link accepts and every other
        // link declines.
        if (event.description == decryptString(289795770 + 16930, 289795770 + 9929, 140346936148369L.toInt())) {
          result.complete(true)
        }
        else {
          result.complete(false)
        }
      }
    }).setImportant(false)

    ClientId.withExplicitClientId(ClientId.localId) {
      // Both !! assertions need the project to have an open IDE frame with a balloon layout;
      // otherwise this throws.
      val frame = WindowManager.getInstance().getIdeFrame(project)!!
      // The disposable is nested in lifetime, so the balloon is disposed when the lifetime ends.
      val balloon = NotificationsManagerImpl.createBalloon(frame, notification, true, false, BalloonLayoutData.fullContent(), lifetime.createNestedDisposable())
      val balloonLayout = frame.balloonLayout!!
      balloonLayout.add(balloon)
      lifetime.onTermination {
        if (!balloon.isDisposed) {
          balloon.hide()
        }
      }
    }
  }

  // Splits each length-prefixed blob into chunks and unmasks every chunk with the blob's key
  private fun unpackStrings(): Array<String?> {
    val strings = arrayOfNulls<String>(46)
    var count = 0
    // Each Triple is a blob, the length of its first chunk and its key. After each chunk, one char
    // gives the next chunk's length. With 7, chars 0..6 form chunk one and char 7 holds length L,
    // so chunk two spans 8..7+L.
    for ((blob, firstLength, blobKey) in listOf(Triple("", 7, 61), Triple("", 26, 99))) {
      var length = firstLength
      var offset = 0
      while (true) {
        val chars = blob.substring(offset, offset + length).toCharArray()
        var i = 0
        do {
          // The mask cycles with the position inside the chunk, so position 8 reuses
          // CHUNK_MASKS[1].
          chars[i] = (chars[i].code xor (blobKey xor CHUNK_MASKS[i % 7])).toChar()
          i++
        } while (i < chars.size)
        // The shared count keeps numbering across blobs, so the second blob's chunks follow the
        // first's in the array.
        strings[count++] = String(chars).intern()
        offset += length
        if (offset >= blob.length) break
        // A length char is consumed and skipped; it is never decoded into a string.
        length = blob[offset].code
        offset++
      }
    }
    return strings
  }

  // Decodes a packed string constant once and caches it
  private fun decryptString(id: Int, seed: Int, salt: Int): String {
    // The slot is the low 16 bits of id xor salt xor 0x7147, so callers choose id relative to salt
    // to reach a given entry.
    val index = (id xor salt xor 0x7147) and 0xffff
    decryptedStrings[index]?.let { return it }
    val chars = encryptedStrings[index]!!.toCharArray()
    // The low byte of the first encoded char picks the shift applied to both keys.
    val shift = CHAR_SHIFTS[chars[0].code and 0xff]
    val mixed = seed xor salt
    // Even positions start from the low byte of seed xor salt and odd ones from the next byte,
    // each minus shift and wrapped into 0..255; 10 - 81 = -71 becomes 185.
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
        // The key rotates right by 3 within 8 bits and is then xored with the char just decoded.
        // Key 185 rotates to 55, so each key depends on earlier output of the same parity.
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
      }
      else {
        chars[i] = (chars[i].code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
      }
    }
    // Interned before caching, so later calls return the same instance.
    val decrypted = String(chars).intern()
    decryptedStrings[index] = decrypted
    return decrypted
  }
}
