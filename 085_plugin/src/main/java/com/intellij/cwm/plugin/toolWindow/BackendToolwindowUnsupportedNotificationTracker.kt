/*
 * Shows a warning panel in the header of tool windows whose backend mode is unsupported, but only
 * while the project has followers. The init block wires three reactions: a tool-window-shown
 * listener for windows opened later, a followers subscription that adds or strips panels in bulk,
 * and a session-disabled hook that clears the per-window dismissal flag. The addNotification,
 * removeNotification and close action share state through the KEY client property on each window's
 * decorator, which marks a warning the user has closed. The companion rebuilds KEY's name and the
 * message keys from an encoded table, decoding each entry once and caching it.
 */
package com.intellij.cwm.plugin.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.users.UserManager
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
import com.jetbrains.rdserver.CodeWithMePluginBundle
import com.jetbrains.rdserver.toolWindow.BackendToolWindowModeProvider

/**
 * All wiring happens in init, so constructing an instance is what turns the tracking on for the
 * project.
 */
class BackendToolwindowUnsupportedNotificationTracker(val project: Project) {
  companion object {
    // xor mask applied to every chunk of the encoded string table
    private val CHUNK_MASK = intArrayOf(33, 120, 38, 2, 7, 63, 73)

    // start offsets for the character keys, chosen by the first character of an entry
    private val KEY_OFFSETS = intArrayOf(
      239, 4, 172, 115, 139, 128, 179, 21, 61, 52,
      55, 240, 91, 232, 131, 182, 43, 87, 165, 244,
      247, 225, 32, 77, 161, 242, 73, 37, 181, 132,
      6, 81, 35, 216, 14, 195, 2, 157, 171, 7,
      202, 206, 140, 15, 34, 210, 122, 53, 28, 39,
      93, 189, 130, 191, 207, 107, 135, 41, 48, 138,
      237, 99, 215, 147, 154, 63, 104, 253, 69, 129,
      136, 187, 229, 62, 220, 27, 185, 186, 190, 213,
      188, 236, 54, 84, 90, 121, 214, 230, 162, 116,
      20, 143, 72, 199, 106, 42, 13, 50, 47, 105,
      231, 119, 57, 1, 58, 70, 166, 97, 201, 235,
      198, 83, 45, 67, 86, 175, 228, 102, 164, 224,
      124, 194, 89, 88, 85, 5, 180, 112, 29, 149,
      95, 159, 94, 156, 145, 38, 103, 227, 203, 111,
      183, 68, 118, 219, 173, 151, 65, 221, 80, 208,
      205, 127, 184, 217, 170, 40, 167, 158, 56, 113,
      233, 241, 46, 150, 142, 120, 64, 12, 223, 23,
      222, 76, 110, 79, 71, 44, 192, 100, 226, 196,
      211, 36, 8, 144, 133, 177, 51, 254, 24, 16,
      148, 234, 25, 3, 59, 178, 18, 152, 248, 0,
      19, 146, 66, 10, 134, 250, 141, 98, 114, 17,
      163, 168, 252, 251, 255, 174, 109, 74, 155, 11,
      123, 160, 200, 212, 101, 49, 82, 246, 92, 197,
      31, 78, 108, 209, 245, 137, 238, 176, 117, 169,
      249, 60, 26, 30, 96, 153, 193, 204, 243, 125,
      9, 218, 126, 22, 75, 33
    )

    /**
     * Kotlin runs these initializers in declaration order, so both arrays must stay above KEY,
     * whose initializer calls decodeString.
     */
    private val encodedStrings: Array<String> = readEncodedStrings()
    private val decodedStrings = arrayOfNulls<String>(7)

    /**
     * A true value here means the user closed the warning on this decorator, which stops
     * addNotification from showing it again.
     */
    val KEY: Key<Boolean> = Key.create(decodeString(-744608670 - 13628, -744608670 + -(-23690).toChar().code, 107190243457346L.toInt()))

    /**
     * Entries are appended segment by segment, so an entry's slot index follows this call order.
     */
    private fun readEncodedStrings(): Array<String> {
      val strings = ArrayList<String>(7)
      readSegment("", 7, 23, strings)
      readSegment("", 30, 49, strings)
      return strings.toTypedArray()
    }

    // a segment is a sequence of chunks, every chunk after the first is prefixed with its length
    private fun readSegment(encoded: String, firstLength: Int, segmentKey: Int, out: MutableList<String>) {
      // The xor index j restarts at zero in each chunk, so CHUNK_MASK lines up with the chunk's
      // own characters and not with its position in the segment.
      var start = 0
      var length = firstLength
      while (true) {
        val chars = encoded.substring(start, start + length).toCharArray()
        for (j in chars.indices) {
          chars[j] = (chars[j].code xor (segmentKey xor CHUNK_MASK[j % 7])).toChar()
        }
        out.add(String(chars).intern())
        start += length
        if (start >= encoded.length) break
        // The length prefix is a single char code and is skipped by start++, so it never ends up
        // in a decoded chunk.
        length = encoded[start].code
        start++
      }
    }

    // decodes an entry of the string table once and caches it
    private fun decodeString(slotKey: Int, charKey: Int, seed: Int): String {
      // Only the low 16 bits are used as an index into the seven-entry table and its cache.
      val slot = (slotKey xor seed xor 0xffff8e61.toInt()) and 0xffff
      decodedStrings[slot]?.let { return it }
      val chars = encodedStrings[slot].toCharArray()
      // The first encoded character's low byte picks which offset both parity keys start from.
      val offset = KEY_OFFSETS[chars[0].code and 0xff]
      val mixed = charKey xor seed
      // The even key comes from the low byte of mixed and the odd key from its second byte, each
      // lowered by offset and wrapped back into 0..255.
      var evenKey = (mixed and 0xff) - offset
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - offset
      if (oddKey < 0) oddKey += 256
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // The key rotates right by 3 within a byte and then mixes in the decoded char. For
          // example, key 0x81 and decoded 'A' (0x41) give (0x10 or 0x1020) xor 0x41, masked to
          // 0x71. Each char therefore depends on the earlier ones of the same parity, so decoding
          // must run left to right.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      decodedStrings[slot] = decoded
      return decoded
    }
  }

  init {
    val connection = project.messageBus.connect()

    // The !! makes construction throw if the project has no session for the local client.
    val session = ClientSessionsManager.getProjectSession(project, ClientId.localId)!!
    connection.subscribe(ToolWindowManagerListener.TOPIC, object : ToolWindowManagerListener {
      override fun toolWindowShown(toolWindow: ToolWindow) {
        // Windows opened while nobody is following get no panel, because the followers handler
        // adds one once followers appear.
        if (!hasFollowers()) return
        val mode = BackendToolWindowModeProvider.getBackendToolWindowMode(toolWindow.id, session)
        if (mode.isUnsupported) {
          toolWindow.addNotification()
        }
      }
    })

    // This local flag is captured by the handler so that further follower changes do nothing until
    // the set goes from empty to non-empty or back.
    var isShown = false
    UserManager.getInstance(project).followers.advise(project.lifetime) {
      val hasFollowers = hasFollowers()
      if (hasFollowers) {
        if (isShown) return@advise
        isShown = true
        val toolwindowManager = ToolWindowManager.getInstance(project)
        for (id in toolwindowManager.toolWindowIds) {
          val toolWindow = toolwindowManager.getToolWindow(id) ?: continue
          val mode = BackendToolWindowModeProvider.getBackendToolWindowMode(id, session)
          if (mode.isUnsupported) {
            toolWindow.addNotification()
          }
        }
      }
      else if (isShown) {
        isShown = false
        //clear
        val toolwindowManager = ToolWindowManager.getInstance(project)
        for (id in toolwindowManager.toolWindowIds) {
          val toolWindow = toolwindowManager.getToolWindow(id) ?: continue
          toolWindow.removeNotification()
        }
      }
    }

    // Clearing KEY when the session turns off lets warnings the user dismissed show again in a
    // later session.
    UserManager.getInstance(project).sessionEnabled.whenFalse(project.lifetime) { lifetime ->
      //clear client properties
      val toolwindowManager = ToolWindowManager.getInstance(project)
      for (id in toolwindowManager.toolWindowIds) {
        val toolWindow = toolwindowManager.getToolWindow(id) ?: continue
        if (toolWindow.contentManagerIfCreated == null) continue
        val internalDecorator = (toolWindow as? ToolWindowEx)?.decorator
        if (internalDecorator !is InternalDecoratorImpl) continue
        ClientProperty.remove(internalDecorator, KEY)
      }
    }
  }

  private fun hasFollowers(): Boolean = !UserManager.getInstance(project).followers.isEmpty()

  /**
   * The guards leave a window alone if its content is not created yet, its decorator is not
   * InternalDecoratorImpl, the user dismissed the warning, or it already has a header. An existing
   * header is never replaced.
   */
  private fun ToolWindow.addNotification() {
    if (contentManagerIfCreated == null) return
    val internalDecorator = (this as? ToolWindowEx)?.decorator
    if (internalDecorator !is InternalDecoratorImpl) return
    if (ClientProperty.get(internalDecorator, KEY) == true) return
    val headerComponent = internalDecorator.headerComponent
    if (headerComponent != null) return
    internalDecorator.headerComponent = MyNotification().apply {
      setText(CodeWithMePluginBundle.message(decodeString(1398516900 - 5902, 1398516900 + 19915, 79507036052469L.toInt())))
      toolTipText = CodeWithMePluginBundle.message(decodeString(1398516900 - 5901, -1398516900 - -4845, 79507036052469L.toInt()))
      setCloseAction {
        // a closed warning is not shown again for this tool window
        (internalDecorator.headerComponent as? MyNotification)?.let {
          ClientProperty.put(internalDecorator, KEY, true)
          internalDecorator.headerComponent = null
        }
      }
    }
  }

  private fun ToolWindow.removeNotification() {
    if (contentManagerIfCreated == null) return
    val internalDecorator = (this as? ToolWindowEx)?.decorator
    if (internalDecorator !is InternalDecoratorImpl) return
    // Only this tracker's own panel type is removed, so other header components survive.
    if (internalDecorator.headerComponent !is MyNotification) return
    internalDecorator.headerComponent = null
  }

  /**
   * Warning background from the validator theme.
   */
  private class MyNotification internal constructor() : EditorNotificationPanel(JBUI.CurrentTheme.Validator.warningBackgroundColor())
}
