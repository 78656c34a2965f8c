package com.intellij.cwm.auth

import com.intellij.cwm.plugin.options.EnterpriseAuthTokenResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

// Shares the holder's auth token flow as a StateFlow in the holder's own scope;
// the scope passed to invoke is not used.
internal class AuthTokenStateLambda(private val holder: AuthTokenHolder) {

    suspend operator fun invoke(scope: CoroutineScope): StateFlow<EnterpriseAuthTokenResult?> {
        return holder.authTokenSource.authTokenFlow.stateIn(holder.coroutineScope)

    }
}
