package com.jetbrains.codeWithMe.lobby

/** A lobby user as a guest's wire tells it: the account's subject and its display name. */
class UserInfo(private val subject: String, val name: String) {
  fun getSubject(): String = subject
}
