/*
 * Turns connection-state changes seen by a guest into user-facing dialogs. handleConnectionState
 * routes Terminated states straight to handleTerminated, while Declined states are first rebuilt
 * as Terminated states by toTerminated and passed to the base class's processConnectionState.
 * handleTerminated moves to the EDT, calls handleRetry for every code except UNKNOWN, and then
 * picks a dialog in showConnectionDialog. Message keys and error texts come from decryptString,
 * which reads a companion table filled once in the init block and caches each decoded entry.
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
import com.jetbrains.thinclient.connection.state.BaseConnectionStateHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Handles declined and terminated connection states by showing the matching guest dialogs.
 */
class GuestConnectionStateHandler(scope: CoroutineScope) : BaseConnectionStateHandler(scope) {
  /**
   * Evaluated once, at construction, so ClientSessionsUtil.getCurrentSession(application) must
   * succeed when the handler is created. In the shown code it is used only as the prefix of the
   * error text for connection codes that showConnectionDialog has no branch for.
   */
  val clientSessionId = "${decryptString(-1925132665, -1925132028, -1925134142)}${ClientSessionsUtil.getCurrentSession(application).clientId.value}"

  /**
   * States other than Declined and Terminated are ignored. Declined does not reach
   * handleTerminated directly; it goes through the base class after being converted.
   */
  suspend fun handleConnectionState(state: ConnectionStateKind) {
    when (state) {
      is ConnectionStateKind.Declined -> processConnectionState(state.toTerminated())
      is ConnectionStateKind.Terminated -> handleTerminated(state.exitCode, state.message)
      else -> {}
    }
  }

  /**
   * ModalityState.any() lets the block run on the EDT even while a modal dialog is open. The
   * switch to the EDT is required because showConnectionDialog asserts it is on the event dispatch
   * thread.
   */
  suspend fun handleTerminated(exitCode: Int, message: String?) = withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
    val connectionCode = exitCode.toConnectionCode()
    when (connectionCode) {
      // Only UNKNOWN skips handleRetry. showConnectionDialog also does nothing for UNKNOWN, so an
      // exit code that maps to UNKNOWN has no visible effect here.
      ConnectionCode.UNKNOWN -> Unit
      else -> handleRetry(exitCode)
    }

    showConnectionDialog(connectionCode, message)
  }

  /**
   * handleTerminated passes only two arguments, so on that path onClose is null and every
   * onClose?.invoke() below does nothing.
   */
  private fun showConnectionDialog(connectionCode: ConnectionCode, message: String?, onClose: (() -> Unit)? = null) {
    ThreadingAssertions.assertEventDispatchThread()
    // Any code without a branch here, for example CONNECTION_DECLINED, reaches error() and throws
    // IllegalStateException, with clientSessionId at the start of its text.
    when (connectionCode) {
      // UNKNOWN and REGISTER_ERROR show nothing and do not call onClose.
      ConnectionCode.UNKNOWN -> {}
      ConnectionCode.REGISTER_ERROR -> {}
      // These two codes show no dialog and only run the callback.
      ConnectionCode.FIRST_FRONTEND_LAUNCHED -> {
        onClose?.invoke()
      }
      ConnectionCode.OTHER_CONTROLLER_LAUNCHED -> {
        onClose?.invoke()
      }
      ConnectionCode.GUEST_LIMIT_REACHED -> {
        GuestNotifications.showGuestLimitReachedDialog(onClose = onClose)
      }

      // The plain error dialog is the only branch that calls onClose itself. It does so after
      // showErrorDialog returns, rather than handing the callback to a GuestNotifications helper.
      ConnectionCode.TIMEOUT -> {
        Messages.showErrorDialog(
          PlatformFrontendSplitBundle.message(decryptString(1054534716, 1054507682, 1054534267)),
          PlatformFrontendSplitBundle.message(decryptString(1054534715, 1054521218, 1054534267)))
        onClose?.invoke()
      }
      ConnectionCode.NO_RETRIES_LEFT -> {
        GuestNotifications.showNoRetriesLeftDialog(onClose = onClose)
      }
      ConnectionCode.SOCKET_FAILED -> {
        // A null message fails here with IllegalArgumentException before any dialog is shown.
        requireNotNull(message) { decryptString(1054534714, 1054514848, 1054534267) }
        GuestNotifications.showSessionNotFoundDialog(message, onClose = onClose)
      }
      ConnectionCode.SHOW_MESSAGE__SESSION_FAILED_TO_CONNECT -> {
        GuestNotifications.showCwmConnectionDeclinedDialog(message, onClose = onClose)
      }
      ConnectionCode.HOST_EXIT_KICKED_REJOIN_TOO_EARLY -> {
        GuestNotifications.showFreeSessionEndedDialog(onClose = onClose)
      }
      ConnectionCode.SHOW_DIALOG__KICKED_OUT_BY_HOST -> {
        GuestNotifications.showKickedByHostDialog(onClose = onClose)
      }
      ConnectionCode.SHOW_MESSAGE__HOST_EXIT_PROGRAM_IS_CLOSING -> {
        GuestNotifications.showSessionEndedByHostDialog(message, onClose = onClose)
      }
      ConnectionCode.HOST_EXIT_COORDINATION_FINISHED_OR_COORDINATOR_EXCEPTION -> {
        GuestNotifications.showCwmHostExitingDialog(message, onClose = onClose)
      }
      ConnectionCode.COORDINATION_GUEST_READY_REQUEST_EXCEPTION, ConnectionCode.SHOW_MESSAGE__HOST_EXIT -> {
        // Both codes share one dialog. A null message is replaced by the bundle text, so the
        // dialog always gets a non-null string.
        GuestNotifications.showCwmErrorDialog(message ?: CodeWithMeCommonBundle.message(decryptString(1054534713, 1054533222, 1054534267)), onClose = onClose)
      }
      else -> error("$clientSessionId${decryptString(1054534712, 1054512106, 1054534267)}$connectionCode")
    }
  }

  /**
   * Maps the four handled decline reasons to a connection code and the text of a
   * DeclineReasonMessage. Any other reason throws IllegalStateException instead of producing a
   * state.
   */
  private fun ConnectionStateKind.Declined.toTerminated(): ConnectionStateKind.Terminated {
    val (connectionCode, message) = when (reason) {
      ConnectionDeclineReason.OtherControllerLaunched ->
        ConnectionCode.OTHER_CONTROLLER_LAUNCHED to DeclineReasonMessage(ConnectionDeclineReason.OtherControllerLaunched).text()
      ConnectionDeclineReason.UserDeclined ->
        ConnectionCode.CONNECTION_DECLINED to DeclineReasonMessage(ConnectionDeclineReason.UserDeclined).text()
      ConnectionDeclineReason.HostExit ->
        ConnectionCode.HOST_EXIT to DeclineReasonMessage(ConnectionDeclineReason.HostExit).text()
      ConnectionDeclineReason.GuestLimitReached ->
        ConnectionCode.GUEST_LIMIT_REACHED to DeclineReasonMessage(ConnectionDeclineReason.GuestLimitReached).text()
      else ->
        throw IllegalStateException("${decryptString(436424464, -436429200, 436423004)}$reason")
    }
    // Repacking the result as a Terminated state with an exit code lets declined connections
    // follow the same path as real terminations.
    return ConnectionStateKind.Terminated(connectionCode.exitCode(), message)
  }

  /**
   * The table is shared by all instances and is unpacked once, when the class is initialized.
   */
  companion object {
    /**
     * Holds the 9 masked entries. decryptedStrings caches the decoded form under the same index
     * and stays null until the first lookup.
     */
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    // Unpacks the string table: each chunk after the first is prefixed by its length and masked per position.
    init {
      val strings = arrayOfNulls<String>(9)
      var count = 0
      var data = ""
      var dataLength = data.length
      // The first block starts with a chunk length of 2 and mask 22. The second block restarts the
      // same loop with a chunk length of 30 and mask 104.
      var chunkLength = 2
      var offset = -1
      var mask = 22
      var secondBlock = false
      while (true) {
        // Pre-increment steps past the length character that precedes each chunk.
        offset++
        val chars = data.substring(offset, offset + chunkLength).toCharArray()
        var position = 0
        do {
          // The per-position key cycles through seven values and is XORed with the block mask.
          // Positions 0 and 7 therefore use the same key.
          val positionKey = when (position % 7) {
            0 -> 11
            1 -> 82
            2 -> 87
            3 -> 22
            4 -> 104
            5 -> 34
            else -> 25
          }
          chars[position] = (chars[position].code xor (mask xor positionKey)).toChar()
          position++
        } while (position < chars.size)
        strings[count++] = String(chars).intern()
        offset += chunkLength
        // The character right after a chunk gives the length of the next chunk.
        if (offset < dataLength) {
          chunkLength = data[offset].code
          continue
        }
        // Only two blocks exist, so the loop ends once the second block is used up.
        if (secondBlock) break
        data = ""
        dataLength = data.length
        chunkLength = 30
        offset = -1
        mask = 104
        secondBlock = true
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(9)
    }

    // Decrypts a table entry on first use; the first and third arguments select the entry, the second and third seed the key.
    private fun decryptString(selector: Int, seed: Int, key: Int): String {
      // Only the low 16 bits of the XOR are kept. The result must fall inside the 9-entry table,
      // or the array access throws.
      val index = (selector xor key xor 0x644) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The low byte of the entry's first character selects a base value from the fixed lookup
        // table.
        val base = when (chars[0].code and 0xff) {
          0 -> 173; 1 -> 150; 2 -> 94; 3 -> 158; 4 -> 83; 5 -> 168; 6 -> 45; 7 -> 15
          8 -> 201; 9 -> 76; 10 -> 250; 11 -> 214; 12 -> 116; 13 -> 18; 14 -> 244; 15 -> 159
          16 -> 122; 17 -> 69; 18 -> 73; 19 -> 229; 20 -> 237; 21 -> 172; 22 -> 153; 23 -> 219
          24 -> 215; 25 -> 24; 26 -> 82; 27 -> 44; 28 -> 176; 29 -> 115; 30 -> 124; 31 -> 169
          32 -> 113; 33 -> 92; 34 -> 179; 35 -> 42; 36 -> 218; 37 -> 238; 38 -> 41; 39 -> 78
          40 -> 156; 41 -> 207; 42 -> 170; 43 -> 64; 44 -> 120; 45 -> 149; 46 -> 252; 47 -> 203
          48 -> 183; 49 -> 194; 50 -> 199; 51 -> 195; 52 -> 129; 53 -> 117; 54 -> 180; 55 -> 206
          56 -> 50; 57 -> 2; 58 -> 77; 59 -> 7; 60 -> 51; 61 -> 39; 62 -> 91; 63 -> 163
          64 -> 198; 65 -> 166; 66 -> 240; 67 -> 187; 68 -> 27; 69 -> 191; 70 -> 26; 71 -> 223
          72 -> 112; 73 -> 246; 74 -> 108; 75 -> 209; 76 -> 48; 77 -> 189; 78 -> 35; 79 -> 36
          80 -> 22; 81 -> 102; 82 -> 171; 83 -> 107; 84 -> 146; 85 -> 33; 86 -> 23; 87 -> 202
          88 -> 233; 89 -> 136; 90 -> 4; 91 -> 178; 92 -> 175; 93 -> 37; 94 -> 110; 95 -> 1
          96 -> 101; 97 -> 248; 98 -> 232; 99 -> 90; 100 -> 87; 101 -> 62; 102 -> 29; 103 -> 103
          104 -> 118; 105 -> 126; 106 -> 99; 107 -> 200; 108 -> 192; 109 -> 34; 110 -> 57; 111 -> 212
          112 -> 75; 113 -> 49; 114 -> 121; 115 -> 12; 116 -> 255; 117 -> 145; 118 -> 151; 119 -> 3
          120 -> 31; 121 -> 79; 122 -> 243; 123 -> 71; 124 -> 188; 125 -> 222; 126 -> 193; 127 -> 8
          128 -> 127; 129 -> 95; 130 -> 137; 131 -> 119; 132 -> 241; 133 -> 228; 134 -> 190; 135 -> 196
          136 -> 98; 137 -> 5; 138 -> 63; 139 -> 47; 140 -> 53; 141 -> 105; 142 -> 46; 143 -> 184
          144 -> 135; 145 -> 114; 146 -> 164; 147 -> 242; 148 -> 130; 149 -> 17; 150 -> 13; 151 -> 128
          152 -> 157; 153 -> 154; 154 -> 111; 155 -> 225; 156 -> 177; 157 -> 133; 158 -> 249; 159 -> 181
          160 -> 142; 161 -> 147; 162 -> 10; 163 -> 230; 164 -> 148; 165 -> 236; 166 -> 139; 167 -> 152
          168 -> 131; 169 -> 20; 170 -> 84; 171 -> 109; 172 -> 59; 173 -> 97; 174 -> 235; 175 -> 72
          176 -> 143; 177 -> 251; 178 -> 88; 179 -> 0; 180 -> 234; 181 -> 224; 182 -> 213; 183 -> 80
          184 -> 70; 185 -> 104; 186 -> 74; 187 -> 43; 188 -> 217; 189 -> 239; 190 -> 247; 191 -> 21
          192 -> 56; 193 -> 227; 194 -> 65; 195 -> 58; 196 -> 141; 197 -> 85; 198 -> 165; 199 -> 144
          200 -> 81; 201 -> 210; 202 -> 61; 203 -> 68; 204 -> 54; 205 -> 67; 206 -> 205; 207 -> 106
          208 -> 40; 209 -> 221; 210 -> 123; 211 -> 38; 212 -> 9; 213 -> 14; 214 -> 52; 215 -> 55
          216 -> 160; 217 -> 220; 218 -> 162; 219 -> 216; 220 -> 140; 221 -> 167; 222 -> 253; 223 -> 30
          224 -> 11; 225 -> 231; 226 -> 100; 227 -> 208; 228 -> 32; 229 -> 96; 230 -> 25; 231 -> 86
          232 -> 60; 233 -> 138; 234 -> 161; 235 -> 28; 236 -> 245; 237 -> 204; 238 -> 19; 239 -> 89
          240 -> 132; 241 -> 93; 242 -> 186; 243 -> 16; 244 -> 226; 245 -> 185; 246 -> 155; 247 -> 66
          248 -> 125; 249 -> 197; 250 -> 182; 251 -> 254; 252 -> 174; 253 -> 211; 254 -> 6
          else -> 134
        }
        // evenKey comes from the low byte of seed xor key, minus base, wrapped into 0..255. For
        // example, a low byte of 10 with base 20 gives -10, which becomes 246.
        val mixed = seed xor key
        var evenKey = (mixed and 0xff) - base
        if (evenKey < 0) {
          evenKey += 256
        }
        // oddKey takes the second byte of the same value and is wrapped the same way.
        var oddKey = ((mixed and 0xffff) ushr 8) - base
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions each run their own key stream. After each character, the key is
        // rotated right by 3 and XORed with the decoded character, so each output depends on the
        // earlier characters of the same parity. For example, a key of 1 rotates to 32 before the
        // XOR.
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        // Interning and caching mean that later calls with the same index return at once without
        // decoding again.
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }
}
