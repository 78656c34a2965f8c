/*
 * Mirrors quick-documentation popups from the presenting user to every session following them in a
 * shared session. A popup shown in the local session gets a fresh id from the counter, and the
 * same id tags the remote fetch sent to each follower. Closing the local popup also closes the
 * followers' popups with that id. A remote follower only gets documentation when its selected
 * editor shows the same synchronized document as the host editor. The companion object builds a
 * table of encoded strings when the class loads and decodes entries on demand.
 */
package com.intellij.cwm.plugin.following.quickDoc

import com.intellij.codeInsight.documentation.DocumentationComponent
import com.intellij.codeInsight.documentation.DocumentationManager
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.cwm.plugin.following.ClientFollowMeManager
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.ClientFileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ActionCallback
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.ui.popup.PopupUpdateProcessor
import com.jetbrains.rdserver.document.BackendDocumentHost
import com.jetbrains.rdserver.editors.textControlId
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger

class BackendDocumentationManager(project: Project) : DocumentationManager(project) {
  /**
   * Source of popup ids: `incrementAndGet` makes the first id 1, and each new popup shown through
   * `doShowJavaDocInfo` takes the next value.
   */
  private val idCounter = AtomicInteger(0)
  /**
   * Id of the popup last shown in the local session. It stays 0 until something is shown locally,
   * and link navigation reuses it.
   */
  private var currentSessionId: Int = 0

  /**
   * Before the base class follows a link inside the open popup, each follower is sent the link's
   * target element under the current local id. The element is resolved with `getElement(false)`,
   * and no follower is notified if it resolves to null.
   */
  override fun cancelAndFetchDocInfoByLink(component: DocumentationComponent,
                                           provider: DocumentationManager.DocumentationCollector): ActionCallback {
    provider.getElement(false)?.let { element ->
      forEachFollower { showJavaDocInfoFor(it, element, currentSessionId) }
    }
    return super.cancelAndFetchDocInfoByLink(component, provider)
  }

  override fun doShowJavaDocInfo(elementFuture: CompletableFuture<out PsiElement>,
                                 requestFocus: Boolean,
                                 updateProcessor: PopupUpdateProcessor,
                                 originalElement: PsiElement?,
                                 closeCallback: Runnable?,
                                 documentation: String?,
                                 useStoredPopupSize: Boolean,
                                 onAutoUpdate: Boolean) {
    // Nothing is shown, not even locally, when there is no host editor or `originalElement` (or
    // its file) is null. Both the editor and the file are needed below to locate each follower's
    // editor and to send the fetch.
    val editor = editor ?: return
    val psiFile = originalElement?.containingFile ?: return

    // All sessions showing this popup, local and followers, share this id, so one close can reach
    // all of them.
    val sessionId = idCounter.incrementAndGet()
    // Replaces the caller's close callback. Dismissing the local popup runs the original callback
    // first and then closes the popup with this id in each follower.
    val closeAllFollowers = Runnable {
      closeCallback?.run()
      forEachFollower { closeDocInfo(it, sessionId) }
    }

    showDocInfoForSession(elementFuture, requestFocus, updateProcessor, originalElement,
                          documentation, useStoredPopupSize, onAutoUpdate,
                          ClientSessionsUtil.getCurrentSession(project), editor, psiFile,
                          sessionId, closeAllFollowers)
    forEachFollower {
      // A local follower gets a null editor because the local branch of `showDocInfoForSession`
      // never reads it. A remote follower gets its selected editor only if it shows the same
      // document.
      val clientEditor = if (!it.isLocal) findMatchingClientEditor(it, editor.document) else null
      showDocInfoForSession(elementFuture, requestFocus, updateProcessor, originalElement,
                            documentation, useStoredPopupSize, onAutoUpdate, it, clientEditor,
                            psiFile, sessionId, closeAllFollowers)
    }
  }

  /**
   * For a remote session the popup is closed by id through that client's quick-doc host. For the
   * local session the id is not checked, and any visible doc hint is cancelled.
   */
  fun closeDocInfo(session: ClientProjectSession, sessionId: Int) {
    if (!session.isLocal) {
      BackendQuickDocHost.getInstance(session).closeDocSession(sessionId)
      return
    }
    val hint = docInfoHint ?: return
    if (hint.isVisible) {
      hint.cancel()
    }
  }

  /**
   * Shows documentation for one specific element in one session. `cancelAndFetchDocInfoByLink`
   * uses it to push link targets to followers.
   */
  fun showJavaDocInfoFor(session: ClientProjectSession, targetElement: PsiElement, sessionId: Int) {
    if (session.isLocal) {
      currentSessionId = sessionId
      // When a completion lookup is active, the third argument becomes false so the popup does not
      // take focus away from the lookup.
      val lookup = LookupManager.getActiveLookup(editor)
      showJavaDocInfo(targetElement, null, lookup == null, null)
      return
    }

    // The remote path needs the host editor's document to find the client's matching editor. It
    // returns silently if any step finds nothing.
    val document = editor?.document ?: return
    val psiFile = targetElement.containingFile ?: return

    val clientEditor = findMatchingClientEditor(session, document) ?: return
    BackendQuickDocHost.getInstance(session).fetchDocumentation(clientEditor, psiFile, targetElement, null, sessionId)
  }

  /**
   * Follower sessions are looked up on every call, from the follow-me manager of whichever session
   * is current, so followers who joined or left are reflected at once.
   */
  private fun forEachFollower(task: (ClientProjectSession) -> Unit) {
    val currentSession = ClientSessionsUtil.getCurrentSession(project)
    ClientFollowMeManager.getInstance(currentSession).followerSessions.forEach(task)
  }

  /**
   * Returns the client's selected text editor only when it displays the same document as the host.
   * The match compares the document id assigned by the document synchronizer with the id of the
   * editor's text control. The result is null when the document is not synchronized for that
   * client, has no id yet, when no editor is selected, or when the ids differ.
   */
  private fun findMatchingClientEditor(session: ClientProjectSession, document: Document): Editor? {
    val documentSynchronizer = BackendDocumentHost.getInstance(session.appSession).tryGetSynchronizer(document) ?: return null
    val clientDocumentId = documentSynchronizer.documentId ?: return null
    val editorManager = session.getService(ClientFileEditorManager::class.java)
                        ?: error(decodeString(-1871286390 - 4337, -1871286390 - 28095, 43320911431144L.toInt()) + session)
    val clientEditor = editorManager.selectedTextEditor ?: return null
    return if (clientDocumentId == clientEditor.textControlId?.documentId) clientEditor else null
  }

  /**
   * Runs one session's share of a popup. Only the local branch uses the element future, update
   * processor and display flags. A remote session just gets a fetch request keyed by editor, file
   * and id.
   */
  private fun showDocInfoForSession(elementFuture: CompletableFuture<out PsiElement>,
                                    requestFocus: Boolean,
                                    updateProcessor: PopupUpdateProcessor,
                                    originalElement: PsiElement?,
                                    documentation: String?,
                                    useStoredPopupSize: Boolean,
                                    onAutoUpdate: Boolean,
                                    session: ClientProjectSession,
                                    clientEditor: Editor?,
                                    psiFile: PsiFile,
                                    sessionId: Int,
                                    closeAllFollowers: Runnable) {
    if (session.isLocal) {
      // Recorded before calling the base class so that link clicks in this popup are forwarded
      // under the same id.
      currentSessionId = sessionId
      super.doShowJavaDocInfo(elementFuture, requestFocus, updateProcessor, originalElement,
                              closeAllFollowers, documentation, useStoredPopupSize, onAutoUpdate)
      return
    }
    // A remote follower whose editor did not match the host document is skipped without notice.
    clientEditor ?: return

    BackendQuickDocHost.getInstance(session).fetchDocumentation(clientEditor, psiFile, sessionId)
  }

  companion object {
    // Encoded string table, read in two sections with different keys
    private val encodedStrings = arrayOfNulls<String>(14).apply {
      // Builds the table once, at class initialization. The entries are stored in order, and the
      // array holds 14, so a fifteenth entry would throw `ArrayIndexOutOfBoundsException`.
      var count = 0
      var data = ""
      var dataLength: Int = "".length
      // The first chunk of a section has a fixed length (7 here, 23 in the second section). After
      // each chunk, the character that follows it gives the length of the next chunk, and the
      // index then skips past that length character.
      var chunkLength: Int = 7
      var dataIndex = -1
      var sectionKey = 57

      while (true) {
        dataIndex++
        val encodedString = data.substring(dataIndex, dataIndex + chunkLength).toCharArray()
        var index = 0
        do {
          // The per-position key repeats every 7 characters and is combined with the section key.
          // The same character code is therefore XORed differently depending on its position and
          // its section.
          val key = when (index % 7) {
            0 -> 33
            1 -> 86
            2 -> 7
            3 -> 39
            4 -> 105
            5 -> 48
            else -> 46
          }
          encodedString[index] = (encodedString[index].code xor (sectionKey xor key)).toChar()
          index++
        } while (index < encodedString.size)
        this[count++] = encodedString.concatToString().intern()
        dataIndex += chunkLength
        if (dataIndex < dataLength) {
          chunkLength = data[dataIndex].code
          continue
        }
        // After the first section is used up, the state is reset for the second section with key
        // 125. The loop ends when that second section is used up.
        if (sectionKey == 125) break
        data = ""
        dataLength = "".length
        chunkLength = 23
        dataIndex = -1
        sectionKey = 125
      }
    }

    private val decodedStrings = arrayOfNulls<String>(14)

    // Decodes a table entry on first use and caches it
    private fun decodeString(i: Int, j: Int, k: Int): String {
      // The lookup index comes from the low 16 bits of `i xor k xor -9347`. It must land in 0..13,
      // or the array access throws.
      val decodeIndex = (i xor k xor -9347) and 65535
      if (decodedStrings[decodeIndex] == null) {
        val encodedString = encodedStrings[decodeIndex]!!.toCharArray()
        // The low byte of the entry's first character selects a value from a 256-case table. That
        // value is subtracted from both halves of the seed.
        val tableKey = when (encodedString[0].code and 255) {
          0 -> 44
          1 -> 74
          2 -> 248
          3 -> 28
          4 -> 107
          5 -> 180
          6 -> 8
          7 -> 90
          8 -> 41
          9 -> 151
          10 -> 94
          11 -> 78
          12 -> 89
          13 -> 185
          14 -> 145
          15 -> 71
          16 -> 81
          17 -> 76
          18 -> 240
          19 -> 133
          20 -> 155
          21 -> 199
          22 -> 164
          23 -> 120
          24 -> 2
          25 -> 197
          26 -> 10
          27 -> 80
          28 -> 208
          29 -> 205
          30 -> 108
          31 -> 206
          32 -> 229
          33 -> 98
          34 -> 184
          35 -> 6
          36 -> 189
          37 -> 228
          38 -> 53
          39 -> 194
          40 -> 245
          41 -> 66
          42 -> 118
          43 -> 61
          44 -> 150
          45 -> 216
          46 -> 92
          47 -> 212
          48 -> 176
          49 -> 128
          50 -> 213
          51 -> 196
          52 -> 124
          53 -> 30
          54 -> 255
          55 -> 37
          56 -> 0
          57 -> 51
          58 -> 170
          59 -> 159
          60 -> 247
          61 -> 34
          62 -> 127
          63 -> 179
          64 -> 12
          65 -> 142
          66 -> 104
          67 -> 54
          68 -> 135
          69 -> 35
          70 -> 177
          71 -> 60
          72 -> 16
          73 -> 11
          74 -> 187
          75 -> 129
          76 -> 134
          77 -> 14
          78 -> 169
          79 -> 26
          80 -> 191
          81 -> 141
          82 -> 93
          83 -> 210
          84 -> 27
          85 -> 22
          86 -> 18
          87 -> 36
          88 -> 254
          89 -> 99
          90 -> 252
          91 -> 102
          92 -> 59
          93 -> 156
          94 -> 154
          95 -> 193
          96 -> 96
          97 -> 4
          98 -> 234
          99 -> 222
          100 -> 48
          101 -> 77
          102 -> 105
          103 -> 109
          104 -> 70
          105 -> 112
          106 -> 182
          107 -> 136
          108 -> 126
          109 -> 167
          110 -> 192
          111 -> 186
          112 -> 231
          113 -> 46
          114 -> 132
          115 -> 50
          116 -> 236
          117 -> 188
          118 -> 207
          119 -> 52
          120 -> 146
          121 -> 103
          122 -> 115
          123 -> 87
          124 -> 147
          125 -> 57
          126 -> 173
          127 -> 113
          128 -> 24
          129 -> 114
          130 -> 101
          131 -> 43
          132 -> 174
          133 -> 168
          134 -> 55
          135 -> 242
          136 -> 7
          137 -> 116
          138 -> 160
          139 -> 149
          140 -> 73
          141 -> 200
          142 -> 249
          143 -> 122
          144 -> 250
          145 -> 47
          146 -> 202
          147 -> 198
          148 -> 244
          149 -> 219
          150 -> 65
          151 -> 97
          152 -> 13
          153 -> 19
          154 -> 143
          155 -> 84
          156 -> 237
          157 -> 161
          158 -> 175
          159 -> 64
          160 -> 171
          161 -> 232
          162 -> 139
          163 -> 123
          164 -> 5
          165 -> 220
          166 -> 1
          167 -> 181
          168 -> 162
          169 -> 223
          170 -> 215
          171 -> 125
          172 -> 58
          173 -> 172
          174 -> 25
          175 -> 233
          176 -> 211
          177 -> 63
          178 -> 121
          179 -> 204
          180 -> 21
          181 -> 72
          182 -> 190
          183 -> 86
          184 -> 201
          185 -> 178
          186 -> 226
          187 -> 110
          188 -> 238
          189 -> 241
          190 -> 68
          191 -> 39
          192 -> 158
          193 -> 83
          194 -> 209
          195 -> 119
          196 -> 166
          197 -> 88
          198 -> 38
          199 -> 140
          200 -> 32
          201 -> 157
          202 -> 165
          203 -> 49
          204 -> 3
          205 -> 56
          206 -> 45
          207 -> 214
          208 -> 217
          209 -> 144
          210 -> 131
          211 -> 29
          212 -> 82
          213 -> 183
          214 -> 95
          215 -> 79
          216 -> 69
          217 -> 117
          218 -> 17
          219 -> 239
          220 -> 224
          221 -> 106
          222 -> 130
          223 -> 253
          224 -> 203
          225 -> 221
          226 -> 23
          227 -> 218
          228 -> 111
          229 -> 31
          230 -> 246
          231 -> 138
          232 -> 100
          233 -> 62
          234 -> 9
          235 -> 67
          236 -> 75
          237 -> 195
          238 -> 137
          239 -> 243
          240 -> 230
          241 -> 20
          242 -> 235
          243 -> 91
          244 -> 148
          245 -> 163
          246 -> 152
          247 -> 251
          248 -> 40
          249 -> 227
          250 -> 153
          251 -> 33
          252 -> 85
          253 -> 42
          254 -> 225
          else -> 15
        }
        // Only the low 16 bits of `j xor k` are used. The low byte and the high byte each give one
        // starting key, reduced modulo 256. For example, a low byte of 10 with a table value of 44
        // gives -34, which becomes 222.
        val seed = j xor k
        var key = (seed and 255) - tableKey
        if (key < 0) {
          key += 256
        }
        var key2 = ((seed and 65535) ushr 8) - tableKey
        if (key2 < 0) {
          key2 += 256
        }
        // Even positions use the first key and odd positions the second. After each character its
        // key is rotated (shifted left 5 and right 3), XORed with the decoded character and masked
        // to 8 bits. Each output therefore depends on every earlier character of the same parity.
        for (it in encodedString.indices) {
          if (it % 2 == 0) {
            encodedString[it] = (encodedString[it].code xor key).toChar()
            key = ((key shl 5) or (key ushr 3)) xor encodedString[it].code and 255
          } else {
            encodedString[it] = (encodedString[it].code xor key2).toChar()
            key2 = ((key2 shl 5) or (key2 ushr 3)) xor encodedString[it].code and 255
          }
        }
        // Stores the interned result, so later calls with the same index skip the decoding and
        // return the cached string.
        decodedStrings[decodeIndex] = encodedString.concatToString().intern()
      }
      return decodedStrings[decodeIndex]!!
    }
  }
}
