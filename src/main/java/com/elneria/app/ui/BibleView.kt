/*
 * Enumerates three display modes: reader, results and favorites.
 */
package com.elneria.app.ui

internal enum class BibleView { READER, RESULTS, FAVORITES }
