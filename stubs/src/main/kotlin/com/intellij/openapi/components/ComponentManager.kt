// Stand-in of the IDE host's component manager and service lookup.
package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.messages.MessageBus

interface ComponentManager {
  fun <T : Any> getService(serviceClass: Class<T>): T
  fun <T : Any> getServiceIfCreated(serviceClass: Class<T>): T?
  val messageBus: MessageBus
  val isDisposed: Boolean
}

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)

/**
 * Turns any IllegalStateException from getService into null; the host's getService itself gives
 * null for an unregistered service.
 */
inline fun <reified T : Any> ComponentManager.serviceOrNull(): T? =
  try { getService(T::class.java) } catch (e: IllegalStateException) { null }

inline fun <reified T : Any> ComponentManager.serviceIfCreated(): T? = getServiceIfCreated(T::class.java)

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)

inline fun <reified T : Any> serviceOrNull(): T? = ApplicationManager.getApplication().serviceOrNull()

fun serviceNotFoundError(componentManager: ComponentManager, key: Class<*>): Nothing =
  throw IllegalStateException("Cannot find service ${key.name} in $componentManager")

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Service(vararg val value: Level = []) {
  enum class Level { APP, PROJECT }
}
