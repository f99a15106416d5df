/*
 * Keeps one ArrangementUiController per view model instance, matched by identity, created on first
 * request under a lock.
 */
package dev.rallavia.ui

import java.util.IdentityHashMap

object ArrangementUiRegistry {
    private val controllers = IdentityHashMap<RallaViaViewModel, ArrangementUiController>()

    @Synchronized
    fun controller(viewModel: RallaViaViewModel): ArrangementUiController =
        controllers.getOrPut(viewModel) { ArrangementUiController(viewModel) }
}
