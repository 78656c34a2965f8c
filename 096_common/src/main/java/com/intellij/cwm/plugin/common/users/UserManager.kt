/*
 * Keeps the per-project list of users in a shared editing session and who is following whom,
 * exposing read-only reactive views over private mutable lists and properties. Subclasses add
 * users through registerUser with a lifetime: the local user goes into me and everyone else into
 * users. The init block derives hasGuests and connectableUsers from users. Following is
 * implemented by subclasses, and stopFollowingOrSync and requestOtherToFollow call those methods
 * in a fixed order. Log texts and the action name come from a packed string table that the
 * companion decodes on demand.
 */
package com.intellij.cwm.plugin.common.users

import com.intellij.cwm.plugin.common.control.following.CodeWithMeEditorMarkService
import com.intellij.cwm.plugin.common.toolbar.createFollowAction
import com.intellij.cwm.plugin.common.toolbar.createFullSyncAction
import com.intellij.cwm.plugin.common.toolbar.createJumpToAction
import com.intellij.cwm.plugin.common.toolbar.createStopFollowingAction
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.IViewableList
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rd.util.reactive.adviseOnce
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rd.util.reactive.setValue

abstract class UserManager(val project: Project) : LifetimedService() {
  companion object {
    /**
     * Lazy, so the table is unpacked only on the first decryptString call.
     */
    private val encryptedStrings: Array<String?> by lazy { unpackStrings() }

    /**
     * Cache of decoded entries, indexed by the same slot as the packed table and sized to match
     * it.
     */
    private val decodedStrings = arrayOfNulls<String>(15)

    private val logger = Logger.getInstance(UserManager::class.java)

    /**
     * 256-entry table, looked up with the low byte of an entry's first character to get the shift
     * subtracted from both decoding keys.
     */
    private val CHAR_SUBSTITUTION = intArrayOf(
      185, 184, 127, 148, 216, 126, 247, 183, 123, 227,
      5, 205, 29, 79, 143, 93, 7, 203, 86, 207,
      57, 108, 45, 149, 181, 220, 58, 179, 53, 134,
      66, 51, 74, 255, 163, 69, 99, 62, 201, 142,
      200, 106, 219, 42, 11, 39, 90, 157, 91, 48,
      102, 228, 222, 111, 85, 4, 230, 237, 182, 35,
      78, 25, 60, 188, 50, 17, 139, 195, 128, 155,
      56, 235, 253, 245, 8, 43, 38, 40, 41, 145,
      109, 144, 171, 10, 22, 24, 107, 252, 113, 225,
      177, 226, 168, 164, 36, 59, 189, 103, 206, 231,
      23, 151, 121, 161, 244, 213, 135, 129, 214, 133,
      239, 95, 136, 31, 238, 26, 190, 172, 87, 160,
      114, 132, 46, 89, 156, 119, 250, 191, 152, 211,
      192, 3, 63, 118, 166, 209, 165, 208, 196, 19,
      193, 2, 176, 117, 204, 125, 44, 30, 138, 249,
      215, 32, 64, 13, 124, 97, 112, 162, 221, 146,
      27, 82, 170, 158, 28, 94, 92, 0, 202, 218,
      246, 194, 159, 229, 122, 73, 77, 65, 52, 105,
      173, 34, 197, 71, 242, 150, 33, 223, 198, 1,
      115, 174, 186, 12, 55, 130, 110, 248, 137, 240,
      116, 68, 20, 15, 47, 141, 37, 210, 104, 234,
      72, 81, 49, 167, 232, 83, 100, 217, 233, 169,
      254, 178, 21, 187, 16, 18, 88, 224, 147, 180,
      70, 75, 175, 54, 131, 101, 14, 120, 199, 61,
      140, 9, 243, 76, 153, 80, 236, 251, 154, 98,
      212, 241, 67, 84, 96, 6
    )

    /**
     * Project-level service, so each project has one instance.
     */
    fun getInstance(project: Project): UserManager = project.service()

    /**
     * Unpacks the two packed string tables. Each table is a run of chunks, every chunk
     * followed by the length of the next one; chunk characters are XOR-masked.
     */
    private fun unpackStrings(): Array<String?> {
      val chunkKey = intArrayOf(40, 9, 27, 30, 12, 15, 79)
      val strings = arrayOfNulls<String>(15)
      var count = 0
      var packed = ""
      var packedLength = packed.length
      var chunkLength = 7
      // Starts at -1 because the loop increments offset before reading, so the first chunk begins
      // at 0.
      var offset = -1
      var xorBase = 125
      var secondTable = false
      while (true) {
        offset++
        val chars = packed.substring(offset, offset + chunkLength).toCharArray()
        var j = 0
        do {
          // Each character is XORed with xorBase combined with chunkKey, which repeats every 7
          // positions.
          chars[j] = (chars[j].code xor (xorBase xor chunkKey[j % 7])).toChar()
          j++
        } while (j < chars.size)
        // More than 15 chunks across both tables would overflow the array.
        strings[count++] = String(chars).intern()
        // Offset now points at the length character of the next chunk; the increment at the top of
        // the loop skips past it.
        offset += chunkLength
        if (offset < packedLength) {
          chunkLength = packed[offset].code
          continue
        }
        // The second table is the last, so finishing it ends the loop.
        if (secondTable) break
        secondTable = true
        packed = ""
        packedLength = packed.length
        // The second table uses its own first chunk length and mask base.
        chunkLength = 2
        offset = -1
        xorBase = 74
      }
      return strings
    }

    /**
     * Decodes one entry of the string table on first use and caches it.
     */
    private fun decryptString(slotBits: Int, keyBits: Int, salt: Int): String {
      // Keeps the low 16 bits of the mixed value; the result has to fall inside the 15-entry
      // table.
      val slot = (slotBits xor salt xor 0xffffd21e.toInt()) and 0xffff
      // Each slot is decoded at most once, and later calls return the cached string.
      if (decodedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        val shift = CHAR_SUBSTITUTION[chars[0].code and 0xff]
        val mixed = keyBits xor salt
        // Keys are taken from the low and high bytes of keyBits xor salt, minus the shift, and
        // wrapped into 0..255; for example, low byte 10 with shift 20 gives -10, which becomes
        // 246.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) oddKey += 256
        // Even and odd positions use separate keys. After each character is decoded, its key is
        // rotated right by 3 within 8 bits and XORed with that decoded character, so every key
        // depends on the output before it.
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }

  private val usersList = ViewableList<RdUserModel>()

  val users: IViewableList<RdUserModel> = usersList

  private val myConnectableUsersList = ViewableList<ConnectableUser>()
  val connectableUsers: IViewableList<ConnectableUser> = myConnectableUsersList

  /**
   * Takes a snapshot copy first, so the filter does not iterate the live list.
   */
  val connectedUsers: List<RdUserModel>
    get() = myConnectableUsersList.toList().filter { it.connected.value }.map { it.user }

  private val meProperty = Property<RdUserModel?>(null)

  val me: IPropertyView<RdUserModel?> = meProperty

  private val hasGuestsProperty = Property(false)

  val hasGuests: IPropertyView<Boolean> = hasGuestsProperty

  protected val followersList = ViewableList<RdUserModel>()

  val followers: IViewableList<RdUserModel> = followersList

  protected val leadProperty = Property<RdUserModel?>(null)

  val lead: IPropertyView<RdUserModel?> = leadProperty

  /**
   * Mutable so that other code can swap in a different property view.
   */
  var recentLead: IPropertyView<RdUserModel?> = Property(null)

  protected val sessionEnabledProperty = Property(false)

  val sessionEnabled: IPropertyView<Boolean> = sessionEnabledProperty

  /**
   * Sends the local user to meProperty and any other user to usersList, and binds both to the
   * caller's lifetime.
   */
  protected fun registerUser(lifetime: Lifetime, user: RdUserModel) {
    val salt = 10016488465541L.toInt()
    if (user.isMe()) {
      // Uses a lambda so the strings are decoded only when debug logging is enabled.
      logger.debug {
        decryptString(-624679620 + -(-20828).toChar().code, 624679620 + (-5438).toChar().code, salt) +
        user.userId.clientIdValue +
        decryptString(-624679620 + -(-20835).toChar().code, 624810690 - (-4720).toChar().code, salt) +
        user.name
      }
      meProperty.setValue(lifetime, user)
    }
    else {
      logger.debug {
        decryptString(-624679620 + -(-20834).toChar().code, -624679620 + -(-14597).toChar().code, salt) +
        user.userId.clientIdValue +
        decryptString(-624679620 + -(-20833).toChar().code, 624679620 + (-4287).toChar().code, salt) +
        user.name
      }
      usersList.addUnique(lifetime, user)
    }
  }

  init {
    usersList.advise(serviceLifetime) {
      // Recomputed on every list change; a guest is any user who is neither the owner nor the
      // local user.
      hasGuestsProperty.value = usersList.any { !it.isOwner() && !it.isMe() }
    }
    // Mirrors users into connectableUsers, wrapping each user as connected at first.
    usersList.flowInto(serviceLifetime, myConnectableUsersList) { user ->
      ConnectableUser(user, Property(true))
    }

    if (!ApplicationManager.getApplication().isHeadlessEnvironment) {
      // Creates the editor mark service on the first users event, and only when a UI is present.
      usersList.adviseOnce(serviceLifetime) {
        CodeWithMeEditorMarkService.getInstance(project)
      }
    }
  }

  abstract fun jumpTo(user: RdUserModel)
  abstract fun startFollowing(user: RdUserModel)
  abstract fun stopFollowing()
  fun stopFollowingOrSync() {
    // Reads the lead before calling stopFollowing, which may clear it.
    val last = lead.value
    if (last != null && isFullSyncWith(last)) {
      // In a full sync, the lead is asked to stop following this user before local following
      // stops.
      requestStopFollowing(last)
    }
    stopFollowing()
  }

  abstract fun requestFollowing(user: RdUserModel, force: Boolean)
  abstract fun requestStopFollowing(user: RdUserModel)

  fun requestOtherToFollow() {
    // Stops local following first, then sends a forced follow request to every user in users,
    // which does not contain the local user.
    stopFollowing()
    for (user in users) {
      requestFollowing(user, true)
    }
  }

  abstract fun getUserById(id: RdUserId): RdUserModel?

  abstract fun getUserProperties(user: RdUserModel): RdUserProperties?

  fun isFullSyncWith(user: RdUserModel): Boolean {
    // True only when the user is both the lead and one of the followers, so each follows the
    // other.
    return lead.value == user && followers.contains(user)
  }

  open val cwmActionsAllowed = true

  /**
   * Returns the actions offered for a user:
   * *Jump to
   * *Follow
   * *Stop following
   * *Full Sync
   */
  open fun createUserActions(user: RdUserModel): List<AnAction> = listOf(
    createJumpToAction(user),
    createFollowAction(user),
    createStopFollowingAction(user),
    createFullSyncAction(user)
  )

  fun hasRecentLead(users: IViewableList<RdUserModel>): Boolean {
    // With no recent lead the result is false; users are matched by clientIdValue rather than by
    // object identity.
    if (recentLead.value == null) return false
    val recentLeadClientId = recentLead.value?.userId?.clientIdValue
    return users.stream().anyMatch { it.userId.clientIdValue == recentLeadClientId }
  }

  fun getCWMActionName(): String {
      val salt = 98984180289796L.toInt()
      // If there is no local user yet, it counts as a non-host and gets the second entry.
      val host = me.value?.isHost() ?: false
      return if (host) decryptString(1930923240 + (-18904).toChar().code, 1930923240 + (-31501).toChar().code, salt)
      else decryptString(1930923240 + (-18903).toChar().code, -1930923240 + -(-29806).toChar().code, salt)
  }
}
