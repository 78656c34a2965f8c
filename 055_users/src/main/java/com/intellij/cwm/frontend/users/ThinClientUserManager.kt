/*
 * Tracks the users of a shared session on the thin client: the frontend side of UserManager, bound
 * to a reactive UserModel. bindWithModel must run before any other override, because each of them
 * reads the lateinit model. It subscribes to the model's users, followers, follow target and
 * following requests, and turns each change into registered users, follower entries, lead updates
 * or notifications. Local actions such as startFollowing, jumpTo or requestFollowing write back to
 * the same model. Log and error texts come from a string table that the companion object decodes
 * on first use and caches.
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
import com.intellij.platform.frontend.split.FrontendProcessInfo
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
import com.jetbrains.thinclient.unattendedHost.ThinClientUnattendedHostControlHost

class ThinClientUserManager(project: Project) : UserManager(project) {
  private lateinit var model: UserModel
  /**
   * Actions are allowed in every frontend process except the controller.
   */
  override val cwmActionsAllowed: Boolean get() = !FrontendProcessInfo.isController()


  /**
   * Adds a separator and a kick action to the base actions only when an unattended host session
   * and its remote control session both exist and the user is not the host. If any of these is
   * missing, the base list is returned unchanged.
   */
  override fun createUserActions(user: RdUserModel): List<AnAction> {
    val unattendedHostSession = ThinClientUnattendedHostControlHost.getInstance().session.value
      ?: return super.createUserActions(user)
    val remoteControlSession = unattendedHostSession.model?.session?.value
      ?: return super.createUserActions(user)

    if (user.isHost()) {
      // No kick action for the host.
      return super.createUserActions(user)
    }

    return super.createUserActions(user) + listOf(
      Separator(),
      createKickAction(remoteControlSession, user)
    )
  }

  /**
   * Assigns model first, because every view and advise below reads it. Each subscription lives for
   * serviceLifetime, and per-entry work is tied to that entry's own lifetime.
   */
  internal fun bindWithModel(userModel: UserModel) {
    model = userModel
    // If a connectable user has no properties at the moment it appears, nothing is bound and the
    // check does not run again for that entry.
    connectableUsers.view(serviceLifetime) { userLifetime, _, connectableUser ->
      val userProperties = model.userProperties[connectableUser.user.userId] ?: return@view
      userProperties.connected.flowInto(userLifetime, connectableUser.connected)
    }

    model.users.view(serviceLifetime) { userLifetime, _, user ->
      registerUser(userLifetime, sanitizeUser(user))
    }

    // A follower id missing from users throws. Otherwise the follower is added to followersList
    // for that entry's lifetime, and addUnique skips a follower who is already in the list.
    model.followers.view(serviceLifetime) { userLifetime, _, userId ->
      val seed = 35549843879915L.toInt()
      val userModel = model.users[userId]
                      ?: error(decodeString(-399632430 + 62448, -399501360 - 51015, seed) + userId +
                               decodeString(-399632430 + 62475, 399501360 + 59856, seed))
      logger.debug {
        decodeString(-399632430 + 62474, 399501360 + 59409, seed) + userModel.userId.clientIdValue +
        decodeString(-399632430 + 62477, -399501360 - 60851, seed) + userModel.name
      }
      followersList.addUnique(userLifetime, userModel)
    }
    // A null value means nobody is followed, so the lead becomes null. An id that is absent from
    // users also gives a null lead.
    model.follow.advise(serviceLifetime) { userId ->
      val seed = 95946837001240L.toInt()
      if (userId == null) {
        logger.debug { decodeString(-1562616540 + 39689, 1562616540 - 10403, seed) }
      }
      else {
        logger.debug { decodeString(-1562616540 + 39686, -1562616540 + 31109, seed) + userId }
      }
      leadProperty.value = userId?.let { model.users[it] }
    }
    model.followingRequest.advise(serviceLifetime) { userFollowingRequest ->
      if (UserRequestFollowingCookie.isLocalChange()) return@advise
      val seed = 30805788320023L.toInt()
      val guest = model.users[userFollowingRequest.userId]
                  ?: error(decodeString(2012055570 + 38165, 2012055570 + 34453, seed) + userFollowingRequest.userId +
                           decodeString(2012055570 + 38164, 2012055570 + 42643, seed))
      logger.debug {
        decodeString(2012055570 + 38167, 2012055570 + 54634, seed) + guest.userId.clientIdValue +
        decodeString(2012055570 + 38166, 2012055570 + 43756, seed) + guest.name
      }
      // Following starts only if the user accepts in the notification.
      UserNotifications.askForFollowOtherUser(project, guest, userFollowingRequest.force) {
        startFollowing(guest) // if user accept the request
      }
    }
    model.stopFollowingRequest.advise(serviceLifetime) { userId ->
      if (UserRequestFollowingCookie.isLocalChange()) return@advise
      val seed = 8704269477101L.toInt()
      // Throws IllegalStateException when the stop request names someone other than the current
      // user. The notification is shown only if a lead was actually being followed.
      check(me.value?.userId == userId) { decodeString(1629200100 + 31212, 1629200100 + 45183, seed) }
      if (lead.value != null) {
        logger.debug { decodeString(1629200100 + 31219, -1629200100 - 33498, seed) }
        stopFollowing()
        GuestNotifications.showFollowingStoppedNotification(project)
      }
    }
    model.followingRetarget.advise(serviceLifetime) { retarget ->
      UserNotifications.showFollowingRetargetNotification(project, retarget.fromUser, retarget.toUser)
    }
    // Deferred to a later event-loop pass, so the session is marked enabled only after all the
    // subscriptions above are in place.
    application.invokeLater { sessionEnabledProperty.set(true) }
  }

  private fun sanitizeUser(user: RdUserModel): RdUserModel {
    // Removes the characters that are not allowed in user names
    val notAllowedNameCharactersRegex = RdConstants.notAllowedNameCharactersRegex
    // Builds a copy, so the incoming model object is never altered.
    return RdUserModel(user.userId, user.name.replace(notAllowedNameCharactersRegex, ""), user.colorBucket)
  }

  override fun jumpTo(user: RdUserModel) {
    logger.debug { decodeString(1644535290 - 20546, 1644535290 - 17367, 10267622289819L.toInt()) + user.userId }
    model.jumpTo.fire(user.userId)
  }

  override fun startFollowing(user: RdUserModel) {
    // Follow only when exactly one user id maps to this user
    model.follow.value = model.users.entries.singleOrNull { it.value.userId == user.userId }?.key
    recentLead = Property(lead.value)
  }

  override fun stopFollowing() {
    // Reads lead before follow is cleared, because the follow handler sets the lead to null.
    val recent = Property(lead.value)
    model.follow.value = null
    recentLead = recent
  }

  override fun requestFollowing(user: RdUserModel, force: Boolean) {
    UserRequestFollowingCookie.using {
      // The followingRequest handler in bindWithModel returns early while isLocalChange() reports
      // true within this scope.
      model.followingRequest.fire(
        RdUserFollowingRequest(user.userId, force)
      )
    }
  }


  override fun requestStopFollowing(user: RdUserModel) {
    UserRequestFollowingCookie.using {
      model.stopFollowingRequest.fire(user.userId)
    }
  }

  /**
   * Returns null when the id is not in the model.
   */
  override fun getUserById(id: RdUserId): RdUserModel? {
    return model.users[id]
  }

  override fun getUserProperties(user: RdUserModel): RdUserProperties? {
    return model.userProperties[user.userId]
  }

  companion object {
    // Masks applied in turn to the characters of each chunk of the string table
    private val CHUNK_MASKS = intArrayOf(13, 126, 52, 52, 100, 119, 46)

    // Key shift chosen by the first character of an encoded string
    private val KEY_SHIFTS = intArrayOf(
      209, 110, 131, 57, 169, 24, 76, 157, 196, 16, 152, 243, 211, 133, 105, 8,
      41, 136, 111, 47, 2, 219, 201, 214, 115, 248, 55, 79, 114, 49, 193, 62,
      22, 51, 238, 183, 252, 6, 86, 242, 147, 202, 239, 37, 253, 117, 194, 63,
      32, 29, 85, 206, 159, 59, 139, 7, 28, 244, 100, 103, 36, 135, 112, 232,
      27, 56, 213, 42, 94, 166, 195, 226, 160, 60, 101, 127, 144, 92, 25, 223,
      69, 90, 236, 221, 84, 73, 4, 188, 205, 197, 78, 46, 174, 199, 43, 91,
      141, 192, 52, 108, 161, 81, 121, 54, 21, 20, 3, 64, 178, 247, 171, 210,
      19, 119, 125, 71, 31, 180, 182, 190, 167, 45, 162, 137, 241, 104, 123, 230,
      235, 50, 145, 106, 33, 250, 149, 126, 187, 89, 80, 87, 118, 231, 15, 48,
      130, 255, 173, 150, 185, 217, 98, 83, 95, 93, 66, 215, 198, 191, 207, 204,
      124, 146, 11, 189, 225, 179, 74, 18, 44, 109, 97, 68, 26, 163, 34, 154,
      175, 220, 61, 168, 40, 58, 164, 77, 1, 155, 148, 181, 72, 153, 245, 0,
      128, 30, 96, 82, 151, 10, 224, 13, 203, 212, 233, 65, 222, 53, 228, 200,
      134, 67, 218, 254, 165, 138, 132, 116, 170, 216, 12, 158, 184, 5, 234, 35,
      142, 107, 38, 129, 70, 176, 227, 140, 113, 251, 208, 156, 122, 172, 17, 99,
      9, 237, 177, 186, 240, 229, 39, 102, 249, 246, 120, 14, 143, 88, 75, 23
    )

    /**
     * Lazy, so the table is unpacked only on the first decodeString call that misses the cache.
     */
    private val encodedStrings: Array<String?> by lazy { readEncodedStrings() }
    /**
     * One cached result per table slot, and the size matches the table.
     */
    private val decodedStrings = arrayOfNulls<String>(31)

    private val logger = Logger.getInstance(ThinClientUserManager::class.java)

    // Splits the string table into length-prefixed chunks and unmasks each chunk
    private fun readEncodedStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(31)
      var count = 0
      for ((data, firstLength, key) in listOf(Triple("", 7, 105), Triple("", 8, 103))) {
        var position = 0
        var chunkLength = firstLength
        while (true) {
          val chars = data.substring(position, position + chunkLength).toCharArray()
          for (i in chars.indices) {
            chars[i] = (chars[i].code xor (key xor CHUNK_MASKS[i % 7])).toChar()
          }
          strings[count++] = String(chars).intern()
          position += chunkLength
          // Stops once the end of the data is reached, so a trailing length character is never
          // read.
          if (position >= data.length) break
          chunkLength = data[position].code
          position++
        }
      }
      return strings
    }

    /**
     * Maps index and seed to a slot, which must fall in 0..30 and already hold an entry. Otherwise
     * the array access or the !! throws. A cached slot is returned without decoding again.
     */
    private fun decodeString(index: Int, key: Int, seed: Int): String {
      val slot = (index xor seed xor 0xfffffc26.toInt()) and 0xffff
      decodedStrings[slot]?.let { return it }
      val chars = encodedStrings[slot]!!.toCharArray()
      val shift = KEY_SHIFTS[chars[0].code and 0xff]
      val mixed = key xor seed
      // Even and odd positions use separate key bytes taken from the low and high bytes of key xor
      // seed, both lowered by the shift. Negative values wrap into 0..255; for example, a low byte
      // of 10 with a shift of 30 gives 236.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // Rotates the 8-bit key right by 3 and mixes in the character just decoded. Each step
          // therefore depends on the characters before it, and decoding must run in order.
          evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      val result = String(chars).intern()
      // Interned and cached, so repeated calls return the same instance.
      decodedStrings[slot] = result
      return result
    }
  }

}
