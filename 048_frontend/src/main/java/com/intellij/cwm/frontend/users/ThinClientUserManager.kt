/*
 * Keeps this client's user state in step with a shared reactive UserModel and sends this user's
 * follow, stop and jump requests into it. bindWithModel must run before any override here, because
 * it sets the lateinit model and subscribes, for the service lifetime, to users, followers, the
 * followed id and the follow request signals. Requests sent from here are fired inside
 * UserRequestFollowingCookie.using, so their handlers in bindWithModel skip them and react only to
 * the other side's requests. Log and error text comes from a string table that the companion
 * decodes on first use and then caches.
 */
package com.intellij.cwm.frontend.users

import com.intellij.cwm.frontend.notifications.GuestNotifications
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.common.users.UserNotifications
import com.intellij.cwm.plugin.common.users.UserRequestFollowingCookie
import com.intellij.cwm.plugin.common.users.isHost
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.RdUserFollowingRequest
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.codeWithMe.model.UserModel
import com.jetbrains.rd.platform.RdConstants
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.thinclient.access.ThinClientAccess
import com.jetbrains.thinclient.unattendedHost.ThinClientUnattendedHostControlHost

class ThinClientUserManager(project: Project) : UserManager(project) {

	/**
	 * Any override that reads this before bindWithModel throws
	 * UninitializedPropertyAccessException.
	 */
	private lateinit var model: UserModel

	internal fun bindWithModel(userModel: UserModel) {
		this.model = userModel

		// For each connectable user, its connected property follows the matching userProperties
		// entry for as long as that user stays; a user with no properties entry at this moment is
		// skipped.
		connectableUsers.view(serviceLifetime) { connectableUserLt, _, connectableUser ->
			val properties = model.userProperties[connectableUser.user.userId] ?: return@view
			properties.connected.flowInto(connectableUserLt, connectableUser.connected)
		}
		// Each user is registered as a copy whose name has every match of
		// notAllowedNameCharactersRegex removed, with the same id and color bucket.
		model.users.view(serviceLifetime) { lt, _, user -> registerUser(lt, sanitizeUser(user)) }
		// A follower id must already be a key of model.users, or error throws
		// IllegalStateException in this handler; addUnique with lt drops the follower again when
		// that entry's lifetime ends.
		model.followers.view(serviceLifetime) { lt, _, userId ->
			val user = model.users[userId]
				?: error(
					decodeString(1660904074, -1660887055, 98520593902773L.toInt()) + userId +
							decodeString(1660904085, -1660880656, 98520593902773L.toInt())
				)
			logger.debug {
				decodeString(1660904084, -1660911359, 98520593902773L.toInt()) + user.userId.clientIdValue +
						decodeString(1660904087, -1660907145, 98520593902773L.toInt()) + user.name
			}
			followersList.addUnique(lt, user)
		}
		model.follow.advise(serviceLifetime) { userId ->
			if (userId == null) {
				logger.debug { decodeString(-563529445, 563539544, 93716749940536L.toInt()) }
			}
			else {
				logger.debug { decodeString(-563529444, 563540026, 93716749940536L.toInt()) + userId }
			}
			// A null id clears the lead, and so does an id that is not in model.users.
			leadProperty.value = userId?.let { model.users[it] }
		}
		model.followingRequest.advise(serviceLifetime) { request ->
			if (UserRequestFollowingCookie.isLocalChange) return@advise
			val user = model.users[request.userId]
				?: error(
					decodeString(417702421, -417719985, 134706936572979L.toInt()) + request.userId +
							decodeString(417702420, -417705173, 134706936572979L.toInt())
				)
			logger.debug {
				decodeString(417702427, -417696966, 134706936572979L.toInt()) + user.userId.clientIdValue +
						decodeString(417702426, 417695592, 134706936572979L.toInt()) + user.name
			}
			// The user is asked first, and startFollowing runs only through this callback.
			UserNotifications.askForFollowOtherUser(project, user, request.force) {
				startFollowing(user)
			}
		}
		model.stopFollowingRequest.advise(serviceLifetime) { userId ->
			if (UserRequestFollowingCookie.isLocalChange) return@advise
			// A stop request must name this user, or check throws IllegalStateException; it has an
			// effect only while a lead is set.
			check(me.value?.userId == userId) { decodeString(792519415, 792525751, 16899903794396L.toInt()) }
			if (lead.value != null) {
				logger.debug { decodeString(792519408, 792525601, 16899903794396L.toInt()) }
				stopFollowing()
				GuestNotifications.showFollowingStoppedNotification(project)
			}
		}
		model.followingRetarget.advise(serviceLifetime) { retarget ->
			UserNotifications.showFollowingRetargetNotification(project, retarget.fromUser, retarget.toUser)
		}

		// Deferred to a later event on the application thread, after every subscription above is
		// in place.
		application.invokeLater {
			sessionEnabledProperty.set(true)
		}
	}

	private fun sanitizeUser(user: RdUserModel): RdUserModel {
		return RdUserModel(
			user.userId,
			user.name.replace(RdConstants.notAllowedNameCharactersRegex, ""),
			user.colorBucket
		)
	}

	override fun jumpTo(user: RdUserModel) {
		logger.debug { decodeString(-503281121, 503256516, 130515969459242L.toInt()) + user.userId }
		// Sends only the id; model.jumpTo carries the rest.
		model.jumpTo.fire(user.userId)
	}

	override fun startFollowing(user: RdUserModel) {
		// singleOrNull yields null when no key matches or more than one does, so follow is cleared
		// and following stops.
		val id = model.users.entries.singleOrNull { it.value.userId == user.userId }?.key
		model.follow.value = id
		// lead is read after follow has been written.
		recentLead = Property(lead.value)
	}

	override fun stopFollowing() {
		// Taken before follow is cleared, so recentLead keeps the lead that was just left.
		val previousLead = Property(lead.value)
		model.follow.value = null
		recentLead = previousLead
	}

	override fun requestFollowing(user: RdUserModel, force: Boolean) {
		// Marks the change as local, so the followingRequest handler in bindWithModel returns
		// early on this fire.
		UserRequestFollowingCookie.using {
			model.followingRequest.fire(RdUserFollowingRequest(user.userId, force))
		}
	}

	override fun requestStopFollowing(user: RdUserModel) {
		UserRequestFollowingCookie.using {
			model.stopFollowingRequest.fire(user.userId)
		}
	}

	override fun getUserById(id: RdUserId): RdUserModel? {
		return model.users[id]
	}

	override fun getUserProperties(user: RdUserModel): RdUserProperties? {
		return model.userProperties[user.userId]
	}

	override fun createUserActions(user: RdUserModel): List<AnAction> {
		// With no unattended-host session, or for the host, only the base actions are offered;
		// other users also get a separator and a kick action.
		val session = ThinClientUnattendedHostControlHost.getInstance().session.value?.model?.session?.value
				?: return super.createUserActions(user)

		if (user.isHost) {
			return super.createUserActions(user)
		}
		return super.createUserActions(user) + listOf(
			Separator(),
			createKickAction(session, user)
		)
	}

	override val cwmActionsAllowed: Boolean
		get() {
			// Actions are allowed unless ThinClientAccess reports a restricted mode.
			return !(ThinClientAccess.instance.isRestricted())
		}

	companion object {
		/**
		 * Filled at class initialization; decodedStrings caches the decoded text for each of the
		 * same 31 slots.
		 */
		private val encryptedStrings: Array<String?> = unpackStrings()
		private val decodedStrings = arrayOfNulls<String>(31)
		private val logger: Logger = Logger.getInstance(ThinClientUserManager::class.java)

		private fun unpackStrings(): Array<String?> {
			val strings = arrayOfNulls<String>(31)
			val count = unpackSegment("", 7, 70, strings, 0)
			// The second segment starts at the slot count returned by the first, so its entries
			// follow on without a gap.
			unpackSegment("", 8, 77, strings, count)
			return strings
		}

		// The first string of a segment has the given length, each later one is preceded by its length as a char.
		private fun unpackSegment(data: String, firstLength: Int, segmentKey: Int, strings: Array<String?>, start: Int): Int {
			// count is the next free slot, and it is returned when data runs out.
			var count = start
			var length = firstLength
			var position = 0
			while (true) {
				val chars = data.substring(position, position + length).toCharArray()
				for (j in chars.indices) {
					// The key is segmentKey xor the mask of position j % 7, so masks repeat every
					// seven chars; j = 9 uses the mask of position 2.
					chars[j] = (chars[j].code xor (segmentKey xor segmentMask(j % 7))).toChar()
				}
				strings[count++] = String(chars).intern()
				position += length
				// The loop stops once position reaches the end of data; otherwise the char at
				// position gives the next string's length and is skipped.
				if (position >= data.length) return count
				length = data[position].code
				position++
			}
		}

		private fun segmentMask(position: Int): Int {
			// Positions 0 to 5 have their own masks, and any other position, which here means only
			// 6, uses the default.
			return when (position) {
				0 -> 5
				1 -> 116
				2 -> 43
				3 -> 17
				4 -> 77
				5 -> 87
				else -> 54
			}
		}

		// Decodes an entry of the packed string table once and caches the result.
		private fun decodeString(indexSeed: Int, keySeed: Int, methodKey: Int): String {
			// Only the low 16 bits are kept, and the result must be below 31, or the array access
			// throws.
			val index = (indexSeed xor methodKey xor 0xffffce30.toInt()) and 0xffff
			// A cached entry returns here, so each slot is decoded at most once per class load.
			decodedStrings[index]?.let { return it }
			// !! throws NullPointerException if unpackStrings left this slot empty.
			val chars = encryptedStrings[index]!!.toCharArray()
			// The offset comes from the low byte of the first stored char.
			val offset = decodeOffset(chars[0].code and 0xff)
			val mixedKey = keySeed xor methodKey
			// Both keys are wrapped into 0..255: a key byte of 10 with offset 79 gives -69, then
			// 187.
			var evenKey = (mixedKey and 0xff) - offset
			if (evenKey < 0) evenKey += 256
			var oddKey = ((mixedKey and 0xffff) ushr 8) - offset
			if (oddKey < 0) oddKey += 256
			// Even and odd positions use separate keys, and each is rotated right three bits in a
			// byte and mixed with the char it just produced, so every output char depends on the
			// earlier ones of its parity.
			for (j in chars.indices) {
				if (j % 2 == 0) {
					chars[j] = (chars[j].code xor evenKey).toChar()
					evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[j].code) and 0xff
				}
				else {
					chars[j] = (chars[j].code xor oddKey).toChar()
					oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[j].code) and 0xff
				}
			}
			// Interned and stored, so repeated calls for one slot return the same instance.
			val decoded = String(chars).intern()
			decodedStrings[index] = decoded
			return decoded
		}

		private fun decodeOffset(value: Int): Int {
			// The argument is masked to 0..255 by its caller, so the else branch is reached only
			// by 255.
			return when (value) {
				0 -> 79; 1 -> 10; 2 -> 119; 3 -> 155; 4 -> 45; 5 -> 248; 6 -> 55; 7 -> 129
				8 -> 77; 9 -> 103; 10 -> 220; 11 -> 167; 12 -> 46; 13 -> 231; 14 -> 160; 15 -> 225
				16 -> 171; 17 -> 108; 18 -> 188; 19 -> 19; 20 -> 60; 21 -> 63; 22 -> 50; 23 -> 91
				24 -> 93; 25 -> 22; 26 -> 186; 27 -> 194; 28 -> 35; 29 -> 170; 30 -> 84; 31 -> 53
				32 -> 113; 33 -> 200; 34 -> 2; 35 -> 164; 36 -> 173; 37 -> 30; 38 -> 190; 39 -> 207
				40 -> 221; 41 -> 117; 42 -> 222; 43 -> 216; 44 -> 90; 45 -> 214; 46 -> 211; 47 -> 83
				48 -> 178; 49 -> 253; 50 -> 176; 51 -> 166; 52 -> 152; 53 -> 47; 54 -> 123; 55 -> 26
				56 -> 32; 57 -> 149; 58 -> 6; 59 -> 70; 60 -> 120; 61 -> 67; 62 -> 126; 63 -> 34
				64 -> 27; 65 -> 179; 66 -> 14; 67 -> 132; 68 -> 182; 69 -> 38; 70 -> 153; 71 -> 51
				72 -> 0; 73 -> 168; 74 -> 87; 75 -> 78; 76 -> 189; 77 -> 223; 78 -> 227; 79 -> 250
				80 -> 58; 81 -> 218; 82 -> 175; 83 -> 12; 84 -> 25; 85 -> 245; 86 -> 185; 87 -> 57
				88 -> 162; 89 -> 54; 90 -> 229; 91 -> 181; 92 -> 180; 93 -> 141; 94 -> 115; 95 -> 219
				96 -> 136; 97 -> 144; 98 -> 169; 99 -> 86; 100 -> 52; 101 -> 107; 102 -> 71; 103 -> 241
				104 -> 165; 105 -> 64; 106 -> 9; 107 -> 18; 108 -> 146; 109 -> 134; 110 -> 238; 111 -> 21
				112 -> 110; 113 -> 11; 114 -> 206; 115 -> 62; 116 -> 213; 117 -> 121; 118 -> 28; 119 -> 156
				120 -> 76; 121 -> 20; 122 -> 82; 123 -> 124; 124 -> 133; 125 -> 23; 126 -> 198; 127 -> 85
				128 -> 147; 129 -> 243; 130 -> 66; 131 -> 201; 132 -> 255; 133 -> 204; 134 -> 59; 135 -> 96
				136 -> 158; 137 -> 142; 138 -> 172; 139 -> 199; 140 -> 154; 141 -> 247; 142 -> 138; 143 -> 69
				144 -> 215; 145 -> 81; 146 -> 140; 147 -> 7; 148 -> 106; 149 -> 48; 150 -> 208; 151 -> 246
				152 -> 159; 153 -> 184; 154 -> 104; 155 -> 68; 156 -> 195; 157 -> 42; 158 -> 73; 159 -> 150
				160 -> 61; 161 -> 89; 162 -> 49; 163 -> 145; 164 -> 196; 165 -> 242; 166 -> 212; 167 -> 114
				168 -> 226; 169 -> 116; 170 -> 40; 171 -> 209; 172 -> 233; 173 -> 139; 174 -> 88; 175 -> 43
				176 -> 203; 177 -> 252; 178 -> 163; 179 -> 130; 180 -> 174; 181 -> 240; 182 -> 75; 183 -> 97
				184 -> 135; 185 -> 202; 186 -> 95; 187 -> 131; 188 -> 122; 189 -> 31; 190 -> 44; 191 -> 228
				192 -> 183; 193 -> 33; 194 -> 17; 195 -> 217; 196 -> 187; 197 -> 143; 198 -> 98; 199 -> 36
				200 -> 161; 201 -> 80; 202 -> 111; 203 -> 197; 204 -> 239; 205 -> 205; 206 -> 112; 207 -> 210
				208 -> 24; 209 -> 236; 210 -> 232; 211 -> 235; 212 -> 249; 213 -> 102; 214 -> 39; 215 -> 237
				216 -> 1; 217 -> 230; 218 -> 101; 219 -> 29; 220 -> 244; 221 -> 94; 222 -> 13; 223 -> 99
				224 -> 157; 225 -> 15; 226 -> 125; 227 -> 5; 228 -> 16; 229 -> 4; 230 -> 148; 231 -> 74
				232 -> 100; 233 -> 37; 234 -> 109; 235 -> 128; 236 -> 56; 237 -> 8; 238 -> 251; 239 -> 92
				240 -> 105; 241 -> 65; 242 -> 177; 243 -> 3; 244 -> 72; 245 -> 224; 246 -> 193; 247 -> 137
				248 -> 41; 249 -> 118; 250 -> 151; 251 -> 191; 252 -> 192; 253 -> 127; 254 -> 234; else -> 254
			}
		}
	}

}
