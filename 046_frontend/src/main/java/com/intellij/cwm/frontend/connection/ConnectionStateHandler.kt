/*
 * Reacts to connection state changes on the guest side, handling only declined and terminated
 * connections. A declined state is turned into a terminated one with a termination code and reason
 * text, then sent back through the base class's processConnectionState. A terminated state
 * switches to the event dispatch thread and shows the dialog that matches its termination code,
 * passing a closing callback that calls exit with the same code. The companion object holds a
 * fixed table of encoded string constants, built once at class load and decoded lazily by
 * decryptString, which caches each result by slot.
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
import com.jetbrains.rd.platform.codeWithMe.decline.DeclineReason
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.session.ConnectionTerminationCode
import com.jetbrains.thinclient.session.exit.DeclineReasonMessage
import com.jetbrains.thinclient.session.state.ConnectionStateHandlerBase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Responsible for handling [ConnectionStateKind].
 */
class ConnectionStateHandler(scope: CoroutineScope) : ConnectionStateHandlerBase(scope) {
  /**
   * Built once at construction from a decoded prefix plus the current session's client id, so a
   * current session must exist when the handler is created; it prefixes the error thrown for
   * unhandled termination codes.
   */
  override val label: String =
    decryptString(1238218290 + 3759, -1238218290 - -2205, 25543408723074L.toInt()) +
    ClientSessionsUtil.getCurrentSession(application).clientId.value + ""

  /**
   * Declined states are not shown directly: they go back through processConnectionState as
   * Terminated, so they reach the dialog only if that path calls onConnectionStateChanged again.
   * Any other state kind is ignored.
   */
  override suspend fun onConnectionStateChanged(state: ConnectionStateKind) {
    when (state) {
      is ConnectionStateKind.Declined -> processConnectionState(state.toTerminated())
      is ConnectionStateKind.Terminated -> handleTermination(state.exitCode, state.message)
      else -> {}
    }
  }

  suspend fun handleTermination(exitCode: Int, message: String?) {
    // ModalityState.any() lets this block run on the EDT even while a modal dialog is open, so the
    // termination dialog is not held back.
    withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      // exit is only reached if the chosen branch invokes the callback, either directly or from
      // its dialog.
      showConnectionDialog(exitCode.toCode(), message) {
        exit(exitCode)
      }
    }
  }

  private fun showConnectionDialog(connectionCode: ConnectionTerminationCode, message: String?, onClose: (() -> Unit)? = null) {
    // Callers must already be on the EDT; handleTermination ensures this with its withContext
    // switch.
    ThreadingAssertions.assertEventDispatchThread()
    when (connectionCode) {
      // These two codes return without calling onClose, so the exit passed by handleTermination is
      // not run for them. For example, a UserDeclined reason becomes CONNECTION_DECLINED and ends
      // here with no dialog and no exit.
      ConnectionTerminationCode.CONNECTION_DECLINED -> return
      ConnectionTerminationCode.OTHER_CONTROLLER_LAUNCHED -> return // Nothing to do in this case
      // No dialog for these codes; the closing callback runs at once.
      ConnectionTerminationCode.REJECT_MODE, ConnectionTerminationCode.CODE_NOT_RECOGNIZED -> onClose?.invoke()
      ConnectionTerminationCode.GUEST_LIMIT_REACHED -> GuestNotifications.showGuestLimitReachedDialog(onClose = onClose)
      // This branch shows a blocking error dialog with a bundle title and text and does not pass
      // or call onClose.
      ConnectionTerminationCode.GUEST_PAID_LICENSE_REQUIRED -> Messages.showErrorDialog(PlatformFrontendSplitBundle.message(
        decryptString(448652610 - 19711, 448652610 - 19549, 59704789039138L.toInt())),
        PlatformFrontendSplitBundle.message(decryptString(448652610 - 19710, 448652610 - 11412, 59704789039138L.toInt())))
      ConnectionTerminationCode.GUEST_TRIAL_LICENSE_EXPIRED -> GuestNotifications.showNoRetriesLeftDialog(onClose = onClose)
      // A null message makes requireNotNull throw IllegalArgumentException before any dialog is
      // shown.
      ConnectionTerminationCode.SESSION_NOT_FOUND -> GuestNotifications.showSessionNotFoundDialog(
        requireNotNull(message) { decryptString(448652610 - 19709, 448652610 - 11374, 59704789039138L.toInt()) }, onClose)
      ConnectionTerminationCode.CONNECTION_DECLINED_UNSPECIFIED -> GuestNotifications.showCwmConnectionDeclinedDialog(message, onClose = onClose)
      ConnectionTerminationCode.FREE_SESSION_ENDED -> GuestNotifications.showFreeSessionEndedDialog(onClose = onClose)
      ConnectionTerminationCode.KICKED_BY_HOST -> GuestNotifications.showKickedByHostDialog(onClose = onClose)
      ConnectionTerminationCode.SESSION_ENDED_BY_HOST -> GuestNotifications.showSessionEndedByHostDialog(message, onClose = onClose)
      ConnectionTerminationCode.HOST_EXITING -> GuestNotifications.showCwmHostExitingDialog(message, onClose = onClose)
      // When no message arrives, a text from CodeWithMeCommonBundle is shown instead, so the
      // dialog always has text.
      ConnectionTerminationCode.ERROR_DISCONNECT, ConnectionTerminationCode.FAILED_TO_JOIN -> GuestNotifications.showCwmErrorDialog(
        message ?: CodeWithMeCommonBundle.message(decryptString(448652610 - 19708, 448652610 - 16622, 59704789039138L.toInt())),
        onClose = onClose)
      else -> error(label + decryptString(448652610 - 19707, 448652610 + 5922, 59704789039138L.toInt()) + connectionCode)
    }
  }

  /**
   * Only three decline reasons are mapped; any other throws IllegalStateException. The code is
   * stored as an exit code through toExitCode, and handleTermination turns it back with toCode.
   */
  private fun ConnectionStateKind.Declined.toTerminated(): ConnectionStateKind.Terminated {
    val declinedConnectionExitInfo = when (reason) {
      DeclineReason.UserDeclined -> Pair(ConnectionTerminationCode.CONNECTION_DECLINED, DeclineReasonMessage(DeclineReason.UserDeclined).text())
      DeclineReason.GuestLimitReached -> Pair(ConnectionTerminationCode.GUEST_LIMIT_REACHED, DeclineReasonMessage(DeclineReason.GuestLimitReached).text())
      DeclineReason.OtherControllerLaunched -> Pair(ConnectionTerminationCode.OTHER_CONTROLLER_LAUNCHED, DeclineReasonMessage(DeclineReason.OtherControllerLaunched).text())
      else -> error(decryptString(-107346330 - 48162, 107346330 + 36358, 135553355426350L.toInt()) + reason)
    }
    return ConnectionStateKind.Terminated(declinedConnectionExitInfo.first.toExitCode(), declinedConnectionExitInfo.second)
  }

  companion object {
    /**
     * Both arrays have nine slots. encryptedStrings is filled once in init, and decryptedStrings
     * starts all null and fills one slot per first decode.
     */
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    init {
      val strings = arrayOfNulls<String>(9)
      // The second call starts at the index returned by the first, so both encoded segments fill
      // one array in order, each with its own first chunk length and key.
      val count = readChunks("", 2, 24, strings, 0)
      readChunks("", 30, 50, strings, count)
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(9)
    }

    // Splits the data into length-prefixed chunks, unmasks each one and stores it from the given index on.
    private fun readChunks(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      // Each chunk after the first is prefixed by one character whose code is that chunk's length.
      var index = start
      var position = 0
      var length = firstLength
      while (true) {
        val chars = data.substring(position, position + length).toCharArray()
        var i = 0
        do {
          // Each character is XORed with the segment key combined with a mask chosen by its
          // position modulo 7. For example, position 8 gives 8 % 7 = 1, mask 70, so the character
          // is XORed with key xor 70.
          chars[i] = (chars[i].code xor (key xor chunkMask(i % 7))).toChar()
          i++
        } while (i < chars.size)
        target[index++] = String(chars).intern()
        val lengthIndex = position + length
        // Reading stops when no length character follows the chunk just read, and the next free
        // index is returned for the next call.
        if (lengthIndex >= data.length) {
          return index
        }
        length = data[lengthIndex].code
        position = lengthIndex + 1
      }
    }

    /**
     * Callers pass i % 7, so only positions 0 through 6 occur; position 6 falls to the else
     * branch.
     */
    private fun chunkMask(position: Int): Int = when (position) {
      0 -> 66
      1 -> 70
      2 -> 103
      3 -> 6
      4 -> 121
      5 -> 118
      else -> 54
    }

    // Decodes a stored string constant on first use and caches the result.
    private fun decryptString(index: Int, seed: Int, key: Int): String {
      // Only the low 16 bits of index xor key xor 0x6062 are kept, and the result must fall within
      // the nine table slots.
      val slot = (index xor key xor 0x6062) and 0xffff
      val cached = decryptedStrings[slot]
      if (cached != null) {
        return cached
      }
      val chars = encryptedStrings[slot]!!.toCharArray()
      // The low byte of the first encoded character goes through the substitution table, and the
      // result is subtracted from both starting keys.
      val offset = substitution(chars[0].code and 0xff)
      val mixed = seed xor key
      var evenKey = (mixed and 0xff) - offset
      // Adding 256 keeps the key in 0..255. For example, a low byte of 10 and an offset of 30 give
      // -20, which becomes 236.
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - offset
      if (oddKey < 0) {
        oddKey += 256
      }
      // Even and odd positions use separate running keys. After each character, its key is rotated
      // right by 3 within 8 bits (1 becomes 32) and XORed with the decoded character, so each
      // character depends on all earlier ones of the same parity.
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        } else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      // Interned and stored in its slot, so later calls with the same slot return the cached
      // string without decoding again.
      val result = String(chars).intern()
      decryptedStrings[slot] = result
      return result
    }

    /**
     * Callers mask the input to 0..255, so only 255 reaches the else branch and maps to 163.
     */
    private fun substitution(value: Int): Int = when (value) {
      0 -> 7; 1 -> 43; 2 -> 214; 3 -> 159; 4 -> 199; 5 -> 184; 6 -> 224; 7 -> 142
      8 -> 45; 9 -> 250; 10 -> 82; 11 -> 100; 12 -> 65; 13 -> 61; 14 -> 99; 15 -> 175
      16 -> 95; 17 -> 74; 18 -> 162; 19 -> 245; 20 -> 249; 21 -> 62; 22 -> 44; 23 -> 36
      24 -> 21; 25 -> 237; 26 -> 186; 27 -> 140; 28 -> 147; 29 -> 118; 30 -> 20; 31 -> 0
      32 -> 35; 33 -> 196; 34 -> 229; 35 -> 126; 36 -> 102; 37 -> 64; 38 -> 178; 39 -> 246
      40 -> 132; 41 -> 77; 42 -> 38; 43 -> 251; 44 -> 193; 45 -> 47; 46 -> 145; 47 -> 204
      48 -> 73; 49 -> 16; 50 -> 116; 51 -> 115; 52 -> 144; 53 -> 41; 54 -> 40; 55 -> 34
      56 -> 37; 57 -> 2; 58 -> 254; 59 -> 56; 60 -> 247; 61 -> 206; 62 -> 119; 63 -> 107
      64 -> 136; 65 -> 164; 66 -> 156; 67 -> 230; 68 -> 174; 69 -> 213; 70 -> 244; 71 -> 22
      72 -> 94; 73 -> 248; 74 -> 154; 75 -> 233; 76 -> 130; 77 -> 51; 78 -> 177; 79 -> 109
      80 -> 127; 81 -> 150; 82 -> 23; 83 -> 242; 84 -> 222; 85 -> 227; 86 -> 211; 87 -> 5
      88 -> 221; 89 -> 157; 90 -> 181; 91 -> 114; 92 -> 218; 93 -> 14; 94 -> 232; 95 -> 226
      96 -> 98; 97 -> 219; 98 -> 11; 99 -> 29; 100 -> 194; 101 -> 243; 102 -> 180; 103 -> 139
      104 -> 143; 105 -> 135; 106 -> 3; 107 -> 131; 108 -> 166; 109 -> 121; 110 -> 200; 111 -> 78
      112 -> 87; 113 -> 189; 114 -> 215; 115 -> 9; 116 -> 66; 117 -> 75; 118 -> 70; 119 -> 207
      120 -> 80; 121 -> 4; 122 -> 253; 123 -> 10; 124 -> 67; 125 -> 220; 126 -> 89; 127 -> 90
      128 -> 52; 129 -> 53; 130 -> 46; 131 -> 241; 132 -> 158; 133 -> 217; 134 -> 18; 135 -> 239
      136 -> 234; 137 -> 141; 138 -> 48; 139 -> 231; 140 -> 85; 141 -> 91; 142 -> 112; 143 -> 172
      144 -> 176; 145 -> 110; 146 -> 185; 147 -> 236; 148 -> 155; 149 -> 13; 150 -> 187; 151 -> 192
      152 -> 113; 153 -> 149; 154 -> 27; 155 -> 120; 156 -> 33; 157 -> 198; 158 -> 83; 159 -> 125
      160 -> 69; 161 -> 161; 162 -> 128; 163 -> 26; 164 -> 190; 165 -> 12; 166 -> 209; 167 -> 105
      168 -> 210; 169 -> 92; 170 -> 103; 171 -> 72; 172 -> 201; 173 -> 146; 174 -> 68; 175 -> 88
      176 -> 15; 177 -> 123; 178 -> 108; 179 -> 117; 180 -> 134; 181 -> 42; 182 -> 179; 183 -> 165
      184 -> 205; 185 -> 93; 186 -> 182; 187 -> 24; 188 -> 151; 189 -> 30; 190 -> 168; 191 -> 19
      192 -> 63; 193 -> 188; 194 -> 49; 195 -> 133; 196 -> 191; 197 -> 71; 198 -> 170; 199 -> 228
      200 -> 122; 201 -> 17; 202 -> 167; 203 -> 255; 204 -> 216; 205 -> 76; 206 -> 58; 207 -> 96
      208 -> 138; 209 -> 124; 210 -> 81; 211 -> 104; 212 -> 106; 213 -> 86; 214 -> 60; 215 -> 183
      216 -> 223; 217 -> 225; 218 -> 97; 219 -> 101; 220 -> 50; 221 -> 195; 222 -> 6; 223 -> 208
      224 -> 212; 225 -> 171; 226 -> 129; 227 -> 160; 228 -> 111; 229 -> 55; 230 -> 59; 231 -> 235
      232 -> 169; 233 -> 152; 234 -> 153; 235 -> 32; 236 -> 84; 237 -> 202; 238 -> 148; 239 -> 197
      240 -> 31; 241 -> 8; 242 -> 137; 243 -> 238; 244 -> 203; 245 -> 252; 246 -> 173; 247 -> 57
      248 -> 39; 249 -> 28; 250 -> 1; 251 -> 79; 252 -> 54; 253 -> 240; 254 -> 25
      else -> 163
    }
  }
}
