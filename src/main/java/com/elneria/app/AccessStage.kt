/*
 * Names four access-check stages; private, so only this file sees them.
 */
package com.elneria.app

private enum class AccessStage {
    VERIFYING,
    NEEDS_LOGIN,
    CANNOT_VERIFY,
    AUTHENTICATED
}
