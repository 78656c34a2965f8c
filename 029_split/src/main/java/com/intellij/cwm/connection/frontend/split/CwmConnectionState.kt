/*
 * Turns connection state changes of a client session into outcomes the user sees.
 * handleStateChange ignores every state except Declined and Terminated. A Declined state is
 * rewritten by toTerminated into a Terminated state with a matching ConnectionCode and handed to
 * set. A Terminated state goes to handleTerminalState, which moves to the EDT and lets
 * processConnectionCode pick a dialog per code, passing a callback that exits with the same code.
 * Message keys and error texts come from a masked string table in the companion; each slot is
 * decoded once and cached.
 */
package com.intellij.cwm.connection.frontend.split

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
import com.jetbrains.thinclient.connection.exception.UnableToConnectException
import com.jetbrains.thinclient.connection.state.IdeConnectionState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CwmConnectionState(cs: CoroutineScope) : IdeConnectionState(cs) {

  /**
   * Computed once, at construction, from the session that is current at that moment; the client id
   * is appended after a decoded prefix.
   */
  override val name: String = ClientSessionsUtil.getCurrentSession(application).clientId.value.let { clientId ->
    decodeString(-1053402370, -1053398441, 13775013535582L.toInt()) + clientId
  }

  override suspend fun handleStateChange(state: ConnectionStateKind) {
    // A decline is not shown here; it is converted to a Terminated state and handed to set.
    if (state is ConnectionStateKind.Declined) {
      set(toTerminated(state))
      return
    }

    // Every other state kind is ignored.
    if (state !is ConnectionStateKind.Terminated) return

    handleTerminalState(state.exitCode, state.message)
  }

  /**
   * ModalityState.any() lets this run on the EDT even while a modal dialog is open, so the
   * terminal dialog is not held back. The callback calls exitApplication with the original exit
   * code, not with a remapped value.
   */
  suspend fun handleTerminalState(
    exitCode: Int,
    message: String?,
  ): Unit = withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
    processConnectionCode(exitCode.toConnectionCode(), message) { exitApplication(exitCode) }
  }

  /**
   * Must run on the EDT, which the first line asserts. onClose runs either directly or through the
   * dialog helper; when it is null, the dialogs have no close action. OK and
   * LAUNCHED_IN_OTHER_PROCESS do nothing, so onClose is never called for them.
   */
  fun processConnectionCode(connectionCode: ConnectionCode, message: String?, onClose: (() -> Unit)? = null) {
      ThreadingAssertions.assertEventDispatchThread()
      val key = 137534496889638L.toInt()
      // Any code not listed throws IllegalStateException, with this state's name in the text.
      when (connectionCode) {
        ConnectionCode.OK,
        ConnectionCode.LAUNCHED_IN_OTHER_PROCESS -> Unit
        ConnectionCode.USER_CANCELED,
        ConnectionCode.CLIENT_DISCONNECTED -> {
          onClose?.invoke()
        }
        ConnectionCode.GUEST_LIMIT_REACHED -> GuestNotifications.showGuestLimitReachedDialog(onClose = onClose)
        ConnectionCode.TWO_CLIENTS_DIFFERENT_NEW_UI -> {
          Messages.showErrorDialog(
            PlatformFrontendSplitBundle.message(decodeString(-1054122364, 1054129772, key)),
            PlatformFrontendSplitBundle.message(decodeString(-1054122363, -1054130988, key))
          )
          onClose?.invoke()
        }
        ConnectionCode.NO_RETRIES_LEFT_EXIT_CODE -> GuestNotifications.showNoRetriesLeftDialog(onClose = onClose)
        ConnectionCode.SESSION_NOT_FOUND -> {
          // For this code the message is the session id; a null message throws
          // IllegalArgumentException before any dialog is shown.
          val id = requireNotNull(message) { decodeString(-1054122366, -1054138403, key) }
          GuestNotifications.showSessionNotFoundDialog(id, onClose)
        }
        ConnectionCode.CONNECTION_DECLINED, ConnectionCode.OTHER_CONTROLLER_LAUNCHED -> GuestNotifications.showCwmConnectionDeclinedDialog(message, onClose = onClose)
        ConnectionCode.FREE_SESSION_ENDED -> GuestNotifications.showFreeSessionEndedDialog(onClose = onClose)
        ConnectionCode.KICKED_BY_HOST -> GuestNotifications.showKickedByHostDialog(onClose = onClose)
        ConnectionCode.HOST_SESSION_ENDED -> GuestNotifications.showSessionEndedByHostDialog(message, onClose = onClose)
        ConnectionCode.HOST_EXIT -> GuestNotifications.showCwmHostExitingDialog(message, onClose = onClose)
        // A null message falls back to a bundled default text.
        ConnectionCode.UNEXPECTED_ERROR,
        ConnectionCode.CONNECTION_PROBLEM -> GuestNotifications.showCwmErrorDialog(
          message ?: CodeWithMeCommonBundle.message(decodeString(-1054122367, -1054124825, key)),
          onClose = onClose
        )
        else -> error(name + decodeString(-1054122368, -1054125779, key) + connectionCode)
      }
  }

  /**
   * Only the four listed decline reasons are supported; any other reason throws. Each maps to its
   * ConnectionCode plus the user-visible text of a Declined exception built for that reason.
   */
  private fun toTerminated(declined: ConnectionStateKind.Declined): ConnectionStateKind.Terminated {
    val (connectionCode, message) = when (val reason = declined.reason) {
      ConnectionDeclineReason.UserDeclined -> ConnectionCode.CONNECTION_DECLINED to UnableToConnectException.Declined(reason).getUserVisibleMessage()
      ConnectionDeclineReason.GuestLimitReached -> ConnectionCode.GUEST_LIMIT_REACHED to UnableToConnectException.Declined(reason).getUserVisibleMessage()
      ConnectionDeclineReason.OtherControllerLaunched -> ConnectionCode.OTHER_CONTROLLER_LAUNCHED to UnableToConnectException.Declined(reason).getUserVisibleMessage()
      ConnectionDeclineReason.HostExit -> ConnectionCode.HOST_EXIT to UnableToConnectException.Declined(reason).getUserVisibleMessage()
      else -> error(decodeString(-1257659390, 1257649664, 16502521995691L.toInt()) + reason)
    }

    // The code is stored as its numeric value, the same form handleTerminalState converts back
    // with toConnectionCode.
    return ConnectionStateKind.Terminated(connectionCode.value, message)
  }

  private companion object {
    // Masked string table, filled once from the packed literals below.
    private val encodedStrings: Array<String?> = arrayOfNulls(9)

    // Lazily decoded strings, indexed like encodedStrings.
    private val decodedStrings: Array<String?> = arrayOfNulls(9)

    /**
     * Per-position masks for unpack, cycled every seven characters and combined with the call's
     * key.
     */
    private val UNPACK_MASKS = intArrayOf(106, 13, 99, 90, 55, 24, 44)

    /**
     * Indexed by the low byte of a stored string's first character; the entry is subtracted from
     * both starting keys in decodeString.
     */
    private val SHIFT_TABLE = intArrayOf(
      213, 183, 118, 91, 101, 4, 66, 203, 81, 39,
      26, 95, 168, 17, 100, 170, 139, 32, 135, 11,
      144, 146, 56, 141, 30, 44, 121, 241, 129, 2,
      111, 209, 218, 138, 80, 133, 192, 145, 72, 115,
      255, 122, 94, 188, 19, 173, 219, 50, 110, 151,
      34, 73, 68, 244, 160, 175, 191, 123, 143, 243,
      239, 231, 162, 148, 159, 228, 221, 71, 61, 240,
      119, 254, 105, 77, 65, 74, 36, 130, 96, 214,
      60, 55, 37, 54, 137, 86, 70, 180, 204, 51,
      253, 156, 252, 176, 201, 10, 58, 223, 24, 40,
      27, 149, 84, 126, 107, 99, 108, 199, 165, 8,
      193, 161, 225, 112, 249, 179, 211, 21, 212, 109,
      150, 251, 227, 163, 202, 45, 164, 235, 125, 198,
      78, 6, 38, 102, 205, 14, 25, 29, 31, 196,
      190, 220, 242, 172, 140, 52, 206, 238, 127, 234,
      181, 0, 232, 117, 155, 216, 79, 48, 5, 142,
      136, 12, 128, 82, 87, 184, 226, 171, 9, 233,
      33, 132, 98, 3, 18, 46, 169, 67, 7, 246,
      237, 182, 229, 152, 59, 116, 215, 43, 92, 88,
      15, 47, 248, 158, 93, 194, 195, 230, 178, 189,
      13, 35, 186, 57, 22, 106, 236, 28, 120, 85,
      208, 83, 207, 177, 16, 89, 103, 42, 69, 20,
      217, 134, 247, 1, 224, 75, 210, 166, 113, 76,
      64, 53, 197, 49, 250, 97, 104, 185, 23, 41,
      174, 153, 147, 157, 131, 114, 90, 167, 245, 187,
      200, 154, 62, 222, 124, 63
    )

    /**
     * The second call starts at the slot count returned by the first, so both literals fill one
     * shared table.
     */
    init {
      val count = unpack("", 2, 102, 0)
      unpack("", 30, 63, count)
    }

    // Splits a packed literal into chunks, each followed by the length of the next one, and unmasks them.
    private fun unpack(packed: String, firstLength: Int, key: Int, start: Int): Int {
      var count = start
      var offset = 0
      var length = firstLength
      while (true) {
        val chars = packed.substring(offset, offset + length).toCharArray()
        for (j in chars.indices) {
          // Example: with key 102 at position 0, the char is xored with 102 xor 106 = 12.
          chars[j] = (chars[j].code xor (key xor UNPACK_MASKS[j % 7])).toChar()
        }
        encodedStrings[count++] = String(chars).intern()
        offset += length
        // Returns the next free slot, so a following call appends after this one.
        if (offset >= packed.length) return count
        // The character after each chunk gives the length of the next chunk and is not part of any
        // string.
        length = packed[offset].code
        offset++
      }
    }

    private fun decodeString(index: Int, seed: Int, key: Int): String {
      // Only the low 16 bits are kept; a slot outside the nine-entry table throws
      // ArrayIndexOutOfBoundsException.
      val slot = (index xor key xor 0xffff85a1.toInt()) and 0xffff
      // Each slot is decoded once; later calls return the cached interned string.
      if (decodedStrings[slot] == null) {
        // The non-null assertion fails if unpack never filled this slot.
        val chars = encodedStrings[slot]!!.toCharArray()
        val shift = SHIFT_TABLE[chars[0].code and 0xff]
        val mixed = seed xor key
        // Example: if the low byte of seed xor key is 10 and shift is 30, evenKey becomes -20 +
        // 256 = 236.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) evenKey += 256
        // oddKey takes bits 8 to 15 of the mixed value instead of the low byte.
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) oddKey += 256
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            // Even and odd positions keep separate keys. After each char, its key is rotated right
            // by three bits within a byte, then xored with the decoded char; for example, key 1
            // rotates to 32.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
