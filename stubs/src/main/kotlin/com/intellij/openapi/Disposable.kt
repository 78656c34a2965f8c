// Stand-in of the IDE host's Disposable and Disposer.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
