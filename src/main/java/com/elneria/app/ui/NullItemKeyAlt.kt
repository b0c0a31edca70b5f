/*
 * A separate object with the same constant-null function: every input yields null.
 */
package com.elneria.app.ui

object NullItemKeyAlt : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
