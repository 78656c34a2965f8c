/*
 * Shows a warning banner in the header of each created tool window whose backend mode is
 * unsupported, but only while the project has followers. Banners are added when a tool window is
 * shown or when followers first appear, and removed when the follower set becomes empty. The KEY
 * client property on a window's decorator records that the user closed the banner, so it is not
 * added again; that flag is cleared on every decorator when the session is disabled. The key name
 * and the message keys come from a string table held in the companion.
 */
package com.intellij.cwm.plugin.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.CodeWithMeBackendBundle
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
import com.jetbrains.rdserver.toolWindow.BackendToolWindowModeProvider

class BackendToolwindowUnsupportedNotificationTracker(val project: Project) {
  companion object {
    /**
     * Seven masks are cycled by character index modulo 7 in unpackStrings, and each one is XORed
     * with the call's key.
     */
    private val CHUNK_MASKS = intArrayOf(117, 35, 65, 98, 99, 93, 37)

    /**
     * This table has 256 entries and is indexed by the low byte of an entry's first character;
     * decryptString subtracts the value it finds from both key bytes.
     */
    private val SUBSTITUTION = intArrayOf(
      77, 81, 127, 170, 115, 244, 206, 35, 237, 111, 52, 198, 20, 212, 70, 67,
      88, 164, 183, 235, 75, 239, 56, 163, 23, 9, 141, 169, 149, 65, 150, 209,
      144, 175, 176, 13, 37, 11, 173, 191, 112, 31, 172, 14, 10, 210, 207, 218,
      233, 34, 236, 38, 196, 247, 57, 223, 124, 50, 202, 229, 26, 228, 82, 71,
      249, 22, 205, 143, 29, 68, 117, 217, 245, 199, 21, 2, 120, 238, 203, 248,
      133, 201, 43, 79, 243, 132, 123, 93, 129, 139, 40, 3, 7, 12, 78, 105,
      130, 106, 179, 41, 109, 186, 220, 253, 197, 152, 158, 193, 131, 45, 192, 153,
      74, 185, 99, 189, 161, 36, 246, 160, 242, 190, 110, 204, 134, 125, 58, 166,
      48, 140, 39, 154, 232, 5, 102, 121, 187, 114, 32, 73, 53, 8, 250, 138,
      1, 180, 195, 94, 240, 251, 159, 230, 59, 98, 91, 113, 194, 76, 30, 211,
      107, 171, 101, 118, 145, 25, 182, 42, 155, 213, 216, 17, 104, 215, 49, 66,
      90, 146, 128, 254, 46, 188, 69, 92, 181, 151, 86, 15, 122, 219, 61, 156,
      51, 33, 95, 174, 226, 167, 222, 119, 214, 148, 28, 0, 165, 108, 184, 224,
      137, 19, 84, 177, 44, 162, 231, 87, 136, 4, 116, 255, 142, 135, 18, 64,
      85, 60, 168, 147, 221, 47, 225, 54, 208, 157, 83, 16, 227, 55, 241, 80,
      178, 252, 24, 97, 27, 6, 234, 200, 62, 63, 126, 89, 100, 72, 96, 103)

    /**
     * These two arrays run in parallel: unpackStrings fills encodedStrings, and decryptString
     * stores its results per index in decodedStrings. Any index outside 0..7 throws.
     */
    private val encodedStrings = arrayOfNulls<String>(8)
    private val decodedStrings = arrayOfNulls<String>(8)

    /**
     * This block runs before the KEY initializer because companion initializers run in declaration
     * order, so the table is filled before the first lookup. The second call continues at the
     * index the first call returned.
     */
    init {
      val count = unpackStrings("", 7, 7, 0)
      unpackStrings("", 30, 99, count)
    }

    /**
     * When this Boolean property on a decorator is true, the user has closed the banner and
     * addNotification skips that window.
     */
    val KEY = Key.create<Boolean>(decryptString(679445744, 679445863, 96950976234499L.toInt()))

    // Splits length-prefixed chunks of data into the string table, unmasking each chunk
    private fun unpackStrings(data: String, firstLength: Int, key: Int, start: Int): Int {
      var count = start
      var chunkLength = firstLength
      var offset = -1
      while (true) {
        offset++
        val chars = data.substring(offset, offset + chunkLength).toCharArray()
        for (index in chars.indices) {
          chars[index] = (chars[index].code xor (key xor CHUNK_MASKS[index % 7])).toChar()
        }
        // More than eight chunks in total would overflow the table and throw.
        encodedStrings[count++] = String(chars).intern()
        offset += chunkLength
        if (offset >= data.length) return count
        chunkLength = data[offset].code
      }
    }

    // Decodes a string table entry once and caches the result
    private fun decryptString(selector: Int, seed: Int, salt: Int): String {
      // Only the low 16 bits are kept, and the result must fall in 0..7 to address the table.
      val index = (selector xor salt xor 0x40f5) and 0xffff
      decodedStrings[index]?.let { return it }
      // The !! throws if unpackStrings never filled this slot.
      val chars = encodedStrings[index]!!.toCharArray()
      val shift = SUBSTITUTION[chars[0].code and 0xff]
      val mixed = seed xor salt
      // The two key bytes come from the low byte and the second byte of seed xor salt, each
      // lowered by shift and wrapped into 0..255. For example, a low byte of 16 with shift 40
      // gives -24, which wraps to 232.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      // Even and odd positions use separate keys. After each character, its key is rotated right
      // by 3 within 8 bits and XORed with the decoded character, so each output depends on the
      // previous one of the same parity.
      for (position in chars.indices) {
        if (position % 2 == 0) {
          chars[position] = (chars[position].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
        }
        else {
          chars[position] = (chars[position].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
        }
      }
      val result = String(chars).intern()
      decodedStrings[index] = result
      return result
    }
  }

  /**
   * This separate subclass lets the header checks tell this banner apart from any other header
   * component.
   */
  private class MyNotification
    : EditorNotificationPanel(JBUI.CurrentTheme.Validator.warningBackgroundColor()) {
  }

  init {
    val connection = project.messageBus.connect()
    // This throws if the project has no local client session.
    val session = ClientSessionsManager.getProjectSession(project, ClientId.localId)!!
    connection.subscribe(ToolWindowManagerListener.TOPIC, object : ToolWindowManagerListener {
      override fun toolWindowShown(toolWindow: ToolWindow) {
        if (!hasFollowers()) return

        val mode = BackendToolWindowModeProvider.getBackendToolWindowMode(toolWindow.id, session)
        if (mode.isUnsupported) {
          addNotification(toolWindow)
        }
      }
    })

    // This flag is captured by the lambda. It makes the add pass run only when followers go from
    // none to some, and the remove pass only when they go back to none.
    var isShown = false
    UserManager.getInstance(project).followers.advise(project.lifetime) {
      if (hasFollowers()) {
        if (!isShown) {
          isShown = true
          val toolWindowManager = ToolWindowManager.getInstance(project)
          toolWindowManager.toolWindowIds.forEach {
            val toolWindow = toolWindowManager.getToolWindow(it) ?: return@forEach
            val mode = BackendToolWindowModeProvider.getBackendToolWindowMode(it, session)
            if (mode.isUnsupported) {
              addNotification(toolWindow)
            }
          }
        }
      }
      else if (isShown) {
        isShown = false

        val toolWindowManager = ToolWindowManager.getInstance(project)
        toolWindowManager.toolWindowIds.forEach {
          val toolWindow = toolWindowManager.getToolWindow(it) ?: return@forEach
          removeNotification(toolWindow)
        }
      }
    }

    // When the session is disabled, this clears the dismissed flag on every created decorator so
    // the banner can appear again later. It does not remove banners that are showing.
    UserManager.getInstance(project).sessionEnabled.whenFalse(project.lifetime) { _ ->
      val toolWindowManager = ToolWindowManager.getInstance(project)
      toolWindowManager.toolWindowIds.forEach {
        val toolWindow = toolWindowManager.getToolWindow(it) ?: return@forEach

        // Windows whose content has not been created are skipped here.
        if (toolWindow.contentManagerIfCreated == null) return@forEach

        val decorator = (toolWindow as? ToolWindowEx)?.decorator ?: return@forEach
        if (decorator !is InternalDecoratorImpl) return@forEach
        ClientProperty.remove(decorator, KEY)
      }
    }
  }

  private fun hasFollowers(): Boolean = !UserManager.getInstance(project).followers.isEmpty()

  private fun addNotification(window: ToolWindow) {
    // Uncreated windows get no banner now; toolWindowShown checks them again when they are shown.
    window.contentManagerIfCreated ?: return

    val decorator = (window as? ToolWindowEx)?.decorator ?: return
    if (decorator !is InternalDecoratorImpl) return

    if (ClientProperty.get(decorator, KEY) == true) return

    // A banner is added only when the header slot is empty, so it never replaces another
    // component.
    if (decorator.headerComponent == null) {
      val notification = MyNotification().apply {
        setText(CodeWithMeBackendBundle.message(decryptString(-1294917799, -1294902757, 95231014952878L.toInt())))
        toolTipText = CodeWithMeBackendBundle.message(decryptString(-1294917800, -1294894952, 95231014952878L.toInt()))
        setCloseAction {
          // If the header was replaced since the banner was added, closing does nothing.
          if (decorator.headerComponent !is MyNotification) return@setCloseAction

          // The flag is set before the header is cleared, so later add passes skip this window.
          ClientProperty.put(decorator, KEY, true)
          decorator.headerComponent = null
        }
      }

      decorator.headerComponent = notification
    }
  }

  private fun removeNotification(window: ToolWindow) {
    window.contentManagerIfCreated ?: return

    val decorator = (window as? ToolWindowEx)?.decorator ?: return
    if (decorator !is InternalDecoratorImpl) return
    // Only this tracker's own banner is cleared; any other header stays.
    if (decorator.headerComponent is MyNotification) {
      decorator.headerComponent = null
    }
  }
}
