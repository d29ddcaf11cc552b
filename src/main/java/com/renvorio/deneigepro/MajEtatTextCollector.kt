/*
 * Ignores each emitted text, null included, and calls majEtat on the activity.
 */
package com.renvorio.deneigepro

import kotlinx.coroutines.flow.FlowCollector

internal class MajEtatTextCollector(private val activity: TourneeActivity) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        activity.majEtat()
    }
}
