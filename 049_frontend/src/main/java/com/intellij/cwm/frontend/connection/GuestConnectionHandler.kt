/*
 * Turns guest connection state changes into user-facing dialogs. A Declined state is rewritten as
 * a Terminated state with a matching exit code and message, then passed to the inherited
 * processConnectionState. A Terminated state has its exit code turned into a ConnectionCode, and
 * showExitDialog picks a dialog for that code on the EDT. Closing the dialog calls
 * onConnectionTerminated. Message keys and texts come from decryptString in the companion, which
 * decodes each entry once and caches it by slot.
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
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.rd.platform.codeWithMe.connection.DeclineReason
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.connection.ConnectionCode
import com.jetbrains.thinclient.connection.reason.DeclineReasonMessage
import com.jetbrains.thinclient.connection.state.ConnectionStateHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class GuestConnectionHandler(coroutineScope: CoroutineScope) : ConnectionStateHandler(coroutineScope) {
  /**
   * Built once per handler from a decoded prefix plus the client id of the current session, and
   * used as a prefix in error messages.
   */
  override val clientTag: String = decryptString(401991690 - 20258, 401991690 - 7780, 104088934391190L.toInt()) +
                                   ClientSessionsUtil.getCurrentSession(application).clientId.value + ""

  override suspend fun handleConnectionState(state: ConnectionStateKind) {
    // Any other state kind matches no branch and is ignored here.
    when (state) {
      is ConnectionStateKind.Declined -> {
        // A Declined state gets no dialog of its own; it becomes a Terminated state so it shares
        // the terminated path.
        processConnectionState(declinedToTerminated(state))
      }

      is ConnectionStateKind.Terminated -> {
        showExitDialog(state.exitCode, state.message)
      }
    }
  }

  suspend fun showExitDialog(exitCode: Int, message: String?) {
    // ModalityState.any() lets the dialog appear even while another modal dialog is open;
    // showDialogFor asserts the EDT.
    withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      showDialogFor(toConnectionCode(exitCode), message) {
        // Runs after the dialog closes. For CONNECTED and WAITING_RECONNECTION no dialog is shown
        // and this is never called.
        onConnectionTerminated(exitCode)
      }
    }
  }

  /**
   * onClose - callback that will be called after the given dialog is closed
   */
  private fun showDialogFor(connectionCode: ConnectionCode,
                            message: String?,
                            onClose: (() -> Unit)? = null) {
    // Combined with each key argument inside decryptString to find the cache slot and the decoding
    // keys.
    val seed = 24363691690202L
    ThreadingAssertions.assertEventDispatchThread()
    when (connectionCode) {
      ConnectionCode.CONNECTED, ConnectionCode.WAITING_RECONNECTION -> return
      // These codes show nothing and run the callback at once.
      ConnectionCode.CONNECTION_DISCONNECTED, ConnectionCode.CONNECTION_FAILED -> onClose?.invoke()

      ConnectionCode.NO_RETRIES_LEFT -> GuestNotifications.showNoRetriesLeftDialog(onClose = onClose)
      ConnectionCode.GUEST_LIMIT_REACHED -> GuestNotifications.showGuestLimitReachedDialog(onClose = onClose)
      // If message is null, requireNotNull throws IllegalArgumentException instead of showing a
      // dialog.
      ConnectionCode.SESSION_NOT_FOUND -> GuestNotifications.showSessionNotFoundDialog(
        requireNotNull(message) { decryptString(-1657773360 - 5424, 1657773360 + 18766, seed.toInt()) }, onClose)

      ConnectionCode.FREE_SESSION_ENDED -> GuestNotifications.showFreeSessionEndedDialog(onClose = onClose)
      ConnectionCode.KICKED_BY_HOST -> GuestNotifications.showKickedByHostDialog(onClose = onClose)
      ConnectionCode.CONNECTION_DECLINED, ConnectionCode.OTHER_CONTROLLER_LAUNCHED -> GuestNotifications.showCwmConnectionDeclinedDialog(message, onClose = onClose)
      ConnectionCode.CWM_HOST_EXITS -> GuestNotifications.showCwmHostExitingDialog(message, onClose = onClose)
      ConnectionCode.SESSION_ENDED_BY_HOST -> GuestNotifications.showSessionEndedByHostDialog(message, onClose = onClose)
      // A null message falls back to a bundle text whose key is decoded here.
      ConnectionCode.CWM_ERROR, ConnectionCode.OnDemand_ENVIRONMENT_ERROR ->  GuestNotifications.showCwmErrorDialog(message
                                                                                          ?: CodeWithMeCommonBundle.message(
                                                                                            decryptString(-1657773360 - 5421, 1657773360 + 19858, seed.toInt())), onClose = onClose)
      ConnectionCode.VERSION_MISMATCH -> {
        Messages.showErrorDialog(
          PlatformFrontendSplitBundle.message(decryptString(-1657773360 - 5418, -1657773360 - 1802, seed.toInt())),
          PlatformFrontendSplitBundle.message(decryptString(-1657773360 - 5423, 1657773360 + 13373, seed.toInt()))
        )
        // Messages.showErrorDialog is modal, so this runs after the user dismisses it.
        onClose?.invoke()
      }
      else -> error(clientTag + decryptString(-1657773360 - 5422, -1657773360 - -2163, seed.toInt()) + connectionCode)
    }
  }

  /**
   * Handles only three decline reasons and pairs each with its code and the text from
   * DeclineReasonMessage. Any other reason throws IllegalStateException.
   */
  private fun declinedToTerminated(declined: ConnectionStateKind.Declined): ConnectionStateKind.Terminated {
    val seed = 4189702184698L
    val (connectionCode, message) = when (declined.reason) {
      DeclineReason.UserDeclined -> Pair(ConnectionCode.CONNECTION_DECLINED,
                                         DeclineReasonMessage(DeclineReason.UserDeclined).text())
      DeclineReason.GuestLimitReached -> Pair(ConnectionCode.GUEST_LIMIT_REACHED,
                                              DeclineReasonMessage(DeclineReason.GuestLimitReached).text())
      DeclineReason.OtherControllerLaunched -> Pair(ConnectionCode.OTHER_CONTROLLER_LAUNCHED,
                                                    DeclineReasonMessage(DeclineReason.OtherControllerLaunched).text())
      else -> error(decryptString(2109047370 + 22851, -2109047370 - 21546, seed.toInt()) + declined.reason)
    }
    // The ConnectionCode is stored as an exit code, because Terminated holds an Int.
    return ConnectionStateKind.Terminated(connectionCode.toExitCode(), message)
  }

  // Decodes the encoded string constants used by this class.
  private companion object {
    // Key offsets, chosen by the first character of an encoded string.
    private val CHAR_SHIFTS = intArrayOf(
      126, 75, 102, 156, 94, 80, 227, 11, 113, 77,
      185, 158, 36, 12, 62, 6, 66, 42, 188, 139,
      111, 2, 148, 210, 53, 164, 197, 241, 49, 31,
      243, 184, 34, 40, 45, 193, 154, 70, 50, 124,
      174, 52, 8, 248, 1, 69, 130, 110, 190, 203,
      64, 192, 98, 22, 177, 149, 4, 21, 170, 161,
      232, 242, 87, 24, 18, 155, 38, 47, 211, 96,
      167, 82, 76, 157, 27, 107, 220, 221, 30, 65,
      85, 187, 225, 137, 199, 81, 83, 17, 234, 109,
      5, 215, 179, 133, 249, 237, 23, 205, 120, 86,
      43, 72, 89, 121, 118, 181, 20, 235, 101, 78,
      122, 202, 160, 105, 97, 204, 123, 159, 127, 68,
      146, 99, 134, 19, 54, 168, 244, 254, 55, 44,
      208, 60, 144, 224, 56, 92, 222, 180, 228, 84,
      35, 15, 217, 213, 119, 191, 245, 73, 226, 150,
      26, 200, 166, 112, 212, 9, 219, 206, 223, 10,
      189, 100, 93, 152, 61, 125, 176, 115, 251, 74,
      136, 194, 32, 240, 207, 183, 233, 229, 114, 151,
      132, 37, 59, 46, 253, 51, 201, 16, 103, 247,
      162, 3, 33, 58, 171, 131, 88, 28, 231, 13,
      39, 178, 63, 90, 214, 238, 128, 7, 255, 147,
      41, 143, 108, 246, 57, 173, 165, 91, 186, 209,
      29, 141, 129, 182, 236, 67, 145, 71, 116, 195,
      25, 140, 79, 153, 117, 0, 175, 230, 218, 48,
      169, 216, 172, 14, 198, 252, 106, 104, 250, 163,
      142, 135, 138, 95, 239, 196
    )

    /**
     * Filled once in init; decryptString reads its input from here by slot.
     */
    private val encodedStrings: Array<String?>
    /**
     * Decoded results, null until a slot is first asked for.
     */
    private val decodedStrings: Array<String?>

    init {
      // Nine slots, so every slot computed in decryptString has to fall in 0..8.
      val strings = arrayOfNulls<String>(9)
      var count = 0
      var data = ""
      var dataLength = "".length
      // Each segment's length comes from the data character just before it. The first length is
      // set here.
      var segmentLength = '\u0002'.code
      var position = -1
      var key = 84
      var lastBlock = false
      while (true) {
        position++
        val chars = data.substring(position, position + segmentLength).toCharArray()
        var index = 0
        do {
          // The XOR mask repeats every seven characters and is combined with the block key.
          val mask = when (index % 7) {
            0 -> 6
            1 -> 97
            2 -> 108
            3 -> 125
            4 -> 82
            5 -> 69
            else -> 45
          }
          chars[index] = (chars[index].code xor (key xor mask)).toChar()
          index++
        }
        while (index < chars.size)
        strings[count++] = String(chars).intern()
        position += segmentLength
        // If data is left, the character at position gives the next segment's length.
        if (position < dataLength) {
          segmentLength = data[position].code
          continue
        }
        if (lastBlock) {
          break
        }
        // After the first block ends, the loop runs once more over a second block with its own key
        // and first length, then stops.
        data = ""
        dataLength = "".length
        segmentLength = '\u001e'.code
        position = -1
        key = 121
        lastBlock = true
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(9)
    }

    private fun decryptString(index: Int, key: Int, seed: Int): String {
      // The low 16 bits of index xor seed xor 0x57f choose the slot, so call sites pair each index
      // with the seed of their method.
      val slot = (index xor seed xor 0x57f) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        // The low byte of the first encoded character indexes the 256-entry table, so the lookup
        // always stays within the table.
        val shift = CHAR_SHIFTS[chars[0].code and 0xff]
        val mixed = key xor seed
        // The low byte of key xor seed, minus the shift, gives the key for even positions, wrapped
        // into 0..255. With mixed 0x1234 and shift 0x40: 0x34 - 0x40 = -12, then +256 gives 244.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        // Bits 8 to 15 of mixed, minus the same shift, give the key for odd positions; with mixed
        // 0x1234 that is 0x12 - shift.
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // Rotates the 8-bit key right by 3 and mixes in the character just decoded, so each
            // key depends on the output before it. Key 0x01 rotates to 0x20.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Cached, so later calls for this slot skip decoding.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }

}
