/*
 * Shows a warning header on tool windows whose backend mode is unsupported while the project has
 * followers, and removes it when the last follower leaves. The init block drives everything:
 * tool-window-shown events and follower changes call addNotification or removeNotification, and a
 * disabled session clears per-window state. The KEY client property on a window's decorator
 * records that the user closed the warning, so addNotification skips that window until the session
 * ends. Strings used as keys are held encoded and decoded on demand into a cache.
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
     * Cycled by character position modulo 7 and mixed with each blob's mask to XOR every character
     * of a chunk.
     */
    private val CHUNK_KEYS = intArrayOf(11, 106, 127, 16, 55, 65, 90)

    private val SHIFT_TABLE = intArrayOf(
      116, 5, 27, 190, 164, 82, 172, 125, 222, 78,
      126, 2, 127, 214, 205, 220, 80, 189, 77, 169,
      104, 181, 29, 206, 106, 162, 18, 62, 160, 148,
      233, 146, 94, 20, 212, 30, 223, 171, 195, 163,
      117, 133, 9, 174, 244, 88, 57, 207, 28, 24,
      253, 96, 221, 44, 178, 153, 12, 97, 210, 166,
      121, 85, 239, 84, 100, 135, 230, 54, 245, 216,
      158, 7, 31, 134, 39, 105, 141, 114, 92, 201,
      208, 123, 110, 149, 130, 131, 129, 33, 49, 143,
      187, 144, 34, 16, 194, 197, 38, 191, 61, 180,
      26, 107, 177, 69, 209, 60, 64, 182, 161, 211,
      22, 91, 72, 86, 1, 63, 240, 37, 137, 139,
      168, 198, 95, 140, 19, 234, 66, 185, 59, 228,
      101, 142, 229, 156, 48, 103, 150, 236, 23, 243,
      147, 45, 50, 32, 42, 152, 167, 120, 255, 75,
      13, 136, 183, 73, 193, 165, 176, 215, 87, 179,
      118, 145, 71, 74, 102, 157, 111, 204, 254, 67,
      196, 14, 242, 138, 15, 55, 175, 11, 81, 35,
      186, 6, 70, 235, 250, 251, 227, 4, 51, 119,
      231, 155, 173, 122, 200, 128, 46, 93, 56, 83,
      47, 199, 40, 237, 184, 0, 68, 225, 226, 76,
      99, 213, 151, 232, 115, 65, 36, 246, 79, 248,
      113, 25, 247, 8, 132, 188, 241, 3, 43, 41,
      98, 238, 170, 90, 159, 224, 89, 109, 53, 203,
      154, 58, 124, 112, 192, 52, 219, 108, 202, 21,
      217, 10, 218, 249, 252, 17
    )

    /**
     * Companion properties initialize in declaration order, so these two arrays must stay above
     * KEY, whose initializer already calls decodeString.
     */
    private val encodedStrings: Array<String> = unpackStrings()
    private val decodedStrings = arrayOfNulls<String>(8)

    /**
     * Boolean flag on a decorator that is set to true when the user closes the warning there.
     */
    val KEY: Key<Boolean> = Key.create(decodeString(-384035100 - -10244, 384035100 - 16564, 120512871394011L.toInt()))

    // Strings are kept encoded and decoded on first use
    private fun unpackStrings(): Array<String> {
      val strings = ArrayList<String>(8)
      unpackBlob("", 7, 88, strings)
      unpackBlob("", 30, 65, strings)
      return strings.toTypedArray()
    }

    /**
     * A blob is a run of chunks: the first has length firstLength, and each later chunk is
     * preceded by one character whose code gives its length.
     */
    private fun unpackBlob(blob: String, firstLength: Int, mask: Int, into: MutableList<String>) {
      var length = firstLength
      var position = -1
      while (true) {
        position++
        val chars = blob.substring(position, position + length).toCharArray()
        for (i in chars.indices) {
          chars[i] = (chars[i].code xor (mask xor CHUNK_KEYS[i % 7])).toChar()
        }
        into.add(String(chars).intern())
        position += length
        if (position >= blob.length) break
        length = blob[position].code
      }
    }

    private fun decodeString(index: Int, key: Int, seed: Int): String {
      // Only the low 16 bits select a cache slot, so different argument triples can map to the
      // same slot.
      val slot = (index xor seed xor 0xffffd435.toInt()) and 0xffff
      decodedStrings[slot]?.let { return it }
      val chars = encodedStrings[slot].toCharArray()
      // The first encoded character's low byte picks a shift that offsets both running keys.
      val shift = SHIFT_TABLE[chars[0].code and 0xff]
      val mixed = key xor seed
      // Each key is one byte of key xor seed minus the shift, wrapped into 0..255; for example a
      // byte of 10 with shift 20 gives -10 + 256 = 246.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // Rotates the key right by 3 within 8 bits and XORs in the decoded character, so later
          // characters depend on earlier output; for example key 9 rotates to 33 before the XOR.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      decodedStrings[slot] = decoded
      return decoded
    }
  }

  init {
    val connection = project.messageBus.connect()
    // Throws if the project has no session for the local client.
    val session = ClientSessionsManager.getProjectSession(project, ClientId.localId)!!
    connection.subscribe<ToolWindowManagerListener>(ToolWindowManagerListener.TOPIC, object : ToolWindowManagerListener {
      override fun toolWindowShown(toolWindow: ToolWindow) {
        // Newly shown windows get the warning only while someone is following.
        if (!hasFollowers()) return

        val mode = BackendToolWindowModeProvider.getBackendToolWindowMode(toolWindow.id, session)
        if (mode.isUnsupported) {
          addNotification(toolWindow)
        }
      }
    })

    // Lets the follower handler act once per transition between having followers and having none,
    // not on every change to the set.
    var isShown = false

    // Invoked for each change to the followers collection for the project's lifetime.
    UserManager.getInstance(project).followers.advise(project.lifetime) {
      if (hasFollowers()) {
        if (!isShown) {
          isShown = true
          ToolWindowManager.getInstance(project).let { toolWindowManager ->
            toolWindowManager.toolWindowIds.forEach {
              toolWindowManager.getToolWindow(it)?.let { toolWindow ->
                val mode = BackendToolWindowModeProvider.getBackendToolWindowMode(it, session)
                if (mode.isUnsupported) {
                  addNotification(toolWindow)
                }
              }
            }
          }
        }
      }
      else {
        if (isShown) {
          isShown = false
          ToolWindowManager.getInstance(project).let { toolWindowManager ->
            toolWindowManager.toolWindowIds.forEach {
              toolWindowManager.getToolWindow(it)?.let { removeNotification(it) }
            }
          }
        }
      }
    }

    // When the session turns off, the dismissal flag is removed from every created window so the
    // warning can appear again in a later session.
    UserManager.getInstance(project).sessionEnabled.whenFalse(project.lifetime) {
      ToolWindowManager.getInstance(project).let { toolWindowManager ->
        toolWindowManager.toolWindowIds.forEach {
          toolWindowManager.getToolWindow(it)?.let { toolWindow ->
            if (toolWindow.contentManagerIfCreated != null) {
              ((toolWindow as? ToolWindowEx)?.decorator as? InternalDecoratorImpl)?.let { decorator ->
                ClientProperty.remove(decorator, KEY)
              }
            }
          }
        }
      }
    }
  }

  private fun hasFollowers(): Boolean = UserManager.getInstance(project).followers.isNotEmpty()

  private fun addNotification(window: ToolWindow) {
    // Windows whose content has not been created have no header to use.
    if (window.contentManagerIfCreated == null) return
    (window as? ToolWindowEx)?.decorator?.let {
      when (it) {
        is InternalDecoratorImpl -> {
          // Respects a dismissal made earlier in this session.
          if (ClientProperty.get(it, KEY) == true) return

          val headerComponent = it.headerComponent
          // An existing header component is never replaced, so the warning shows only in an empty
          // header.
          if (headerComponent == null) {
            val notification = MyNotification()
            notification.text = CodeWithMeBackendBundle.message(decodeString(-128841810 - 24289, 128841810 + 17193, 60786801016058L.toInt()))
            notification.toolTipText = CodeWithMeBackendBundle.message(decodeString(-128841810 - 24290, -128841810 - 12676, 60786801016058L.toInt()))

            // Here `it` is still the decorator; the flag is set only if the header is still this
            // notification.
            notification.setCloseAction {
              val currentComponent = it.headerComponent
              if (currentComponent is MyNotification) {
                ClientProperty.put(it, KEY, true)
                it.headerComponent = null
              }
            }

            it.headerComponent = notification

          }
        }
      }
    }
  }

  private fun removeNotification(window: ToolWindow) {
    // Mirrors addNotification, but leaves KEY alone so a dismissal still holds after followers
    // return.
    if (window.contentManagerIfCreated == null) return
    (window as? ToolWindowEx)?.decorator?.let {
      when (it) {
        is InternalDecoratorImpl -> {
          // Only this class's own header is cleared; other header components stay.
          if (it.headerComponent is MyNotification) {
            it.headerComponent = null
          }
        }
      }
    }
  }

  /**
   * The subclass lets header checks recognise this tracker's warning by type.
   */
  private class MyNotification : EditorNotificationPanel(JBUI.CurrentTheme.Validator.warningBackgroundColor())
}
