// Stand-in of the IDE host's action system: actions, events, presentations and data contexts.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project
import com.intellij.standin.Host
import java.util.function.Supplier
import javax.swing.Icon

enum class ActionUpdateThread { BGT, EDT }

class Presentation(text: String? = null) {
  var text: String? = text
  var description: String? = null
  var icon: Icon? = null
  var isEnabled: Boolean = true
  var isVisible: Boolean = true
  var isEnabledAndVisible: Boolean
    get() = isEnabled && isVisible
    @JvmName("setEnabledAndVisibleValue") set(value) { isEnabled = value; isVisible = value }
  fun setEnabledAndVisible(enabled: Boolean) { isEnabledAndVisible = enabled }
  /**
   * Reads the supplier once, at the call, where the host keeps it and reads it when the text is
   * asked for.
   */
  fun setText(supplier: Supplier<String>) { text = supplier.get() }
  fun clone(): Presentation = Presentation(text).also { it.description = description; it.icon = icon; it.isEnabled = isEnabled; it.isVisible = isVisible }
}

class DataKey<T> private constructor(val name: String) {
  fun getData(dataContext: DataContext): T? = @Suppress("UNCHECKED_CAST") (dataContext.getData(name) as T?)
  fun `is`(dataId: String) = dataId == name
  companion object {
    /**
     * Makes a new key on each call, unlike the host, which gives the same instance for the same
     * name.
     */
    @JvmStatic fun <T> create(name: String): DataKey<T> = DataKey(name)
  }
}

object CommonDataKeys {
  @JvmField val PROJECT: DataKey<Project> = DataKey.create("project")
  @JvmField val EDITOR: DataKey<com.intellij.openapi.editor.Editor> = DataKey.create("editor")
  @JvmField val PSI_FILE: DataKey<com.intellij.psi.PsiFile> = DataKey.create("psi.File")
}

object PlatformDataKeys {
  @JvmField val PROJECT: DataKey<Project> = CommonDataKeys.PROJECT
}

fun interface DataContext {
  fun getData(dataId: String): Any?
  fun <T> getData(key: DataKey<T>): T? = key.getData(this)

  companion object {
    @JvmField val EMPTY_CONTEXT: DataContext = DataContext { null }
  }
}

abstract class AnAction(text: String? = null, description: String? = null, icon: Icon? = null) {
  constructor(text: Supplier<String>) : this(text.get())
  constructor(text: Supplier<String>, icon: Icon?) : this(text.get(), null, icon)
  constructor(text: Supplier<String>, description: Supplier<String>, icon: Icon?) : this(text.get(), description.get(), icon)

  val templatePresentation: Presentation = Presentation(text).also { it.description = description; it.icon = icon }
  val templateText: String? get() = templatePresentation.text

  abstract fun actionPerformed(e: AnActionEvent)
  open fun update(e: AnActionEvent) {}
  open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
  /**
   * True by default here, where the host counts an action as dumb-aware only if it implements
   * DumbAware.
   */
  open fun isDumbAware(): Boolean = true
  open fun displayTextInToolbar(): Boolean = false
}

abstract class ActionGroup(text: String? = null, popup: Boolean = false) : AnAction(text) {
  constructor(text: Supplier<String>, popup: Boolean) : this(text.get(), popup)
  var isPopup: Boolean = popup
  abstract fun getChildren(e: AnActionEvent?): Array<AnAction>
  override fun actionPerformed(e: AnActionEvent) {}
}

open class DefaultActionGroup(text: String? = null, popup: Boolean = false) : ActionGroup(text, popup) {
  constructor(actions: List<AnAction>) : this() { actions.forEach { add(it) } }
  constructor(vararg actions: AnAction) : this() { actions.forEach { add(it) } }
  private val children = ArrayList<AnAction>()
  fun add(action: AnAction) { children.add(action) }
  fun addSeparator() { children.add(Separator.getInstance()) }
  fun addAll(actions: Collection<AnAction>) { children.addAll(actions) }
  fun removeAll() { children.clear() }
  val childrenCount: Int get() = children.size
  override fun getChildren(e: AnActionEvent?): Array<AnAction> = children.toTypedArray()
}

class Separator(text: String? = null) : AnAction(text) {
  override fun actionPerformed(e: AnActionEvent) {}
  companion object {
    private val INSTANCE = Separator()
    @JvmStatic fun getInstance(): Separator = INSTANCE
    @JvmStatic fun create(): Separator = Separator()
    @JvmStatic fun create(text: String?): Separator = Separator(text)
  }
}

class AnActionEvent(val dataContext: DataContext, val presentation: Presentation, val place: String = "",
                    val inputEvent: java.awt.event.InputEvent? = null) {
  val project: Project? get() = getData(CommonDataKeys.PROJECT)
  val isFromContextMenu: Boolean get() = place.endsWith("Popup")
  fun <T> getData(key: DataKey<T>): T? = key.getData(dataContext)
  fun <T> getRequiredData(key: DataKey<T>): T = getData(key) ?: error("${key.name} is not in the context")

  companion object {
    @JvmStatic fun createFromDataContext(place: String, presentation: Presentation?, dataContext: DataContext) =
      AnActionEvent(dataContext, presentation ?: Presentation(), place)
  }
}

abstract class ActionManager {
  /** The host gives null for an unknown id (a platform type, so callers dereference it); the stand-in fails with the id. */
  abstract fun getAction(id: String): AnAction
  abstract fun getId(action: AnAction): String?

  companion object {
    @JvmStatic fun getInstance(): ActionManager = StandInActionManager
  }
}

private object StandInActionManager : ActionManager() {
  override fun getAction(id: String): AnAction = Host.action(id) ?: error("No action '$id' in plugin.xml")
  override fun getId(action: AnAction): String? = Host.actionId(action)
}

object ActionPlaces {
  const val UNKNOWN = "unknown"
  const val MAIN_MENU = "MainMenu"
  const val MAIN_TOOLBAR = "MainToolbar"
}
