/*
 * Turns guest-side connection state changes into dialogs and exit handling. handleConnectionState
 * is the entry point: a Declined state is rebuilt as a Terminated state carrying a connection code
 * and reason text, then handed to the base class's applyConnectionState. A Terminated state goes
 * to handleExitCode, which moves to the EDT and shows the dialog for its code, with
 * onExit(exitCode) as the close callback. Message keys and error prefixes come from decrypt, which
 * decodes a companion table slot on first use and caches it.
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
import com.jetbrains.rd.platform.codeWithMe.connection.ConnectionDeclineReason
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.connection.ConnectionCode
import com.jetbrains.thinclient.connection.decline.DeclineReasonMessage
import com.jetbrains.thinclient.connection.state.ConnectionStateHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Handles connection state changes on the guest side.
 * 
 * Listens for connection state changes and shows appropriate error dialogs
 * for various connection failure scenarios.
 */
class GuestConnectionHandler(scope: CoroutineScope) : ConnectionStateHandler(scope) {

    /**
     * Label of the current client session, used in error messages.
     */
    val clientLabel: String =
        decrypt(375996904, 375989791, 82780823658477L.toInt()) + ClientSessionsUtil.getCurrentSession(application).clientId.value + ""

    /**
     * Must run on the EDT, which is asserted. INITIATED and TERMINATED show nothing and never call
     * onClose. Every other listed code calls onClose, either directly or by passing it to the
     * dialog it opens. Any code not listed throws IllegalStateException, with clientLabel at the
     * front of the text.
     */
    private fun showConnectionDialog(
        connectionCode: ConnectionCode,
        message: String?,
        onClose: (() -> Unit)? = null,
    ) {
        // Shared by every decrypt call in this method; it feeds both the slot index and the
        // decoding keys, so changing it changes which text each call resolves.
        val key = 3460893753249L.toInt()
        ThreadingAssertions.assertEventDispatchThread()
        when (connectionCode) {
            ConnectionCode.INITIATED -> {}
            ConnectionCode.TERMINATED -> {}
            // No dialog is shown for these codes, but onClose still runs at once so the exit
            // callback is not lost.
            ConnectionCode.AUTHORIZATION_ERROR, ConnectionCode.EMPTY_VERIFICATION_CODE -> onClose?.invoke()
            ConnectionCode.GUEST_LIMIT_REACHED -> GuestNotifications.showGuestLimitReachedDialog(onClose = onClose)
            ConnectionCode.CONNECTION_REFUSED -> {
                // onClose runs only after showErrorDialog returns.
                Messages.showErrorDialog(PlatformFrontendSplitBundle.message(decrypt(849895846, -849874969, key)), PlatformFrontendSplitBundle.message(decrypt(849895841, -849878647, key)))
                onClose?.invoke()
            }
            ConnectionCode.NO_RETRIES_LEFT -> GuestNotifications.showNoRetriesLeftDialog(onClose = onClose)
            // requireNotNull throws IllegalArgumentException when message is null, so this code
            // must always arrive with a message.
            ConnectionCode.SESSION_NOT_FOUND -> GuestNotifications.showSessionNotFoundDialog(requireNotNull(message), onClose)
            ConnectionCode.CONNECTION_DECLINED -> GuestNotifications.showCwmConnectionDeclinedDialog(message, onClose = onClose)
            ConnectionCode.FREE_SESSION_ENDED -> GuestNotifications.showFreeSessionEndedDialog(onClose = onClose)
            ConnectionCode.OTHER_CONTROLLER_LAUNCHED -> GuestNotifications.showKickedByHostDialog(onClose = onClose)
            ConnectionCode.SESSION_ENDED_BY_HOST -> GuestNotifications.showSessionEndedByHostDialog(message, onClose = onClose)
            ConnectionCode.HOST_EXITING -> GuestNotifications.showCwmHostExitingDialog(message, onClose = onClose)
            // A null message falls back to a default text from CodeWithMeCommonBundle.
            ConnectionCode.JOIN_CODE_LIMIT_REACHED, ConnectionCode.UNEXPECTED_DISCONNECT -> GuestNotifications.showCwmErrorDialog(message ?: CodeWithMeCommonBundle.message(decrypt(849895843, 849895996, key)), onClose = onClose)
            else -> error(clientLabel + decrypt(849895842, -849897590, key) + connectionCode)
        }
    }

    /**
     * Only Declined and Terminated are acted on; other state kinds fall through with no effect. A
     * Declined state shows no dialog here; it is converted and passed to applyConnectionState.
     */
    override suspend fun handleConnectionState(state: ConnectionStateKind): Unit {
        if (state is ConnectionStateKind.Declined) {
            val terminated = declinedToTerminated(state)
            applyConnectionState(terminated)
        } else if (state is ConnectionStateKind.Terminated) {
            handleExitCode(state.exitCode, state.message)
        }
    }

    /**
     * ModalityState.any() lets the block run on the EDT even while another modal dialog is open.
     * onExit(exitCode) becomes the close callback, so it runs when the dialog closes, or
     * immediately for codes that show no dialog.
     */
    suspend fun handleExitCode(exitCode: Int, message: String?): Unit {
        withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
            showConnectionDialog(connectionCodeOf(exitCode), message) { onExit(exitCode) }
        }
    }

    /**
     * Exactly three decline reasons are mapped. Any other reason throws IllegalStateException,
     * with the reason appended to a decoded prefix.
     */
    private fun declinedToTerminated(declined: ConnectionStateKind.Declined): ConnectionStateKind.Terminated {
        val (connectionCode, message) = when (declined.reason) {
            ConnectionDeclineReason.UserDeclined -> ConnectionCode.CONNECTION_DECLINED to DeclineReasonMessage(ConnectionDeclineReason.UserDeclined).text()
            ConnectionDeclineReason.GuestLimitReached -> ConnectionCode.GUEST_LIMIT_REACHED to DeclineReasonMessage(ConnectionDeclineReason.GuestLimitReached).text()
            ConnectionDeclineReason.OtherControllerLaunched -> ConnectionCode.OTHER_CONTROLLER_LAUNCHED to DeclineReasonMessage(ConnectionDeclineReason.OtherControllerLaunched).text()
            else -> error(decrypt(1416623130, 1416606059, 25729732454934L.toInt()) + declined.reason)
        }

        // Example: UserDeclined yields Terminated(exitCode = CONNECTION_DECLINED.toExitCode(),
        // message = DeclineReasonMessage(UserDeclined).text()).
        return ConnectionStateKind.Terminated(exitCode = connectionCode.toExitCode(), message = message)
    }

    private companion object {
        /**
         * Built once when the companion is initialised. It holds 9 entries, so every slot that
         * decrypt computes must fall in 0..8.
         */
        private val encodedStrings: Array<String?> = unpackStrings()
        /**
         * Filled lazily by decrypt; a null entry means that slot has not been decoded yet.
         */
        private val decodedStrings: Array<String?> = arrayOfNulls(9)

        /**
         * Builds the table of encoded string constants from the packed blobs.
         */
        private fun unpackStrings(): Array<String?> {
            // Reads length-prefixed segments. The first segment length is the preset size; after
            // each segment, the character at the current position gives the next length. When one
            // blob is used up, the loop switches to the second blob with its own first size and
            // key, and stops when that blob is used up too. Each segment becomes the next entry in
            // strings.
            val strings = arrayOfNulls<String>(9)
            var count = 0
            var blob = ""
            var length = blob.length
            var size = 2
            // Starting at -1 makes the first segment begin at 0. Later increments step past the
            // length character that ended the previous segment.
            var position = -1
            var key = 52
            var lastBlob = false
            while (true) {
                position++
                val chars = blob.substring(position, position + size).toCharArray()
                var index = 0
                do {
                    // Each character is XORed with key xor tableMask(index), and index restarts at
                    // 0 for each segment. Example: with key 52, index 0 uses 52 xor 22 = 34.
                    chars[index] = (chars[index].code xor (key xor tableMask(index))).toChar()
                    index++
                } while (index < chars.size)
                // count is never reset, so both blobs together must supply at most 9 segments.
                strings[count++] = String(chars).intern()
                position += size
                if (position < length) {
                    size = blob[position].code
                    continue
                }
                // lastBlob limits the loop to exactly two blobs.
                if (lastBlob) break
                blob = ""
                length = blob.length
                size = 30
                position = -1
                key = 96
                lastBlob = true
            }
            return strings
        }

        /**
         * The mask repeats every 7 characters; for example, index 9 uses 9 % 7 = 2, giving 52.
         */
        private fun tableMask(index: Int): Int = when (index % 7) {
            0 -> 22
            1 -> 86
            2 -> 52
            3 -> 34
            4 -> 19
            5 -> 21
            else -> 32
        }

        /**
         * Decodes a string constant from the encoded table and caches the result.
         */
        private fun decrypt(id: Int, seed: Int, key: Int): String {
            // Only the low 16 bits are kept. This means two ids that differ only above bit 15 map
            // to the same slot.
            val slot = (id xor key xor 0xffffde04L.toInt()) and 0xffff
            // A slot is decoded only on its first request. Later calls return the cache and ignore
            // their seed and key.
            if (decodedStrings[slot] == null) {
                val chars = encodedStrings[slot]!!.toCharArray()
                // The first character's low byte picks the shift that is subtracted from both
                // starting keys.
                val shift = shiftFor(chars[0].code and 0xff)
                val mixed = seed xor key
                // The low byte of seed xor key, minus the shift, wrapped into 0..255. Example: a
                // low byte of 10 with shift 54 gives 10 - 54 = -44, and adding 256 gives 212.
                var evenKey = (mixed and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                // The second byte of seed xor key, with the same subtraction and wrap.
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions use separate rolling keys. After each character, its key
                // is rotated right by 3 within 8 bits and XORed with the decoded character. Each
                // key therefore depends on the earlier decoded characters of the same parity, so
                // order matters. Example: 212 rotated right by 3 gives 154 before the XOR.
                for (index in chars.indices) {
                    if (index % 2 == 0) {
                        chars[index] = (chars[index].code xor evenKey).toChar()
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[index].code) and 0xff
                    } else {
                        chars[index] = (chars[index].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[index].code) and 0xff
                    }
                }
                // Stored after decoding, so later calls for this slot skip the loop.
                decodedStrings[slot] = String(chars).intern()
            }
            return decodedStrings[slot]!!
        }

        /**
         * Maps a byte value to a shift. The listed cases cover 0..254, and because the caller
         * masks with 0xff, only 255 reaches the else branch.
         */
        private fun shiftFor(value: Int): Int = when (value) {
            0 -> 142; 1 -> 83; 2 -> 54; 3 -> 184; 4 -> 235; 5 -> 16; 6 -> 173; 7 -> 127
            8 -> 208; 9 -> 148; 10 -> 245; 11 -> 34; 12 -> 81; 13 -> 197; 14 -> 3; 15 -> 183
            16 -> 29; 17 -> 62; 18 -> 141; 19 -> 76; 20 -> 95; 21 -> 56; 22 -> 8; 23 -> 124
            24 -> 209; 25 -> 221; 26 -> 43; 27 -> 157; 28 -> 108; 29 -> 193; 30 -> 205; 31 -> 41
            32 -> 23; 33 -> 50; 34 -> 19; 35 -> 231; 36 -> 97; 37 -> 118; 38 -> 152; 39 -> 18
            40 -> 217; 41 -> 102; 42 -> 68; 43 -> 42; 44 -> 212; 45 -> 98; 46 -> 219; 47 -> 89
            48 -> 254; 49 -> 160; 50 -> 187; 51 -> 71; 52 -> 1; 53 -> 180; 54 -> 185; 55 -> 101
            56 -> 186; 57 -> 37; 58 -> 225; 59 -> 200; 60 -> 25; 61 -> 218; 62 -> 138; 63 -> 146
            64 -> 59; 65 -> 109; 66 -> 233; 67 -> 136; 68 -> 2; 69 -> 241; 70 -> 195; 71 -> 128
            72 -> 129; 73 -> 207; 74 -> 67; 75 -> 104; 76 -> 191; 77 -> 22; 78 -> 17; 79 -> 202
            80 -> 51; 81 -> 154; 82 -> 92; 83 -> 10; 84 -> 74; 85 -> 166; 86 -> 249; 87 -> 123
            88 -> 253; 89 -> 215; 90 -> 60; 91 -> 143; 92 -> 232; 93 -> 238; 94 -> 15; 95 -> 96
            96 -> 220; 97 -> 149; 98 -> 115; 99 -> 201; 100 -> 36; 101 -> 250; 102 -> 204; 103 -> 163
            104 -> 240; 105 -> 252; 106 -> 167; 107 -> 94; 108 -> 175; 109 -> 70; 110 -> 103; 111 -> 100
            112 -> 117; 113 -> 47; 114 -> 147; 115 -> 213; 116 -> 131; 117 -> 130; 118 -> 140; 119 -> 150
            120 -> 72; 121 -> 30; 122 -> 214; 123 -> 237; 124 -> 6; 125 -> 246; 126 -> 84; 127 -> 181
            128 -> 210; 129 -> 28; 130 -> 45; 131 -> 11; 132 -> 243; 133 -> 0; 134 -> 87; 135 -> 174
            136 -> 73; 137 -> 91; 138 -> 33; 139 -> 177; 140 -> 171; 141 -> 78; 142 -> 49; 143 -> 234
            144 -> 82; 145 -> 111; 146 -> 172; 147 -> 229; 148 -> 216; 149 -> 248; 150 -> 57; 151 -> 145
            152 -> 105; 153 -> 227; 154 -> 228; 155 -> 162; 156 -> 46; 157 -> 106; 158 -> 44; 159 -> 222
            160 -> 182; 161 -> 119; 162 -> 133; 163 -> 155; 164 -> 179; 165 -> 80; 166 -> 31; 167 -> 194
            168 -> 236; 169 -> 247; 170 -> 239; 171 -> 20; 172 -> 65; 173 -> 188; 174 -> 26; 175 -> 13
            176 -> 85; 177 -> 79; 178 -> 151; 179 -> 169; 180 -> 196; 181 -> 27; 182 -> 116; 183 -> 164
            184 -> 12; 185 -> 112; 186 -> 40; 187 -> 132; 188 -> 64; 189 -> 99; 190 -> 93; 191 -> 75
            192 -> 121; 193 -> 77; 194 -> 144; 195 -> 55; 196 -> 159; 197 -> 190; 198 -> 137; 199 -> 38
            200 -> 21; 201 -> 125; 202 -> 90; 203 -> 189; 204 -> 35; 205 -> 199; 206 -> 203; 207 -> 7
            208 -> 32; 209 -> 69; 210 -> 63; 211 -> 198; 212 -> 14; 213 -> 206; 214 -> 134; 215 -> 165
            216 -> 211; 217 -> 114; 218 -> 161; 219 -> 158; 220 -> 120; 221 -> 135; 222 -> 251; 223 -> 39
            224 -> 4; 225 -> 242; 226 -> 53; 227 -> 24; 228 -> 113; 229 -> 58; 230 -> 88; 231 -> 192
            232 -> 9; 233 -> 126; 234 -> 168; 235 -> 86; 236 -> 139; 237 -> 107; 238 -> 244; 239 -> 52
            240 -> 224; 241 -> 178; 242 -> 156; 243 -> 230; 244 -> 223; 245 -> 110; 246 -> 255; 247 -> 48
            248 -> 170; 249 -> 176; 250 -> 153; 251 -> 5; 252 -> 61; 253 -> 66; 254 -> 122
            else -> 226
        }
    }
}
