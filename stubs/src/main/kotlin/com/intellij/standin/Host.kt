// Stand-in of the IDE host: the part of it that loads the plug-in (plugin.xml), holds the
// application and the projects, creates services on demand and shows what the host would show
// (printed to standard output and kept in `shown` for tests). Not the host itself.
package com.intellij.standin

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.Application
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import org.w3c.dom.Element
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.xml.parsers.DocumentBuilderFactory

object Host {
  /** What the host showed: "kind: text", in order. */
  val shown: MutableList<String> = CopyOnWriteArrayList()

  /** Answers to dialogs that ask the user, taken in order; when none is left, the dialog's default. */
  val answers: MutableList<String> = CopyOnWriteArrayList(
    System.getProperty("standin.answers")?.split(',')?.filter { it.isNotBlank() } ?: emptyList())

  fun show(kind: String, text: String) {
    shown.add("$kind: $text")
    println("[$kind] $text")
  }

  /** Background tasks under progress that are still running (the launcher waits for them). */
  val backgroundTasks = java.util.concurrent.atomic.AtomicInteger()

  fun nextAnswer(default: String): String = if (answers.isEmpty()) default else answers.removeAt(0)

  class Descriptor(val file: Element) {
    val appServices = HashMap<String, String>()
    val projectServices = HashMap<String, String>()
    /** Services of each client session (`client="all|local|owner|remote|guest"` on the service element): kind -> (key -> implementation). */
    val clientAppServices = HashMap<String, HashMap<String, String>>()
    val clientProjectServices = HashMap<String, HashMap<String, String>>()
    /** Project services created when a project opens (`preload="true"`). */
    val preloadedProjectServices = ArrayList<String>()

    /** The client services of a session: those for all clients, then those for its kind. */
    fun clientServices(project: Boolean, local: Boolean): Map<String, String> {
      val byKind = if (project) clientProjectServices else clientAppServices
      return HashMap<String, String>().apply {
        byKind["all"]?.let { putAll(it) }
        (if (local) listOf("local", "owner") else listOf("remote", "guest")).forEach { kind -> byKind[kind]?.let { putAll(it) } }
      }
    }
    val actions = LinkedHashMap<String, String>()
    val appListeners = ArrayList<Pair<String, String>>()
    val projectListeners = ArrayList<Pair<String, String>>()
    /** extension point name -> implementation classes */
    val extensions = LinkedHashMap<String, MutableList<Element>>()
    internal val actionInstances = ConcurrentHashMap<String, AnAction>()
    internal val extensionInstances = ConcurrentHashMap<String, List<Any>>()
  }

  /** Guest mode (-Dstandin.guest=true): the host is a guest's, and loads the guest descriptor META-INF/guest.xml. */
  val guest: Boolean get() = java.lang.Boolean.getBoolean("standin.guest")

  val plugin: Descriptor get() = if (guest) guestDescriptor else hostDescriptor
  private val hostDescriptor: Descriptor by lazy { load("META-INF/plugin.xml") }
  private val guestDescriptor: Descriptor by lazy { load("META-INF/guest.xml") }

  private fun load(path: String): Descriptor {
    val stream = Host::class.java.classLoader.getResourceAsStream(path)
                 ?: error("$path is not on the classpath")
    val root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream).documentElement
    val d = Descriptor(root)
    for (node in root.children()) {
      when (node.tagName) {
        "extensions" -> {
          val ns = node.getAttribute("defaultExtensionNs").ifEmpty { "com.intellij" }
          for (ext in node.children()) {
            when (ext.tagName) {
              "applicationService" -> (if (ext.hasAttribute("client")) d.clientAppServices.getOrPut(ext.getAttribute("client")) { HashMap() } else d.appServices)[ext.serviceKey()] = ext.getAttribute("serviceImplementation")
              "projectService" -> {
                (if (ext.hasAttribute("client")) d.clientProjectServices.getOrPut(ext.getAttribute("client")) { HashMap() } else d.projectServices)[ext.serviceKey()] = ext.getAttribute("serviceImplementation")
                if (ext.getAttribute("preload") == "true") d.preloadedProjectServices.add(ext.serviceKey())
              }
              else -> d.extensions.getOrPut("$ns.${ext.tagName}") { ArrayList() }.add(ext)
            }
          }
        }
        "actions" -> collectActions(node, d)
        "applicationListeners" -> node.children().forEach { d.appListeners.add(it.getAttribute("topic") to it.getAttribute("class")) }
        "projectListeners" -> node.children().forEach { d.projectListeners.add(it.getAttribute("topic") to it.getAttribute("class")) }
      }
    }
    return d
  }

  private fun collectActions(node: Element, d: Descriptor) {
    for (child in node.children()) {
      if (child.tagName == "action" || child.tagName == "group") {
        val id = child.getAttribute("id")
        val cls = child.getAttribute("class").ifEmpty { "com.intellij.openapi.actionSystem.DefaultActionGroup" }
        if (id.isNotEmpty()) d.actions[id] = cls
        if (child.tagName == "group") collectActions(child, d)
      }
    }
  }

  private fun Element.serviceKey() = getAttribute("serviceInterface").ifEmpty { getAttribute("serviceImplementation") }

  private fun Element.children(): List<Element> {
    val list = ArrayList<Element>()
    val nodes = childNodes
    for (i in 0 until nodes.length) (nodes.item(i) as? Element)?.let { list.add(it) }
    return list
  }

  val application: StandInApplication by lazy { StandInApplication() }

  val projects: MutableList<StandInProject> = CopyOnWriteArrayList()

  fun openProject(path: String): StandInProject = StandInProject(java.nio.file.Path.of(path).toAbsolutePath().toString()).also { projects.add(it) }

  /** The host's own actions (not the plug-in's), by id. */
  private val hostActions: Map<String, () -> AnAction> = mapOf("About" to { com.intellij.ide.actions.AboutAction() })

  fun action(id: String): AnAction? = plugin.actions[id]?.let { cls ->
    plugin.actionInstances.getOrPut(id) { instantiate(Class.forName(cls), emptyList()) as AnAction }
  } ?: hostActions[id]?.let { plugin.actionInstances.getOrPut(id, it) }

  fun actionId(action: AnAction): String? = plugin.actionInstances.entries.firstOrNull { it.value === action }?.key

  /** Instances of an extension point's implementations, created once. */
  fun extensions(name: String): List<Any> = plugin.extensionInstances.getOrPut(name) {
    plugin.extensions[name].orEmpty().mapNotNull { e ->
      val cls = e.getAttribute("implementation").ifEmpty { e.getAttribute("instance") }.ifEmpty { e.getAttribute("implementationClass") }
      if (cls.isEmpty()) null else instantiate(Class.forName(cls), emptyList())
    }
  } + registeredExtensions[name].orEmpty()

  /** Extensions registered at run time (ExtensionPoint.registerExtension), until their disposable ends. */
  private val registeredExtensions = ConcurrentHashMap<String, CopyOnWriteArrayList<Any>>()

  fun registerExtension(name: String, extension: Any, parentDisposable: com.intellij.openapi.Disposable) {
    registeredExtensions.getOrPut(name) { CopyOnWriteArrayList() }.add(extension)
    com.intellij.openapi.util.Disposer.register(parentDisposable) { registeredExtensions[name]?.remove(extension) }
  }

  /** Creates [cls] with the first constructor whose parameters [context] can fill; a Kotlin object gives its instance. */
  fun instantiate(cls: Class<*>, context: List<Any>): Any {
    cls.declaredFields.firstOrNull { it.name == "INSTANCE" && it.type == cls }?.let { return it.get(null) }
    val ctors = cls.declaredConstructors.sortedByDescending { it.parameterCount }
    for (ctor in ctors) {
      val args = ctor.parameterTypes.map { type -> context.firstOrNull { type.isInstance(it) } ?: return@map null }
      if (args.all { it != null }) {
        ctor.isAccessible = true
        return try {
          ctor.newInstance(*args.toTypedArray())
        }
        catch (e: java.lang.reflect.InvocationTargetException) {
          throw e.targetException
        }
      }
    }
    error("Cannot create ${cls.name}: no constructor fits")
  }

  fun <T> scopeOf(context: List<Any>): CoroutineScope? = context.filterIsInstance<CoroutineScope>().firstOrNull()

  fun appContext(): List<Any> = listOf<Any>(application, application.coroutineScope)

  @Suppress("unused")
  fun projectFor(app: Application): Project? = projects.firstOrNull()
}
