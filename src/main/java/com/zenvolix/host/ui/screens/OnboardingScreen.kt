/*
 * Runs the first-run setup as a Compose screen that steps through the OnboardingPage entries one
 * at a time. A saved page index selects the current page. Each change of page replays a
 * fade-and-spring intro, then shows that page's own controls. Those controls read StateFlows from
 * the main, battery and audio view models and write each change back at once, through small
 * callback classes or direct calls. The last page's button stores completion and then hands
 * control to the caller through onOpenHome.
 */
package com.zenvolix.host.ui.screens

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.Accessibility
import com.composables.icons.lucide.Activity
import com.composables.icons.lucide.ArrowLeft
import com.composables.icons.lucide.ArrowRight
import com.composables.icons.lucide.BatteryCharging
import com.composables.icons.lucide.Bell
import com.composables.icons.lucide.Cast
import com.composables.icons.lucide.Compass
import com.composables.icons.lucide.Eye
import com.composables.icons.lucide.Folder
import com.composables.icons.lucide.LayoutGrid
import com.composables.icons.lucide.Lock
import com.composables.icons.lucide.LogIn
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Palette
import com.composables.icons.lucide.Rocket
import com.composables.icons.lucide.Sparkles
import com.composables.icons.lucide.Terminal
import com.composables.icons.lucide.Trash2
import com.composables.icons.lucide.Upload
import com.composables.icons.lucide.Volume2
import com.composables.icons.lucide.Wifi
import com.zenvolix.host.data.PermissionMonitor
import com.zenvolix.host.data.PermissionType
import com.zenvolix.host.features.audio.AudioViewModel
import com.zenvolix.host.features.battery.BatteryViewModel
import com.zenvolix.host.ui.MainViewModel
import com.zenvolix.host.ui.design.StatusTone
import com.zenvolix.host.ui.design.StudioAmbientBackground
import com.zenvolix.host.ui.design.StudioIconTile
import com.zenvolix.host.ui.design.StudioNestedTile
import com.zenvolix.host.ui.design.StudioStatusPill
import com.zenvolix.host.ui.design.StudioSurfaceCard
import com.zenvolix.host.ui.design.StudioWavyProgressBar
import com.zenvolix.host.ui.design.ZenvolixPrimaryButton
import com.zenvolix.host.ui.design.ZenvolixSecondaryButton
import com.zenvolix.host.ui.theme.LocalStudioTokens
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Ordinals follow declaration order, so reordering entries changes each page's ordinal.
 */
private enum class OnboardingPage {
    /**
     * The screen starts at index 0, so WELCOME must stay first: Back is hidden only at index 0,
     * and the step counter and progress bar count from here.
     */
    WELCOME,
    THEME,
    MODULES,
    NOTIFICATIONS,
    ZENVOLIX,
    FILES,
    SHELL,
    BATTERY,
    AUDIO,
    WIFI_SHARE,
    EXPLORE,
    /**
     * READY must stay last. The forward button finishes only when the current page is READY. On
     * any other final entry, pageIndex++ would step past the end of entries and the
     * pages[pageIndex] lookup would throw. Any entries placed after READY could never be reached.
     */
    READY,
}

/** Fades the intro in to full opacity over 420 ms. */
private class OnboardingIntroAlphaAnimation(
    private val introAlpha: Animatable<Float, AnimationVector1D>,
) {
    /**
     * Suspends until opacity reaches 1f or the calling coroutine is cancelled.
     */
    suspend fun animate() { introAlpha.animateTo(1f, tween(420, easing = FastOutSlowInEasing)) }
}

/** Springs the intro scale up to full size with a slight overshoot. */
private class OnboardingIntroScaleAnimation(
    private val introScale: Animatable<Float, AnimationVector1D>,
) {
    /**
     * A damping ratio below 1 gives the overshoot. Lower stiffness makes the spring settle more
     * slowly.
     */
    suspend fun animate() { introScale.animateTo(1f, spring(dampingRatio = 0.72f, stiffness = 260f)) }
}

/**
 * Onboarding switch callback that forwards the accessibility auto-toggle setting to the view model
 * unchanged.
 */
private class OnboardingAutoToggleAccessibility(private val viewModel: MainViewModel) : (Boolean) -> Unit {
    /**
     * Being a class rather than a lambda, one instance is kept by remember(mainViewModel) below
     * and stays the same object for as long as the view model does.
     */
    override fun invoke(enabled: Boolean) { viewModel.setAutoToggleAccessibility(enabled) }
}

/**
 * Switch callback that forwards the explore default-ADB setting to the view model unchanged.
 */
private class OnboardingExploreDefaultAdb(private val viewModel: MainViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) { viewModel.setExploreDefaultAdb(enabled) }
}

/**
 * Switch callback that forwards the confirm-delete setting to the view model unchanged.
 */
private class OnboardingFilesConfirmDelete(private val viewModel: MainViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) { viewModel.setFilesConfirmDelete(enabled) }
}

/**
 * Switch callback that forwards the show-hidden setting to the view model unchanged.
 */
private class OnboardingFilesShowHidden(private val viewModel: MainViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) { viewModel.setFilesShowHidden(enabled) }
}

/**
 * Switch callback that forwards the allow-uploads setting to the view model unchanged.
 */
private class OnboardingWifiAllowUploads(private val viewModel: MainViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) { viewModel.setWifiAllowUploads(enabled) }
}

/**
 * Switch callback that forwards the require-PIN setting to the view model unchanged.
 */
private class OnboardingWifiRequirePin(private val viewModel: MainViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) { viewModel.setWifiRequirePin(enabled) }
}

/**
 * The first-run walk, WELCOME to READY, one page at a time with Back and Next. Every switch on
 * a page stores at once, so leaving halfway keeps what was set. Finishing marks onboarding done
 * (what lets the next start open Home) and calls [onOpenHome], which a run forced from Settings
 * needs to close it: there the stored flag is already true and wouldn't change.
 */
@Composable
fun OnboardingScreen(
    mainViewModel: MainViewModel,
    batteryViewModel: BatteryViewModel,
    audioViewModel: AudioViewModel,
    onSignIn: () -> Unit,
    onOpenHome: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // entries is in declaration order, so pageIndex 0 is WELCOME and pages.size is the total step
    // count used by the counter and the progress bar.
    val pages = OnboardingPage.entries
    // rememberSaveable keeps only this Int, so the user stays on the same step through
    // configuration changes. A fresh start always begins at WELCOME.
    var pageIndex by rememberSaveable { mutableStateOf(0) }
    // Valid indices run from 0 to pages.size - 1. Back never goes below 0 because it is hidden
    // there. Next never goes past READY because READY finishes instead of incrementing.
    val page = pages[pageIndex]

    // Each page's intro starts faint and small, then fades and springs in together.
    val introAlpha = remember { Animatable(0f) }
    // The spring in OnboardingIntroScaleAnimation goes from this 0.86f up to 1f.
    val introScale = remember { Animatable(0.86f) }
    // Keyed on page, so each step change cancels the running animations and starts new ones. Both
    // values snap back to their start first, so returning with Back replays the intro rather than
    // leaving it at full size.
    LaunchedEffect(page) {
        introAlpha.snapTo(0f)
        introScale.snapTo(0.86f)
        // Scale runs in a child coroutine so it plays at the same time as the fade, which runs in
        // the effect's own coroutine. Cancelling the effect stops both.
        launch { OnboardingIntroScaleAnimation(introScale).animate() }
        OnboardingIntroAlphaAnimation(introAlpha).animate()
    }

    // Onboarding stands in place of the whole shell, so it brings the shell's backdrop along.
    StudioAmbientBackground {
        // The caller's modifier is applied only to this outer column; the padding keeps content
        // clear of the status and navigation bars.
        Column(
            modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 20.dp, vertical = 16.dp),
        ) {
            // The counter is 1-based: pageIndex 0 shows "Step 1 of 12", READY shows "Step 12 of
            // 12".
            Text(
                "Step ${pageIndex + 1} of ${pages.size}",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(6.dp))
            // The 1f forces float division, because Int division would give 0 on every page but
            // the last. For example, THEME at index 1 gives 2 / 12 ≈ 0.17, and READY gives 12 / 12
            // = 1.
            StudioWavyProgressBar(progress = (pageIndex + 1f) / pages.size, steps = pages.size)
            Spacer(Modifier.height(20.dp))

            // weight(1f) gives this column all height left after the header and the button row, so
            // the buttons stay pinned at the bottom. Tall pages scroll inside it instead.
            Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Destructures the Triple from intro() in its order: icon, then title, then
                // subtitle.
                val (icon, title, subtitle) = page.intro()
                Column(
                    Modifier.fillMaxWidth().graphicsLayer {
                        alpha = introAlpha.value
                        scaleX = introScale.value
                        scaleY = introScale.value
                    },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    StudioIconTile(icon, size = 72.dp, iconSize = 34.dp, cornerRadius = 22.dp)
                    Spacer(Modifier.height(14.dp))
                    Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(6.dp))
                    Text(
                        subtitle,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                    )
                }
                // The page's controls sit outside the animated layer, so they appear at once at
                // full opacity and size.
                OnboardingPageContent(page, mainViewModel, batteryViewModel, audioViewModel, onSignIn)
            }

            Spacer(Modifier.height(16.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // On WELCOME there is no Back button, and the primary button's weight(1f) then
                // takes the whole row.
                if (pageIndex > 0) {
                    ZenvolixSecondaryButton(onClick = { pageIndex-- }, modifier = Modifier.weight(1f), height = 48.dp) {
                        Icon(Lucide.ArrowLeft, contentDescription = null, Modifier.size(16.dp))
                        Spacer(Modifier.width(8.dp))
                        Text("Back")
                    }
                }
                ZenvolixPrimaryButton(
                    onClick = {
                        if (page == OnboardingPage.READY) {
                            // Completion is stored before the caller is told to leave. That way
                            // the flag is already written when Home opens, even when the run was
                            // forced from Settings and the flag was already true.
                            mainViewModel.markOnboardingCompleted()
                            onOpenHome()
                        } else {
                            // Changing pageIndex changes page, which restarts the intro
                            // LaunchedEffect above.
                            pageIndex++
                        }
                    },
                    modifier = Modifier.weight(1f),
                ) {
                    Text(
                        when (page) {
                            OnboardingPage.WELCOME -> "Get started"
                            OnboardingPage.READY -> "Open Home"
                            else -> "Next"
                        }
                    )
                    Spacer(Modifier.width(8.dp))
                    Icon(Lucide.ArrowRight, contentDescription = null, Modifier.size(16.dp))
                }
            }
        }
    }
}

/**
 * The when has no else branch, so adding an OnboardingPage entry will not compile until it is
 * given an icon, title and subtitle here.
 */
private fun OnboardingPage.intro(): Triple<ImageVector, String, String> = when (this) {
    OnboardingPage.WELCOME -> Triple(Lucide.Sparkles, "Welcome to Zenvolix Host", "Your phone as a workspace: remote control, files, a shell and more. A few steps set it up.")
    OnboardingPage.THEME -> Triple(Lucide.Palette, "Make it yours", "Pick a theme and an accent colour.")
    OnboardingPage.MODULES -> Triple(Lucide.LayoutGrid, "Choose your modules", "Only the modules you turn on appear in the dock and run services.")
    OnboardingPage.NOTIFICATIONS -> Triple(Lucide.Bell, "Stay informed", "Notifications show running services, battery alerts and remote requests.")
    OnboardingPage.ZENVOLIX -> Triple(Lucide.Cast, "Zenvolix remote", "Sign in so your other devices can find and control this host.")
    OnboardingPage.FILES -> Triple(Lucide.Folder, "Files", "Browse storage, edit text and zip folders.")
    OnboardingPage.SHELL -> Triple(Lucide.Terminal, "Terminal", "A built-in Wireless ADB shell pairs with this phone and grants the studio its privileges.")
    OnboardingPage.BATTERY -> Triple(Lucide.BatteryCharging, "Battery", "Live wattage, charging sessions and health.")
    OnboardingPage.AUDIO -> Triple(Lucide.Volume2, "Audio", "Route input and output between your devices.")
    OnboardingPage.WIFI_SHARE -> Triple(Lucide.Wifi, "Wi-Fi Share", "Open your files to browsers on the same network.")
    OnboardingPage.EXPLORE -> Triple(Lucide.Compass, "Explore", "Apps and their hidden activities, launched your way.")
    OnboardingPage.READY -> Triple(Lucide.Rocket, "You're all set", "Everything here can be changed later in Settings.")
}

@Composable
private fun OnboardingPageContent(
    page: OnboardingPage,
    mainViewModel: MainViewModel,
    batteryViewModel: BatteryViewModel,
    audioViewModel: AudioViewModel,
    onSignIn: () -> Unit,
) {
    // This when is also exhaustive. WELCOME and READY add nothing below the intro, so on those
    // pages only the icon, title and subtitle show.
    when (page) {
        OnboardingPage.WELCOME, OnboardingPage.READY -> Unit
        OnboardingPage.THEME -> StudioSurfaceCard {
            ThemeModePicker(mainViewModel)
            Spacer(Modifier.height(12.dp))
            AccentPresetPicker(mainViewModel)
        }
        OnboardingPage.MODULES -> StudioSurfaceCard {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { ModuleToggleList(mainViewModel) }
        }
        OnboardingPage.NOTIFICATIONS -> NotificationsPage(mainViewModel)
        OnboardingPage.ZENVOLIX -> {
            // The button or the pill is chosen by isSignedIn. When sign-in completes elsewhere and
            // authState emits, this page recomposes and the button turns into the pill.
            val auth by mainViewModel.authState.collectAsState()
            StudioSurfaceCard {
                if (auth.isSignedIn) {
                    StudioStatusPill("Signed in as ${auth.email}", StatusTone.SUCCESS)
                } else {
                    ZenvolixPrimaryButton(onClick = onSignIn, modifier = Modifier.fillMaxWidth()) {
                        Icon(Lucide.LogIn, contentDescription = null, Modifier.size(16.dp))
                        Spacer(Modifier.width(8.dp))
                        Text("Sign in")
                    }
                }
            }
        }
        OnboardingPage.FILES -> {
            // Both switches show the stored values from the view model's flows. A tap writes
            // through the callback, and the switch moves when the flow emits the new value.
            val showHidden by mainViewModel.filesShowHidden.collectAsState()
            val confirmDelete by mainViewModel.filesConfirmDelete.collectAsState()
            OnboardingSwitches {
                SettingsSwitchRow(Lucide.Eye, "Show hidden files", "List names that start with a dot", showHidden,
                    remember(mainViewModel) { OnboardingFilesShowHidden(mainViewModel) })
                SettingsSwitchRow(Lucide.Trash2, "Confirm delete", "Ask before anything is deleted", confirmDelete,
                    remember(mainViewModel) { OnboardingFilesConfirmDelete(mainViewModel) })
            }
        }
        OnboardingPage.SHELL -> {
            val autoToggleA11y by mainViewModel.autoToggleAccessibility.collectAsState()
            OnboardingSwitches {
                SettingsSwitchRow(Lucide.Accessibility, "Auto-toggle accessibility", "Enable during a Zenvolix session, disable when idle",
                    autoToggleA11y, remember(mainViewModel) { OnboardingAutoToggleAccessibility(mainViewModel) })
            }
        }
        OnboardingPage.BATTERY -> {
            val live by batteryViewModel.liveState.collectAsState()
            // The switch shows whether the monitor service is running, not the last tap, so it
            // follows the service state that monitorServiceRunning reports.
            val monitorRunning by batteryViewModel.monitorServiceRunning.collectAsState()
            OnboardingSwitches {
                StudioNestedTile {
                    Text("Now", style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                    // Locale.US keeps the decimal point a dot whatever the device locale is, and
                    // %% prints a literal percent sign. For example, 85, 12.34 and 31.06 format as
                    // "85 % · 12.3 W · 31.1 °C".
                    Text(
                        String.format(Locale.US, "%d %% · %.1f W · %.1f °C", live.batteryPercent, live.wattage, live.temperatureCelsius),
                        style = MaterialTheme.typography.labelLarge,
                        color = LocalStudioTokens.current.brand,
                    )
                }
                // The handler ignores the switch's new value and only flips the service. The row
                // then follows monitorRunning once batteryViewModel reports the change.
                SettingsSwitchRow(Lucide.Activity, "Battery monitor", "Track charging sessions in the background",
                    monitorRunning, { batteryViewModel.toggleMonitorService() }, tint = Color(StudioRoute.BATTERY.tintHex))
            }
        }
        OnboardingPage.AUDIO -> {
            val outputs by audioViewModel.outputDevices.collectAsState()
            val inputs by audioViewModel.inputDevices.collectAsState()
            // Keyed on Unit, the refresh runs each time the AUDIO page enters composition. Leaving
            // the page removes it, so every visit refreshes the device lists once.
            LaunchedEffect(Unit) { audioViewModel.refresh() }
            OnboardingSwitches {
                StudioNestedTile {
                    Text("Found on this phone", style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                    // Shows only the sizes of the two lists; empty lists show "0 out · 0 in".
                    StudioStatusPill("${outputs.size} out · ${inputs.size} in", StatusTone.ACCENT)
                }
            }
        }
        OnboardingPage.WIFI_SHARE -> {
            val allowUploads by mainViewModel.wifiAllowUploads.collectAsState()
            // Like the FILES switches, these show the view model's stored values and write each
            // tap back straight away through the remembered callbacks.
            val requirePin by mainViewModel.wifiRequirePin.collectAsState()
            OnboardingSwitches {
                SettingsSwitchRow(Lucide.Upload, "Allow uploads", "Browsers on your network may add files", allowUploads,
                    remember(mainViewModel) { OnboardingWifiAllowUploads(mainViewModel) })
                SettingsSwitchRow(Lucide.Lock, "Require PIN", "Ask for the PIN before the workspace opens", requirePin,
                    remember(mainViewModel) { OnboardingWifiRequirePin(mainViewModel) })
            }
        }
        OnboardingPage.EXPLORE -> {
            // A single switch; its callback passes the new value to setExploreDefaultAdb.
            val defaultAdb by mainViewModel.exploreDefaultAdb.collectAsState()
            OnboardingSwitches {
                SettingsSwitchRow(Lucide.Compass, "Launch through ADB", "Open activities with the shell by default, exported or not",
                    defaultAdb, remember(mainViewModel) { OnboardingExploreDefaultAdb(mainViewModel) })
            }
        }
    }
}

@Composable
private fun OnboardingSwitches(content: @Composable () -> Unit) {
    // Gives every switch page the same card with 8 dp between rows.
    StudioSurfaceCard { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { content() } }
}

/**
 * Android 13 asks for notifications at run time; before it they are on unless the user turned
 * them off, so the button is there only while they are off.
 */
@Composable
private fun NotificationsPage(mainViewModel: MainViewModel) {
    // The context is needed only for the pre-Android-13 branch, to open the system notification
    // settings.
    val context = LocalContext.current
    // The permissions snapshot drives both the pill and whether the button shows. It changes only
    // when the view model refreshes it.
    val permissions by mainViewModel.permissions.collectAsState()
    // Denied or allowed, the snapshot is re-read so the row shows the real outcome.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        mainViewModel.refreshPermissions()
    }
    StudioSurfaceCard {
        StudioNestedTile {
            Text("Notifications", style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
            StudioStatusPill(
                if (permissions.notificationsEnabled) "Allowed" else "Off",
                if (permissions.notificationsEnabled) StatusTone.SUCCESS else StatusTone.WARNING,
            )
        }
        // Once the refreshed snapshot reports notifications as enabled, the button disappears and
        // only the "Allowed" pill remains.
        if (!permissions.notificationsEnabled) {
            Spacer(Modifier.height(10.dp))
            ZenvolixPrimaryButton(
                onClick = {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // The result callback registered above runs after the dialog closes and
                        // refreshes the permission snapshot.
                        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    } else {
                        // The watch is in place before the settings screen opens, so the app
                        // comes back on its own once they are allowed.
                        mainViewModel.watchPermissionAndReturn(PermissionType.NOTIFICATIONS)
                        // The intent comes from PermissionMonitor, so the settings screen opened
                        // here is the one that monitor builds for notifications.
                        context.startActivity(PermissionMonitor.createNotificationSettingsIntent(context))
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Icon(Lucide.Bell, contentDescription = null, Modifier.size(16.dp))
                Spacer(Modifier.width(8.dp))
                Text("Allow notifications")
            }
        }
    }
}
