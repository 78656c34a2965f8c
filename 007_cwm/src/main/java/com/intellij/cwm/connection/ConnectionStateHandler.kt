/*
 * Handles connection state changes on the client side and shows the matching exit dialog. A
 * Declined state is turned into a Terminated state carrying an exit code and reason text, then
 * handed to updateState. A Terminated state goes to showExitDialog, which moves to the EDT and
 * picks a dialog by connection code, and closing that dialog calls notifyExit with the original
 * exit code. The companion object fills a table of encoded strings in its initializer, and decode
 * turns an entry into text on first use and caches it.
 */
package com.intellij.cwm.connection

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
import com.jetbrains.thinclient.connection.decline.DeclineReasonText
import com.jetbrains.thinclient.connection.state.AbstractConnectionStateHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ConnectionStateHandler(scope: CoroutineScope) : AbstractConnectionStateHandler(scope) {

  /**
   * Computed once when the handler is built: a decoded prefix followed by the current client
   * session's id, so a current session must exist at that moment.
   */
  override val sessionId: String =
    "${decode(-698596976, 698588163, 698611140)}${ClientSessionsUtil.getCurrentSession(application).clientId.value}"

  /**
   * Only Declined and Terminated states trigger work, and every other kind is ignored.
   */
  override suspend fun onConnectionStateChanged(state: ConnectionStateKind) {
    when (state) {
      is ConnectionStateKind.Declined -> {
        val connectionStateKind = toTerminatedState(state)
        updateState(connectionStateKind)
      }
      is ConnectionStateKind.Terminated -> {
        showExitDialog(state.exitCode, state.message)
      }
      else -> {}
    }
  }

  override suspend fun showExitDialog(exitCode: Int, message: String?) {
    // showConnectionDialog asserts it runs on the EDT, and any() modality lets the dialog open
    // even while another modal dialog is showing.
    withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      showConnectionDialog(toConnectionCode(exitCode), message, onClose = { notifyExit(exitCode) })
    }
  }

  /**
   * Branches that open a dialog pass onClose on to it, while USER_EXIT, CONNECTION_CLOSED and
   * INCOMPATIBLE_CLIENT call it here themselves.
   */
  private fun showConnectionDialog(connectionCode: ConnectionCode, message: String?, onClose: (() -> Unit)? = null) {
    ThreadingAssertions.assertEventDispatchThread()
    when (connectionCode) {
      // These codes show nothing and never call onClose, so notifyExit is not reached from this
      // path.
      ConnectionCode.SUCCESS, ConnectionCode.OTHER_CONTROLLER_LAUNCHED -> {}
      ConnectionCode.USER_EXIT, ConnectionCode.CONNECTION_CLOSED -> {
        onClose?.invoke()
      }
      ConnectionCode.GUEST_LIMIT_REACHED -> {
        GuestNotifications.showGuestLimitReachedDialog(onClose = onClose)
      }
      ConnectionCode.INCOMPATIBLE_CLIENT -> {
        Messages.showErrorDialog(
          PlatformFrontendSplitBundle.message(decode(706253471, 706279536, -706271543)),
          PlatformFrontendSplitBundle.message(decode(706253464, 706261432, -706271543))
        )
        // Runs only after the showErrorDialog call has returned.
        onClose?.invoke()
      }
      ConnectionCode.NO_RETRIES_LEFT -> {
        GuestNotifications.showNoRetriesLeftDialog(onClose = onClose)
      }
      ConnectionCode.SESSION_NOT_FOUND -> {
        // A null message throws IllegalArgumentException before any dialog opens.
        requireNotNull(message) { decode(706253465, -706252028, -706271543) }
        GuestNotifications.showSessionNotFoundDialog(message, onClose)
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
      ConnectionCode.SESSION_ENDED_BY_HOST -> {
        GuestNotifications.showSessionEndedByHostDialog(message, onClose = onClose)
      }
      ConnectionCode.HOST_EXIT -> {
        GuestNotifications.showCwmHostExitingDialog(message, onClose = onClose)
      }
      ConnectionCode.CONNECTION_ERROR, ConnectionCode.UNKNOWN_ERROR -> {
        // When no message was given, a text from the common bundle is shown instead.
        val text = message ?: CodeWithMeCommonBundle.message(decode(706253466, -706262425, -706271543))
        GuestNotifications.showCwmErrorDialog(text, onClose = onClose)
      }
      else -> error("$sessionId${decode(706253467, 706274485, -706271543)}$connectionCode")
    }
  }

  /**
   * Maps exactly four decline reasons to a connection code plus the reason's text, for example
   * HostExit becomes HOST_EXIT, and any other reason throws IllegalStateException.
   */
  private fun toTerminatedState(declined: ConnectionStateKind.Declined): ConnectionStateKind.Terminated {
    val (connectionCode: ConnectionCode, message: String) = when (declined.reason) {
      ConnectionDeclineReason.UserDeclined -> ConnectionCode.CONNECTION_DECLINED to DeclineReasonText(ConnectionDeclineReason.UserDeclined).text()
      ConnectionDeclineReason.OtherControllerLaunched -> ConnectionCode.OTHER_CONTROLLER_LAUNCHED to DeclineReasonText(ConnectionDeclineReason.OtherControllerLaunched).text()
      ConnectionDeclineReason.HostExit -> ConnectionCode.HOST_EXIT to DeclineReasonText(ConnectionDeclineReason.HostExit).text()
      ConnectionDeclineReason.GuestLimitReached -> ConnectionCode.GUEST_LIMIT_REACHED to DeclineReasonText(ConnectionDeclineReason.GuestLimitReached).text()
      else -> error("${decode(-1003865931, 1003850703, 1003850984)}${declined.reason}")
    }
    // Stores the numeric exit code, which showExitDialog later turns back into a ConnectionCode
    // with toConnectionCode.
    return ConnectionStateKind.Terminated(connectionCode.exitCode(), message)
  }

  companion object {
    // Per-position masks applied while unpacking the string table
    private val UNPACK_MASKS = intArrayOf(49, 14, 1, 97, 107, 112, 82)

    // Key offsets selected by the first character of an encoded entry
    private val KEY_OFFSETS = intArrayOf(
      32, 87, 235, 24, 53, 60, 242, 131, 29, 88, 45, 161, 126, 198, 247, 106,
      236, 6, 177, 7, 226, 155, 69, 151, 1, 184, 25, 219, 232, 93, 94, 171,
      90, 9, 109, 43, 96, 62, 8, 190, 16, 255, 82, 231, 31, 119, 46, 71,
      37, 41, 211, 57, 164, 216, 54, 253, 27, 166, 52, 194, 113, 95, 165, 127,
      248, 202, 80, 116, 104, 50, 130, 58, 196, 84, 112, 56, 101, 191, 150, 246,
      38, 122, 145, 35, 135, 33, 244, 15, 4, 0, 178, 64, 67, 162, 117, 144,
      188, 92, 89, 36, 140, 183, 228, 203, 172, 128, 125, 63, 159, 142, 123, 121,
      237, 23, 75, 97, 91, 61, 139, 249, 73, 220, 149, 197, 48, 102, 192, 85,
      18, 250, 221, 208, 49, 14, 79, 213, 124, 241, 65, 132, 153, 189, 215, 76,
      206, 118, 59, 185, 229, 2, 99, 86, 13, 205, 44, 81, 163, 17, 225, 251,
      214, 133, 114, 107, 83, 100, 212, 227, 22, 103, 21, 199, 78, 98, 77, 167,
      158, 47, 234, 34, 200, 179, 137, 239, 174, 187, 74, 5, 218, 66, 186, 180,
      170, 254, 230, 134, 108, 30, 217, 223, 173, 157, 20, 51, 19, 193, 201, 224,
      195, 233, 175, 182, 110, 105, 181, 129, 111, 11, 176, 154, 147, 136, 204, 156,
      146, 115, 28, 160, 222, 141, 209, 138, 169, 148, 26, 40, 12, 3, 55, 245,
      210, 252, 70, 42, 152, 10, 168, 143, 240, 120, 39, 207, 243, 68, 238, 72
    )

    /**
     * Both arrays are read with the same index, and decodedStrings caches the result of decode for
     * each slot.
     */
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    init {
      // Nine slots. The second unpack starts writing at the count returned by the first, so the
      // two calls fill the table one after the other.
      val strings = arrayOfNulls<String>(9)
      val count = unpack("", 2, 40, strings, 0)
      unpack("", 30, 50, strings, count)
      encodedStrings = strings
      decodedStrings = arrayOfNulls(9)
    }

    // Splits length-prefixed chunks out of the packed data and unmasks each one
    private fun unpack(data: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
      // Each chunk's length comes from the character just before it, except the first, whose
      // length is firstLength. Each character is XORed with key XOR UNPACK_MASKS[index % 7], so
      // with key 40 the character at index 8 uses 40 xor 14 = 38. The return value is the next
      // free slot.
      var count = start
      var position = 0
      var length = firstLength
      while (true) {
        val chars = data.substring(position, position + length).toCharArray()
        for (index in chars.indices) {
          chars[index] = (chars[index].code xor (key xor UNPACK_MASKS[index % 7])).toChar()
        }
        out[count++] = String(chars).intern()
        position += length
        if (position >= data.length) {
          return count
        }
        // The character after a chunk is read as the length of the next chunk, not as part of any
        // text.
        length = data[position].code
        position++
      }
    }

    private fun decode(indexSeed: Int, keySeed: Int, mask: Int): String {
      // Only the low 16 bits of the result are used as the slot index.
      val index = (indexSeed xor mask xor 0xffffb455.toInt()) and 0xffff
      // A cache hit returns the same interned instance without decoding again.
      decodedStrings[index]?.let { return it }
      val chars = encodedStrings[index]!!.toCharArray()
      // The low byte of the first encoded character picks an offset that is subtracted from both
      // starting keys.
      val offset = KEY_OFFSETS[chars[0].code and 0xff]
      val seed = keySeed xor mask
      // Adding 256 keeps the key in 0..255. For example, a low seed byte of 10 with offset 32
      // gives -22, which becomes 234.
      var evenKey = (seed and 0xff) - offset
      if (evenKey < 0) {
        evenKey += 256
      }
      // The odd-position key starts from the second byte of the seed instead of the first.
      var oddKey = ((seed and 0xffff) ushr 8) - offset
      if (oddKey < 0) {
        oddKey += 256
      }
      // Even and odd positions use separate keys. After each character, its key is rotated right
      // by 3 within one byte and XORed with the decoded character, so 234 rotates to 93. As a
      // result, each character depends on every earlier character of the same parity.
      for (position in chars.indices) {
        if (position % 2 == 0) {
          chars[position] = (chars[position].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
        } else {
          chars[position] = (chars[position].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
        }
      }
      // The interned result is stored so that later calls for this index return at once.
      val decoded = String(chars).intern()
      decodedStrings[index] = decoded
      return decoded
    }
  }
}
