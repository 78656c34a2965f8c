/*
 * Tracks the people in a shared session and the follow and full-sync relations between them, as an
 * abstract project service that subclasses fill in with the real follow, jump and lookup logic.
 * Subclasses feed users in through registerUser, which puts the local user into me and every other
 * user into users, each tied to a lifetime. Reactive lists and properties built in init derive
 * connectableUsers and hasGuests from users. The companion turns a packed table into the text used
 * for debug logs and the action name.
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

/**
 * Exposes read-only views (users, me, lead, followers and so on) over private mutable backing
 * fields, so only this class changes them.
 */
abstract class UserManager(val project : Project) : LifetimedService() {
  /**
   * Holds the packed string table, its per-slot cache, the logger and the instance lookup.
   */
  companion object {

    // Encoded string table, unpacked from two masked blobs of length-prefixed chunks
    private val encodedStrings: Array<String?> = run {
      // Fixed at 15 slots, so the loop below must produce no more than 15 chunks across both
      // blobs.
      val table = arrayOfNulls<String>(15)
      var count = 0
      var blob = ""
      var blobLength = blob.length
      // Chunk length comes from the data: it starts at 7 for the first blob, and after each chunk
      // the next length is read from the character that follows it.
      var chunkLength = 7
      var offset = -1
      var blobKey = 121
      var lastBlob = false
      while (true) {
        // Offset starts at -1 so this step moves to 0 for the first chunk; on later rounds it
        // steps past the length character that the previous round pointed at.
        offset++
        val chars = blob.substring(offset, offset + chunkLength).toCharArray()
        var pos = 0
        do {
          // Each character is XORed with blobKey XOR a mask that cycles every 7 positions; for the
          // first blob at position 0 that is 121 xor 119 = 14.
          val mask = when (pos % 7) {
            0 -> 119
            1 -> 88
            2 -> 57
            3 -> 51
            4 -> 93
            5 -> 17
            else -> 78
          }
          chars[pos] = (chars[pos].code xor (blobKey xor mask)).toChar()
          pos++
        } while (pos < chars.size)
        table[count++] = String(chars).intern()
        offset += chunkLength
        // A character left after the chunk holds the length of the next chunk, read as its char
        // code.
        if (offset < blobLength) {
          chunkLength = blob[offset].code
          continue
        }
        // Once the current blob is used up, the first pass switches to the second blob (key 21,
        // first chunk length 2), and the second pass stops.
        if (lastBlob) {
          break
        }
        blob = ""
        blobLength = blob.length
        chunkLength = 2
        offset = -1
        blobKey = 21
        lastBlob = true
      }
      table
    }

    /**
     * Cache parallel to encodedStrings, filled one slot at a time by decodeString so each entry is
     * decoded only once.
     */
    private val decodedStrings = arrayOfNulls<String>(15)

    private val logger = Logger.getInstance(UserManager::class.java)

    /**
     * Resolves the project-level service registered for this type, which is the concrete subclass.
     */
    fun getInstance(project : Project) : UserManager = project.service()

    @JvmStatic
    private fun decodeString(index: Int, key: Int, seed: Int): String {
      val phase = ((index xor seed) xor 0xffffeec1.toInt()) and 0xffff
      if (decodedStrings[phase] == null) {
        val chars = encodedStrings[phase]!!.toCharArray()
        // The low byte of the slot's first character selects a shift from a 256-entry lookup; any
        // value past 254 falls to 128.
        val shift = when (chars[0].code and 0xff) {
          0 -> 90
          1 -> 255
          2 -> 37
          3 -> 208
          4 -> 75
          5 -> 129
          6 -> 93
          7 -> 0
          8 -> 201
          9 -> 219
          10 -> 161
          11 -> 20
          12 -> 244
          13 -> 181
          14 -> 163
          15 -> 179
          16 -> 63
          17 -> 202
          18 -> 156
          19 -> 35
          20 -> 249
          21 -> 245
          22 -> 217
          23 -> 92
          24 -> 147
          25 -> 115
          26 -> 193
          27 -> 239
          28 -> 13
          29 -> 185
          30 -> 153
          31 -> 73
          32 -> 148
          33 -> 142
          34 -> 182
          35 -> 140
          36 -> 119
          37 -> 188
          38 -> 143
          39 -> 229
          40 -> 224
          41 -> 204
          42 -> 60
          43 -> 77
          44 -> 43
          45 -> 45
          46 -> 196
          47 -> 100
          48 -> 157
          49 -> 30
          50 -> 110
          51 -> 251
          52 -> 111
          53 -> 8
          54 -> 2
          55 -> 173
          56 -> 254
          57 -> 212
          58 -> 70
          59 -> 50
          60 -> 34
          61 -> 46
          62 -> 14
          63 -> 72
          64 -> 213
          65 -> 83
          66 -> 231
          67 -> 74
          68 -> 81
          69 -> 44
          70 -> 112
          71 -> 84
          72 -> 64
          73 -> 176
          74 -> 78
          75 -> 7
          76 -> 55
          77 -> 127
          78 -> 82
          79 -> 206
          80 -> 221
          81 -> 121
          82 -> 205
          83 -> 177
          84 -> 198
          85 -> 168
          86 -> 79
          87 -> 240
          88 -> 141
          89 -> 146
          90 -> 241
          91 -> 71
          92 -> 54
          93 -> 191
          94 -> 36
          95 -> 31
          96 -> 5
          97 -> 211
          98 -> 87
          99 -> 3
          100 -> 158
          101 -> 53
          102 -> 6
          103 -> 180
          104 -> 86
          105 -> 186
          106 -> 178
          107 -> 76
          108 -> 131
          109 -> 57
          110 -> 235
          111 -> 68
          112 -> 123
          113 -> 133
          114 -> 232
          115 -> 137
          116 -> 135
          117 -> 238
          118 -> 117
          119 -> 184
          120 -> 164
          121 -> 230
          122 -> 207
          123 -> 152
          124 -> 103
          125 -> 47
          126 -> 106
          127 -> 42
          128 -> 59
          129 -> 218
          130 -> 15
          131 -> 38
          132 -> 118
          133 -> 65
          134 -> 98
          135 -> 85
          136 -> 138
          137 -> 223
          138 -> 183
          139 -> 69
          140 -> 89
          141 -> 18
          142 -> 134
          143 -> 132
          144 -> 41
          145 -> 203
          146 -> 248
          147 -> 162
          148 -> 10
          149 -> 246
          150 -> 172
          151 -> 222
          152 -> 51
          153 -> 27
          154 -> 169
          155 -> 253
          156 -> 144
          157 -> 113
          158 -> 62
          159 -> 58
          160 -> 52
          161 -> 108
          162 -> 102
          163 -> 150
          164 -> 200
          165 -> 122
          166 -> 237
          167 -> 21
          168 -> 104
          169 -> 28
          170 -> 126
          171 -> 192
          172 -> 26
          173 -> 40
          174 -> 96
          175 -> 114
          176 -> 175
          177 -> 109
          178 -> 167
          179 -> 80
          180 -> 151
          181 -> 66
          182 -> 1
          183 -> 4
          184 -> 174
          185 -> 61
          186 -> 226
          187 -> 220
          188 -> 67
          189 -> 33
          190 -> 187
          191 -> 120
          192 -> 39
          193 -> 149
          194 -> 214
          195 -> 228
          196 -> 19
          197 -> 225
          198 -> 197
          199 -> 242
          200 -> 139
          201 -> 145
          202 -> 233
          203 -> 105
          204 -> 32
          205 -> 101
          206 -> 22
          207 -> 154
          208 -> 12
          209 -> 194
          210 -> 171
          211 -> 97
          212 -> 25
          213 -> 247
          214 -> 29
          215 -> 155
          216 -> 130
          217 -> 23
          218 -> 91
          219 -> 16
          220 -> 9
          221 -> 209
          222 -> 236
          223 -> 165
          224 -> 24
          225 -> 190
          226 -> 99
          227 -> 48
          228 -> 116
          229 -> 170
          230 -> 210
          231 -> 166
          232 -> 160
          233 -> 252
          234 -> 216
          235 -> 56
          236 -> 234
          237 -> 159
          238 -> 95
          239 -> 199
          240 -> 243
          241 -> 11
          242 -> 124
          243 -> 94
          244 -> 107
          245 -> 136
          246 -> 88
          247 -> 195
          248 -> 215
          249 -> 125
          250 -> 250
          251 -> 49
          252 -> 227
          253 -> 189
          254 -> 17
          else -> 128
        }
        // The low byte of key XOR seed seeds the key for even positions and the next byte seeds
        // the key for odd positions, each reduced by shift modulo 256.
        val keyBits = key xor seed
        var clen = ((keyBits and 0xff) - shift + 0x100) and 0xff
        var dlen = (((keyBits and 0xffff) ushr 8) - shift + 0x100) and 0xff
        // Even and odd positions use separate running keys. After each character, its key is
        // rotated right by 3 within 8 bits and XORed with the decoded character, so every output
        // depends on the earlier ones at the same parity. For example, a key of 0x01 rotates to
        // 0x20.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor clen).toChar()
            clen = (((clen ushr 3) or (clen shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor dlen).toChar()
            dlen = (((dlen ushr 3) or (dlen shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Interned and cached, so later calls with the same slot return the same string without
        // decoding again.
        decodedStrings[phase] = String(chars).intern()
      }
      return decodedStrings[phase]!!
    }
  }
  /**
   * Backing list for followers; isFullSyncWith checks membership in it.
   */
  private val followersList: ViewableList<RdUserModel> = ViewableList()

  /**
   * Backing property for lead; null means the local user is following no one.
   */
  private val leadProperty = Property<RdUserModel?>(null)

  private val sessionEnabledProperty: Property<Boolean> = Property(false)

  /**
   * Holds every registered user except the local one; connectableUsers and hasGuests are derived
   * from it.
   */
  private val usersList: ViewableList<RdUserModel> = ViewableList()
  private val myConnectableUsersList: ViewableList<ConnectableUser> = ViewableList()

  /**
   * Set only by registerUser when the user is the local one.
   */
  private val meProperty: Property<RdUserModel?> = Property(null)

  val users: IViewableList<RdUserModel> = usersList

  val connectableUsers: IViewableList<ConnectableUser> = myConnectableUsersList

  val me: IPropertyView<RdUserModel?> = meProperty

  val followers: IViewableList<RdUserModel> = followersList

  val lead: IPropertyView<RdUserModel?> = leadProperty

  /**
   * Declared var with its own standalone null property, so the view itself can be replaced;
   * hasRecentLead reads whatever it currently holds.
   */
  var recentLead: IPropertyView<RdUserModel?> = Property(null)

  val sessionEnabled: IPropertyView<Boolean> = sessionEnabledProperty

  private val hasGuestsProperty = Property(false)

  val hasGuests: IPropertyView<Boolean> = hasGuestsProperty

  /**
   * Fixed at true; subclasses change the answer only by overriding getCwmActionsAllowed.
   */
  private val cwmActionsAllowed = true

  /**
   * Routes a user by isMe: the local user becomes me, everyone else joins users. Both are bound to
   * lifetime, and addUnique removes the user again when that lifetime terminates.
   */
  protected fun registerUser(lifetime : Lifetime, user : RdUserModel) {
    if (user.isMe()) {
      // The message lambda runs only when debug logging is on, so the strings are decoded only
      // then.
      logger.debug {
        decodeString(-1798887821, -1798876251, 88452355377329L.toInt()) + user.userId.clientIdValue +
        decodeString(-1798887820, -1798881052, 88452355377329L.toInt()) + user.name
      }

      meProperty.setValue(lifetime, user)
    }
    else {
      logger.debug {
        decodeString(-1798887819, 1798892080, 88452355377329L.toInt()) + user.userId.clientIdValue +
        decodeString(-1798887818, 1798871742, 88452355377329L.toInt()) + user.name
      }

      usersList.addUnique(lifetime, user)
    }
  }

  init {
    // All subscriptions below live as long as the service's own lifetime.
    val disposable = serviceLifetime

    // a guest is any user who is neither the owner nor the local user
    usersList.advise(disposable) {
      // Recomputed from scratch on every list change. With an owner and one other remote user,
      // any() finds the remote user and the value becomes true; if that user leaves, it drops back
      // to false.
      hasGuestsProperty.value = usersList.any { user -> !user.isOwner() && !user.isMe() }
    }

    // Mirrors adds and removals from usersList, wrapping each user with a connected flag that
    // starts as true.
    usersList.flowInto(disposable, myConnectableUsersList) { user ->
      ConnectableUser(user, Property(true))
    }

    // In headless runs no editor marks are needed. Otherwise the first change to usersList creates
    // the mark service once, and the subscription then drops itself.
    if (!ApplicationManager.getApplication().isHeadlessEnvironment) {
      usersList.adviseOnce(disposable) {
        CodeWithMeEditorMarkService.getInstance(project)
      }
    }
  }

  /**
   * Works from a snapshot of connectableUsers and keeps only users whose connected flag is
   * currently true.
   */
  fun getConnectedUsers(): List<RdUserModel> =
    connectableUsers.toList().filter { it.connected.value }.map { it.user }

  /**
   * A null me counts as not host and takes the second branch.
   */
  fun getCWMActionName(): String =
    if (me.value?.isHost() == true) decodeString(-688019992, -688009229, 39329703545635L.toInt())
    else decodeString(-688019991, 688027733, 39329703545635L.toInt())

  open fun getCwmActionsAllowed(): Boolean = this.cwmActionsAllowed

  /**
   * Make local user jumps to caret position of [user].
   */
  abstract fun jumpTo(user: RdUserModel)

  /**
   * Make local user starts to follow [user].
   */
  abstract fun startFollowing(user: RdUserModel)

  /**
   * Stop following lead client or exists full sync.
   */
  fun stopFollowingOrSync() {
    // Reads the lead once, so both the full-sync check and the stop below use the same user.
    val lead = this.lead.value
    if (lead == null) {
      stopFollowing()
    } else {
      // With a lead in full sync, first asks that lead to leave full sync, then stops following
      // locally; stopFollowing runs in every branch.
      if (isFullSyncWith(lead)) requestStopFollowing(lead)
      stopFollowing()
    }
  }

  /**
   * Stop following lead client.
   */
  abstract fun stopFollowing()

  abstract fun requestFollowing(user: RdUserModel, force: Boolean)

  /**
   * If we are in full sync with [user] exits full sync.
   */
  abstract fun requestStopFollowing(user: RdUserModel)

  /**
   * For all other users request they to follow us.
   */
  fun requestOtherToFollow() {
    // Stops following anyone first so the local user can become the lead. It then makes a forced
    // follow request to each user in users, which never includes the local user.
    stopFollowing()
    users.forEach { requestFollowing(it, true) }
  }

  abstract fun getUserById(id: RdUserId): RdUserModel?
  abstract fun getUserProperties(user: RdUserModel): RdUserProperties?

  fun isFullSyncWith(user: RdUserModel) = lead.value == user || followers.contains(user)

  /**
   * Open so subclasses can add or drop entries; the four actions appear in menus in this order.
   */
  open fun createUserActions(user: RdUserModel): List<AnAction> = listOf(
    createJumpToAction(this, user),
    createFollowAction(this, user),
    createStopFollowingAction(this, user),
    createFullSyncAction(this, user)
  )

  /**
   * Returns false when there is no recent lead. Otherwise it matches on clientIdValue rather than
   * object identity, so a re-registered model of the same client still counts.
   */
  fun hasRecentLead(users: IViewableList<RdUserModel>): Boolean {
    recentLead.value ?: return false
    val recentClientId = recentLead.value?.userId?.clientIdValue
    return users.stream().anyMatch { user -> user.userId.clientIdValue == recentClientId }
  }
}
