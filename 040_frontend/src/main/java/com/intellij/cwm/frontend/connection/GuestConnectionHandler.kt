/*
 * Turns connection-state changes of a guest session into user-facing dialogs. State changes arrive
 * at a(state): a declined connection is first rewritten as a terminated state and handed to A, a
 * terminated state goes to a(exitCode, message), and every other kind is ignored. That method
 * moves to the EDT, maps the exit code to an r value and lets showConnectionDialog pick the
 * dialog, passing a close callback that calls a with the same code. Text literals come from
 * decryptString, which decodes companion-held strings on first use and caches them by slot.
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
import com.jetbrains.rd.platform.codeWithMe.A.W
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.a.q.A
import com.jetbrains.thinclient.a.r
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class GuestConnectionHandler(scope: CoroutineScope) : A(scope) {

  /**
   * Built once, when the handler is constructed, by appending the client id of the application's
   * current session to a decoded prefix, so later session changes do not alter it; a() returns it
   * and it also prefixes the unexpected-code error message.
   */
  private val sessionTag: String =
    "${decryptString(-1817940900 - 12400, -1817940900 - 12121, 122262357007311L.toInt())}${ClientSessionsUtil.getCurrentSession(application).clientId.value}"

  override fun a(): String = sessionTag

  /**
   * Declined is not shown directly: toTerminatedState turns it into a Terminated carrying a
   * matching r code and message, which A then handles.
   */
  override suspend fun a(state: ConnectionStateKind) {
    when (state) {
        is ConnectionStateKind.Declined -> this.A(state.toTerminatedState())
        is ConnectionStateKind.Terminated -> a(state.exitCode, state.message)
        else -> { }
    }
  }

  override suspend fun a(exitCode: Int, message: String?) {
    // Dialogs need the event dispatch thread, and ModalityState.any() lets this block run even
    // while another modal dialog is open, instead of waiting for it to close.
    withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      val connectionCode: r = a(exitCode)
      // The close callback is not run here; each branch of showConnectionDialog decides whether it
      // runs at once, after a dialog, or never.
      showConnectionDialog(connectionCode, message) { a(exitCode) }
    }
  }

  /**
   * Must run on the EDT, which the assertion enforces. key is shared by every decryptString call
   * in this method, so each literal is chosen by its own index and seed pair.
   */
  private fun showConnectionDialog(connectionCode: r, message: String?, onClose: (() -> Unit)? = null) {
    ThreadingAssertions.assertEventDispatchThread()
    val key = 38547538902977L.toInt()

    when (connectionCode) {
      // Retrying and user-requested disconnects show nothing and never invoke onClose.
      r.AUTOMATIC_RETRYING_IN_PROGRESS -> {
      }
      r.USER_REQUESTED_DISCONNECT -> {
      }
      // These two codes skip any dialog and invoke onClose immediately.
      r.TIMEOUT_WHILE_DISCONNECTING -> {
        onClose?.invoke()
      }
      r.CLIENT_IS_LOAD_BALANCING -> {
        onClose?.invoke()
      }
      r.GUEST_LIMIT_REACHED -> {
        GuestNotifications.showGuestLimitReachedDialog(null, onClose)
      }
      r.SIMULTANEOUS_TRANSPORT_FAILURE -> {
        // Messages.showErrorDialog is modal and returns only after the user closes it, so onClose
        // runs afterwards; the other dialog branches hand onClose to the GuestNotifications helper
        // instead.
        Messages.showErrorDialog(PlatformFrontendSplitBundle.message(decryptString(-207352740 + -(-4996).toChar().code, 207352740 + (-14012).toChar().code, key)),
                                 PlatformFrontendSplitBundle.message(decryptString(-207352740 + -(-5003).toChar().code, -207352740 + -(-12387).toChar().code, key)))
        onClose?.invoke()
      }
      r.NO_TRANSPORT_LEFT -> {
        GuestNotifications.showNoRetriesLeftDialog(null, onClose)
      }
      r.SESSION_NOT_FOUND -> {
        // A null message here throws IllegalArgumentException before any dialog appears.
        GuestNotifications.showSessionNotFoundDialog(requireNotNull(message) {
          decryptString(-207352740 + -(-5002).toChar().code, -207352740 + -(-29013).toChar().code, key)
        }, onClose)
      }
      r.CONNECTION_DECLINED, r.OTHER_CONTROLLER_LAUNCHED -> {
        GuestNotifications.showCwmConnectionDeclinedDialog(message, null, onClose)
      }
      r.SESSION_ENDED_FREE_USER -> {
        GuestNotifications.showFreeSessionEndedDialog(null, onClose)
      }
      r.KICKED_BY_HOST -> {
        GuestNotifications.showKickedByHostDialog(null, onClose)
      }
      r.SESSION_ENDED_BY_HOST -> {
        GuestNotifications.showSessionEndedByHostDialog(message, null, onClose)
      }
      r.CLOSE_SESSION -> {
        GuestNotifications.showCwmHostExitingDialog(message, null, onClose)
      }
      r.ERROR_WHILE_CREATING_SESSION, r.SERVER_MAINTENANCE -> {
        // A message from the connection state wins; the bundle text is used only when message is
        // null.
        val text = message ?: CodeWithMeCommonBundle.message(decryptString(-207352740 + -(-5001).toChar().code, 207352740 + (-19390).toChar().code, key))
        GuestNotifications.showCwmErrorDialog(text, null, onClose)
      }
      else -> error("${a()}${decryptString(-207352740 + -(-5000).toChar().code, 207352740 + (-18846).toChar().code, key)}$connectionCode")
    }
  }

  /**
   * Only three decline reasons are mapped; any other reason throws IllegalStateException naming
   * it. Each message comes from T built with the same reason.
   */
  private fun ConnectionStateKind.Declined.toTerminatedState(): ConnectionStateKind.Terminated {
    val key = 57301260612505L.toInt()
    val (code, message) = when (reason) {
      W.UserDeclined -> r.CONNECTION_DECLINED to com.jetbrains.thinclient.a.a.T(W.UserDeclined).a()
      W.GuestLimitReached -> r.GUEST_LIMIT_REACHED to com.jetbrains.thinclient.a.a.T(W.GuestLimitReached).a()
      W.OtherControllerLaunched -> r.OTHER_CONTROLLER_LAUNCHED to com.jetbrains.thinclient.a.a.T(W.OtherControllerLaunched).a()
      else -> error("${decryptString(-2101969590 - -(-10647).toChar().code, -2101969590 - -(-213).toChar().code, key)}$reason")
    }

    // The r code is turned back into an exit code through its a() member, so a(exitCode) can map
    // it to the same r later.
    return ConnectionStateKind.Terminated(code.a(), message)
  }

  companion object {
    // Per-position XOR keys used when unpacking the encoded string blocks
    private val BLOCK_KEYS = intArrayOf(97, 30, 97, 34, 32, 8, 30)

    // Substitution table indexed by the first character of an encoded string
    private val KEY_TABLE = intArrayOf(
      17, 179, 8, 78, 62, 222, 153, 46, 137, 192, 231, 246, 224, 3, 164, 95,
      182, 98, 230, 181, 96, 35, 200, 39, 21, 0, 42, 143, 18, 193, 225, 209,
      203, 11, 198, 20, 90, 157, 218, 104, 133, 100, 214, 188, 117, 132, 73, 166,
      30, 208, 70, 22, 152, 247, 41, 177, 139, 197, 50, 156, 140, 56, 149, 63,
      107, 91, 116, 176, 195, 69, 239, 7, 59, 68, 226, 160, 83, 159, 165, 171,
      167, 38, 23, 29, 110, 102, 25, 236, 180, 15, 234, 37, 206, 67, 163, 48,
      40, 99, 54, 154, 33, 241, 10, 191, 88, 175, 211, 53, 183, 141, 112, 151,
      242, 125, 244, 136, 190, 115, 252, 94, 72, 111, 2, 74, 184, 253, 245, 255,
      243, 227, 131, 55, 89, 189, 174, 248, 66, 148, 19, 13, 77, 31, 118, 5,
      103, 169, 126, 215, 113, 105, 161, 155, 26, 216, 221, 119, 1, 24, 16, 146,
      36, 237, 147, 57, 223, 205, 212, 138, 32, 213, 240, 135, 194, 51, 238, 178,
      217, 145, 65, 4, 185, 9, 254, 64, 92, 58, 232, 122, 34, 202, 142, 210,
      187, 186, 80, 150, 79, 250, 14, 43, 101, 228, 106, 235, 158, 127, 134, 12,
      81, 61, 124, 85, 201, 219, 84, 204, 229, 173, 86, 49, 52, 45, 128, 220,
      144, 120, 170, 27, 129, 121, 123, 60, 130, 199, 75, 44, 168, 82, 87, 196,
      162, 71, 251, 97, 108, 76, 114, 6, 47, 233, 249, 172, 109, 93, 28, 207
    )

    /**
     * Holds the unpacked but still encoded strings, one per slot; decryptedStrings has the same
     * length and fills lazily.
     */
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    init {
      // Unpacks two length-prefixed blocks of encoded strings
      val strings = arrayOfNulls<String>(9)
      var count = 0
      var data = ""
      var segmentLength = 2
      var xorKey = 74
      var lastBlock = false
      var position = 0
      // Each pass XORs one segment with xorKey mixed with BLOCK_KEYS by position modulo 7, stores
      // it in the next slot, then reads the character after it as the next segment's length.
      while (true) {
        val chars = data.substring(position, position + segmentLength).toCharArray()
        for (index in chars.indices) {
          chars[index] = (chars[index].code xor (xorKey xor BLOCK_KEYS[index % 7])).toChar()
        }
        strings[count++] = String(chars).intern()
        position += segmentLength
        if (position < data.length) {
          segmentLength = data[position].code
          position++
          continue
        }
        // When a block is used up, the loop switches once to the second block with its own first
        // length and key; the next exhaustion ends the loop.
        if (lastBlock) {
          break
        }
        data = ""
        segmentLength = 30
        xorKey = 75
        position = 0
        lastBlock = true
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(9)
    }

    // Decodes the string at the slot selected by index and key, caching the result
    private fun decryptString(index: Int, seed: Int, key: Int): String {
      // Only the low 16 bits of index xor key xor the constant form the slot, so different index
      // and key pairs can select the same string.
      val slot = (index xor key xor 0xffffe022.toInt()) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The first encoded character, masked to 0..255, picks a shift from KEY_TABLE that is
        // subtracted from both starting keys.
        val shift = KEY_TABLE[chars[0].code and 0xff]
        val mixed = seed xor key
        // Wraps into 0..255: low byte 5 with shift 20 gives -15, then 241. oddKey does the same
        // with the second byte of seed xor key.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate keys, each evolving only from the characters at its
        // own parity.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // Rotates the 8-bit key right by 3 and mixes in the decoded character: key 16 rotates
            // to 2, plus 512 from the left shift, giving 514; XOR with 'A' (65) is 579, masked to
            // 67.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }

}
