/*
 * Reacts to guest connection state changes by showing the dialog that matches how the session
 * ended. onConnectionState turns a Declined state into a Terminated one through
 * declinedToTerminated and sends a Terminated state to showExitDialog. showExitDialog moves onto
 * the EDT, where showConnectionDialog picks a dialog from the exit code and hands on a callback to
 * onConnectionDialogClosed. Several message keys and text pieces come from a companion string
 * table that is filled once when the class loads, then decoded on first use and cached per entry.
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
import com.jetbrains.thinclient.connection.ConnectionExitCode
import com.jetbrains.thinclient.connection.decline.DeclineReasonMessage
import com.jetbrains.thinclient.connection.state.ConnectionStateHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GuestConnectionHandler(scope: CoroutineScope) : ConnectionStateHandler(scope) {

  /**
   * Evaluated once at construction, so a current client session must exist when the handler is
   * created; the value prefixes the error text thrown for unhandled exit codes.
   */
  val sessionKey = "${decode(-1862190802, 1862201404, 39279338105061L.toInt())}${ClientSessionsUtil.getCurrentSession(application).clientId.value}"

  public override suspend fun onConnectionState(state: ConnectionStateKind) {
    // Only Declined and Terminated produce a dialog; every other state kind is ignored.
    when (state) {
      is ConnectionStateKind.Declined -> {
        // Re-enters this method with the converted state, so a declined connection takes the same
        // dialog path as a terminated one.
        onConnectionState(declinedToTerminated(state))
      }

      is ConnectionStateKind.Terminated -> {
        showExitDialog(state.exitCode, state.message)
      }

      else -> Unit
    }
  }

  suspend fun showExitDialog(exitCode: Int, message: String?) {
    // The any() modality lets this block run on the EDT even while a modal dialog is open, so the
    // exit dialog is not held back by one.
    withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      // The close callback gets the original integer exit code, not the enum value mapped from it.
      showConnectionDialog(toConnectionCode(exitCode), message) { onConnectionDialogClosed(exitCode) }
    }
  }

  private fun showConnectionDialog(connectionCode: ConnectionExitCode, message: String?, onClose: (() -> Unit)? = null) {
    // Every branch below shows Swing dialogs, so a call from any other thread fails here before
    // any UI is touched.
    ThreadingAssertions.assertEventDispatchThread()
    // Long.toInt keeps only the low 32 bits; this one key is shared by every decode call in this
    // method.
    val stringKey = 113858927419708L.toInt()

    when (connectionCode) {
      // These codes show nothing and never invoke onClose, so no close handling runs for them.
      ConnectionExitCode.OK, ConnectionExitCode.DISCONNECTED -> Unit

      // No dialog is shown for these failures; only the close callback runs.
      ConnectionExitCode.CONNECTION_FAILED, ConnectionExitCode.NO_HOST_ADDRESS_FOUND -> onClose?.invoke()

      ConnectionExitCode.GUEST_LIMIT_REACHED -> GuestNotifications.showGuestLimitReachedDialog(onClose = onClose)

      ConnectionExitCode.OTHER_CONTROLLER_LAUNCHED -> {
        // This error dialog is modal, so onClose runs only after the user dismisses it.
        Messages.showErrorDialog(
          PlatformFrontendSplitBundle.message(decode(655612140 + 6153, 655612140 - 8277, stringKey)),
          PlatformFrontendSplitBundle.message(decode(655612140 + 6150, -655612140 - 5296, stringKey)))
        onClose?.invoke()
      }

      ConnectionExitCode.ALL_RETRIES_FAIED -> GuestNotifications.showNoRetriesLeftDialog(onClose = onClose)

      ConnectionExitCode.DUPLICATED_CONNECTION_FOUND -> {
        // A null message fails here with IllegalArgumentException, since this dialog needs the
        // session text.
        val sessionMessage = requireNotNull(message) { decode(655612140 + 6151, -655612140 - -2638, stringKey) }
        GuestNotifications.showSessionNotFoundDialog(sessionMessage, onClose)
      }

      ConnectionExitCode.CONNECTION_DECLINED -> GuestNotifications.showCwmConnectionDeclinedDialog(message, onClose = onClose)

      ConnectionExitCode.GUEST_TIME_LIMIT_REACHED -> GuestNotifications.showFreeSessionEndedDialog(onClose = onClose)

      ConnectionExitCode.HOST_CONNECTION_LOST -> GuestNotifications.showKickedByHostDialog(onClose = onClose)

      ConnectionExitCode.HOST_EXIT -> GuestNotifications.showSessionEndedByHostDialog(message, onClose = onClose)

      ConnectionExitCode.HOST_EXIT_ABNORMALLY -> GuestNotifications.showCwmHostExitingDialog(message, onClose = onClose)

      // A null message falls back to a bundle string, so this dialog always has text.
      ConnectionExitCode.UNKNOWN_PROTOCOL_VERSION, ConnectionExitCode.CLIENT_VERSION_NOT_COMPATIBLE_WITH_TOOLBOX -> GuestNotifications.showCwmErrorDialog(
        message ?: CodeWithMeCommonBundle.message(decode(655612140 + 6148, 655612140 + 8764, stringKey)), onClose = onClose)

      else -> {
        // Any code without a branch above, including values mapped from unknown integers, ends
        // here as an exception rather than a silent no-op.
        throw IllegalStateException("${sessionKey}${decode(655612140 + 6149, 655612140 - 21012, stringKey)}$connectionCode")
      }
    }
  }

  /**
   * Maps a declined connection to the terminated state that shows the matching dialog.
   */
  private fun declinedToTerminated(declined: ConnectionStateKind.Declined): ConnectionStateKind.Terminated {
    // Each known decline reason becomes an exit code and its matching decline text; any other
    // reason throws through error().
    val (exitCode, dialogMessage) = when (declined.reason) {
      ConnectionDeclineReason.UserDeclined -> ConnectionExitCode.CONNECTION_DECLINED to DeclineReasonMessage(ConnectionDeclineReason.UserDeclined).text()
      ConnectionDeclineReason.GuestLimitReached -> ConnectionExitCode.GUEST_LIMIT_REACHED to DeclineReasonMessage(ConnectionDeclineReason.GuestLimitReached).text()
      ConnectionDeclineReason.OtherControllerLaunched -> ConnectionExitCode.OTHER_CONTROLLER_LAUNCHED to DeclineReasonMessage(ConnectionDeclineReason.OtherControllerLaunched).text()
      ConnectionDeclineReason.HostExit -> ConnectionExitCode.HOST_EXIT to DeclineReasonMessage(ConnectionDeclineReason.HostExit).text()
      else -> error(decode(842686835, -842691309, 73765220642993L.toInt()) + declined.reason)
    }
    // The enum is turned back into its integer code because Terminated carries a plain Int, which
    // showExitDialog maps again.
    return ConnectionStateKind.Terminated(exitCode.code(), dialogMessage)
  }

  companion object {
    /**
     * Holds the masked table entries; it stays filled for the life of the class.
     */
    private val encodedStrings: Array<String?>
    /**
     * Per-index cache of decoded strings, null until decode first asks for that index.
     */
    private val decodedStrings: Array<String?>

    init {
      // Both tables have nine slots, so decode indices must fall in 0..8.
      val strings = arrayOfNulls<String>(9)
      // The returned count is the next free slot, which lets the second call append after the
      // first.
      val count = unpack("", 2, 51, strings, 0)
      unpack("", 30, 125, strings, count)
      encodedStrings = strings
      decodedStrings = arrayOfNulls(9)
    }

    // Splits a blob of length-prefixed chunks and unmasks each chunk into the target table.
    private fun unpack(blob: String, firstChunkLength: Int, seed: Int, target: Array<String?>, start: Int): Int {
      var count = start
      var chunkLength = firstChunkLength
      // Starts at -1 so the increment at the top of the loop lands on 0 for the first chunk, which
      // has no length character before it.
      var position = -1
      while (true) {
        position++
        val chars = blob.substring(position, position + chunkLength).toCharArray()
        var j = 0
        do {
          // Masks cycle with period seven over the chunk and are combined with the seed before
          // each character is XORed.
          val mask = when (j % 7) {
            0 -> 49
            1 -> 101
            2 -> 49
            3 -> 10
            4 -> 19
            5 -> 85
            else -> 4
          }
          chars[j] = (chars[j].code xor (seed xor mask)).toChar()
          j++
        } while (j < chars.size)
        // The do-while touches chars[0] before checking the size, so a chunk of length zero would
        // fail.
        target[count++] = String(chars).intern()
        // Skips past the chunk; the character found there is the length of the next chunk.
        position += chunkLength
        if (position >= blob.length) {
          return count
        }
        chunkLength = blob[position].code
      }
    }

    // Decodes the table entry picked by the arguments on first use and caches it.
    private fun decode(selector: Int, seed: Int, key: Int): String {
      // Only the low 16 bits of the mixed arguments form the index; an index outside the table
      // fails with an array bounds error.
      val index = (selector xor key xor 0xffff91ca.toInt()) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // The salt depends on the low byte of the entry's first stored character; 255 falls
        // through to the default.
        val salt = when (chars[0].code and 0xff) {
          0 -> 41; 1 -> 147; 2 -> 104; 3 -> 51; 4 -> 116; 5 -> 121; 6 -> 99; 7 -> 204
          8 -> 8; 9 -> 50; 10 -> 131; 11 -> 174; 12 -> 202; 13 -> 177; 14 -> 221; 15 -> 134
          16 -> 225; 17 -> 4; 18 -> 242; 19 -> 210; 20 -> 24; 21 -> 103; 22 -> 6; 23 -> 217
          24 -> 232; 25 -> 142; 26 -> 100; 27 -> 40; 28 -> 133; 29 -> 47; 30 -> 3; 31 -> 15
          32 -> 20; 33 -> 254; 34 -> 12; 35 -> 31; 36 -> 46; 37 -> 171; 38 -> 70; 39 -> 123
          40 -> 207; 41 -> 115; 42 -> 125; 43 -> 189; 44 -> 153; 45 -> 27; 46 -> 60; 47 -> 34
          48 -> 220; 49 -> 187; 50 -> 7; 51 -> 73; 52 -> 126; 53 -> 230; 54 -> 234; 55 -> 250
          56 -> 181; 57 -> 223; 58 -> 11; 59 -> 10; 60 -> 57; 61 -> 245; 62 -> 52; 63 -> 128
          64 -> 64; 65 -> 54; 66 -> 45; 67 -> 114; 68 -> 112; 69 -> 1; 70 -> 98; 71 -> 38
          72 -> 190; 73 -> 248; 74 -> 138; 75 -> 84; 76 -> 247; 77 -> 203; 78 -> 141; 79 -> 180
          80 -> 55; 81 -> 148; 82 -> 253; 83 -> 135; 84 -> 56; 85 -> 101; 86 -> 199; 87 -> 183
          88 -> 176; 89 -> 86; 90 -> 196; 91 -> 81; 92 -> 194; 93 -> 124; 94 -> 175; 95 -> 91
          96 -> 251; 97 -> 156; 98 -> 222; 99 -> 14; 100 -> 49; 101 -> 23; 102 -> 144; 103 -> 255
          104 -> 173; 105 -> 48; 106 -> 58; 107 -> 170; 108 -> 249; 109 -> 21; 110 -> 69; 111 -> 97
          112 -> 140; 113 -> 160; 114 -> 118; 115 -> 227; 116 -> 119; 117 -> 195; 118 -> 94; 119 -> 92
          120 -> 85; 121 -> 9; 122 -> 214; 123 -> 244; 124 -> 163; 125 -> 137; 126 -> 53; 127 -> 178
          128 -> 185; 129 -> 107; 130 -> 158; 131 -> 198; 132 -> 93; 133 -> 2; 134 -> 76; 135 -> 161
          136 -> 35; 137 -> 143; 138 -> 146; 139 -> 184; 140 -> 36; 141 -> 231; 142 -> 191; 143 -> 237
          144 -> 82; 145 -> 37; 146 -> 162; 147 -> 211; 148 -> 43; 149 -> 235; 150 -> 71; 151 -> 226
          152 -> 29; 153 -> 88; 154 -> 159; 155 -> 22; 156 -> 233; 157 -> 63; 158 -> 145; 159 -> 130
          160 -> 188; 161 -> 30; 162 -> 154; 163 -> 228; 164 -> 62; 165 -> 39; 166 -> 157; 167 -> 61
          168 -> 13; 169 -> 106; 170 -> 139; 171 -> 25; 172 -> 240; 173 -> 238; 174 -> 105; 175 -> 129
          176 -> 216; 177 -> 209; 178 -> 80; 179 -> 218; 180 -> 149; 181 -> 205; 182 -> 66; 183 -> 110
          184 -> 127; 185 -> 67; 186 -> 120; 187 -> 172; 188 -> 165; 189 -> 42; 190 -> 167; 191 -> 18
          192 -> 0; 193 -> 108; 194 -> 155; 195 -> 151; 196 -> 68; 197 -> 32; 198 -> 201; 199 -> 215
          200 -> 166; 201 -> 65; 202 -> 122; 203 -> 113; 204 -> 79; 205 -> 241; 206 -> 186; 207 -> 213
          208 -> 5; 209 -> 179; 210 -> 19; 211 -> 132; 212 -> 208; 213 -> 95; 214 -> 77; 215 -> 90
          216 -> 236; 217 -> 74; 218 -> 239; 219 -> 246; 220 -> 102; 221 -> 164; 222 -> 168; 223 -> 17
          224 -> 206; 225 -> 89; 226 -> 229; 227 -> 193; 228 -> 243; 229 -> 219; 230 -> 152; 231 -> 200
          232 -> 182; 233 -> 111; 234 -> 26; 235 -> 72; 236 -> 83; 237 -> 75; 238 -> 136; 239 -> 33
          240 -> 192; 241 -> 169; 242 -> 78; 243 -> 224; 244 -> 252; 245 -> 197; 246 -> 150; 247 -> 109
          248 -> 59; 249 -> 16; 250 -> 96; 251 -> 117; 252 -> 212; 253 -> 44; 254 -> 28
          else -> 87
        }
        // The low byte of seed xor key seeds the even-position key and the second byte seeds the
        // odd-position key.
        val mixed = seed xor key
        // Subtracting the salt can go negative, so 256 is added back; for a low byte of 10 and a
        // salt of 20 the key becomes 246.
        var evenKey = (mixed and 0xff) - salt
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - salt
        if (oddKey < 0) {
          oddKey += 256
        }
        // Characters alternate between the two keys, so even and odd positions form two separate
        // chains.
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            // The key is rotated right by 3 within 8 bits and then mixed with the just-decoded
            // character, so each result depends on earlier ones of the same parity; a key of 1
            // rotates to 32.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        // Interned and cached, so later calls with the same arguments skip the decoding work and
        // return the same instance.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
