/*
 * Click handler that passes its context and verse to share when invoked.
 */
package com.elneria.app.ui

import android.content.Context

internal class ShareVerseAction(
    private val verse: BibleVerse,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        share(context, verse)
    }
}
