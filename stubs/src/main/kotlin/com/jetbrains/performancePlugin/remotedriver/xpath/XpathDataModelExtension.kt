// Stand-in of the IDE host's UI-test driver hook that adds to each element of the component model.
package com.jetbrains.performancePlugin.remotedriver.xpath

import org.w3c.dom.Document
import org.w3c.dom.Element
import java.awt.Component

interface XpathDataModelExtension {
  val isRemDevExtension: Boolean
  fun postProcessElement(doc: Document, component: Component, element: Element, parentElement: Element)
}
