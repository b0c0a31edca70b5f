/*
 * Performs the native port action by calling authenticate on the activity.
 */
package com.elneria.app

internal suspend fun RedesignActivity.performNativePort() {
    authenticate()
}
