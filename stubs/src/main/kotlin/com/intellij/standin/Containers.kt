// Stand-in of the IDE host: the application and project containers. They create services on
// demand (registered in plugin.xml, or light services marked @Service), hold a message bus each
// and a coroutine scope that ends when the container is disposed.
package com.intellij.standin

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.util.messages.MessageBus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import java.awt.EventQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Future
import java.util.concurrent.Executors

abstract class StandInContainer(private val registry: () -> Map<String, String>,
                                listeners: () -> List<Pair<String, String>>,
                                parentBus: MessageBus?) : ComponentManager, Disposable {
  val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private val services = ConcurrentHashMap<Class<*>, Any>()
  override val messageBus: MessageBus = MessageBus(parentBus, listeners) { cls -> Host.instantiate(cls, context()) }
  @Volatile private var disposed = false
  override val isDisposed: Boolean get() = disposed

  abstract fun context(): List<Any>

  @Suppress("UNCHECKED_CAST")
  override fun <T : Any> getService(serviceClass: Class<T>): T {
    services[serviceClass]?.let { return it as T }
    synchronized(this) {
      services[serviceClass]?.let { return it as T }
      val implName = registry()[serviceClass.name]
      val impl = when {
        implName != null -> Class.forName(implName)
        serviceClass.isAnnotationPresent(com.intellij.openapi.components.Service::class.java) -> serviceClass
        else -> throw IllegalStateException("No service ${serviceClass.name} in ${this}")
      }
      val instance = Host.instantiate(impl, context()) as T
      services[serviceClass] = instance
      return instance
    }
  }

  override fun <T : Any> getServiceIfCreated(serviceClass: Class<T>): T? = serviceClass.cast(services[serviceClass])

  override fun dispose() {
    disposed = true
    services.values.filterIsInstance<Disposable>().forEach { Disposer.dispose(it) }
    Disposer.dispose(this)
    coroutineScope.cancel()
  }
}

// The application reads the descriptor of the mode in force (host or guest) at each lookup.
class StandInApplication : StandInContainer({ Host.plugin.appServices }, { Host.plugin.appListeners }, null), Application {
  private val pool = Executors.newCachedThreadPool { r -> Thread(r, "ApplicationPool").apply { isDaemon = true } }
  override fun context(): List<Any> = listOf(this, coroutineScope)
  override fun invokeLater(runnable: Runnable) = EventQueue.invokeLater(runnable)
  // Ignores the modality state, unlike IntelliJ, which delays the runnable until that modality
  // allows it.
  override fun invokeLater(runnable: Runnable, state: ModalityState) = EventQueue.invokeLater(runnable)
  override fun invokeAndWait(runnable: Runnable) =
    if (EventQueue.isDispatchThread()) runnable.run() else EventQueue.invokeAndWait(runnable)
  override fun invokeAndWait(runnable: Runnable, state: ModalityState) = invokeAndWait(runnable)
  override fun isDispatchThread(): Boolean = EventQueue.isDispatchThread()
  override fun executeOnPooledThread(runnable: Runnable): Future<*> = pool.submit(runnable)
  // Takes no read lock, unlike IntelliJ, whose runReadAction holds the read lock while computing.
  override fun <T> runReadAction(computable: () -> T): T = computable()
  // Takes no write lock and makes no EDT check, unlike IntelliJ.
  override fun runWriteAction(runnable: Runnable) = runnable.run()
  override val isUnitTestMode: Boolean get() = false
  override val isHeadlessEnvironment: Boolean get() = java.awt.GraphicsEnvironment.isHeadless()
  override val isInternal: Boolean get() = java.lang.Boolean.getBoolean("idea.is.internal")
  override fun toString() = "Application"
}

class StandInProject(override val basePath: String, descriptor: Host.Descriptor = Host.plugin) :
  StandInContainer({ descriptor.projectServices }, { descriptor.projectListeners }, Host.application.messageBus), Project {
  override val name: String = java.io.File(basePath).name
  override fun context(): List<Any> = listOf(this, coroutineScope, Host.application)
  override val isOpen: Boolean get() = !isDisposed
  override val locationHash: String get() = name + Integer.toHexString(basePath.hashCode())
  override fun toString() = "Project '$name' ($basePath)"
}
