/*
 * Tracks the users of a shared session as reactive lists and properties that subclasses fill and
 * the UI reads through read-only views. Subclasses call registerUser to put the local user into me
 * and every other user into users, each for the lifetime they pass. Watchers set up in init then
 * recompute hasGuests and mirror users into connectableUsers. Following state (lead and followers)
 * is written only by subclasses, while stopFollowingOrSync, requestOtherToFollow and
 * isFullSyncWith combine it with the abstract follow requests. Log text and action names come from
 * an encoded string table in the companion, decoded lazily per slot and cached.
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
 * Instances are project services resolved through getInstance; every watcher in init is bound to
 * serviceLifetime, so all of them end together with the service.
 */
abstract class UserManager(
  val project: Project
) : LifetimedService() {

  /**
   * Writable by subclasses and exposed read-only as followers; isFullSyncWith treats a user as
   * fully synced only when they are in this list and are also the lead.
   */
  protected val followersList = ViewableList<RdUserModel>()
  /**
   * The user this client currently follows, or null when following nobody; stopFollowingOrSync
   * reads it before it stops following.
   */
  protected val leadProperty = Property<RdUserModel?>(null)
  protected val sessionEnabledProperty = Property(false)

  private val usersList = ViewableList<RdUserModel>()
  /**
   * Kept in step with usersList by flowInto in init; each entry pairs a user with a connected flag
   * that starts true.
   */
  private val myConnectableUsersList = ViewableList<ConnectableUser>()
  /**
   * Set only through registerUser, using the caller's lifetime.
   */
  private val meProperty: Property<RdUserModel?> = Property(null)
  /**
   * True when users holds someone who is neither the owner nor the local user; recomputed on every
   * change to usersList.
   */
  private val hasGuestsProperty = Property(false)

  val users: IViewableList<RdUserModel> = usersList
  val connectableUsers: IViewableList<ConnectableUser> = myConnectableUsersList
  val me: IPropertyView<RdUserModel?> = meProperty
  val followers: IViewableList<RdUserModel> = followersList
  val lead: IPropertyView<RdUserModel?> = leadProperty

  /**
   * Unlike the other views this is a var, so the property itself can be replaced; hasRecentLead
   * compares against it by client id.
   */
  var recentLead: IPropertyView<RdUserModel?> = Property(null)

  val sessionEnabled: IPropertyView<Boolean> = sessionEnabledProperty
  val hasGuests: IPropertyView<Boolean> = hasGuestsProperty

  abstract fun jumpTo(user: RdUserModel)
  abstract fun startFollowing(user: RdUserModel)
  abstract fun stopFollowing()
  abstract fun requestFollowing(user: RdUserModel, force: Boolean)
  abstract fun requestStopFollowing(user: RdUserModel)

  /**
   * Open so that subclasses can switch it off.
   */
  open val cwmActionsAllowed: Boolean = true

  init {
    // Runs on every change to usersList and rescans the whole list, so hasGuests stays correct
    // whichever entry was added, removed or replaced.
    usersList.advise(serviceLifetime) { _ ->
      hasGuestsProperty.value = usersList.any { !it.isOwner() && !it.isMe() }
    }

    // Maps each user entering usersList to a fresh ConnectableUser whose connected flag is true;
    // later changes flow through too, so both lists keep the same order.
    usersList.flowInto(serviceLifetime, myConnectableUsersList) { user ->
      ConnectableUser(user, Property(true))
    }

    // In a headless environment no editor mark service is created.
    if (!ApplicationManager.getApplication().isHeadlessEnvironment) {
      // Fires on the first change to usersList only, so the project's editor mark service is
      // instantiated once users start arriving; the returned instance is not kept.
      usersList.adviseOnce(serviceLifetime) { _ ->
        CodeWithMeEditorMarkService.getInstance(project)
      }
    }
  }

  /**
   * Routes a user by isMe: the local user goes to me, anyone else into usersList. addUnique ties
   * the entry to lifetime, so the user leaves usersList when that lifetime ends.
   */
  protected fun registerUser(lifetime: Lifetime, user: RdUserModel) {
    if (user.isMe()) {
      // The message is built inside a lambda, so the client id and name are concatenated only when
      // debug logging is enabled.
      logger.debug {
        decryptString(-720817973, 720815270, 720817168) + user.userId.clientIdValue +
        decryptString(-720817972, -720822313, 720817168) + user.name
      }
      meProperty.setValue(lifetime, user)
    } else {
      logger.debug {
        decryptString(-720817971, -720826490, 720817168) + user.userId.clientIdValue +
        decryptString(-720817970, 720830239, 720817168) + user.name
      }
      usersList.addUnique(lifetime, user)
    }
  }

  /**
   * Snapshots the list with toList, then keeps users whose connected flag is true; since every
   * flag starts true, this returns all of users until some flag is cleared.
   */
  fun getConnectedUsers(): List<RdUserModel> = myConnectableUsersList.toList().filter { it.connected.value }.map { it.user }

  /**
   * The lead is read before stopFollowing is called. When the lead is also a follower (full sync),
   * that user is first asked to stop following too; with any other lead, or none, only local
   * following ends.
   */
  fun stopFollowingOrSync() {
    lead.value?.let {
      if (isFullSyncWith(it)) {
        requestStopFollowing(it)
      }
    }
    stopFollowing()
  }

  /**
   * Stops following locally, then sends a forced follow request to each user in users;
   * registerUser never puts the local user there, so nobody is asked to follow themselves.
   */
  fun requestOtherToFollow() {
    stopFollowing()
    for (user in users) {
      requestFollowing(user, true)
    }
  }

  /**
   * Nullable results let callers handle an id or user that is not known.
   */
  abstract fun getUserById(id: RdUserId): RdUserModel?
  abstract fun getUserProperties(user: RdUserModel): RdUserProperties?

  fun isFullSyncWith(user: RdUserModel): Boolean =
    (lead.value == user) && followers.contains(user)

  /**
   * Default per-user actions, in menu order: jump to, follow, stop following, full sync;
   * subclasses may override the list.
   */
  open fun createUserActions(user: RdUserModel): List<AnAction> = listOf(createJumpToAction(this, user),
                                                                         createFollowAction(this, user),
                                                                         createStopFollowingAction(this, user),
                                                                         createFullSyncAction(this, user))

  /**
   * Matches by client id rather than by object, so a new RdUserModel carrying the same id still
   * counts. Returns false with no recent lead or an empty list; for example, a recent lead with id
   * "a" and users "b", "a" gives true.
   */
  fun hasRecentLead(users: IViewableList<RdUserModel>): Boolean {
    if (recentLead.value == null) return false
    val recentLeadClientId = recentLead.value?.userId?.clientIdValue
    return users.stream().anyMatch { user: RdUserModel ->
      user.userId.clientIdValue == recentLeadClientId
    }
  }

  /**
   * Picks one of two table entries by whether the local user is the host; when me is null the
   * second entry is returned.
   */
  fun getCWMActionName(): String {
    return if (me.value?.isHost() == true) {
      decryptString(-599468052, -599466502, 599468862)
    } else {
      decryptString(-599468051, -599465068, 599468862)
    }
  }

  companion object {
    /**
     * Resolves the project-level service registered under this abstract type.
     */
    fun getInstance(project: Project): UserManager {
      return project.service<UserManager>()
    }

    // Encoded string table, decoded once when the class is loaded.
    private val encodedStrings: Array<String?> = decodeStringTable()
    /**
     * One cache slot per table entry, the same 15 as the table, filled lazily by decryptString.
     */
    private val decodedStrings = arrayOfNulls<String>(15)

    /**
     * Fills the table in two passes; the slot index returned by the first pass is where the second
     * starts writing.
     */
    private fun decodeStringTable(): Array<String?> {
      val table = arrayOfNulls<String>(15)
      val next = decodeSegments("", 7, 52, table, 0)
      decodeSegments("", 2, 91, table, next)
      return table
    }

    // Each segment after the first is preceded by a char holding its length.
    private fun decodeSegments(source: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
      var next = start
      var length = firstLength
      var position = 0
      while (true) {
        // Each char is XORed with the key combined with a mask picked by its index modulo 7, so
        // the mask cycle repeats every seven chars and restarts with each segment.
        val chars = source.substring(position, position + length).toCharArray()
        for (i in chars.indices) {
          chars[i] = (chars[i].code xor (key xor segmentMask(i % 7))).toChar()
        }
        // Strings are interned and stored in consecutive slots.
        table[next++] = String(chars).intern()
        position += length
        // Stops once the source is used up and returns the next free slot for a following pass.
        if (position >= source.length) return next
        // The char after a segment holds the next segment's length as its code; position then
        // steps past it.
        length = source[position].code
        position++
      }
    }

    /**
     * The seven-step mask cycle for decodeSegments, which only passes values 0 to 6.
     */
    private fun segmentMask(position: Int): Int = when (position) {
      0 -> 53
      1 -> 70
      2 -> 15
      3 -> 55
      4 -> 34
      5 -> 3
      else -> 9
    }

    // Decodes an entry of the encoded string table and caches the result.
    private fun decryptString(index: Int, seed: Int, salt: Int): String {
      // Folds index and salt with a constant and keeps the low 16 bits to get the slot; callers
      // must pass values that land inside the 15 slots.
      val slot = (index xor salt xor 0xfffffcd8.toInt()) and 0xffff
      // Decodes only on first use; later calls return the cached string.
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        // The low byte of the first char goes through substitution to give a shift that is
        // subtracted from both starting keys.
        val shift = substitution(chars[0].code and 0xff)
        val mixed = seed xor salt
        // evenKey starts from the low byte of seed xor salt and oddKey from the next byte, each
        // reduced by shift and wrapped back into 0 to 255. For example, a byte of 10 with shift 30
        // gives -20, wrapped to 236.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate running keys. After each char is XORed, its key is
        // rotated right by 3 within a byte and mixed with the decoded char, so each output depends
        // on the earlier chars of the same parity.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Interned and cached, so repeated lookups return one shared instance.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }

    /**
     * Byte lookup for the starting shift; inputs above 254 fall to the else branch.
     */
    private fun substitution(value: Int): Int = when (value) {
      0 -> 172
      1 -> 197
      2 -> 67
      3 -> 200
      4 -> 214
      5 -> 203
      6 -> 142
      7 -> 181
      8 -> 54
      9 -> 232
      10 -> 89
      11 -> 28
      12 -> 69
      13 -> 39
      14 -> 236
      15 -> 134
      16 -> 202
      17 -> 50
      18 -> 99
      19 -> 137
      20 -> 48
      21 -> 44
      22 -> 239
      23 -> 97
      24 -> 149
      25 -> 37
      26 -> 185
      27 -> 178
      28 -> 226
      29 -> 109
      30 -> 6
      31 -> 253
      32 -> 79
      33 -> 140
      34 -> 34
      35 -> 231
      36 -> 58
      37 -> 11
      38 -> 80
      39 -> 74
      40 -> 107
      41 -> 187
      42 -> 211
      43 -> 100
      44 -> 169
      45 -> 60
      46 -> 14
      47 -> 30
      48 -> 95
      49 -> 193
      50 -> 19
      51 -> 61
      52 -> 240
      53 -> 128
      54 -> 143
      55 -> 15
      56 -> 122
      57 -> 201
      58 -> 78
      59 -> 223
      60 -> 41
      61 -> 138
      62 -> 25
      63 -> 155
      64 -> 66
      65 -> 42
      66 -> 151
      67 -> 18
      68 -> 82
      69 -> 31
      70 -> 162
      71 -> 129
      72 -> 3
      73 -> 91
      74 -> 230
      75 -> 255
      76 -> 250
      77 -> 64
      78 -> 174
      79 -> 164
      80 -> 195
      81 -> 81
      82 -> 13
      83 -> 43
      84 -> 83
      85 -> 106
      86 -> 182
      87 -> 219
      88 -> 245
      89 -> 105
      90 -> 241
      91 -> 205
      92 -> 248
      93 -> 116
      94 -> 217
      95 -> 119
      96 -> 139
      97 -> 228
      98 -> 249
      99 -> 254
      100 -> 57
      101 -> 120
      102 -> 198
      103 -> 235
      104 -> 225
      105 -> 237
      106 -> 146
      107 -> 133
      108 -> 73
      109 -> 90
      110 -> 179
      111 -> 152
      112 -> 220
      113 -> 212
      114 -> 208
      115 -> 166
      116 -> 102
      117 -> 118
      118 -> 113
      119 -> 92
      120 -> 84
      121 -> 171
      122 -> 190
      123 -> 126
      124 -> 65
      125 -> 207
      126 -> 71
      127 -> 209
      128 -> 191
      129 -> 131
      130 -> 176
      131 -> 175
      132 -> 5
      133 -> 46
      134 -> 148
      135 -> 165
      136 -> 204
      137 -> 161
      138 -> 156
      139 -> 216
      140 -> 77
      141 -> 8
      142 -> 163
      143 -> 33
      144 -> 196
      145 -> 94
      146 -> 87
      147 -> 110
      148 -> 16
      149 -> 159
      150 -> 242
      151 -> 45
      152 -> 117
      153 -> 130
      154 -> 132
      155 -> 76
      156 -> 1
      157 -> 121
      158 -> 22
      159 -> 36
      160 -> 229
      161 -> 10
      162 -> 47
      163 -> 136
      164 -> 160
      165 -> 199
      166 -> 7
      167 -> 86
      168 -> 222
      169 -> 0
      170 -> 103
      171 -> 194
      172 -> 173
      173 -> 167
      174 -> 215
      175 -> 206
      176 -> 104
      177 -> 247
      178 -> 124
      179 -> 144
      180 -> 12
      181 -> 252
      182 -> 192
      183 -> 210
      184 -> 244
      185 -> 101
      186 -> 49
      187 -> 75
      188 -> 157
      189 -> 158
      190 -> 96
      191 -> 23
      192 -> 186
      193 -> 115
      194 -> 35
      195 -> 243
      196 -> 17
      197 -> 251
      198 -> 153
      199 -> 150
      200 -> 20
      201 -> 125
      202 -> 112
      203 -> 32
      204 -> 218
      205 -> 170
      206 -> 183
      207 -> 40
      208 -> 141
      209 -> 123
      210 -> 234
      211 -> 184
      212 -> 21
      213 -> 233
      214 -> 70
      215 -> 51
      216 -> 63
      217 -> 221
      218 -> 38
      219 -> 72
      220 -> 180
      221 -> 147
      222 -> 24
      223 -> 177
      224 -> 114
      225 -> 108
      226 -> 27
      227 -> 56
      228 -> 111
      229 -> 127
      230 -> 246
      231 -> 145
      232 -> 154
      233 -> 93
      234 -> 238
      235 -> 68
      236 -> 29
      237 -> 2
      238 -> 9
      239 -> 26
      240 -> 4
      241 -> 53
      242 -> 135
      243 -> 52
      244 -> 85
      245 -> 55
      246 -> 188
      247 -> 88
      248 -> 227
      249 -> 168
      250 -> 62
      251 -> 98
      252 -> 224
      253 -> 189
      254 -> 59
      else -> 213
    }

    /**
     * Shared by all instances; used here only for the debug messages in registerUser.
     */
    private val logger = Logger.getInstance(UserManager::class.java)
  }
}
