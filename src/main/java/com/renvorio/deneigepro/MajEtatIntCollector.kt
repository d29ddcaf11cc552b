/*
 * Ignores each emitted Int and just calls majEtat on the activity.
 */
package com.renvorio.deneigepro

import kotlinx.coroutines.flow.FlowCollector

internal class MajEtatIntCollector(private val activity: TourneeActivity) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        activity.majEtat()
    }
}
