/*
 * Keeps the reactive roster of users in a shared session for one project: the local user, the
 * other users, who leads and who follows, and a few flags derived from these. registerUser is the
 * entry point: the local user goes into the me property and everyone else into the users list,
 * each for the lifetime passed in. The users list then drives the guest flag and a parallel list
 * of connectable wrappers. Subclasses supply the real jump and follow behaviour, fill the lead and
 * follower state, and can extend the per-user actions. A private string table supplies log and
 * action-name text, decoding each entry on first use and caching it.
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
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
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
  /**
   * Only subclasses change the follower list and the lead, through the protected getters; everyone
   * else sees read-only views.
   */
  private val followersList = ViewableList<RdUserModel>()
  private val leadProperty = Property<RdUserModel?>(null)

  private val sessionEnabledProperty = Property(false)

  private val usersList = ViewableList<RdUserModel>()
  /**
   * Holds one ConnectableUser per entry of usersList, kept in step by the flowInto call in init.
   */
  private val myConnectableUsersList = ViewableList<ConnectableUser>()
  private val meProperty = Property<RdUserModel?>(null)

  private val hasGuestsProperty = Property(false)

  protected fun getFollowersList(): ViewableList<RdUserModel> = followersList

  protected fun getLeadProperty(): Property<RdUserModel?> = leadProperty

  protected fun getSessionEnabledProperty(): Property<Boolean> = sessionEnabledProperty

  init {
    // Runs on every add or remove and rescans the whole list, so the flag stays true while at
    // least one user is neither owner nor the local user.
    usersList.advise(serviceLifetime) {
      hasGuestsProperty.value = usersList.any { !it.isOwner() && !it.isMe() }
    }
    // Each addition creates a new wrapper whose connected flag starts true, so a user who is
    // removed and added again starts out connected.
    usersList.flowInto(serviceLifetime, myConnectableUsersList) { user ->
      ConnectableUser(user, Property(true))
    }
    // adviseOnce fires on the first change to usersList, so the editor mark service is created
    // when the first user arrives and not before; headless runs skip this.
    if (!ApplicationManager.getApplication().isHeadlessEnvironment) {
      usersList.adviseOnce(serviceLifetime) {
        CodeWithMeEditorMarkService.getInstance(project)
      }
    }
  }

  /**
   * The lifetime bounds the registration: the local user is held in meProperty, and any other user
   * is in usersList, only while it is alive.
   */
  protected fun registerUser(lifetime: Lifetime, user: RdUserModel) {
    // Combined with each pair of keys in decode to choose and unmask a table entry.
    val salt = -1962832832
    if (user.isMe()) {
      LOGGER.debug {
        ObfuscatedStrings.decode(1962807823, -1962808923, salt) + user.userId.clientIdValue +
        ObfuscatedStrings.decode(1962807816, 1962832719, salt) + user.name
      }
      meProperty.setValue(lifetime, user)
      return
    }
    LOGGER.debug {
      ObfuscatedStrings.decode(1962807817, 1962804975, salt) + user.userId.clientIdValue +
      ObfuscatedStrings.decode(1962807818, 1962833427, salt) + user.name
    }
    usersList.addUnique(lifetime, user)
  }

  val users: IViewableList<RdUserModel> = usersList

  val connectableUsers: IViewableList<ConnectableUser> = myConnectableUsersList

  /**
   * Takes a snapshot, so later changes to connected flags do not affect the returned list.
   */
  fun getConnectedUsers(): List<RdUserModel> =
    myConnectableUsersList.toList().filter { it.connected.value }.map { it.user }

  val me: IPropertyView<RdUserModel?> = meProperty

  val followers: IViewableList<RdUserModel> = followersList

  val lead: IPropertyView<RdUserModel?> = leadProperty


  /**
   * Nothing here writes this property; it stays null unless other code assigns a new view.
   */
  var recentLead: IPropertyView<RdUserModel?> = Property(null)


  val sessionEnabled: IPropertyView<Boolean> = sessionEnabledProperty

  val hasGuests: IPropertyView<Boolean> = hasGuestsProperty

  open val cwmActionsAllowed = true

  abstract fun jumpTo(user: RdUserModel)
  abstract fun startFollowing(user: RdUserModel)
  abstract fun stopFollowing()
  abstract fun requestFollowing(user: RdUserModel, force: Boolean)
  abstract fun requestStopFollowing(user: RdUserModel)

  /**
   * Stops local following first, then asks every remote user to follow, with force set to true.
   */
  fun requestOtherToFollow() {
    stopFollowing()
    users.forEach { requestFollowing(it, true) }
  }

  abstract fun getUserById(id: RdUserId): RdUserModel?

  abstract fun getUserProperties(user: RdUserModel): RdUserProperties?

  fun isFullSyncWith(user: RdUserModel): Boolean = (lead.value == user) && followers.contains(user)

  /**
   * The default set of four actions; subclasses may override it to change the list.
   */
  open fun createUserActions(user: RdUserModel): List<AnAction> =
    listOf(
      createJumpToAction(this, user),
      createFollowAction(this, user),
      createStopFollowingAction(this, user),
      createFullSyncAction(this, user)
    )

  /**
   * Matches by client id rather than by object, so a new model instance for the same client still
   * counts as present.
   */
  fun hasRecentLead(users: IViewableList<RdUserModel>): Boolean {
    if (recentLead.value == null) return false
    val clientId = recentLead.value?.userId?.clientIdValue
    return users.stream().anyMatch { it.userId.clientIdValue == clientId }
  }

  /**
   * A null me, or a local user who is not the host, gets the second entry.
   */
  fun getCWMActionName(): String =
    if (me.value?.isHost() == true) ObfuscatedStrings.decode(1339748068, 1339743527, -1339723614)
    else ObfuscatedStrings.decode(1339748069, 1339731465, -1339723614)

  /**
   * When the lead also follows us (full sync), that user is first asked to stop following, and
   * then local following ends; with no lead, only stopFollowing runs.
   */
  fun stopFollowingOrSync() {
    val leadValue = lead.value
    if (leadValue == null) {
      stopFollowing()
      return
    }

    if (isFullSyncWith(leadValue)) {
      requestStopFollowing(leadValue)
    }
    stopFollowing()
  }

  // Encoded string table; entries are decoded on first use and cached
  private object ObfuscatedStrings {
    /**
     * Indexed by the low byte of an entry's first char to get the shift that decode subtracts from
     * both keys.
     */
    private val PERMUTATION = intArrayOf(
      94, 49, 31, 166, 102, 240, 5, 110, 239, 41,
      11, 87, 100, 109, 119, 36, 90, 45, 151, 252,
      184, 199, 253, 137, 7, 91, 78, 44, 61, 111,
      173, 39, 37, 230, 120, 135, 193, 132, 212, 71,
      25, 122, 163, 155, 22, 242, 115, 223, 28, 143,
      250, 83, 195, 176, 13, 216, 157, 12, 191, 164,
      107, 224, 72, 104, 174, 116, 232, 82, 125, 221,
      146, 226, 128, 211, 243, 26, 118, 169, 29, 178,
      101, 187, 186, 35, 19, 108, 219, 85, 27, 247,
      172, 0, 215, 161, 59, 233, 75, 147, 213, 255,
      124, 23, 203, 8, 246, 134, 168, 208, 42, 9,
      136, 249, 197, 121, 99, 177, 154, 228, 43, 138,
      79, 60, 152, 231, 167, 222, 217, 24, 3, 235,
      245, 76, 55, 73, 131, 149, 86, 88, 234, 126,
      57, 56, 190, 97, 64, 209, 244, 92, 179, 189,
      89, 6, 204, 229, 112, 214, 182, 52, 185, 206,
      241, 10, 21, 251, 38, 123, 70, 15, 4, 254,
      14, 202, 188, 175, 162, 80, 156, 130, 183, 77,
      210, 98, 238, 140, 165, 218, 181, 248, 95, 62,
      63, 32, 47, 96, 160, 30, 50, 127, 148, 237,
      66, 20, 53, 133, 84, 106, 145, 220, 227, 51,
      170, 141, 171, 40, 200, 129, 18, 153, 114, 33,
      198, 103, 139, 69, 34, 17, 150, 196, 194, 142,
      113, 16, 105, 67, 74, 93, 68, 81, 117, 1,
      159, 192, 48, 236, 46, 180, 54, 201, 158, 207,
      225, 65, 2, 205, 144, 58
    )
    /**
     * Cycled every seven positions by unmask.
     */
    private val MASKS = intArrayOf(123, 55, 31, 77, 92, 19, 41)
    private val encoded: Array<String?> = unpack()
    /**
     * Cache parallel to encoded; a decoded index must be below 15.
     */
    private val decoded = arrayOfNulls<String>(15)

    // Splits the two packed segments into chunks, each prefixed by its length
    private fun unpack(): Array<String?> {
      val result = arrayOfNulls<String>(15)
      var count = 0
      var data = ""
      var chunkLength = 7
      var key = 118
      var secondPart = false
      var offset = -1
      while (true) {
        offset++
        result[count++] = unmask(data.substring(offset, offset + chunkLength), key)
        offset += chunkLength
        if (offset < data.length) {
          chunkLength = data[offset].code
          continue
        }
        if (secondPart) break
        secondPart = true
        data = ""
        chunkLength = 2
        key = 13
        offset = -1
      }
      return result
    }

    /**
     * XORs each char with the key combined with the mask for its position, so positions 0 and 7
     * use the same mask.
     */
    private fun unmask(chunk: String, key: Int): String {
      val chars = chunk.toCharArray()
      for (pos in chars.indices) {
        chars[pos] = (chars[pos].code xor (key xor MASKS[pos % 7])).toChar()
      }
      return String(chars).intern()
    }

    /**
     * Computes the slot from indexKey, salt and a constant, keeping the low 16 bits, and returns
     * the cached text when there is one. Otherwise even and odd positions each get their own
     * rolling key.
     */
    fun decode(indexKey: Int, seedKey: Int, salt: Int): String {
      val index = (indexKey xor salt xor 0xffff9e4c.toInt()) and 0xffff
      decoded[index]?.let { return it }
      val chars = encoded[index]!!.toCharArray()
      val shift = PERMUTATION[chars[0].code and 0xff]
      val seed = seedKey xor salt
      // Low byte of the seed minus the shift, wrapped into 0..255; for example, low byte 10 and
      // shift 30 give -20, then 236.
      var evenKey = (seed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      // Uses the second byte of the seed in the same way.
      var oddKey = ((seed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      for (pos in chars.indices) {
        if (pos % 2 == 0) {
          chars[pos] = (chars[pos].code xor evenKey).toChar()
          // Rotates the 8-bit key right by 3 and XORs in the char just decoded, so each char
          // depends on the earlier chars of the same parity; key 1 becomes 32 before the XOR.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[pos].code) and 0xff
        }
        else {
          chars[pos] = (chars[pos].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[pos].code) and 0xff
        }
      }
      val result = String(chars).intern()
      decoded[index] = result
      return result
    }
  }

  companion object {
    /**
     * Looks up the project-level service, so the instance is the one registered for that project.
     */
    fun getInstance(project: Project): UserManager = project.service()

    private val LOGGER = logger<UserManager>()
  }
}
