/*
 * Click handler that writes its verse's number into the shared focus-verse state when invoked.
 */
package com.elneria.app.ui

import androidx.compose.runtime.MutableIntState

internal class SelectVerseAction(
    private val verse: BibleVerse,
    private val focusVerse: MutableIntState
) : () -> Unit {
    override fun invoke() {
        setVerseNumber(focusVerse, verse.verse)
    }
}
