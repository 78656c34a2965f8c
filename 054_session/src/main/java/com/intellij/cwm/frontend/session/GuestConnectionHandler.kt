/*
 * Reacts to guest connection state changes by showing a dialog and, for terminal states, exiting
 * the client. onConnectionState turns a Declined state into a Terminated one through toTerminated
 * and passes it to handleTerminated, while a Terminated state goes to showExitDialog, which
 * switches to the EDT and lets showConnectionDialog choose a dialog from the connection code. The
 * exit callback is handed to that dialog or invoked directly, and some codes never invoke it.
 * Fixed text comes from decodeString, which reads a companion table that the companion's init
 * fills before any lookup.
 */
package com.intellij.cwm.frontend.session

import com.intellij.cwm.frontend.notifications.GuestNotifications
import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.ui.Messages
import com.intellij.util.application
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.rd.platform.codeWithMe.decline.DeclineReason
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.connection.ConnectionCode
import com.jetbrains.thinclient.connection.decline.DeclineMessage
import com.jetbrains.thinclient.connection.handler.ConnectionHandlerBase

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GuestConnectionHandler(scope: CoroutineScope) : ConnectionHandlerBase(scope) {
  /**
   * Built once at construction from the current client session's id, so the handler must be
   * created while a client session is current.
   */
  val clientTag: String = decodeString(1118289240 - 33607, 1118289240 - 19743, 39600716739976L.toInt()) + ClientSessionsUtil.getCurrentSession(application).clientId.value + ""

  override suspend fun onConnectionState(state: ConnectionStateKind) {
    // Other state kinds fall through the when and are ignored.
    when (state) {
      is ConnectionStateKind.Declined -> handleTerminated(state.toTerminated())
      is ConnectionStateKind.Terminated -> showExitDialog(state.exitCode, state.message)
    }
  }

  suspend fun showExitDialog(exitCode: Int, message: String?) {
    // ModalityState.any() lets the dialog run even while another modal dialog is open.
    withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      // The callback exits with the same code that arrived, not with the code fromExitCode
      // produced.
      showConnectionDialog(fromExitCode(exitCode), message) {
        exitApplication(exitCode)
      }
    }
  }

  /**
   * Must run on the EDT; codes that reach no dialog either invoke onClose directly or drop it, so
   * the application only exits if that branch calls onClose.
   */
  private fun showConnectionDialog(connectionCode: ConnectionCode, message: String?, onClose: (() -> Unit)? = null) {
    ThreadingAssertions.assertEventDispatchThread()
    val stringKey = 41928828099104L.toInt()

    // OK and PROJECT_NOT_SELECTED leave onClose uncalled; codes not listed reach the else branch,
    // which throws IllegalStateException prefixed with clientTag.
    when (connectionCode) {
      ConnectionCode.OK -> Unit
      ConnectionCode.PROJECT_NOT_SELECTED -> {
        // do nothing
      }
      ConnectionCode.GUEST_LIMIT_REACHED -> GuestNotifications.showGuestLimitReachedDialog(onClose = onClose)
      // These codes close without showing anything.
      ConnectionCode.WRONG_PROJECT, ConnectionCode.OTHER_CONTROLLER_LAUNCHED -> onClose?.invoke()
      ConnectionCode.CONNECTION_DECLINED -> GuestNotifications.showCwmConnectionDeclinedDialog(message, onClose = onClose)
      ConnectionCode.CRITICAL_ERROR -> {
        // showErrorDialog blocks until dismissed, so onClose runs only afterwards.
        Messages.showErrorDialog(
          PlatformFrontendSplitBundle.message(decodeString(1357360920 + 9891, -1357360920 - 9682, stringKey)),
          PlatformFrontendSplitBundle.message(decodeString(1357360920 + 9892, 1357360920 + 16420, stringKey))
        )
        onClose?.invoke()
      }
      ConnectionCode.NO_RETRIES_LEFT -> GuestNotifications.showNoRetriesLeftDialog(onClose = onClose)
      // A null message here throws IllegalArgumentException instead of showing the dialog.
      ConnectionCode.SESSION_NOT_FOUND -> GuestNotifications.showSessionNotFoundDialog(requireNotNull(message) { decodeString(1357360920 + 9893, -1357360920 - 4656, stringKey) }, onClose)
      // Falls back to a bundle message when no message was supplied.
      ConnectionCode.WORKSPACES_ARE_NOT_AVAILABLE, ConnectionCode.WORKSPACE_NOT_FOUND -> GuestNotifications.showCwmErrorDialog(message ?: CodeWithMeCommonBundle.message(decodeString(1357360920 + 9894, 1357360920 + 3186, stringKey)), onClose = onClose)
      ConnectionCode.HOST_EXITING -> GuestNotifications.showCwmHostExitingDialog(message, onClose = onClose)
      ConnectionCode.HOST_TIMEOUT -> GuestNotifications.showSessionEndedByHostDialog(message, onClose = onClose)
      ConnectionCode.FREE_SESSION_ENDED -> GuestNotifications.showFreeSessionEndedDialog(onClose = onClose)
      ConnectionCode.CWM_HOST_KICKED -> GuestNotifications.showKickedByHostDialog(onClose = onClose)
      else -> error(clientTag + decodeString(1357360920 + 9895, -1357360920 - 12764, stringKey) + connectionCode)
    }
  }

  /**
   * Only the three listed decline reasons are mapped; any other reason throws
   * IllegalStateException.
   */
  private fun ConnectionStateKind.Declined.toTerminated(): ConnectionStateKind.Terminated {
    val messageCode: Pair<ConnectionCode, String> = when (reason) {
      DeclineReason.UserDeclined -> ConnectionCode.CONNECTION_DECLINED to DeclineMessage(DeclineReason.UserDeclined).text()
      DeclineReason.GuestLimitReached -> ConnectionCode.GUEST_LIMIT_REACHED to DeclineMessage(DeclineReason.GuestLimitReached).text()
      DeclineReason.OtherControllerLaunched -> ConnectionCode.OTHER_CONTROLLER_LAUNCHED to DeclineMessage(DeclineReason.OtherControllerLaunched).text()
      else -> error(decodeString(-788123910 - 38695, -788123910 - 19808, 71342913607747L.toInt()) + reason)
    }

    // The code is turned into an exit code so the Terminated state carries the same data a
    // host-sent termination would.
    return ConnectionStateKind.Terminated(messageCode.first.toExitCode(), messageCode.second)
  }

  private companion object {
    // encoded string table and the cache of already decoded entries
    private val encodedStrings = arrayOfNulls<String>(9)
    /**
     * Cache indexed like encodedStrings; a filled slot is returned without decoding again.
     */
    private val decodedStrings = arrayOfNulls<String>(9)

    /**
     * Cycled by position modulo 7 and combined with the unpack key.
     */
    private val CHUNK_MASK = intArrayOf(61, 94, 98, 111, 80, 27, 78)

    /**
     * 256 entries, indexed by the low byte of an entry's first char.
     */
    private val KEY_SHIFT = intArrayOf(
      174, 31, 95, 112, 250, 82, 120, 19, 15, 138, 164, 123, 173, 121, 77, 205,
      185, 117, 30, 248, 36, 247, 228, 227, 13, 192, 17, 16, 246, 133, 189, 217,
      188, 33, 181, 50, 240, 9, 103, 64, 109, 100, 175, 86, 200, 196, 179, 4,
      152, 32, 38, 151, 89, 199, 230, 254, 225, 27, 142, 12, 156, 39, 198, 150,
      10, 147, 42, 166, 2, 114, 195, 108, 48, 169, 115, 232, 63, 234, 58, 61,
      60, 226, 245, 184, 161, 163, 132, 107, 93, 244, 213, 241, 130, 111, 29, 159,
      22, 182, 170, 167, 221, 41, 127, 209, 102, 1, 49, 204, 139, 212, 55, 91,
      65, 190, 66, 46, 134, 110, 96, 255, 194, 242, 70, 75, 104, 237, 72, 197,
      157, 239, 218, 78, 162, 57, 74, 45, 202, 113, 144, 168, 216, 7, 116, 26,
      236, 206, 14, 84, 97, 211, 40, 105, 183, 88, 207, 62, 233, 76, 178, 238,
      106, 92, 253, 231, 3, 54, 90, 68, 154, 158, 99, 69, 71, 18, 180, 249,
      252, 79, 126, 148, 215, 8, 98, 153, 131, 137, 140, 47, 101, 20, 23, 155,
      210, 28, 251, 214, 193, 208, 220, 219, 129, 35, 191, 25, 235, 56, 52, 73,
      223, 149, 21, 224, 203, 186, 125, 165, 124, 6, 201, 136, 141, 94, 0, 176,
      118, 145, 229, 243, 172, 5, 44, 119, 171, 67, 83, 11, 59, 135, 37, 177,
      87, 160, 43, 187, 85, 122, 222, 80, 81, 53, 128, 143, 51, 34, 146, 24
    )

    init {
      val next = unpack("", 2, 106, 0)
      // Starts at the index the first call returned, so the second blob's chunks follow the
      // first's in the table.
      unpack("", 30, 39, next)
    }

    // Splits a blob of length-prefixed chunks into the table; the first chunk's length is given.
    private fun unpack(blob: String, firstLength: Int, key: Int, start: Int): Int {
      // Next free slot of encodedStrings; returned so a later call can continue from it.
      var count = start
      var position = 0
      var length = firstLength
      while (true) {
        // After the first chunk, each chunk is preceded by one char whose code is its length.
        val chars = blob.substring(position, position + length).toCharArray()
        for (i in chars.indices) {
          chars[i] = (chars[i].code xor (key xor CHUNK_MASK[i % 7])).toChar()
        }
        encodedStrings[count++] = String(chars).intern()
        position += length
        // Stops once the blob is consumed; a blob ending mid-length would fail in substring.
        if (position >= blob.length) {
          return count
        }
        length = blob[position].code
        position++
      }
    }

    private fun decodeString(id: Int, seed: Int, key: Int): String {
      // The result must land in 0..8, the size of both tables, or the array access throws.
      val slot = (id xor key xor 0x4f98) and 0xffff
      decodedStrings[slot]?.let { return it }
      val chars = encodedStrings[slot]!!.toCharArray()
      val shift = KEY_SHIFT[chars[0].code and 0xff]
      val mixed = seed xor key
      // Wraps into 0..255: a low byte of 10 with shift 174 gives -164, then 92.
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
          // Rotates the 8-bit key right by 3 and mixes in the decoded char: 92 rotates to 139,
          // which is then XORed with the char and masked to a byte.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      // Interned and cached, so repeated calls with the same arguments return the same instance.
      val result = String(chars).intern()
      decodedStrings[slot] = result
      return result
    }
  }
}
