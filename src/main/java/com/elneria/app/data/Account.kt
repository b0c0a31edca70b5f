/*
 * Holds an account's id, email and name as three immutable strings.
 */
package com.elneria.app.data

data class Account(
    val id: String,
    val email: String,
    val name: String,
)
