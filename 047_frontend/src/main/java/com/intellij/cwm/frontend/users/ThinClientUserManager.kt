/*
 * Connects the shared user manager base class to a UserModel from the thin client protocol. It
 * mirrors remote users, followers, the followed lead and connection flags into the base class's
 * collections, and turns remote follow and stop-follow requests into notifications. bindWithModel
 * must run before any other method, because they all read the lateinit model. Most entry points
 * check actionsSuspended() first; when it is true they skip writes to the model or return null.
 * Log and error texts come from decryptString, which decodes entries of a companion table built
 * once when the class loads and caches each result by index.
 */
package com.intellij.cwm.frontend.users

import com.intellij.cwm.frontend.CodeWithMeFrontendBundle
import com.intellij.cwm.frontend.notifications.GuestNotifications
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.common.users.UserNotifications
import com.intellij.cwm.plugin.common.users.UserRequestFollowingCookie
import com.intellij.cwm.plugin.common.users.isHost
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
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
import com.jetbrains.thinclient.access.AccessState
import com.jetbrains.thinclient.unattendedHost.ThinClientUnattendedHostControlHost
import com.jetbrains.thinclient.unattendedHost.UnattendedHostSession

class ThinClientUserManager(project: Project) : UserManager(project) {
  /**
   * Set only in bindWithModel; any method that reads it before that call throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var model: UserModel

  internal fun bindWithModel(userModel: UserModel) {
    // Suspension is read once, before any subscription, so this single value decides whether the
    // user, follower and follow subscriptions are installed and whether the flow marker is reset
    // at the end.
    val suspended = actionsSuspended()
    this.model = userModel

    // For each connectable user whose id has properties in the model, its connected flag flows
    // into the connectable user's property for the lifetime of that entry, so the binding ends
    // when the entry is removed.
    connectableUsers.view(serviceLifetime) { connectableUserLt, _, connectableUser ->
      if (actionsEnabled()) {
        model.userProperties[connectableUser.user.userId]?.let {
          it.connected.flowInto(connectableUserLt, connectableUser.connected)
        }
      }
    }

    if (!suspended) {
      // Users are registered under a copy with disallowed name characters removed, and each
      // registration lasts as long as its map entry.
      model.users.view(serviceLifetime) { lt, _, user -> registerUser(lt, sanitizeUser(user)) }

      model.followers.view(serviceLifetime) { lt, _, userId ->
        if (actionsEnabled()) {
          // A follower id with no matching user in the map fails with an error instead of adding a
          // null entry.
          val user = model.users[userId]
                     ?: error(decryptString(2044506952, -2044499399, 108772297223863L.toInt()) + userId +
                              decryptString(2044506967, -2044507153, 108772297223863L.toInt()))
          logger.debug {
            decryptString(2044506966, -2044509144, 108772297223863L.toInt()) + user.userId.clientIdValue +
            decryptString(2044506965, 2044496445, 108772297223863L.toInt()) + user.name
          }
          // addUnique ties the entry to lt, so the user leaves followersList when the id leaves
          // model.followers.
          this.followersList.addUnique(lt, user)
        }
      }

      model.follow.advise(serviceLifetime) { userId ->
        val followSuspended = actionsSuspended()
        if (followSuspended) {
          logger.debug(decryptString(-720068061, 720065088, 113301957328839L.toInt()) + userId, null)
        }
        else if (userId == null) {
          logger.debug { decryptString(-720068060, 720063578, 113301957328839L.toInt()) }
        }
        else {
          logger.debug { decryptString(-720068061, 720065088, 113301957328839L.toInt()) + userId }
        }

        // The lead becomes the followed user only when not suspended and an id is set; every other
        // case leaves the lead null, and so does an id missing from users.
        if (!followSuspended && userId != null) {
          this.leadProperty.value = model.users[userId]
        }
        else {
          this.leadProperty.value = null
        }
      }

      model.followingRequest.advise(serviceLifetime) { request ->
        val requestSuspended = actionsSuspended()
        // Requests fired by requestFollowing on this client run inside the cookie scope, so their
        // echo is ignored here and the user is not prompted about their own request.
        if (UserRequestFollowingCookie.isLocalChange()) return@advise
        val leadUser = model.users[request.userId]
                       ?: error(decryptString(-397255834, 397247937, 27367928874624L.toInt()) + request.userId +
                                decryptString(-397255833, -397264843, 27367928874624L.toInt()))
        if (!requestSuspended) {
          logger.debug {
            decryptString(-397255832, -397262780, 27367928874624L.toInt()) + leadUser.userId.clientIdValue +
            decryptString(-397255831, 397274261, 27367928874624L.toInt()) + leadUser.name
          }
          // startFollowing runs only from the callback, that is, only after the user accepts the
          // prompt; request.force is passed through unchanged.
          UserNotifications.askForFollowOtherUser(project, leadUser, request.force) {
            startFollowing(leadUser)
          }
        }
      }

      model.stopFollowingRequest.advise(serviceLifetime) { userId ->
        val enabled = actionsEnabled()
        // Unlike the following-request handler, the local-change check here applies only while
        // actions are enabled.
        if (enabled && UserRequestFollowingCookie.isLocalChange()) return@advise
        val prevLead = this.me.value?.userId
        if (prevLead != userId) {
          error(decryptString(1099208846, -1099232187, 135651147842917L.toInt()))
        }

        // Nothing happens when no one is being followed; otherwise the notification is shown even
        // with actions disabled, but following is stopped only when they are enabled.
        if (lead.value != null) {
          if (enabled) {
            logger.debug { decryptString(1099208841, 1099232552, 135651147842917L.toInt()) }
            stopFollowing()
          }
          GuestNotifications.showFollowingStoppedNotification(project)
        }
      }
    }

    // Installed whether or not actions were suspended at bind time, so retarget notifications
    // appear in both cases.
    model.followingRetarget.advise(serviceLifetime) { retarget ->
      UserNotifications.showFollowingRetargetNotification(project, retarget.fromUser, retarget.toUser)
    }
    // The session is marked enabled on a later event-dispatch turn, after every subscription above
    // has been installed.
    application.invokeLater {
      sessionEnabledProperty.set(true)
    }

    if (suspended) {
      CodeWithMeFrontendBundle.setFlowMarker("")
    }
  }

  // Removes characters that are not allowed in user names
  private fun sanitizeUser(user: RdUserModel): RdUserModel {
    // Builds a new model instead of changing the received one; id and color bucket are copied as
    // they are and only the name is filtered.
    return RdUserModel(
      user.userId,
      RdConstants.notAllowedNameCharactersRegex.replace(user.name, ""),
      user.colorBucket
    )
  }

  override fun jumpTo(user: RdUserModel) {
    val suspended = actionsSuspended()
    if (!suspended) {
      logger.debug { decryptString(-1748434952, 1748450425, 3828564320781L.toInt()) + user.userId }
    }
    if (!suspended) {
      // Fires only the user's id over the model, so the jump itself is carried out on the other
      // side of the protocol.
      model.jumpTo.fire(user.userId)
    }
  }

  fun startFollowing(user: RdUserModel) {
    val suspended = actionsSuspended()
    // a user that occurs more than once is not followed
    val userId = model.users.entries.singleOrNull { it.value.userId == user.userId }?.key
    // When suspended the follow value is left untouched; otherwise it is set to the found key, or
    // to null when the id is not found exactly once.
    if (!suspended) model.follow.value = userId

    @Suppress("DEPRECATION")
    recentLead = Property(lead.value)
    // Without a flow marker the method returns before setActionsEnabled, leaving the action state
    // as it was.
    if (CodeWithMeFrontendBundle.flowMarker() == null) return
    setActionsEnabled(!suspended)
  }

  fun stopFollowing() {
    val suspended = actionsSuspended()

    @Suppress("DEPRECATION")
    val prevRecentLead = Property(lead.value)
    if (!suspended) {
      model.follow.value = null
    }

    @Suppress("DEPRECATION")
    recentLead = prevRecentLead
  }

  fun requestFollowing(user: RdUserModel, force: Boolean) {
    // The cookie marks the fired request as a local change, so this client's own followingRequest
    // handler ignores it.
    UserRequestFollowingCookie.using {
      if (!actionsSuspended()) {
        model.followingRequest.fire(
          RdUserFollowingRequest(user.userId, force)
        )
      }
    }
  }

  fun requestStopFollowing(user: RdUserModel) {
    UserRequestFollowingCookie.using {
      if (!actionsSuspended()) {
        // Fired inside the same cookie scope, so the stopFollowingRequest handler can skip it when
        // actions are enabled.
        model.stopFollowingRequest.fire(user.userId)
      }
    }
  }

  fun getUserById(id: RdUserId): RdUserModel? {
    // Returns null both while suspended and when the id is unknown, so callers cannot tell those
    // two cases apart.
    return if (actionsSuspended()) null else model.users[id]
  }

  override fun getUserProperties(user: RdUserModel): RdUserProperties? {
    return if (actionsSuspended()) null else model.userProperties[user.userId]
  }

  override fun createUserActions(user: RdUserModel): List<AnAction> {
    val session = if (actionsSuspended()) {
      null
    }
    else {
      // Reads the current unattended host session, then its model's session value; a null anywhere
      // along the chain yields no session.
      val unattendedHostSession = ThinClientUnattendedHostControlHost.Companion.getInstance().session.value
      (unattendedHostSession as UnattendedHostSession?)?.model?.session?.value
    }
    
    // A separator and a kick action are appended only when there is an active session and the user
    // is not the host; otherwise the base actions are returned unchanged.
    if (session != null && !user.isHost()) {
      return super.createUserActions(user) + listOf(
        Separator(),
        createKickAction(session, user)
      )
    }
    else {
      return super.createUserActions(user)
    }
  }

  /**
   * True only when actions are enabled and the current access state is not restricted.
   */
  val cwmActionsAllowed: Boolean
    get() = actionsEnabled() && !AccessState.current.isRestricted()

  companion object {
    // Encoded message table and the cache of decoded messages
    private val stringTable: Array<String> = readStringTable()
    // One slot per table entry, sized 31 like the table; a null slot means that entry has not been
    // decoded yet.
    private val stringCache = arrayOfNulls<String>(31)

    private val logger = logger<ThinClientUserManager>()

    private fun readStringTable(): Array<String> {
      val table = arrayOfNulls<String>(31)
      // Two passes fill one table: the first starts at slot 0 and returns the next free slot,
      // where the second pass continues with its own first length and key.
      val count = readSegments("", 7, 28, table, 0)
      readSegments("", 8, 27, table, count)
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    // Splits length-prefixed segments out of the data and unmasks each of them
    private fun readSegments(data: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var offset = 0
      while (true) {
        // Each segment is length characters long; the character right after it gives the length of
        // the next segment.
        val chars = data.substring(offset, offset + length).toCharArray()
        var j = 0
        do {
          // The mask repeats every 7 positions and is combined with the segment key by xor, so
          // position 7 uses the same mask as position 0.
          val mask = when (j % 7) {
            0 -> 70
            1 -> 52
            2 -> 111
            3 -> 51
            4 -> 10
            5 -> 68
            else -> 113
          }
          chars[j] = (chars[j].code xor (key xor mask)).toChar()
          j++
        }
        while (j < chars.size)
        table[count++] = String(chars).intern()
        offset += length
        // Stops once the offset reaches the end of the data and returns the next free table slot,
        // which the second pass uses as its start.
        if (offset >= data.length) return count
        length = data[offset].code
        offset++
      }
    }

    private fun decryptString(selector: Int, seed: Int, salt: Int): String {
      // The low 16 bits of selector xor salt xor the constant pick the table slot, so different
      // argument triples can name the same string.
      val index = (selector xor salt xor 0xffff9df0.toInt()) and 0xffff
      // A cached string is returned directly, so later calls for the same slot skip decoding.
      stringCache[index]?.let { return it }
      val chars = stringTable[index].toCharArray()
      // The low byte of the first encoded character selects a shift from a fixed lookup; any value
      // above 254 falls to the else branch.
      val shift = when (chars[0].code and 0xff) {
        0 -> 39
        1 -> 213
        2 -> 203
        3 -> 105
        4 -> 60
        5 -> 106
        6 -> 56
        7 -> 163
        8 -> 41
        9 -> 99
        10 -> 253
        11 -> 119
        12 -> 172
        13 -> 103
        14 -> 199
        15 -> 201
        16 -> 44
        17 -> 71
        18 -> 110
        19 -> 59
        20 -> 54
        21 -> 130
        22 -> 226
        23 -> 45
        24 -> 223
        25 -> 24
        26 -> 131
        27 -> 65
        28 -> 92
        29 -> 37
        30 -> 200
        31 -> 198
        32 -> 241
        33 -> 101
        34 -> 115
        35 -> 143
        36 -> 134
        37 -> 150
        38 -> 28
        39 -> 62
        40 -> 17
        41 -> 148
        42 -> 231
        43 -> 187
        44 -> 12
        45 -> 151
        46 -> 64
        47 -> 235
        48 -> 30
        49 -> 57
        50 -> 216
        51 -> 176
        52 -> 137
        53 -> 173
        54 -> 155
        55 -> 153
        56 -> 220
        57 -> 158
        58 -> 138
        59 -> 217
        60 -> 165
        61 -> 91
        62 -> 214
        63 -> 242
        64 -> 218
        65 -> 139
        66 -> 180
        67 -> 46
        68 -> 84
        69 -> 22
        70 -> 195
        71 -> 61
        72 -> 34
        73 -> 206
        74 -> 78
        75 -> 157
        76 -> 36
        77 -> 69
        78 -> 129
        79 -> 205
        80 -> 20
        81 -> 94
        82 -> 23
        83 -> 5
        84 -> 26
        85 -> 234
        86 -> 109
        87 -> 50
        88 -> 13
        89 -> 127
        90 -> 81
        91 -> 204
        92 -> 74
        93 -> 136
        94 -> 152
        95 -> 58
        96 -> 0
        97 -> 168
        98 -> 128
        99 -> 178
        100 -> 140
        101 -> 35
        102 -> 254
        103 -> 169
        104 -> 3
        105 -> 147
        106 -> 230
        107 -> 2
        108 -> 112
        109 -> 124
        110 -> 222
        111 -> 97
        112 -> 164
        113 -> 104
        114 -> 90
        115 -> 10
        116 -> 135
        117 -> 141
        118 -> 48
        119 -> 80
        120 -> 191
        121 -> 126
        122 -> 166
        123 -> 146
        124 -> 19
        125 -> 240
        126 -> 88
        127 -> 70
        128 -> 209
        129 -> 192
        130 -> 114
        131 -> 202
        132 -> 52
        133 -> 75
        134 -> 18
        135 -> 95
        136 -> 16
        137 -> 239
        138 -> 98
        139 -> 117
        140 -> 102
        141 -> 167
        142 -> 142
        143 -> 68
        144 -> 66
        145 -> 160
        146 -> 132
        147 -> 248
        148 -> 170
        149 -> 255
        150 -> 251
        151 -> 108
        152 -> 246
        153 -> 47
        154 -> 182
        155 -> 177
        156 -> 197
        157 -> 87
        158 -> 221
        159 -> 252
        160 -> 72
        161 -> 82
        162 -> 77
        163 -> 227
        164 -> 86
        165 -> 120
        166 -> 133
        167 -> 93
        168 -> 238
        169 -> 14
        170 -> 179
        171 -> 6
        172 -> 11
        173 -> 121
        174 -> 228
        175 -> 184
        176 -> 236
        177 -> 215
        178 -> 174
        179 -> 122
        180 -> 190
        181 -> 33
        182 -> 15
        183 -> 51
        184 -> 27
        185 -> 144
        186 -> 63
        187 -> 188
        188 -> 175
        189 -> 25
        190 -> 96
        191 -> 118
        192 -> 55
        193 -> 8
        194 -> 247
        195 -> 1
        196 -> 29
        197 -> 229
        198 -> 38
        199 -> 125
        200 -> 76
        201 -> 43
        202 -> 210
        203 -> 154
        204 -> 237
        205 -> 249
        206 -> 196
        207 -> 145
        208 -> 159
        209 -> 111
        210 -> 183
        211 -> 53
        212 -> 7
        213 -> 79
        214 -> 181
        215 -> 73
        216 -> 67
        217 -> 232
        218 -> 250
        219 -> 85
        220 -> 4
        221 -> 171
        222 -> 149
        223 -> 107
        224 -> 40
        225 -> 161
        226 -> 9
        227 -> 32
        228 -> 245
        229 -> 193
        230 -> 211
        231 -> 224
        232 -> 42
        233 -> 113
        234 -> 49
        235 -> 219
        236 -> 156
        237 -> 225
        238 -> 123
        239 -> 212
        240 -> 233
        241 -> 189
        242 -> 185
        243 -> 83
        244 -> 116
        245 -> 100
        246 -> 244
        247 -> 194
        248 -> 31
        249 -> 21
        250 -> 162
        251 -> 208
        252 -> 186
        253 -> 243
        254 -> 207
        else -> 89
      }
      val mixed = seed xor salt
      // Two keys come from seed xor salt: bits 0 to 7 for even positions and bits 8 to 15 for odd
      // ones, each minus the shift and wrapped into 0 to 255; for example a low byte of 10 with
      // shift 39 gives 10 - 39 + 256 = 227.
      var even = (mixed and 0xff) - shift
      if (even < 0) {
        even += 256
      }
      var odd = ((mixed and 0xffff) ushr 8) - shift
      if (odd < 0) {
        odd += 256
      }
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor even).toChar()
          // After each character is decoded, its key is rotated right by 3 within 8 bits and
          // combined by xor with the decoded character, so each output depends on all earlier
          // characters of the same parity.
          even = (((even ushr 3) or (even shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor odd).toChar()
          odd = (((odd ushr 3) or (odd shl 5)) xor chars[j].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      // The interned result is stored in its slot so later lookups of this index return it without
      // decoding again.
      stringCache[index] = decoded
      return decoded
    }
  }
}
