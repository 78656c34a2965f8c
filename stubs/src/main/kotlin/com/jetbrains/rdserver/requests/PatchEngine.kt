// Stand-in of the IDE host's wait for the backend to apply the frontend's pending document
// changes; the stand-in host has none pending.
@file:JvmName("PatchEngine")
package com.jetbrains.rdserver.requests

suspend fun awaitPatchEngine() {}
