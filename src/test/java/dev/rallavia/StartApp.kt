package dev.rallavia

import android.graphics.Bitmap
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.rallavia.importer.DocumentQueryHost
import dev.rallavia.importer.PlatformMp3Host
import dev.rallavia.midi.VirtualMidiDevice
import dev.rallavia.stubs.LocalFolderDocumentsProvider
import dev.rallavia.stubs.MetadataStubServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.AudioProfileBuilder

/**
 * The start command (`mvn -B test -Dtest=StartApp`): launches the app from its launcher entry as
 * Android would, lets it settle, writes target/start*.png and prints the texts on screen. Its name
 * keeps it out of the default test run. It only plays the host: an 8-channel USB interface beside
 * the speaker, the MIDI service with its virtual device, a document provider over
 * target/local-folder (the folder a picker would offer) with Android's query path to it, the platform's
 * MP3 decoder and the metadata web services.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = [PlatformMp3Host::class, DocumentQueryHost::class])
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<RallaViaApplication>()
        val usb = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_DEVICE).setProfiles(
            listOf(
                AudioProfileBuilder.newBuilder().setFormat(AudioFormat.ENCODING_PCM_16BIT)
                    .setSamplingRates(intArrayOf(48_000)).setChannelMasks(intArrayOf(AudioFormat.CHANNEL_OUT_7POINT1_SURROUND))
                    .setChannelIndexMasks(intArrayOf(0xFF)).build()
            )
        ).build()
        shadowOf(app.getSystemService(AudioManager::class.java)).addOutputDevice(usb, true)
        VirtualMidiDevice.install()
        PlatformMp3Host.installDecoder()
        // the web services the metadata lookup asks, on this machine
        val metadataServer = MetadataStubServer.start(File("stubs/metadata/catalogue.tsv"))
        app.onIo { settings.setMetadataServiceBaseUrl(metadataServer.baseUrl) }
        Robolectric.buildContentProvider(LocalFolderDocumentsProvider::class.java).create(
            LocalFolderDocumentsProvider.providerInfo("dev.rallavia.stubs.localfolder", File("target/local-folder").apply { mkdirs() })
        )

        val scenario = ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        // Room, DataStore and the settings answer on their own threads
        repeat(20) {
            Thread.sleep(100)
            compose.waitForIdle()
        }
        scenario.onActivity { it.window.decorView.drawToBitmap().writePng(File("target/start.png")) }
        // Dialogs (the first-start quick setup) are windows of their own
        compose.onAllNodes(isDialog()).fetchSemanticsNodes().indices.forEach {
            compose.onAllNodes(isDialog())[it].captureToImage().asAndroidBitmap().writePng(File("target/start-dialog$it.png"))
        }
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEachIndexed { index, root ->
            println("--- window $index")
            root.printTexts()
        }
    }

    private fun SemanticsNode.printTexts() {
        val texts = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        texts.filter { it.isNotBlank() }.forEach { println(it) }
        children.forEach { it.printTexts() }
    }

    private fun Bitmap.writePng(file: File) {
        file.outputStream().use { compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote ${file.absolutePath} ${width}x$height")
    }
}
