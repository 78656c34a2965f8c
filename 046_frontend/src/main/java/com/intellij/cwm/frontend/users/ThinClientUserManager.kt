/*
 * Manages the users of a collaborative session on the thin client by mirroring a remote
 * `UserModel` into the shared `UserManager` state: users, followers, the current lead and per-user
 * connection flags. `bindWithModel` must run first, because every override reads the `lateinit`
 * model. It subscribes to the model's collections and signals for the service lifetime and then
 * enables the session on the UI thread. Local follow and stop requests are sent inside
 * `UserRequestFollowingCookie.using`, so the matching handlers skip the echo of this client's own
 * requests. Log and error texts come from `decryptString`, which decodes entries of a companion
 * string table on first use and caches them.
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
import com.jetbrains.codeWithMe.model.RemoteControlSession
import com.jetbrains.codeWithMe.model.UserModel
import com.jetbrains.rd.platform.RdConstants
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.thinclient.restrictions.ThinClientRestrictions
import com.jetbrains.thinclient.unattendedHost.ThinClientUnattendedHostControlHost

/**
 * Client-side `UserManager` whose user data all comes from the bound `UserModel` rather than being
 * tracked locally.
 */
class ThinClientUserManager(project: Project) : UserManager(project) {
  /**
   * Set only by `bindWithModel`; calling any override before that throws
   * `UninitializedPropertyAccessException`.
   */
  private lateinit var model: UserModel

  /**
   * Collaboration actions are offered only while `ThinClientRestrictions` reports no restriction.
   */
  override val cwmActionsAllowed: Boolean
    get() = !ThinClientRestrictions.instance.isRestricted()

  internal fun bindWithModel(userModel: UserModel) {
    model = userModel

    // For each connectable user, the remote `connected` flag flows into the local one for that
    // entry's lifetime; a user with no properties entry gets no flow.
    connectableUsers.view(serviceLifetime) { connectableUserLt, _, connectableUser ->
      model.userProperties[connectableUser.user.userId]?.connected?.flowInto(connectableUserLt, connectableUser.connected)
    }
    // Each remote user is registered only after sanitizing, under the entry's lifetime, so its
    // registration is tied to that entry.
    model.users.view(serviceLifetime) { lt, _, rdUserModel ->
      val sanitizedUser = sanitizeUser(rdUserModel)
      registerUser(lt, sanitizedUser)
    }
    model.followers.view(serviceLifetime) { lt, _, userId ->
      val model = model.users[userId] ?: error(decryptString(1253222102, -1253236102, 4197436266006L.toInt()) + userId + decryptString(1253222089, -1253237029, 4197436266006L.toInt()))

      logger.debug { decryptString(1253222088, 1253219421, 4197436266006L.toInt()) + model.userId.clientIdValue + decryptString(1253222091, 1253224111, 4197436266006L.toInt()) + model.name }

      // Added for the entry's lifetime, so a follower leaves `followersList` when its id leaves
      // `followers`.
      followersList.addUnique(lt, model)
    }
    // A null `follow` value means this client follows nobody.
    model.follow.advise(serviceLifetime) {
      if (it == null) {
        logger.debug { decryptString(1008939773, 1008932315, 72057675252257L.toInt()) }
      } else {
        logger.debug { decryptString(1008939770, 1008946185, 72057675252257L.toInt()) + it }
      }
      // An id that is missing from `users` also leaves the lead as null.
      leadProperty.value = if (it == null) null else model.users[it]
    }
    model.followingRequest.advise(serviceLifetime) {
      // Requests sent by this client's own `requestFollowing` are ignored here, so the sender is
      // never asked to follow.
      if (UserRequestFollowingCookie.isLocalChange()) return@advise
      val model = model.users[it.userId] ?: error(decryptString(-256063550, 256062216, 7704915277595L.toInt()) + it.userId + decryptString(-256063549, -256078239, 7704915277595L.toInt()))
      logger.debug { decryptString(-256063540, 256081702, 7704915277595L.toInt()) + model.userId.clientIdValue + decryptString(-256063539, -256080895, 7704915277595L.toInt()) + model.name }
      // The user is asked first; following starts only from the accept callback.
      UserNotifications.askForFollowOtherUser(project, model, it.force) { startFollowing(model) }
    }
    model.stopFollowingRequest.advise(serviceLifetime) {
      if (UserRequestFollowingCookie.isLocalChange()) return@advise
      // A stop request must target this client; any other id fails the `check` with
      // `IllegalStateException`.
      check(me.value?.userId == it) { decryptString(1074536688, -1074530095, 7233799458852L.toInt()) }
      // Stopping and the notification happen only when a lead is currently set.
      if (lead.value != null) {
        logger.debug { decryptString(1074536695, 1074532906, 7233799458852L.toInt()) }
        stopFollowing()
        GuestNotifications.showFollowingStoppedNotification(project)
      }
    }
    model.followingRetarget.advise(serviceLifetime) {
      UserNotifications.showFollowingRetargetNotification(project, it.fromUser, it.toUser)
    }

    // Deferred to the application's event queue, so the session is marked enabled after all the
    // subscriptions above are in place.
    application.invokeLater {
      sessionEnabledProperty.set(true)
    }
  }

  private fun sanitizeUser(user: RdUserModel): RdUserModel {
    // Keeps the id and color bucket and deletes, without replacement, every character in the name
    // that the regex matches.
    return RdUserModel(user.userId, RdConstants.notAllowedNameCharactersRegex.replace(user.name, ""), user.colorBucket)
  }

  override fun jumpTo(user: RdUserModel) {
    logger.debug { decryptString(1108435875, 1108414239, 27385819911017L.toInt()) + user.userId }
    model.jumpTo(user.userId)
  }

  override fun startFollowing(user: RdUserModel) {
    // Looks up the map key by comparing user ids across all entries; if no entry matches, `id` is
    // null and following is cleared.
    val id = model.users.entries.firstOrNull { it.value.userId == user.userId }?.key
    model.follow.value = id
    // Captures `lead.value` as read after the assignment.
    recentLead = Property(lead.value)
  }

  override fun stopFollowing() {
    // remember the current lead before following is cleared
    val recentLead = Property(lead.value)
    model.follow.value = null
    // Assigned after the clear, so `recentLead` keeps the lead from before the reset.
    this.recentLead = recentLead
  }

  override fun requestFollowing(user: RdUserModel, force: Boolean) {
    // The cookie marks the request as local, so this client's own `followingRequest` handler skips
    // it.
    UserRequestFollowingCookie.using {
      model.followingRequest(RdUserFollowingRequest(user.userId, force))
    }
  }

  override fun requestStopFollowing(user: RdUserModel) {
    // Same local marking as `requestFollowing`, so the `stopFollowingRequest` handler ignores this
    // client's own request.
    UserRequestFollowingCookie.using {
      model.stopFollowingRequest(user.userId)
    }
  }

  override fun getUserById(id: RdUserId): RdUserModel? {
    // Returns null for an id that is not in the model.
    return model.users[id]
  }

  override fun getUserProperties(user: RdUserModel): RdUserProperties? {
    return model.userProperties[user.userId]
  }

  override fun createUserActions(user: RdUserModel): List<AnAction> {
    // The kick action depends on an unattended host control session being active.
    val hostControlHost = ThinClientUnattendedHostControlHost.getInstance() // kick not available for normal guest clients
    val rdHostControlSession: RemoteControlSession? = hostControlHost.session.value?.model?.session?.value
    // Without a remote control session, or for the host user, only the base actions are returned.
    if (rdHostControlSession == null || isHost(user)) {
      return super.createUserActions(user)
    }

    // A separator goes between the base actions and the kick action.
    return super.createUserActions(user) + listOf(Separator(), createKickAction(rdHostControlSession, user))
  }

  companion object {
    /**
     * Holds 31 slots filled by `init` from the packed blocks and read by `decryptString`.
     */
    private val encryptedStrings: Array<String?>
    /**
     * Per-slot cache of decoded texts; a null slot is decoded on its next request.
     */
    private val decryptedStrings: Array<String?>
    private val logger: Logger

    init {
      val strings = arrayOfNulls<String>(31)
      var count = 0
      // two packed blocks: data, xor key and length of the first entry
      for ((data, key, firstLength) in listOf(Triple("", 29, 7), Triple("", 112, 8))) {
        // Each block is split into entries. The first entry's length is given, and every later
        // length is the code of the character that follows the previous entry.
        var length = firstLength
        var position = -1
        while (true) {
          position++
          val chars = data.substring(position, position + length).toCharArray()
          var i = 0
          do {
            // The mask cycles with period 7 and is combined with the block key, so equal
            // characters at different positions decode differently.
            val mask = when (i % 7) { 0 -> 60; 1 -> 50; 2 -> 40; 3 -> 105; 4 -> 69; 5 -> 38; else -> 69 }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
            i++
          } while (i < chars.size)
          strings[count++] = String(chars).intern()
          position += length
          // A block ends once the position reaches its length; `count` carries on into the next
          // block's slots.
          if (position >= data.length) break
          length = data[position].code
        }
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(31)
      logger = Logger.getInstance(ThinClientUserManager::class.java)
    }

    private fun decryptString(index: Int, seed: Int, key: Int): String {
      // Only the low 16 bits select the slot, and the result must fall in 0..30 or the array
      // access throws.
      val slot = (index xor key xor 0x30cf) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The base offset is picked by the low byte of the entry's first character; code 255 falls
        // through to 69.
        val base = when (chars[0].code and 0xff) {
          0 -> 246; 1 -> 110; 2 -> 96; 3 -> 119; 4 -> 159; 5 -> 63; 6 -> 107; 7 -> 82; 8 -> 6; 9 -> 2
          10 -> 34; 11 -> 219; 12 -> 128; 13 -> 178; 14 -> 145; 15 -> 154; 16 -> 122; 17 -> 21; 18 -> 17; 19 -> 148
          20 -> 31; 21 -> 106; 22 -> 22; 23 -> 37; 24 -> 18; 25 -> 189; 26 -> 252; 27 -> 20; 28 -> 158; 29 -> 48
          30 -> 0; 31 -> 102; 32 -> 94; 33 -> 71; 34 -> 29; 35 -> 174; 36 -> 165; 37 -> 191; 38 -> 197; 39 -> 240
          40 -> 182; 41 -> 19; 42 -> 245; 43 -> 104; 44 -> 224; 45 -> 166; 46 -> 112; 47 -> 242; 48 -> 121; 49 -> 168
          50 -> 28; 51 -> 97; 52 -> 26; 53 -> 65; 54 -> 237; 55 -> 210; 56 -> 143; 57 -> 50; 58 -> 183; 59 -> 111
          60 -> 4; 61 -> 208; 62 -> 134; 63 -> 38; 64 -> 201; 65 -> 248; 66 -> 244; 67 -> 137; 68 -> 176; 69 -> 1
          70 -> 235; 71 -> 55; 72 -> 236; 73 -> 80; 74 -> 99; 75 -> 209; 76 -> 88; 77 -> 32; 78 -> 239; 79 -> 108
          80 -> 5; 81 -> 133; 82 -> 184; 83 -> 95; 84 -> 136; 85 -> 8; 86 -> 192; 87 -> 49; 88 -> 117; 89 -> 115
          90 -> 73; 91 -> 156; 92 -> 247; 93 -> 53; 94 -> 93; 95 -> 123; 96 -> 220; 97 -> 141; 98 -> 116; 99 -> 169
          100 -> 3; 101 -> 90; 102 -> 172; 103 -> 250; 104 -> 66; 105 -> 179; 106 -> 234; 107 -> 225; 108 -> 195; 109 -> 188
          110 -> 105; 111 -> 203; 112 -> 54; 113 -> 51; 114 -> 72; 115 -> 196; 116 -> 44; 117 -> 56; 118 -> 253; 119 -> 57
          120 -> 194; 121 -> 139; 122 -> 238; 123 -> 89; 124 -> 92; 125 -> 147; 126 -> 193; 127 -> 7; 128 -> 221; 129 -> 140
          130 -> 114; 131 -> 64; 132 -> 40; 133 -> 70; 134 -> 170; 135 -> 36; 136 -> 232; 137 -> 177; 138 -> 83; 139 -> 254
          140 -> 167; 141 -> 14; 142 -> 78; 143 -> 180; 144 -> 46; 145 -> 68; 146 -> 30; 147 -> 132; 148 -> 144; 149 -> 228
          150 -> 213; 151 -> 113; 152 -> 118; 153 -> 186; 154 -> 164; 155 -> 61; 156 -> 255; 157 -> 84; 158 -> 207; 159 -> 138
          160 -> 98; 161 -> 222; 162 -> 101; 163 -> 85; 164 -> 150; 165 -> 86; 166 -> 100; 167 -> 212; 168 -> 199; 169 -> 62
          170 -> 151; 171 -> 74; 172 -> 24; 173 -> 204; 174 -> 251; 175 -> 130; 176 -> 153; 177 -> 206; 178 -> 231; 179 -> 249
          180 -> 11; 181 -> 126; 182 -> 60; 183 -> 15; 184 -> 41; 185 -> 241; 186 -> 187; 187 -> 27; 188 -> 211; 189 -> 52
          190 -> 162; 191 -> 58; 192 -> 43; 193 -> 227; 194 -> 91; 195 -> 173; 196 -> 243; 197 -> 214; 198 -> 39; 199 -> 202
          200 -> 33; 201 -> 59; 202 -> 127; 203 -> 42; 204 -> 152; 205 -> 79; 206 -> 185; 207 -> 155; 208 -> 171; 209 -> 67
          210 -> 47; 211 -> 12; 212 -> 160; 213 -> 9; 214 -> 218; 215 -> 198; 216 -> 25; 217 -> 45; 218 -> 216; 219 -> 233
          220 -> 230; 221 -> 124; 222 -> 175; 223 -> 75; 224 -> 23; 225 -> 142; 226 -> 77; 227 -> 146; 228 -> 190; 229 -> 120
          230 -> 200; 231 -> 229; 232 -> 181; 233 -> 217; 234 -> 10; 235 -> 13; 236 -> 161; 237 -> 16; 238 -> 163; 239 -> 226
          240 -> 223; 241 -> 81; 242 -> 129; 243 -> 157; 244 -> 103; 245 -> 215; 246 -> 205; 247 -> 35; 248 -> 76; 249 -> 109
          250 -> 131; 251 -> 87; 252 -> 149; 253 -> 135; 254 -> 125
          else -> 69
        }
        val mixed = seed xor key
        // Two 8-bit keys come from the low and second bytes of `seed xor key` minus the base,
        // wrapped into 0..255; for example, a low byte of 10 with base 20 gives 10 - 20 + 256 =
        // 246.
        var evenKey = (mixed and 0xff) - base
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - base
        if (oddKey < 0) oddKey += 256
        // Even and odd positions use separate keys. After each character, its key is rotated right
        // by 3 within 8 bits and XORed with the decoded character; for example, a key of 1 rotates
        // to 32.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Cached and interned, so each slot is decoded at most once and later calls return the
        // same string instance.
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }
}
