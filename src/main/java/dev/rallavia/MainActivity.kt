/*
 * Sets up the app's one Compose screen. It turns on edge-to-edge drawing and shows the themed
 * RallaViaApp around the activity's view model. While the view model's quickSetupNeeded flow holds
 * true, it lays the quick setup dialog over the app.
 */
package dev.rallavia

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.rallavia.ui.RallaViaApp
import dev.rallavia.ui.RallaViaViewModel
import dev.rallavia.ui.startup.QuickSetupDialog
import dev.rallavia.ui.theme.RallaViaTheme

class MainActivity : ComponentActivity() {
    // The activity's store, so screens that call viewModel() get this same instance
    private val viewModel: RallaViaViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // RallaViaApp pads the safe drawing insets itself
        enableEdgeToEdge()
        setContent {
            RallaViaTheme {
                RallaViaApp(viewModel)
                // The flag is collected with lifecycle awareness, so it is gathered only while the
                // activity is at least started. Finishing or skipping the dialog goes back to the
                // view model's applyQuickSetup or skipQuickSetup.
                val quickSetupNeeded by viewModel.quickSetupNeeded.collectAsStateWithLifecycle()
                if (quickSetupNeeded) {
                    QuickSetupDialog(onFinish = viewModel::applyQuickSetup, onSkip = viewModel::skipQuickSetup)
                }
            }
        }
    }
}
