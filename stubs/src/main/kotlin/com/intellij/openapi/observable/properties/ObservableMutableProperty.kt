// Stand-in of the IDE host's observable property that can be set.
package com.intellij.openapi.observable.properties

interface ObservableMutableProperty<T> : ObservableProperty<T> {
  fun set(value: T)
}
