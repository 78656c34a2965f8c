/*
 * Turns connection-state updates for a guest session into either a status handed back through l or
 * a user-facing dialog. A V state is mapped by toStatus to a q status and passed to l. A q state
 * is passed as an exit code and message to the suspend R, which switches to the event dispatch
 * thread, where showConnectionDialog picks a notification for each RA value. Every literal text
 * and message key in the class comes from decrypt, which reads a nine-entry table that the
 * companion builds once at class load and caches each decoded result.
 */
package com.intellij.cwm.frontend.R

import com.intellij.cwm.frontend.notifications.GuestNotifications
import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.ui.Messages
import com.intellij.util.application
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.rd.platform.codeWithMe.R.R.q
import com.jetbrains.rd.platform.codeWithMe.l.H
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.R.RA
import com.jetbrains.thinclient.R.n.W
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The scope goes straight to W; sessionLabel is built when the handler is constructed, so a
 * current client session must already exist by then.
 */
class GuestConnectionHandler(scope: CoroutineScope) : W(scope) {

  /**
   * The label is a decoded prefix followed by the clientId of the session current at construction,
   * and it is computed only once.
   */
  private val sessionLabel = decrypt(-937150500 + -(-26861).toChar().code, -937150500 - 19140, 122723458343002L.toInt()) +
                             ClientSessionsUtil.getCurrentSession(application).clientId.value

  /**
   * Returns the label fixed at construction, even if the current session changes later.
   */
  override fun R(): String = sessionLabel

  /**
   * A V state is mapped to a status and given to l, and a q state is sent to the exit-code
   * overload; any other state type matches no branch and does nothing.
   */
  override suspend fun R(state: com.jetbrains.rd.platform.codeWithMe.R.R.W) {
    when (state) {
      is com.jetbrains.rd.platform.codeWithMe.R.R.V -> {
        l(state.toStatus())
      }
      is q -> {
        R(state.R(), state.R())
      }
    }
  }

  override suspend fun R(exitCode: Int, message: String?) {
    // Dialogs must run on the EDT; ModalityState.any() lets this block run while a modal dialog is
    // open instead of waiting for it to close.
    withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      // R(exitCode) maps the number to an RA value; no onClose is passed, so each
      // onClose?.invoke() in the dialog code does nothing on this path.
      showConnectionDialog(R(exitCode), message)
    }
  }

  /**
   * Only three H values are mapped, each to an RA code and a message from V.o(...).R(); for
   * example, UserDeclined gives RA.CONNECTION_DECLINED. Any other value throws
   * IllegalStateException with a decoded prefix and the value.
   */
  private fun com.jetbrains.rd.platform.codeWithMe.R.R.V.toStatus(): q {
    val seed = 114575140354044L.toInt()
    val (browserExitStatus, errorMessage) = when (R()) {
      H.UserDeclined -> RA.CONNECTION_DECLINED to com.jetbrains.thinclient.R.V.o(H.UserDeclined).R()
      H.GuestLimitReached -> RA.GUEST_LIMIT_REACHED to com.jetbrains.thinclient.R.V.o(H.GuestLimitReached).R()
      H.OtherControllerLaunched -> RA.OTHER_CONTROLLER_LAUNCHED to com.jetbrains.thinclient.R.V.o(H.OtherControllerLaunched).R()

      else -> error(decrypt(-1702206090 - 11792, 1702206090 + 24416, seed) + R())
    }

    return q(browserExitStatus.R(), errorMessage)
  }

  /**
   * Must be called on the EDT. CANCELED and INTERNAL_FAILURE show nothing and skip onClose, the
   * two connect failures only call onClose, and any code not listed throws.
   */
  private fun showConnectionDialog(
    connectionCode: RA,
    message: String?,
    onClose: (() -> Unit)? = null,
  ) {
    // The seed is mixed into every decrypt id below to choose a table slot, so changing it moves
    // every lookup in this method.
    val seed = 26218776769930L.toInt()
    ThreadingAssertions.assertEventDispatchThread()
    when (connectionCode) {
      RA.CANCELED -> {}
      RA.INTERNAL_FAILURE -> {}
      RA.FAILED_CONNECT_WEBSOCKET -> onClose?.invoke()
      RA.FAILED_CONNECT_PROTOCOL_CHANNELS -> onClose?.invoke()

      RA.GUEST_LIMIT_REACHED -> {
        GuestNotifications.showGuestLimitReachedDialog(onClose = onClose)
      }
      RA.URL_INCOMPATIBLE -> {
        // Both texts are bundle keys resolved through PlatformFrontendSplitBundle, and onClose
        // runs only after the dialog call returns.
        Messages.showErrorDialog(
          PlatformFrontendSplitBundle.message(decrypt(-1998555360 - 517, -1998555360 - 19154, seed)),
          PlatformFrontendSplitBundle.message(decrypt(-1998555360 - 516, 1998555360 + 12471, seed))
        )
        onClose?.invoke()
      }
      RA.NO_RETRIES_LEFT -> {
        GuestNotifications.showNoRetriesLeftDialog(onClose = onClose)
      }
      RA.SESSION_NOT_FOUND -> {
        // This dialog needs a message; a null one throws IllegalArgumentException with a decoded
        // text.
        GuestNotifications.showSessionNotFoundDialog(requireNotNull(message) { decrypt(-1998555360 - 515, 1998555360 + 6683, seed) }, onClose)
      }
      // Both codes share one dialog, and message may be null here.
      RA.CWM_CONNECTION_DECLINED, RA.OTHER_CONTROLLER_LAUNCHED -> {
        GuestNotifications.showCwmConnectionDeclinedDialog(message, onClose = onClose)
      }
      RA.FREE_SESSION_ENDED -> {
        GuestNotifications.showFreeSessionEndedDialog(onClose = onClose)
      }
      RA.KICKED_BY_HOST -> {
        GuestNotifications.showKickedByHostDialog(onClose = onClose)
      }
      RA.SESSION_ENDED_BY_HOST -> {
        GuestNotifications.showSessionEndedByHostDialog(message, onClose = onClose)
      }
      RA.CWM_HOST_EXITING -> {
        GuestNotifications.showCwmHostExitingDialog(message, onClose = onClose)
      }
      RA.CWM_ERROR, RA.OTHER_ERROR -> {
        // A null message falls back to a text from CodeWithMeCommonBundle.
        GuestNotifications.showCwmErrorDialog(message ?: CodeWithMeCommonBundle.message(decrypt(-1998555360 - 514, 1998555360 + 8271, seed)), onClose = onClose)
      }
      else -> error(R() + decrypt(-1998555360 - 513, -1998555360 - 910, seed) + connectionCode)
    }
  }

  /**
   * encryptedStrings holds nine masked entries filled at class load, and decodedStrings caches the
   * decoded form in the same slots.
   */
  private companion object {
    private val encryptedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    /**
     * Two blobs are read in turn: the first with key 78 and a first chunk of 2 chars, the second
     * with key 29 and a first chunk of 30. After each chunk, the next char gives the length of the
     * following chunk.
     */
    init {
      // Two blobs of length-prefixed chunks; every chunk is unmasked with the blob's key.
      val table = arrayOfNulls<String>(9)
      var count = 0
      var blob = ""
      var blobLength = "".length
      var chunkLength = 2
      var position = -1
      var key = 78
      var inSecondBlob = false
      while (true) {
        // The increment skips the length char, so the first chunk starts at 0 and later chunks
        // start just past their length char.
        position++
        val chars = blob.substring(position, position + chunkLength).toCharArray()
        var index = 0
        do {
          // The mask cycles through seven values by index; at index 0 with key 78, each char is
          // XORed with 78 xor 6 = 72.
          val mask = when (index % 7) { 0 -> 6; 1 -> 6; 2 -> 19; 3 -> 91; 4 -> 121; 5 -> 33; else -> 98 }
          chars[index] = (chars[index].code xor (key xor mask)).toChar()
          index++
        } while (index < chars.size)
        // The table has nine slots, so the two blobs together can hold at most nine chunks.
        table[count++] = String(chars).intern()
        position += chunkLength
        if (position < blobLength) {
          chunkLength = blob[position].code
          continue
        }
        // The loop stops when the second blob runs out; otherwise it resets state for the second
        // blob.
        if (inSecondBlob) break
        inSecondBlob = true
        blob = ""
        blobLength = "".length
        chunkLength = 30
        position = -1
        key = 29
      }
      encryptedStrings = table
      decodedStrings = arrayOfNulls(9)
    }

    // Decodes the string selected by id and seed once and caches it.
    private fun decrypt(id: Int, salt: Int, seed: Int): String {
      // The slot is the low 16 bits of id xor seed xor 0x4092, and it must land in 0..8 or the
      // array access throws.
      val slot = (id xor seed xor 0x4092) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The low byte of the first char picks a shift from a fixed byte permutation; 255 falls to
        // the else value 24.
        val shift = when (chars[0].code and 0xff) {
          0 -> 132; 1 -> 126; 2 -> 116; 3 -> 61; 4 -> 201; 5 -> 152; 6 -> 100; 7 -> 236
          8 -> 133; 9 -> 191; 10 -> 108; 11 -> 71; 12 -> 76; 13 -> 84; 14 -> 189; 15 -> 32
          16 -> 178; 17 -> 197; 18 -> 51; 19 -> 120; 20 -> 175; 21 -> 181; 22 -> 115; 23 -> 114
          24 -> 110; 25 -> 23; 26 -> 20; 27 -> 36; 28 -> 246; 29 -> 57; 30 -> 207; 31 -> 22
          32 -> 161; 33 -> 228; 34 -> 154; 35 -> 171; 36 -> 117; 37 -> 34; 38 -> 101; 39 -> 90
          40 -> 219; 41 -> 2; 42 -> 248; 43 -> 33; 44 -> 211; 45 -> 216; 46 -> 77; 47 -> 231
          48 -> 99; 49 -> 81; 50 -> 182; 51 -> 215; 52 -> 153; 53 -> 91; 54 -> 64; 55 -> 156
          56 -> 149; 57 -> 25; 58 -> 238; 59 -> 242; 60 -> 8; 61 -> 227; 62 -> 14; 63 -> 165
          64 -> 31; 65 -> 45; 66 -> 109; 67 -> 174; 68 -> 67; 69 -> 235; 70 -> 159; 71 -> 218
          72 -> 118; 73 -> 239; 74 -> 188; 75 -> 244; 76 -> 86; 77 -> 234; 78 -> 44; 79 -> 195
          80 -> 111; 81 -> 87; 82 -> 60; 83 -> 232; 84 -> 66; 85 -> 40; 86 -> 48; 87 -> 255
          88 -> 5; 89 -> 202; 90 -> 176; 91 -> 130; 92 -> 4; 93 -> 88; 94 -> 29; 95 -> 180
          96 -> 11; 97 -> 214; 98 -> 247; 99 -> 82; 100 -> 92; 101 -> 186; 102 -> 147; 103 -> 206
          104 -> 12; 105 -> 55; 106 -> 102; 107 -> 148; 108 -> 3; 109 -> 217; 110 -> 79; 111 -> 222
          112 -> 210; 113 -> 251; 114 -> 193; 115 -> 54; 116 -> 224; 117 -> 42; 118 -> 134; 119 -> 104
          120 -> 18; 121 -> 199; 122 -> 190; 123 -> 142; 124 -> 47; 125 -> 150; 126 -> 162; 127 -> 169
          128 -> 94; 129 -> 209; 130 -> 58; 131 -> 229; 132 -> 168; 133 -> 52; 134 -> 205; 135 -> 56
          136 -> 170; 137 -> 10; 138 -> 113; 139 -> 9; 140 -> 125; 141 -> 252; 142 -> 151; 143 -> 200
          144 -> 21; 145 -> 80; 146 -> 15; 147 -> 19; 148 -> 167; 149 -> 16; 150 -> 107; 151 -> 198
          152 -> 136; 153 -> 41; 154 -> 96; 155 -> 43; 156 -> 119; 157 -> 26; 158 -> 221; 159 -> 137
          160 -> 237; 161 -> 163; 162 -> 143; 163 -> 155; 164 -> 240; 165 -> 128; 166 -> 123; 167 -> 27
          168 -> 139; 169 -> 243; 170 -> 105; 171 -> 85; 172 -> 39; 173 -> 122; 174 -> 158; 175 -> 68
          176 -> 0; 177 -> 46; 178 -> 183; 179 -> 208; 180 -> 98; 181 -> 253; 182 -> 135; 183 -> 112
          184 -> 13; 185 -> 177; 186 -> 241; 187 -> 230; 188 -> 220; 189 -> 144; 190 -> 50; 191 -> 145
          192 -> 160; 193 -> 75; 194 -> 166; 195 -> 173; 196 -> 213; 197 -> 1; 198 -> 38; 199 -> 78
          200 -> 69; 201 -> 225; 202 -> 121; 203 -> 204; 204 -> 212; 205 -> 245; 206 -> 35; 207 -> 72
          208 -> 70; 209 -> 223; 210 -> 141; 211 -> 146; 212 -> 103; 213 -> 95; 214 -> 17; 215 -> 249
          216 -> 74; 217 -> 138; 218 -> 73; 219 -> 196; 220 -> 106; 221 -> 83; 222 -> 192; 223 -> 131
          224 -> 233; 225 -> 65; 226 -> 203; 227 -> 194; 228 -> 28; 229 -> 49; 230 -> 157; 231 -> 250
          232 -> 63; 233 -> 62; 234 -> 30; 235 -> 129; 236 -> 187; 237 -> 93; 238 -> 89; 239 -> 124
          240 -> 97; 241 -> 185; 242 -> 179; 243 -> 254; 244 -> 53; 245 -> 226; 246 -> 59; 247 -> 172
          248 -> 37; 249 -> 184; 250 -> 7; 251 -> 127; 252 -> 140; 253 -> 6; 254 -> 164
          else -> 24
        }
        // The even key comes from the low byte of salt xor seed, and the odd key from its second
        // byte, each minus shift and wrapped into 0..255; for example, 10 minus 20 gives -10,
        // which becomes 246.
        val mixed = salt xor seed
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) oddKey += 256
        // Even and odd positions use separate keys, so each key's stream depends only on the chars
        // at its own parity.
        for (index in chars.indices) {
          if (index % 2 == 0) {
            chars[index] = (chars[index].code xor evenKey).toChar()
            // The key is rotated right by 3 within 8 bits, then XORed with the just-decoded char;
            // for example, key 1 rotates to 32. Each char therefore depends on all earlier chars
            // of its parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[index].code) and 0xff
          }
          else {
            chars[index] = (chars[index].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[index].code) and 0xff
          }
        }
        // Once cached, a slot is returned for any later salt, so the first salt used for that slot
        // decides its text.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
