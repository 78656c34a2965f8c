/*
 * Keeps the thin client's view of session users and following in step with a shared reactive
 * UserModel. bindWithModel has to run before the other overrides, because it sets the lateinit
 * model and subscribes handlers, all scoped to serviceLifetime, for users, followers, the follow
 * target, incoming follow and stop requests and retarget events. Outgoing follow requests are
 * fired inside UserRequestFollowingCookie.using, and the incoming handlers return early on
 * isLocalChange, so this client does not react to its own requests. Log and error texts come from
 * a companion table of masked strings that decodeString unmasks by index and caches.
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
import com.jetbrains.thinclient.permissions.ThinClientPermissions
import com.jetbrains.thinclient.unattendedHost.ThinClientUnattendedHostControlHost

/**
 * Frontend UserManager whose user, follower and lead state mirrors the UserModel handed to
 * bindWithModel.
 */
class ThinClientUserManager(project: Project) : UserManager(project) {
    /**
     * Assigned only in bindWithModel, so any override that reads it throws
     * UninitializedPropertyAccessException if it runs before binding.
     */
    private lateinit var model: UserModel

    override val cwmActionsAllowed: Boolean
        get() = !ThinClientPermissions.isActionsRestricted()

    internal fun bindWithModel(userModel: UserModel) {
        model = userModel

        // For as long as a user stays in connectableUsers, the model's connected flag for that id
        // is piped into the user's own connected property; ids with no entry in userProperties are
        // left untouched.
        connectableUsers.view(serviceLifetime) { connectableUserLt, _, user ->
            model.userProperties[user.user.userId]?.connected?.flowInto(connectableUserLt, user.connected)
        }

        model.run {
            // Each user is registered as a sanitized copy rather than as the model's own instance,
            // and registerUser gets the lifetime of that entry in the model.
            users.view(serviceLifetime) { userLt, _, user -> registerUser(userLt, sanitizeUser(user)) }

            followers.view(serviceLifetime) { followerLt, _, followerId ->
                val stringKey = 54103154701268L.toInt()
                // A follower id must already be present in users, otherwise checkNotNull throws
                // IllegalStateException, so users have to be filled before followers refer to
                // them.
                val follower = checkNotNull(model.users[followerId]) {
                    decodeString(548265810 + 56055, -548265810 - 45084, stringKey) + followerId +
                        decodeString(548265810 + 56068, -548265810 - 50821, stringKey)
                }

                logger.debug {
                    decodeString(548265810 + 56069, 548265810 + 44345, stringKey) + follower.userId.clientIdValue +
                        decodeString(548265810 + 56066, -548396880 + 63409, stringKey) + follower.name
                }
                // The entry is tied to followerLt, so the follower leaves followersList when the
                // model drops it from followers.
                followersList.addUnique(followerLt, follower)
            }

            follow.advise(serviceLifetime) { leadUserId ->
                val stringKey = 34572064060799L.toInt()
                if (leadUserId == null) {
                    logger.debug { decodeString(-1872203880 - 62106, 1872334950 - 40867, stringKey) }
                } else {
                    logger.debug { decodeString(-1872203880 - 62111, 1872334950 - 43427, stringKey) + leadUserId }
                }

                // A null target clears the lead, and so does an id that is missing from users,
                // since the lookup then yields null.
                leadProperty.value = leadUserId?.let { model.users[it] }
            }

            // Requests this client raised itself are skipped, so only remote requests reach the
            // prompt below.
            followingRequest.advise(serviceLifetime) { userRequestFollow ->
                if (UserRequestFollowingCookie.isLocalChange()) return@advise

                val stringKey = 46856871744363L.toInt()
                val user = checkNotNull(model.users[userRequestFollow.userId]) {
                    decodeString(1221441330 - 7235, -1221441330 - 642, stringKey) + userRequestFollow.userId +
                        decodeString(1221441330 - 7236, 1221441330 + 16570, stringKey)
                }

                logger.debug {
                    decodeString(1221441330 - 7249, 1221441330 - 7537, stringKey) + user.userId.clientIdValue +
                        decodeString(1221441330 - 7250, 1221441330 + 16966, stringKey) + user.name
                }

                // Following starts only if the prompt's callback runs, and the request's force
                // flag is passed through to the prompt.
                UserNotifications.askForFollowOtherUser(project, user, userRequestFollow.force) {
                    startFollowing(user)
                }
            }

            stopFollowingRequest.advise(serviceLifetime) { userId ->
                if (UserRequestFollowingCookie.isLocalChange()) {
                    return@advise
                }

                val stringKey = 45819471922344L.toInt()
                // A stop request may only name this client's own user; any other id, or a null me,
                // fails check with IllegalStateException.
                check(me.value?.userId == userId) { decodeString(-760861350 + 24519, -760861350 + 23362, stringKey) }

                // When nothing is being followed the request changes nothing and shows no
                // notification.
                if (lead.value != null) {
                    logger.debug { decodeString(-760861350 + 24524, -760861350 + 45087, stringKey) }
                    stopFollowing()

                    GuestNotifications.showFollowingStoppedNotification(project)
                }
            }

            followingRetarget.advise(serviceLifetime) { data ->
                UserNotifications.showFollowingRetargetNotification(project, data.fromUser, data.toUser)
            }
        }

        // The session is enabled on a later event-loop turn through invokeLater, after all the
        // subscriptions above are in place.
        application.invokeLater {
            sessionEnabledProperty.set(true)
        }
    }

    /**
     * Keeps the id and colorBucket and removes every match of notAllowedNameCharactersRegex from
     * the name; a name made only of such characters becomes empty.
     */
    private fun sanitizeUser(user: RdUserModel): RdUserModel =
        RdUserModel(user.userId, RdConstants.notAllowedNameCharactersRegex.replace(user.name, ""), user.colorBucket)

    override fun jumpTo(user: RdUserModel) {
        logger.debug { decodeString(45743430 + 13903, -45743430 - 15609, 42301087136258L.toInt()) + user.userId }

        // Firing the id on the model's jumpTo signal is all this does locally.
        model.jumpTo.fire(user.userId)
    }

    override fun startFollowing(user: RdUserModel) {
        // Only a single matching user is followed; several matches resolve to none
        val userId = model.users.entries.singleOrNull { it.value.userId == user.userId }?.key
        // With no match, or with more than one, follow is set to null, which has the same effect
        // as stopping.
        model.follow.value = userId
        // The snapshot is taken after follow is assigned, whereas stopFollowing takes it before
        // clearing.
        recentLead = Property(lead.value)
    }

    override fun stopFollowing() {
        // Taken before follow is cleared, so recentLead keeps the user who was being followed at
        // the moment of stopping.
        val recent = Property(lead.value)
        model.follow.value = null
        recentLead = recent
    }

    override fun requestFollowing(user: RdUserModel, force: Boolean) {
        // The cookie marks the fired request as local, so this client's own followingRequest
        // handler returns early on it.
        UserRequestFollowingCookie.using {
            model.followingRequest.fire(RdUserFollowingRequest(user.userId, force))
        }
    }

    override fun requestStopFollowing(user: RdUserModel) {
        UserRequestFollowingCookie.using {
            model.stopFollowingRequest.fire(user.userId)
        }
    }

    /**
     * Returns null for an id that the model does not hold.
     */
    override fun getUserById(id: RdUserId): RdUserModel? = model.users[id]

    override fun getUserProperties(user: RdUserModel): RdUserProperties? = model.userProperties[user.userId]

    override fun createUserActions(user: RdUserModel): List<AnAction> {
        // Resolves to null when there is no control session or that session has no current model
        // session value.
        val controlHost = ThinClientUnattendedHostControlHost.getInstance().session.value?.model?.session?.value

        // Host users, and every user while no control host is present, get the base actions
        // unchanged; everyone else also gets a separator and a kick action.
        if (controlHost == null || user.isHost()) return super.createUserActions(user)

        return super.createUserActions(user) + listOf(
            Separator(),
            createKickAction(controlHost, user)
        )
    }

    companion object {
        // Strings are kept encoded; decodeString decodes each one on first use and caches it
        private val encodedStrings: Array<String?> = arrayOfNulls<String>(31).also { table ->
            val count = unpackStrings("", 7, 32, table, 0)
            // The second pass starts at the slot count returned by the first, so both passes fill
            // the one 31-slot table back to back, each with its own mask.
            unpackStrings("", 8, 31, table, count)
        }
        /**
         * Parallel to encodedStrings; a null slot means that string has not been decoded yet.
         */
        private val decodedStrings = arrayOfNulls<String>(31)
        private val logger = Logger.getInstance(ThinClientUserManager::class.java)

        // Splits a packed string into length-prefixed chunks and unmasks each chunk into the table
        private fun unpackStrings(packed: String, firstLength: Int, mask: Int, table: Array<String?>, start: Int): Int {
            var count = start
            var position = 0
            var length = firstLength
            while (true) {
                // The first chunk's length is firstLength, and each later chunk's length is the
                // char code just before it.
                val chars = packed.substring(position, position + length).toCharArray()
                for (i in chars.indices) {
                    // The per-character key cycles with period seven and is XORed with mask before
                    // it is applied.
                    val key = when (i % 7) {
                        0 -> 82; 1 -> 90; 2 -> 99; 3 -> 72; 4 -> 3; 5 -> 70
                        else -> 115
                    }
                    chars[i] = (chars[i].code xor (mask xor key)).toChar()
                }
                table[count++] = String(chars).intern()
                position += length
                // Returns the next free table slot once the read position reaches the end of
                // packed.
                if (position >= packed.length) return count
                length = packed[position].code
                position++
            }
        }

        /**
         * selector and key together pick the slot, while seed and key together set the two
         * starting keys.
         */
        private fun decodeString(selector: Int, seed: Int, key: Int): String {
            // The slot is the low 16 bits of selector xor key xor a fixed constant; for example, a
            // result whose low 16 bits are 5 reads slot 5, and anything above 30 throws on the
            // array access.
            val index = (selector xor key xor 0xFFFF8992.toInt()) and 0xffff
            decodedStrings[index]?.let { return it }

            val chars = encodedStrings[index]!!.toCharArray()
            // The low byte of the first encoded char picks the shift from a fixed 256-entry table,
            // and code 255 falls through to else.
            val shift = when (chars[0].code and 0xff) {
                0 -> 69; 1 -> 4; 2 -> 194; 3 -> 103; 4 -> 13; 5 -> 1; 6 -> 216; 7 -> 164
                8 -> 153; 9 -> 48; 10 -> 120; 11 -> 98; 12 -> 38; 13 -> 165; 14 -> 122; 15 -> 255
                16 -> 141; 17 -> 75; 18 -> 167; 19 -> 145; 20 -> 28; 21 -> 22; 22 -> 35; 23 -> 54
                24 -> 12; 25 -> 114; 26 -> 40; 27 -> 187; 28 -> 203; 29 -> 78; 30 -> 178; 31 -> 7
                32 -> 228; 33 -> 62; 34 -> 197; 35 -> 30; 36 -> 196; 37 -> 72; 38 -> 32; 39 -> 55
                40 -> 249; 41 -> 205; 42 -> 236; 43 -> 29; 44 -> 232; 45 -> 193; 46 -> 0; 47 -> 91
                48 -> 106; 49 -> 23; 50 -> 189; 51 -> 183; 52 -> 87; 53 -> 58; 54 -> 140; 55 -> 148
                56 -> 142; 57 -> 9; 58 -> 219; 59 -> 63; 60 -> 16; 61 -> 175; 62 -> 250; 63 -> 67
                64 -> 64; 65 -> 229; 66 -> 223; 67 -> 129; 68 -> 94; 69 -> 5; 70 -> 6; 71 -> 173
                72 -> 199; 73 -> 84; 74 -> 185; 75 -> 119; 76 -> 149; 77 -> 211; 78 -> 56; 79 -> 3
                80 -> 123; 81 -> 245; 82 -> 85; 83 -> 100; 84 -> 97; 85 -> 95; 86 -> 68; 87 -> 180
                88 -> 111; 89 -> 235; 90 -> 93; 91 -> 191; 92 -> 221; 93 -> 136; 94 -> 19; 95 -> 181
                96 -> 118; 97 -> 162; 98 -> 248; 99 -> 160; 100 -> 89; 101 -> 158; 102 -> 70; 103 -> 209
                104 -> 161; 105 -> 73; 106 -> 59; 107 -> 144; 108 -> 251; 109 -> 159; 110 -> 110; 111 -> 102
                112 -> 77; 113 -> 252; 114 -> 168; 115 -> 109; 116 -> 125; 117 -> 99; 118 -> 133; 119 -> 152
                120 -> 17; 121 -> 26; 122 -> 124; 123 -> 92; 124 -> 176; 125 -> 66; 126 -> 151; 127 -> 21
                128 -> 135; 129 -> 247; 130 -> 212; 131 -> 179; 132 -> 184; 133 -> 215; 134 -> 214; 135 -> 132
                136 -> 81; 137 -> 45; 138 -> 10; 139 -> 104; 140 -> 108; 141 -> 150; 142 -> 27; 143 -> 15
                144 -> 86; 145 -> 52; 146 -> 107; 147 -> 2; 148 -> 134; 149 -> 241; 150 -> 18; 151 -> 113
                152 -> 206; 153 -> 233; 154 -> 200; 155 -> 101; 156 -> 210; 157 -> 20; 158 -> 130; 159 -> 253
                160 -> 239; 161 -> 192; 162 -> 53; 163 -> 37; 164 -> 218; 165 -> 41; 166 -> 207; 167 -> 154
                168 -> 201; 169 -> 44; 170 -> 208; 171 -> 202; 172 -> 222; 173 -> 188; 174 -> 88; 175 -> 198
                176 -> 61; 177 -> 115; 178 -> 116; 179 -> 25; 180 -> 177; 181 -> 182; 182 -> 234; 183 -> 139
                184 -> 65; 185 -> 146; 186 -> 157; 187 -> 39; 188 -> 226; 189 -> 143; 190 -> 127; 191 -> 131
                192 -> 195; 193 -> 51; 194 -> 96; 195 -> 242; 196 -> 163; 197 -> 174; 198 -> 105; 199 -> 170
                200 -> 224; 201 -> 43; 202 -> 227; 203 -> 246; 204 -> 71; 205 -> 217; 206 -> 186; 207 -> 49
                208 -> 57; 209 -> 220; 210 -> 36; 211 -> 190; 212 -> 169; 213 -> 117; 214 -> 244; 215 -> 156
                216 -> 74; 217 -> 14; 218 -> 138; 219 -> 24; 220 -> 60; 221 -> 137; 222 -> 47; 223 -> 42
                224 -> 128; 225 -> 240; 226 -> 8; 227 -> 204; 228 -> 225; 229 -> 50; 230 -> 213; 231 -> 112
                232 -> 31; 233 -> 147; 234 -> 83; 235 -> 254; 236 -> 166; 237 -> 34; 238 -> 126; 239 -> 82
                240 -> 80; 241 -> 231; 242 -> 46; 243 -> 79; 244 -> 172; 245 -> 238; 246 -> 33; 247 -> 171
                248 -> 121; 249 -> 90; 250 -> 237; 251 -> 230; 252 -> 76; 253 -> 243; 254 -> 155
                else -> 11
            }

            val mixed = seed xor key
            // Example: if the low byte of mixed is 10 and shift is 30, then 10 - 30 = -20 wraps to
            // 236, which keeps the key within 0..255.
            var evenKey = (mixed and 0xff) - shift
            if (evenKey < 0) {
                evenKey += 256
            }
            // The second byte of mixed gives the odd-position key, with the same subtraction and
            // wrap.
            var oddKey = ((mixed and 0xffff) ushr 8) - shift
            if (oddKey < 0) {
                oddKey += 256
            }

            // Even and odd positions use separate rolling keys fed by the decoded characters
            for (i in chars.indices) {
                if (i % 2 == 0) {
                    chars[i] = (chars[i].code xor evenKey).toChar()
                    // The key is rotated right by three within eight bits and then mixed with the
                    // char just decoded; for example, 1 becomes (0 or 32) = 32 before the XOR.
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                } else {
                    chars[i] = (chars[i].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                }
            }

            val decoded = String(chars).intern()
            // Later calls that land on the same slot return this cached value without decoding
            // again.
            decodedStrings[index] = decoded
            return decoded
        }
    }
}
