/*
 * Adapts a flow collector so that each termination-reasons value reaches the downstream collector
 * wrapped in a TerminationReasonsWrapper.
 */
package com.intellij.cwm.frontend.connection

import com.intellij.cwm.plugin.common.connection.GuestTerminationReasonsData
import kotlinx.coroutines.flow.FlowCollector

/** Wraps each termination-reasons value and passes it downstream. */
class TerminationReasonMapper(private val downstream: FlowCollector<TerminationReasonsWrapper>) : FlowCollector<GuestTerminationReasonsData> {
    /**
     * Suspends until the downstream collector's emit returns, so a slow downstream also holds up
     * the upstream.
     */
    override suspend fun emit(value: GuestTerminationReasonsData) { downstream.emit(TerminationReasonsWrapper(value)) }
}
