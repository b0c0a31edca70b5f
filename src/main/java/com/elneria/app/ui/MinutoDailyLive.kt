/*
 * Holds one daily verse; reference renders as name, then chapter:verse.
 */
package com.elneria.app.ui

data class MinutoDailyLive(val bookCode: String, val bookName: String, val chapter: Int, val verse: Int, val text: String) {
  val reference get() = "$bookName $chapter:$verse"
}
