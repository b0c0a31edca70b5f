/*
 * A reusable function that ignores its argument and always returns null.
 */
package com.elneria.app.ui

object NativeBibleNoKey : (Any?) -> Nothing? {
  override fun invoke(value: Any?): Nothing? = null
}
