// Stand-in of the IDE host's UI-test driver reference to an object kept on the IDE's side.
package com.intellij.driver.model.transport

class Ref(private val id: String, private val className: String, private val identityHashCode: Int, private val asString: String) {
  fun id(): String = id
  fun className(): String = className
  fun identityHashCode(): Int = identityHashCode
  fun asString(): String = asString
}
