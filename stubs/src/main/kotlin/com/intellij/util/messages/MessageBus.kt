// Stand-in of the IDE host's message bus: topics, connections and publishers that call every
// subscriber (and the listeners that plugin.xml declares for the topic), then the parent's.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any> @JvmOverloads constructor(val displayName: String, val listenerClass: Class<L>,
                                               val broadcastDirection: BroadcastDirection = BroadcastDirection.TO_CHILDREN) {
  constructor(listenerClass: Class<L>, broadcastDirection: BroadcastDirection) : this(listenerClass.name, listenerClass, broadcastDirection)
  constructor(listenerClass: Class<L>) : this(listenerClass.name, listenerClass)

  enum class BroadcastDirection { TO_CHILDREN, NONE, TO_PARENT, TO_DIRECT_CHILDREN }

  @Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
  annotation class AppLevel
  @Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
  annotation class ProjectLevel

  override fun toString() = displayName

  companion object {
    @JvmStatic fun <L : Any> create(displayName: String, listenerClass: Class<L>): Topic<L> = Topic(displayName, listenerClass)
  }
}

interface SimpleMessageBusConnection : Disposable {
  fun <L : Any> subscribe(topic: Topic<L>, handler: L)
  fun disconnect() = dispose()
}

interface MessageBusConnection : SimpleMessageBusConnection

class MessageBus(private val parent: MessageBus?,
                 private val declared: () -> List<Pair<String, String>>,
                 private val create: (Class<*>) -> Any) {
  private val subscribers = ConcurrentHashMap<Topic<*>, CopyOnWriteArrayList<Any>>()
  private val declaredInstances = ConcurrentHashMap<String, Any>()
  private val children = CopyOnWriteArrayList<MessageBus>()

  init {
    parent?.children?.add(this)
  }

  fun connect(): MessageBusConnection = Connection()

  fun connect(parentDisposable: Disposable): MessageBusConnection = Connection().also { Disposer.register(parentDisposable, it) }

  fun connect(scope: CoroutineScope): MessageBusConnection = Connection().also { c ->
    scope.coroutineContext[Job]?.invokeOnCompletion { c.dispose() }
  }

  fun <L : Any> syncPublisher(topic: Topic<L>): L {
    val handler = InvocationHandler { _, method, args ->
      if (method.declaringClass == Any::class.java) return@InvocationHandler null
      for (l in listenersOf(topic)) {
        try {
          method.invoke(l, *(args ?: emptyArray()))
        }
        catch (e: InvocationTargetException) {
          throw e.targetException
        }
      }
      null
    }
    return topic.listenerClass.cast(Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass), handler))
  }

  /**
   * Every direction but NONE reaches child buses here, TO_PARENT and TO_DIRECT_CHILDREN included.
   * The IDE's bus sends TO_PARENT topics up to the parent bus and TO_DIRECT_CHILDREN ones only one
   * level down.
   */
  private fun listenersOf(topic: Topic<*>): List<Any> {
    val own = declared().filter { it.first == topic.listenerClass.name }
      .map { (_, cls) -> declaredInstances.getOrPut(cls) { create(Class.forName(cls)) } }
    // An application topic also reaches the projects' subscribers.
    val down = if (topic.broadcastDirection == Topic.BroadcastDirection.NONE) emptyList() else children.flatMap { it.listenersOf(topic) }
    return own + subscribers[topic].orEmpty() + down
  }

  private inner class Connection : MessageBusConnection {
    private val mine = ArrayList<Pair<Topic<*>, Any>>()
    override fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
      synchronized(mine) { mine.add(topic to handler) }
      subscribers.getOrPut(topic) { CopyOnWriteArrayList() }.add(handler)
    }

    override fun dispose() {
      synchronized(mine) {
        mine.forEach { (t, h) -> subscribers[t]?.remove(h) }
        mine.clear()
      }
    }
  }
}
