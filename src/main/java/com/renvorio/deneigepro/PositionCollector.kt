/*
 * Forwards each non-null position send to surEnvoiService on the activity; null emissions are
 * dropped.
 */
package com.renvorio.deneigepro

import kotlinx.coroutines.flow.FlowCollector

internal class PositionCollector(private val activity: TourneeActivity) : FlowCollector<PositionBus.EnvoiPosition?> {
    override suspend fun emit(value: PositionBus.EnvoiPosition?) {
        if (value != null) activity.surEnvoiService(value)
    }
}
