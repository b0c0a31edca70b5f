/*
 * Lists the scheduling options, each carrying the Spanish label shown for it.
 */
package com.elneria.app.ui

internal enum class ScheduleMode(val title: String) { ONE("Un día"), WORKWEEK("Lun. a vie."), WEEK("Toda la semana"), MONTH("Todo el mes"), WEEKDAYS("Días específicos"), INTERVAL("Personalizada"), CONTINUOUS("Continua") }
