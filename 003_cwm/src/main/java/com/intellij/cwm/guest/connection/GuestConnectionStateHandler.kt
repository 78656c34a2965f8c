/*
 * Turns connection-state events for a guest client into end-of-session dialogs and exit codes. A
 * Terminated state goes to showTerminated. A Declined state is first converted into a Terminated
 * one by toTerminated and then handed to the inherited handleState. showTerminated moves to the
 * EDT, maps the exit code back to a ConnectionCode and lets showDialog pick the dialog, with
 * applyCode as the close callback. Every string constant comes from the companion's decrypt, which
 * decodes the packed tables once in init and caches each decoded string by slot.
 */
package com.intellij.cwm.guest.connection

import com.intellij.cwm.frontend.notifications.GuestNotifications
import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.ui.Messages
import com.intellij.platform.split.connection.ConnectionDeclineReason
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.getApplication
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.connection.ConnectionCode
import com.jetbrains.thinclient.connection.decline.DeclineReasonMessage
import com.jetbrains.thinclient.connection.state.ConnectionStateHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class GuestConnectionStateHandler(scope: CoroutineScope) : ConnectionStateHandler(scope) {
  /**
   * Built once, when the handler is constructed, from the current session's client id. It prefixes
   * the error raised for an unhandled ConnectionCode.
   */
  val sessionTag: String = decrypt(1324055464, -1324032469, 58077871808556L.toInt()) +
                           ClientSessionsUtil.getCurrentSession(getApplication()).clientId.value + ""

  /**
   * Only four decline reasons map to a code and its user-facing text. Any other reason throws
   * IllegalStateException through error. The exit code comes from code.toExitCode().
   */
  private fun toTerminated(declined: ConnectionStateKind.Declined): ConnectionStateKind.Terminated {
    val (code: ConnectionCode, message: String) = when (declined.reason) {
      ConnectionDeclineReason.UserDeclined -> ConnectionCode.CONNECTION_DECLINED to DeclineReasonMessage(ConnectionDeclineReason.UserDeclined).text()
      ConnectionDeclineReason.GuestLimitReached -> ConnectionCode.GUEST_LIMIT_REACHED to DeclineReasonMessage(ConnectionDeclineReason.GuestLimitReached).text()
      ConnectionDeclineReason.OtherControllerLaunched -> ConnectionCode.OTHER_CONTROLLER_LAUNCHED to DeclineReasonMessage(ConnectionDeclineReason.OtherControllerLaunched).text()
      ConnectionDeclineReason.HostExit -> ConnectionCode.HOST_EXIT to DeclineReasonMessage(ConnectionDeclineReason.HostExit).text()
      else -> error(decrypt(689686950, -689682528, 81450449474091L.toInt()) + declined.reason)
    }
    return ConnectionStateKind.Terminated(code.toExitCode(), message)
  }

  /**
   * The when is a statement, so any state kind other than Terminated or Declined is ignored.
   */
  suspend fun onConnectionState(state: ConnectionStateKind) {
    when (state) {
      is ConnectionStateKind.Terminated -> showTerminated(state.exitCode, state.message)
      is ConnectionStateKind.Declined -> handleState(toTerminated(state))
    }
  }

  suspend fun showTerminated(exitCode: Int, message: String?) {
    // ModalityState.any() lets this block run even while a modal dialog is open, so the
    // termination dialog is not held back.
    withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      showDialog(connectionCodeOf(exitCode), message) { applyCode(exitCode) }
    }
  }

  /**
   * Must run on the EDT, and the assertion enforces this. For codes that have a dialog helper,
   * onClose is passed to it. For the rest it is invoked directly here, except that CONNECTED and
   * CONNECTING never invoke it. Codes not listed throw.
   */
  private fun showDialog(connectionCode: ConnectionCode, message: String?, onClose: (() -> Unit)? = null) {
    ThreadingAssertions.assertEventDispatchThread()
    // One key serves every decrypt call in this method. It enters both the slot choice and the
    // stream keys, so changing it changes which string each call returns.
    val key = 109611745739758L.toInt()

    when (connectionCode) {
      ConnectionCode.CONNECTED,
      ConnectionCode.CONNECTING -> { /* no dialog */ }
      ConnectionCode.CONNECTION_DECLINED -> {
        /* no dialog */
        onClose?.invoke()
      }
      ConnectionCode.FAILED_RETRY -> {
        onClose?.invoke()
      }
      ConnectionCode.GUEST_LIMIT_REACHED -> {
        GuestNotifications.showGuestLimitReachedDialog(onClose = onClose)
      }
      ConnectionCode.HOST_ERROR -> {
        Messages.showErrorDialog(PlatformFrontendSplitBundle.message(decrypt(-114599832, -114617074, key)), PlatformFrontendSplitBundle.message(decrypt(-114599825, 114604711, key)))
        onClose?.invoke()
      }
      ConnectionCode.HOST_NO_RETRIES -> {
        GuestNotifications.showNoRetriesLeftDialog(onClose = onClose)
      }
      ConnectionCode.JOIN_LINK_EXPIRED -> {
        // A null message throws IllegalArgumentException here, before the dialog is shown.
        requireNotNull(message) { decrypt(-114599826, 114610618, key) }
        GuestNotifications.showSessionNotFoundDialog(message, onClose)
      }

      ConnectionCode.LOCAL_DECLINED -> {
        GuestNotifications.showCwmConnectionDeclinedDialog(message, onClose = onClose)
      }
      ConnectionCode.OTHER_CLIENT_LAUNCHED -> {
        GuestNotifications.showFreeSessionEndedDialog(onClose = onClose)
      }
      ConnectionCode.OTHER_CONTROLLER_LAUNCHED -> {
        GuestNotifications.showKickedByHostDialog(onClose = onClose)
      }
      ConnectionCode.SERVER_KILLED -> {
        GuestNotifications.showSessionEndedByHostDialog(message, onClose = onClose)
      }
      ConnectionCode.SERVER_SHUT_DOWN -> {
        GuestNotifications.showCwmHostExitingDialog(message, onClose = onClose)
      }
      ConnectionCode.TIMEOUT, ConnectionCode.NO_RETRIES -> {
        // When no message arrives, a bundle message is used instead.
        val msg = message ?: CodeWithMeCommonBundle.message(decrypt(-114599827, -114591229, key))
        GuestNotifications.showCwmErrorDialog(msg, onClose = onClose)
      }
      else -> error("$sessionTag${decrypt(-114599828, -114596946, key)}$connectionCode")
    }
  }

  companion object {
    /**
     * The seven masks are cycled by character position in unmask.
     */
    private val PART_MASKS = intArrayOf(71, 52, 51, 115, 64, 7, 56)

    /**
     * Indexed by the low byte of a packed string's first character, so every byte value 0..255
     * needs an entry.
     */
    private val SEED_OFFSETS = intArrayOf(
      166, 176, 95, 174, 68, 102, 50, 195, 129, 161,
      66, 128, 31, 154, 185, 1, 7, 0, 135, 46,
      65, 151, 246, 173, 224, 119, 23, 115, 97, 144,
      216, 59, 21, 198, 8, 55, 77, 117, 168, 86,
      27, 215, 211, 79, 43, 42, 172, 189, 201, 148,
      204, 37, 98, 226, 35, 130, 169, 238, 157, 149,
      121, 230, 192, 126, 138, 41, 190, 94, 197, 25,
      109, 196, 12, 125, 88, 194, 156, 15, 90, 63,
      141, 51, 209, 111, 188, 242, 56, 237, 118, 107,
      243, 84, 81, 39, 171, 57, 177, 18, 47, 214,
      175, 147, 136, 217, 193, 140, 234, 22, 137, 251,
      73, 36, 69, 110, 255, 212, 236, 120, 67, 48,
      93, 187, 60, 220, 72, 101, 158, 165, 164, 33,
      92, 248, 11, 106, 108, 191, 252, 160, 146, 24,
      96, 139, 180, 186, 71, 61, 40, 213, 229, 235,
      225, 232, 150, 205, 245, 249, 13, 19, 162, 182,
      30, 3, 167, 54, 9, 178, 179, 49, 247, 45,
      233, 206, 58, 239, 143, 200, 104, 131, 32, 52,
      82, 250, 44, 133, 53, 163, 183, 153, 62, 223,
      105, 26, 240, 253, 76, 112, 38, 103, 91, 231,
      17, 254, 227, 6, 80, 142, 4, 145, 202, 228,
      152, 222, 155, 123, 10, 20, 87, 207, 122, 219,
      114, 75, 2, 124, 199, 221, 244, 16, 78, 184,
      28, 134, 74, 218, 64, 210, 29, 113, 83, 99,
      89, 85, 159, 181, 34, 170, 203, 116, 14, 132,
      241, 208, 100, 70, 5, 127
    )

    /**
     * Parts after unmask but before decrypt, one per slot.
     */
    private val encryptedStrings: Array<String?>
    /**
     * Cache filled lazily by decrypt, using the same slot index as encryptedStrings.
     */
    private val decryptedStrings: Array<String?>

    init {
      val strings = arrayOfNulls<String>(9)
      var count = 0
      // Each packed table is a sequence of parts, every part after the first prefixed by its length
      for ((data, firstLength, key) in listOf(Triple("", 2, 106), Triple("", 30, 84))) {
        var length = firstLength
        var pos = 0
        while (true) {
          // Every part of a table is unmasked with that table's key.
          strings[count++] = unmask(data.substring(pos, pos + length), key)
          pos += length
          if (pos >= data.length) break
          // The prefix character's code is the length of the next part, and pos++ steps past it.
          length = data[pos].code
          pos++
        }
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(9)
    }

    private fun unmask(part: String, key: Int): String {
      val chars = part.toCharArray()
      var j = 0
      do {
        // The character is xored with key xor PART_MASKS[j % 7]. For example, with key 106 at j =
        // 8 the mask is 52, so each bit is flipped by 106 xor 52 = 94.
        chars[j] = (chars[j].code xor (key xor PART_MASKS[j % 7])).toChar()
        j++
      } while (j < chars.size)
      return String(chars).intern()
    }

    // Decodes a string constant lazily; the slot and the stream keys come from the call-site arguments
    @JvmStatic
    private fun decrypt(selector: Int, seed: Int, key: Int): String {
      // The slot is the low 16 bits of selector xor key xor 0x5b85. For example, selector 0x5b87
      // with key 0 gives slot 2.
      val slot = (selector xor key xor 0x5b85) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        val offset = SEED_OFFSETS[chars[0].code and 0xff]
        val mixed = seed xor key
        // The even and odd stream keys come from the low and second byte of seed xor key, minus
        // the offset, wrapped into 0..255. For example, byte 10 with offset 50 gives -40 + 256 =
        // 216.
        var even = (mixed and 0xff) - offset
        if (even < 0) {
          even += 256
        }
        var odd = ((mixed and 0xffff) ushr 8) - offset
        if (odd < 0) {
          odd += 256
        }
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor even).toChar()
            // Rotates the key right by 3 within 8 bits, then mixes in the just-decoded character.
            // Each character's key therefore depends on earlier characters of the same parity. For
            // example, a key of 1 rotates to 32.
            even = (((even ushr 3) or (even shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor odd).toChar()
            odd = (((odd ushr 3) or (odd shl 5)) xor chars[j].code) and 0xff
          }
        }
        // Once a slot is cached, later calls that land on it return the cached string and skip
        // decoding, so the seed is not used again.
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }
}
