/*
 * Enumerates six page values, in a fixed declaration order.
 */
package com.elneria.app

enum class Page { HOME, BIBLE, PRAY, CALENDAR, REMINDERS, ACCOUNT }
