/*
 * Copies click subdivision, click route and count-in bars from the saved settings onto app.audio,
 * one field at a time.
 */
package dev.rallavia.ui

import dev.rallavia.settings.AppSettingsRepository

suspend fun RallaViaViewModel.applySettingsToAudio(preferences: AppSettingsRepository.Settings) {
            app.audio.clickSubdivision = preferences.clickSubdivision
            app.audio.clickRoute = preferences.clickRoute
            app.audio.countInBars = preferences.countInBars
        }
