/*
 * Turns connection-state updates into exit dialogs. A rejected ConnectionRequest becomes a
 * ConnectionState carrying a code and a localized message, and that state is handed to
 * processState. A ConnectionState switches to the event dispatch thread and picks a dialog by its
 * connection code, and the dialog's close callback calls exitWithCode with the raw exit code. Text
 * for titles, errors and the session key prefix comes from a companion string table. That table is
 * built once in init and decoded lazily, with caching, on each decryptString call.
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
import com.jetbrains.rd.platform.codeWithMe.client.state.ConnectionModel
import com.jetbrains.rd.platform.codeWithMe.client.state.ConnectionRequest
import com.jetbrains.rd.platform.codeWithMe.client.state.ConnectionState
import com.jetbrains.rd.platform.codeWithMe.model.RejectReason
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.connection.ConnectionCode
import com.jetbrains.thinclient.connection.ConnectionCode.*
import com.jetbrains.thinclient.connection.handlers.ClientStateHandler
import com.jetbrains.thinclient.connection.messages.DeclineReasonMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SessionCloseHandler(scope: CoroutineScope) : ClientStateHandler<ConnectionModel>(scope) {
  /**
   * Built once at construction from a decoded prefix followed by the current session's client id.
   * It is used only to prefix the error for an unhandled connection code.
   */
  val clientSessionKey: String = "${decryptString(-154138320 - -8614, 154138320 - 14691, 32315179817507L.toInt())}${ClientSessionsUtil.getCurrentSession(application).clientId.value}"

  /**
   * Any other ConnectionModel subtype falls through the when and is ignored.
   */
  override suspend fun handleClientState(state: ConnectionModel) {
    when (state) {
      is ConnectionRequest -> processState(state.toCloseInfo())
      is ConnectionState -> showExitDialog(state.exitCode, state.message)
    }
  }

  /**
   * ModalityState.any() lets this block run on the EDT even while a modal dialog is open, which
   * showCloseDialog's thread assertion needs.
   */
  suspend fun showExitDialog(exitCode: Int, message: String?) = withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
    val connectionCode = exitCode.toConnectionCode()
    // onClose gets the original integer exit code, not the converted ConnectionCode.
    showCloseDialog(connectionCode, message, onClose = {
      exitWithCode(exitCode)
    })
  }

  /**
   * onClose is the only path to exit. Branches that never invoke it leave the client running. Any
   * code not listed, reaching the final else branch, throws IllegalStateException.
   */
  private fun showCloseDialog(connectionCode: ConnectionCode, message: String?, onClose: (() -> Unit)? = null) {
    // One key is shared by every decryptString call in this method.
    val key = 91629485456036L.toInt()
    ThreadingAssertions.assertEventDispatchThread()
    when (connectionCode) {
      // Invalid session id or password shows nothing and never calls onClose.
      INVALID_SESSION_ID, INVALID_SESSION_PASSWORD -> {
      }
      // Exits at once, without any dialog.
      NO_SESSIONS_ON_PROJECT, HOST_DISCONNECTED -> onClose?.invoke()
      GUEST_LIMIT_REACHED -> {
        GuestNotifications.showGuestLimitReachedDialog(onClose = onClose)
      }
      MAX_HOURS_REACHED -> {
        Messages.showErrorDialog(
          PlatformFrontendSplitBundle.message(decryptString(653121810 + 12609, -653121810 - 14092, key)),
          PlatformFrontendSplitBundle.message(decryptString(653121810 + 12610, 653121810 + (-25834).toChar().code, key))
        )
        // Runs only after the error dialog returns, so the exit follows the user's dismissal.
        onClose?.invoke()
      }
      RETRY_LIMIT_EXCEEDED -> {
        GuestNotifications.showNoRetriesLeftDialog(onClose = onClose)
      }
      INVALID_SESSION_REJOINED -> {
        // A null message throws IllegalArgumentException before any dialog appears.
        requireNotNull(message) { decryptString(653121810 + 12611, -653121810 + -(-27428).toChar().code, key) }
        GuestNotifications.showSessionNotFoundDialog(message, onClose = onClose)
      }
      CONNECTION_DECLINED, OTHER_CONTROLLER_LAUNCHED -> {
        GuestNotifications.showCwmConnectionDeclinedDialog(message = message, onClose = onClose)
      }
      FREE_SESSION_ENDED -> {
        GuestNotifications.showFreeSessionEndedDialog(onClose = onClose)
      }
      CWM_HOST_KICKED -> {
        GuestNotifications.showKickedByHostDialog(onClose = onClose)
      }
      SESSION_ENDED_BY_HOST -> {
        GuestNotifications.showSessionEndedByHostDialog(message = message, onClose = onClose)
      }
      CWM_HOST_EXITING -> {
        GuestNotifications.showCwmHostExitingDialog(message = message, onClose = onClose)
      }
      CWM_SOCKET_ERROR, CWM_INVALID_REJOIN_TOKEN -> {
        GuestNotifications.showCwmErrorDialog(
          message ?: CodeWithMeCommonBundle.message(decryptString(653121810 + 12612, -653121810 - 22216, key)),
          onClose = onClose
        )
      }
      else -> error("$clientSessionKey${decryptString(653121810 + 12613, -653121810 - 22634, key)}$connectionCode")
    }
  }

  /**
   * Only the three listed reject reasons are mapped. Any other reason throws IllegalStateException
   * with the reason appended.
   */
  private fun ConnectionRequest.toCloseInfo(): ConnectionState {
    val (connectionCode, message) = when (reason) {
      RejectReason.UserDeclined -> CONNECTION_DECLINED to DeclineReasonMessage(RejectReason.UserDeclined).message()
      RejectReason.GuestLimitReached -> GUEST_LIMIT_REACHED to DeclineReasonMessage(RejectReason.GuestLimitReached).message()
      RejectReason.OtherControllerLaunched -> OTHER_CONTROLLER_LAUNCHED to DeclineReasonMessage(RejectReason.OtherControllerLaunched).message()
      else -> error("${decryptString(170784210 - (-23738).toChar().code, -170784210 - -(-13585).toChar().code, 90778599498352L.toInt())}$reason")
    }
    // Stores the numeric code, which showExitDialog later converts back with toConnectionCode.
    return ConnectionState(connectionCode.code, message)
  }

  companion object {
    /**
     * Cycled by character index modulo 7 and combined with each block's key during init.
     */
    private val CHUNK_MASKS = intArrayOf(65, 88, 68, 76, 105, 3, 54)

    /**
     * Holds 256 entries, so any low byte of a string's first character has a seed.
     */
    private val SEED_TABLE = intArrayOf(
      214, 94, 132, 34, 172, 49, 227, 24, 69, 54,
      7, 8, 37, 125, 239, 236, 161, 198, 151, 104,
      179, 27, 130, 66, 80, 50, 123, 242, 15, 171,
      14, 79, 61, 169, 26, 202, 44, 112, 191, 173,
      13, 216, 117, 207, 235, 176, 89, 127, 21, 177,
      9, 72, 205, 81, 108, 100, 22, 83, 51, 25,
      40, 96, 39, 150, 212, 156, 73, 162, 164, 119,
      33, 3, 95, 193, 141, 45, 188, 65, 30, 233,
      165, 208, 180, 41, 87, 229, 56, 70, 0, 166,
      147, 154, 194, 199, 139, 103, 115, 250, 38, 182,
      29, 222, 62, 42, 136, 4, 159, 131, 88, 231,
      234, 113, 138, 20, 120, 168, 251, 244, 86, 215,
      144, 129, 124, 109, 149, 48, 152, 23, 67, 140,
      167, 248, 134, 206, 126, 121, 18, 116, 245, 10,
      107, 110, 210, 143, 78, 16, 74, 160, 55, 155,
      91, 158, 111, 47, 122, 28, 238, 142, 200, 137,
      32, 184, 225, 243, 5, 224, 185, 85, 99, 189,
      201, 59, 220, 17, 6, 211, 52, 246, 75, 12,
      186, 53, 203, 197, 183, 146, 63, 221, 175, 11,
      76, 148, 43, 84, 196, 101, 163, 128, 218, 1,
      230, 58, 241, 64, 170, 174, 118, 223, 232, 145,
      35, 31, 181, 19, 102, 187, 133, 247, 57, 255,
      178, 204, 157, 77, 60, 213, 93, 82, 36, 195,
      192, 2, 98, 90, 228, 209, 252, 219, 249, 71,
      105, 92, 135, 253, 237, 68, 114, 240, 254, 217,
      153, 190, 106, 97, 46, 226
    )

    private val encryptedStrings: Array<String?>
    /**
     * Parallel to encryptedStrings. A slot stays null until its first decryptString request.
     */
    private val decryptedStrings: Array<String?>

    init {
      val strings = arrayOfNulls<String>(9)
      var count = 0
      // Each block is a sequence of length-prefixed chunks; the first chunk has the given length
      for ((data, firstLength, blockKey) in arrayOf(Triple("", 2, 59), Triple("", 30, 97))) {
        var chunkLength = firstLength
        // Starts at -1 so the position++ at the top of the loop lands on 0 for the first chunk.
        // Later increments step over each chunk's length character.
        var position = -1
        while (true) {
          position++
          val chars = data.substring(position, position + chunkLength).toCharArray()
          for (index in chars.indices) {
            // For example, block key 1 and mask 3 give a combined value of 2, which is XORed with
            // the character.
            chars[index] = (chars[index].code xor (blockKey xor CHUNK_MASKS[index % 7])).toChar()
          }
          strings[count++] = String(chars).intern()
          position += chunkLength
          // Parsing stops when a chunk ends exactly at or past the end of the data.
          if (position >= data.length) break
          // The character right after a chunk gives the length of the next chunk.
          chunkLength = data[position].code
        }
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(9)
    }

    // Decodes and caches the string table entry selected by the given values
    private fun decryptString(first: Int, second: Int, key: Int): String {
      // Keeps only the low 16 bits of the mix, and the result must land on one of the nine table
      // slots.
      val index = (first xor key xor 0x70f4) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        val seed = SEED_TABLE[chars[0].code and 0xff]
        val mixed = second xor key
        // If the low byte of mixed is 10 and seed is 20, evenMask becomes -10 + 256 = 246, staying
        // in 0..255.
        var evenMask = (mixed and 0xff) - seed
        if (evenMask < 0) {
          evenMask += 256
        }
        // Uses the second byte of mixed, wrapped into 0..255 the same way.
        var oddMask = ((mixed and 0xffff) ushr 8) - seed
        if (oddMask < 0) {
          oddMask += 256
        }
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenMask).toChar()
            // Rotates the 8-bit mask right by 3 and XORs in the decoded character. A mask of 1
            // becomes 32 before the XOR, so each output depends on all earlier even-position
            // characters.
            evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[position].code) and 0xff
          } else {
            chars[position] = (chars[position].code xor oddMask).toChar()
            oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[position].code) and 0xff
          }
        }
        // Cached so that later calls with the same index skip decoding.
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }
}
