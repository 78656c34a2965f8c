/*
 * Turns guest connection state changes into user-facing dialogs and, where a dialog offers an exit
 * action, a follow-up call to handleConnection with the same exit code. A declined state is first
 * rewritten into a terminated state carrying a matching connection code and message. A terminated
 * state switches to the EDT, maps its exit code to a ConnectionCode and picks one dialog per code.
 * Text literals are held as encoded strings in a companion table that is filled once at class
 * initialization; decryptString decodes each one on first use and caches it by slot.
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
import com.intellij.util.getApplication
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.connection.ConnectionCode
import com.jetbrains.thinclient.connection.decline.DeclineReasonMessage
import com.jetbrains.thinclient.connection.handler.BaseConnectionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Suppress("DuplicatedCode")
internal class GuestConnectionHandler(
  scope: CoroutineScope,
) : BaseConnectionHandler(scope) {
  /**
   * Computed once per handler from a decoded literal and the client id of the application's
   * current session; it prefixes the error raised for an unhandled connection code.
   */
  override val clientIdPrefix: String = decryptString(1626248489, 1626270694, -1626249510) +
    ClientSessionsUtil.getCurrentSession(getApplication()).clientId.value + ""

  /**
   * Only Declined and Terminated states produce any effect. Declined is converted and passed to
   * the inherited handleConnectionState rather than shown directly, and every other state kind is
   * ignored.
   */
  override suspend fun onConnectionState(state: ConnectionStateKind) {
    when (state) {
      is ConnectionStateKind.Declined -> handleConnectionState(toTerminatedState(state))
      is ConnectionStateKind.Terminated -> showExitDialog(state.exitCode, state.message)
      else -> {}
    }
  }

  override suspend fun showExitDialog(exitCode: Int, message: String?) {
    // Dialogs must run on the EDT; ModalityState.any() lets this block run even while another
    // modal dialog is open.
    withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      // The lambda becomes the dialogs' exit callback, so handleConnection is reached only through
      // branches that invoke or pass onClose.
      showConnectionDialog(getConnectionCode(exitCode), message) { handleConnection(exitCode) }
    }
  }

  private fun showConnectionDialog(connectionCode: ConnectionCode, message: String?, onClose: (() -> Unit)? = null) {
    // Throws when called off the EDT; showExitDialog ensures the right thread before calling in.
    ThreadingAssertions.assertEventDispatchThread()
    when (connectionCode) {
      // These codes show nothing and never invoke onClose.
      ConnectionCode.OTHER_CONTROLLER_JOINED,
      ConnectionCode.OTHER_CONTROLLER_LAUNCHED,
        -> {}

      // Exit codes skip the dialog and run onClose at once.
      ConnectionCode.APP_EXIT,
      ConnectionCode.REMOTE_APP_EXIT,
      -> onClose?.invoke()

      ConnectionCode.GUEST_LIMIT_REACHED -> GuestNotifications.showGuestLimitReachedDialog(exitCallback = onClose)

      // Title and text both come from bundle keys; this branch does not pass onClose.
      ConnectionCode.LICENSE_EXPIRED -> Messages.showErrorDialog(
        PlatformFrontendSplitBundle.message(decryptString(-460136332, -460153009, 460133253)),
        PlatformFrontendSplitBundle.message(decryptString(-460136333, -460139389, 460133253)))

      ConnectionCode.NO_RETRIES_LEFT -> GuestNotifications.showNoRetriesLeftDialog(exitCallback = onClose)

      // A null message throws IllegalArgumentException here instead of showing an empty dialog.
      ConnectionCode.SESSION_NOT_FOUND -> GuestNotifications.showSessionNotFoundDialog(
        error = requireNotNull(message) { decryptString(-460136334, 460129904, 460133253) }, exitCallback = onClose)

      ConnectionCode.CONNECTION_DECLINED -> GuestNotifications.showCwmConnectionDeclinedDialog(error = message, exitCallback = onClose)

      ConnectionCode.INVITATION_EXPIRED -> GuestNotifications.showFreeSessionEndedDialog(exitCallback = onClose)

      ConnectionCode.HOST_KICKED -> GuestNotifications.showKickedByHostDialog(exitCallback = onClose)

      ConnectionCode.HOST_EXIT -> GuestNotifications.showSessionEndedByHostDialog(error = message, exitCallback = onClose)

      ConnectionCode.CONNECTION_LOST -> GuestNotifications.showCwmHostExitingDialog(error = message, exitCallback = onClose)

      // A missing message falls back to a bundle text; any code not listed in this when throws
      // IllegalStateException naming the code with the clientIdPrefix in front.
      ConnectionCode.TERMINATED,
      ConnectionCode.UNKNOWN,
      -> GuestNotifications.showCwmErrorDialog(
        error = message ?: CodeWithMeCommonBundle.message(decryptString(-460136335, 460132958, 460133253)), exitCallback = onClose)

      else -> error("$clientIdPrefix${decryptString(-460136336, -460160750, 460133253)}$connectionCode")
    }
  }

  // Maps a declined connection to the terminated state carrying the matching connection code and message.
  private fun toTerminatedState(declined: ConnectionStateKind.Declined): ConnectionStateKind.Terminated {
    // Only four decline reasons are mapped, each to its own code and the text of a
    // DeclineReasonMessage built from that reason; any other reason throws IllegalStateException.
    val (connectionCode, exitMessage) = when (val reason = declined.reason) {
      ConnectionDeclineReason.GuestLimitReached -> ConnectionCode.GUEST_LIMIT_REACHED to DeclineReasonMessage(ConnectionDeclineReason.GuestLimitReached).text()
      ConnectionDeclineReason.UserDeclined -> ConnectionCode.CONNECTION_DECLINED to DeclineReasonMessage(ConnectionDeclineReason.UserDeclined).text()
      ConnectionDeclineReason.OtherControllerLaunched -> ConnectionCode.OTHER_CONTROLLER_LAUNCHED to DeclineReasonMessage(ConnectionDeclineReason.OtherControllerLaunched).text()
      ConnectionDeclineReason.HostExit -> ConnectionCode.HOST_EXIT to DeclineReasonMessage(ConnectionDeclineReason.HostExit).text()
      else -> error(decryptString(1662170463, 1662168955, -1662171483) + reason)
    }

    // The code is stored as an exit code so the result has the same shape as a real Terminated
    // state.
    return ConnectionStateKind.Terminated(exitCode = connectionCode.toExitCode(), message = exitMessage)
  }

  companion object {
    /**
     * Filled by unpackStrings during class initialization; a slot holds null until written, and
     * more than nine chunks would overflow the array.
     */
    private val encryptedStrings: Array<String?> = arrayOfNulls(9)
    /**
     * Cache of decoded results, indexed by the same slots as encryptedStrings.
     */
    private val decryptedStrings: Array<String?> = arrayOfNulls(9)

    init {
      // The second call starts at the slot count returned by the first, so the two blobs fill
      // consecutive slots without overwriting.
      val count = unpackStrings("", 2, 122, 0)
      unpackStrings("", 30, 100, count)
    }

    // Splits a packed blob into length-prefixed chunks and unmasks each of them into the string table.
    private fun unpackStrings(blob: String, firstLength: Int, blobKey: Int, start: Int): Int {
      // count is the next free slot, position the read offset in the blob, and length the size of
      // the chunk being read.
      var count = start
      var position = 0
      var length = firstLength
      while (true) {
        val chars = blob.substring(position, position + length).toCharArray()
        for (i in chars.indices) {
          // Each char is XORed with blobKey combined with a mask chosen by its index within the
          // chunk, so the mask sequence restarts at every chunk.
          chars[i] = (chars[i].code xor (blobKey xor charMask(i))).toChar()
        }
        // Interning lets equal chunks share one String instance.
        encryptedStrings[count++] = String(chars).intern()
        position += length
        // Returns the next free slot once the blob is used up; otherwise the char after the chunk
        // gives the length of the next chunk.
        if (position >= blob.length) return count
        length = blob[position].code
        position++
      }
    }

    /**
     * The mask repeats with period seven: index 7 gets the same mask as index 0, and index 9 the
     * same as index 2.
     */
    private fun charMask(index: Int): Int = when (index % 7) {
      0 -> 124
      1 -> 12
      2 -> 35
      3 -> 27
      4 -> 55
      5 -> 25
      else -> 1
    }

    // Decodes a string of the table lazily and caches the result.
    private fun decryptString(id: Int, seed: Int, key: Int): String {
      // Only the low 16 bits choose the slot, so different id and key pairs can reach the same
      // slot.
      val slot = (id xor key xor 0xfffff3f2.toInt()) and 0xffff
      // A cached slot returns without decoding again.
      decryptedStrings[slot]?.let { return it }
      // Throws NullPointerException if the slot was never filled during initialization.
      val chars = encryptedStrings[slot]!!.toCharArray()
      // The shift comes from the still-encoded first char, read before the loop changes it.
      val shift = substitution(chars[0].code and 0xff)
      // The low byte of seed xor key starts the even-index key and the next byte starts the
      // odd-index key.
      val mixed = seed xor key
      // Subtracting the shift wraps into 0..255; for example a low byte of 10 and a shift of 200
      // give -190, which becomes 66.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // The key is rotated right by three bits within one byte, so 0x01 becomes 0x20, then
          // mixed with the just-decoded char; every later even char therefore depends on the
          // earlier ones, and the chars must be processed in order.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          // Odd indices use their own rolling key, updated the same way, which keeps the two
          // streams independent.
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      val decrypted = String(chars).intern()
      // Stored before returning so later calls for this slot take the cached branch.
      decryptedStrings[slot] = decrypted
      return decrypted
    }

    /**
     * Maps a byte to another byte; the input is masked to 0..255, so only 255 reaches the else
     * branch.
     */
    private fun substitution(value: Int): Int = when (value) {
      0 -> 192
      1 -> 65
      2 -> 189
      3 -> 5
      4 -> 139
      5 -> 226
      6 -> 148
      7 -> 210
      8 -> 243
      9 -> 14
      10 -> 146
      11 -> 175
      12 -> 193
      13 -> 197
      14 -> 13
      15 -> 173
      16 -> 125
      17 -> 241
      18 -> 208
      19 -> 91
      20 -> 0
      21 -> 40
      22 -> 87
      23 -> 137
      24 -> 123
      25 -> 73
      26 -> 198
      27 -> 45
      28 -> 185
      29 -> 57
      30 -> 79
      31 -> 107
      32 -> 217
      33 -> 105
      34 -> 43
      35 -> 140
      36 -> 202
      37 -> 119
      38 -> 84
      39 -> 134
      40 -> 108
      41 -> 38
      42 -> 133
      43 -> 62
      44 -> 183
      45 -> 94
      46 -> 237
      47 -> 44
      48 -> 201
      49 -> 136
      50 -> 122
      51 -> 188
      52 -> 46
      53 -> 98
      54 -> 124
      55 -> 165
      56 -> 222
      57 -> 129
      58 -> 168
      59 -> 101
      60 -> 28
      61 -> 22
      62 -> 252
      63 -> 89
      64 -> 102
      65 -> 80
      66 -> 75
      67 -> 181
      68 -> 120
      69 -> 32
      70 -> 110
      71 -> 66
      72 -> 113
      73 -> 195
      74 -> 213
      75 -> 63
      76 -> 128
      77 -> 215
      78 -> 224
      79 -> 158
      80 -> 49
      81 -> 154
      82 -> 251
      83 -> 166
      84 -> 169
      85 -> 36
      86 -> 52
      87 -> 35
      88 -> 93
      89 -> 141
      90 -> 236
      91 -> 142
      92 -> 203
      93 -> 106
      94 -> 131
      95 -> 218
      96 -> 186
      97 -> 219
      98 -> 3
      99 -> 196
      100 -> 130
      101 -> 247
      102 -> 117
      103 -> 159
      104 -> 67
      105 -> 42
      106 -> 191
      107 -> 160
      108 -> 162
      109 -> 232
      110 -> 250
      111 -> 15
      112 -> 95
      113 -> 223
      114 -> 12
      115 -> 83
      116 -> 111
      117 -> 29
      118 -> 179
      119 -> 27
      120 -> 88
      121 -> 145
      122 -> 59
      123 -> 143
      124 -> 4
      125 -> 17
      126 -> 90
      127 -> 216
      128 -> 231
      129 -> 20
      130 -> 60
      131 -> 21
      132 -> 31
      133 -> 167
      134 -> 10
      135 -> 204
      136 -> 24
      137 -> 37
      138 -> 25
      139 -> 97
      140 -> 50
      141 -> 199
      142 -> 81
      143 -> 178
      144 -> 112
      145 -> 127
      146 -> 76
      147 -> 26
      148 -> 58
      149 -> 86
      150 -> 246
      151 -> 153
      152 -> 187
      153 -> 6
      154 -> 30
      155 -> 114
      156 -> 116
      157 -> 56
      158 -> 255
      159 -> 104
      160 -> 174
      161 -> 253
      162 -> 248
      163 -> 64
      164 -> 19
      165 -> 164
      166 -> 126
      167 -> 200
      168 -> 51
      169 -> 205
      170 -> 177
      171 -> 115
      172 -> 190
      173 -> 221
      174 -> 118
      175 -> 33
      176 -> 18
      177 -> 74
      178 -> 235
      179 -> 230
      180 -> 170
      181 -> 228
      182 -> 77
      183 -> 194
      184 -> 92
      185 -> 242
      186 -> 214
      187 -> 55
      188 -> 54
      189 -> 234
      190 -> 2
      191 -> 172
      192 -> 156
      193 -> 61
      194 -> 229
      195 -> 1
      196 -> 16
      197 -> 211
      198 -> 82
      199 -> 207
      200 -> 7
      201 -> 147
      202 -> 99
      203 -> 225
      204 -> 206
      205 -> 41
      206 -> 157
      207 -> 163
      208 -> 233
      209 -> 149
      210 -> 244
      211 -> 138
      212 -> 249
      213 -> 152
      214 -> 180
      215 -> 132
      216 -> 254
      217 -> 121
      218 -> 227
      219 -> 78
      220 -> 245
      221 -> 212
      222 -> 109
      223 -> 240
      224 -> 220
      225 -> 238
      226 -> 161
      227 -> 151
      228 -> 8
      229 -> 103
      230 -> 96
      231 -> 23
      232 -> 70
      233 -> 135
      234 -> 171
      235 -> 239
      236 -> 72
      237 -> 71
      238 -> 9
      239 -> 100
      240 -> 34
      241 -> 182
      242 -> 85
      243 -> 155
      244 -> 144
      245 -> 184
      246 -> 68
      247 -> 48
      248 -> 209
      249 -> 150
      250 -> 176
      251 -> 39
      252 -> 53
      253 -> 11
      254 -> 47
      else -> 69
    }
  }
}
