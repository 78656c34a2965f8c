/*
 * Adds a warning header to tool windows that the backend marks as unsupported, but only while at
 * least one follower is present. The init block sets up three triggers. A tool-window-shown
 * listener adds the header to each window as it appears. A followers subscription adds headers to
 * every registered window when the first follower arrives and removes them when the last one
 * leaves. A session-disabled handler clears each decorator's dismissal flag. That flag, stored
 * under KEY, keeps a header away after the user closes it. Resource keys and the key name come
 * from a cached, indexed string table in the companion.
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

/**
 * Shows a warning header in tool windows that are unsupported on the backend while the session has followers.
 */
class BackendToolwindowUnsupportedNotificationTracker(val project: Project) {

  init {
    val connection = project.messageBus.connect()
    // The closure captures this flag. It makes repeated follower updates with an unchanged outcome
    // do nothing, so the bulk add or remove pass runs once per transition.
    var isShown = false
    // The !! throws if the project has no local session when the tracker is constructed.
    val session = ClientSessionsManager.getProjectSession(project, ClientId.localId)!!

    connection.subscribe(ToolWindowManagerListener.TOPIC, object : ToolWindowManagerListener {
      override fun toolWindowShown(toolWindow: ToolWindow) {
        // Windows shown while nobody follows get no header. Windows already open when a follower
        // arrives are covered by the bulk pass below.
        if (!hasFollowers()) return

        val mode = BackendToolWindowModeProvider.getBackendToolWindowMode(toolWindow.id, session)
        if (mode.isUnsupported) {
          addNotification(toolWindow)
        }
      }
    })

    // Runs on every change to the followers collection until the project lifetime ends.
    UserManager.getInstance(project).followers.advise(project.lifetime) {
      val followed = hasFollowers()
      when {
        followed && !isShown -> {
          isShown = true
          ToolWindowManager.getInstance(project).apply {
            toolWindowIds.forEach { id ->
              val window = getToolWindow(id) ?: return@forEach
              val mode = BackendToolWindowModeProvider.getBackendToolWindowMode(id, session)
              if (mode.isUnsupported) {
                addNotification(window)
              }
            }
          }
        }
        // Removal only clears headers of type MyNotification, so other header components are left
        // in place.
        !followed && isShown -> {
          isShown = false
          ToolWindowManager.getInstance(project).apply {
            toolWindowIds.forEach { id ->
              removeNotification(getToolWindow(id) ?: return@forEach)
            }
          }
        }
      }
    }

    // Clearing KEY lets a header the user dismissed appear again once following resumes after the
    // session is re-enabled.
    UserManager.getInstance(project).sessionEnabled.whenFalse(project.lifetime) {
      ToolWindowManager.getInstance(project).apply {
        toolWindowIds.forEach {
          val window = getToolWindow(it) ?: return@forEach
          // Windows whose content was never created are skipped, matching the guard in
          // addNotification and removeNotification.
          if (window.contentManagerIfCreated == null) return@forEach
          ((window as? ToolWindowEx)?.decorator as? InternalDecoratorImpl)?.let { decorator ->
            ClientProperty.remove(decorator, KEY)
          }
        }
      }
    }
  }

  private fun hasFollowers() = UserManager.getInstance(project).followers.isNotEmpty()

  private fun addNotification(window: ToolWindow) {
    if (window.contentManagerIfCreated == null) return
    val decorator = (window as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: return
    // A true KEY means the user already closed this header, so it is not added again.
    if (ClientProperty.get(decorator, KEY) == true) return

    // An existing header of any type is kept, so the warning only fills an empty header slot.
    if (decorator.headerComponent == null) {
      decorator.headerComponent = MyNotification().apply {
        text = CodeWithMeBackendBundle.message(decodeString(887269318, 887290888, 36772622716418L.toInt()))
        toolTipText = CodeWithMeBackendBundle.message(decodeString(887269319, -887276340, 36772622716418L.toInt()))

        setCloseAction {
          // If another component has replaced the header, closing does nothing, so the dismissal
          // flag is only set for our own panel.
          if (decorator.headerComponent !is MyNotification) return@setCloseAction
          ClientProperty.put(decorator, KEY, true)
          decorator.headerComponent = null
        }
      }
    }
  }

  private fun removeNotification(window: ToolWindow) {
    if (window.contentManagerIfCreated == null) return
    val decorator = (window as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: return

    if (decorator.headerComponent !is MyNotification) return
    decorator.headerComponent = null
  }

  companion object {
    private val ROW_KEYS = intArrayOf(122, 12, 24, 60, 101, 84, 68)

    private val STRING_SUBSTITUTION = intArrayOf(
      162, 221, 117, 12, 134, 137, 158, 120, 189, 160,
      220, 13, 22, 199, 253, 92, 213, 139, 88, 30,
      71, 41, 106, 121, 33, 249, 150, 215, 24, 123,
      178, 98, 91, 75, 64, 34, 148, 135, 38, 52,
      58, 204, 21, 77, 103, 219, 170, 109, 47, 156,
      167, 44, 37, 157, 217, 153, 85, 177, 241, 8,
      245, 247, 186, 40, 80, 165, 35, 122, 72, 79,
      18, 205, 146, 17, 242, 230, 209, 152, 111, 250,
      101, 0, 155, 208, 183, 78, 192, 145, 243, 23,
      224, 227, 74, 29, 1, 48, 81, 125, 184, 198,
      233, 246, 62, 172, 141, 110, 212, 159, 19, 51,
      228, 193, 3, 144, 70, 20, 239, 174, 163, 200,
      112, 126, 223, 154, 140, 7, 89, 136, 164, 66,
      68, 124, 5, 97, 102, 191, 179, 185, 254, 55,
      15, 138, 45, 83, 196, 114, 131, 2, 147, 229,
      90, 142, 57, 54, 96, 238, 43, 25, 69, 116,
      232, 108, 188, 244, 248, 129, 211, 175, 32, 86,
      201, 99, 187, 113, 240, 59, 207, 127, 132, 56,
      182, 105, 168, 94, 252, 6, 202, 255, 171, 46,
      222, 128, 231, 181, 180, 236, 197, 67, 4, 176,
      206, 27, 173, 49, 214, 9, 149, 60, 16, 190,
      26, 87, 63, 10, 61, 151, 76, 93, 251, 11,
      82, 166, 42, 36, 169, 133, 194, 107, 234, 210,
      104, 203, 39, 73, 53, 237, 31, 161, 100, 130,
      119, 65, 143, 14, 50, 218, 225, 84, 216, 195,
      95, 118, 235, 28, 226, 115
    )

    /**
     * Companion properties initialize in declaration order. Both tables must exist before KEY
     * calls decodeString.
     */
    private val packedStrings: Array<String?> = unpackStrings()

    /**
     * Holds one slot per packed entry and is filled lazily by decodeString, so each entry is
     * decoded at most once.
     */
    private val decodedStrings = arrayOfNulls<String>(8)

    val KEY: Key<Boolean> = Key.create(decodeString(911123433, -911117394, 79013602216489L.toInt()))

    // Each packed entry is preceded by its length, except the first one of a blob whose length is given.
    private fun unpackStrings(): Array<String?> {
      // count keeps running across blobs, so entries from the second blob follow those of the
      // first in the result.
      val result = arrayOfNulls<String>(8)
      var count = 0
      val blobs = arrayOf(Triple("", 7, 83), Triple("", 30, 12))
      for ((packed, firstLength, mask) in blobs) {
        var length = firstLength
        var index = 0
        while (true) {
          val chars = packed.substring(index, index + length).toCharArray()
          for (j in chars.indices) {
            // Each char is XORed with the blob mask XOR a row key chosen by position. For mask 83
            // at j = 1 that is 83 xor 12 = 95. Because j restarts per entry, the row keys cycle
            // anew for each entry.
            chars[j] = (chars[j].code xor (mask xor ROW_KEYS[j % 7])).toChar()
          }
          result[count++] = String(chars).intern()
          index += length
          if (index >= packed.length) break
          // The length char is read raw, without the mask, and is then skipped over.
          length = packed[index].code
          index++
        }
      }
      return result
    }

    private fun decodeString(seed: Int, shift: Int, key: Int): String {
      // Only the low 16 bits of the combined value form the table index.
      val index = (seed xor key xor 0xffffe9c6.toInt()) and 0xffff
      decodedStrings[index]?.let { return it }
      val chars = packedStrings[index]!!.toCharArray()
      // The first char's low byte selects an offset from the substitution table. Both starting
      // masks are shifted down by this offset and wrapped into 0..255. For example, a low byte of
      // 10 with offset 30 gives -20, which becomes 236.
      val offset = STRING_SUBSTITUTION[chars[0].code and 0xff]
      val mixed = shift xor key
      var evenMask = (mixed and 0xff) - offset
      if (evenMask < 0) evenMask += 256
      var oddMask = ((mixed and 0xffff) ushr 8) - offset
      if (oddMask < 0) oddMask += 256
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenMask).toChar()
          // Each mask is rotated right by 3 within 8 bits and then XORed with the char just
          // produced. Later chars therefore depend on earlier ones in the same parity, so decoding
          // has to run left to right.
          evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddMask).toChar()
          oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[i].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      // Caching the interned result means later calls with the same index return the same
      // instance.
      decodedStrings[index] = decoded
      return decoded
    }
  }

  /**
   * Uses the theme's warning background. The dedicated type lets the remove and close paths
   * recognize their own header.
   */
  private class MyNotification: EditorNotificationPanel(JBUI.CurrentTheme.Validator.warningBackgroundColor())
}
