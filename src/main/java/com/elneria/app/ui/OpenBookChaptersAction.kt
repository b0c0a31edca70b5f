/*
 * Click handler that, when invoked, first sets the sheet's book and then moves the sheet step to
 * CHAPTERS.
 */
package com.elneria.app.ui

import androidx.compose.runtime.MutableState

internal class OpenBookChaptersAction(
    private val book: BibleBook,
    private val sheetBook: MutableState<BibleBook?>,
    private val sheetStep: MutableState<BibleStep?>
) : () -> Unit {
    override fun invoke() {
        setBook(sheetBook, book)
        setStep(sheetStep, BibleStep.CHAPTERS)
    }
}
