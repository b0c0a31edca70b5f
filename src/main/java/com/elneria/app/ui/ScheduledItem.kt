/*
 * Pairs an id and a title with the instant the item is scheduled for.
 */
package com.elneria.app.ui

import java.time.Instant

internal data class ScheduledItem(val id: String, val scheduledFor: Instant, val title: String)
