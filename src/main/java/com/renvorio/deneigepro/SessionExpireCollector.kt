/*
 * On every emission, sends the activity back to login with a session-expired message.
 */
package com.renvorio.deneigepro

import kotlinx.coroutines.flow.FlowCollector

internal class SessionExpireCollector(private val activity: TourneeActivity) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        activity.retourConnexion("Votre session a expiré. Veuillez vous reconnecter.")
    }
}
