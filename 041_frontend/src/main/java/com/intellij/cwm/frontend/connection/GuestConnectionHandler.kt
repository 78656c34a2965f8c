/*
 * Reacts to connection-state changes for a guest session by turning a host decline or a
 * termination into a user-facing dialog and then ending the session. A Declined state is rebuilt
 * as a Terminated state and passed back to the inherited processConnectionState. A Terminated
 * state goes to notifyTerminated, which switches to the EDT and picks a dialog by exit code, with
 * finishSession as the close callback. Every text key and format fragment used here comes from
 * decodeString, which reads a string table the companion fills once when the class loads.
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
import com.jetbrains.rd.platform.codeWithMe.connection.DeclineReason
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.connection.ConnectionExitCode
import com.jetbrains.thinclient.connection.message.DeclineReasonMessage
import com.jetbrains.thinclient.connection.state.ConnectionStateHandler

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GuestConnectionHandler(
	scope: CoroutineScope,
) : ConnectionStateHandler(scope) {
	
	/**
	 * Built once at construction from the current application session's client id, behind a fixed
	 * prefix; it is only read back in the error raised for an unhandled exit code.
	 */
	private val clientSessionId = decodeString(-613058209, -613083564, 613058341) +
		ClientSessionsUtil.getCurrentSession(application).clientId.value
	
	override fun getClientSessionId() = clientSessionId
	
	/**
	 * Only Declined and Terminated states are acted on, and all other kinds are ignored. A decline
	 * is converted and handed back to the base class rather than shown directly.
	 */
	override suspend fun onConnectionStateChanged(state: ConnectionStateKind) {
		when (state) {
			is ConnectionStateKind.Declined -> {
				processConnectionState(toTerminatedState(state))
			}
			
			is ConnectionStateKind.Terminated -> {
				notifyTerminated(state.exitCode, state.message)
			}
			
			else -> Unit
		}
	}
	
	/**
	 * ModalityState.any() lets the dialog code run even while another modal dialog is open.
	 * finishSession(exitCode) becomes the onClose callback, so the session ends when the chosen
	 * dialog is dismissed, or at once for codes that show no dialog.
	 */
	suspend fun notifyTerminated(exitCode: Int, message: String?) {
		withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
			showConnectionDialog(connectionCodeOf(exitCode), message) { finishSession(exitCode) }
		}
	}
	
	/**
	 * onClose defaults to null, and every branch invokes it with ?. or passes it on, so a caller
	 * may omit it.
	 */
	private fun showConnectionDialog(
		connectionCode: ConnectionExitCode,
		message: String?,
		onClose: (() -> Unit)? = null,
	) {
		// The branches open Swing dialogs, so this must run on the EDT. notifyTerminated
		// guarantees that by switching dispatcher first.
		ThreadingAssertions.assertEventDispatchThread()
		
		// Any exit code not listed below reaches the else branch, which throws
		// IllegalStateException with the client session id and the code in its message.
		when (connectionCode) {
			// These codes show nothing and never call onClose, so finishSession is not reached
			// through this path.
			ConnectionExitCode.UNKNOWN, ConnectionExitCode.EXIT_ON_REMOTE_DISCONNECT -> Unit
			
			// No dialog is shown here, so the close callback runs immediately.
			ConnectionExitCode.CONNECTION_DECLINED, ConnectionExitCode.OTHER_CONTROLLER_LAUNCHED -> {
				onClose?.invoke()
			}
			
			ConnectionExitCode.GUEST_LIMIT_REACHED -> {
				GuestNotifications.showGuestLimitReachedDialog(onClose = onClose)
			}
			
			ConnectionExitCode.EXIT_WITH_ERROR_CODE -> {
				Messages.showErrorDialog(
					PlatformFrontendSplitBundle.message(decodeString(1169272894, -1169261803, -1169273274)),
					PlatformFrontendSplitBundle.message(decodeString(1169272889, -1169290870, -1169273274)),
				)
				// Messages.showErrorDialog is modal and returns only after the user closes it, so
				// onClose runs after dismissal.
				onClose?.invoke()
			}
			
			ConnectionExitCode.NO_RETRIES -> {
				GuestNotifications.showNoRetriesLeftDialog(onClose = onClose)
			}
			
			// requireNotNull throws IllegalArgumentException when message is null, so a
			// SESSION_NOT_FOUND termination must always carry a message.
			ConnectionExitCode.SESSION_NOT_FOUND -> GuestNotifications.showSessionNotFoundDialog(
				message = requireNotNull(message) { decodeString(1169272888, -1169266221, -1169273274) },
				onClose = onClose
			)
			
			ConnectionExitCode.VERSION_INCOMPATIBLE -> {
				GuestNotifications.showCwmConnectionDeclinedDialog(message = message, onClose = onClose)
			}
			
			ConnectionExitCode.FREE_CWM_SESSION_DURATION_EXCEEDED -> {
				GuestNotifications.showFreeSessionEndedDialog(onClose = onClose)
			}
			
			ConnectionExitCode.KICKED_BY_HOST -> {
				GuestNotifications.showKickedByHostDialog(onClose = onClose)
			}
			
			ConnectionExitCode.SESSION_ENDED_BY_HOST -> {
				GuestNotifications.showSessionEndedByHostDialog(message = message, onClose = onClose)
			}
			
			ConnectionExitCode.HOST_EXIT -> {
				GuestNotifications.showCwmHostExitingDialog(message = message, onClose = onClose)
			}
			
			// When no message arrived with the state, a bundle text is used instead, so the error
			// dialog never gets null.
			ConnectionExitCode.NOT_ALLOWED_IN_APPCODE, ConnectionExitCode.HIGH_PRIVACY_PREVENTS_DEV_SERVER -> {
				val messageText = if (message == null) {
					CodeWithMeCommonBundle.message(decodeString(1169272891, 1169282698, -1169273274))
				} else message
				GuestNotifications.showCwmErrorDialog(message = messageText, onClose = onClose)
			}
			
			else -> error("${getClientSessionId()}${decodeString(1169272890, -1169275227, -1169273274)}$connectionCode")
		}
	}
	
	/**
	 * Only three decline reasons are mapped, each to its exit code and DeclineReasonMessage text,
	 * and any other reason throws IllegalStateException. For example, UserDeclined maps to
	 * CONNECTION_DECLINED; if that state reaches notifyTerminated, no dialog appears and
	 * finishSession runs at once.
	 */
	private fun toTerminatedState(reason: ConnectionStateKind.Declined): ConnectionStateKind.Terminated {
		val (code, messageText) = when (reason.reason) {
			DeclineReason.UserDeclined -> ConnectionExitCode.CONNECTION_DECLINED to DeclineReasonMessage(DeclineReason.UserDeclined).message()
			
			DeclineReason.OtherControllerLaunched -> ConnectionExitCode.OTHER_CONTROLLER_LAUNCHED to DeclineReasonMessage(DeclineReason.OtherControllerLaunched).message()
			
			DeclineReason.GuestLimitReached -> ConnectionExitCode.GUEST_LIMIT_REACHED to DeclineReasonMessage(DeclineReason.GuestLimitReached).message()
			
			else -> error("${decodeString(1572268387, -1572273438, -1572268272)}${reason.reason}")
		}
		// The enum is stored as its integer form, which notifyTerminated turns back into a
		// ConnectionExitCode with connectionCodeOf.
		return ConnectionStateKind.Terminated(exitCode = code.toExitCode(), message = messageText)
	}
	
	companion object {
		// Masked string table, filled from length-prefixed chunks; entries are unmasked lazily on first lookup.
		private val encodedStrings: Array<String?>
		/**
		 * Parallel to encodedStrings, with the same nine slots. A null slot means that entry has
		 * not been looked up yet.
		 */
		private val decodedStrings: Array<String?>
		
		/**
		 * The loop writes entries in order into strings, one per chunk, advancing count each time.
		 */
		init {
			val strings = arrayOfNulls<String>(9)
			var count = 0
			var data = ""
			var chunkLength = 2
			var seed = 102
			var position = -1
			var lastBlock = false
			while (true) {
				position++
				val chars = data.substring(position, position + chunkLength).toCharArray()
				var index = 0
				do {
					// Each character is XORed with seed xor maskFor(index % 7), so the mask
					// pattern repeats every seven characters of a chunk.
					chars[index] = (chars[index].code xor (seed xor maskFor(index % 7))).toChar()
					index++
				} while (index < chars.size)
				strings[count++] = String(chars).intern()
				position += chunkLength
				if (position < data.length) {
					// The character that follows a chunk holds the next chunk's length. The
					// position++ at the top of the loop then steps past it.
					chunkLength = data[position].code
					continue
				}
				// When the first block is used up, a second block runs with its own seed and first
				// length. The loop stops when the second block is used up.
				if (lastBlock) break
				// second block uses its own seed and first chunk length
				data = ""
				chunkLength = 0x1e
				seed = 116
				position = -1
				lastBlock = true
			}
			encodedStrings = strings
			decodedStrings = arrayOfNulls(9)
		}
		
		/**
		 * Only called with index % 7, so just the keys 0 to 6 are ever reached.
		 */
		private fun maskFor(position: Int): Int = when (position) {
			0 -> 118
			1 -> 76
			2 -> 103
			3 -> 71
			4 -> 48
			5 -> 57
			else -> 49
		}
		
		/**
		 * Called with a value masked to 0..255. Inputs 0 to 254 use the table and 255 falls to the
		 * else value.
		 */
		private fun seedShift(value: Int): Int = when (value) {
			0 -> 72; 1 -> 128; 2 -> 159; 3 -> 90; 4 -> 113; 5 -> 60; 6 -> 108; 7 -> 212; 8 -> 151; 9 -> 237
			10 -> 166; 11 -> 61; 12 -> 191; 13 -> 180; 14 -> 107; 15 -> 184; 16 -> 55; 17 -> 143; 18 -> 147; 19 -> 173
			20 -> 101; 21 -> 134; 22 -> 223; 23 -> 29; 24 -> 236; 25 -> 203; 26 -> 254; 27 -> 139; 28 -> 71; 29 -> 78
			30 -> 207; 31 -> 114; 32 -> 204; 33 -> 82; 34 -> 241; 35 -> 250; 36 -> 138; 37 -> 243; 38 -> 10; 39 -> 137
			40 -> 231; 41 -> 56; 42 -> 45; 43 -> 31; 44 -> 112; 45 -> 224; 46 -> 46; 47 -> 160; 48 -> 140; 49 -> 76
			50 -> 73; 51 -> 178; 52 -> 161; 53 -> 38; 54 -> 163; 55 -> 215; 56 -> 51; 57 -> 116; 58 -> 103; 59 -> 43
			60 -> 115; 61 -> 230; 62 -> 235; 63 -> 106; 64 -> 144; 65 -> 11; 66 -> 122; 67 -> 185; 68 -> 53; 69 -> 93
			70 -> 1; 71 -> 249; 72 -> 70; 73 -> 28; 74 -> 228; 75 -> 211; 76 -> 41; 77 -> 194; 78 -> 172; 79 -> 145
			80 -> 37; 81 -> 36; 82 -> 232; 83 -> 91; 84 -> 190; 85 -> 208; 86 -> 240; 87 -> 57; 88 -> 120; 89 -> 195
			90 -> 171; 91 -> 165; 92 -> 99; 93 -> 21; 94 -> 192; 95 -> 225; 96 -> 220; 97 -> 141; 98 -> 27; 99 -> 63
			100 -> 164; 101 -> 68; 102 -> 170; 103 -> 126; 104 -> 216; 105 -> 86; 106 -> 162; 107 -> 79; 108 -> 30; 109 -> 229
			110 -> 40; 111 -> 7; 112 -> 54; 113 -> 142; 114 -> 245; 115 -> 234; 116 -> 15; 117 -> 58; 118 -> 169; 119 -> 59
			120 -> 23; 121 -> 14; 122 -> 39; 123 -> 238; 124 -> 102; 125 -> 81; 126 -> 156; 127 -> 77; 128 -> 214; 129 -> 22
			130 -> 13; 131 -> 246; 132 -> 66; 133 -> 148; 134 -> 167; 135 -> 239; 136 -> 219; 137 -> 48; 138 -> 121; 139 -> 154
			140 -> 152; 141 -> 136; 142 -> 89; 143 -> 157; 144 -> 98; 145 -> 52; 146 -> 233; 147 -> 177; 148 -> 202; 149 -> 125
			150 -> 124; 151 -> 34; 152 -> 133; 153 -> 187; 154 -> 247; 155 -> 42; 156 -> 97; 157 -> 210; 158 -> 198; 159 -> 105
			160 -> 253; 161 -> 95; 162 -> 19; 163 -> 33; 164 -> 65; 165 -> 6; 166 -> 88; 167 -> 206; 168 -> 110; 169 -> 182
			170 -> 109; 171 -> 251; 172 -> 111; 173 -> 193; 174 -> 25; 175 -> 242; 176 -> 175; 177 -> 158; 178 -> 222; 179 -> 64
			180 -> 174; 181 -> 201; 182 -> 248; 183 -> 135; 184 -> 5; 185 -> 183; 186 -> 8; 187 -> 4; 188 -> 155; 189 -> 217
			190 -> 69; 191 -> 85; 192 -> 146; 193 -> 199; 194 -> 244; 195 -> 209; 196 -> 252; 197 -> 32; 198 -> 87; 199 -> 50
			200 -> 67; 201 -> 149; 202 -> 16; 203 -> 49; 204 -> 255; 205 -> 12; 206 -> 179; 207 -> 197; 208 -> 104; 209 -> 80
			210 -> 123; 211 -> 176; 212 -> 17; 213 -> 200; 214 -> 9; 215 -> 129; 216 -> 20; 217 -> 213; 218 -> 218; 219 -> 35
			220 -> 84; 221 -> 117; 222 -> 100; 223 -> 127; 224 -> 44; 225 -> 94; 226 -> 18; 227 -> 131; 228 -> 132; 229 -> 62
			230 -> 75; 231 -> 189; 232 -> 119; 233 -> 153; 234 -> 83; 235 -> 221; 236 -> 186; 237 -> 92; 238 -> 188; 239 -> 227
			240 -> 74; 241 -> 150; 242 -> 205; 243 -> 118; 244 -> 0; 245 -> 130; 246 -> 168; 247 -> 226; 248 -> 47; 249 -> 181
			250 -> 2; 251 -> 24; 252 -> 3; 253 -> 96; 254 -> 26
			else -> 196
		}
		
		/**
		 * The slot is (byte xor int xor -389) masked to 16 bits, and it must land in 0..8 or the
		 * array access throws. Each slot is worked out once and then served from decodedStrings.
		 */
		private fun decodeString(byte: Int, short: Int, int: Int): String {
			val key = (byte xor int xor -389) and 0xFFFF
			if (decodedStrings[key] == null) {
				val chars = encodedStrings[key]!!.toCharArray()
				// The low byte of the stored entry's first character picks the shift subtracted
				// from both masks.
				val shift = seedShift(chars[0].code and 0xff)
				val mixed = short xor int
				// The even-position mask starts from the low byte of short xor int and the
				// odd-position mask from its next byte. Adding 256 wraps a negative difference
				// back into 0..255.
				var evenMask = (mixed and 0xff) - shift
				if (evenMask < 0) {
					evenMask += 256
				}
				var oddMask = ((mixed and 0xffff) ushr 8) - shift
				if (oddMask < 0) {
					oddMask += 256
				}
				for (index in chars.indices) {
					if (index % 2 == 0) {
						chars[index] = (chars[index].code xor evenMask).toChar()
						// After each character the mask is rotated right by three bits within a
						// byte and XORed with the just-produced character. For example, mask 0x01
						// rotates to 0x20. Each character therefore depends on the previous result
						// at the same parity.
						evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[index].code) and 0xff
					} else {
						chars[index] = (chars[index].code xor oddMask).toChar()
						oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[index].code) and 0xff
					}
				}
				// Interning and caching means later calls with the same slot return the same
				// instance without recomputing it.
				decodedStrings[key] = String(chars).intern()
			}
			return decodedStrings[key]!!
		}
	}
}
