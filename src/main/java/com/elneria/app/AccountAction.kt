/*
 * Signs out remotely and locally, then always resets the account display and notifies the web
 * page.
 */
package com.elneria.app

import com.elneria.app.data.GoogleAuth

internal suspend fun RedesignActivity.runAccountAction() {
    // Returns at once if another auth action is running.
    if (!authBusy.compareAndSet(false, true)) return
    try {
        api.logout()
        GoogleAuth.clear(this)
    } finally {
        account = null
        showAccount()
        js("window.MinutoAuthGate?.signedOut('Tu sesion esta cerrada. Inicia sesion para continuar.')")
        authBusy.set(false)
    }
}
