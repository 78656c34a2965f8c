/*
 * Turns the end of a guest connection into a user-facing dialog. A ConnectionState enters
 * handleSessionState. A declined state is rewritten into an exited state carrying a connection
 * code and reason text, then handed to the inherited onStateChanged. An exited state goes to
 * onExit, which switches to the EDT and lets showConnectionDialog pick a GuestNotifications or
 * Messages dialog, with onDialogClosed(exitCode) as the close callback. Message keys and error
 * texts come from decode, which reads a string table filled once by the companion init and caches
 * each decoded entry.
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
import com.jetbrains.rd.platform.codeWithMe.model.DeclineReason
import com.jetbrains.rd.platform.codeWithMe.session.state.ConnectionState
import com.jetbrains.rd.platform.codeWithMe.session.state.DeclinedState
import com.jetbrains.rd.platform.codeWithMe.session.state.ExitedState
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.connection.ConnectionCode
import com.jetbrains.thinclient.connection.lifecycle.ConnectionTerminationHandler
import com.jetbrains.thinclient.connection.messages.DeclineReasonMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ConnectionEndDialogs(scope: CoroutineScope) : ConnectionTerminationHandler(scope) {
    /**
     * Built once at construction from a decoded prefix plus the current session's client id, so a
     * current client session must already exist when this handler is created.
     */
    private val sessionId = decode(1429676210, 1429700126, 1429694549) +
        ClientSessionsUtil.getCurrentSession(application).clientId.value

    /**
     * In the shown code this is read only as the prefix of the error raised for an unhandled
     * connection code.
     */
    fun getClientId2(): String {
        return this.sessionId
    }

    /**
     * States other than declined or exited are ignored; a declined state is not shown directly but
     * is converted and re-routed through onStateChanged.
     */
    suspend fun handleSessionState(state: ConnectionState) {
        when (state) {
            is DeclinedState -> onStateChanged(state.toExitedState())
            is ExitedState -> onExit(state.exitCode, state.message)
            else -> return
        }
    }

    suspend fun onExit(exitCode: Int, message: String?) {
        // The EDT dispatcher satisfies the thread assertion in showConnectionDialog, and
        // ModalityState.any() lets the block run even while another modal dialog is open.
        withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
            // The lambda reports the original exitCode to onDialogClosed once the chosen dialog is
            // dismissed.
            showConnectionDialog(connectionCodeOf(exitCode), message) { onDialogClosed(exitCode) }
        }
    }

    private fun showConnectionDialog(
        connectionCode: ConnectionCode,
        message: String?,
        onClose: (() -> Unit)? = null
    ) {
        ThreadingAssertions.assertEventDispatchThread()
        // Any code not listed below falls to the final branch, which raises IllegalStateException
        // through error() with the client id prefix and the code.
        when (connectionCode) {
            ConnectionCode.NOT_ESTABLISHED, ConnectionCode.OTHER_CONTROLLER_LAUNCHED -> return
            // No dialog for these codes, the caller is only told that the connection ended
            ConnectionCode.NEED_TO_PROVIDE_ECDSA_KEY, ConnectionCode.WRONG_ECDSA_KEY -> {
                // No dialog is shown for the key codes, but onClose still runs at once so close
                // handling is not skipped.
                onClose?.invoke()
                return
            }
            ConnectionCode.GUEST_LIMIT_REACHED -> GuestNotifications.showGuestLimitReachedDialog(
                onClose = onClose
            )
            ConnectionCode.AUTHORIZATION_FAILED -> {
                // showErrorDialog is modal and returns only after the user dismisses it, so the
                // following onClose runs after the dialog closes.
                Messages.showErrorDialog(
                    PlatformFrontendSplitBundle.message(decode(-656503055, 656496838, -656488940)),
                    PlatformFrontendSplitBundle.message(decode(-656503050, 656480728, -656488940))
                )
                onClose?.invoke()
                return
            }
            ConnectionCode.NO_MORE_RETRIES_LEFT -> GuestNotifications.showNoRetriesLeftDialog(
                onClose = onClose
            )
            // A null message throws IllegalArgumentException before any dialog is shown, so
            // onClose is never called on that path.
            ConnectionCode.SESSION_IS_NOT_FOUND -> GuestNotifications.showSessionNotFoundDialog(
                message ?: throw IllegalArgumentException(
                    decode(-656503049, -656479942, -656488940)
                ), onClose
            )
            // The message may be null here and is passed through unchanged.
            ConnectionCode.CONNECTION_DECLINED -> GuestNotifications.showCwmConnectionDeclinedDialog(
                message,
                onClose = onClose
            )
            ConnectionCode.FREE_SESSION_ENDED -> GuestNotifications.showFreeSessionEndedDialog(
                onClose = onClose
            )
            ConnectionCode.KICKED_BY_HOST -> GuestNotifications.showKickedByHostDialog(onClose = onClose)
            ConnectionCode.SESSION_TERMINATED -> GuestNotifications.showSessionEndedByHostDialog(
                message,
                onClose = onClose
            )
            ConnectionCode.HOST_EXITING -> GuestNotifications.showCwmHostExitingDialog(
                message,
                onClose = onClose
            )
            ConnectionCode.ADT_CONNECTION_ERROR, ConnectionCode.CWM_CONNECTION_ERROR -> {
                // A null message is replaced with a bundle text, so this dialog always receives a
                // non-null string.
                GuestNotifications.showCwmErrorDialog(
                    message ?: CodeWithMeCommonBundle.message(decode(-656503052, -656489223, -656488940)),
                    onClose = onClose
                )
                return
            }
            else -> error(getClientId2() + decode(-656503051, -656479086, -656488940) + connectionCode)
        }
    }

    /**
     * Only three decline reasons are mapped; any other reason fails through error().
     */
    private fun DeclinedState.toExitedState(): ExitedState {
        val (code, text) = when (reason) {
            DeclineReason.UserDeclined ->
                ConnectionCode.CONNECTION_DECLINED to DeclineReasonMessage(DeclineReason.UserDeclined).text
            DeclineReason.GuestLimitReached ->
                ConnectionCode.GUEST_LIMIT_REACHED to DeclineReasonMessage(DeclineReason.GuestLimitReached).text
            DeclineReason.OtherControllerLaunched ->
                ConnectionCode.OTHER_CONTROLLER_LAUNCHED to DeclineReasonMessage(DeclineReason.OtherControllerLaunched).text
            else -> error(decode(-643707710, 643714714, -643726292) + reason)
        }
        // The code is stored as its numeric exitCode, so onExit later turns that number back into
        // a ConnectionCode.
        return ExitedState(code.exitCode, text)
    }

    companion object {
        /**
         * Seven-entry mask cycled by index % 7 in unpackStrings and combined with each blob's key.
         */
        private val KEY_MASK = intArrayOf(117, 78, 106, 18, 31, 108, 111)

        /**
         * A 256-entry table indexed by the low byte of a string's first stored char; the entry is
         * subtracted from both running keys in decode.
         */
        private val SEED_TABLE = intArrayOf(
            145, 189, 81, 34, 30, 75, 185, 157, 155, 66,
            116, 51, 194, 100, 122, 106, 111, 130, 166, 196,
            227, 82, 144, 67, 207, 242, 232, 208, 50, 175,
            176, 239, 120, 126, 90, 158, 22, 123, 25, 42,
            148, 105, 108, 64, 229, 63, 72, 69, 37, 147,
            172, 240, 101, 141, 9, 183, 18, 218, 98, 165,
            87, 162, 31, 219, 199, 109, 55, 44, 139, 233,
            150, 174, 245, 149, 43, 84, 180, 117, 201, 21,
            168, 96, 255, 137, 94, 93, 70, 14, 33, 249,
            178, 247, 113, 2, 128, 38, 234, 243, 253, 222,
            5, 77, 135, 23, 58, 13, 8, 187, 159, 104,
            237, 65, 246, 53, 163, 54, 216, 231, 217, 142,
            57, 47, 15, 119, 115, 184, 92, 143, 244, 238,
            17, 80, 110, 226, 190, 118, 45, 221, 85, 73,
            68, 198, 133, 252, 203, 167, 19, 7, 153, 181,
            251, 107, 151, 241, 114, 127, 169, 138, 71, 121,
            192, 102, 132, 215, 134, 32, 220, 152, 10, 11,
            200, 225, 223, 212, 89, 103, 171, 236, 195, 49,
            95, 1, 140, 125, 99, 76, 124, 60, 62, 206,
            12, 164, 204, 254, 193, 40, 235, 86, 79, 177,
            88, 74, 191, 170, 209, 61, 248, 41, 210, 161,
            156, 129, 91, 136, 29, 20, 213, 39, 0, 186,
            56, 211, 154, 205, 28, 24, 26, 179, 16, 197,
            3, 214, 131, 36, 112, 202, 250, 46, 48, 182,
            78, 6, 97, 230, 160, 4, 35, 173, 27, 228,
            224, 52, 83, 146, 188, 59
        )

        private val encodedStrings: Array<String?>

        /**
         * Runs before any instance exists, so the decode call in the sessionId initializer finds
         * encodedStrings already filled.
         */
        init {
            val strings = arrayOfNulls<String>(9)
            val count = unpackStrings("", 2, 107, strings, 0)
            // The second blob starts writing at the count returned by the first, so together the
            // two calls fill the nine slots in order.
            unpackStrings("", 30, 35, strings, count)
            encodedStrings = strings
        }

        /**
         * Shares its index with encodedStrings; a non-null slot means that entry is already
         * decoded.
         */
        private val decodedStrings = arrayOfNulls<String>(9)

        // Each blob holds length-prefixed segments; the first segment's length is given separately
        private fun unpackStrings(blob: String, firstLength: Int, key: Int, target: Array<String?>, offset: Int): Int {
            var count = offset
            var position = 0
            var length = firstLength
            while (true) {
                val chars = blob.substring(position, position + length).toCharArray()
                for (index in chars.indices) {
                    // Each char is XORed with key xor mask; for example, with key 107 and index 0
                    // the factor is 107 xor 117 = 30.
                    chars[index] = (chars[index].code xor (key xor KEY_MASK[index % 7])).toChar()
                }
                target[count++] = String(chars).intern()
                position += length
                if (position >= blob.length) {
                    return count
                }
                // After a segment, the next char's code gives the following segment's length, and
                // that length char itself is skipped.
                length = blob[position].code
                position++
            }
        }

        // Decodes a stored string on first use and caches the result
        private fun decode(id: Int, seed: Int, salt: Int): String {
            // The low 16 bits of id xor salt xor 0x48e6 select the slot in both the encoded table
            // and the cache.
            val index = (id xor salt xor 0x48e6) and 0xffff
            decodedStrings[index]?.let { return it }
            val chars = encodedStrings[index]!!.toCharArray()
            val start = SEED_TABLE[chars[0].code and 0xff]
            val mixed = seed xor salt
            // A negative difference wraps into 0..255; for example, a low byte of 10 and a start
            // of 200 give 10 - 200 + 256 = 66.
            var evenKey = (mixed and 0xff) - start
            if (evenKey < 0) {
                evenKey += 256
            }
            // The odd-position key uses bits 8 to 15 of seed xor salt, reduced by the same start
            // value.
            var oddKey = ((mixed and 0xffff) ushr 8) - start
            if (oddKey < 0) {
                oddKey += 256
            }
            for (position in chars.indices) {
                if (position % 2 == 0) {
                    chars[position] = (chars[position].code xor evenKey).toChar()
                    // Rotates the 8-bit key right by 3 and XORs in the char just decoded, so each
                    // even-position char depends on the earlier even ones; odd positions keep
                    // their own separate chain.
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
                } else {
                    chars[position] = (chars[position].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
                }
            }
            // Interned and cached, so later calls with the same index return the stored string
            // without decoding again.
            val decoded = String(chars).intern()
            decodedStrings[index] = decoded
            return decoded
        }
    }
}
