/*
 * Renders the workspace settings as nine tabbed sections in a LazyColumn. A tab strip sets the
 * selected tab, and the second lazy item shows only that tab's section. Each section reads its
 * values from MainViewModel or BatteryViewModel state flows through collectAsState and writes
 * changes back through setter calls, so what a control shows is whatever the view model reports
 * afterwards. Small function-object classes wrap single setters and are remembered per view model.
 * Shared row composables for switches, links, sliders and text fields give the sections one
 * layout. Session logging is the exception: it keeps a local copy, because it has no flow to read.
 */
package com.zenvolix.host.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.Accessibility
import com.composables.icons.lucide.Activity
import com.composables.icons.lucide.ChevronRight
import com.composables.icons.lucide.Compass
import com.composables.icons.lucide.Eye
import com.composables.icons.lucide.Gauge
import com.composables.icons.lucide.Hash
import com.composables.icons.lucide.Keyboard
import com.composables.icons.lucide.KeyRound
import com.composables.icons.lucide.Layers
import com.composables.icons.lucide.Lock
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Save
import com.composables.icons.lucide.ShieldCheck
import com.composables.icons.lucide.Smartphone
import com.composables.icons.lucide.Sun
import com.composables.icons.lucide.Thermometer
import com.composables.icons.lucide.Timer
import com.composables.icons.lucide.Trash2
import com.composables.icons.lucide.Type
import com.composables.icons.lucide.Upload
import com.composables.icons.lucide.UserRound
import com.composables.icons.lucide.Users
import com.composables.icons.lucide.Volume2
import com.composables.icons.lucide.WandSparkles
import com.composables.icons.lucide.Zap
import com.zenvolix.host.data.AccentPreset
import com.zenvolix.host.data.ThemeMode
import com.zenvolix.host.features.audio.AudioMatrixService
import com.zenvolix.host.features.battery.BatteryViewModel
import com.zenvolix.host.ui.MainViewModel
import com.zenvolix.host.ui.design.StaggeredEntrance
import com.zenvolix.host.ui.design.StatusTone
import com.zenvolix.host.ui.design.StudioHeroCard
import com.zenvolix.host.ui.design.StudioIconButton
import com.zenvolix.host.ui.design.StudioIconTile
import com.zenvolix.host.ui.design.StudioNestedTile
import com.zenvolix.host.ui.design.StudioSectionHeader
import com.zenvolix.host.ui.design.StudioSegmentedControl
import com.zenvolix.host.ui.design.StudioStatusPill
import com.zenvolix.host.ui.design.StudioSurfaceCard
import com.zenvolix.host.ui.design.StudioTextField
import com.zenvolix.host.ui.design.ZenvolixSecondaryButton
import com.zenvolix.host.ui.theme.LocalStudioTokens
import kotlin.math.roundToInt

/**
 * Label holds the display text; entries and ordinals follow declaration order.
 */
enum class SettingsTab(val label: String) {
    /**
     * Declaration order is the pill order in SettingsTabStrip. Adding an entry also needs a branch
     * in the when inside SettingsScreen.
     */
    GENERAL("General"),
    MODULES("Modules"),
    ACCESS("Access"),
    ZENVOLIX("Zenvolix"),
    FILES("Files"),
    BATTERY("Battery"),
    AUDIO("Audio"),
    EXPLORE("Explore"),
    WIFI("Wi-Fi"),
}

/**
 * Function object that forwards each toggle value to the view model's setter.
 */
private class AutoSwitchImeSetter(receiver: MainViewModel) : (Boolean) -> Unit {
    /**
     * The class is not a data class, so equality is identity. Wrapped in remember(viewModel), each
     * row gets the same callback instance on every recomposition until the view model changes.
     */
    val vm: MainViewModel = receiver
    override fun invoke(value: Boolean) { vm.setAutoSwitchIme(value) }
}

/**
 * Function object that forwards each toggle value to the view model's setter.
 */
private class AutoToggleAccessibilitySetter(receiver: MainViewModel) : (Boolean) -> Unit {
    val vm: MainViewModel = receiver
    override fun invoke(value: Boolean) { vm.setAutoToggleAccessibility(value) }
}

/**
 * Passes the mode integer through unchanged; this class does no validation itself.
 */
private class CurrentUnitModeSetter(receiver: BatteryViewModel) : (Int) -> Unit {
    /**
     * In BatterySettings the value comes from StudioSegmentedControl's selected index, so taps
     * send only 0, 1 or 2.
     */
    val vm: BatteryViewModel = receiver

    /**
     * Nothing is held between calls: every tap calls the view model once.
     */
    override fun invoke(mode: Int) {
        vm.setCurrentUnitMode(mode)
    }
}

/**
 * Function object passing each toggle value straight to the battery view model.
 */
private class DualCellModeSetter(receiver: BatteryViewModel) : (Boolean) -> Unit {
    /**
     * Wrapped with remember(batteryViewModel) in BatterySettings, like the MainViewModel setters.
     */
    val vm: BatteryViewModel = receiver

    override fun invoke(value: Boolean) {
        vm.setDualCellMode(value)
    }
}

/**
 * Function object that forwards each toggle value to the view model's setter.
 */
private class ExploreDefaultAdbSetter(receiver: MainViewModel) : (Boolean) -> Unit {
    val vm: MainViewModel = receiver
    override fun invoke(value: Boolean) { vm.setExploreDefaultAdb(value) }
}

/**
 * Function object that forwards each toggle value to the view model's setter.
 */
private class FilesConfirmDeleteSetter(receiver: MainViewModel) : (Boolean) -> Unit {
    val vm: MainViewModel = receiver
    override fun invoke(value: Boolean) { vm.setFilesConfirmDelete(value) }
}

/**
 * Function object that forwards each toggle value to the view model's setter.
 */
private class FilesShowHiddenSetter(receiver: MainViewModel) : (Boolean) -> Unit {
    val vm: MainViewModel = receiver
    override fun invoke(value: Boolean) { vm.setFilesShowHidden(value) }
}

/**
 * Function object that forwards each toggle value to the view model's setter.
 */
private class KeepScreenAwakeSetter(receiver: MainViewModel) : (Boolean) -> Unit {
    val vm: MainViewModel = receiver
    override fun invoke(value: Boolean) { vm.setKeepScreenAwake(value) }
}

/**
 * Forwards the threshold as given; no clamping or range check happens here.
 */
private class ThermalThresholdSetter(receiver: BatteryViewModel) : (Float) -> Unit {
    val vm: BatteryViewModel = receiver

    /**
     * Slider stops make taps and drags deliver whole degrees between 36 and 52, for example 41.0.
     * Any rounding is left to the view model.
     */
    override fun invoke(value: Float) {
        vm.setThermalThreshold(value)
    }
}

/**
 * Function object that forwards each toggle value to the view model's setter.
 */
private class WifiAllowUploadsSetter(receiver: MainViewModel) : (Boolean) -> Unit {
    val vm: MainViewModel = receiver
    override fun invoke(value: Boolean) { vm.setWifiAllowUploads(value) }
}

/**
 * Function object that forwards each toggle value to the view model's setter.
 */
private class WifiRequirePinSetter(receiver: MainViewModel) : (Boolean) -> Unit {
    val vm: MainViewModel = receiver
    override fun invoke(value: Boolean) { vm.setWifiRequirePin(value) }
}

/** Routes a pinned-route id can name: every route but Settings, which the top bar opens. */
internal val pinnableRoutes: List<StudioRoute>
    get() = StudioRoute.entries.filter { it != StudioRoute.SETTINGS }

/** The dock holds four routes; AppPreferences.setPinnedRoutes keeps the first four it is given. */
internal const val MAX_PINNED_ROUTES = 4

/**
 * The workspace preferences, one tab at a time. [initialTab] is where the screen opens (the tab
 * of the route Settings was opened from); a tab picked here is kept only while the screen is
 * shown. Every control writes through the view models, and the rows read the stored value back
 * from their flows, so a clamped value (a port of 80 saved as 1024) shows as it was stored.
 */
@Composable
fun SettingsScreen(
    viewModel: MainViewModel,
    batteryViewModel: BatteryViewModel,
    initialTab: SettingsTab,
    onNavigateToPrivilege: () -> Unit,
    onTrustedDevices: () -> Unit,
    onOpenSetupWizard: () -> Unit,
    onGrantBatteryPermission: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The key is initialTab, so opening Settings from another route's tab starts over from that
    // tab. While the key stays the same, the pick survives recreation, such as a rotation.
    var selectedTab by rememberSaveable(initialTab) { mutableStateOf(initialTab) }

    // The large bottom content padding lets the last card scroll up past the bottom edge of the
    // list.
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 104.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Picking a pill only changes selectedTab. Recomposition then swaps the content item
        // below.
        item { SettingsTabStrip(selectedTab) { selectedTab = it } }
        // Keying the item by tab makes each tab a separate lazy item. Switching tabs drops the old
        // tab's remembered state, such as unsaved field drafts or the logging-interval copy, and
        // replays the StaggeredEntrance animation for the new one.
        item(key = selectedTab) {
            StaggeredEntrance(index = 0) {
                // The when is exhaustive over SettingsTab, so a new entry fails to compile until
                // it gets a branch here.
                when (selectedTab) {
                    SettingsTab.GENERAL -> GeneralSettings(viewModel, onOpenSetupWizard)
                    SettingsTab.MODULES -> ModuleSettings(viewModel)
                    SettingsTab.ACCESS -> AccessSettings(viewModel, onNavigateToPrivilege)
                    SettingsTab.ZENVOLIX -> ZenvolixSettings(viewModel, onTrustedDevices)
                    SettingsTab.FILES -> FilesSettings(viewModel)
                    // Battery is the only section backed by BatteryViewModel. The others all read
                    // from MainViewModel.
                    SettingsTab.BATTERY -> BatterySettings(batteryViewModel, onGrantBatteryPermission)
                    SettingsTab.AUDIO -> AudioSettings(viewModel)
                    SettingsTab.EXPLORE -> ExploreSettings(viewModel)
                    SettingsTab.WIFI -> WifiSettings(viewModel)
                }
            }
        }
    }
}

/**
 * Nine tabs don't fit one segmented track on a phone, so they wrap as separate pills, all in
 * sight at once.
 */
@Composable
private fun SettingsTabStrip(selected: SettingsTab, onSelect: (SettingsTab) -> Unit) {
    val tokens = LocalStudioTokens.current
    FlowRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Every tab is drawn each time, and only the one equal to selected gets the brand fill and
        // border.
        SettingsTab.entries.forEach { tab ->
            val isSelected = tab == selected
            // Clip comes first so the fill and the ripple follow the circle. Padding comes after
            // selectable, so the tap area covers the padded pill and not just the text. Role.Tab
            // tells accessibility services that the pill is a tab.
            Box(
                Modifier
                    .clip(CircleShape)
                    .background(if (isSelected) tokens.brand else tokens.secondarySurface)
                    .border(1.dp, if (isSelected) tokens.brand else tokens.separator, CircleShape)
                    .selectable(isSelected, role = Role.Tab, onClick = { onSelect(tab) })
                    .padding(horizontal = 14.dp, vertical = 8.dp),
            ) {
                // The text colour flips with the fill so the selected label stays readable on the
                // brand background.
                Text(
                    tab.label,
                    style = MaterialTheme.typography.labelLarge,
                    color = if (isSelected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * Lays out a header, a 10 dp gap, then the caller's rows in a Column spaced 8 dp. The ColumnScope
 * receiver lets those rows use column modifiers.
 */
@Composable
private fun SettingsCard(title: String, subtitle: String, content: @Composable ColumnScope.() -> Unit) {
    StudioSurfaceCard {
        StudioSectionHeader(title, subtitle)
        Spacer(Modifier.height(10.dp))
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

/**
 * The studio's settings row: icon, title and hint, then a switch. The whole tile toggles, so the
 * label is as good a target as the switch itself.
 */
@Composable
internal fun SettingsSwitchRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    tint: Color = LocalStudioTokens.current.brand,
) {
    // The tile sends the opposite of the checked value it was composed with. If two taps land
    // before the stored value flows back, both send the same value.
    StudioNestedTile(onClick = { onCheckedChange(!checked) }) {
        StudioIconTile(icon, tint = tint, size = 36.dp, iconSize = 17.dp)
        Spacer(Modifier.width(12.dp))
        // The weight takes the leftover width, so the switch stays pinned to the end however long
        // the text is.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            Text(subtitle, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The switch calls the same callback directly with its new value, so the tile and the
        // switch both end in onCheckedChange.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(checkedTrackColor = LocalStudioTokens.current.brand),
        )
    }
}

/** A row that leads elsewhere: tapping it runs [onClick]. */
@Composable
private fun SettingsLinkRow(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    StudioNestedTile(onClick = onClick) {
        StudioIconTile(icon, size = 36.dp, iconSize = 17.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            Text(subtitle, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The chevron is decorative, so it has no content description; the title text already
        // names the row.
        Icon(Lucide.ChevronRight, contentDescription = null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * A slider over whole steps of [range]. The value shown is the stored one; the slider only moves
 * inside the range, so the store's clamp is what a wider value (set by an accessibility service
 * or a test) meets.
 */
@Composable
private fun SettingsSliderRow(
    icon: ImageVector,
    title: String,
    valueLabel: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    onValueChange: (Float) -> Unit,
) {
    val tokens = LocalStudioTokens.current
    StudioNestedTile {
        Column(Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                StudioIconTile(icon, size = 36.dp, iconSize = 17.dp)
                Spacer(Modifier.width(12.dp))
                Text(title, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                Text(valueLabel, style = MaterialTheme.typography.labelLarge, color = tokens.brand, fontWeight = FontWeight.Bold)
            }
            // Only the thumb position is clamped. With a stored 60 on 36..52, the thumb sits at 52
            // while valueLabel, built from the raw value, still says 60.
            Slider(
                value = value.coerceIn(range),
                onValueChange = onValueChange,
                valueRange = range,
                // One stop per whole unit: 36..52 has 15 stops between its ends.
                steps = (range.endInclusive - range.start).roundToInt() - 1,
                colors = SliderDefaults.colors(thumbColor = tokens.brand, activeTrackColor = tokens.brand),
            )
        }
    }
}

/**
 * A text field that stores on Save, not on each keystroke: typing 8081 would otherwise store the
 * clamped 1024 three times on the way. The draft restarts from each stored value it is shown.
 */
@Composable
private fun SettingsFieldRow(
    label: String,
    stored: String,
    icon: ImageVector,
    keyboardType: KeyboardType,
    onSave: (String) -> Unit,
) {
    // The draft is reset only when the stored text changes. If a Save leaves the stored value
    // unchanged, for example unparsable port text, the field keeps showing what was typed.
    var draft by remember(stored) { mutableStateOf(stored) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f)) {
            StudioTextField(
                value = draft,
                onValueChange = { draft = it },
                label = label,
                leadingIcon = icon,
                keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            )
        }
        Spacer(Modifier.width(8.dp))
        // Saving sends the whole draft in one call. The content description reads like "Save
        // Port".
        StudioIconButton(Lucide.Save, "Save $label", onClick = { onSave(draft) })
    }
}

@Composable
internal fun ThemeModePicker(viewModel: MainViewModel) {
    // Options are listed in entries order, so a segment index equals the ThemeMode ordinal in both
    // directions: ordinal in for selection, entries[index] out on tap.
    val themeMode by viewModel.themeMode.collectAsState()
    StudioSegmentedControl(
        options = ThemeMode.entries.map { it.label },
        selected = themeMode.ordinal,
        onSelect = { viewModel.setThemeMode(ThemeMode.entries[it]) },
    )
}

/** One swatch per preset, three to a row, in the light or dark shade the theme shows it in. */
@Composable
internal fun AccentPresetPicker(viewModel: MainViewModel) {
    val tokens = LocalStudioTokens.current
    val accent by viewModel.accentPreset.collectAsState()
    FlowRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        maxItemsInEachRow = 3,
    ) {
        // Each swatch takes an equal share of its row through weight. With a preset count that is
        // not a multiple of three, the swatches in the last row stretch to fill it, and a single
        // one takes the whole width.
        AccentPreset.entries.forEach { preset ->
            StudioNestedTile(
                modifier = Modifier.weight(1f),
                active = preset == accent,
                onClick = { viewModel.setAccentPreset(preset) },
            ) {
                Box(
                    Modifier.size(14.dp).clip(CircleShape)
                        .background(Color(if (tokens.isDark) preset.darkHex else preset.lightHex))
                )
                Spacer(Modifier.width(8.dp))
                Text(preset.label, style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/** A switch per optional module; turning one off also stops its service (setModuleEnabled). */
@Composable
internal fun ModuleToggleList(viewModel: MainViewModel) {
    val enabledModules by viewModel.enabledModules.collectAsState()
    // A route without a moduleId is skipped, so it gets no row and cannot be toggled here.
    StudioRoute.optionalModules.forEach { route ->
        val moduleId = route.moduleId ?: return@forEach
        // The check state is membership of the module id in the enabledModules collection, and
        // each toggle passes the id with the new value.
        SettingsSwitchRow(
            icon = route.icon,
            title = route.label,
            subtitle = route.subtitle,
            checked = moduleId in enabledModules,
            onCheckedChange = { viewModel.setModuleEnabled(moduleId, it) },
            tint = Color(route.tintHex),
        )
    }
}

@Composable
private fun GeneralSettings(viewModel: MainViewModel, onOpenSetupWizard: () -> Unit) {
    // These are three separate flows, so the hero card updates whenever the name or the id
    // changes.
    val keepScreenAwake by viewModel.keepScreenAwake.collectAsState()
    val deviceName by viewModel.deviceName.collectAsState()
    val deviceId by viewModel.deviceId.collectAsState()
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        StudioHeroCard(accentColor = LocalStudioTokens.current.brand) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                StudioIconTile(Lucide.Smartphone)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    // A long device name is cut to one line with an ellipsis. The monospace id
                    // below has no line limit and wraps.
                    Text(deviceName, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(
                        deviceId,
                        style = MaterialTheme.typography.labelSmall,
                        fontFamily = FontFamily.Monospace,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
        SettingsCard("Appearance", "Theme and accent colour") {
            ThemeModePicker(viewModel)
            AccentPresetPicker(viewModel)
        }
        SettingsCard("Display", "While the studio is open") {
            // The remembered setter object is passed positionally as onCheckedChange, and the
            // default brand tint applies.
            SettingsSwitchRow(
                Lucide.Sun,
                "Keep screen awake",
                "The screen stays on while the app is in front",
                keepScreenAwake,
                remember(viewModel) { KeepScreenAwakeSetter(viewModel) },
            )
        }
        SettingsCard("Setup", "Walk through the first-run pages again") {
            SettingsLinkRow(Lucide.WandSparkles, "Open setup wizard", "Theme, modules and permissions", onOpenSetupWizard)
        }
    }
}

@Composable
private fun ModuleSettings(viewModel: MainViewModel) {
    // The pinned collection is read fresh on each emission, so the count in the subtitle and each
    // tile's active state always agree.
    val pinnedRoutes by viewModel.pinnedRoutes.collectAsState()
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        SettingsCard("Modules", "A module turned off leaves the dock and stops its service") {
            ModuleToggleList(viewModel)
        }
        SettingsCard("Pinned", "${pinnedRoutes.size} of $MAX_PINNED_ROUTES routes pinned") {
            // Each tile decides from route.route, the route's string id, not from the StudioRoute
            // value itself.
            pinnableRoutes.forEach { route ->
                val pinned = route.route in pinnedRoutes
                StudioNestedTile(
                    active = pinned,
                    onClick = {
                        // A fifth pin is refused here rather than pushing out the first one,
                        // which AppPreferences' take(4) would do silently.
                        when {
                            // Unpinning always works. With four routes pinned, a tap on an
                            // unpinned tile matches neither branch and does nothing. Unpinning one
                            // brings the count to three, and then another route can be added.
                            pinned -> viewModel.setPinnedRoutes(pinnedRoutes - route.route)
                            pinnedRoutes.size < MAX_PINNED_ROUTES -> viewModel.setPinnedRoutes(pinnedRoutes + route.route)
                        }
                    },
                ) {
                    // Each route's own tint is applied to its icon, so the list matches the
                    // colours the routes use elsewhere.
                    StudioIconTile(route.icon, tint = Color(route.tintHex), size = 32.dp, iconSize = 16.dp)
                    Spacer(Modifier.width(12.dp))
                    Text(route.label, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                    if (pinned) StudioStatusPill("Pinned", StatusTone.ACCENT)
                }
            }
        }
    }
}

@Composable
private fun AccessSettings(viewModel: MainViewModel, onNavigateToPrivilege: () -> Unit) {
    // Both switches follow the stored values. The setters are remembered per view model, as in
    // GeneralSettings.
    val autoToggleA11y by viewModel.autoToggleAccessibility.collectAsState()
    val autoSwitchIme by viewModel.autoSwitchIme.collectAsState()
    SettingsCard("Access", "What the host switches on its own during a session") {
        SettingsSwitchRow(
            Lucide.Accessibility,
            "Auto-toggle accessibility",
            "Enable during a Zenvolix session, disable when idle",
            autoToggleA11y,
            remember(viewModel) { AutoToggleAccessibilitySetter(viewModel) },
        )
        SettingsSwitchRow(
            Lucide.Keyboard,
            "Auto-switch keyboard",
            "Restores your keyboard when the session ends",
            autoSwitchIme,
            remember(viewModel) { AutoSwitchImeSetter(viewModel) },
        )
        // Leaves the screen through the host-supplied callback; this section does no navigation of
        // its own.
        SettingsLinkRow(Lucide.ShieldCheck, "Privilege & permissions", "ADB self-grant and system access", onNavigateToPrivilege)
    }
}

@Composable
private fun ZenvolixSettings(viewModel: MainViewModel, onTrustedDevices: () -> Unit) {
    // One AuthState object drives the name line, the detail line and the status pill, so all three
    // change together.
    val auth by viewModel.authState.collectAsState()
    SettingsCard("Zenvolix", "Remote control through your account") {
        StudioNestedTile {
            StudioIconTile(Lucide.UserRound, size = 36.dp, iconSize = 17.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // When signed in with a blank display name, the email is shown as the title, so it
                // appears twice: once as the title and once below it.
                Text(if (auth.isSignedIn) auth.displayName.ifBlank { auth.email } else "Not signed in", style = MaterialTheme.typography.titleSmall)
                Text(
                    if (auth.isSignedIn) auth.email else "Sign in to let your devices reach this host",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Signed-in shows a success pill; any other state shows a neutral "Offline".
            StudioStatusPill(
                if (auth.isSignedIn) "Signed in" else "Offline",
                if (auth.isSignedIn) StatusTone.SUCCESS else StatusTone.NEUTRAL,
            )
        }
        SettingsLinkRow(Lucide.Users, "Trusted devices", "Devices signed in to your account", onTrustedDevices)
    }
}

@Composable
private fun FilesSettings(viewModel: MainViewModel) {
    val showHidden by viewModel.filesShowHidden.collectAsState()
    val confirmDelete by viewModel.filesConfirmDelete.collectAsState()
    // The font size is stored as an Int, and the slider works in Float, so it is converted on the
    // way in and rounded on the way out.
    val fontSize by viewModel.filesEditorFontSize.collectAsState()
    SettingsCard("Files", "Browser and editor") {
        SettingsSwitchRow(
            Lucide.Eye,
            "Show hidden files",
            "List names that start with a dot",
            showHidden,
            remember(viewModel) { FilesShowHiddenSetter(viewModel) },
        )
        SettingsSwitchRow(
            Lucide.Trash2,
            "Confirm delete",
            "Ask before anything is deleted",
            confirmDelete,
            remember(viewModel) { FilesConfirmDeleteSetter(viewModel) },
        )
        // A range of 10..22 gives 11 stops between the ends, one per whole sp. The label reads the
        // stored size, not the thumb.
        SettingsSliderRow(Lucide.Type, "Editor font size", "$fontSize sp", fontSize.toFloat(), 10f..22f) {
            // Rounding turns a slider value such as 13.0 into 13 before it is stored.
            viewModel.setFilesEditorFontSize(it.roundToInt())
        }
    }
}

@Composable
private fun BatterySettings(batteryViewModel: BatteryViewModel, onGrantBatteryPermission: () -> Unit) {
    // Threshold, unit mode and monitor state each have their own flow. Dual-cell mode is read from
    // the live battery state.
    val threshold by batteryViewModel.thermalThreshold.collectAsState()
    val unitMode by batteryViewModel.currentUnitMode.collectAsState()
    val live by batteryViewModel.liveState.collectAsState()
    val monitorRunning by batteryViewModel.monitorServiceRunning.collectAsState()
    // The repository keeps the interval in plain SharedPreferences with no flow, so the row holds
    // its own copy, seeded from the store.
    var loggingInterval by remember { mutableIntStateOf(batteryViewModel.getLoggingInterval()) }
    SettingsCard("Battery", "Alerts, readings and the background monitor") {
        // The label rounds the stored threshold, so 41.6 shows as "42 °C" while the thumb sits at
        // 41.6.
        SettingsSliderRow(
            Lucide.Thermometer,
            "Thermal alert",
            "${threshold.roundToInt()} °C",
            threshold,
            36f..52f,
            remember(batteryViewModel) { ThermalThresholdSetter(batteryViewModel) },
        )
        // The check state comes from liveState rather than a preference flow, so it changes only
        // when the live state reports the new mode.
        SettingsSwitchRow(
            Lucide.Layers,
            "Dual-cell mode",
            "Count the pack as two cells in series (2S)",
            live.isDualCellModeEnabled,
            remember(batteryViewModel) { DualCellModeSetter(batteryViewModel) },
        )
        // This is a custom tile because the control sits under the title, not beside it as in
        // SettingsSwitchRow.
        StudioNestedTile {
            Column(Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    StudioIconTile(Lucide.Gauge, size = 36.dp, iconSize = 17.dp)
                    Spacer(Modifier.width(12.dp))
                    Text("Current unit", style = MaterialTheme.typography.titleSmall)
                }
                Spacer(Modifier.height(8.dp))
                // Index = stored mode: 0 auto, 1 mA, 2 µA.
                StudioSegmentedControl(
                    listOf("Auto", "mA", "µA"),
                    unitMode,
                    remember(batteryViewModel) { CurrentUnitModeSetter(batteryViewModel) },
                )
            }
        }
        StudioNestedTile {
            Column(Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    StudioIconTile(Lucide.Timer, size = 36.dp, iconSize = 17.dp)
                    Spacer(Modifier.width(12.dp))
                    Text("Session logging", style = MaterialTheme.typography.titleSmall)
                }
                Spacer(Modifier.height(8.dp))
                // Only these four minute values can be picked; the list index is what the
                // segmented control selects.
                val intervals = listOf(1, 5, 10, 15)
                // indexOf gives -1 for a stored interval outside the list, such as 30, so no
                // segment index matches it. On a tap, the local copy is updated before the store,
                // so the selection moves at once without a flow.
                StudioSegmentedControl(
                    intervals.map { "$it min" },
                    intervals.indexOf(loggingInterval),
                    onSelect = {
                        loggingInterval = intervals[it]
                        batteryViewModel.setLoggingInterval(intervals[it])
                    },
                )
            }
        }
        // The new value is ignored: both the tile and the switch call toggleMonitorService. The
        // check state follows monitorServiceRunning, so two quick taps toggle twice.
        SettingsSwitchRow(
            Lucide.Activity,
            "Battery monitor",
            if (monitorRunning) "Running in the background" else "Stopped",
            monitorRunning,
            { batteryViewModel.toggleMonitorService() },
            tint = Color(StudioRoute.BATTERY.tintHex),
        )
        StudioNestedTile {
            StudioIconTile(Lucide.Zap, size = 36.dp, iconSize = 17.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("Battery stats access", style = MaterialTheme.typography.titleSmall)
                Text(
                    "Granted over Wireless ADB for exact current readings",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The grant itself happens in the host's callback. This tile shows no granted or
            // missing state.
            ZenvolixSecondaryButton(onClick = onGrantBatteryPermission) { Text("Grant") }
        }
    }
}

@Composable
private fun AudioSettings(viewModel: MainViewModel) {
    // The context is taken from composition so the switch callback can start or stop the service
    // directly, without going through the view model.
    val context = LocalContext.current
    val running by viewModel.audioServiceRunning.collectAsState()
    SettingsCard("Audio", "Input and output routing") {
        // The switch shows audioServiceRunning, not the tap, so it flips only when the view model
        // reports the service's new state. The callback lambda is rebuilt on each composition.
        SettingsSwitchRow(
            Lucide.Volume2,
            "Audio matrix service",
            if (running) "Keeping your routing while the app is closed" else "Stopped",
            running,
            { start -> if (start) AudioMatrixService.start(context) else AudioMatrixService.stop(context) },
            tint = Color(StudioRoute.AUDIO.tintHex),
        )
    }
}

@Composable
private fun ExploreSettings(viewModel: MainViewModel) {
    // A single stored flag drives this switch; the setter is remembered per view model like the
    // others.
    val defaultAdb by viewModel.exploreDefaultAdb.collectAsState()
    SettingsCard("Explore", "Apps and hidden activities") {
        SettingsSwitchRow(
            Lucide.Compass,
            "Launch through ADB",
            "Open activities with the shell by default, exported or not",
            defaultAdb,
            remember(viewModel) { ExploreDefaultAdbSetter(viewModel) },
            tint = Color(StudioRoute.EXPLORE.tintHex),
        )
    }
}

@Composable
private fun WifiSettings(viewModel: MainViewModel) {
    val allowUploads by viewModel.wifiAllowUploads.collectAsState()
    val requirePin by viewModel.wifiRequirePin.collectAsState()
    // The Int port is shown as text. On Save, " 8081 " is trimmed and parsed to 8081 before
    // setWifiPort, while "80a" parses to null and nothing is called.
    val port by viewModel.wifiPort.collectAsState()
    val customPin by viewModel.wifiCustomPin.collectAsState()
    // The toggles write at once, while the port and PIN fields write only when their Save button
    // is pressed.
    SettingsCard("Wi-Fi Share", "The LAN workspace server") {
        SettingsSwitchRow(
            Lucide.Upload,
            "Allow uploads",
            "Browsers on your network may add files",
            allowUploads,
            remember(viewModel) { WifiAllowUploadsSetter(viewModel) },
        )
        SettingsSwitchRow(
            Lucide.Lock,
            "Require PIN",
            "Ask for the PIN before the workspace opens",
            requirePin,
            remember(viewModel) { WifiRequirePinSetter(viewModel) },
        )
        // A port that isn't a number stores nothing; the store clamps the rest to 1024..65535.
        SettingsFieldRow("Port", port.toString(), Lucide.Hash, KeyboardType.Number) { text ->
            text.trim().toIntOrNull()?.let { viewModel.setWifiPort(it) }
        }
        // The store keeps digits only, at most eight; under four, the server draws its own PIN.
        SettingsFieldRow("Custom PIN", customPin, Lucide.KeyRound, KeyboardType.NumberPassword) {
            // Unlike the port, the PIN text is passed untrimmed and unparsed, so any filtering
            // happens in the view model or the store.
            viewModel.setWifiCustomPin(it)
        }
    }
}
