/*
 * Reacts to guest connection state changes. A Declined state is converted by mapDeclined into a
 * Terminated state and passed to applyCode. A Terminated state is shown to the user through
 * showDialog on the event dispatch thread, with onTerminated as the close callback. The bundle
 * keys and error prefixes used here are not written as literals: decryptString decodes them from
 * tables that the companion initializer unpacks once, and caches each result by index.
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
import com.jetbrains.thinclient.connection.handlers.ConnectionStateHandler
import com.jetbrains.thinclient.connection.reasons.DeclineReasonText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GuestConnectionHandler(scope: CoroutineScope) : ConnectionStateHandler(scope) {
  /**
   * Built once, when the handler is constructed, from a decoded prefix and the current session's
   * client id. This requires a current client session to exist at that point.
   */
  private val clientId: String =
    decryptString(1620454107, -1620464676, 28422473111954L.toInt()) + ClientSessionsUtil.getCurrentSession(application).clientId.value + ""

  override fun getClientId(): String = clientId

  /**
   * Any state other than Declined or Terminated is ignored. A decline does not open a dialog here;
   * it is passed on to applyCode.
   */
  suspend fun handleConnectionState(state: ConnectionStateKind) {
    when (state) {
      is ConnectionStateKind.Declined -> applyCode(mapDeclined(state))
      is ConnectionStateKind.Terminated -> handleTerminated(state.exitCode, state.message)
      else -> Unit
    }
  }

  /**
   * The dispatcher switch is required because showDialog asserts that it runs on the EDT.
   * ModalityState.any() lets the block run even while another modal dialog is open, so a
   * termination is not held back behind it.
   */
  suspend fun handleTerminated(exitCode: Int, message: String?) {
    withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      showDialog(toConnectionCode(exitCode), message) { onTerminated(exitCode) }
    }
  }

  /**
   * The connection code decides both the dialog and when onClose runs. For the success codes
   * onClose is never invoked. For disconnect and retry it runs at once, with no dialog. For the
   * other handled codes it is given to the dialog helper.
   */
  private fun showDialog(connectionCode: ConnectionCode, message: String?, onClose: (() -> Unit)? = null) {
    ThreadingAssertions.assertEventDispatchThread()
    // This one key is passed to every decode in this method. Long.toInt keeps only the low 32 bits
    // of the literal.
    val stringKey = 47240912172318L.toInt()
    when (connectionCode) {
      ConnectionCode.CONNECTION_SUCCESS, ConnectionCode.CONNECTION_RECOVERY_SUCCESS -> {
        // no dialog for these codes
      }
      ConnectionCode.CONNECTION_DISCONNECT, ConnectionCode.CONNECTION_ERROR_RETRY -> onClose?.invoke()
      ConnectionCode.GUEST_LIMIT_REACHED -> GuestNotifications.showGuestLimitReachedDialog(onClose = onClose)
      ConnectionCode.CONNECTION_ERROR -> {
        // The error dialog is modal, so onClose runs only after the user dismisses it.
        Messages.showErrorDialog(
          PlatformFrontendSplitBundle.message(decryptString(-566877750 - 7029, -566877750 - 1685, stringKey)),
          PlatformFrontendSplitBundle.message(decryptString(-566877750 - 7032, 566877750 - 15398, stringKey)),
        )
        onClose?.invoke()
      }
      ConnectionCode.NO_RETRIES_LEFT -> GuestNotifications.showNoRetriesLeftDialog(onClose = onClose)
      // A null message fails requireNotNull with an IllegalArgumentException before any dialog
      // appears.
      ConnectionCode.SESSION_NOT_FOUND -> GuestNotifications.showSessionNotFoundDialog(
        requireNotNull(message) { decryptString(-566877750 - 7031, 566877750 - 9502, stringKey) },
        onClose = onClose
      )
      ConnectionCode.CONNECTION_DECLINED, ConnectionCode.OTHER_CONTROLLER_LAUNCHED -> GuestNotifications.showCwmConnectionDeclinedDialog(message, onClose = onClose)
      ConnectionCode.FREE_SESSION_ENDED -> GuestNotifications.showFreeSessionEndedDialog(onClose = onClose)
      ConnectionCode.KICKED_BY_HOST -> GuestNotifications.showKickedByHostDialog(onClose = onClose)
      ConnectionCode.SESSION_ENDED_BY_HOST -> GuestNotifications.showSessionEndedByHostDialog(message, onClose = onClose)
      ConnectionCode.HOST_EXITED -> {
        GuestNotifications.showCwmHostExitingDialog(message = message, onClose = onClose)
      }
      ConnectionCode.UNKNOWN_MESSAGE_TYPE, ConnectionCode.HANDSHAKE_TIMEOUT -> {
        // When the host sent no message, a bundle text is used in its place.
        GuestNotifications.showCwmErrorDialog(
          message = message ?: CodeWithMeCommonBundle.message(decryptString(-566877750 - 7034, -566877750 - 4990, stringKey)),
          onClose = onClose
        )
      }
      else -> throw IllegalStateException(getClientId() + decryptString(-566877750 - 7033, -566877750 + 1002, stringKey) + connectionCode)
    }
  }


  /**
   * Only three decline reasons are mapped, and any other reason throws. The resulting Terminated
   * state carries the code's exitCode and the reason's display text.
   */
  private fun mapDeclined(declined: ConnectionStateKind.Declined): ConnectionStateKind.Terminated {
    val (connectionCode, message) = when (declined.reason) {
      DeclineReason.UserDeclined ->
        ConnectionCode.CONNECTION_DECLINED to DeclineReasonText(DeclineReason.UserDeclined).message
      DeclineReason.GuestLimitReached ->
        ConnectionCode.GUEST_LIMIT_REACHED to DeclineReasonText(DeclineReason.GuestLimitReached).message
      DeclineReason.OtherControllerLaunched ->
        ConnectionCode.OTHER_CONTROLLER_LAUNCHED to DeclineReasonText(DeclineReason.OtherControllerLaunched).message
      else -> throw IllegalStateException(decryptString(-644817123, -644830215, 119705678326877L.toInt()) + declined.reason)
    }
    return ConnectionStateKind.Terminated(connectionCode.exitCode, message)
  }

  companion object {
    // per-position masks for the packed string table
    private val CHUNK_MASKS = intArrayOf(16, 19, 5, 55, 108, 118, 77)

    // seed offsets selected by the first character of an encoded string
    private val KEY_TABLE = intArrayOf(
      222, 78, 184, 65, 253, 112, 167, 170, 234, 181,
      175, 185, 84, 30, 107, 156, 69, 43, 66, 41,
      22, 109, 211, 190, 242, 235, 140, 97, 52, 148,
      232, 141, 229, 197, 9, 201, 171, 10, 85, 15,
      115, 249, 34, 240, 223, 111, 217, 13, 189, 182,
      103, 95, 174, 21, 187, 24, 101, 130, 247, 227,
      92, 198, 45, 105, 35, 244, 27, 214, 49, 193,
      91, 188, 83, 68, 166, 160, 137, 73, 44, 113,
      58, 5, 233, 254, 179, 75, 71, 100, 210, 220,
      96, 59, 161, 203, 153, 89, 237, 114, 106, 138,
      117, 37, 162, 25, 55, 146, 150, 206, 168, 16,
      158, 119, 212, 209, 186, 163, 102, 219, 86, 177,
      204, 7, 116, 134, 8, 205, 243, 194, 165, 224,
      57, 208, 87, 67, 236, 142, 125, 108, 122, 14,
      225, 47, 248, 180, 213, 20, 202, 230, 48, 62,
      133, 169, 207, 51, 36, 172, 152, 4, 98, 228,
      2, 173, 250, 164, 90, 32, 218, 151, 123, 23,
      81, 216, 136, 215, 0, 159, 126, 70, 28, 110,
      1, 251, 18, 56, 76, 144, 40, 245, 120, 26,
      60, 17, 118, 132, 238, 72, 3, 61, 33, 221,
      129, 31, 147, 199, 12, 64, 176, 77, 11, 82,
      124, 139, 155, 200, 246, 131, 143, 29, 255, 183,
      196, 191, 74, 192, 39, 252, 38, 53, 195, 80,
      128, 104, 178, 145, 226, 157, 94, 88, 99, 231,
      241, 127, 54, 121, 149, 63, 79, 93, 154, 46,
      239, 135, 6, 50, 42, 19,
    )

    /**
     * Holds the chunks unpacked by init, addressed by the same index that decryptString computes.
     */
    private val encryptedStrings: Array<String?>
    /**
     * A lazy cache parallel to encryptedStrings, where a null entry means not decoded yet.
     */
    private val decryptedStrings: Array<String?>

    // unpacks the length-prefixed chunks of both string blobs
    init {
      // There are nine slots in total, so unpacking more than nine chunks would overflow this
      // array.
      val strings = arrayOfNulls<String>(9)
      var count = 0
      var blob = ""
      var blobLength = blob.length
      var chunkLength = 2
      var position = -1
      var key = 96
      var secondBlob = false
      while (true) {
        position++
        val chars = blob.substring(position, position + chunkLength).toCharArray()
        var index = 0
        do {
          // Each char is XORed with the blob key combined with a mask. The mask repeats every 7
          // positions and restarts at index 0 for each chunk.
          chars[index] = (chars[index].code xor (key xor CHUNK_MASKS[index % 7])).toChar()
          index++
        } while (index < chars.size)
        strings[count++] = String(chars).intern()
        position += chunkLength
        // The char after a chunk gives the next chunk's length. This is why position is
        // incremented once more at the top of the loop, to step past it.
        if (position < blobLength) {
          chunkLength = blob[position].code
          continue
        }
        // Unpacking stops at the end of the second blob. At the end of the first blob it switches
        // to the second one, with a fixed first-chunk length of 30 and key 13.
        if (secondBlob) break
        secondBlob = true
        blob = ""
        blobLength = blob.length
        chunkLength = 30
        position = -1
        key = 13
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(9)
    }

    // decodes one table entry on first use and caches it
    private fun decryptString(selector: Int, seed: Int, key: Int): String {
      // Only the low 16 bits form the index, and the result must fall within the nine table slots.
      val index = (selector xor key xor 0xfffff348.toInt()) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The first encoded char selects the shift from KEY_TABLE. The decode therefore depends on
        // the entry itself as well as on seed and key.
        val shift = KEY_TABLE[chars[0].code and 0xff]
        val mixed = seed xor key
        // Even and odd positions use separate keys, taken from the low byte and the second byte of
        // seed xor key. Each is reduced by the shift and wrapped into 0..255. For example, a byte
        // of 10 with a shift of 20 gives -10, which wraps to 246.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // After each char is decoded, its parity's key is rotated right by 3 within a byte and
        // XORed with the decoded char. Each output therefore depends on all earlier chars of the
        // same parity.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Later calls with the same index return this cached string without decoding it again.
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }
}
