/*
 * Shows the dialog that matches each connection state change on the guest side, and closes the
 * connection when a dialog is dismissed or no dialog is needed. Terminated states go straight to
 * the dialog path. Declined states are first turned into a Terminated state that carries an exit
 * code and a decline message, and are then handed to the inherited handleConnectionState. Dialog
 * work is switched onto the EDT, and showConnectionDialog asserts that thread before it picks a
 * dialog by connection code. Texts come from a companion string table that is unpacked once and
 * decoded on first use of each entry.
 */
package com.intellij.cwm.connection.dialogs

import com.intellij.cwm.frontend.notifications.GuestNotifications
import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.ui.Messages
import com.intellij.platform.split.connection.ConnectionDeclineReason
import com.intellij.util.application
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.connection.ConnectionCode
import com.jetbrains.thinclient.connection.decline.DeclineReasonMessage
import com.jetbrains.thinclient.connection.state.AbstractConnectionStateNotifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ConnectionStateNotifier(scope: CoroutineScope) : AbstractConnectionStateNotifier(scope) {
  /**
   * Computed once, at construction, from the client session current at that moment. It is used
   * only as the prefix of the error raised for an unhandled connection code.
   */
  val sessionLabel: String = run {
    val clientIdValue = ClientSessionsUtil.getCurrentSession(application).clientId.value
    decodeString(-587888412, 587881535, -587861120) + clientIdValue + ""
  }

  /**
   * States other than Terminated and Declined are ignored.
   */
  override suspend fun onConnectionStateChanged(state: ConnectionStateKind) {
    when (state) {
      is ConnectionStateKind.Terminated -> {
        showTerminationDialog(state.exitCode, state.message)
      }
      is ConnectionStateKind.Declined -> {
        handleConnectionState(toTerminated(state))
      }
      else -> {}
    }
  }

  suspend fun showTerminationDialog(exitCode: Int, message: String?) {
    // ModalityState.any() lets the dialog appear even while another modal dialog is open, instead
    // of waiting for it to close.
    withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      val connectionCode = connectionCodeOf(exitCode)
      // closeConnection becomes onClose, so it runs only on branches that invoke onClose; for
      // CONNECTION_DECLINED and NORMAL_EXIT it is not called here.
      showConnectionDialog(connectionCode, message) {
        closeConnection(exitCode)
      }
    }
  }

  private fun showConnectionDialog(connectionCode: ConnectionCode, message: String?, onClose: (() -> Unit)? = null) {
    // Every branch may open Swing dialogs, so callers must already be on the EDT, as
    // showTerminationDialog arranges.
    ThreadingAssertions.assertEventDispatchThread()

    with(GuestNotifications) {
      when (connectionCode) {
        // These codes show nothing and do not invoke onClose.
        ConnectionCode.CONNECTION_DECLINED, ConnectionCode.NORMAL_EXIT -> {}
        // The user closed the connection or a restart was requested, so it closes without any
        // dialog.
        ConnectionCode.CLOSED_BY_USER, ConnectionCode.RESTART_REQUESTED -> onClose?.invoke()
        ConnectionCode.GUEST_LIMIT_REACHED -> showGuestLimitReachedDialog(onClose = onClose)
        ConnectionCode.CONNECTION_LOST -> {
          // The error dialog is modal, so onClose runs only after the user dismisses it.
          Messages.showErrorDialog(PlatformFrontendSplitBundle.message(decodeString(41128893, 41152016, 41150683)),
                                   PlatformFrontendSplitBundle.message(decodeString(41128890, -41141109, 41150683)))
          onClose?.invoke()
        }
        ConnectionCode.NO_RETRIES_LEFT -> showNoRetriesLeftDialog(onClose = onClose)
        ConnectionCode.SESSION_NOT_FOUND -> {
          // A null message throws IllegalArgumentException before any dialog appears.
          require(message != null) { decodeString(41128891, -41150712, 41150683) }
          showSessionNotFoundDialog(message, onClose)
        }
        ConnectionCode.OTHER_CONTROLLER_LAUNCHED -> showCwmConnectionDeclinedDialog(message = message, onClose = onClose)
        ConnectionCode.FREE_SESSION_ENDED -> showFreeSessionEndedDialog(onClose = onClose)
        ConnectionCode.HOST_EXIT -> showKickedByHostDialog(onClose = onClose)
        ConnectionCode.SESSION_ENDED_BY_HOST -> showSessionEndedByHostDialog(message, onClose = onClose)
        ConnectionCode.HOST_EXITING -> showCwmHostExitingDialog(message, onClose = onClose)
        ConnectionCode.ERROR, ConnectionCode.UNEXPECTED_ERROR -> {
          // Falls back to a generic bundle text when no message came with the state.
          val msg = message ?: CodeWithMeCommonBundle.message(decodeString(41128888, 41151889, 41150683))
          showCwmErrorDialog(message = msg, onClose = onClose)
        }
        else -> error(sessionLabel + decodeString(41128889, 41149305, 41150683) + connectionCode)
      }
    }
  }

  /**
   * Only four decline reasons are mapped, each paired with the text from DeclineReasonMessage. Any
   * other reason throws IllegalStateException. For example, HostExit becomes HOST_EXIT, which
   * later shows the kicked-by-host dialog.
   */
  private fun toTerminated(state: ConnectionStateKind.Declined): ConnectionStateKind.Terminated {
    val (code, reason) = when (state.reason) {
      ConnectionDeclineReason.UserDeclined -> ConnectionCode.CONNECTION_DECLINED to DeclineReasonMessage(ConnectionDeclineReason.UserDeclined).message()
      ConnectionDeclineReason.GuestLimitReached -> ConnectionCode.GUEST_LIMIT_REACHED to DeclineReasonMessage(ConnectionDeclineReason.GuestLimitReached).message()
      ConnectionDeclineReason.OtherControllerLaunched -> ConnectionCode.OTHER_CONTROLLER_LAUNCHED to DeclineReasonMessage(ConnectionDeclineReason.OtherControllerLaunched).message()
      ConnectionDeclineReason.HostExit -> ConnectionCode.HOST_EXIT to DeclineReasonMessage(ConnectionDeclineReason.HostExit).message()
      else -> error(decodeString(1768999247, 1768984713, 1768993314) + state.reason)
    }

    // The code is stored as its numeric exit code. showTerminationDialog turns it back into a
    // ConnectionCode with connectionCodeOf.
    return ConnectionStateKind.Terminated(code.exitCode(), reason)
  }

  companion object {
    // Per-position keys used when unpacking the string table
    private val UNPACK_KEYS = intArrayOf(70, 20, 22, 68, 69, 55, 114)

    // Seed values chosen by the first character of an encoded entry
    private val SEED_TABLE = intArrayOf(
      100, 125, 204, 115, 189, 236, 63, 238, 196, 77, 55, 160, 222, 3, 164, 199,
      248, 56, 69, 13, 200, 168, 184, 122, 10, 149, 109, 72, 54, 141, 41, 217,
      119, 159, 20, 247, 223, 107, 179, 126, 162, 190, 112, 254, 96, 180, 187, 27,
      225, 171, 92, 183, 142, 250, 255, 252, 170, 220, 26, 106, 62, 147, 8, 181,
      235, 6, 239, 53, 14, 123, 249, 194, 17, 209, 163, 198, 133, 208, 161, 114,
      191, 156, 136, 233, 7, 214, 49, 219, 44, 175, 116, 40, 243, 197, 132, 50,
      18, 157, 61, 158, 75, 151, 48, 57, 174, 78, 152, 212, 102, 33, 154, 25,
      195, 23, 37, 213, 210, 229, 84, 99, 246, 145, 186, 203, 166, 173, 218, 207,
      30, 93, 227, 34, 5, 228, 52, 2, 172, 9, 129, 64, 193, 140, 67, 148,
      185, 32, 15, 120, 153, 103, 245, 45, 117, 165, 244, 242, 201, 224, 104, 4,
      24, 144, 68, 58, 29, 83, 38, 85, 39, 74, 118, 47, 111, 86, 135, 241,
      121, 130, 143, 110, 80, 70, 91, 137, 11, 226, 188, 65, 95, 192, 89, 79,
      94, 36, 105, 1, 134, 28, 139, 234, 73, 240, 42, 0, 253, 82, 98, 71,
      216, 169, 138, 215, 59, 35, 87, 81, 43, 19, 176, 206, 230, 31, 232, 22,
      131, 128, 113, 60, 51, 88, 221, 12, 101, 237, 127, 124, 97, 108, 231, 202,
      16, 46, 167, 177, 182, 205, 155, 146, 150, 21, 66, 211, 178, 251, 90, 76
    )

    /**
     * Unpacked but still encoded entries, indexed the same way as decodedStrings.
     */
    private val encodedStrings: Array<String?>
    /**
     * Caches each decoded entry so it is decoded only once.
     */
    private val decodedStrings: Array<String?>

    init {
      // Both blocks fill this one array, with count running on across them.
      val strings = arrayOfNulls<String>(9)
      var count = 0
      // Each block holds length-prefixed entries; the first entry's length and the block key are fixed
      for ((packed, firstLength, blockKey) in listOf(Triple("", 2, 3), Triple("", 30, 70))) {
        var entryLength = firstLength
        var position = 0
        while (true) {
          // Takes the next entry of the current length, starting at position.
          val chars = packed.substring(position, position + entryLength).toCharArray()
          for (i in chars.indices) {
            // The key cycles through UNPACK_KEYS every 7 characters and restarts for each entry;
            // for example, i = 8 uses UNPACK_KEYS[1].
            chars[i] = (chars[i].code xor (blockKey xor UNPACK_KEYS[i % 7])).toChar()
          }
          strings[count++] = String(chars).intern()
          position += entryLength
          // Ends the block once the read position reaches its end.
          if (position >= packed.length) break
          // After the first entry, each entry's length is the character just before it, which is
          // then skipped.
          entryLength = packed[position].code
          position++
        }
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(9)
    }

    // Lazily decodes and caches an entry of the string table
    private fun decodeString(id: Int, salt: Int, methodKey: Int): String {
      // Only the low 16 bits of the xor are kept, and the result must fall within the 9 slots or
      // the array access throws.
      val index = (id xor methodKey xor 0x7b65) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // The low byte of the first encoded character selects the seed.
        val seed = SEED_TABLE[chars[0].code and 0xff]
        val key = salt xor methodKey
        // The even and odd keys come from the low and second bytes of salt xor methodKey, minus
        // the seed, wrapped into 0..255. For example, a low byte of 10 with a seed of 30 gives
        // -20, which becomes 236.
        var evenKey = (key and 0xff) - seed
        if (evenKey < 0) evenKey += 256
        var oddKey = ((key and 0xffff) ushr 8) - seed
        if (oddKey < 0) oddKey += 256
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // Each key rotates right by 3 within a byte and mixes in the character just decoded.
            // So every character depends on the earlier ones of the same parity, and decoding must
            // run in order from index 0.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
