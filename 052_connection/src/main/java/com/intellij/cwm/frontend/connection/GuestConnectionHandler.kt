/*
 * Handles connection state changes on the guest side. A declined state becomes a terminated state
 * with an exit code and reason text, and is passed to notifyTerminated. A terminated state
 * switches to the event dispatch thread and shows a dialog chosen by its termination code; for
 * most codes the app then exits with that exit code. Message keys and error texts come from
 * decodeString, which reads a table of encoded strings that the companion's init block fills. Each
 * decoded string is cached by slot.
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
import com.jetbrains.thinclient.connection.ConnectionTerminationCode
import com.jetbrains.thinclient.connection.decline.DeclineReasonText
import com.jetbrains.thinclient.connection.handler.ConnectionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GuestConnectionHandler(scope: CoroutineScope) : ConnectionHandler(scope) {
  /**
   * The value is a decoded prefix followed by the current session's client id. It is computed at
   * construction, so a current client session must exist when the handler is created.
   */
  override val clientId: String = "${decodeString(1420798800 - 60780, -1420798800 + 55483, 10511205715341L.toInt())}${ClientSessionsUtil.getCurrentSession(application).clientId.value}"

  override suspend fun onConnectionStateChanged(state: ConnectionStateKind) {
    // Only Declined and Terminated states are acted on. Every other state kind is ignored here.
    when (state) {
      is ConnectionStateKind.Declined -> notifyTerminated(state.toTerminated())
      is ConnectionStateKind.Terminated -> onTerminated(state.exitCode, state.message)
      else -> {}
    }
  }

  suspend fun onTerminated(exitCode: Int, message: String?) {
    // Any-modality context lets the dialog appear while another modal dialog is open.
    // showConnectionDialog asserts that it runs on the event dispatch thread, which this
    // dispatcher provides.
    withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      // exitApp is passed as the close callback, so the app exits only if the branch chosen for
      // this code invokes onClose.
      showConnectionDialog(exitCode.connectionCode, message) {
        exitApp(exitCode)
      }
    }
  }

  private fun showConnectionDialog(connectionCode: ConnectionTerminationCode, message: String?, onClose: (() -> Unit)? = null) {
    val key = 6416554021720L.toInt()
    ThreadingAssertions.assertEventDispatchThread()
    when (connectionCode) {
      // For hand-off and mode-switch codes no dialog is shown and onClose is never called, so this
      // path does not exit the app.
      ConnectionTerminationCode.CONTROL_BEING_HANDED_OFF_FROM_HOST,
      ConnectionTerminationCode.SWITCHING_MODE_FINISHED,
      -> {
      }
      // A user decline or another controller launching closes at once, without any dialog.
      ConnectionTerminationCode.CONNECTION_DECLINED,
      ConnectionTerminationCode.OTHER_CONTROLLER_LAUNCHED,
      -> onClose?.invoke()
      ConnectionTerminationCode.GUEST_LIMIT_REACHED -> GuestNotifications.showGuestLimitReachedDialog(onClose = onClose)
      ConnectionTerminationCode.UNC_PATH_PREHEAT_FAILURE -> {
        // Messages.showErrorDialog blocks until the user dismisses it. Because of that, onClose
        // runs, and the app exits, only after the error has been seen.
        Messages.showErrorDialog(
          PlatformFrontendSplitBundle.message(decodeString(-127137900 + 7071, 127137900 - 10033, key)),
          PlatformFrontendSplitBundle.message(decodeString(-127137900 + 7072, 127137900 - 9384, key)))
        onClose?.invoke()
      }
      ConnectionTerminationCode.NO_RETRIES_LEFT -> GuestNotifications.showNoRetriesLeftDialog(onClose = onClose)
      // This code needs a non-null message. requireNotNull throws IllegalArgumentException with a
      // decoded text if the message is missing.
      ConnectionTerminationCode.SESSION_NOT_FOUND -> GuestNotifications.showSessionNotFoundDialog(
        requireNotNull(message) { decodeString(-127137900 + 7073, 127137900 - 25938, key) }, onClose)
      ConnectionTerminationCode.CONNECTION_DECLINED_BY_HOST -> GuestNotifications.showCwmConnectionDeclinedDialog(message, onClose = onClose)
      ConnectionTerminationCode.SESSION_ENDED_FREE_USER -> GuestNotifications.showFreeSessionEndedDialog(onClose = onClose)
      ConnectionTerminationCode.SESSION_ENDED_KICKED_BY_HOST -> GuestNotifications.showKickedByHostDialog(onClose = onClose)
      ConnectionTerminationCode.SESSION_ENDED_BY_HOST -> GuestNotifications.showSessionEndedByHostDialog(message, onClose = onClose)
      ConnectionTerminationCode.HOST_EXITING -> GuestNotifications.showCwmHostExitingDialog(message, onClose = onClose)
      // If the message is null, the error dialog falls back to a bundle message. Any code not
      // listed in this when raises IllegalStateException, with clientId and the code in its text.
      ConnectionTerminationCode.UNKNOWN_CONNECTION_TERMINATION_CODE,
      ConnectionTerminationCode.APP_EXITING,
      -> GuestNotifications.showCwmErrorDialog(message ?: CodeWithMeCommonBundle.message(decodeString(-127137900 + 7074, 127137900 - 21975, key)), onClose = onClose)
      else -> error("$clientId${decodeString(-127137900 + 7075, -127137900 + 9384, key)}$connectionCode")
    }
  }

  /**
   * Only three decline reasons are mapped, and any other reason raises an error. For example,
   * UserDeclined maps to CONNECTION_DECLINED with its DeclineReasonText. Later,
   * showConnectionDialog treats that code by invoking onClose with no dialog.
   */
  private fun ConnectionStateKind.Declined.toTerminated(): ConnectionStateKind.Terminated {
    val key = 130999810682019L.toInt()
    val (code, message) = when (reason) {
      DeclineReason.UserDeclined -> ConnectionTerminationCode.CONNECTION_DECLINED to DeclineReasonText(DeclineReason.UserDeclined).text
      DeclineReason.GuestLimitReached -> ConnectionTerminationCode.GUEST_LIMIT_REACHED to DeclineReasonText(DeclineReason.GuestLimitReached).text
      DeclineReason.OtherControllerLaunched -> ConnectionTerminationCode.OTHER_CONTROLLER_LAUNCHED to DeclineReasonText(DeclineReason.OtherControllerLaunched).text
      else -> error("${decodeString(-986826030 - 7695, 986826030 + 5952, key)}$reason")
    }
    // The terminated state carries the numeric exit code of the chosen termination code, not the
    // code itself.
    return ConnectionStateKind.Terminated(code.exitCode, message)
  }

  companion object {
    // Per-position masks used when unpacking the packed string table
    private val CHUNK_MASKS = intArrayOf(104, 63, 23, 58, 82, 28, 44)

    // Substitution applied to the first character of a packed string to derive its masks
    private val BYTE_SUBSTITUTION = intArrayOf(
      138, 149, 20, 203, 235, 212, 251, 107, 62, 255,
      101, 64, 192, 87, 124, 102, 185, 156, 39, 73,
      99, 153, 105, 17, 176, 78, 200, 110, 128, 56,
      144, 173, 68, 75, 133, 207, 51, 37, 220, 186,
      130, 92, 215, 114, 154, 120, 6, 49, 16, 253,
      170, 181, 43, 167, 161, 93, 26, 123, 103, 228,
      227, 66, 22, 119, 140, 24, 240, 197, 152, 129,
      157, 229, 169, 202, 174, 237, 127, 131, 175, 0,
      31, 179, 217, 52, 59, 191, 125, 201, 82, 135,
      34, 244, 53, 164, 209, 9, 111, 121, 115, 183,
      226, 233, 18, 148, 166, 38, 3, 116, 231, 113,
      48, 187, 143, 106, 205, 63, 214, 150, 60, 1,
      54, 91, 193, 208, 74, 247, 112, 177, 189, 248,
      165, 137, 225, 44, 76, 35, 13, 239, 83, 15,
      245, 146, 14, 216, 36, 45, 222, 218, 4, 117,
      158, 23, 139, 77, 172, 47, 85, 151, 206, 168,
      118, 100, 243, 142, 50, 178, 84, 80, 67, 242,
      27, 70, 211, 236, 69, 8, 162, 188, 104, 61,
      213, 55, 171, 190, 246, 249, 11, 88, 155, 30,
      232, 180, 86, 182, 196, 184, 199, 81, 72, 160,
      241, 19, 210, 108, 95, 223, 198, 89, 2, 29,
      234, 195, 7, 58, 41, 109, 65, 32, 40, 57,
      71, 10, 136, 204, 96, 21, 12, 33, 219, 79,
      98, 230, 122, 28, 250, 147, 42, 90, 25, 159,
      254, 97, 132, 46, 145, 126, 134, 221, 224, 163,
      5, 194, 94, 141, 238, 252,
    )

    /**
     * This field is assigned once in init, before any decodeString call can read it.
     */
    private val encodedStrings: Array<String?>
    /**
     * Decoded results are cached here by slot and filled lazily. Its size of 9 matches the encoded
     * table.
     */
    private val decodedStrings: Array<String?> = arrayOfNulls<String?>(9)

    init {
      val strings = arrayOfNulls<String?>(9)
      // The second pass starts at the count the first pass returns, so its strings are stored
      // right after the first pass's strings.
      val count = unpackStrings("", 2, 34, strings, 0)
      unpackStrings("", 30, 63, strings, count)
      encodedStrings = strings
    }

    // Splits length-prefixed chunks out of the packed data; the first chunk has a fixed length
    private fun unpackStrings(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var position = 0
      while (true) {
        val chars = data.substring(position, position + length).toCharArray()
        for (i in chars.indices) {
          chars[i] = (chars[i].code xor (key xor CHUNK_MASKS[i % 7])).toChar()
        }
        target[count++] = String(chars).intern()
        position += length
        // Unpacking stops once the position reaches the end of the data. Otherwise, the next
        // character is read as a length and then skipped.
        if (position >= data.length) {
          return count
        }
        length = data[position].code
        position++
      }
    }

    private fun decodeString(index: Int, seed: Int, key: Int): String {
      // The slot comes from XORing index, key and 0x7068 and keeping the low 16 bits. It must fall
      // in 0..8 to index the tables.
      val slot = (index xor key xor 0x7068) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        val shift = BYTE_SUBSTITUTION[chars[0].code and 0xff]
        val mixed = seed xor key
        // The even and odd masks are the low byte and second byte of seed xor key, each minus the
        // substitution of the first character's low byte. A negative result wraps into 0..255: a
        // low byte of 10 with shift 20 gives -10 + 256 = 246.
        var evenMask = (mixed and 0xff) - shift
        if (evenMask < 0) {
          evenMask += 256
        }
        var oddMask = ((mixed and 0xffff) ushr 8) - shift
        if (oddMask < 0) {
          oddMask += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenMask).toChar()
            // The mask is rotated right by 3 within 8 bits and then mixed with the character just
            // decoded. This makes each character depend on the decoded characters before it at the
            // same parity.
            evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddMask).toChar()
            oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[i].code) and 0xff
          }
        }
        // The decoded string is cached, so later calls for the same slot return it without
        // decoding again.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
