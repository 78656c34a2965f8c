/*
 * Turns frontend connection states into user-facing dialogs and process exit. handleState maps a
 * failed connection through toStateResult into an ExitState and hands it to applyState. An
 * ExitState goes to exitApplication, which switches to the EDT, maps the exit code to a
 * ConnectionCode and shows the matching dialog with exitWithCode as its close callback. Message
 * keys and labels are not written inline: decodeString resolves them by index from a companion
 * table filled once at class initialization, and caches each result on first use.
 */
package com.intellij.cwm.frontend.connection

import com.intellij.cwm.frontend.notifications.GuestNotifications
import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.ui.Messages
import com.intellij.util.application
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.rd.platform.codeWithMe.client.state.ConnectionFailedState
import com.jetbrains.rd.platform.codeWithMe.client.state.ConnectionState
import com.jetbrains.rd.platform.codeWithMe.client.state.ExitState
import com.jetbrains.rd.platform.codeWithMe.connection.ConnectionFailureReason
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.connection.ConnectionCode
import com.jetbrains.thinclient.connection.messages.ConnectionFailureMessage
import com.jetbrains.thinclient.connection.status.ConnectionStatusPresenter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Presents information about CWM frontend's connection status.
 */
class ConnectionStatusHandler(scope: CoroutineScope) : ConnectionStatusPresenter(scope) {
  /**
   * Built once, at construction: a decoded prefix followed by the client id of the session that is
   * current at that moment.
   */
  override val clientLabel: String =
    decodeString(141387609, 141382965, 141383816) + ClientSessionsUtil.getCurrentSession(application).clientId.value + ""

  override suspend fun handleState(state: ConnectionState) {
    // The when is a statement with no else, so any other ConnectionState is ignored.
    when (state) {
      is ConnectionFailedState -> applyState(state.toStateResult())
      is ExitState -> exitApplication(state.exitCode, state.message)
    }
  }

  override suspend fun exitApplication(exitCode: Int, message: String?) {
    // ModalityState.any() lets this block run on the EDT even while another modal dialog is open;
    // it must run there because showConnectionDialog asserts the event dispatch thread.
    withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      // exitWithCode is passed as onClose, so the process exits only when the chosen branch calls
      // it; for CONNECTED and RECONNECTED it never runs, and this call returns without exiting.
      showConnectionDialog(connectionCodeOf(exitCode), message) { exitWithCode(exitCode) }
    }
  }

  /**
   * Each terminal branch either calls onClose directly or hands it to a dialog; onClose defaults
   * to null, so a caller may show a dialog without a follow-up action.
   */
  private fun showConnectionDialog(connectionCode: ConnectionCode, message: String?, onClose: (() -> Unit)? = null) {
    // Fails immediately if called off the EDT.
    ThreadingAssertions.assertEventDispatchThread()

    when (connectionCode) {
      // Neither of these two codes invokes onClose.
      ConnectionCode.CONNECTED -> return // do nothing
      ConnectionCode.RECONNECTED -> return  // do nothing as well
      ConnectionCode.DISCONNECTED, ConnectionCode.CLOSED -> {
        // No dialog is shown here; the callback runs at once.
        onClose?.invoke()
      }
      ConnectionCode.GUEST_LIMIT_REACHED -> {
        GuestNotifications.showGuestLimitReachedDialog(onClose = onClose)
      }
      ConnectionCode.GATEWAY_CONNECTION_TIMEOUT -> {
        Messages.showErrorDialog(PlatformFrontendSplitBundle.message(decodeString(-837049805, -837042389, -837050912)),
                                 PlatformFrontendSplitBundle.message(decodeString(-837049804, -837055529, -837050912))
        )
        // Messages.showErrorDialog blocks until the user dismisses it, so onClose runs only
        // afterwards, whereas the other dialog branches pass the callback on to
        // GuestNotifications.
        onClose?.invoke()
      }
      ConnectionCode.NO_RETRIES -> {
        GuestNotifications.showNoRetriesLeftDialog(onClose = onClose)
      }
      ConnectionCode.SESSION_NOT_FOUND -> {
        // For this code the message carries the session name; a null message throws
        // IllegalArgumentException, and onClose is then not called.
        val sessionName = requireNotNull(message) { decodeString(-837049803, 837030876, -837050912) }
        GuestNotifications.showSessionNotFoundDialog(sessionName, onClose)
      }
      ConnectionCode.CONNECTION_DECLINED -> {
        GuestNotifications.showCwmConnectionDeclinedDialog(message, onClose = onClose)
      }
      ConnectionCode.FREE_SESSION_ENDED -> {
        GuestNotifications.showFreeSessionEndedDialog(onClose = onClose)
      }
      ConnectionCode.KICKED_BY_HOST -> {
        GuestNotifications.showKickedByHostDialog(onClose = onClose)
      }
      ConnectionCode.OTHER_CONTROLLER_LAUNCHED -> {
        GuestNotifications.showSessionEndedByHostDialog(message, onClose = onClose)
      }
      ConnectionCode.HOST_EXITING -> {
        GuestNotifications.showCwmHostExitingDialog(message, onClose = onClose)
      }
      ConnectionCode.UNRECOVERABLE_ERROR, ConnectionCode.CWM_ERROR -> {
        // Falls back to a bundle text when no message was supplied.
        val msg = message ?: CodeWithMeCommonBundle.message(decodeString(-837049802, -837051242, -837050912))
        GuestNotifications.showCwmErrorDialog(msg, onClose = onClose)
      }
      else -> {
        // Any code without its own branch throws IllegalStateException with clientLabel and the
        // code, so onClose is never called for it.
        error(clientLabel + decodeString(-837049801, 837051627, -837050912) + connectionCode)
      }
    }
  }

  /**
   * Only three failure reasons are mapped, each pairing that code's exitCode with the text of a
   * ConnectionFailureMessage built for the same reason.
   */
  private fun ConnectionFailedState.toStateResult(): ExitState = when (reason) {
    ConnectionFailureReason.UserDeclined -> ExitState(ConnectionCode.CONNECTION_DECLINED.exitCode,
                                                      ConnectionFailureMessage(
                                                        ConnectionFailureReason.UserDeclined).text)
    ConnectionFailureReason.GuestLimitReached -> ExitState(ConnectionCode.GUEST_LIMIT_REACHED.exitCode,
                                                           ConnectionFailureMessage(
                                                             ConnectionFailureReason.GuestLimitReached).text)
    ConnectionFailureReason.OtherControllerLaunched -> ExitState(ConnectionCode.OTHER_CONTROLLER_LAUNCHED.exitCode,
                                                                 ConnectionFailureMessage(
                                                                   ConnectionFailureReason.OtherControllerLaunched).text)
    else -> {
      // Any other reason throws IllegalStateException naming it, so handleState produces no
      // ExitState for it.
      error(decodeString(-1537687516, -1537683124, -1537671172) + reason)
    }
  }

  /**
   * The tables are shared by all instances and are filled once, when the companion is initialized.
   */
  companion object {
    // Per-position keys used when unpacking the encoded string table.
    private val SEGMENT_KEYS = intArrayOf(52, 82, 106, 102, 1, 69, 80)

    // Substitution table selected by the first character of an encoded string.
    private val SHIFT_TABLE = intArrayOf(
      201, 87, 141, 159, 27, 5, 49, 168, 183, 229,
      108, 24, 143, 194, 171, 17, 166, 188, 26, 18,
      191, 220, 215, 99, 186, 199, 238, 177, 153, 71,
      92, 234, 198, 106, 245, 164, 42, 14, 40, 227,
      202, 130, 170, 189, 45, 119, 136, 29, 41, 175,
      73, 203, 86, 222, 255, 237, 25, 146, 102, 15,
      20, 147, 133, 107, 35, 23, 228, 225, 246, 148,
      56, 232, 115, 176, 76, 105, 122, 109, 120, 28,
      12, 182, 98, 150, 185, 126, 230, 96, 19, 116,
      101, 124, 57, 160, 209, 48, 52, 4, 149, 165,
      226, 129, 13, 140, 111, 66, 162, 181, 135, 70,
      156, 63, 100, 72, 204, 244, 11, 152, 137, 95,
      59, 54, 75, 3, 21, 223, 68, 0, 219, 80,
      241, 117, 251, 236, 193, 216, 47, 38, 55, 218,
      16, 167, 235, 64, 210, 252, 154, 132, 50, 125,
      32, 93, 113, 90, 123, 88, 197, 192, 94, 7,
      31, 142, 83, 97, 178, 208, 9, 158, 180, 139,
      36, 212, 163, 84, 131, 61, 239, 174, 60, 37,
      138, 110, 213, 112, 190, 53, 2, 145, 184, 44,
      253, 77, 250, 233, 46, 195, 39, 169, 69, 157,
      187, 85, 62, 58, 82, 134, 81, 221, 224, 104,
      79, 103, 211, 179, 91, 118, 214, 6, 240, 247,
      121, 65, 10, 34, 205, 51, 217, 155, 173, 43,
      196, 172, 74, 249, 243, 67, 144, 207, 206, 8,
      89, 248, 128, 161, 127, 151, 30, 114, 200, 254,
      33, 78, 22, 242, 231, 1
    )

    /**
     * Both arrays use the same index: encodedStrings is filled by init, and decodedStrings caches
     * decodeString results lazily.
     */
    private val encodedStrings: Array<String?> = arrayOfNulls(9)
    private val decodedStrings: Array<String?> = arrayOfNulls(9)

    init {
      val count = unpackStrings("", 2, 96, 0)
      // The second call starts at the index returned by the first, so its segments fill the slots
      // that follow the first call's segments.
      unpackStrings("", 30, 122, count)
    }

    /**
     * Splits [blob] into length-prefixed segments (the first one has [firstLength] characters),
     * unmasks each with [key] and stores them starting at [start]. Returns the next free index.
     */
    private fun unpackStrings(blob: String, firstLength: Int, key: Int, start: Int): Int {
      // count is the next free slot in encodedStrings.
      var count = start
      var offset = 0
      var length = firstLength
      while (true) {
        val chars = blob.substring(offset, offset + length).toCharArray()
        for (j in chars.indices) {
          // Each character is masked with key combined with a SEGMENT_KEYS entry that cycles every
          // seven positions, so j = 8 uses SEGMENT_KEYS[1].
          chars[j] = (chars[j].code xor (key xor SEGMENT_KEYS[j % 7])).toChar()
        }
        encodedStrings[count++] = String(chars).intern()
        offset += length
        // Stops once offset reaches or passes the end of the blob and returns the next free index.
        if (offset >= blob.length) {
          return count
        }
        // Every segment after the first is preceded by one character whose code is its length;
        // offset then skips that character.
        length = blob[offset].code
        offset++
      }
    }

    private fun decodeString(id: Int, seed: Int, salt: Int): String {
      // Only the low 16 bits of id xor salt xor 0x3fd0 are kept, and the result must fall within
      // the nine slots or the array access throws.
      val index = (id xor salt xor 0x3fd0) and 0xffff
      // A cached result is returned without decoding again.
      decodedStrings[index]?.let { return it }

      // The !! throws if init never filled this slot.
      val chars = encodedStrings[index]!!.toCharArray()
      // The low byte of the first character selects the shift, so strings with different first
      // characters use different shifts.
      val shift = SHIFT_TABLE[chars[0].code and 0xff]
      val mixed = seed xor salt
      // The low byte of seed xor salt minus the shift is wrapped into 0..255; for example, 10
      // minus 49 gives -39, which becomes 217.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      // oddKey is derived in the same way, from the second byte of seed xor salt.
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      // Even and odd positions each keep their own running key.
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // The key is rotated right by 3 within 8 bits and mixed with the character just
          // produced, so each output depends on every earlier character of the same parity.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      // The result is interned and cached, so later calls with the same index return the same
      // instance.
      val decoded = String(chars).intern()
      decodedStrings[index] = decoded
      return decoded
    }
  }
}
