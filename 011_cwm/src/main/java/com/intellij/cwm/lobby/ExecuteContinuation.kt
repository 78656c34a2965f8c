// ContinuationImpl is internal to the Kotlin standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.intellij.cwm.lobby

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Resuming this continuation stores the incoming result, then re-enters startupActivity.execute
 * with null and itself.
 */
private class ExecuteContinuation(
  private val startupActivity: CodeWithMeStartupActivity,
  completion: Continuation<Any?>?): ContinuationImpl(completion) {
  var savedValue1: Any? = null
  var savedValue2: Any? = null
  var savedValue3: Any? = null
  var savedValue4: Any? = null
  var result: Result<Any?> = Result.success(null)
  var label: Int = 0

  public override fun invokeSuspend(result: Result<Any?>): Any? {
    this.result = result
    // Sets only the sign bit, so the lower bits of label stay as they were.
    label = label or Int.MIN_VALUE
    // Returns whatever execute returns to the caller of invokeSuspend.
    return startupActivity.execute(null, this)
  }
}
