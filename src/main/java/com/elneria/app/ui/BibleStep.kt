/*
 * Names the three browsing stages in order: books, chapters, then verses.
 */
package com.elneria.app.ui

internal enum class BibleStep { BOOKS, CHAPTERS, VERSES }
