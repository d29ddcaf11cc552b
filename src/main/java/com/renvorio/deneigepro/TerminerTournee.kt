/*
 * Ends the round through the API, then clears local session state, stops position sharing and
 * redraws the screen.
 */
package com.renvorio.deneigepro

// Termine la tournée puis arrête le partage de position.
internal suspend fun TourneeActivity.terminerEtAppliquer() {
    // A failure at any step skips the remaining steps and goes to gererErreur.
    try {
        val t = api.terminerTournee()
        session.terminerTournee()
        PositionService.arreter(this)
        PositionBus.dernierEnvoi.value = null
        appliquerTournee(t)
        invalidateOptionsMenu()
        afficher()
        signaler("Tournée terminée. Votre position n'est plus partagée.")
    } catch (e: Exception) { gererErreur(e) }
}
