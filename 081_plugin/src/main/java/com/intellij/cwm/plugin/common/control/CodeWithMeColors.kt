package com.intellij.cwm.plugin.common.control

import com.intellij.ui.JBColor
import java.awt.Color

/** The users' colours: each user gets a bucket of the palette, a free one where possible. */
object CodeWithMeColors {
  private val palette = listOf(
    JBColor(0x4A86C8, 0x5C9CE0), JBColor(0xD9534F, 0xE06C69), JBColor(0x5CB85C, 0x6CC56C), JBColor(0xF0AD4E, 0xF2B866),
    JBColor(0x9B59B6, 0xAE73C5), JBColor(0x1ABC9C, 0x3CCBAE), JBColor(0xE67E22, 0xEB9447), JBColor(0x7F8C8D, 0x95A3A4),
  )

  val bucketCount: Int get() = palette.size

  /** The bucket for [userName]: the one its name points to, else the next free one; when all are taken, the first. */
  fun calculateColorBucketForUser(userName: String, occupiedBuckets: List<Int>): Int {
    val preferred = Math.floorMod(userName.hashCode(), palette.size)
    return (0 until palette.size).map { (preferred + it) % palette.size }.firstOrNull { it !in occupiedBuckets } ?: preferred
  }

  fun getColor(bucket: Int): Color = palette[Math.floorMod(bucket, palette.size)]
}
