package com.renvorio.deneigepro

import android.location.Location
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Comptes rendus des envois de position.
 */
object PositionBus {
    data class EnvoiPosition(
        val location: Location,
        val proches: List<Point>,
        val quand: Long,
    )

    /**
     * Holds only the latest report. It is null until the first one is recorded.
     */
    val dernierEnvoi = MutableStateFlow<EnvoiPosition?>(null)
    val erreur = MutableStateFlow<String?>(null)

    /**
     * Émis quand la session a expiré.
     */
    val sessionExpiree = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
}
