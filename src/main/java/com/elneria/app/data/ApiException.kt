/*
 * Exception that carries an integer status and a code string, which defaults to empty.
 */
package com.elneria.app.data

class ApiException(message: String, val status: Int, val code: String = "") : Exception(message)
