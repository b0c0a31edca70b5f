/*
 * Names four access-check stages; internal, so the package's files share them.
 */
package com.elneria.app

internal enum class AccessStage {
    VERIFYING,
    NEEDS_LOGIN,
    CANNOT_VERIFY,
    AUTHENTICATED
}
