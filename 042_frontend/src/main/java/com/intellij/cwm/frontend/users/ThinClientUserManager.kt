/*
 * Mirrors a shared UserModel into the state of the base UserManager for the thin client.
 * bindWithModel must run before any other override, since they all read model; it subscribes, for
 * serviceLifetime, to the model's users, followers, follow target and request signals. It feeds
 * them into leadProperty, followersList and user notifications. Outgoing follow and stop-follow
 * requests are fired inside UserRequestFollowingCookie.using, and the matching incoming handlers
 * return early while UserRequestFollowingCookie.isLocalChange holds. The companion object keeps a
 * table of encoded log and error texts and decodes entries on demand, caching each result.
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
import com.jetbrains.thinclient.state.ThinClientState
import com.jetbrains.thinclient.unattendedHost.ThinClientUnattendedHostControlHost

internal class ThinClientUserManager(project: Project) : UserManager(project) {

  /**
   * Assigned only in bindWithModel; as a lateinit property, reading it earlier throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var model: UserModel

  /**
   * Read from ThinClientState on every access rather than cached, so a change in restriction takes
   * effect at once.
   */
  override val cwmActionsAllowed: Boolean get() = !ThinClientState.instance.isRestricted()

  internal fun bindWithModel(userModel: UserModel) {
    model = userModel

    // Pipes each connectable user's connected flag from the model for as long as that entry lives;
    // a user with no userProperties entry at the moment the entry is added is skipped, and nothing
    // here retries when properties arrive later.
    connectableUsers.view(serviceLifetime) { connectableUserLt, _, connectableUser ->
      val properties = model.userProperties[connectableUser.user.userId] ?: return@view
      properties.connected.flowInto(connectableUserLt, connectableUser.connected)
    }

    // Registers a sanitized copy under the per-user lifetime, so the registration ends when the
    // user leaves model.users.
    model.users.view(serviceLifetime) { userLifetime, _, user ->
      registerUser(userLifetime, sanitizeUser(user))
    }

    // Each follower id must already be present in model.users, otherwise error() throws
    // IllegalStateException; addUnique ties the list entry to the id's lifetime in followers.
    model.followers.view(serviceLifetime) { userLifetime, _, userId ->
      val key = 67445055919915L.toInt()
      val follower = model.users[userId]
        ?: error(decodeString(-1184479590 - 12023, -1184479590 - 10819, key) + userId +
                 decodeString(-1184479590 - 11998, -1184479590 - 16957, key))
      // The message is built inside the lambda, so decoding happens only when debug logging is
      // enabled.
      logger.debug {
        decodeString(-1184479590 - 11997, 1184479590 - 8658, key) + follower.userId.clientIdValue +
        decodeString(-1184479590 - 11996, 1184479590 + 3134, key) + follower.name
      }
      followersList.addUnique(userLifetime, follower)
    }

    // follow holds the model key of the user being followed, or null; leadProperty becomes null
    // both for a null id and for a key that has no entry in users.
    model.follow.advise(serviceLifetime) { id ->
      val key = 100945051256830L.toInt()
      if (id == null) {
        logger.debug { decodeString(-434890260 + -(-28030).toChar().code, 434890260 + (-30342).toChar().code, key) }
      }
      else {
        logger.debug { decodeString(-434890260 + -(-28033).toChar().code, 434890260 + 26823, key) + id }
      }
      leadProperty.value = id?.let { model.users[it] }
    }

    // Handles a follow request arriving from the model; a request fired locally by
    // requestFollowing is ignored here.
    model.followingRequest.advise(serviceLifetime) { req ->
      if (UserRequestFollowingCookie.isLocalChange) return@advise
      val key = 93235937672935L.toInt()
      val user = model.users[req.userId]
        ?: error(decodeString(-787599630 - -20356, 787599630 + 2932, key) + req.userId +
                 decodeString(-787599630 - -20357, -787599630 - 1452, key))
      logger.debug {
        decodeString(-787599630 - -20358, 787599630 - 10426, key) + user.userId.clientIdValue +
        decodeString(-787599630 - -20359, 787599630 - 18028, key) + user.name
      }
      // startFollowing runs only from the callback handed to the notification, not directly from
      // this handler.
      UserNotifications.askForFollowOtherUser(project, user, req.force) {
        startFollowing(user)
      }
    }

    // Handles a stop request from the model; check throws IllegalStateException unless the id is
    // the local user's own id.
    model.stopFollowingRequest.advise(serviceLifetime) { id ->
      if (UserRequestFollowingCookie.isLocalChange) return@advise
      val key = 81669640933449L.toInt()
      check(me.value?.userId == id) { decodeString(-837799440 - -7909, 837799440 - 8273, key) }
      // Stops following and notifies only when there is a current lead; otherwise the request has
      // no effect.
      if (lead.value != null) {
        logger.debug { decodeString(-837799440 - -7906, 837799440 + 7241, key) }
        stopFollowing()
        GuestNotifications.showFollowingStoppedNotification(project)
      }
    }

    // Unlike the request handlers, this one has no cookie check and shows the notification for
    // every retarget event.
    model.followingRetarget.advise(serviceLifetime) { retarget ->
      UserNotifications.showFollowingRetargetNotification(project, retarget.fromUser, retarget.toUser)
    }

    // Deferred to a later run on the application's event queue, so the session is marked enabled
    // only after bindWithModel has returned with all subscriptions in place.
    application.invokeLater {
      sessionEnabledProperty.set(true)
    }
  }

  // Strips characters that are not allowed in user names.
  private fun sanitizeUser(user: RdUserModel): RdUserModel =
    RdUserModel(user.userId, user.name.replace(RdConstants.notAllowedNameCharactersRegex, ""), user.colorBucket)

  override fun jumpTo(user: RdUserModel) {
    logger.debug {
      decodeString(-754438920 - 29157, 754438920 + (-21661).toChar().code, 133376668875665L.toInt()) + user.userId
    }
    model.jumpTo.fire(user.userId)
  }

  /**
   * singleOrNull yields null when no entry, or more than one entry, has this userId, and that null
   * clears follow just as stopFollowing does.
   */
  override fun startFollowing(user: RdUserModel) {
    val id = model.users.entries.singleOrNull { it.value.userId == user.userId }?.key
    model.follow.value = id
    // Wraps lead.value as read after follow was written.
    recentLead = Property(lead.value)
  }

  /**
   * lead is snapshotted before follow is cleared, so recentLead keeps the user that was being
   * followed rather than the cleared value.
   */
  override fun stopFollowing() {
    val lastLead = Property(lead.value)
    model.follow.value = null
    recentLead = lastLead
  }

  /**
   * The cookie marks this fire as a local change, so the followingRequest handler in bindWithModel
   * returns without acting on it.
   */
  override fun requestFollowing(user: RdUserModel, force: Boolean) {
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
   * Returns null when the id has no entry in model.users.
   */
  override fun getUserById(id: RdUserId): RdUserModel? {
    return model.users[id]
  }

  override fun getUserProperties(user: RdUserModel): RdUserProperties? {
    return model.userProperties[user.userId]
  }

  /**
   * Appends a separator and a kick action only when an unattended-host control session exists and
   * the user is not the host; otherwise the base list is returned unchanged.
   */
  override fun createUserActions(user: RdUserModel): List<AnAction> {
    val session: RemoteControlSession? =
      ThinClientUnattendedHostControlHost.getInstance().session.value?.model?.session?.value

    if (session == null || user.isHost) {
      return super.createUserActions(user)
    }

    return super.createUserActions(user) + listOf(Separator(), createKickAction(session, user))
  }

  companion object {
    /**
     * Filled once in init; decodedStrings has the same 31 slots and caches decoded entries.
     */
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>
    private val logger: Logger

    // Unpacks the encoded string table: length-prefixed chunks, each XOR-masked with a per-part key.
    init {
      // count advances once per chunk and indexes the next free slot.
      val strings = arrayOfNulls<String>(31)
      var count = 0
      var data = ""
      var key = 42
      var length = 7
      var index = -1
      var lastPart = false
      // Runs two passes, the first with key 42 and a first chunk length of 7, the second with key
      // 96 and a length of 8; within a pass, the char after each chunk gives the next chunk's
      // length.
      while (true) {
        index++
        val chars = data.substring(index, index + length).toCharArray()
        for (position in chars.indices) {
          // The mask cycles with period 7 over the position within a chunk and is XORed with the
          // pass key before it is applied.
          val mask = when (position % 7) {
            0 -> 94
            1 -> 82
            2 -> 2
            3 -> 10
            4 -> 47
            5 -> 118
            else -> 97
          }
          chars[position] = (chars[position].code xor (key xor mask)).toChar()
        }
        strings[count++] = String(chars).intern()
        index += length
        // When no char follows the chunk, the pass is over.
        if (index < data.length) {
          length = data[index].code
          continue
        }
        if (lastPart) break
        data = ""
        key = 96
        length = 8
        index = -1
        lastPart = true
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(31)
      logger = Logger.getInstance(ThinClientUserManager::class.java)
    }

    // Decodes the string selected by the arguments and caches the result.
    private fun decodeString(selector: Int, seed: Int, salt: Int): String {
      // XORs selector, salt and a constant and keeps the low 16 bits as the table index; call
      // sites pass their handler's key as salt.
      val index = (selector xor salt xor 0xffff8087.toInt()) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // The shift is chosen by the low byte of the first encoded char.
        val shift = when (chars[0].code and 0xff) {
          0 -> 152; 1 -> 248; 2 -> 189; 3 -> 110; 4 -> 78; 5 -> 43; 6 -> 80; 7 -> 84
          8 -> 123; 9 -> 26; 10 -> 206; 11 -> 247; 12 -> 63; 13 -> 4; 14 -> 161; 15 -> 83
          16 -> 44; 17 -> 30; 18 -> 125; 19 -> 231; 20 -> 68; 21 -> 124; 22 -> 36; 23 -> 16
          24 -> 179; 25 -> 38; 26 -> 136; 27 -> 23; 28 -> 33; 29 -> 229; 30 -> 112; 31 -> 0
          32 -> 160; 33 -> 216; 34 -> 97; 35 -> 181; 36 -> 55; 37 -> 3; 38 -> 240; 39 -> 56
          40 -> 241; 41 -> 5; 42 -> 47; 43 -> 100; 44 -> 107; 45 -> 250; 46 -> 201; 47 -> 46
          48 -> 41; 49 -> 233; 50 -> 253; 51 -> 12; 52 -> 40; 53 -> 246; 54 -> 10; 55 -> 235
          56 -> 7; 57 -> 242; 58 -> 169; 59 -> 60; 60 -> 101; 61 -> 146; 62 -> 239; 63 -> 254
          64 -> 52; 65 -> 102; 66 -> 87; 67 -> 182; 68 -> 103; 69 -> 94; 70 -> 140; 71 -> 18
          72 -> 162; 73 -> 137; 74 -> 175; 75 -> 145; 76 -> 198; 77 -> 70; 78 -> 165; 79 -> 42
          80 -> 191; 81 -> 214; 82 -> 143; 83 -> 139; 84 -> 245; 85 -> 205; 86 -> 69; 87 -> 211
          88 -> 74; 89 -> 59; 90 -> 72; 91 -> 111; 92 -> 173; 93 -> 98; 94 -> 91; 95 -> 132
          96 -> 176; 97 -> 58; 98 -> 210; 99 -> 236; 100 -> 93; 101 -> 53; 102 -> 172; 103 -> 6
          104 -> 148; 105 -> 88; 106 -> 121; 107 -> 255; 108 -> 67; 109 -> 225; 110 -> 76; 111 -> 62
          112 -> 34; 113 -> 61; 114 -> 212; 115 -> 22; 116 -> 92; 117 -> 238; 118 -> 35; 119 -> 109
          120 -> 203; 121 -> 167; 122 -> 186; 123 -> 117; 124 -> 82; 125 -> 57; 126 -> 184; 127 -> 197
          128 -> 89; 129 -> 164; 130 -> 37; 131 -> 126; 132 -> 119; 133 -> 133; 134 -> 77; 135 -> 32
          136 -> 227; 137 -> 99; 138 -> 11; 139 -> 150; 140 -> 188; 141 -> 252; 142 -> 17; 143 -> 39
          144 -> 168; 145 -> 25; 146 -> 1; 147 -> 49; 148 -> 105; 149 -> 226; 150 -> 141; 151 -> 220
          152 -> 81; 153 -> 153; 154 -> 157; 155 -> 243; 156 -> 50; 157 -> 45; 158 -> 104; 159 -> 73
          160 -> 194; 161 -> 79; 162 -> 209; 163 -> 190; 164 -> 192; 165 -> 195; 166 -> 14; 167 -> 163
          168 -> 244; 169 -> 224; 170 -> 230; 171 -> 174; 172 -> 204; 173 -> 183; 174 -> 66; 175 -> 31
          176 -> 113; 177 -> 159; 178 -> 237; 179 -> 135; 180 -> 51; 181 -> 96; 182 -> 85; 183 -> 154
          184 -> 177; 185 -> 114; 186 -> 75; 187 -> 155; 188 -> 228; 189 -> 28; 190 -> 213; 191 -> 128
          192 -> 147; 193 -> 208; 194 -> 223; 195 -> 122; 196 -> 21; 197 -> 127; 198 -> 196; 199 -> 131
          200 -> 251; 201 -> 232; 202 -> 249; 203 -> 221; 204 -> 193; 205 -> 130; 206 -> 65; 207 -> 116
          208 -> 149; 209 -> 27; 210 -> 90; 211 -> 29; 212 -> 71; 213 -> 115; 214 -> 218; 215 -> 219
          216 -> 54; 217 -> 144; 218 -> 202; 219 -> 15; 220 -> 8; 221 -> 95; 222 -> 138; 223 -> 2
          224 -> 19; 225 -> 200; 226 -> 207; 227 -> 166; 228 -> 170; 229 -> 106; 230 -> 215; 231 -> 13
          232 -> 64; 233 -> 187; 234 -> 151; 235 -> 108; 236 -> 86; 237 -> 120; 238 -> 234; 239 -> 129
          240 -> 48; 241 -> 217; 242 -> 158; 243 -> 199; 244 -> 134; 245 -> 142; 246 -> 171; 247 -> 180
          248 -> 185; 249 -> 178; 250 -> 156; 251 -> 9; 252 -> 222; 253 -> 24; 254 -> 20
          else -> 118
        }
        // The low byte of seed xor salt starts the even-position key, and the second byte starts
        // the odd-position key. Each key has shift subtracted and is wrapped into 0..255; for
        // example, a low byte of 10 with shift 43 gives -33, then 223.
        val mixed = seed xor salt
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // After each char is XORed, its key is rotated right by 3 within 8 bits and XORed with the
        // decoded char. Every output therefore depends on all earlier chars at positions of the
        // same parity.
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        // Later calls with the same index return the cached string without decoding again.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
