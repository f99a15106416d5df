package dev.rallavia.ui

import dev.rallavia.arrangement.ArrangementPlanEntry

/** The arrangement as a view model drives it: the plan it sets plays in the app's arrangement runtime. */
class ArrangementUiController(private val viewModel: RallaViaViewModel) {
    val state get() = viewModel.app.arrangement.state

    fun setPlan(plan: List<ArrangementPlanEntry>) = viewModel.app.arrangement.setPlan(plan)
}
