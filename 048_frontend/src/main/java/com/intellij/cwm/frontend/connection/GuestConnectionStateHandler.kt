/*
 * Reacts to connection state changes on the guest side by showing the matching dialog and then
 * ending the guest process. A Declined state is first converted into a Terminated state with a
 * connection code and a formatted message, and then handled like any other termination.
 * Termination switches to the EDT, picks a dialog by connection code and passes exitWithCode as
 * the dialog's close hook. The companion object holds string tables that decodeString decodes on
 * first request and then caches by index.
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
import com.jetbrains.thinclient.connection.decline.DeclineMessage
import com.jetbrains.thinclient.connection.state.ConnectionStateHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class GuestConnectionStateHandler(
  scope: CoroutineScope,
) : ConnectionStateHandler(scope) {
  /**
   * Built once, when the handler is constructed, from the client id of the session that is current
   * at that moment. A decoded prefix and the client id make up the label, which also starts the
   * error text for unhandled connection codes.
   */
  private val clientLabel = decodeString(1722845603, -1722843691, 53251576632050L.toInt()) + ClientSessionsUtil.getCurrentSession(application).clientId.value + ""

  override fun getClientLabel(): String = clientLabel

  /**
   * A Declined state is rewritten and passed back into this method, so both declines and
   * terminations reach showExitDialog exactly once. Every other state kind is ignored.
   */
  override suspend fun onConnectionState(state: ConnectionStateKind) {
    if (state is ConnectionStateKind.Declined) {
      onConnectionState(state.toTerminatedState())
      return
    }

    if (state is ConnectionStateKind.Terminated) {
      showExitDialog(state.exitCode, state.message)
    }
  }

  suspend fun showExitDialog(exitCode: Int, message: String?) {
    // ModalityState.any() lets the dialog appear even while another modal dialog is open; without
    // it the dialog could wait until that dialog closes.
    val ctx = Dispatchers.EDT + ModalityState.any().asContextElement()
    withContext(ctx) {
      // The process exits only when onClose runs. Dialog branches hand it over as the close hook,
      // and the no-dialog branches invoke it at once.
      showConnectionDialog(connectionCodeOf(exitCode), message) { exitWithCode(exitCode) }
    }
  }

  /**
   * Must run on the EDT, which the assertion below checks. onClose defaults to null, so the
   * branches use safe calls when invoking it directly.
   */
  private fun showConnectionDialog(connectionCode: ConnectionCode, message: String?, onClose: (() -> Unit)? = null) {
    val seed = 58577445716438L.toInt()
    ThreadingAssertions.assertEventDispatchThread()
    when (connectionCode) {
      ConnectionCode.CONNECTION_DECLINED -> GuestNotifications.showCwmConnectionDeclinedDialog(message = message, closeHookAction = onClose)
      ConnectionCode.GUEST_LIMIT_REACHED -> GuestNotifications.showGuestLimitReachedDialog(closeHookAction = onClose)
      ConnectionCode.GUEST_FREE_LIMIT_REACHED, ConnectionCode.GUEST_EXIT -> {
        // the guest side only has to be closed, no dialog is shown
        onClose?.invoke()
      }
      ConnectionCode.GUEST_LIMIT_FROM_NOTIFICATION -> GuestNotifications.showGuestLimitReachedDialog(closeHookAction = onClose)
      // Messages.showErrorDialog takes no close hook, so onClose is called after the dialog
      // returns.
      ConnectionCode.OTHER_CONTROLLER_LAUNCHED -> {
        Messages.showErrorDialog(
          PlatformFrontendSplitBundle.message(decodeString(1613208197, -1613208523, seed)),
          PlatformFrontendSplitBundle.message(decodeString(1613208194, -1613221072, seed))
        )
        onClose?.invoke()
      }
      ConnectionCode.RETRIES_NUMBER_EXHAUSTED -> GuestNotifications.showNoRetriesLeftDialog(closeHookAction = onClose)
      // For this code a null message fails require and throws IllegalArgumentException before any
      // dialog is shown.
      ConnectionCode.UNKNOWN_SESSION_CODE -> {
        require(message != null) { decodeString(1613208195, -1613227806, seed) }
        GuestNotifications.showSessionNotFoundDialog(message = message, closeHookAction = onClose)
      }
      ConnectionCode.EVICTED_BY_NEW_GUEST_V2 -> GuestNotifications.showCwmConnectionDeclinedDialog(message = message, closeHookAction = onClose)
      ConnectionCode.FREE_SESSION_FINISH -> GuestNotifications.showFreeSessionEndedDialog(closeHookAction = onClose)
      ConnectionCode.GUEST_KICKED_BY_HOST -> GuestNotifications.showKickedByHostDialog(closeHookAction = onClose)
      ConnectionCode.SERVER_SESSION_FINISH -> GuestNotifications.showSessionEndedByHostDialog(message = message, closeHookAction = onClose)
      ConnectionCode.OWNER_EXITING -> GuestNotifications.showCwmHostExitingDialog(message = message, closeHookAction = onClose)
      ConnectionCode.EVICTED_BY_ORPHAN_WAS_ADOPTED, ConnectionCode.ZOMBIE_PANIC_TIMEOUT -> {
        // When no message is given, a fallback text from CodeWithMeCommonBundle is shown instead.
        GuestNotifications.showCwmErrorDialog(message = message ?: CodeWithMeCommonBundle.message(decodeString(1613208192, 1613216028, seed)), closeHookAction = onClose)
      }
      else -> error(getClientLabel() + decodeString(1613208193, 1613217784, seed) + connectionCode)
    }
  }

  /**
   * Only three decline reasons are mapped to a code and a DeclineMessage text. The code becomes an
   * exit code through toExitCode. showExitDialog maps it back with connectionCodeOf, so the dialog
   * that is shown depends on those two agreeing.
   */
  private fun ConnectionStateKind.Declined.toTerminatedState(): ConnectionStateKind.Terminated {
    val code: ConnectionCode
    val message: String
    when (this.reason) {
      DeclineReason.UserDeclined -> {
        code = ConnectionCode.CONNECTION_DECLINED
        message = DeclineMessage(DeclineReason.UserDeclined).format()
      }
      DeclineReason.GuestLimitReached -> {
        code = ConnectionCode.GUEST_LIMIT_REACHED
        message = DeclineMessage(DeclineReason.GuestLimitReached).format()
      }
      DeclineReason.OtherControllerLaunched -> {
        code = ConnectionCode.OTHER_CONTROLLER_LAUNCHED
        message = DeclineMessage(DeclineReason.OtherControllerLaunched).format()
      }
      else -> {
        // Any other decline reason throws IllegalStateException, so it never reaches a dialog.
        error(decodeString(1223633712, 1223652315, 128864975106152L.toInt()) + reason)
      }
    }
    return ConnectionStateKind.Terminated(code.toExitCode(), message)
  }

  companion object {
    /**
     * Seven masks, applied in turn to each character by its position modulo 7.
     */
    private val CHUNK_MASKS = intArrayOf(66, 7, 103, 58, 123, 12, 109)

    /**
     * There are 256 entries, and decodeString indexes them by the low byte of a string's first
     * character, so every character gives a valid index.
     */
    private val KEY_SHIFTS = intArrayOf(
      128, 136, 24, 72, 161, 237, 6, 179, 170, 13, 51, 249, 125, 46, 118, 149,
      74, 120, 246, 186, 224, 22, 8, 203, 174, 127, 175, 184, 144, 137, 99, 187,
      112, 151, 54, 75, 218, 124, 35, 77, 41, 88, 230, 107, 173, 207, 143, 80,
      95, 98, 81, 164, 30, 141, 217, 168, 7, 33, 79, 64, 32, 252, 44, 3,
      228, 60, 150, 247, 231, 103, 201, 85, 240, 227, 191, 94, 20, 212, 222, 90,
      234, 17, 251, 108, 225, 155, 71, 236, 255, 199, 16, 101, 37, 109, 70, 162,
      114, 156, 121, 180, 100, 205, 159, 83, 115, 200, 105, 28, 238, 135, 167, 65,
      210, 244, 220, 195, 10, 48, 209, 243, 61, 67, 12, 211, 43, 93, 97, 39,
      153, 152, 122, 116, 58, 55, 78, 229, 134, 142, 232, 131, 18, 197, 241, 45,
      158, 154, 63, 126, 14, 198, 27, 23, 92, 190, 248, 139, 119, 183, 4, 181,
      138, 111, 206, 221, 226, 104, 68, 47, 146, 36, 91, 66, 188, 84, 25, 49,
      69, 29, 148, 169, 157, 193, 208, 40, 53, 89, 31, 194, 133, 110, 9, 214,
      242, 140, 42, 250, 160, 76, 213, 254, 172, 34, 117, 216, 11, 196, 113, 185,
      19, 202, 147, 171, 86, 178, 59, 52, 177, 204, 163, 192, 82, 62, 15, 219,
      223, 166, 132, 50, 189, 165, 145, 182, 87, 26, 0, 239, 130, 73, 1, 176,
      235, 5, 245, 129, 21, 2, 57, 215, 102, 253, 233, 96, 123, 38, 106, 56,
    )

    // Encoded string table; entries are decoded lazily by decodeString and cached in decodedStrings
    private val encodedStrings: Array<String?>
    /**
     * Holds nine slots, one per table entry. Each slot stays null until its entry has been decoded
     * once.
     */
    private val decodedStrings: Array<String?>

    init {
      val strings = arrayOfNulls<String>(9)
      var count = 0
      var blob = ""
      var blobLength = blob.length
      var chunkLength = 2
      var offset = -1
      var xorKey = 120
      var lastBlob = false
      while (true) {
        offset++
        val chars = blob.substring(offset, offset + chunkLength).toCharArray()
        var i = 0
        do {
          chars[i] = (chars[i].code xor (xorKey xor CHUNK_MASKS[i % 7])).toChar()
          i++
        } while (i < chars.size)
        strings[count++] = String(chars).intern()
        offset += chunkLength
        if (offset < blobLength) {
          chunkLength = blob[offset].code
          continue
        }
        if (lastBlob) break
        blob = ""
        blobLength = blob.length
        chunkLength = 30
        offset = -1
        xorKey = 61
        lastBlob = true
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(9)
    }

    /**
     * The table index is the low 16 bits of indexKey xor seed xor a fixed mask, and it must land
     * in 0..8 or the array access throws. Characters at even and odd positions use separate
     * running keys. Both keys start from bytes of charKey xor seed, less a shift looked up from
     * the first character.
     */
    private fun decodeString(indexKey: Int, charKey: Int, seed: Int): String {
      val index = (indexKey xor seed xor 0xffff9b50.toInt()) and 0xffff
      val cached = decodedStrings[index]
      if (cached != null) return cached
      val chars = encodedStrings[index]!!.toCharArray()
      val shift = KEY_SHIFTS[chars[0].code and 0xff]
      val mixed = charKey xor seed
      // A negative difference wraps into 0..255. For example, a low byte of 10 with a shift of 30
      // gives -20, which becomes 236.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // The key is rotated right by three bits within a byte and then xored with the character
          // just decoded. So each character depends on the one before it with the same parity. For
          // example, a key of 0x01 rotates to 0x20.
          evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[i].code) and 0xff
        } else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      // The result is interned and stored in decodedStrings, so later calls with the same index
      // return it without decoding again.
      val decoded = String(chars).intern()
      decodedStrings[index] = decoded
      return decoded
    }
  }
}
