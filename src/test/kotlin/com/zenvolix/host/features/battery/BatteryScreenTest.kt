package com.zenvolix.host.features.battery

import android.os.BatteryManager.BATTERY_PLUGGED_AC
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelStore
import com.zenvolix.host.data.ThemeMode
import com.zenvolix.host.data.AccentPreset
import com.zenvolix.host.features.battery.ui.BatteryScreen
import com.zenvolix.host.ui.theme.ZenvolixTheme
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BatteryScreenTest {

    @get:Rule
    val compose = createEmptyComposeRule()
    private val store = ViewModelStore()

    @After
    fun tearDown() = store.clear()

    @Test
    fun tabsShowLiveHealthAndHistoryAndTheBellOpensTheAlarmSheet() {
        TestBattery.resetSingletons()
        TestBattery.set(level = 50, plugged = BATTERY_PLUGGED_AC, currentUa = 1_500_000, tempTenths = 315)
        val vm = TestBattery.viewModel(store)
        var sheet by mutableStateOf(false)
        // A bare host while MainActivity's BATTERY route line still awaits BatteryScreen; then
        // this can run through MainActivity.
        shadowOf(TestBattery.app.packageManager)
            .addActivityIfNotPresent(ComponentName(TestBattery.app, ComponentActivity::class.java))
        ActivityScenario.launch(ComponentActivity::class.java).onActivity {
            it.setContent {
                ZenvolixTheme(themeMode = ThemeMode.LIGHT, accentPreset = AccentPreset.EMERALD) {
                    BatteryScreen(vm, showAlarmSheet = sheet, onDismissAlarmSheet = { sheet = false })
                }
            }
        }
        compose.onNodeWithText("50%").assertExists()
        compose.onNodeWithText("Trickle · 5.7 W").assertExists()

        vm.selectTab(BatteryTab.HEALTH)
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Battery Wear Per Charge Target"))
        vm.selectTab(BatteryTab.HISTORY)
        compose.onNodeWithText("No charging sessions", substring = true).assertExists()

        sheet = true
        compose.onNodeWithText("Charge alarm at 80%").assertExists()
        compose.onNodeWithText("Background guard").assertExists()
    }
}
