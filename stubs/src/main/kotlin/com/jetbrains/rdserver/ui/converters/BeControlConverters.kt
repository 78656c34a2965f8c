// Stand-in of the host's conversion of a Swing component to a BeControl: the component is kept in
// the session's ConverterStorage under a data id while the lifetime lasts.
@file:JvmName("BeControlConverters")
package com.jetbrains.rdserver.ui.converters

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.ui.bindable.ConverterStorage
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Component

fun Component.toBeModel(options: TrackOptions, lifetime: Lifetime): BeControl {
  val storage = ConverterStorage.getInstance(options.session)
  val dataId = storage.register(this)
  lifetime.onTermination { storage.unregister(dataId) }
  return BeControl(dataId, javaClass.simpleName)
}
