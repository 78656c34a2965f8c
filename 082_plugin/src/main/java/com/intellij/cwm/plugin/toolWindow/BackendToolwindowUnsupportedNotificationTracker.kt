/*
 * Shows a warning panel in the header of tool windows whose backend mode is unsupported, but only
 * while the project has followers. A message-bus listener adds the panel when such a window is
 * shown. A subscription on the followers collection adds panels to every unsupported window when
 * followers appear and removes them when the last follower leaves, using a local flag so each
 * transition runs once. When the session is disabled, the per-window dismissal marker stored under
 * KEY is cleared, and a companion object lazily decodes and caches the strings used as message
 * keys and the key name.
 */
package com.intellij.cwm.plugin.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.client.ClientProjectSession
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

class BackendToolwindowUnsupportedNotificationTracker(val project: Project) {

  init {
    val connection = project.messageBus.connect()
    // The `!!` makes construction fail if no local project session exists; the session is captured
    // once and shared by the listener and the followers handler.
    val projectSession = ClientSessionsManager.getProjectSession(project, ClientId.localId)!!
    connection.subscribe(ToolWindowManagerListener.TOPIC, object : ToolWindowManagerListener {
      override fun toolWindowShown(toolWindow: ToolWindow) {
        // Skips the mode lookup when nobody is following, so windows shown outside a follow
        // session get no panel.
        if (!hasFollowers()) return
        val mode = BackendToolWindowModeProvider.getBackendToolWindowMode(toolWindow.id, projectSession)
        if (mode.isUnsupported) {
          addNotification(toolWindow)
        }
      }
    })

    // Shared by the followers handler to record whether panels were added for the current follower
    // set, so later changes while followers remain do not rescan windows, and removal runs only
    // after an add pass.
    var isShown = false

    // Runs on every followers change: going from 0 to 1 follower adds panels, 1 to 2 does nothing,
    // and 2 to 0 removes them.
    UserManager.getInstance(project).followers.advise(project.lifetime) {
      val hasFollowers = hasFollowers()
      if (hasFollowers) {
        if (!isShown) {
          isShown = true
          val toolWindowManager = ToolWindowManager.getInstance(project)
          for (id in toolWindowManager.toolWindowIds) {
            val toolWindow = toolWindowManager.getToolWindow(id) ?: continue
            val mode = BackendToolWindowModeProvider.getBackendToolWindowMode(id, projectSession)
            if (mode.isUnsupported) {
              addNotification(toolWindow)
            }
          }
        }
        return@advise
      }
      // With no followers and no earlier add pass, there is nothing to remove.
      if (!isShown) return@advise
      isShown = false
      val toolWindowManager = ToolWindowManager.getInstance(project)
      for (id in toolWindowManager.toolWindowIds) {
        val toolWindow = toolWindowManager.getToolWindow(id) ?: continue
        removeNotification(toolWindow)
      }
    }

    // Clearing the dismissal flag from each eligible decorator lets a panel the user closed appear
    // again in a later session; the same content-manager and decorator checks as addNotification
    // are applied.
    UserManager.getInstance(project).sessionEnabled.whenFalse(project.lifetime) {
      run {
        val toolWindowManager = ToolWindowManager.getInstance(project)
        for (id in toolWindowManager.toolWindowIds) {
          val toolWindow = toolWindowManager.getToolWindow(id) ?: continue
          if (toolWindow.contentManagerIfCreated == null) continue
          val window = (toolWindow as? ToolWindowEx)?.decorator
          if (window !is InternalDecoratorImpl) continue
          ClientProperty.remove(window, KEY)
        }
      }
    }
  }

  private fun hasFollowers(): Boolean {
    return UserManager.getInstance(project).followers.isNotEmpty()
  }

  private fun addNotification(toolWindow: ToolWindow) {
    // Only windows whose content is created and whose decorator is InternalDecoratorImpl get a
    // panel; others are skipped silently.
    if (toolWindow.contentManagerIfCreated == null) return
    val window = (toolWindow as? ToolWindowEx)?.decorator
    if (window !is InternalDecoratorImpl) return
    // A true flag means the user closed the panel for this window, so it stays hidden until the
    // flag is removed.
    if (ClientProperty.get(window, KEY) == true) return

    val header = window.headerComponent
    // An existing header component is never replaced; the panel goes only into an empty header
    // slot.
    if (header == null) {
      window.headerComponent = MyNotification().apply {
        text = CodeWithMeBackendBundle.message(decodeString(1562247911, 1562247947, 127514846299355L.toInt()))
        toolTipText = CodeWithMeBackendBundle.message(decodeString(1562247910, -1562279791, 127514846299355L.toInt()))
        setCloseAction {
          // Clears the header only if it is still this panel, and records the dismissal under KEY
          // so later add attempts skip the window.
          if (window.headerComponent !is MyNotification) return@setCloseAction
          ClientProperty.put(window, KEY, true)
          window.headerComponent = null
        }
      }
    }
  }

  private fun removeNotification(toolWindow: ToolWindow) {
    if (toolWindow.contentManagerIfCreated == null) return
    val window = (toolWindow as? ToolWindowEx)?.decorator
    if (window !is InternalDecoratorImpl) return
    // Leaves any header component that is not this panel type untouched.
    if (window.headerComponent !is MyNotification) return
    window.headerComponent = null
  }

  /**
   * The subclass is the marker that the type checks rely on to tell this panel from other headers.
   */
  private class MyNotification : EditorNotificationPanel(JBUI.CurrentTheme.Validator.warningBackgroundColor())

  companion object {
    // Packed string tables; every entry after the first one is prefixed by its length.
    private const val PRIMARY_STRING_BLOCK = ""
    private const val SECONDARY_STRING_BLOCK = ""

    private val CHUNK_MASKS = intArrayOf(62, 58, 109, 24, 123, 116, 116)

    private val SHIFT_TABLE = intArrayOf(
      136, 4, 248, 175, 199, 103, 121, 149, 192, 242, 147, 25, 76, 146, 237, 20,
      101, 212, 209, 126, 78, 52, 10, 135, 13, 218, 82, 190, 170, 154, 155, 62,
      63, 33, 217, 236, 58, 164, 95, 0, 159, 110, 233, 40, 89, 43, 122, 73,
      22, 87, 220, 67, 181, 142, 45, 117, 213, 178, 123, 188, 182, 2, 74, 251,
      94, 98, 228, 141, 111, 90, 250, 151, 201, 105, 80, 219, 163, 193, 240, 72,
      150, 5, 81, 83, 132, 91, 211, 130, 113, 85, 185, 231, 223, 109, 3, 8,
      54, 235, 16, 104, 44, 148, 106, 108, 208, 210, 215, 221, 143, 238, 249, 50,
      230, 133, 60, 100, 196, 114, 102, 36, 27, 167, 7, 53, 254, 195, 70, 184,
      168, 107, 31, 26, 84, 253, 129, 29, 225, 6, 234, 35, 180, 247, 128, 41,
      158, 172, 202, 161, 61, 42, 118, 49, 176, 37, 187, 152, 32, 112, 64, 229,
      252, 153, 169, 56, 86, 137, 186, 120, 46, 138, 191, 125, 59, 224, 97, 245,
      239, 216, 65, 69, 183, 99, 92, 173, 14, 96, 140, 47, 200, 232, 19, 9,
      71, 222, 119, 39, 165, 145, 34, 243, 116, 194, 203, 214, 255, 79, 28, 131,
      205, 17, 226, 134, 204, 174, 88, 162, 55, 18, 166, 197, 75, 11, 23, 157,
      160, 244, 198, 144, 15, 66, 156, 241, 246, 127, 48, 207, 124, 179, 206, 30,
      227, 12, 115, 38, 177, 171, 77, 68, 21, 189, 24, 57, 139, 1, 51, 93
    )

    /**
     * Both blocks fill one eight-slot table during class initialisation; the secondary block
     * starts at the slot count returned for the primary block.
     */
    private val encodedStrings: Array<String?> = arrayOfNulls<String>(8).also { table ->
      val count = unpackBlock(PRIMARY_STRING_BLOCK, 7, 61, table, 0)
      unpackBlock(SECONDARY_STRING_BLOCK, 30, 23, table, count)
    }

    private val decodedStrings = arrayOfNulls<String>(8)

    /**
     * Depends on encodedStrings and decodedStrings being initialised first, so these companion
     * declarations must keep their order.
     */
    val KEY: Key<Boolean> = Key.create(decodeString(855713097, -855727092, 40678490973041L.toInt()))

    // Splits a packed block into entries and unmasks each of them; returns the next free slot.
    private fun unpackBlock(block: String, firstLength: Int, mask: Int, table: Array<String?>, start: Int): Int {
      // Each entry's characters are XORed with the block mask combined with CHUNK_MASKS cycled by
      // position modulo 7; after an entry, the character at the new offset gives the next entry's
      // length and is skipped.
      var count = start
      var offset = 0
      var length = firstLength
      while (true) {
        val chars = block.substring(offset, offset + length).toCharArray()
        var index = 0
        do {
          chars[index] = (chars[index].code xor (mask xor CHUNK_MASKS[index % 7])).toChar()
          index++
        } while (index < chars.size)
        table[count++] = String(chars).intern()
        offset += length
        if (offset >= block.length) return count
        length = block[offset].code
        offset++
      }
    }

    // Decodes a table entry once and caches the result.
    private fun decodeString(index: Int, seed: Int, salt: Int): String {
      // The three arguments must combine to a slot inside the eight-entry tables.
      val slot = (index xor salt xor 0x63e) and 0xffff
      decodedStrings[slot]?.let { return it }
      val chars = encodedStrings[slot]!!.toCharArray()
      // The low byte of the entry's first character selects a shift from SHIFT_TABLE, which is
      // subtracted from both key bytes.
      val shift = SHIFT_TABLE[chars[0].code and 0xff]
      val mixed = seed xor salt
      // Even positions use the low byte of seed xor salt and odd positions the second byte,
      // wrapped into 0..255; a byte of 10 with shift 20 gives -10 + 256 = 246.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      for (position in chars.indices) {
        if (position % 2 == 0) {
          chars[position] = (chars[position].code xor evenKey).toChar()
          // The key is rotated right by 3 within 8 bits and XORed with the just-decoded character,
          // so each key depends on earlier output; a key of 8 rotates to 1 before that XOR.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
        } else {
          chars[position] = (chars[position].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
        }
      }
      // Interned and cached, so later calls for the same slot return this instance without
      // decoding again.
      val result = String(chars).intern()
      decodedStrings[slot] = result
      return result
    }
  }
}
