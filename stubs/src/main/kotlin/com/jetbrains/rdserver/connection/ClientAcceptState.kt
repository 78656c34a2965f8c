// Stand-in of the host's decision on a guest that asks to join.
package com.jetbrains.rdserver.connection

enum class ClientAcceptState { Accepted, Declined, GuestLimit }
