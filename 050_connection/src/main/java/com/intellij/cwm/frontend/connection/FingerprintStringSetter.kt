package com.intellij.cwm.frontend.connection

/** Sets the owner's fingerprint text to the bytes as space-separated decimal values. */
class FingerprintStringSetter(private val owner: FingerprintHolder, private val bytes: ByteArray) {
    fun run() {
        owner.setFingerprintString(bytes.joinToString(" ") { it.toString() })
    }
}
