package com.intellij.cwm.plugin.licensing

import com.jetbrains.rd.util.lifetime.Lifetime

import java.net.InetSocketAddress

// Intentionally ignores both the host lifetime and the address.
internal val connectionAddressHandler: suspend (Lifetime, InetSocketAddress) -> Unit = { _, _ -> }
