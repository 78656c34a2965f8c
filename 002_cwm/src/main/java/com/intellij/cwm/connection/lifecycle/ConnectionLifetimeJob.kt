/*
 * Wraps a SplitConnection together with the LifetimeDefinition it should connect under, so one
 * suspending call starts the connection and returns its result.
 */
package com.intellij.cwm.connection.lifecycle

import com.intellij.platform.split.connection.impl.client.core.ConnectionResult
import com.intellij.platform.split.connection.impl.client.core.SplitConnection
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

class ConnectionLifetimeJob(
    private val connection: SplitConnection,
    private val definition: LifetimeDefinition
) {
    // Establishes the connection bound to the given lifetime definition.
    suspend fun execute(): ConnectionResult {
        // Every call passes the same constructor-supplied definition, and nothing in this class
        // terminates it.
        return connection.connect(definition)
    }
}
