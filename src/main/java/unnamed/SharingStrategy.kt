package unnamed

import kotlinx.coroutines.flow.SharingCommand
import kotlinx.coroutines.flow.StateFlow

interface SharingStrategy {
    /**
     * Turns the given count flow into a flow of sharing commands.
     */
    fun share(shared: StateFlow<Int>): Flow<SharingCommand>
    companion object {
        // eagerly and lazily are single shared instances.
        val eagerly: SharingStrategy = StartedEagerly()
        val lazily: SharingStrategy = StartedLazily()
    }
}
