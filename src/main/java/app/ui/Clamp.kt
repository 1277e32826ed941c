/*
 * Limits v to min..max; coerceIn throws when min is greater than max.
 */
package app.ui

fun clamp(min: Float, max: Float, v: Float) = v.coerceIn(min, max)
