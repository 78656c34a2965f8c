/*
 * Shows a warning header on tool windows whose backend mode is unsupported, but only while the
 * project has at least one follower, and takes it off again when the last follower leaves. Two
 * triggers add headers: the follower set changing from empty to non-empty scans every registered
 * tool window, and a tool-window-shown event handles windows opened later. A per-decorator client
 * property under KEY records that the user closed the header, which stops it from coming back
 * until the session is disabled and the property is cleared. The companion object builds KEY and
 * the message keys through decryptString, which uses the string table loaded in its init block.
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
 * Must be built where a local project client session exists, because the init block asserts one
 * with !! and throws otherwise.
 */
internal class BackendToolwindowUnsupportedNotificationTracker(val project: Project) {

  companion object {
    /**
     * Shared by all instances; the companion init sets it to a two-slot array of nulls.
     */
    private var cachedConfigurations: Array<LobbyServerConfiguration?>? = null

    fun getConfigurations(): Array<LobbyServerConfiguration?>? {
      return cachedConfigurations
    }

    fun setConfigurations(v: Array<LobbyServerConfiguration?>?) {
      cachedConfigurations = v
    }

    // Per-character masks used while unpacking the encoded string table
    private val CHUNK_MASKS = intArrayOf(115, 44, 61, 81, 107, 83, 81)

    // Start offsets for decoding a string, selected by its first character
    private val STRING_SHIFTS = intArrayOf(
      133, 110, 26, 242, 111, 45, 217, 188, 194, 129, 95, 191, 165, 0, 144, 154,
      87, 156, 72, 248, 185, 122, 162, 175, 68, 63, 251, 84, 140, 207, 161, 82,
      14, 104, 211, 42, 30, 160, 103, 218, 244, 181, 198, 249, 85, 4, 25, 143,
      18, 50, 114, 7, 5, 29, 148, 138, 106, 130, 183, 158, 232, 20, 172, 65,
      146, 11, 234, 152, 221, 80, 197, 153, 228, 115, 134, 69, 196, 203, 131, 180,
      9, 119, 37, 178, 67, 233, 89, 54, 71, 78, 147, 187, 97, 186, 229, 209,
      167, 214, 243, 81, 10, 159, 208, 247, 17, 170, 22, 124, 27, 108, 74, 128,
      105, 48, 168, 150, 49, 86, 59, 55, 21, 123, 231, 236, 62, 38, 66, 6,
      23, 24, 57, 1, 155, 171, 92, 40, 151, 31, 201, 32, 245, 2, 246, 255,
      90, 227, 253, 77, 136, 46, 190, 222, 239, 250, 118, 141, 220, 19, 224, 215,
      47, 117, 99, 33, 179, 88, 166, 52, 73, 51, 58, 237, 139, 107, 137, 15,
      12, 195, 235, 169, 64, 223, 164, 219, 112, 79, 83, 206, 93, 39, 94, 16,
      177, 43, 44, 230, 142, 132, 3, 145, 163, 184, 205, 61, 252, 13, 125, 254,
      75, 225, 204, 53, 102, 200, 98, 41, 100, 176, 192, 216, 193, 60, 127, 199,
      174, 56, 36, 121, 34, 8, 226, 173, 135, 126, 116, 28, 212, 189, 76, 91,
      240, 101, 113, 238, 96, 109, 157, 35, 149, 210, 213, 202, 182, 241, 70, 120
    )

    /**
     * Holds the raw encoded entries that decryptString reads, indexed by slot.
     */
    private val encodedStrings: Array<String?>
    /**
     * Caches decoded results by slot, so each entry is decoded at most once.
     */
    private val decodedStrings: Array<String?>

    /**
     * Marks a decorator whose warning header the user closed; addNotification checks it and the
     * session-disabled handler removes it.
     */
    val KEY: Key<Boolean>

    init {
      // Runs before KEY is created, because decryptString reads both tables filled here.
      setConfigurations(arrayOfNulls(2))
      encodedStrings = unpackStringTable()
      decodedStrings = arrayOfNulls(8)
      KEY = Key.create(decryptString(1172552220 + 29398, -1172596040, 38282216107877L.toInt()))
    }

    // Splits the packed literals into length-prefixed chunks and unmasks each one
    private fun unpackStringTable(): Array<String?> {
      val table = arrayOfNulls<String>(8)
      var count = 0
      var data = ""
      var dataLength = data.length
      var chunkLength = 7
      var offset = -1
      var xorKey = 78
      var firstSegment = true
      while (true) {
        offset++
        val chunk = data.substring(offset, offset + chunkLength).toCharArray()
        var index = 0
        do {
          chunk[index] = (chunk[index].code xor (xorKey xor CHUNK_MASKS[index % 7])).toChar()
          index++
        }
        while (index < chunk.size)
        table[count++] = String(chunk).intern()
        offset += chunkLength
        if (offset < dataLength) {
          chunkLength = data[offset].code
          continue
        }
        if (!firstSegment) break
        firstSegment = false
        data = ""
        dataLength = data.length
        chunkLength = 30
        offset = -1
        xorKey = 19
      }
      return table
    }

    /**
     * Gets its result by choosing a slot from id, key and a constant, then XOR-decoding that
     * slot's chars with two running keys, one for even indices and one for odd ones.
     */
    private fun decryptString(id: Int, seed: Int, key: Int): String {
      // The mask keeps the slot within 16 bits, but it must still fall inside the eight-entry
      // tables or the lookup throws.
      val slot = (id xor key xor 0x4391) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        // The first encoded char's low byte picks the starting shift from the 256-entry table.
        val shift = STRING_SHIFTS[chars[0].code and 0xff]
        val mixed = seed xor key
        // Negative results wrap into 0..255; for example, a low byte of 10 with a shift of 30
        // gives -20, which becomes 236.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (index in chars.indices) {
          if (index % 2 == 0) {
            chars[index] = (chars[index].code xor evenKey).toChar()
            // Rotates the key right by three bits within a byte and mixes in the just-decoded
            // char, so each later char depends on the ones before it.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[index].code) and 0xff
          }
          else {
            chars[index] = (chars[index].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[index].code) and 0xff
          }
        }
        // Interned and stored, so a repeat call returns the same instance without decoding again.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }

  init {
    val connection = project.messageBus.connect()
    // Uses the local client's session so mode lookups reflect this host's view of each tool
    // window.
    val session = ClientSessionsManager.getProjectSession(project, ClientId.localId)!!
    connection.subscribe(ToolWindowManagerListener.TOPIC, object: ToolWindowManagerListener {
      override fun toolWindowShown(toolWindow: ToolWindow) {
        // Windows opened while nobody follows get no header; the follower handler scans them
        // later.
        if (!hasFollowers()) return

        val mode = BackendToolWindowModeProvider.getBackendToolWindowMode(toolWindow.id, session)
        if (mode.isUnsupported) {
          addNotification(toolWindow)
        }
      }
    })

    // Turns the follower callback into edge-triggered logic: the scan runs once when followers
    // appear and the cleanup runs once when they are gone, however often the set changes in
    // between.
    var isShown = false

    // Bound to the project lifetime, so the subscription ends with the project.
    UserManager.getInstance(project).followers.advise(project.lifetime) { _ ->
      if (hasFollowers()) {
        if (isShown) return@advise
        isShown = true

        val toolWindowManager = ToolWindowManager.getInstance(project)

        for (id in toolWindowManager.toolWindowIds) {
          val window = toolWindowManager.getToolWindow(id) ?: continue
          val mode = BackendToolWindowModeProvider.getBackendToolWindowMode(id, session)
          if (mode.isUnsupported) {
            addNotification(window)
          }
        }
      }
      else {
        if (!isShown) return@advise
        isShown = false

        val toolWindowManager = ToolWindowManager.getInstance(project)
        for (id in toolWindowManager.toolWindowIds) {
          val window = toolWindowManager.getToolWindow(id) ?: continue
          removeNotification(window)
        }
      }
    }

    // Only clears the dismissed marker, so headers the user closed can be shown again next time;
    // any header still attached stays.
    UserManager.getInstance(project).sessionEnabled.whenFalse(project.lifetime) {
      val toolWindowManager = ToolWindowManager.getInstance(project)
      for (id in toolWindowManager.toolWindowIds) {
        val window = toolWindowManager.getToolWindow(id) ?: continue
        // Windows whose content was never created have no decorator state to clear.
        if (window.contentManagerIfCreated == null) continue
        val toolWindowEx  = window as? ToolWindowEx ?: continue
        val toolWindowImpl = toolWindowEx.decorator as? InternalDecoratorImpl ?: continue
        ClientProperty.remove(toolWindowImpl, KEY)
      }
    }
  }

  /**
   * Re-reads the follower set on each call, so results follow its current contents.
   */
  private fun hasFollowers(): Boolean {
    return !UserManager.getInstance(project).followers.isEmpty()
  }

  /**
   * Does nothing for uncreated windows, non-ToolWindowEx windows or other decorator types, and
   * nothing if the user already closed the header here.
   */
  private fun addNotification(window: ToolWindow) {
    if (window.contentManagerIfCreated == null) return
    val toolWindowEx = window as? ToolWindowEx ?: return
    val toolWindowImpl = toolWindowEx.decorator as? InternalDecoratorImpl ?: return
    if (ClientProperty.get(toolWindowImpl, KEY) == true) return

    // Installs only into an empty header slot, so a header another component set is never
    // replaced.
    if (toolWindowImpl.headerComponent == null) {
      val notification = MyNotification()
      notification.setText(CodeWithMeBackendBundle.message(
        decryptString(-1332908471, -1332923591, 904905174490L.toInt())))
      notification.toolTipText = CodeWithMeBackendBundle.message(
        decryptString(-1332908472, 1332935456, 904905174490L.toInt()))
      // The type check stops the close action from clearing a header that replaced this one;
      // setting KEY first keeps later scans and show events from adding it again.
      notification.setCloseAction {
        if (toolWindowImpl.headerComponent is MyNotification) {
          ClientProperty.put(toolWindowImpl, KEY, true)
          toolWindowImpl.headerComponent = null
        }
      }
      toolWindowImpl.headerComponent = notification
    }
  }

  /**
   * Leaves KEY alone, so a header the user closed stays suppressed after the followers return.
   */
  private fun removeNotification(window: ToolWindow) {
    if (window.contentManagerIfCreated == null) return
    val toolWindowEx = window as? ToolWindowEx ?: return
    val toolWindowImpl = toolWindowEx.decorator as? InternalDecoratorImpl ?: return
    // Removes only this tracker's own header type and leaves any other header component in place.
    if (toolWindowImpl.headerComponent is MyNotification) {
      toolWindowImpl.headerComponent = null
    }
  }

  /**
   * A private subclass acts as the marker that tells this tracker's headers apart from any other
   * header component, and it is drawn with the theme's warning background.
   */
  private class MyNotification : EditorNotificationPanel(JBUI.CurrentTheme.Validator.warningBackgroundColor())
}
