/*
 * Installs a guide pack zip, then prepares the cue analyzer from the updated sample list before
 * returning the install result.
 */
package dev.rallavia.ui

import android.net.Uri

import dev.rallavia.guide.GuideCueAnalyzer
import dev.rallavia.guide.GuidePackManager

suspend fun RallaViaViewModel.installGuidePackAndPrepare(uri: Uri): GuidePackManager.InstallResult {
        val result = app.guidePacks.installZip(uri)
        GuideCueAnalyzer.prepare(app.guidePacks.listSamples())
        return result
    }
