/*
 * Supplies the user circles of a shared session: which users appear, how many are counted, and
 * what clicking a circle does. UserManager holds the shared state, and its me, lead,
 * connectedUsers and sessionEnabled values drive both the selection and the count. Left clicks
 * toggle following, right clicks open a per-user action popup, and a separate balloon asks other
 * users to follow you. Bundle keys and some fixed texts come from decryptString, which decodes
 * entries of a table built once when the top-level values of the file are first initialized and
 * caches each decoded entry.
 */
package com.intellij.cwm.plugin.common.control

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle.message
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

// Encrypted string table, stored as length-prefixed chunks in two blobs
private val encodedStrings: Array<String?> = arrayOfNulls<String>(19).also { table ->
    val count = unpackStrings("", 16, 127, table, 0)
    // The second blob is written starting at the slot returned by the first call, so the two blobs
    // fill one table of 19 entries.
    unpackStrings("", 11, 62, table, count)
}

/**
 * Runs parallel to encodedStrings, one slot per index; a slot stays null until decryptString first
 * asks for it.
 */
private val decodedStrings: Array<String?> = arrayOfNulls<String>(19)

/**
 * Returns at most three users. Previously shown users seed the slots, then me (new UI only), the
 * host and a connected lead are written from slot 0 onward, and remaining empty slots take
 * connected users in order. Example: with prev [A,B], old UI, host H and no lead, H overwrites A
 * to give [H,B,null]; slot 1 is skipped, and slot 2 takes the first connected user not already
 * present.
 */
fun getUsersForCirclePanel(prevVisibleUsers: List<RdUserModel>, userManager: UserManager): List<RdUserModel> {
    val connectedUsers: List<RdUserModel> = userManager.connectedUsers
    // Drops previously visible users who have since disconnected, but keeps the local user even
    // though it is not in connectedUsers.
    val prevUsers: List<RdUserModel> = prevVisibleUsers.filter { isMe(it) || connectedUsers.contains(it) }
    val result: MutableList<RdUserModel?> = MutableList(3) { index -> if (index < prevUsers.size) prevUsers[index] else null }

    var i = 0

    if (ExperimentalUI.isNewUI()) {
        userManager.me.value?.let { result[i++] = it }
    }

    getHost(userManager)?.let { if (!result.contains(it)) result[i++] = it }
    userManager.lead.value?.let {
        if (!result.contains(it) && connectedUsers.contains(it)) result[i++] = it
    }

    var cu = 0
    // A filled slot only advances i. A connected user who is already shown advances cu but not i,
    // so the slot stays open for the next candidate.
    while (i < result.size && cu < connectedUsers.size) {
        if (result[i] == null) {
            val item = connectedUsers[cu]
            if (!result.contains(item)) result[i++] = item
            cu++
        } else ++i
    }

    // The list is shorter than three when there were too few candidates.
    return result.filterNotNull()
}

/**
 * Shows nothing if the local user is not known yet. The link asks every other user to follow, and
 * the header shows the local name with extra text.
 */
internal fun showMakeEveryoneFollowYouPopup(project: Project, point: RelativePoint) {
    val us = com.intellij.cwm.plugin.common.users.UserManager.getInstance(project)
    val meUser = us.me.value ?: return

    GotItComponentBuilder {
        link(message(decryptString(242872710 - 59737, 242872710 - 29532, 99025008804137L.toInt()))) {
            us.requestOtherToFollow()
        }
    }
        .withHeader(CodeWithMeUsersGroup.getNameWithInfo(meUser, CodeWithMeUsersGroup.getAdditionText(meUser, message(decryptString(2093450040 - 12920, -2093450040 - -10934, 25939400923600L.toInt()))), false))
        .showButton(false)
        .build(project) {
            // The balloon closes on an outside click or after its link is used, and it has no
            // callout arrow.
            setHideOnClickOutside(true)
            setShowCallout(false)
            setHideOnLinkClick(true)
        }
        .show(point, Balloon.Position.below)
}

/**
 * Clicking the current lead stops following. Clicking anyone else first jumps to their position
 * and then starts following them. Each branch logs the click before acting.
 */
fun toggleCircleFollowState(project: Project, user: RdUserModel) {
    val us = UserManager.getInstance(project)
    if (us.lead.value == user) {
        CodeWithMeLifecycleLogger.onCircleLeftClickStop(user)
        us.stopFollowingOrSync()
    } else {
        CodeWithMeLifecycleLogger.onCircleLeftClickStart(user)
        us.jumpTo(user)
        us.startFollowing(user)
    }
}

/**
 * Builds the actions for this user and takes the data context from the clicked component, so the
 * actions resolve against that component.
 */
fun circleShowUserGroupPopup(project: Project, user: RdUserModel, point: RelativePoint) {
    CodeWithMeLifecycleLogger.onCircleRightClick(user)
    val group = createActionGroup(UserManager.getInstance(project), user)

    JBPopupFactory.getInstance()
        .createActionGroupPopup(CodeWithMeUsersGroup.getName(user), group, DataManager.getInstance().getDataContext(point.originalComponent), null, false)
        .show(point)
}

/**
 * Checks run in order, so the local user gets its own text even when it is also the lead.
 */
fun getCircleTooltipText(lead: RdUserModel?, user: RdUserModel): String {
    if (isMe(user)) return message(decryptString(542498730 + 17030, -542498730 - 26793, 86904910801709L.toInt()))
    if (lead == user) {
        return message(decryptString(542498730 + 17033, -542498730 + -36684, 86904910801709L.toInt()))
    }
    return message(decryptString(542498730 + 17032, 542498730 + 21990, 86904910801709L.toInt()))
}

fun getUserCountForUserPane(userManager: UserManager): Int {
    val connectedUserCount = userManager.connectedUsers.size
    // The local user is counted only in the new UI while a session is enabled, matching
    // getUsersForCirclePanel, which only places me in the new UI.
    return if (ExperimentalUI.isNewUI() && userManager.sessionEnabled.value) {
        connectedUserCount + 1  // +1 is for 'Me' user
    }
    else connectedUserCount
}

@NlsActions.ActionText
fun createMoreUsersIconText(moreUsers: Int): String {
    // Only checked when JVM assertions are enabled; otherwise zero or negative counts reach the
    // branch below.
    assert(moreUsers > 0)
    // Counts above 9 use one fixed text from the table, returned directly and not looked up in the
    // bundle. Counts from 1 to 9 are shown as a single digit.
    return if (moreUsers > 9) { decryptString(1709283870 + 51261, 1709283870 + 43209, 79742072138561L.toInt()) }
    else moreUsers.toString()
}

// Splits a blob into length-prefixed chunks, unmasks each and stores it in the table; returns the next free slot
private fun unpackStrings(data: String, firstLength: Int, xorBase: Int, table: Array<String?>, start: Int): Int {
    // The first chunk has length firstLength. Each later chunk is preceded by one char whose code
    // is that chunk's length.
    var count = start
    var position = 0
    var length = firstLength
    while (true) {
        val chars = data.substring(position, position + length).toCharArray()
        for (index in chars.indices) {
            // The mask cycles with period 7 and is combined with xorBase. Example: index 9 gives 9
            // % 7 = 2, so mask 122; with xorBase 127 that char is xored with 127 xor 122 = 5.
            val mask = when (index % 7) {
                0 -> 39
                1 -> 20
                2 -> 122
                3 -> 47
                4 -> 4
                5 -> 117
                else -> 35
            }
            chars[index] = (chars[index].code xor (xorBase xor mask)).toChar()
        }
        table[count++] = String(chars).intern()
        position += length
        // Stops once the read position reaches the end of the blob, returning the next free slot
        // for a following call.
        if (position >= data.length) return count
        length = data[position].code
        position++
    }
}

// Decrypts a table entry on first use and caches the result
private fun decryptString(id: Int, seed: Int, key: Int): String {
    // Only the low 16 bits survive, and the result must fall in 0..18, or the array access throws.
    val index = (id xor key xor 0x4914) and 0xffff
    if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // The first encoded char selects an offset through a fixed 256-entry lookup, and that
        // offset shifts both running keys.
        val offset = when (chars[0].code and 0xff) {
            0 -> 44; 1 -> 12; 2 -> 210; 3 -> 194; 4 -> 95; 5 -> 58; 6 -> 157; 7 -> 173; 8 -> 229; 9 -> 174
            10 -> 141; 11 -> 207; 12 -> 190; 13 -> 27; 14 -> 39; 15 -> 248; 16 -> 28; 17 -> 54; 18 -> 11; 19 -> 156
            20 -> 119; 21 -> 7; 22 -> 51; 23 -> 213; 24 -> 40; 25 -> 118; 26 -> 88; 27 -> 70; 28 -> 67; 29 -> 105
            30 -> 64; 31 -> 206; 32 -> 75; 33 -> 66; 34 -> 36; 35 -> 172; 36 -> 26; 37 -> 82; 38 -> 57; 39 -> 10
            40 -> 22; 41 -> 133; 42 -> 112; 43 -> 137; 44 -> 91; 45 -> 42; 46 -> 79; 47 -> 192; 48 -> 113; 49 -> 188
            50 -> 47; 51 -> 193; 52 -> 233; 53 -> 65; 54 -> 224; 55 -> 100; 56 -> 86; 57 -> 29; 58 -> 59; 59 -> 226
            60 -> 179; 61 -> 109; 62 -> 120; 63 -> 129; 64 -> 244; 65 -> 140; 66 -> 93; 67 -> 15; 68 -> 41; 69 -> 214
            70 -> 3; 71 -> 131; 72 -> 76; 73 -> 155; 74 -> 203; 75 -> 38; 76 -> 89; 77 -> 85; 78 -> 181; 79 -> 163
            80 -> 17; 81 -> 254; 82 -> 245; 83 -> 235; 84 -> 6; 85 -> 84; 86 -> 49; 87 -> 150; 88 -> 182; 89 -> 196
            90 -> 161; 91 -> 81; 92 -> 45; 93 -> 80; 94 -> 33; 95 -> 52; 96 -> 158; 97 -> 69; 98 -> 227; 99 -> 63
            100 -> 126; 101 -> 72; 102 -> 219; 103 -> 199; 104 -> 222; 105 -> 221; 106 -> 250; 107 -> 184; 108 -> 170; 109 -> 55
            110 -> 212; 111 -> 243; 112 -> 195; 113 -> 90; 114 -> 251; 115 -> 236; 116 -> 132; 117 -> 145; 118 -> 149; 119 -> 175
            120 -> 18; 121 -> 78; 122 -> 234; 123 -> 48; 124 -> 125; 125 -> 71; 126 -> 19; 127 -> 197; 128 -> 147; 129 -> 134
            130 -> 205; 131 -> 83; 132 -> 154; 133 -> 176; 134 -> 247; 135 -> 202; 136 -> 166; 137 -> 255; 138 -> 117; 139 -> 230
            140 -> 34; 141 -> 68; 142 -> 177; 143 -> 98; 144 -> 116; 145 -> 23; 146 -> 16; 147 -> 153; 148 -> 237; 149 -> 115
            150 -> 225; 151 -> 46; 152 -> 159; 153 -> 217; 154 -> 108; 155 -> 21; 156 -> 164; 157 -> 201; 158 -> 253; 159 -> 8
            160 -> 169; 161 -> 107; 162 -> 198; 163 -> 162; 164 -> 231; 165 -> 187; 166 -> 232; 167 -> 4; 168 -> 138; 169 -> 56
            170 -> 104; 171 -> 139; 172 -> 74; 173 -> 2; 174 -> 204; 175 -> 121; 176 -> 186; 177 -> 171; 178 -> 189; 179 -> 13
            180 -> 73; 181 -> 5; 182 -> 165; 183 -> 94; 184 -> 143; 185 -> 101; 186 -> 146; 187 -> 61; 188 -> 252; 189 -> 220
            190 -> 148; 191 -> 239; 192 -> 151; 193 -> 135; 194 -> 178; 195 -> 142; 196 -> 200; 197 -> 242; 198 -> 102; 199 -> 241
            200 -> 92; 201 -> 238; 202 -> 128; 203 -> 208; 204 -> 97; 205 -> 223; 206 -> 60; 207 -> 99; 208 -> 1; 209 -> 124
            210 -> 216; 211 -> 183; 212 -> 25; 213 -> 9; 214 -> 130; 215 -> 24; 216 -> 127; 217 -> 152; 218 -> 77; 219 -> 211
            220 -> 62; 221 -> 123; 222 -> 111; 223 -> 53; 224 -> 87; 225 -> 110; 226 -> 249; 227 -> 167; 228 -> 0; 229 -> 191
            230 -> 30; 231 -> 136; 232 -> 122; 233 -> 37; 234 -> 215; 235 -> 31; 236 -> 246; 237 -> 160; 238 -> 20; 239 -> 14
            240 -> 180; 241 -> 218; 242 -> 43; 243 -> 35; 244 -> 144; 245 -> 168; 246 -> 114; 247 -> 209; 248 -> 50; 249 -> 96
            250 -> 228; 251 -> 240; 252 -> 106; 253 -> 32; 254 -> 185
            else -> 103
        }
        val mixed = seed xor key
        // Two starting keys come from the low byte and the second byte of seed xor key, minus the
        // offset and wrapped into 0..255. Example: low byte 10 with offset 30 gives -20 + 256 =
        // 236.
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
            evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
            oddKey += 256
        }
        for (position in chars.indices) {
            val c = chars[position]
            // Even positions use evenKey and odd positions use oddKey. After each char its key is
            // rotated right by 3 within 8 bits and xored with the decoded char, so each char
            // depends on the previous char of the same parity.
            if (position % 2 == 0) {
                chars[position] = (c.code xor evenKey).toChar()
                evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[position].code) and 0xff
            } else {
                chars[position] = (c.code xor oddKey).toChar()
                oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[position].code) and 0xff
            }
        }
        // Later calls for the same index return this cached, interned string without decoding
        // again.
        decodedStrings[index] = String(chars).intern()
    }
    return decodedStrings[index]!!
}
