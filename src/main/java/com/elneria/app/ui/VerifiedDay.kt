/*
 * Holds one calendar date with a session count and a seconds count.
 */
package com.elneria.app.ui

import java.time.LocalDate

internal data class VerifiedDay(val date: LocalDate, val sessions: Int, val seconds: Int)
