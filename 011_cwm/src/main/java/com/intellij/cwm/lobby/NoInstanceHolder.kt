/*
 * Declares a class whose private constructor blocks instantiation from outside.
 */
package com.intellij.cwm.lobby

class NoInstanceHolder private constructor()
