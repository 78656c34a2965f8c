/*
 * Tracks the guest side of a connection and turns its ending into a dialog and an application
 * exit. handleStateChange acts on two state kinds: Declined is rewritten by toTerminated and
 * passed to set, and Terminated goes to handleTerminalState. handleTerminalState moves to the EDT
 * and calls processConnectionCode, which picks a dialog per ConnectionCode and hands it onClose,
 * so the exit happens once the user dismisses it. Text literals come from a companion string
 * table, decoded on first use and cached per slot.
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
import com.intellij.util.getApplication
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
   * Evaluated once at construction, so it holds the client id of the session current at that
   * moment; it is reused as the prefix of the error raised for unhandled codes.
   */
  override val name = decodeString(2112404580, 2112413046, 2112419126) + ClientSessionsUtil.getCurrentSession(getApplication()).clientId.value + ""

  /**
   * Every other state kind is ignored here.
   */
  override suspend fun handleStateChange(state: ConnectionStateKind) {
    when (state) {
      is ConnectionStateKind.Declined -> {
        set(state.toTerminated())
      }
      is ConnectionStateKind.Terminated -> {
        handleTerminalState(state.exitCode, state.message)
      }
      else -> {}
    }
  }
  
  /**
   * ModalityState.any() lets this run while a modal dialog is open, and the EDT is required
   * because processConnectionCode asserts it. onClose exits with the raw exitCode, not the mapped
   * ConnectionCode.
   */
  override suspend fun handleTerminalState(exitCode: Int, message: String?) = withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
    processConnectionCode(exitCode.toConnectionCode(), message, onClose = { exitApplication(exitCode) })
  }

  /**
   * Each known reason maps to its ConnectionCode plus the userVisibleMessage of a Declined
   * exception built from that same reason. Any other reason throws IllegalStateException.
   * code.value is stored so the result can be mapped back through toConnectionCode later.
   */
  private fun ConnectionStateKind.Declined.toTerminated(): ConnectionStateKind.Terminated {
    val (code, message) = when (this.reason) {
      ConnectionDeclineReason.UserDeclined ->
        ConnectionCode.CONNECTION_DECLINED to UnableToConnectException.Declined(
            ConnectionDeclineReason.UserDeclined).userVisibleMessage
      ConnectionDeclineReason.GuestLimitReached ->
        ConnectionCode.GUEST_LIMIT_REACHED to UnableToConnectException.Declined(
            ConnectionDeclineReason.GuestLimitReached).userVisibleMessage
      ConnectionDeclineReason.OtherControllerLaunched ->
        ConnectionCode.OTHER_CONTROLLER_LAUNCHED to UnableToConnectException.Declined(
            ConnectionDeclineReason.OtherControllerLaunched).userVisibleMessage
      ConnectionDeclineReason.HostExit ->
        ConnectionCode.HOST_EXIT to UnableToConnectException.Declined(ConnectionDeclineReason.HostExit).userVisibleMessage
      else -> error(decodeString(1602424076, 1602450015, 1602438231) + reason)
    }
    return ConnectionStateKind.Terminated(code.value, message)
  }

  /**
   * Must be called on the EDT. When onClose is null, dialogs still show but nothing runs after
   * they close.
   */
  internal fun processConnectionCode(
      connectionCode: ConnectionCode, 
      message: String?, 
      onClose: (() -> Unit)? = null
  ) {
    ThreadingAssertions.assertEventDispatchThread()
    when (connectionCode) {
      // No dialog and no onClose, so the application keeps running for these codes.
      ConnectionCode.OK,
      ConnectionCode.LAUNCHED_IN_OTHER_PROCESS -> {
      }
      // Closes at once without showing anything.
      ConnectionCode.USER_CANCELED,
      ConnectionCode.CLIENT_DISCONNECTED -> {
        onClose?.invoke()
      }
      ConnectionCode.GUEST_LIMIT_REACHED -> {
        GuestNotifications.showGuestLimitReachedDialog(onClose = onClose)
      }
      // showErrorDialog blocks until dismissed, so onClose runs only after the user closes the
      // error.
      ConnectionCode.TWO_CLIENTS_DIFFERENT_NEW_UI -> {
        Messages.showErrorDialog(
          PlatformFrontendSplitBundle.message(decodeString(1532926686, 1532934258, 1532941198)),
          PlatformFrontendSplitBundle.message(decodeString(1532926681, 1532950263, 1532941198)))
        onClose?.invoke()
      }
      ConnectionCode.NO_RETRIES_LEFT_EXIT_CODE -> {
        GuestNotifications.showNoRetriesLeftDialog(onClose = onClose)
      }
      ConnectionCode.SESSION_NOT_FOUND -> {
        // This code requires a message: a null message makes requireNotNull throw
        // IllegalArgumentException before any dialog appears.
        GuestNotifications.showSessionNotFoundDialog(requireNotNull(message) { decodeString(1532926680, -1532922851, 1532941198) }, onClose = onClose)
      }
      ConnectionCode.CONNECTION_DECLINED, ConnectionCode.OTHER_CONTROLLER_LAUNCHED -> {
        GuestNotifications.showCwmConnectionDeclinedDialog(message, onClose = onClose)
      }
      ConnectionCode.FREE_SESSION_ENDED -> {
        GuestNotifications.showFreeSessionEndedDialog(onClose = onClose)
      }
      ConnectionCode.KICKED_BY_HOST -> {
        GuestNotifications.showKickedByHostDialog(onClose = onClose)
      }
      ConnectionCode.HOST_SESSION_ENDED -> {
        GuestNotifications.showSessionEndedByHostDialog(message, onClose = onClose)
      }
      ConnectionCode.HOST_EXIT -> {
        GuestNotifications.showCwmHostExitingDialog(message, onClose = onClose)
      }
      ConnectionCode.UNEXPECTED_ERROR,
      ConnectionCode.CONNECTION_PROBLEM -> {
        // A null message falls back to a generic bundle text, so the error dialog always has text.
        val realMessage = message ?: CodeWithMeCommonBundle.message(decodeString(1532926683, 1532920347, 1532941198))
        GuestNotifications.showCwmErrorDialog(realMessage, onClose = onClose)
      }
      else -> error(name + decodeString(1532926682, -1532944025, 1532941198) + connectionCode)
    }
  }

  /**
   * Holds nine slots: encodedStrings is filled once in init, and decodedStrings caches each slot
   * after its first decode.
   */
  companion object {
    // Encoded string table; entries are decoded lazily by decodeString.
    private val encodedStrings: Array<String?>
    private val decodedStrings = arrayOfNulls<String>(9)

    /**
     * Each triple is packed text, the length of its first chunk and a key. Each chunk becomes one
     * table entry.
     */
    init {
      val strings = arrayOfNulls<String>(9)
      var count = 0
      // Each blob is a run of chunks; every chunk after the first is preceded by its length.
      for ((packed, firstLength, key) in listOf(Triple("", 2, 111), Triple("", 30, 13))) {
        var start = 0
        var chunkLength = firstLength
        while (true) {
          val chars = packed.substring(start, start + chunkLength).toCharArray()
          for (pos in chars.indices) {
            // The mask cycles with position mod 7 and is combined with the blob key. With key 13
            // and position 2, each char is XORed with 13 xor 120 = 117.
            val mask = when (pos % 7) {
              0 -> 24
              1 -> 1
              2 -> 120
              3 -> 52
              4 -> 29
              5 -> 13
              else -> 123
            }
            chars[pos] = (chars[pos].code xor (key xor mask)).toChar()
          }
          // count advances once per chunk across both blobs, so together they must yield at most
          // nine chunks.
          strings[count++] = String(chars).intern()
          start += chunkLength
          if (start >= packed.length) break
          // After a chunk, the next char is not text: its char code is the length of the following
          // chunk, and start skips past it.
          chunkLength = packed[start].code
          start++
        }
      }
      encodedStrings = strings
    }

    /**
     * The slot is the low 16 bits of id xor key xor 0x4953. It must land in 0..8, or the array
     * access throws. Only the first call for a slot decodes; later calls return the cached string.
     */
    private fun decodeString(id: Int, seed: Int, key: Int): String {
      val slot = (id xor key xor 0x4953) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        // The low byte of the first encoded char selects the offset from this fixed table; any
        // value not listed yields 64.
        val offset = when (chars[0].code and 0xff) {
          0 -> 125; 1 -> 216; 2 -> 4; 3 -> 178; 4 -> 107; 5 -> 189; 6 -> 217; 7 -> 220
          8 -> 23; 9 -> 118; 10 -> 234; 11 -> 112; 12 -> 73; 13 -> 245; 14 -> 233; 15 -> 6
          16 -> 149; 17 -> 153; 18 -> 244; 19 -> 114; 20 -> 239; 21 -> 28; 22 -> 72; 23 -> 225
          24 -> 139; 25 -> 184; 26 -> 177; 27 -> 120; 28 -> 204; 29 -> 140; 30 -> 2; 31 -> 157
          32 -> 80; 33 -> 221; 34 -> 246; 35 -> 151; 36 -> 11; 37 -> 106; 38 -> 24; 39 -> 69
          40 -> 65; 41 -> 111; 42 -> 179; 43 -> 82; 44 -> 130; 45 -> 121; 46 -> 158; 47 -> 226
          48 -> 187; 49 -> 219; 50 -> 181; 51 -> 54; 52 -> 201; 53 -> 48; 54 -> 16; 55 -> 109
          56 -> 53; 57 -> 203; 58 -> 243; 59 -> 197; 60 -> 228; 61 -> 138; 62 -> 168; 63 -> 37
          64 -> 207; 65 -> 170; 66 -> 146; 67 -> 68; 68 -> 147; 69 -> 229; 70 -> 50; 71 -> 236
          72 -> 199; 73 -> 237; 74 -> 255; 75 -> 43; 76 -> 143; 77 -> 167; 78 -> 162; 79 -> 116
          80 -> 77; 81 -> 67; 82 -> 195; 83 -> 144; 84 -> 117; 85 -> 200; 86 -> 12; 87 -> 52
          88 -> 101; 89 -> 137; 90 -> 81; 91 -> 251; 92 -> 122; 93 -> 45; 94 -> 41; 95 -> 180
          96 -> 58; 97 -> 78; 98 -> 56; 99 -> 249; 100 -> 86; 101 -> 42; 102 -> 96; 103 -> 172
          104 -> 57; 105 -> 94; 106 -> 133; 107 -> 156; 108 -> 175; 109 -> 165; 110 -> 30; 111 -> 75
          112 -> 227; 113 -> 218; 114 -> 25; 115 -> 123; 116 -> 155; 117 -> 192; 118 -> 159; 119 -> 212
          120 -> 108; 121 -> 235; 122 -> 124; 123 -> 186; 124 -> 55; 125 -> 105; 126 -> 174; 127 -> 35
          128 -> 241; 129 -> 87; 130 -> 128; 131 -> 209; 132 -> 127; 133 -> 154; 134 -> 18; 135 -> 0
          136 -> 250; 137 -> 131; 138 -> 3; 139 -> 104; 140 -> 182; 141 -> 26; 142 -> 21; 143 -> 62
          144 -> 132; 145 -> 38; 146 -> 39; 147 -> 213; 148 -> 150; 149 -> 71; 150 -> 208; 151 -> 194
          152 -> 253; 153 -> 84; 154 -> 230; 155 -> 161; 156 -> 119; 157 -> 198; 158 -> 185; 159 -> 102
          160 -> 193; 161 -> 183; 162 -> 66; 163 -> 36; 164 -> 70; 165 -> 247; 166 -> 171; 167 -> 103
          168 -> 1; 169 -> 152; 170 -> 97; 171 -> 51; 172 -> 252; 173 -> 74; 174 -> 191; 175 -> 95
          176 -> 63; 177 -> 176; 178 -> 13; 179 -> 90; 180 -> 76; 181 -> 83; 182 -> 79; 183 -> 40
          184 -> 190; 185 -> 115; 186 -> 113; 187 -> 20; 188 -> 14; 189 -> 134; 190 -> 19; 191 -> 98
          192 -> 5; 193 -> 7; 194 -> 88; 195 -> 89; 196 -> 248; 197 -> 148; 198 -> 15; 199 -> 100
          200 -> 202; 201 -> 49; 202 -> 22; 203 -> 99; 204 -> 29; 205 -> 206; 206 -> 17; 207 -> 9
          208 -> 164; 209 -> 160; 210 -> 240; 211 -> 238; 212 -> 232; 213 -> 224; 214 -> 166; 215 -> 92
          216 -> 222; 217 -> 211; 218 -> 145; 219 -> 61; 220 -> 163; 221 -> 60; 222 -> 142; 223 -> 110
          224 -> 173; 225 -> 205; 226 -> 10; 227 -> 223; 228 -> 231; 229 -> 47; 230 -> 188; 231 -> 34
          232 -> 8; 233 -> 31; 234 -> 33; 235 -> 242; 236 -> 196; 237 -> 135; 238 -> 136; 239 -> 169
          240 -> 210; 241 -> 254; 242 -> 46; 243 -> 44; 244 -> 27; 245 -> 141; 246 -> 126; 247 -> 32
          248 -> 85; 249 -> 214; 250 -> 59; 251 -> 93; 252 -> 215; 253 -> 129; 254 -> 91
          else -> 64
        }
        // The low byte of seed xor key seeds even positions and the next byte seeds odd positions,
        // each minus offset and wrapped into 0..255. For example, a byte of 10 with offset 20
        // gives -10 + 256 = 246.
        val mixed = seed xor key
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        // Each position keeps its own rolling key. After a char is XORed, its key is rotated right
        // by 3 within a byte and XORed with the decoded char. For example, key 1 rotates to 32.
        for (pos in chars.indices) {
          if (pos % 2 == 0) {
            chars[pos] = (chars[pos].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[pos].code) and 0xff
          } else {
            chars[pos] = (chars[pos].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[pos].code) and 0xff
          }
        }
        // The decoded text is interned and stored in its slot, so later lookups skip the loop.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
