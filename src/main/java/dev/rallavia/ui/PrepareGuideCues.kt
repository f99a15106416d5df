/*
 * Prepares guide cue analysis from guide pack samples, capturing any exception in the Result.
 */
package dev.rallavia.ui

import dev.rallavia.guide.GuideCueAnalyzer

suspend fun RallaViaViewModel.prepareGuideCues(): Result<Int> {
    return runCatching {
        GuideCueAnalyzer.prepare(app.guidePacks.listSamples())
    }
}
