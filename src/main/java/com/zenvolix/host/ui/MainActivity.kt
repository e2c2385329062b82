package com.zenvolix.host.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import com.zenvolix.host.data.PermissionMonitor
import com.zenvolix.host.ui.theme.ZenvolixTheme

class MainActivity : ComponentActivity() {

    private val mainViewModel: MainViewModel by viewModels()
    /**
     * Kept in Compose state so a URI set from onNewIntent recomposes StudioAppRoot, which clears
     * it once consumed.
     */
    private val pendingOpenUri = mutableStateOf<Uri?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Read before setContent so the first composition already sees the launch URI.
        handleIncomingIntent(intent)

        setContent {
            val themeMode by mainViewModel.themeMode.collectAsState()
            val accentPreset by mainViewModel.accentPreset.collectAsState()
            ZenvolixTheme(
                themeMode = themeMode,
                accentPreset = accentPreset,
            ) {
                StudioAppRoot(
                    viewModel = mainViewModel,
                    openTargetUri = pendingOpenUri.value,
                    onOpenTargetConsumed = { pendingOpenUri.value = null },
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Clear any pending return type since the user has returned to the app
        PermissionMonitor.setPendingReturnType(null)
        // Refreshed on every resume because permissions, storage and sign-in may have changed
        // while the app was away.
        mainViewModel.cancelPermissionReturnWatch()
        mainViewModel.refreshFirebaseAndAuth()
        mainViewModel.refreshPermissions()
        mainViewModel.refreshStorage()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes later getIntent calls return this newest intent instead of the launch one.
        setIntent(intent)
        handleIncomingIntent(intent)
    }

    private fun handleIncomingIntent(intent: Intent?) {
        // Other intents and ACTION_VIEW without data leave any pending URI as is.
        if (intent?.action != Intent.ACTION_VIEW) return
        val uri = intent.data ?: return
        pendingOpenUri.value = uri
    }
}
