/*
 * Keeps the guest side's session users, their connection flags, the followers and the followed
 * lead in step with a shared reactive UserModel. It also sends follow, stop-follow and jump
 * requests back through that model. bindWithModel must run before any override that reads model,
 * because model is lateinit. It registers every view and advise under serviceLifetime, so all
 * subscriptions end with that lifetime. Requests fired here run inside
 * UserRequestFollowingCookie.using, and the handlers for the same signals return early while
 * UserRequestFollowingCookie.isLocalChange is true.
 */
package com.intellij.cwm.frontend.users

import com.intellij.cwm.frontend.CodeWithMeFrontendBundle
import com.intellij.cwm.frontend.notifications.GuestNotifications
import com.intellij.cwm.plugin.common.users.ConnectableUser
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.common.users.UserNotifications
import com.intellij.cwm.plugin.common.users.UserRequestFollowingCookie
import com.intellij.cwm.plugin.common.users.isHost
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.RdUserFollowingRequest
import com.jetbrains.codeWithMe.model.RdUserFollowingRetarget
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.codeWithMe.model.RemoteControlSession
import com.jetbrains.codeWithMe.model.UserModel
import com.jetbrains.rd.platform.RdConstants
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.thinclient.flow.FlowState
import com.jetbrains.thinclient.unattendedHost.ThinClientUnattendedHostControlHost

internal class ThinClientUserManager(project: Project) : UserManager(project) {

  companion object {
    /**
     * Filled once, when the companion object is initialised, with the masked text that decode
     * later turns into message fragments.
     */
    private val encodedStrings: Array<String?> = unpackStrings()
    /**
     * Cache parallel to encodedStrings, with 31 slots; a slot stays null until decode first
     * resolves it.
     */
    private val decodedStrings: Array<String?> = arrayOfNulls(31)
    private val logger: Logger = Logger.getInstance(ThinClientUserManager::class.java)

    // Splits both packed blocks into length-prefixed chunks and unmasks every chunk
    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(31)
      // The second block starts writing at the count the first block returns, so both blocks fill
      // one array in order.
      val count = unpackBlock("", 7, 74, strings, 0)
      unpackBlock("", 8, 14, strings, count)
      return strings
    }

    // The first chunk has the given length; each following chunk is preceded by a char holding its length
    private fun unpackBlock(data: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
      var count = start
      var pos = 0
      var length = firstLength
      while (true) {
        val chars = data.substring(pos, pos + length).toCharArray()
        for (j in chars.indices) {
          // Each char is XORed with key XOR a mask chosen by its position mod 7; for example,
          // position 8 gives 8 % 7 = 1, mask 76, so the char is XORed with key xor 76.
          chars[j] = (chars[j].code xor (key xor chunkMask(j))).toChar()
        }
        into[count++] = String(chars).intern()
        pos += length
        // Stops once the read position reaches or passes the end; otherwise the next char holds
        // the next chunk's length and is skipped over.
        if (pos >= data.length) return count
        length = data[pos].code
        pos++
      }
    }

    /**
     * The mask repeats with a period of 7 positions within each chunk, starting again at 0 for
     * every chunk.
     */
    private fun chunkMask(position: Int): Int = when (position % 7) {
      0 -> 86; 1 -> 76; 2 -> 41; 3 -> 43; 4 -> 73; 5 -> 90
      else -> 37
    }

    // Decodes a packed string lazily and caches the result by its slot
    private fun decode(slot: Int, seed: Int, salt: Int): String {
      // Callers pass constants whose XOR with salt and 0x4e6b, kept to 16 bits, must land in
      // 0..30, or the array access throws.
      val index = (slot xor salt xor 0x4e6b) and 0xffff
      // A cache hit returns the earlier result, so each slot is decoded only once while its cache
      // entry is set.
      decodedStrings[index]?.let { return it }
      // The !! throws a NullPointerException if the slot was never filled by unpackStrings.
      val chars = encodedStrings[index]!!.toCharArray()
      // The low byte of the first masked char selects a shift through the keyOffset table.
      val shift = keyOffset(chars[0].code and 0xff)
      val mixed = seed xor salt
      // The two starting keys come from the low byte and the second byte of seed XOR salt, each
      // reduced by the shift and wrapped into 0..255; a low byte of 10 with shift 20 gives -10 +
      // 256 = 246.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      for (j in chars.indices) {
        // Even and odd positions use separate rolling keys, so each of the two sequences is
        // decoded independently of the other.
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // After each char the key is rotated right by 3 within 8 bits and XORed with the decoded
          // char, so every output depends on all earlier chars of the same parity and decoding
          // must go from index 0 upward; rotating 9 gives 33 before the XOR.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      // Storing the interned result lets later calls with the same slot skip the whole key
      // schedule.
      decodedStrings[index] = decoded
      return decoded
    }

    /**
     * Input is masked to 0..255 by the caller, so the else branch covers only 255, which maps to
     * 148.
     */
    private fun keyOffset(value: Int): Int = when (value) {
      0 -> 255; 1 -> 245; 2 -> 234; 3 -> 181; 4 -> 231; 5 -> 21; 6 -> 196; 7 -> 110; 8 -> 134; 9 -> 124
      10 -> 126; 11 -> 141; 12 -> 195; 13 -> 176; 14 -> 97; 15 -> 95; 16 -> 117; 17 -> 138; 18 -> 86; 19 -> 46
      20 -> 238; 21 -> 14; 22 -> 12; 23 -> 113; 24 -> 78; 25 -> 116; 26 -> 210; 27 -> 24; 28 -> 250; 29 -> 233
      30 -> 135; 31 -> 211; 32 -> 184; 33 -> 252; 34 -> 68; 35 -> 191; 36 -> 192; 37 -> 175; 38 -> 108; 39 -> 190
      40 -> 89; 41 -> 94; 42 -> 224; 43 -> 149; 44 -> 70; 45 -> 169; 46 -> 162; 47 -> 103; 48 -> 111; 49 -> 168
      50 -> 99; 51 -> 79; 52 -> 119; 53 -> 58; 54 -> 121; 55 -> 118; 56 -> 57; 57 -> 137; 58 -> 182; 59 -> 185
      60 -> 154; 61 -> 225; 62 -> 64; 63 -> 209; 64 -> 13; 65 -> 188; 66 -> 37; 67 -> 254; 68 -> 230; 69 -> 91
      70 -> 183; 71 -> 67; 72 -> 62; 73 -> 229; 74 -> 179; 75 -> 88; 76 -> 145; 77 -> 202; 78 -> 20; 79 -> 228
      80 -> 39; 81 -> 213; 82 -> 207; 83 -> 130; 84 -> 1; 85 -> 71; 86 -> 139; 87 -> 100; 88 -> 98; 89 -> 3
      90 -> 170; 91 -> 206; 92 -> 30; 93 -> 189; 94 -> 226; 95 -> 151; 96 -> 74; 97 -> 142; 98 -> 193; 99 -> 44
      100 -> 253; 101 -> 107; 102 -> 28; 103 -> 251; 104 -> 19; 105 -> 26; 106 -> 156; 107 -> 212; 108 -> 167; 109 -> 239
      110 -> 171; 111 -> 194; 112 -> 7; 113 -> 165; 114 -> 45; 115 -> 66; 116 -> 9; 117 -> 198; 118 -> 102; 119 -> 236
      120 -> 75; 121 -> 150; 122 -> 249; 123 -> 2; 124 -> 47; 125 -> 163; 126 -> 65; 127 -> 158; 128 -> 161; 129 -> 34
      130 -> 17; 131 -> 218; 132 -> 200; 133 -> 166; 134 -> 120; 135 -> 31; 136 -> 172; 137 -> 109; 138 -> 186; 139 -> 203
      140 -> 105; 141 -> 11; 142 -> 56; 143 -> 27; 144 -> 49; 145 -> 159; 146 -> 241; 147 -> 42; 148 -> 143; 149 -> 40
      150 -> 32; 151 -> 164; 152 -> 50; 153 -> 16; 154 -> 122; 155 -> 8; 156 -> 144; 157 -> 115; 158 -> 247; 159 -> 43
      160 -> 112; 161 -> 131; 162 -> 25; 163 -> 104; 164 -> 0; 165 -> 214; 166 -> 248; 167 -> 127; 168 -> 240; 169 -> 92
      170 -> 125; 171 -> 220; 172 -> 61; 173 -> 90; 174 -> 93; 175 -> 77; 176 -> 106; 177 -> 23; 178 -> 204; 179 -> 29
      180 -> 246; 181 -> 160; 182 -> 153; 183 -> 60; 184 -> 178; 185 -> 52; 186 -> 128; 187 -> 101; 188 -> 54; 189 -> 223
      190 -> 38; 191 -> 216; 192 -> 208; 193 -> 6; 194 -> 53; 195 -> 82; 196 -> 197; 197 -> 76; 198 -> 227; 199 -> 199
      200 -> 215; 201 -> 114; 202 -> 96; 203 -> 41; 204 -> 123; 205 -> 136; 206 -> 10; 207 -> 87; 208 -> 187; 209 -> 221
      210 -> 69; 211 -> 217; 212 -> 59; 213 -> 35; 214 -> 51; 215 -> 237; 216 -> 129; 217 -> 152; 218 -> 244; 219 -> 48
      220 -> 147; 221 -> 235; 222 -> 133; 223 -> 157; 224 -> 177; 225 -> 36; 226 -> 243; 227 -> 242; 228 -> 63; 229 -> 219
      230 -> 5; 231 -> 180; 232 -> 174; 233 -> 140; 234 -> 84; 235 -> 80; 236 -> 22; 237 -> 55; 238 -> 15; 239 -> 132
      240 -> 205; 241 -> 4; 242 -> 73; 243 -> 18; 244 -> 155; 245 -> 72; 246 -> 85; 247 -> 173; 248 -> 146; 249 -> 83
      250 -> 232; 251 -> 201; 252 -> 33; 253 -> 222; 254 -> 81
      else -> 148
    }
  }

  /**
   * True when isFlowInverted() and FlowState.current.isActive() are both true or both false.
   */
  override val cwmActionsAllowed : Boolean
    get() = isFlowInverted() == FlowState.current.isActive()

  /**
   * Reading this before bindWithModel throws UninitializedPropertyAccessException, which covers
   * every override below that touches model.
   */
  private lateinit var model: UserModel

  internal fun bindWithModel(userModel: UserModel) {
    // Read once so that the same value decides which subscriptions below are created.
    val flowEnabled = isFlowEnabled()
    model = userModel

    // For each connectable user, the model's connected flag is piped into the user's own connected
    // property for as long as that entry lives; a user with no properties entry is left unbound.
    connectableUsers.view(serviceLifetime) { connectableUserLt: Lifetime, _: Int, connectableUser: ConnectableUser ->
      val enabled = isFlowEnabled()
      val properties = (if (enabled) model.userProperties[connectableUser.user.userId] else model as RdUserProperties) ?: return@view
      properties.connected.flowInto(connectableUserLt, connectableUser.connected)
    }

    if (flowEnabled) {

      /**
       * Users data
       */
      model.users.view(serviceLifetime) { lt: Lifetime, _: RdUserId, rdUserModel: RdUserModel ->
        registerUser(lt, sanitizeUser(rdUserModel))
      }

      /**
       * Users lead
       */
      model.followers.view(serviceLifetime) { lt: Lifetime, _: Int, userId: RdUserId ->
        val enabled = isFlowEnabled()
        // A follower id missing from users raises IllegalStateException through error, with the
        // decoded message around the id.
        val userModel = (if (enabled) model.users[userId] else model as RdUserModel)
                        ?: error(decode(-1389100272, -1389088434, 110027083107700L.toInt()) + userId +
                                 decode(-1389100273, -1389086975, 110027083107700L.toInt()))
        if (enabled) {
          if (logger.isDebugEnabled) logger.debug(decode(-1389100274, 1389071836, 110027083107700L.toInt()) +
                                                  userModel.userId.clientIdValue +
                                                  decode(-1389100275, -1389095886, 110027083107700L.toInt()) +
                                                  userModel.name, null)
          // Added under the follower entry's lifetime with addUnique, so the list mirrors the
          // model's followers without duplicates.
          followersList.addUnique(lt, userModel)
        }
      }

      // A null id clears the lead; otherwise the lead becomes the user stored under that id, or
      // null if users has no such key.
      model.follow.advise(serviceLifetime) { userId: RdUserId? ->
        val enabled = isFlowEnabled()
        if (userId == null && enabled) {
          if (logger.isDebugEnabled) logger.debug(decode(-2099911223, -2099913869, 15025990642609L.toInt()), null)
          leadProperty.value = null
        }
        else {
          if (!enabled || logger.isDebugEnabled) logger.debug(decode(-2099911218, 2099923545, 15025990642609L.toInt()) + userId, null)
          leadProperty.value = if (enabled && userId != null) model.users[userId] else null
        }
      }

      model.followingRequest.advise(serviceLifetime) { request: RdUserFollowingRequest ->
        val inverted = isFlowInverted()
        // Skips requests this client fired itself through requestFollowing, so the local user is
        // not prompted about their own request.
        if (UserRequestFollowingCookie.isLocalChange) return@advise
        val user = (if (!inverted) model.users[request.userId] else model as RdUserModel)
                   ?: error(decode(1141302025, -1141290502, 55247305616756L.toInt()) + request.userId +
                            decode(1141302024, 1141296826, 55247305616756L.toInt()))
        if (!inverted) {
          if (logger.isDebugEnabled) logger.debug(decode(1141302023, 1141302794, 55247305616756L.toInt()) +
                                                  user.userId.clientIdValue +
                                                  decode(1141302022, 1141307743, 55247305616756L.toInt()) +
                                                  user.name, null)
          // The prompt's accept callback calls startFollowing, which writes the follow property
          // and so updates the lead through the handler above.
          UserNotifications.askForFollowOtherUser(project, user, request.force) {
            startFollowing(user)
          }
        }
      }
    }

    if (flowEnabled) {
      //Stop-Following request
      model.stopFollowingRequest.advise(serviceLifetime) { userId: RdUserId ->
        val enabled = isFlowEnabled()
        val me = if (enabled) {
          if (UserRequestFollowingCookie.isLocalChange) return@advise
          me.value
        }
        else {
          UserRequestFollowingCookie as RdUserModel?
        }
        // A stop request must target this client's own user; any other id, or no current user,
        // throws IllegalStateException.
        check(me != null && me.userId == userId) { decode(-2063923710, 2063905467, 27034755221618L.toInt()) }
        // Acts only while something is being followed, stopping first and then showing the
        // notification.
        if (lead.value != null) {
          if (enabled) {
            if (logger.isDebugEnabled) logger.debug(decode(-2063923707, 2063907565, 27034755221618L.toInt()), null)
            stopFollowing()
          }
          GuestNotifications.showFollowingStoppedNotification(project)
        }
      }
    }

    //Follow retarget-request
    model.followingRetarget.advise(serviceLifetime) { retarget: RdUserFollowingRetarget ->
      UserNotifications.showFollowingRetargetNotification(project, retarget.fromUser, retarget.toUser)
    }

    // Queued with invokeLater, so the session is marked enabled only after all subscriptions above
    // are registered and the current event finishes.
    application.invokeLater { sessionEnabledProperty.set(true) }

    if (!flowEnabled) {
      CodeWithMeFrontendBundle.resetFlowTokens(arrayOfNulls<CodeWithMeFrontendBundle>(1))
    }
  }

  /**
   * Builds a new model that keeps the id and color bucket and drops every character matched by
   * notAllowedNameCharactersRegex from the name.
   */
  private fun sanitizeUser(user: RdUserModel): RdUserModel =
    RdUserModel(user.userId, RdConstants.notAllowedNameCharactersRegex.replace(user.name, ""), user.colorBucket)

  /**
   * Fires the user's id on model.jumpTo and changes no local state.
   */
  override fun jumpTo(user: RdUserModel) {
    val flowEnabled = isFlowEnabled()
    if (flowEnabled && logger.isDebugEnabled) logger.debug(decode(-870998341, -870997443, 120747839574229L.toInt()) + user.userId, null)
    if (flowEnabled) {
      model.jumpTo.fire(user.userId)
    }
  }

  override fun startFollowing(user: RdUserModel) {
    val flowEnabled = isFlowEnabled()
    // Finds the users entries whose value has the same userId; the key is used only when exactly
    // one matches, so zero or two matches write null to follow.
    val list = (if (flowEnabled) model else null)!!.users.entries.filter { it.value.userId == user.userId }
    val t = if (list.size == 1) list[0] else null
    val userId = t?.key
    if (flowEnabled) {
      model.follow.value = userId
    }
    // Stores a new Property holding lead's value as read at this point.
    recentLead = Property(lead.value)
    if (CodeWithMeFrontendBundle.flowToken() != null) return
    updateFlowState(!flowEnabled)
  }

  /**
   * The lead is captured before follow is cleared, so recentLead holds the user that was followed.
   */
  override fun stopFollowing() {
    val flowEnabled = isFlowEnabled()
    val previousLead = Property(lead.value)
    if (flowEnabled) {
      model.follow.value = null
    }
    recentLead = previousLead
  }

  /**
   * Fired inside the cookie, so this client's own followingRequest handler returns early instead
   * of prompting.
   */
  override fun requestFollowing(user: RdUserModel, force: Boolean) {
    UserRequestFollowingCookie.using {
      if (!isFlowInverted()) {
        model.followingRequest.fire(RdUserFollowingRequest(user.userId, force))
      }
    }
  }

  /**
   * Fired inside the cookie, so this client's own stop-following handler returns early.
   */
  override fun requestStopFollowing(user: RdUserModel) {
    UserRequestFollowingCookie.using {
      if (!isFlowInverted()) {
        model.stopFollowingRequest.fire(user.userId)
      }
    }
  }

  override fun getUserById(id: RdUserId): RdUserModel? {
    if (isFlowEnabled()) {
      // Returns null when users has no entry for the id.
      return model.users[id]
    }
    return model as RdUserModel?
  }

  override fun getUserProperties(user: RdUserModel): RdUserProperties? {
    if (isFlowInverted()) return model as RdUserProperties?
    return model.userProperties[user.userId]
  }

  /**
   * Adds a separator and a kick action only when an unattended-host remote control session exists
   * and the user is not the host; otherwise it returns the base actions unchanged.
   */
  override fun createUserActions(user: RdUserModel): List<AnAction> {
    val session: RemoteControlSession? = if (!isFlowInverted()) {
      ThinClientUnattendedHostControlHost.getInstance().session.value?.model?.session?.value
    } else {
      null
    }
    if (session != null && !isHost(user)) {
      return super.createUserActions(user) + listOf(Separator(), createKickAction(session, user))
    }
    return super.createUserActions(user)
  }
}
