/*
 * Turns guest-side connection state changes into dialogs for the user. A declined state is
 * rewritten as a terminated one, with a matching connection code and message, and passed to the
 * inherited processConnectionState. A terminated state moves onto the UI thread. There its exit
 * code picks a dialog, and the inherited handleExitCode is passed along as the close callback.
 * Strings for message lookups and error texts come from a companion that unmasks stored entries
 * into nine slots when the class initializes and decodes each slot on first use, caching the
 * result.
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
import com.jetbrains.thinclient.connection.decline.DeclineReasonMessage
import com.jetbrains.thinclient.connection.state.ConnectionStateHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Shows guest-side dialogs for declined and terminated connections
class GuestConnectionHandler(scope: CoroutineScope) : ConnectionStateHandler(scope) {
  /**
   * Computed once at construction: a decoded prefix followed by the client id of the session that
   * is current on the application at that moment.
   */
  override val clientId: String =
    decode(-756536040 - 1228, 756536040 + 10023, 134411758067474L.toInt()) +
    ClientSessionsUtil.getCurrentSession(application).clientId.value

  /**
   * Only declined and terminated states lead to any action, and every other kind is ignored. A
   * declined state is not shown here; it is converted to a terminated state and passed to
   * processConnectionState instead.
   */
  override suspend fun onConnectionState(state: ConnectionStateKind) = when (state) {
    is ConnectionStateKind.Declined -> processConnectionState(state.toTerminatedState())
    is ConnectionStateKind.Terminated -> onTerminated(state.exitCode, state.message)
    else -> {}
  }

  /**
   * Dispatching to the EDT with ModalityState.any() lets the dialogs appear even while another
   * modal dialog is open, and it satisfies the EDT assertion in showDialog. The exit code is
   * mapped to a ConnectionCode to choose the dialog, while handleExitCode, which takes the raw
   * exit code, is passed as the close callback.
   */
  override suspend fun onTerminated(exitCode: Int, message: String?) = withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
    showDialog(toConnectionCode(exitCode), message) { handleExitCode(exitCode) }
  }

  /** shows corresponding dialog based on [ConnectionCode] and [ConnectionStateKind.Terminated.message] */
  private fun showDialog(connectionCode: ConnectionCode, message: String?, onClose: (() -> Unit)? = null) {
    val seed = 90520534161213L.toInt()
    ThreadingAssertions.assertEventDispatchThread()
    // The success and suppressed codes neither show a dialog nor run onClose. Every other listed
    // branch either shows a dialog that receives onClose or invokes onClose directly.
    when (connectionCode) {
      ConnectionCode.CONNECTION_SUCCESS,
      ConnectionCode.CONNECTION_SUPPRESSED -> Unit
      // no dialog, only the close callback
      ConnectionCode.GUEST_LIMIT_REACHED_FREE_USER,
      ConnectionCode.GUEST_LIMIT_REACHED_PAID_USER -> onClose?.invoke()
      ConnectionCode.GUEST_LIMIT_REACHED -> GuestNotifications.showGuestLimitReachedDialog(onClose = onClose)
      ConnectionCode.OTHER_CONTROLLER_LAUNCHED -> {
        // Messages.showErrorDialog blocks until the user dismisses it, so onClose runs only after
        // the dialog is closed.
        Messages.showErrorDialog(
          PlatformFrontendSplitBundle.message(decode(196605000 - 37863, -196605000 + 53215, seed)),
          PlatformFrontendSplitBundle.message(decode(196605000 - 37858, -196605000 + 43074, seed)))
        onClose?.invoke()
      }
      ConnectionCode.NO_RETRIES_LEFT -> GuestNotifications.showNoRetriesLeftDialog(onClose = onClose)
      // This branch requires a message. A null message throws IllegalArgumentException with a
      // decoded text, and no dialog is shown.
      ConnectionCode.SESSION_NOT_FOUND -> GuestNotifications.showSessionNotFoundDialog(
        requireNotNull(message) { decode(196605000 - 37857, 196605000 - 54719, seed) }, onClose)
      ConnectionCode.CONNECTION_DECLINED -> GuestNotifications.showCwmConnectionDeclinedDialog(message, onClose = onClose)
      ConnectionCode.FREE_SESSION_ENDED -> GuestNotifications.showFreeSessionEndedDialog(onClose = onClose)
      ConnectionCode.KICKED_BY_HOST -> GuestNotifications.showKickedByHostDialog(onClose = onClose)
      ConnectionCode.SESSION_ENDED_BY_HOST -> GuestNotifications.showSessionEndedByHostDialog(message, onClose = onClose)
      ConnectionCode.HOST_EXIT -> GuestNotifications.showCwmHostExitingDialog(message, onClose = onClose)
      ConnectionCode.GUEST_CONNECTION_ERROR,
      ConnectionCode.CONNECTION_ERROR -> {
        // A null message falls back to a bundle text, so this dialog always has text to show.
        GuestNotifications.showCwmErrorDialog(
          message ?: CodeWithMeCommonBundle.message(decode(196605000 - 37860, -196605000 + 46989, seed)), onClose = onClose)
      }
      else -> error(clientId + decode(196605000 - 37859, -196605000 + 52634, seed) + connectionCode)
    }
  }

  /** maps [ConnectionDeclineReason] to a terminated state with the matching [ConnectionCode] and message */
  private fun ConnectionStateKind.Declined.toTerminatedState(): ConnectionStateKind.Terminated {
    val seed = 110259094710811L.toInt()
    // Only four decline reasons are mapped, and any other reason throws IllegalStateException.
    // Each message comes from DeclineReasonMessage for the same reason.
    val (code, message) = when (reason) {
      ConnectionDeclineReason.UserDeclined ->
        ConnectionCode.CONNECTION_DECLINED to DeclineReasonMessage(ConnectionDeclineReason.UserDeclined).text()
      ConnectionDeclineReason.GuestLimitReached ->
        ConnectionCode.GUEST_LIMIT_REACHED to DeclineReasonMessage(ConnectionDeclineReason.GuestLimitReached).text()
      ConnectionDeclineReason.OtherControllerLaunched ->
        ConnectionCode.OTHER_CONTROLLER_LAUNCHED to DeclineReasonMessage(ConnectionDeclineReason.OtherControllerLaunched).text()
      ConnectionDeclineReason.HostExit ->
        ConnectionCode.HOST_EXIT to DeclineReasonMessage(ConnectionDeclineReason.HostExit).text()
      else -> error(decode(1305719340 - 5344, -1305719340 + 103, seed) + reason)
    }
    // Terminated holds an Int, so the chosen code is converted with toExitCode before the state is
    // built.
    return ConnectionStateKind.Terminated(code.toExitCode(), message)
  }

  companion object {
    /**
     * Seven values, picked by position as i % 7 in unpack and combined with the per-call key.
     */
    private val MASK = intArrayOf(58, 62, 83, 39, 42, 119, 4)

    /**
     * Has 256 entries, so the low byte of an entry's first char always selects one. The value
     * picked becomes the offset that decode subtracts from both of its starting keys.
     */
    private val SUBSTITUTION = intArrayOf(
      66, 175, 30, 96, 236, 24, 27, 170, 75, 103, 178, 227, 112, 153, 87, 116,
      219, 150, 47, 51, 252, 222, 209, 124, 238, 135, 65, 93, 82, 55, 177, 118,
      32, 5, 203, 84, 187, 85, 29, 190, 126, 246, 121, 207, 115, 230, 253, 224,
      254, 110, 7, 15, 167, 28, 214, 247, 94, 239, 79, 176, 34, 57, 90, 201,
      255, 160, 250, 12, 147, 231, 89, 114, 4, 0, 191, 20, 130, 63, 188, 168,
      68, 59, 69, 197, 129, 39, 220, 189, 125, 241, 183, 14, 215, 37, 137, 228,
      223, 25, 208, 111, 244, 98, 148, 202, 136, 182, 140, 226, 48, 22, 97, 179,
      52, 83, 149, 145, 76, 133, 157, 100, 245, 16, 233, 194, 237, 50, 158, 38,
      218, 105, 107, 108, 56, 199, 60, 173, 164, 249, 36, 101, 123, 217, 119, 221,
      1, 235, 138, 13, 46, 35, 120, 21, 210, 174, 242, 73, 163, 213, 171, 41,
      196, 206, 186, 162, 172, 78, 6, 9, 156, 152, 58, 10, 80, 234, 192, 165,
      131, 31, 44, 42, 139, 18, 40, 134, 72, 19, 11, 74, 212, 102, 205, 128,
      45, 132, 151, 53, 88, 240, 86, 142, 104, 92, 43, 225, 251, 154, 67, 106,
      54, 243, 95, 81, 113, 49, 169, 195, 181, 127, 184, 193, 2, 155, 17, 117,
      144, 91, 185, 23, 71, 109, 122, 141, 161, 99, 159, 62, 61, 229, 3, 211,
      198, 64, 70, 146, 200, 77, 26, 143, 33, 166, 180, 8, 216, 248, 204, 232)

    /**
     * Two parallel nine-slot arrays. unpack fills the first, and decode fills the second lazily,
     * caching the result for the same slot.
     */
    private val encodedStrings = arrayOfNulls<String>(9)
    private val decodedStrings = arrayOfNulls<String>(9)

    /**
     * The second call starts at the slot the first call returns, so the two blocks fill
     * consecutive slots without overlap.
     */
    init {
      val next = unpack("", 2, 34, 0)
      unpack("", 30, 114, next)
    }

    /** splits a length-prefixed block into entries, unmasks each one and returns the next free slot */
    private fun unpack(block: String, firstLength: Int, key: Int, start: Int): Int {
      // The first entry's length comes from firstLength. After each entry, one char holds the next
      // entry's length. The loop ends when the position reaches the end of the block and returns
      // the slot after the last one filled.
      var index = start
      var length = firstLength
      var pos = 0
      while (true) {
        val chars = block.substring(pos, pos + length).toCharArray()
        var i = 0
        do {
          // Each char is xored with key xor a mask value; for example, i = 9 uses MASK[2].
          chars[i] = (chars[i].code xor (key xor MASK[i % 7])).toChar()
          i++
        } while (i < chars.size)
        encodedStrings[index++] = String(chars).intern()
        pos += length
        if (pos >= block.length) return index
        length = block[pos].code
        pos++
      }
    }

    /** decodes the string stored in the slot selected by [id] and [seed], caching the result */
    private fun decode(id: Int, key: Int, seed: Int): String {
      // Only the low 16 bits are kept, and the result must fall in 0..8 to index the nine-slot
      // arrays.
      val slot = (id xor seed xor 0xfffff75f.toInt()) and 0xffff
      // A cached slot returns at once, so any later call for that slot ignores key.
      decodedStrings[slot]?.let { return it }
      val chars = encodedStrings[slot]!!.toCharArray()
      val offset = SUBSTITUTION[chars[0].code and 0xff]
      // The low byte of key xor seed starts the even-position key, and the next byte starts the
      // odd-position key. Each is reduced by offset and wrapped back into 0..255.
      val mixed = key xor seed
      var even = (mixed and 0xff) - offset
      if (even < 0) {
        even += 256
      }
      var odd = ((mixed and 0xffff) ushr 8) - offset
      if (odd < 0) {
        odd += 256
      }
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor even).toChar()
          // The key is rotated right by three bits within a byte and mixed with the char just
          // decoded; for example, 0x01 rotates to 0x20 before the xor. As a result, each char
          // depends on all earlier chars of the same parity.
          even = (((even ushr 3) or (even shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor odd).toChar()
          odd = (((odd ushr 3) or (odd shl 5)) xor chars[i].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      // Later calls for this slot return this interned instance without decoding again.
      decodedStrings[slot] = decoded
      return decoded
    }
  }
}
