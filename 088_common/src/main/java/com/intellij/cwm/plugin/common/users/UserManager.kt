/*
 * Keeps a per-project reactive picture of a shared editing session: the local user, the other
 * users, who follows whom, whether the session is on, and whether any guests are present.
 * Subclasses supply user lookup and the follow and jump operations, while this base class
 * registers users, derives the guest flag and the connectable-user list in its init block, and
 * builds the per-user toolbar actions. A companion table of masked strings supplies the debug log
 * text and the action name. Entries are unmasked on first use and cached by table index.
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
  companion object {
    // Masked string table, filled once from the packed blobs
    private val encryptedStrings: Array<String?> = unpackStrings()

    // Cache of already unmasked strings, indexed like encryptedStrings
    private val decryptedStrings: Array<String?> = arrayOfNulls(15)

    private val logger: Logger = logger<UserManager>()

    /**
     * Looks up the project-level service registered under UserManager, so the concrete subclass
     * comes from that registration.
     */
    fun getInstance(project: Project): UserManager = project.service<UserManager>()

    // Reads both packed blobs into one table of 15 entries
    private fun unpackStrings(): Array<String?> {
      // The second blob is written starting at the count returned for the first, so both blobs
      // together must yield at most 15 chunks or out[count++] throws
      // ArrayIndexOutOfBoundsException.
      val result = arrayOfNulls<String>(15)
      var count = unpackBlob("", 7, 121, result, 0)
      count = unpackBlob("", 2, 83, result, count)
      return result
    }

    // Each chunk after the first is preceded by a char holding its length
    private fun unpackBlob(blob: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
      // Each char of a chunk is XORed with key XOR chunkMask(i), where i is the position inside
      // the chunk, so the mask restarts at every chunk.
      var count = start
      var length = firstLength
      var index = 0
      while (true) {
        val chars = blob.substring(index, index + length).toCharArray()
        for (i in chars.indices) {
          chars[i] = (chars[i].code xor (key xor chunkMask(i))).toChar()
        }
        out[count++] = String(chars).intern()
        index += length
        // Returns the next free slot, which unpackStrings passes as start for the following blob.
        if (index >= blob.length) return count
        length = blob[index].code
        index++
      }
    }

    /**
     * The mask repeats every seven positions, so position 8 in a chunk uses the same mask as
     * position 1.
     */
    private fun chunkMask(position: Int): Int = when (position % 7) {
      0 -> 49
      1 -> 102
      2 -> 105
      3 -> 16
      4 -> 97
      5 -> 34
      else -> 54
    }

    // Unmasks a table entry; the index and the two rolling char keys derive from the arguments
    private fun decryptString(indexKey: Int, charKey: Int, seed: Int): String {
      // Only the low 16 bits form the index, and that index must land inside the 15-entry table or
      // the array access throws.
      val index = (indexKey xor seed xor 0xffffc55d.toInt()) and 0xffff
      // The cache is a plain array with no locking, but unmasking depends only on the arguments
      // and the table, so two racing callers compute and store the same string.
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The low byte of the first masked char selects an offset that is subtracted from both
        // starting keys.
        val offset = keyOffset(chars[0].code and 0xff)
        val mixed = charKey xor seed
        // Even positions start from the low byte of charKey XOR seed, and odd positions from the
        // next byte up. A negative result is wrapped into 0..255, for example 10 - 130 = -120
        // becomes 136.
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // Rotates the 8-bit key right by 3 and mixes in the char just unmasked, so each char
            // depends on all earlier chars of the same parity and the string must be unmasked from
            // its start.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }

    /**
     * Inputs are masked to 0..255, cases cover 0 through 254, and only 255 reaches the else
     * branch.
     */
    private fun keyOffset(code: Int): Int = when (code) {
      0 -> 105
      1 -> 224
      2 -> 130
      3 -> 71
      4 -> 140
      5 -> 81
      6 -> 129
      7 -> 127
      8 -> 162
      9 -> 5
      10 -> 110
      11 -> 8
      12 -> 73
      13 -> 163
      14 -> 160
      15 -> 225
      16 -> 209
      17 -> 50
      18 -> 214
      19 -> 53
      20 -> 177
      21 -> 123
      22 -> 253
      23 -> 219
      24 -> 0
      25 -> 15
      26 -> 74
      27 -> 189
      28 -> 10
      29 -> 12
      30 -> 195
      31 -> 144
      32 -> 48
      33 -> 255
      34 -> 131
      35 -> 89
      36 -> 61
      37 -> 234
      38 -> 7
      39 -> 204
      40 -> 227
      41 -> 217
      42 -> 19
      43 -> 34
      44 -> 2
      45 -> 201
      46 -> 80
      47 -> 103
      48 -> 178
      49 -> 228
      50 -> 62
      51 -> 120
      52 -> 187
      53 -> 231
      54 -> 199
      55 -> 245
      56 -> 237
      57 -> 251
      58 -> 114
      59 -> 82
      60 -> 136
      61 -> 221
      62 -> 22
      63 -> 229
      64 -> 72
      65 -> 91
      66 -> 186
      67 -> 142
      68 -> 92
      69 -> 223
      70 -> 205
      71 -> 93
      72 -> 226
      73 -> 208
      74 -> 79
      75 -> 198
      76 -> 106
      77 -> 246
      78 -> 109
      79 -> 52
      80 -> 117
      81 -> 155
      82 -> 30
      83 -> 238
      84 -> 1
      85 -> 200
      86 -> 35
      87 -> 152
      88 -> 250
      89 -> 86
      90 -> 252
      91 -> 174
      92 -> 150
      93 -> 161
      94 -> 101
      95 -> 149
      96 -> 248
      97 -> 222
      98 -> 60
      99 -> 212
      100 -> 37
      101 -> 218
      102 -> 183
      103 -> 202
      104 -> 68
      105 -> 65
      106 -> 132
      107 -> 133
      108 -> 181
      109 -> 203
      110 -> 138
      111 -> 41
      112 -> 112
      113 -> 13
      114 -> 125
      115 -> 78
      116 -> 139
      117 -> 29
      118 -> 20
      119 -> 124
      120 -> 210
      121 -> 55
      122 -> 196
      123 -> 16
      124 -> 43
      125 -> 121
      126 -> 137
      127 -> 38
      128 -> 95
      129 -> 85
      130 -> 180
      131 -> 247
      132 -> 157
      133 -> 147
      134 -> 179
      135 -> 184
      136 -> 63
      137 -> 31
      138 -> 141
      139 -> 188
      140 -> 33
      141 -> 42
      142 -> 67
      143 -> 26
      144 -> 207
      145 -> 126
      146 -> 4
      147 -> 211
      148 -> 151
      149 -> 87
      150 -> 215
      151 -> 40
      152 -> 66
      153 -> 243
      154 -> 240
      155 -> 58
      156 -> 11
      157 -> 69
      158 -> 216
      159 -> 213
      160 -> 51
      161 -> 6
      162 -> 171
      163 -> 192
      164 -> 23
      165 -> 116
      166 -> 159
      167 -> 244
      168 -> 39
      169 -> 233
      170 -> 25
      171 -> 46
      172 -> 99
      173 -> 94
      174 -> 232
      175 -> 164
      176 -> 113
      177 -> 170
      178 -> 47
      179 -> 166
      180 -> 241
      181 -> 44
      182 -> 154
      183 -> 206
      184 -> 185
      185 -> 119
      186 -> 197
      187 -> 3
      188 -> 236
      189 -> 168
      190 -> 175
      191 -> 57
      192 -> 9
      193 -> 134
      194 -> 122
      195 -> 182
      196 -> 165
      197 -> 45
      198 -> 104
      199 -> 118
      200 -> 97
      201 -> 176
      202 -> 193
      203 -> 56
      204 -> 102
      205 -> 14
      206 -> 100
      207 -> 194
      208 -> 169
      209 -> 49
      210 -> 254
      211 -> 24
      212 -> 115
      213 -> 32
      214 -> 156
      215 -> 28
      216 -> 249
      217 -> 76
      218 -> 84
      219 -> 18
      220 -> 135
      221 -> 145
      222 -> 75
      223 -> 36
      224 -> 108
      225 -> 21
      226 -> 146
      227 -> 173
      228 -> 242
      229 -> 143
      230 -> 59
      231 -> 54
      232 -> 90
      233 -> 98
      234 -> 70
      235 -> 64
      236 -> 158
      237 -> 83
      238 -> 88
      239 -> 17
      240 -> 111
      241 -> 172
      242 -> 107
      243 -> 239
      244 -> 128
      245 -> 191
      246 -> 148
      247 -> 27
      248 -> 220
      249 -> 96
      250 -> 190
      251 -> 77
      252 -> 230
      253 -> 167
      254 -> 153
      else -> 235
    }
  }

  /**
   * Protected so subclasses can update following state; outside code sees these only through the
   * read-only followers and lead views.
   */
  protected val followersList = ViewableList<RdUserModel>()
  protected val leadProperty = Property<RdUserModel?>(null)

  protected val sessionEnabledProperty: Property<Boolean> = Property(false)

  /**
   * Holds every registered user except the local one, because registerUser routes the local user
   * to meProperty instead.
   */
  private val usersList = ViewableList<RdUserModel>()
  /**
   * Mirrored from usersList by the init block, each user wrapped with a connected flag that starts
   * as true.
   */
  private val myConnectableUsersList = ViewableList<ConnectableUser>()

  private val meProperty = Property<RdUserModel?>(null)

  private val hasGuestsProperty = Property(false)

  val users: IViewableList<RdUserModel> = usersList

  val connectableUsers: IViewableList<ConnectableUser> = myConnectableUsersList

  val me: IPropertyView<RdUserModel?> = meProperty

  val followers: IViewableList<RdUserModel> = followersList

  val lead: IPropertyView<RdUserModel?> = leadProperty
  /**
   * A public var, so the whole property can be swapped, not only its value; it starts holding
   * null.
   */
  var recentLead: IPropertyView<RdUserModel?> = Property<RdUserModel?>(null)

  val sessionEnabled: IPropertyView<Boolean> = sessionEnabledProperty

  val hasGuests: IPropertyView<Boolean> = hasGuestsProperty

  /**
   * Subclasses may override this to return false.
   */
  open val cwmActionsAllowed: Boolean = true

  /**
   * The local user goes into meProperty and every other user goes into usersList, both through
   * calls that take the lifetime. The debug text is built inside the logger.debug lambda, so the
   * strings are only unmasked when debug logging is on.
   */
  protected fun registerUser(lifetime: Lifetime, user: RdUserModel) {
    // The Long literal is cut to its low 32 bits, and this seed is XORed into both the index and
    // the char keys of each lookup below.
    val seed = 57450931151077L.toInt()
    when {
      isMe(user) -> {
        logger.debug {
          decryptString(-1448585640 - 12445, 1448585640 - 2215, seed) + user.userId.clientIdValue +
            decryptString(-1448585640 - 12444, -1448585640 - 1566, seed) + user.name
        }
        meProperty.setValue(lifetime, user)
      }
      else -> {
        logger.debug {
          decryptString(-1448585640 - 12443, 1448585640 - 8100, seed) + user.userId.clientIdValue +
            decryptString(-1448585640 - 12442, 1448585640 - 5067, seed) + user.name
        }
        usersList.addUnique(lifetime, user)
      }
    }
  }

  abstract fun getUserById(id: RdUserId): RdUserModel?

  abstract fun getUserProperties(user: RdUserModel): RdUserProperties?

  abstract fun jumpTo(user: RdUserModel)

  abstract fun startFollowing(user: RdUserModel)

  abstract fun stopFollowing()

  abstract fun requestFollowing(user: RdUserModel, force: Boolean)

  abstract fun requestStopFollowing(user: RdUserModel)

  /**
   * Stops the local user's own following first, then forces every user in users to follow; the
   * local user is never in that list.
   */
  fun requestOtherToFollow() {
    stopFollowing()
    for (model in users) {
      requestFollowing(model, true)
    }
  }

  /**
   * Takes a snapshot with toList, so later changes to the connectable list do not alter the
   * returned list.
   */
  fun getConnectedUsers(): List<RdUserModel> {
    return connectableUsers
      .toList()
      .filter { it.connected.value }
      .map { it.user }
  }

  /**
   * Full sync means a mutual link: the local user follows this user, and this user is among the
   * followers.
   */
  fun isFullSyncWith(user: RdUserModel): Boolean = lead.value == user && followers.contains(user)

  open fun createUserActions(user: RdUserModel): List<AnAction> =
    listOf(
      createJumpToAction(this, user),
      createFollowAction(this, user),
      createStopFollowingAction(this, user),
      createFullSyncAction(this, user)
    )

  fun stopFollowingOrSync() {
    // When the link with the lead is mutual, the lead is first asked to stop following back; in
    // every case the local following then stops.
    lead.value?.let { if (isFullSyncWith(it)) requestStopFollowing(it) }
    stopFollowing()
  }

  /**
   * Matches by clientIdValue rather than object identity, so a different model object for the same
   * client still counts. The parameter shadows the users property.
   */
  fun hasRecentLead(users: IViewableList<RdUserModel>): Boolean {
    if (recentLead.value == null) return false
    val recentLeadId = recentLead.value?.userId?.clientIdValue
    return users.stream().anyMatch { rdUserModel -> rdUserModel.userId.clientIdValue == recentLeadId }
  }

  fun getCWMActionName(): String {
    val seed = 87765283723921L.toInt()
    // The host and the non-host each get their own table entry, and a null me takes the else
    // branch. (-30273).toChar().code keeps the low 16 bits, which gives 35263.
    return if (me.value?.isHost() == true) decryptString(-1922010480 - -11574, 1922010480 - (-30273).toChar().code, seed)
    else decryptString(-1922010480 - -11575, 1922010480 - 3547, seed)
  }

  init {
    // Recomputed on each list change. hasGuests becomes true when any user is neither the owner
    // nor the local user.
    usersList.advise(serviceLifetime) { hasGuestsProperty.value = usersList.any { !isOwner(it) && !isMe(it) } }
    usersList.flowInto(serviceLifetime, myConnectableUsersList) { ConnectableUser(it, Property(true)) }

    // Skipped in headless runs. On the first usersList event the editor mark service is fetched
    // for the project; the returned value is not used.
    if (!ApplicationManager.getApplication().isHeadlessEnvironment) {
      usersList.adviseOnce(serviceLifetime) { CodeWithMeEditorMarkService.getInstance(project) }
    }
  }

}
