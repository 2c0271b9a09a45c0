/*
 * Enables edge-to-edge drawing, then sets the activity's Compose content to AstraSuwaydaRoot
 * wrapped in AstraSuwaydaTheme.
 */
package tech.callania.astrasuwayda

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import tech.callania.astrasuwayda.ui.AstraSuwaydaRoot
import tech.callania.astrasuwayda.ui.theme.AstraSuwaydaTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent, so the window already draws behind the system bars when the
        // first composition lays out.
        enableEdgeToEdge()
        setContent {
            AstraSuwaydaTheme {
                AstraSuwaydaRoot()
            }
        }
    }
}
