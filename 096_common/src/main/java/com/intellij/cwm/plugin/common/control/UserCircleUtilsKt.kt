/*
 * Provides helpers for the user-circle pane of a shared session. They choose which users fill its
 * slots, show the follow balloon and the per-user action popup, toggle following on click, and
 * build tooltip and overflow-count text. Displayed text comes from CodeWithMeCommonBundle using
 * keys returned by decryptString. decryptString reads a table that decodeStringTable builds once
 * when the file loads, and it caches each decoded entry in decryptedStrings. Because
 * getUsersForCirclePanel takes the previously visible list, earlier slot positions can carry over
 * between refreshes.
 */
package com.intellij.cwm.plugin.common.control

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.cwm.plugin.common.toolbar.CodeWithMeUsersGroup
import com.intellij.cwm.plugin.common.toolbar.createActionGroup
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.common.users.getHost
import com.intellij.cwm.plugin.common.users.isMe
import com.intellij.ide.DataManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.NlsActions
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.GotItComponentBuilder
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger

/**
 * Returns up to three users. It starts from prevVisibleUsers, keeping only self or users still
 * connected, then writes priority users from slot 0 onward: self (new UI only), then the host,
 * then the lead. Remaining null slots are filled with connected users not yet present. Example:
 * prev [A,B] in the new UI, with me M and host H gives [A,B,null], then [M,B,null], then
 * [M,H,null], and finally the first connected user C goes to slot 2, giving [M,H,C].
 */
fun getUsersForCirclePanel(prevVisibleUsers: List<RdUserModel>, userManager: UserManager): List<RdUserModel> {
  val connectedUsers = userManager.connectedUsers

  val visibleUsers = prevVisibleUsers
    .filter { it.isMe || it in connectedUsers }

  // Uses a fixed three-slot array padded with null, so previous users beyond the third are
  // dropped.
  val allPaneUsers: MutableList<RdUserModel?> = MutableList(3) { if (it < visibleUsers.size) visibleUsers[it] else null }
  var curIndex = 0

  if (ExperimentalUI.isNewUI()) {
    val me = userManager.me.value
    if (me != null) {
      allPaneUsers[curIndex] = me
      curIndex++
    }
  }

  val host = userManager.getHost()
  // The host is placed only when not already in a slot, and unlike the lead it is not checked
  // against connectedUsers.
  host?.takeIf { it !in allPaneUsers }?.let {
    allPaneUsers[curIndex] = it
    curIndex++
  }
  val lead = userManager.lead.value
  lead?.let {
    if (it !in allPaneUsers && it in connectedUsers) {
      allPaneUsers[curIndex] = it
      curIndex++
    }
  }
  var curConn = 0
  // curIndex skips filled slots without consuming a connected user, while curConn advances on
  // every attempt, so an already shown user is passed over. The loop ends when the slots or the
  // connected users run out.
  while (curIndex >= 0 && curIndex < allPaneUsers.size && curConn < connectedUsers.size) {
    if (allPaneUsers[curIndex] != null) {
      curIndex++
      continue
    }
    val conn = connectedUsers[curConn]
    if (conn !in allPaneUsers) {
      allPaneUsers[curIndex] = conn
      curIndex++
    }
    curConn++
  }

  // Removing the unfilled nulls leaves a result of between zero and three users.
  return allPaneUsers.filterNotNull()
}

/**
 * Shows a got-it balloon below point, with a header naming the current user and a link that asks
 * the others to follow. Nothing is shown when there is no current user.
 */
fun showMakeEveryoneFollowYouPopup(project: Project, point: RelativePoint) {
  val userManager = UserManager.getInstance(project)
  val me = userManager.me.value ?: return

  GotItComponentBuilder {
    it.link(CodeWithMeCommonBundle.message(decryptString(694300966, 694304883, 30632401044807L.toInt()))) {
      userManager.requestOtherToFollow()
    }
  }
    .withHeader(
      CodeWithMeUsersGroup.getNameWithInfo(
        me,
        CodeWithMeUsersGroup.getAdditionText(me, CodeWithMeCommonBundle.message(decryptString(-1223013413, 1223027627, 62572155535278L.toInt()))),
        false
        )
    )
    .showButton(false)
    .build(project) {
      // The balloon closes on an outside click or a link click and is drawn without a callout
      // pointer.
      it.setHideOnClickOutside(true)
      it.setShowCallout(false)
      it.setHideOnLinkClick(true)
    }
    .show(point, Balloon.Position.below)
}

/**
 * Acts as a toggle: clicking the current lead stops following, and clicking anyone else first
 * jumps to them, then starts following. The lifecycle event is logged before either action.
 */
fun toggleCircleFollowState(project: Project, user: RdUserModel) {
  val userManager = UserManager.getInstance(project)
  if (userManager.lead.value == user) {
    CodeWithMeLifecycleLogger.onCircleLeftClickStop(user)
    userManager.stopFollowingOrSync()
  }
  else {
    CodeWithMeLifecycleLogger.onCircleLeftClickStart(user)
    userManager.jumpTo(user)
    userManager.startFollowing(user)
  }
}

/**
 * Opens the user's action group as a popup titled with their name. Its data context comes from the
 * component under point, and disabled actions are hidden.
 */
fun circleShowUserGroupPopup(project: Project, user: RdUserModel, point: RelativePoint) {
  CodeWithMeLifecycleLogger.onCircleRightClick(user)
  val popupGroup = UserManager.getInstance(project).createActionGroup(user)
  val popupTitle = CodeWithMeUsersGroup.getName(user)
  val popup = JBPopupFactory.getInstance().createActionGroupPopup(
    /* title = */
    popupTitle,
    /* actionGroup = */
    popupGroup,
    /* dataContext = */
    DataManager.getInstance().getDataContext(point.originalComponent),
    null,
    /* showDisableActions = */
    false
  )
  popup.show(point)
}

/**
 * Self is checked first, so self gets the self text even when it is the lead.
 */
fun getCircleTooltipText(lead: RdUserModel?, user: RdUserModel): String {
  return when {
    user.isMe -> CodeWithMeCommonBundle.message(decryptString(-1219678675, -1219658848, 110246295837269L.toInt()))
    lead == user -> CodeWithMeCommonBundle.message(decryptString(-1219678674, -1219689786, 110246295837269L.toInt()))
    else -> CodeWithMeCommonBundle.message(decryptString(-1219678673, 1219665625, 110246295837269L.toInt()))
  }
}

/**
 * In the new UI with the session enabled, one is added to the connected count, so four connected
 * users yield 5.
 */
val UserManager.userCountForUserPane
  get() =
    when {
      ExperimentalUI.isNewUI() && sessionEnabled.value == true -> connectedUsers.size + 1
      else -> connectedUsers.size
    }

@NlsActions.ActionText
fun createMoreUsersIconText(moreUsers: Int): String {
  // Callers must pass a positive count, which is checked only when assertions are on.
  assert(moreUsers > 0) { decryptString(-206247234, -206265104, 12201795837634L.toInt()) }

  return when {
    // Counts above 9 return a fixed string instead of digits, so 12 gives that string while 7
    // gives "7".
    moreUsers > 9 -> decryptString(-206247235, 206246586, 12201795837634L.toInt())
    else -> moreUsers.toString()
  }
}

// Encoded strings, each stored as a length-prefixed segment
private val encryptedStrings: Array<String?> = decodeStringTable()

// Cache of strings already decoded by decryptString
private val decryptedStrings = arrayOfNulls<String>(19)

/**
 * Fills one 19-entry table in two passes. The second pass starts at the count the first returns,
 * so its entries follow on contiguously.
 */
private fun decodeStringTable(): Array<String?> {
  val table = arrayOfNulls<String>(19)
  val count = decodeSegments("", '\u0010', 18, table, 0)
  decodeSegments("", '\u000b', 22, table, count)
  return table
}

// Splits the data into length-prefixed segments and unmasks each one into the table
private fun decodeSegments(data: String, firstLength: Char, key: Int, table: Array<String?>, start: Int): Int {
  // pos starts at -1 so that the pre-increment in each round skips over the length character
  // before the segment.
  var count = start
  var length = firstLength.code
  var pos = -1
  while (true) {
    pos++
    val chars = data.substring(pos, pos + length).toCharArray()
    for (j in chars.indices) {
      // The mask for each character is key xor a position value, and the position value repeats
      // every 7 characters; for example, j = 8 uses positionMask(1), which is 28.
      chars[j] = (chars[j].code xor (key xor positionMask(j % 7))).toChar()
    }
    // count is advanced per segment and returned, letting a following call append after these
    // entries.
    table[count++] = String(chars).intern()
    pos += length
    if (pos >= data.length) {
      return count
    }
    // The character just after a segment gives the next segment's length.
    length = data[pos].code
  }
}

/**
 * Positions 0 to 5 have their own values, and position 6 falls to the else branch.
 */
private fun positionMask(position: Int): Int =
  when (position) {
    0 -> 14
    1 -> 28
    2 -> 9
    3 -> 88
    4 -> 5
    5 -> 71
    else -> 8
  }

// Decodes the table entry selected by id and seed, caching the result
private fun decryptString(id: Int, key: Int, seed: Int): String {
  // The slot is id xor seed xor a constant, cut to 16 bits, and it must land below 19 or the array
  // access throws.
  val slot = (id xor seed xor 0x3471) and 0xffff
  if (decryptedStrings[slot] == null) {
    val chars = encryptedStrings[slot]!!.toCharArray()
    // The low byte of the first stored character selects the offset that both running keys
    // subtract.
    val offset = firstCharOffset(chars[0].code and 0xff)
    val mixed = key xor seed
    // The even-position key comes from the low byte of key xor seed, and the odd-position key
    // comes from the next byte. Each has the offset subtracted and wraps into 0 to 255, so a byte
    // of 10 with offset 20 gives 246.
    var evenKey = (mixed and 0xff) - offset
    if (evenKey < 0) {
      evenKey += 256
    }
    var oddKey = ((mixed and 0xffff) ushr 8) - offset
    if (oddKey < 0) {
      oddKey += 256
    }
    for (pos in chars.indices) {
      val c = chars[pos]
      if (pos % 2 == 0) {
        chars[pos] = (c.code xor evenKey).toChar()
        // The key is rotated right by 3 within 8 bits and then xored with the decoded character,
        // so each character depends on the previous one at the same parity.
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[pos].code) and 0xff
      }
      else {
        chars[pos] = (c.code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[pos].code) and 0xff
      }
    }
    // Storing the interned result means later calls for the same slot return without decoding
    // again.
    decryptedStrings[slot] = String(chars).intern()
  }
  return decryptedStrings[slot]!!
}

/**
 * Maps every byte from 0 to 254 to an offset, and since callers mask to 8 bits, only 255 reaches
 * the else branch.
 */
private fun firstCharOffset(value: Int): Int =
  when (value) {
    0 -> 248
    1 -> 171
    2 -> 140
    3 -> 130
    4 -> 157
    5 -> 109
    6 -> 241
    7 -> 10
    8 -> 221
    9 -> 205
    10 -> 53
    11 -> 238
    12 -> 42
    13 -> 22
    14 -> 31
    15 -> 167
    16 -> 250
    17 -> 34
    18 -> 3
    19 -> 252
    20 -> 46
    21 -> 33
    22 -> 60
    23 -> 145
    24 -> 176
    25 -> 217
    26 -> 103
    27 -> 37
    28 -> 0
    29 -> 125
    30 -> 149
    31 -> 185
    32 -> 216
    33 -> 104
    34 -> 192
    35 -> 110
    36 -> 101
    37 -> 183
    38 -> 27
    39 -> 197
    40 -> 100
    41 -> 92
    42 -> 36
    43 -> 129
    44 -> 199
    45 -> 28
    46 -> 229
    47 -> 253
    48 -> 195
    49 -> 188
    50 -> 212
    51 -> 141
    52 -> 174
    53 -> 224
    54 -> 12
    55 -> 194
    56 -> 239
    57 -> 237
    58 -> 159
    59 -> 162
    60 -> 9
    61 -> 182
    62 -> 47
    63 -> 49
    64 -> 51
    65 -> 234
    66 -> 123
    67 -> 127
    68 -> 228
    69 -> 227
    70 -> 58
    71 -> 57
    72 -> 7
    73 -> 56
    74 -> 139
    75 -> 18
    76 -> 30
    77 -> 122
    78 -> 235
    79 -> 108
    80 -> 102
    81 -> 63
    82 -> 84
    83 -> 98
    84 -> 132
    85 -> 16
    86 -> 105
    87 -> 163
    88 -> 243
    89 -> 215
    90 -> 72
    91 -> 232
    92 -> 106
    93 -> 23
    94 -> 191
    95 -> 116
    96 -> 202
    97 -> 124
    98 -> 29
    99 -> 78
    100 -> 13
    101 -> 77
    102 -> 168
    103 -> 138
    104 -> 173
    105 -> 156
    106 -> 70
    107 -> 175
    108 -> 247
    109 -> 244
    110 -> 134
    111 -> 148
    112 -> 245
    113 -> 94
    114 -> 204
    115 -> 153
    116 -> 97
    117 -> 133
    118 -> 83
    119 -> 71
    120 -> 24
    121 -> 121
    122 -> 91
    123 -> 67
    124 -> 189
    125 -> 76
    126 -> 61
    127 -> 35
    128 -> 184
    129 -> 2
    130 -> 112
    131 -> 85
    132 -> 144
    133 -> 206
    134 -> 88
    135 -> 150
    136 -> 220
    137 -> 86
    138 -> 66
    139 -> 120
    140 -> 81
    141 -> 96
    142 -> 26
    143 -> 160
    144 -> 25
    145 -> 198
    146 -> 242
    147 -> 233
    148 -> 32
    149 -> 15
    150 -> 87
    151 -> 255
    152 -> 11
    153 -> 111
    154 -> 131
    155 -> 200
    156 -> 17
    157 -> 69
    158 -> 5
    159 -> 246
    160 -> 68
    161 -> 43
    162 -> 41
    163 -> 208
    164 -> 59
    165 -> 213
    166 -> 193
    167 -> 254
    168 -> 64
    169 -> 166
    170 -> 128
    171 -> 20
    172 -> 38
    173 -> 73
    174 -> 89
    175 -> 218
    176 -> 211
    177 -> 231
    178 -> 196
    179 -> 178
    180 -> 249
    181 -> 8
    182 -> 180
    183 -> 21
    184 -> 50
    185 -> 170
    186 -> 161
    187 -> 54
    188 -> 39
    189 -> 80
    190 -> 74
    191 -> 62
    192 -> 169
    193 -> 222
    194 -> 136
    195 -> 117
    196 -> 146
    197 -> 135
    198 -> 44
    199 -> 113
    200 -> 210
    201 -> 79
    202 -> 203
    203 -> 55
    204 -> 223
    205 -> 107
    206 -> 45
    207 -> 90
    208 -> 201
    209 -> 137
    210 -> 52
    211 -> 164
    212 -> 190
    213 -> 236
    214 -> 240
    215 -> 155
    216 -> 4
    217 -> 75
    218 -> 142
    219 -> 181
    220 -> 118
    221 -> 177
    222 -> 230
    223 -> 93
    224 -> 187
    225 -> 126
    226 -> 14
    227 -> 82
    228 -> 209
    229 -> 186
    230 -> 154
    231 -> 207
    232 -> 1
    233 -> 65
    234 -> 143
    235 -> 152
    236 -> 158
    237 -> 172
    238 -> 114
    239 -> 179
    240 -> 214
    241 -> 151
    242 -> 251
    243 -> 115
    244 -> 165
    245 -> 219
    246 -> 226
    247 -> 119
    248 -> 6
    249 -> 19
    250 -> 48
    251 -> 40
    252 -> 225
    253 -> 99
    254 -> 147
    else -> 95
  }
