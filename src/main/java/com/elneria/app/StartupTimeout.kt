package com.elneria.app

import kotlinx.coroutines.delay

// Shows a failure screen if the page of this startup attempt is still not ready after 30 seconds
internal suspend fun RedesignActivity.awaitStartupTimeout(generation: Int) {
    // The generation check drops timeouts from superseded attempts, so a retry is not failed by an
    // older timer.
    delay(30_000)
    if (generation == startupGeneration && !pageReady) {
        showStartupFailure(
            "La apertura está tardando más de lo esperado. " +
                "Comprueba tu conexión y pulsa Reintentar."
        )
    }
}
