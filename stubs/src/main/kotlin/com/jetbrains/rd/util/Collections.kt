// Stand-in of the host's rd collection helpers.
package com.jetbrains.rd.util

import com.jetbrains.rd.util.lifetime.Lifetime

/** Adds [value] for the lifetime: it is removed when the lifetime ends. */
fun <T> MutableCollection<T>.addUnique(lifetime: Lifetime, value: T) {
  require(!contains(value)) { "Value already exists: $value" }
  add(value)
  lifetime.onTermination { remove(value) }
}

fun <K, V> MutableMap<K, V>.addUnique(lifetime: Lifetime, key: K, value: V) {
  require(!containsKey(key)) { "Key already exists: $key" }
  put(key, value)
  lifetime.onTermination { remove(key) }
}
