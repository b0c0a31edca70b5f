/*
 * Builds a DisposableEffect cleanup that detaches a lifecycle observer when disposed.
 */
package com.elneria.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal fun ObserverDisposable(owner: LifecycleOwner, observer: LifecycleEventObserver): DisposableEffectResult {
    // This only removes the observer, so the caller must have added it already.
    return object : DisposableEffectResult { override fun dispose() { owner.lifecycle.removeObserver(observer) } }
}
