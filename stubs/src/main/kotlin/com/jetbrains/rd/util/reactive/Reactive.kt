// Stand-in of the host's rd reactive values: signals, properties, maps and lists that tell their
// subscribers of every change for as long as the subscriber's lifetime lives.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.lifetime.isAlive
import java.util.concurrent.CopyOnWriteArrayList

interface ISource<out T> {
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

interface ISignal<T> : ISource<T> {
  fun fire(value: T)
}

/** Subscribers, each removed when its lifetime ends. */
class Listeners<T> {
  private val list = CopyOnWriteArrayList<(T) -> Unit>()
  fun add(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    list.add(handler)
    lifetime.onTermination { list.remove(handler) }
  }
  /**
   * A handler that throws ends this loop, so the later subscribers are not told, and the exception
   * reaches whoever called fire. rd's Signal instead catches and logs each handler's exception and
   * goes on to the next subscriber.
   */
  fun fire(value: T) = list.forEach { it(value) }
}

open class Signal<T> : ISignal<T> {
  private val listeners = Listeners<T>()
  override fun fire(value: T) = listeners.fire(value)
  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) = listeners.add(lifetime, handler)
}

interface IPropertyView<out T> : ISource<T> {
  val value: T
  val change: ISource<T>

  /** Gives each value a lifetime that ends when the next value comes. */
  fun view(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) {
    val lifetimes = SequentialLifetimes(lifetime)
    advise(lifetime) { v -> handler(lifetimes.next(), v) }
  }
}

interface IProperty<T> : IPropertyView<T> {
  override var value: T
  fun set(newValue: T) { value = newValue }
}

open class Property<T>(initial: T) : IProperty<T> {
  private val changes = Signal<T>()
  override val change: ISource<T> get() = changes
  @Volatile private var current: T = initial
  override var value: T
    get() = current
    set(newValue) {
      if (current == newValue) return
      current = newValue
      changes.fire(newValue)
    }

  /** Tells the current value at once, then every change. */
  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    changes.advise(lifetime, handler)
    handler(current)
  }

  override fun toString() = "Property($current)"
}

/** A property that may have no value yet; subscribers hear of it once it has one. */
open class OptProperty<T : Any>() : IProperty<T> {
  constructor(initial: T) : this() { set(initial) }
  private val changes = Signal<T>()
  override val change: ISource<T> get() = changes
  @Volatile var valueOrNull: T? = null
    private set
  val hasValue: Boolean get() = valueOrNull != null
  override var value: T
    get() = valueOrNull ?: throw IllegalStateException("OptProperty has no value")
    set(newValue) {
      if (valueOrNull == newValue) return
      valueOrNull = newValue
      changes.fire(newValue)
    }
  val valueOrThrow: T get() = value
  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    changes.advise(lifetime, handler)
    valueOrNull?.let(handler)
  }
}

fun <T> IPropertyView<T>.view(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) = view(lifetime, handler)

fun <T : Any> IPropertyView<T?>.viewNotNull(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) =
  view(lifetime) { lt, v -> if (v != null) handler(lt, v) }

fun IPropertyView<Boolean>.whenTrue(lifetime: Lifetime, handler: (Lifetime) -> Unit) =
  view(lifetime) { lt, v -> if (v) handler(lt) }

fun IPropertyView<Boolean>.whenFalse(lifetime: Lifetime, handler: (Lifetime) -> Unit) =
  view(lifetime) { lt, v -> if (!v) handler(lt) }

/** Tells each value with the one before it (Maybe.None the first time). */
fun <T> IPropertyView<T>.adviseWithPrev(lifetime: Lifetime, handler: (prev: com.jetbrains.rd.util.Maybe<T>, cur: T) -> Unit) {
  var prev: com.jetbrains.rd.util.Maybe<T> = com.jetbrains.rd.util.Maybe.None
  advise(lifetime) { cur -> val p = prev; prev = com.jetbrains.rd.util.Maybe.Just(cur); handler(p, cur) }
}

fun <T> ISource<T>.adviseOnce(lifetime: Lifetime, handler: (T) -> Unit) {
  val nested = lifetime.createNested()
  advise(nested) { v -> if (nested.isAlive) { nested.terminate(); handler(v) } }
}

/** Sets the value for the lifetime and puts back the default (null) when it ends. */
fun <T> IProperty<T?>.setValue(lifetime: Lifetime, newValue: T) {
  if (!lifetime.isAlive) return
  value = newValue
  lifetime.onTermination { if (value == newValue) value = null }
}

fun <T> IPropertyView<T>.flowInto(lifetime: Lifetime, target: IProperty<T>) = advise(lifetime) { target.value = it }

fun <T, R> IPropertyView<T>.flowInto(lifetime: Lifetime, target: IProperty<R>, converter: (T) -> R) =
  advise(lifetime) { target.value = converter(it) }

enum class AddRemove { Add, Remove }

interface IViewableMap<K : Any, V : Any> : Map<K, V>, ISource<IViewableMap.Event<K, V>> {
  sealed class Event<K, V>(val key: K) {
    class Add<K, V>(key: K, val newValue: V) : Event<K, V>(key)
    class Update<K, V>(key: K, val oldValue: V, val newValue: V) : Event<K, V>(key)
    class Remove<K, V>(key: K, val oldValue: V) : Event<K, V>(key)
    val newValueOpt: V? get() = when (this) { is Add -> newValue; is Update -> newValue; is Remove -> null }
  }

  override fun advise(lifetime: Lifetime, handler: (Event<K, V>) -> Unit)

  /** The changes only (advise also tells the present entries). */
  val change: ISource<Event<K, V>>

  fun view(lifetime: Lifetime, handler: (Lifetime, Map.Entry<K, V>) -> Unit) {
    val lifetimes = HashMap<K, LifetimeDefinition>()
    advise(lifetime) { e ->
      lifetimes.remove(e.key)?.terminate()
      val v = e.newValueOpt ?: return@advise
      val lt = lifetime.createNested()
      lifetimes[e.key] = lt
      handler(lt, java.util.AbstractMap.SimpleImmutableEntry(e.key, v))
    }
  }

  fun view(lifetime: Lifetime, handler: (Lifetime, K, V) -> Unit) = view(lifetime) { lt, e: Map.Entry<K, V> -> handler(lt, e.key, e.value) }

  fun adviseAddRemove(lifetime: Lifetime, handler: (AddRemove, K, V) -> Unit) = advise(lifetime) { e ->
    when (e) {
      is Event.Add -> handler(AddRemove.Add, e.key, e.newValue)
      is Event.Update -> { handler(AddRemove.Remove, e.key, e.oldValue); handler(AddRemove.Add, e.key, e.newValue) }
      is Event.Remove -> handler(AddRemove.Remove, e.key, e.oldValue)
    }
  }
}

interface IMutableViewableMap<K : Any, V : Any> : IViewableMap<K, V>, MutableMap<K, V>

open class ViewableMap<K : Any, V : Any> : IMutableViewableMap<K, V>, AbstractMutableMap<K, V>() {
  private val map = LinkedHashMap<K, V>()
  private val listeners = Listeners<IViewableMap.Event<K, V>>()
  override val change: ISource<IViewableMap.Event<K, V>> = object : ISource<IViewableMap.Event<K, V>> {
    override fun advise(lifetime: Lifetime, handler: (IViewableMap.Event<K, V>) -> Unit) = listeners.add(lifetime, handler)
  }

  override val entries: MutableSet<MutableMap.MutableEntry<K, V>>
    get() = java.util.Collections.unmodifiableSet(LinkedHashMap(map).entries)

  override fun put(key: K, value: V): V? {
    val old = synchronized(map) { map.put(key, value) }
    if (old == value) return old
    listeners.fire(if (old == null) IViewableMap.Event.Add(key, value) else IViewableMap.Event.Update(key, old, value))
    return old
  }

  override fun remove(key: K): V? {
    val old = synchronized(map) { map.remove(key) } ?: return null
    listeners.fire(IViewableMap.Event.Remove(key, old))
    return old
  }

  override fun clear() = keys.toList().forEach { remove(it) }
  override fun get(key: K): V? = synchronized(map) { map[key] }
  override fun containsKey(key: K): Boolean = synchronized(map) { map.containsKey(key) }
  override val size: Int get() = map.size

  /** Tells every present entry as added, then each change. */
  override fun advise(lifetime: Lifetime, handler: (IViewableMap.Event<K, V>) -> Unit) {
    if (!lifetime.isAlive) return
    listeners.add(lifetime, handler)
    synchronized(map) { map.toList() }.forEach { (k, v) -> handler(IViewableMap.Event.Add(k, v)) }
  }
}

fun <K : Any, V : Any, R : Any> IViewableMap<K, V>.flowInto(lifetime: Lifetime, target: MutableMap<K, R>, converter: (V) -> R) =
  adviseAddRemove(lifetime) { kind, k, v ->
    if (kind == AddRemove.Add) target[k] = converter(v) else target.remove(k)
  }

interface IViewableList<V : Any> : List<V>, ISource<IViewableList.Event<V>> {
  sealed class Event<V>(val index: Int) {
    class Add<V>(index: Int, val newValue: V) : Event<V>(index)
    class Update<V>(index: Int, val oldValue: V, val newValue: V) : Event<V>(index)
    class Remove<V>(index: Int, val oldValue: V) : Event<V>(index)
    val newValueOpt: V? get() = when (this) { is Add -> newValue; is Update -> newValue; is Remove -> null }
  }

  override fun advise(lifetime: Lifetime, handler: (Event<V>) -> Unit)

  fun adviseAddRemove(lifetime: Lifetime, handler: (AddRemove, Int, V) -> Unit) = advise(lifetime) { e ->
    when (e) {
      is Event.Add -> handler(AddRemove.Add, e.index, e.newValue)
      is Event.Update -> { handler(AddRemove.Remove, e.index, e.oldValue); handler(AddRemove.Add, e.index, e.newValue) }
      is Event.Remove -> handler(AddRemove.Remove, e.index, e.oldValue)
    }
  }

  /** Gives each element a lifetime that ends when it leaves the list. */
  fun view(lifetime: Lifetime, handler: (Lifetime, Int, V) -> Unit) {
    val lifetimes = ArrayList<LifetimeDefinition>()
    adviseAddRemove(lifetime) { kind, index, v ->
      if (kind == AddRemove.Add) {
        val lt = lifetime.createNested()
        lifetimes.add(index, lt)
        handler(lt, index, v)
      } else {
        lifetimes.removeAt(index).terminate()
      }
    }
  }

  fun view(lifetime: Lifetime, handler: (Lifetime, Pair<Int, V>) -> Unit) = view(lifetime) { lt, i, v: V -> handler(lt, i to v) }
}

interface IMutableViewableList<V : Any> : IViewableList<V>, MutableList<V>

open class ViewableList<V : Any> : IMutableViewableList<V>, AbstractMutableList<V>() {
  private val list = ArrayList<V>()
  private val listeners = Listeners<IViewableList.Event<V>>()

  override val size: Int get() = list.size
  override fun get(index: Int): V = list[index]

  override fun add(index: Int, element: V) {
    synchronized(list) { list.add(index, element) }
    listeners.fire(IViewableList.Event.Add(index, element))
  }

  override fun removeAt(index: Int): V {
    val old = synchronized(list) { list.removeAt(index) }
    listeners.fire(IViewableList.Event.Remove(index, old))
    return old
  }

  override fun set(index: Int, element: V): V {
    val old = synchronized(list) { list.set(index, element) }
    if (old != element) listeners.fire(IViewableList.Event.Update(index, old, element))
    return old
  }

  override fun advise(lifetime: Lifetime, handler: (IViewableList.Event<V>) -> Unit) {
    if (!lifetime.isAlive) return
    listeners.add(lifetime, handler)
    synchronized(list) { list.toList() }.forEachIndexed { i, v -> handler(IViewableList.Event.Add(i, v)) }
  }
}

fun <V : Any, R : Any> IViewableList<V>.flowInto(lifetime: Lifetime, target: MutableList<R>, converter: (V) -> R) =
  adviseAddRemove(lifetime) { kind, index, v ->
    if (kind == AddRemove.Add) target.add(index, converter(v)) else target.removeAt(index)
  }
