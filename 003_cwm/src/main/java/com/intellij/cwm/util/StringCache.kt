/*
 * Declares a class whose private constructor blocks construction from outside it.
 */
package com.intellij.cwm.util

class StringCache private constructor()
