/*
 * Shows a warning header on tool windows whose backend tool window mode reports unsupported while
 * the project has followers, and takes it down when the followers are gone. The constructor wires
 * three reactions: a tool-window-shown listener on the project message bus, an advise on the
 * follower set, and a handler for the session being disabled, the last two bound to the project
 * lifetime. addNotification installs a MyNotification as the decorator's header unless the user
 * closed it before, which is remembered as a KEY client property; clearing that property when the
 * session ends lets the warning return later. Most branches also test getConfigurations(), which
 * stays null unless setConfigurations receives an array; a non-null value inverts hasFollowers and
 * makes the add step and the remove and reset loops do nothing.
 */
package com.intellij.cwm.plugin.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.options.LobbyServerConfiguration
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.toolWindow.InternalDecoratorImpl
import com.intellij.ui.ClientProperty
import com.intellij.ui.EditorNotificationPanel
import com.intellij.util.ui.JBUI
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.reactive.whenFalse
import com.jetbrains.rdserver.toolWindow.BackendToolWindowModeProvider

/**
 * All wiring happens in init, so constructing the tracker is the only call it needs; the
 * subscriptions live as long as the message bus connection and the project lifetime.
 */
internal class BackendToolwindowUnsupportedNotificationTracker(val project: Project) {

  init {
    val configurations = getConfigurations()
    val connection = project.messageBus.connect()
    // The !! makes construction fail if the local client has no session for the project; the
    // captured session is reused for every later mode lookup.
    val session = ClientSessionsManager.getProjectSession(project, ClientId.localId)!!

    connection.subscribe(ToolWindowManagerListener.TOPIC, object : ToolWindowManagerListener {
      override fun toolWindowShown(toolWindow: ToolWindow) {
        // Tool windows opened while nobody follows get no warning; a later follower join covers
        // them through the scan in the advise handler.
        if (!hasFollowers()) return

        val mode = BackendToolWindowModeProvider.getBackendToolWindowMode(toolWindow.id, session)

        if (mode.isUnsupported) {
          addNotification(toolWindow)
        }
      }
    })

    // Records whether the current non-empty follower set already triggered a scan, so further
    // joins don't rescan; both branches of the advise handler read and reset it.
    var shown = false

    UserManager.getInstance(project).followers.advise(project.lifetime) {
      val configurations = getConfigurations()
      val hasFollowers = hasFollowers()

      // Example with configurations null: the first follower joins, hasFollowers is true and shown
      // is false, so shown becomes true and every tool window is scanned; a second follower then
      // finds shown true and returns.
      if (configurations == null && hasFollowers) {
        if (shown) return@advise

        shown = true

        val toolWindowManager = ToolWindowManager.getInstance(project)

        for (toolWindowId in toolWindowManager.toolWindowIds) {
          val toolWindow = toolWindowManager.getToolWindow(toolWindowId) ?: continue
          val mode = BackendToolWindowModeProvider.getBackendToolWindowMode(toolWindowId, session)

          if (mode.isUnsupported) {
            addNotification(toolWindow)
          }
        }
      }
      else {
        // With configurations null this branch is reached only when followers are empty; it
        // returns if nothing was shown, otherwise clears shown and removes the warnings.
        if (if (configurations == null) !shown else !hasFollowers) return@advise

        shown = false

        val toolWindowManager = ToolWindowManager.getInstance(project)

        for (toolWindowId in toolWindowManager.toolWindowIds) {
          // The break makes the loop do nothing unless configurations is null.
          if (configurations != null) break

          val toolWindow = toolWindowManager.getToolWindow(toolWindowId) ?: continue

          removeNotification(toolWindow)
        }
      }
    }

    // Runs each time sessionEnabled turns false and wipes the dismissal marker from every
    // decorator, so a closed warning can appear again in a later session.
    UserManager.getInstance(project).sessionEnabled.whenFalse(project.lifetime) {
      val configurations = getConfigurations()
      val toolWindowManager = ToolWindowManager.getInstance(project)

      for (toolWindowId in toolWindowManager.toolWindowIds) {
        if (configurations != null) break

        val toolWindow = toolWindowManager.getToolWindow(toolWindowId) ?: continue

        // Tool windows whose content manager was never created are skipped, as in addNotification.
        if (toolWindow.contentManagerIfCreated == null) continue

        val decoratorImpl = (toolWindow as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: continue

        ClientProperty.remove(decoratorImpl, KEY)
      }
    }

    if (configurations != null) LobbyServerConfiguration.setMarker("")
  }

  internal companion object {
    // Switches the alternate code paths; null unless set through setConfigurations.
    private var currentConfigurations: Array<LobbyServerConfiguration>? = null

    /**
     * Companion properties initialize in declaration order, so currentConfigurations is already
     * null before the string tables and KEY are built.
     */
    init {
      setConfigurations(null)
    }

    /**
     * encodedStrings is filled once at class load; decodedStrings is a lazy cache with the same
     * eight slots, filled by decodeString.
     */
    private val encodedStrings: Array<String?> = unpackStrings()
    private val decodedStrings: Array<String?> = arrayOfNulls(8)

    /**
     * KEY marks a decorator whose warning the user closed; only this class reads, sets and removes
     * it.
     */
    val KEY: Key<Boolean> = Key.create(decodeString(-2047745600, 2047765997, 99800107303619L.toInt()))

    @JvmStatic
    fun setConfigurations(configurations: Array<LobbyServerConfiguration>?) {
      currentConfigurations = configurations
    }

    @JvmStatic
    fun getConfigurations(): Array<LobbyServerConfiguration>? {
      return currentConfigurations
    }

    // Two packed tables of entries, each entry after the first prefixed by its length.
    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(8)
      // The second table starts at the slot count the first one returned, so both share one array
      // without overlap.
      val count = unpackTable("", 7, 2, strings, 0)
      unpackTable("", 30, 50, strings, count)
      return strings
    }

    private fun unpackTable(packed: String, firstLength: Int, mask: Int, into: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var position = 0
      while (true) {
        // Each entry is read at the current position, then the character after it gives the next
        // entry's length.
        val chars = packed.substring(position, position + length).toCharArray()
        for (index in chars.indices) {
          // Each character is XORed with the mask combined with a value chosen by its position
          // modulo 7.
          chars[index] = (chars[index].code xor (mask xor tableMask(index % 7))).toChar()
        }
        into[count++] = String(chars).intern()
        position += length
        if (position >= packed.length) return count
        length = packed[position].code
        position++
      }
    }

    private fun tableMask(slot: Int): Int = when (slot) {
      0 -> 98
      1 -> 106
      2 -> 108
      3 -> 67
      4 -> 42
      5 -> 16
      else -> 98
    }

    // Decodes an entry of the unpacked table on first use and caches the result.
    private fun decodeString(id: Int, mask: Int, salt: Int): String {
      // The derived index must fall in 0..7 or the array access throws.
      val index = (id xor salt xor 0x2305) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        val shift = shiftFor(chars[0].code and 0xff)
        val mixed = mask xor salt
        // Starting keys are the low and second bytes of mask xor salt minus the shift, wrapped
        // into 0..255; for example a low byte of 0x10 with shift 0x20 gives -16, then 240.
        var even = (mixed and 0xff) - shift
        if (even < 0) even += 256
        var odd = ((mixed and 0xffff) ushr 8) - shift
        if (odd < 0) odd += 256
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor even).toChar()
            // The key rotates right by 3 within 8 bits and mixes in the character just decoded,
            // e.g. 0x81 rotates to 0x30 before the XOR, so positions of each parity must be
            // decoded in order.
            even = (((even ushr 3) or (even shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (chars[position].code xor odd).toChar()
            odd = (((odd ushr 3) or (odd shl 5)) xor chars[position].code) and 0xff
          }
        }
        // Caching means repeated calls for one index return the same interned string without
        // decoding again.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }

    /**
     * Maps the first character's low byte to the shift subtracted from both starting keys.
     */
    private fun shiftFor(value: Int): Int = when (value) {
      0 -> 139
      1 -> 246
      2 -> 164
      3 -> 117
      4 -> 211
      5 -> 34
      6 -> 216
      7 -> 30
      8 -> 42
      9 -> 158
      10 -> 114
      11 -> 137
      12 -> 226
      13 -> 103
      14 -> 92
      15 -> 254
      16 -> 237
      17 -> 94
      18 -> 60
      19 -> 162
      20 -> 95
      21 -> 89
      22 -> 204
      23 -> 50
      24 -> 79
      25 -> 187
      26 -> 55
      27 -> 116
      28 -> 18
      29 -> 97
      30 -> 208
      31 -> 131
      32 -> 154
      33 -> 16
      34 -> 15
      35 -> 73
      36 -> 62
      37 -> 85
      38 -> 228
      39 -> 230
      40 -> 198
      41 -> 132
      42 -> 159
      43 -> 210
      44 -> 125
      45 -> 141
      46 -> 240
      47 -> 36
      48 -> 194
      49 -> 190
      50 -> 142
      51 -> 109
      52 -> 70
      53 -> 49
      54 -> 221
      55 -> 214
      56 -> 146
      57 -> 171
      58 -> 127
      59 -> 102
      60 -> 147
      61 -> 40
      62 -> 112
      63 -> 217
      64 -> 87
      65 -> 231
      66 -> 167
      67 -> 6
      68 -> 175
      69 -> 53
      70 -> 200
      71 -> 183
      72 -> 63
      73 -> 98
      74 -> 91
      75 -> 126
      76 -> 253
      77 -> 48
      78 -> 0
      79 -> 203
      80 -> 239
      81 -> 65
      82 -> 75
      83 -> 234
      84 -> 120
      85 -> 118
      86 -> 236
      87 -> 195
      88 -> 14
      89 -> 213
      90 -> 205
      91 -> 197
      92 -> 3
      93 -> 59
      94 -> 196
      95 -> 245
      96 -> 160
      97 -> 93
      98 -> 140
      99 -> 156
      100 -> 69
      101 -> 255
      102 -> 41
      103 -> 104
      104 -> 144
      105 -> 4
      106 -> 113
      107 -> 99
      108 -> 168
      109 -> 44
      110 -> 43
      111 -> 251
      112 -> 222
      113 -> 58
      114 -> 76
      115 -> 67
      116 -> 32
      117 -> 202
      118 -> 71
      119 -> 201
      120 -> 250
      121 -> 157
      122 -> 181
      123 -> 225
      124 -> 13
      125 -> 241
      126 -> 11
      127 -> 47
      128 -> 247
      129 -> 224
      130 -> 61
      131 -> 26
      132 -> 108
      133 -> 81
      134 -> 161
      135 -> 80
      136 -> 2
      137 -> 143
      138 -> 124
      139 -> 227
      140 -> 8
      141 -> 27
      142 -> 242
      143 -> 235
      144 -> 133
      145 -> 119
      146 -> 107
      147 -> 74
      148 -> 153
      149 -> 148
      150 -> 122
      151 -> 56
      152 -> 46
      153 -> 243
      154 -> 86
      155 -> 101
      156 -> 39
      157 -> 138
      158 -> 68
      159 -> 182
      160 -> 64
      161 -> 24
      162 -> 51
      163 -> 52
      164 -> 19
      165 -> 106
      166 -> 192
      167 -> 172
      168 -> 177
      169 -> 83
      170 -> 12
      171 -> 77
      172 -> 21
      173 -> 1
      174 -> 45
      175 -> 115
      176 -> 82
      177 -> 155
      178 -> 169
      179 -> 135
      180 -> 10
      181 -> 22
      182 -> 37
      183 -> 28
      184 -> 207
      185 -> 229
      186 -> 123
      187 -> 72
      188 -> 166
      189 -> 90
      190 -> 111
      191 -> 7
      192 -> 185
      193 -> 173
      194 -> 218
      195 -> 31
      196 -> 170
      197 -> 151
      198 -> 78
      199 -> 20
      200 -> 191
      201 -> 186
      202 -> 129
      203 -> 233
      204 -> 25
      205 -> 88
      206 -> 165
      207 -> 189
      208 -> 209
      209 -> 193
      210 -> 163
      211 -> 244
      212 -> 105
      213 -> 212
      214 -> 176
      215 -> 232
      216 -> 110
      217 -> 223
      218 -> 130
      219 -> 180
      220 -> 174
      221 -> 188
      222 -> 150
      223 -> 238
      224 -> 249
      225 -> 134
      226 -> 248
      227 -> 219
      228 -> 33
      229 -> 179
      230 -> 29
      231 -> 136
      232 -> 121
      233 -> 35
      234 -> 38
      235 -> 152
      236 -> 199
      237 -> 54
      238 -> 84
      239 -> 184
      240 -> 215
      241 -> 178
      242 -> 206
      243 -> 145
      244 -> 23
      245 -> 128
      246 -> 149
      247 -> 17
      248 -> 252
      249 -> 100
      250 -> 220
      251 -> 66
      252 -> 57
      253 -> 96
      254 -> 5
      else -> 9
    }
  }

  /**
   * A dedicated subclass lets the code tell its own header apart from any other header component
   * by an is-check.
   */
  private class MyNotification : EditorNotificationPanel(JBUI.CurrentTheme.Validator.warningBackgroundColor())

  private fun hasFollowers(): Boolean {
    val configurations = getConfigurations()
    val noFollowers = UserManager.getInstance(project).followers.isEmpty()

    /**
     * With configurations null this is simply "followers not empty"; a non-null value inverts the
     * answer.
     */
    return if (configurations == null) noFollowers.not() else noFollowers
  }

  private fun addNotification(toolWindow: ToolWindow) {
    val configurations = getConfigurations()

    // Tool windows whose content was never created get no header.
    if (configurations == null && toolWindow.contentManagerIfCreated == null) return

    val toolWindowEx = if (configurations == null && toolWindow !is ToolWindowEx) null else toolWindow as ToolWindowEx
    val decorator = toolWindowEx?.decorator
    val decoratorImpl = (if (configurations == null && decorator !is InternalDecoratorImpl) null else decorator as InternalDecoratorImpl?) ?: return

    // A true KEY means the user already closed this warning, so it is not shown again until the
    // session-disabled handler clears the marker.
    if (configurations != null || ClientProperty.get(decoratorImpl, KEY) == true) return

    // The warning only goes into an empty header slot, so an existing header component is never
    // replaced.
    if (decoratorImpl.headerComponent == null) decoratorImpl.headerComponent = MyNotification().apply {
      // The text and tooltip are bundle messages whose keys come from decodeString.
      setText(CodeWithMeBackendBundle.message(decodeString(-1351069560 - 6973, 1351069560 + 8133, 16560042808908L.toInt())))
      toolTipText = CodeWithMeBackendBundle.message(decodeString(-1351069560 - 6974, 1351069560 + 12685, 16560042808908L.toInt()))

      setCloseAction {
        val configurations = getConfigurations()

        // If something else has replaced the header since, closing leaves that component in place.
        if (configurations == null && decoratorImpl.headerComponent !is MyNotification) return@setCloseAction

        // Storing the marker before clearing the header is what keeps later follower changes or
        // tool window shows from reinstalling it.
        ClientProperty.put(decoratorImpl, KEY, true)
        decoratorImpl.headerComponent = null
      }
    }
  }

  private fun removeNotification(toolWindow: ToolWindow) {
    val configurations = getConfigurations()

    if (configurations == null && toolWindow.contentManagerIfCreated == null) return

    val toolWindowEx = if (configurations == null && toolWindow !is ToolWindowEx) null else toolWindow as ToolWindowEx
    val decorator = toolWindowEx?.decorator
    val decoratorImpl = (if (configurations == null && decorator !is InternalDecoratorImpl) null else decorator as InternalDecoratorImpl?) ?: return

    // With configurations null only this class's own MyNotification header is cleared; other
    // header components stay.
    if (configurations == null && decoratorImpl.headerComponent !is MyNotification) return

    decoratorImpl.headerComponent = null
  }
}
