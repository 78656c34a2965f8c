// Stand-in of the IDE host's UI-test driver model of a Swing tree: an HTML document with one
// <div> per component (its class, text and visibility), which the extensions add to.
package com.jetbrains.performancePlugin.remotedriver.xpath

import org.w3c.dom.Document
import org.w3c.dom.Element
import java.awt.Component
import java.awt.Container
import javax.swing.AbstractButton
import javax.swing.JLabel
import javax.swing.text.JTextComponent
import javax.xml.parsers.DocumentBuilderFactory

/**
 * Builds an html/body DOM with a div per component, depth first, skipping invisible subtrees when
 * onlyVisible holds; each registered extension amends every element after it is appended.
 */
class XpathDataModelCreator(private val onlyVisible: Boolean = true) {
  val elementProcessors: MutableList<XpathDataModelExtension> = ArrayList()

  fun create(rootComponent: Component, includeRoot: Boolean): Document {
    val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
    val html = doc.createElement("html").also { doc.appendChild(it) }
    val body = doc.createElement("body").also { html.appendChild(it) }
    if (includeRoot) add(doc, rootComponent, body)
    else (rootComponent as? Container)?.components?.forEach { add(doc, it, body) }
    return doc
  }

  private fun add(doc: Document, component: Component, parent: Element) {
    if (onlyVisible && !component.isVisible) return
    val element = doc.createElement("div")
    element.setAttribute("class", component.javaClass.simpleName)
    element.setAttribute("visible", component.isVisible.toString())
    when (component) {
      is JLabel -> component.text
      is AbstractButton -> component.text
      is JTextComponent -> component.text
      else -> null
    }?.let { element.setAttribute("visible_text", it) }
    parent.appendChild(element)
    elementProcessors.forEach { it.postProcessElement(doc, component, element, parent) }
    (component as? Container)?.components?.forEach { add(doc, it, element) }
  }
}
