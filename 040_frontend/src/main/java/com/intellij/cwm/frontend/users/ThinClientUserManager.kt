/*
 * Keeps a thin client's user list and follow state in step with a shared UserModel and turns local
 * follow actions into changes on that model. bindWithModel must run first: it stores the model,
 * then subscribes to its user, follower, follow and request collections, each for the service
 * lifetime. It mirrors users into the base manager and updates the lead when the followed id
 * changes. Requests this client fires itself run inside UserRequestFollowingCookie, so their own
 * handlers can skip the echo. Log and error texts come from a companion that unpacks packed string
 * blobs once and decodes each entry on first use.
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
import com.jetbrains.thinclient.restrictions.ThinClientRestrictions
import com.jetbrains.thinclient.unattendedHost.ThinClientUnattendedHostControlHost

/**
 * Frontend UserManager whose operations read and write the bound UserModel rather than keeping
 * their own copies.
 */
class ThinClientUserManager(project: Project) : UserManager(project) {
  companion object {
    // Per-character masks used when unpacking the string blobs.
    private val segmentMasks = intArrayOf(25, 41, 113, 75, 106, 47, 61)

    // Start offsets of the string cipher, selected by the low byte of the first encoded character.
    private val byteOffsets = intArrayOf(
      56, 236, 162, 50, 187, 216, 22, 191, 16, 42, 76, 61, 202, 183, 184, 159,
      21, 170, 141, 230, 133, 23, 77, 176, 119, 167, 28, 190, 208, 97, 13, 111,
      37, 143, 132, 204, 193, 172, 102, 238, 154, 223, 74, 123, 255, 36, 131, 103,
      10, 188, 65, 30, 64, 168, 34, 219, 152, 25, 165, 108, 253, 151, 214, 4,
      145, 109, 58, 245, 144, 138, 250, 78, 120, 186, 27, 199, 48, 174, 115, 224,
      155, 69, 52, 51, 86, 137, 156, 171, 11, 9, 182, 134, 112, 114, 15, 94,
      24, 150, 239, 136, 113, 231, 233, 49, 6, 160, 249, 5, 73, 129, 128, 254,
      12, 43, 201, 62, 93, 247, 127, 116, 91, 220, 222, 225, 46, 101, 203, 177,
      163, 104, 26, 96, 139, 105, 210, 215, 47, 227, 205, 35, 98, 218, 175, 237,
      194, 122, 243, 1, 179, 29, 95, 75, 158, 59, 232, 100, 252, 106, 67, 41,
      17, 130, 217, 83, 149, 19, 71, 211, 229, 147, 53, 146, 240, 45, 18, 110,
      0, 70, 241, 7, 213, 33, 221, 173, 82, 72, 54, 228, 87, 178, 107, 242,
      32, 166, 68, 20, 196, 212, 192, 207, 2, 40, 195, 157, 66, 89, 125, 39,
      63, 60, 92, 235, 200, 38, 206, 85, 164, 142, 118, 148, 189, 81, 135, 90,
      234, 121, 99, 244, 181, 3, 31, 14, 126, 185, 169, 180, 140, 84, 55, 44,
      8, 57, 197, 117, 153, 124, 79, 209, 80, 248, 88, 226, 161, 251, 246, 198
    )

    /**
     * Unpacked entries, filled once by init; decodeString reads them by the same index as
     * decodedStrings.
     */
    private val encryptedStrings: Array<String?>
    /**
     * Per-index cache of decoded text, the same size as encryptedStrings, so each entry is decoded
     * at most once.
     */
    private val decodedStrings: Array<String?>
    private val logger: Logger

    init {
      val strings = arrayOfNulls<String>(31)
      // The second blob is appended after the entries of the first, so the count returned here
      // becomes its start index.
      val count = unpackStrings("", 7, 5, strings, 0)
      unpackStrings("", 8, 47, strings, count)
      encryptedStrings = strings
      decodedStrings = arrayOfNulls(31)
      logger = Logger.getInstance(ThinClientUserManager::class.java)
    }

    // Splits a blob of length-prefixed segments and unmasks each one into the target array.
    private fun unpackStrings(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      // Each segment holds `length` characters, and the character after it gives the next
      // segment's length; the loop ends once that position reaches the end of the blob.
      var count = start
      var length = firstLength
      var index = -1
      while (true) {
        index++
        val chars = blob.substring(index, index + length).toCharArray()
        for (i in chars.indices) {
          // The mask repeats every seven characters, so position 9 uses segmentMasks[2] combined
          // with the key.
          chars[i] = (chars[i].code xor (key xor segmentMasks[i % 7])).toChar()
        }
        target[count++] = String(chars).intern()
        index += length
        if (index >= blob.length) return count
        length = blob[index].code
      }
    }

    // Decodes one of the unpacked strings on first use and caches the result.
    private fun decodeString(id: Int, seed: Int, salt: Int): String {
      // Derives the slot from id, salt and a fixed constant, keeping only the low 16 bits, so
      // different argument pairs can reach the same cached entry.
      val index = (id xor salt xor 0xffffd7ca.toInt()) and 0xffff
      decodedStrings[index]?.let { return it }
      val chars = encryptedStrings[index]!!.toCharArray()
      val offset = byteOffsets[chars[0].code and 0xff]
      val mixed = seed xor salt
      // Subtraction wraps into 0..255, for example a low byte of 10 with offset 30 gives -20 and
      // then 236.
      var evenKey = (mixed and 0xff) - offset
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - offset
      if (oddKey < 0) oddKey += 256
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // The key is rotated right by three bits within a byte and mixed with the decoded
          // character, so every character depends on those before it at the same parity. For
          // example, a key of 1 rotates to 32.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      decodedStrings[index] = decoded
      return decoded
    }
  }

  /**
   * False whenever the thin-client restrictions report actions as restricted.
   */
  override val cwmActionsAllowed: Boolean
    get() = !ThinClientRestrictions.instance.isActionsRestricted()

  /**
   * Set only by bindWithModel; any override used before that throws because the property is still
   * uninitialized.
   */
  private lateinit var model: UserModel

  internal fun bindWithModel(userModel: UserModel) {
    model = userModel

    // Binds each connectable user's connected flag to the model's per-user property for as long as
    // that entry exists; users without properties are skipped and stay unbound.
    connectableUsers.view(serviceLifetime) { connectableUserLt, _, connectableUser ->
      val properties = model.userProperties[connectableUser.user.userId] ?: return@view
      properties.connected.flowInto(connectableUserLt, connectableUser.connected)
    }

    // Registers a cleaned copy of each user; the lifetime lt ends when the user leaves the model,
    // which undoes the registration.
    model.users.view(serviceLifetime) { lt, _, user ->
      registerUser(lt, user.sanitizeUser())
    }

    // A follower id that is missing from model.users throws an IllegalStateException rather than
    // being skipped.
    model.followers.view(serviceLifetime) { lt, _, userId ->
      val user = model.users[userId]
                 ?: error(decodeString(-178124130 - 10193, -178124130 - 13255, 81033326114056L.toInt()) + userId +
                          decodeString(-178124130 - 10188, 178124130 + 24298, 81033326114056L.toInt()))
      logger.debug {
        decodeString(-178124130 - 10187, 178124130 + 20044, 81033326114056L.toInt()) + user.userId.clientIdValue +
        decodeString(-178124130 - 10190, -178124130 - 9830, 81033326114056L.toInt()) + user.name
      }
      // addUnique ties the follower entry to lt, so it is removed when the follower leaves the
      // model.
      followersList.addUnique(lt, user)
    }

    model.follow.advise(serviceLifetime) { userId ->
      if (userId == null) {
        logger.debug { decodeString(-1764464340 - 14442, 1764464340 + 22028, 34885488863003L.toInt()) }
      }
      else {
        logger.debug { decodeString(-1764464340 - 14439, -1764464340 - 8128, 34885488863003L.toInt()) + userId }
      }
      // A null id, or an id not found in model.users, leaves the lead empty.
      leadProperty.value = userId?.let { model.users[it] }
    }

    // Requests fired by this client through requestFollowing are ignored here; remote requests ask
    // the user, and following starts only if they agree.
    model.followingRequest.advise(serviceLifetime) { request ->
      if (UserRequestFollowingCookie.isLocalChange) return@advise

      val user = model.users[request.userId]
                 ?: error(decodeString(-852956757, -852961563, 40476624764535L.toInt()) + request.userId +
                          decodeString(-852956758, 852956234, 40476624764535L.toInt()))
      logger.debug {
        decodeString(-852956763, 852952762, 40476624764535L.toInt()) + user.userId.clientIdValue +
        decodeString(-852956764, 852960999, 40476624764535L.toInt()) + user.name
      }
      UserNotifications.askForFollowOtherUser(project, user, request.force) { startFollowing(user) }
    }

    model.stopFollowingRequest.advise(serviceLifetime) { userId ->
      if (UserRequestFollowingCookie.isLocalChange) return@advise

      // A stop request addressed to another user is treated as a broken invariant and throws.
      check(me.value?.userId == userId) { decodeString(-977651130 - -24533, 977608453, 54061730975178L.toInt()) }
      // Stopping and notifying happen only when a lead is currently set, so repeated stop requests
      // are no-ops.
      if (lead.value != null) {
        logger.debug { decodeString(-977651130 - -24534, 977616564, 54061730975178L.toInt()) }
        stopFollowing()
        GuestNotifications.showFollowingStoppedNotification(project)
      }
    }

    model.followingRetarget.advise(serviceLifetime) { retarget ->
      UserNotifications.showFollowingRetargetNotification(project, retarget.fromUser, retarget.toUser)
    }

    // Enabling the session is queued on the application's event queue, so it happens only after
    // every subscription above is in place.
    application.invokeLater { sessionEnabledProperty.set(true) }
  }

  private fun RdUserModel.sanitizeUser(): RdUserModel {
    // Strips every character matched by the platform's disallowed-name pattern; the id and colour
    // bucket are copied unchanged.
    val sanitizedName = name.replace(RdConstants.notAllowedNameCharactersRegex, "")
    return RdUserModel(userId, sanitizedName, colorBucket)
  }

  override fun jumpTo(user: RdUserModel) {
    logger.debug { decodeString(2125300050 - 26787, -2125300050 - -31823, 19385357094752L.toInt()) + user.userId }
    model.jumpTo.fire(user.userId)
  }

  override fun startFollowing(user: RdUserModel) {
    // Writes the model key whose user has a matching id. With zero or several matches,
    // singleOrNull gives null, which clears following instead.
    model.follow.value = model.users.entries.singleOrNull { it.value.userId == user.userId }?.key
    recentLead = Property(lead.value)
  }

  override fun stopFollowing() {
    // Snapshot taken before clearing, so recentLead keeps the lead that was just left.
    val previousLead = Property(lead.value)
    this.model.follow.value = null
    recentLead = previousLead
  }

  override fun requestFollowing(user: RdUserModel, force: Boolean) {
    // The cookie marks the fired request as local, so this client's own followingRequest handler
    // ignores it.
    UserRequestFollowingCookie.using { model.followingRequest.fire(RdUserFollowingRequest(user.userId, force)) }
  }

  override fun requestStopFollowing(user: RdUserModel) {
    UserRequestFollowingCookie.using { model.stopFollowingRequest.fire(user.userId) }
  }

  override fun getUserById(id: RdUserId): RdUserModel? {
    return model.users[id]
  }

  override fun getUserProperties(user: RdUserModel): RdUserProperties? {
    return model.userProperties[user.userId]
  }

  override fun createUserActions(user: RdUserModel): List<AnAction> {
    // The kick action needs a live host-control session reached through three nullable links; if
    // any link is missing, only the base actions are returned.
    val unattendedHostSession = ThinClientUnattendedHostControlHost.getInstance().session.value
    val unattendedHostModel = unattendedHostSession?.model
    val hostSession = unattendedHostModel?.session?.value
    if (hostSession == null || user.isHost())
      return super.createUserActions(user)

    // A separator goes before the kick action, which is offered only for users who are not the
    // host.
    return super.createUserActions(user) + listOf(Separator(), createKickAction(hostSession, user))
  }
} // ThinClientUserManager
