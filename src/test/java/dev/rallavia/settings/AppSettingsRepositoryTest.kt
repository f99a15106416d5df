/*
 * Round-trips settings through AppSettingsRepository and its DataStore under a plain Application.
 * A fresh store must read back as the default Settings. Eight values are then written through the
 * individual setters, and one read must return a Settings carrying all of them. The experimental
 * native guide flag must also have reached NativeGuideFeatureGate.
 */
package dev.rallavia.settings

import androidx.test.core.app.ApplicationProvider
import dev.rallavia.audio.ClickSubdivision
import dev.rallavia.model.OutputBus
import dev.rallavia.model.StereoRoute
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AppSettingsRepositoryTest {
    @Test
    fun settingsAreWrittenAndReadBackThroughDataStore() = runBlocking {
        val repository = AppSettingsRepository(ApplicationProvider.getApplicationContext())
        // A fresh store must equal the Settings() defaults, so this test relies on no earlier
        // write being left in the store.
        assertEquals(AppSettingsRepository.Settings(), repository.settings.first())
        repository.setPerformanceLock(true)
        repository.setClickSubdivision(ClickSubdivision.TRIPLETS)
        repository.setClickRoute(StereoRoute.LEFT)
        repository.setClickBus(OutputBus.OUT_3_4)
        repository.setCountInBars(2)
        repository.setNativeGuideLanguage("es")
        repository.setNativeGuideExperimental(true)
        repository.setMetadataOnlineLookupEnabled(false)
        // This read comes after all eight setters, so the single Settings it returns must carry
        // every value written above.
        val read = repository.settings.first()
        assertEquals(
            AppSettingsRepository.Settings(
                performanceLock = true, clickSubdivision = ClickSubdivision.TRIPLETS, clickRoute = StereoRoute.LEFT,
                clickBus = OutputBus.OUT_3_4, countInBars = 2, nativeGuideLanguage = "es",
                nativeGuideExperimental = true, metadataOnlineLookupEnabled = false
            ),
            read
        )
        // The experimental guide flag reaches the global gate through the settings flow.
        assertTrue(NativeGuideFeatureGate.enabled)
    }
}
