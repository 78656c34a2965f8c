/*
 * Serves a UI robot on the host by turning a Swing component tree into a markup string and by
 * forwarding robot input events through the session protocol. The tree is found either by a Lux
 * adapter id or by a BeControl data id, and either lookup logs a warning and returns an empty
 * string when nothing matches. Each XML element gets reference attributes from InvokerService, so
 * the text can be tied back to live components.
 */
package com.intellij.cwm.plugin.driver

import com.intellij.driver.model.RdTarget
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.performancePlugin.jmxDriver.InvokerService
import com.jetbrains.performancePlugin.remotedriver.xpath.XpathDataModelCreator
import com.jetbrains.performancePlugin.remotedriver.xpath.XpathDataModelExtension
import com.jetbrains.rd.ide.model.LxRobotEvent
import com.jetbrains.rd.ide.model.LxRobotEventType
import com.jetbrains.rd.ide.model.luxRobotModel
import com.jetbrains.rd.platform.codeWithMe.lux.toLx
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.ui.bindable.ConverterStorage
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.lux.services.RobotHostService
import java.awt.Component
import java.awt.Point
import java.awt.Window
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jsoup.helper.W3CDom
import org.w3c.dom.Document
import org.w3c.dom.Element

class RobotHostServiceImpl(val session: ClientAppSession) : LifetimedService(), RobotHostService {
  private val logger = Logger.getInstance(RobotHostService::class.java)
  /**
   * A getter, so each access reads the model again from the session's protocol.
   */
  private val luxRobotModel get() = session.protocol.luxRobotModel

  override fun getSubtreeHierarchyLux(id: Int): String {
    // Falls through to the empty result when the adapter or its window is null.
    return LuxHostService.getInstance().getAdapter(id)?.window?.let {
      getSwingHierarchyAsHTML(it)
    } ?: run {
      logger.warn("Lux element with id $id is not found")
      return ""
    }
  }

  override fun getSubtreeHierarchyBeControl(dataId: Int): String {
    return ConverterStorage.getInstance(session).tryGetComponentByDataId(dataId)?.let {
      // Passing false keeps invisible components, and the prefix turns attribute names into forms
      // such as "backend_refId".
      getSwingHierarchyAsHTML(it, false, "backend_")
    } ?: run {
      logger.warn("BeControl element with dataId $dataId is not found")
      return ""
    }
  }

  private fun getSwingHierarchyAsHTML(component: Component, onlyVisible: Boolean = true, prefix: String = ""): String {
    val modelCreator = XpathDataModelCreator(onlyVisible)
    // Attaches reference data to each element the creator post-processes, using this call's
    // prefix.
    modelCreator.elementProcessors.add(object : XpathDataModelExtension {
      override val isRemDevExtension: Boolean = true

      override fun postProcessElement(doc: Document, component: Component, element: Element, parentElement: Element) {
        addReferenceInfoToElement(element, component, prefix)
      }
    })
    // includeRoot is false for a Window and true for any other component.
    val includeRoot = component !is Window
    val doc = modelCreator.create(component, includeRoot)
    return W3CDom().asString(doc)
  }

  private fun addReferenceInfoToElement(element: Element, component: Component, prefix: String = "") {
    val ref = InvokerService.getInstance().putReference(component)
    element.setAttribute(prefix + "hashCode", ref.identityHashCode().toString())
    element.setAttribute(prefix + "asString", ref.asString())
    element.setAttribute(prefix + "refId", ref.id())
    element.setAttribute(prefix + "javaclass", component.javaClass.name)
    // Unlike the attributes above, rdTarget and beControlDataId never take the prefix.
    element.setAttribute("rdTarget", RdTarget.BACKEND.toString())

    // Set only when ConverterStorage knows an id for this component.
    ConverterStorage.getComponentId(component, session)?.let { id ->
      element.setAttribute("beControlDataId", id.toString())
    }
  }

  override fun sendEvent(type: LxRobotEventType, buttons: Int, point: Point?, amount: Int, keyCode: Int) {
    val event = LxRobotEvent(type, buttons, point?.toLx(), amount, keyCode)
    // Returns at once; the send runs later on the EDT under any modality state and stops with the
    // service lifetime.
    serviceLifetime.coroutineScope.launch(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      luxRobotModel.robotEvent.startSuspending(event)
    }
  }
}
