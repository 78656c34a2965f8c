/*
 * Turns connection-state changes on the guest side of a remote session into the matching dialog or
 * notification. handleState sends rejected states through toConnectionStatus, which turns a reject
 * reason into a ConnectionClosed with an exit code and message, and hands that to the base
 * handler's processState. Closed states go to showDialogAndWait, which moves onto the EDT and maps
 * the exit code to a ConnectionCode for showConnectionDialog. Texts used as bundle keys and error
 * prefixes come from a companion string table that is unpacked once when the class loads and
 * decoded per entry on first use.
 */
package com.intellij.cwm.frontend.session

import com.intellij.cwm.frontend.notifications.GuestNotifications
import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.ui.Messages
import com.intellij.util.application
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.rd.platform.codeWithMe.client.state.ConnectionClosed
import com.jetbrains.rd.platform.codeWithMe.client.state.ConnectionRejected
import com.jetbrains.rd.platform.codeWithMe.client.state.ConnectionState
import com.jetbrains.rd.platform.codeWithMe.connection.RejectReason
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.connection.ConnectionCode
import com.jetbrains.thinclient.connection.ConnectionHandlers
import com.jetbrains.thinclient.connection.messages.RejectReasonMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ClientSessionFrontend(scope: CoroutineScope) : ConnectionHandlers.StateHandler(scope) {
  /**
   * Built once at construction from a decoded prefix and the current session's client id, so a
   * current client session must exist when the object is created; it prefixes the error thrown for
   * unhandled connection codes.
   */
  val clientSessionId: String =
      decode(-154138320 - -18285, -154138320 - -7515, 32315179817507L.toInt()) +
      ClientSessionsUtil.getCurrentSession(application).clientId.value

  /**
   * Only ConnectionRejected and ConnectionClosed lead anywhere; every other state is ignored. A
   * rejection is converted and passed to processState rather than shown here directly.
   */
  suspend fun handleState(state: ConnectionState) {
    when (state) {
      is ConnectionRejected -> processState(state.toConnectionStatus())
      is ConnectionClosed -> showDialogAndWait(state.exitCode, state.message)
      else -> {
      }
    }
  }

  suspend fun showDialogAndWait(exitCode: Int, message: String?) {
    // ModalityState.any() lets the dialog appear even while another modal dialog is open;
    // withContext suspends the caller until showConnectionDialog returns on the EDT.
    withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      showConnectionDialog(connectionCodeOf(exitCode), message)
    }
  }

  private fun showConnectionDialog(connectionCode: ConnectionCode, message: String?, onClose: (() -> Unit)? = null) {
    // Dialogs are created here, so a call from any thread other than the EDT fails this assertion
    // before any UI work.
    ThreadingAssertions.assertEventDispatchThread()
    // Shared by every decode call in this method; decode combines it with each id to pick the
    // table index.
    val key = 91629485456036L.toInt()
    // Codes not listed below reach the else branch, which throws IllegalStateException built from
    // clientSessionId, a decoded text and the code.
    when (connectionCode) {
      // Connection is still alive, so nothing is shown and onClose is not called.
      ConnectionCode.CONNECTING, ConnectionCode.CONNECTED -> {
      }
      // No dialog is shown for these codes, but the optional close callback still runs.
      ConnectionCode.CONNECTION_IN_PROGRESS, ConnectionCode.CONNECTION_RETRIES -> {
        onClose?.invoke()
      }
      ConnectionCode.GUEST_LIMIT_REACHED -> GuestNotifications.showGuestLimitReachedDialog(cancel = onClose)
      ConnectionCode.CONNECTION_ERROR -> {
        // Title and body both come from decoded bundle keys; showErrorDialog blocks until the user
        // dismisses it, so onClose runs afterwards.
        Messages.showErrorDialog(
            PlatformFrontendSplitBundle.message(decode(653121810 + (-26874).toChar().code, -653121810 - 26944, key)),
            PlatformFrontendSplitBundle.message(decode(653121810 + (-26867).toChar().code, 653121810 + 11574, key))
        )
        onClose?.invoke()
      }
      ConnectionCode.NO_RETRIES -> GuestNotifications.showNoRetriesLeftDialog(cancel = onClose)
      ConnectionCode.CONNECTION_NOT_FOUND -> {
        // requireNotNull throws IllegalArgumentException when message is null, so a
        // CONNECTION_NOT_FOUND close must carry a message.
        GuestNotifications.showSessionNotFoundDialog(requireNotNull(message) { decode(653121810 + (-26868).toChar().code, -653121810 - 12556, key) }, cancel = onClose)
      }
      // message may be null here; it is passed on unchanged, unlike the not-found case.
      ConnectionCode.CONNECTION_DECLINED -> GuestNotifications.showCwmConnectionDeclinedDialog(message, cancel = onClose)
      ConnectionCode.FREE_SESSION_ENDED -> {
        GuestNotifications.showFreeSessionEndedDialog(cancel = onClose)
      }
      ConnectionCode.KICKED_BY_HOST -> GuestNotifications.showKickedByHostDialog(cancel = onClose)
      ConnectionCode.SESSION_ENDED_BY_HOST -> {
        GuestNotifications.showSessionEndedByHostDialog(message, cancel = onClose)
      }
      ConnectionCode.HOST_EXITING -> GuestNotifications.showCwmHostExitingDialog(message, cancel = onClose)
      // When message is null, a decoded key from CodeWithMeCommonBundle supplies the fallback
      // text.
      ConnectionCode.OTHER_CONTROLLER_LAUNCHED, ConnectionCode.CONNECTION_CLOSE -> {
        GuestNotifications.showCwmErrorDialog(message = message ?: CodeWithMeCommonBundle.message(decode(653121810 + (-26869).toChar().code, 653121810 + (-28298).toChar().code, key)), cancel = onClose)
      }
      else -> error(clientSessionId + decode(653121810 + (-26870).toChar().code, 653121810 + 26747, key) + connectionCode)
    }
  }

  /**
   * Only three reject reasons are supported, each paired with its RejectReasonMessage text; any
   * other reason throws IllegalStateException with a decoded prefix and the reason.
   */
  private fun ConnectionRejected.toConnectionStatus(): ConnectionClosed {
    val (connectionCode, message) = when (val reason = this.reason) {
      RejectReason.UserDeclined -> ConnectionCode.CONNECTION_DECLINED to RejectReasonMessage(RejectReason.UserDeclined).message
      RejectReason.OtherControllerLaunched -> ConnectionCode.OTHER_CONTROLLER_LAUNCHED to RejectReasonMessage(RejectReason.OtherControllerLaunched).message
      RejectReason.GuestLimitReached -> ConnectionCode.GUEST_LIMIT_REACHED to RejectReasonMessage(RejectReason.GuestLimitReached).message
      else -> error(decode(170784210 - (-13045).toChar().code, -170784210 - -(-12050).toChar().code, 90778599498352L.toInt()) + reason)
    }
    // The code travels as its exitCode, so the closed state carries only the number and message.
    return ConnectionClosed(connectionCode.exitCode, message)
  }

  companion object {
    /**
     * Filled by init with one entry per chunk; decodedStrings has the same nine slots and stays
     * null until decode fills each entry.
     */
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    init {
      // count runs across both blobs, so together they may yield at most nine chunks before the
      // array overflows.
      val strings = arrayOfNulls<String>(9)
      var count = 0
      // Each blob is a sequence of chunks; every chunk after the first is prefixed by its length.
      for ((blob, firstLength, blobKey) in arrayOf(Triple("", 2, 97), Triple("", 30, 45))) {
        var start = 0
        var length = firstLength
        while (true) {
          // A chunk whose declared length runs past the blob end makes substring throw
          // StringIndexOutOfBoundsException.
          val chars = blob.substring(start, start + length).toCharArray()
          for (i in chars.indices) {
            // The mask position restarts at zero for each chunk; for example, at i = 8 the
            // position is 8 % 7 = 1, giving mask 7, and with blobKey 97 each such char is xored
            // with 97 xor 7 = 102.
            chars[i] = (chars[i].code xor (blobKey xor chunkMask(i % 7))).toChar()
          }
          strings[count++] = String(chars).intern()
          start += length
          // Stops when the last chunk ends exactly at or beyond the blob end.
          if (start >= blob.length) break
          // The char right after a chunk holds the next chunk's length as its code; start++ skips
          // it so it is not decoded.
          length = blob[start].code
          start++
        }
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(9)
    }

    /**
     * Positions 0 to 5 have their own masks; position 6, the only other value i % 7 can take,
     * falls to the else branch.
     */
    private fun chunkMask(position: Int): Int = when (position) {
      0 -> 12
      1 -> 7
      2 -> 101
      3 -> 91
      4 -> 14
      5 -> 112
      else -> 9
    }

    // Decodes an entry of the packed string table once and caches the result.
    private fun decode(id: Int, seed: Int, key: Int): String {
      // Only the low 16 bits are kept, so an xor result of 0x10003 gives index 3; the result must
      // fall in 0..8 or the array access throws.
      val index = (id xor key xor 0xabf) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // The first char's low byte goes through substitution to give an offset subtracted from
        // both running keys.
        val offset = substitution(chars[0].code and 0xff)
        val mixed = seed xor key
        // Taken from the low byte of seed xor key; a negative result wraps into 0..255, so low
        // byte 10 with offset 30 gives -20 + 256 = 236.
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        // Same as evenKey, but from the second-lowest byte of seed xor key.
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // Rotates the 8-bit key right by 3 and xors in the char just decoded, so each even
            // char's key depends on every earlier even char; for key 1 and decoded code 65: (0 or
            // 32) xor 65 = 97.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            // Odd positions keep their own chain, independent of the even one.
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Caching means each index is decoded only once; later calls return the stored string even
        // if seed or key differ.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }

    /**
     * Maps inputs 0 to 254 through a fixed table; any other value, which after the caller's and
     * 0xff can only be 255, returns 35.
     */
    private fun substitution(value: Int): Int = when (value) {
      0 -> 243
      1 -> 181
      2 -> 177
      3 -> 207
      4 -> 97
      5 -> 236
      6 -> 68
      7 -> 58
      8 -> 146
      9 -> 91
      10 -> 166
      11 -> 147
      12 -> 155
      13 -> 162
      14 -> 211
      15 -> 132
      16 -> 30
      17 -> 41
      18 -> 96
      19 -> 15
      20 -> 61
      21 -> 149
      22 -> 28
      23 -> 126
      24 -> 121
      25 -> 234
      26 -> 183
      27 -> 88
      28 -> 17
      29 -> 141
      30 -> 111
      31 -> 104
      32 -> 131
      33 -> 238
      34 -> 5
      35 -> 229
      36 -> 216
      37 -> 245
      38 -> 42
      39 -> 137
      40 -> 49
      41 -> 4
      42 -> 122
      43 -> 250
      44 -> 198
      45 -> 112
      46 -> 50
      47 -> 83
      48 -> 196
      49 -> 31
      50 -> 86
      51 -> 79
      52 -> 204
      53 -> 248
      54 -> 199
      55 -> 173
      56 -> 9
      57 -> 65
      58 -> 51
      59 -> 215
      60 -> 201
      61 -> 59
      62 -> 170
      63 -> 95
      64 -> 133
      65 -> 8
      66 -> 187
      67 -> 67
      68 -> 113
      69 -> 208
      70 -> 136
      71 -> 16
      72 -> 203
      73 -> 160
      74 -> 255
      75 -> 143
      76 -> 163
      77 -> 109
      78 -> 115
      79 -> 94
      80 -> 128
      81 -> 217
      82 -> 188
      83 -> 220
      84 -> 106
      85 -> 169
      86 -> 119
      87 -> 19
      88 -> 185
      89 -> 159
      90 -> 22
      91 -> 46
      92 -> 192
      93 -> 189
      94 -> 45
      95 -> 29
      96 -> 175
      97 -> 135
      98 -> 184
      99 -> 84
      100 -> 153
      101 -> 72
      102 -> 93
      103 -> 32
      104 -> 239
      105 -> 55
      106 -> 242
      107 -> 233
      108 -> 6
      109 -> 161
      110 -> 172
      111 -> 223
      112 -> 2
      113 -> 39
      114 -> 66
      115 -> 158
      116 -> 144
      117 -> 69
      118 -> 89
      119 -> 98
      120 -> 7
      121 -> 186
      122 -> 209
      123 -> 167
      124 -> 21
      125 -> 60
      126 -> 90
      127 -> 225
      128 -> 26
      129 -> 232
      130 -> 118
      131 -> 200
      132 -> 103
      133 -> 101
      134 -> 254
      135 -> 92
      136 -> 134
      137 -> 33
      138 -> 193
      139 -> 76
      140 -> 253
      141 -> 168
      142 -> 123
      143 -> 231
      144 -> 247
      145 -> 221
      146 -> 129
      147 -> 34
      148 -> 102
      149 -> 145
      150 -> 214
      151 -> 43
      152 -> 206
      153 -> 40
      154 -> 54
      155 -> 73
      156 -> 235
      157 -> 71
      158 -> 194
      159 -> 85
      160 -> 241
      161 -> 27
      162 -> 237
      163 -> 63
      164 -> 127
      165 -> 1
      166 -> 249
      167 -> 82
      168 -> 157
      169 -> 210
      170 -> 56
      171 -> 87
      172 -> 47
      173 -> 3
      174 -> 130
      175 -> 74
      176 -> 230
      177 -> 139
      178 -> 171
      179 -> 77
      180 -> 224
      181 -> 227
      182 -> 240
      183 -> 100
      184 -> 105
      185 -> 117
      186 -> 151
      187 -> 75
      188 -> 246
      189 -> 174
      190 -> 140
      191 -> 12
      192 -> 142
      193 -> 213
      194 -> 148
      195 -> 205
      196 -> 52
      197 -> 114
      198 -> 164
      199 -> 53
      200 -> 154
      201 -> 156
      202 -> 120
      203 -> 38
      204 -> 25
      205 -> 24
      206 -> 138
      207 -> 70
      208 -> 191
      209 -> 180
      210 -> 18
      211 -> 152
      212 -> 244
      213 -> 37
      214 -> 64
      215 -> 48
      216 -> 62
      217 -> 99
      218 -> 212
      219 -> 219
      220 -> 226
      221 -> 14
      222 -> 251
      223 -> 165
      224 -> 80
      225 -> 125
      226 -> 57
      227 -> 107
      228 -> 176
      229 -> 178
      230 -> 150
      231 -> 81
      232 -> 20
      233 -> 222
      234 -> 179
      235 -> 182
      236 -> 108
      237 -> 202
      238 -> 228
      239 -> 195
      240 -> 110
      241 -> 197
      242 -> 44
      243 -> 252
      244 -> 116
      245 -> 13
      246 -> 36
      247 -> 11
      248 -> 23
      249 -> 218
      250 -> 10
      251 -> 190
      252 -> 78
      253 -> 124
      254 -> 0
      else -> 35
    }
  }
}
