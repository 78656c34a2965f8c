// Stand-in of the host's rd call: a request answered by the other side's handler.
package com.jetbrains.rd.framework.impl

class RdCall<TReq, TRes>(@Volatile var handler: (TReq) -> TRes) {
  suspend fun startSuspending(request: TReq): TRes = handler(request)
}
