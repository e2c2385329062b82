package com.zenvolix.host.data

import android.content.Context
import android.provider.Settings
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class AppPreferencesTest {

    private val ctx: Context = ApplicationProvider.getApplicationContext()

    // The delegate's DataStore outlives one test's application, so each test starts it empty.
    @Before
    fun clearStore() = runBlocking<Unit> { ctx.zenvolixDataStore.edit { it.clear() } }

    @Test
    fun unsetSettingsReadTheirDefaults() = runBlocking {
        val prefs = AppPreferences(ctx)
        assertEquals(42f, prefs.batteryThermalThresholdFlow.first())
        assertTrue(prefs.wifiAllowUploadsFlow.first())
        assertEquals(13, prefs.filesEditorFontSizeFlow.first())
        assertEquals(8080, prefs.wifiPortFlow.first())
        assertEquals("", prefs.wifiCustomPinFlow.first())
        assertEquals(FileSortField.NAME, prefs.filesSortFieldFlow.first())
    }

    @Test
    fun settingsAreStoredWithTheirRulesAndReadBack() = runBlocking {
        AppPreferences(ctx).apply {
            setServerBaseUrl("  https://zenvolix.example/  ")
            setWifiPort(80)
            setWifiCustomPin("12-34ab56789")
            setBatteryThermalThreshold(60f)
            setFilesEditorFontSize(8)
            setPinnedRoutes(listOf("home", "home", "files", "explore", "shell", "audio"))
            setThemeMode(ThemeMode.DARK)
            setAccentPreset(AccentPreset.entries.last())
            setModuleEnabled("audio", false)
            setDeviceName("Desk phone")
            setDeviceName("   ")
        }
        // A new instance reads only what the store kept, as after a restart.
        val prefs = AppPreferences(ctx)
        assertEquals("https://zenvolix.example", prefs.getServerBaseUrl())
        assertEquals(1024, prefs.wifiPortFlow.first())
        assertEquals("12345678", prefs.wifiCustomPinFlow.first())
        assertEquals(52f, prefs.batteryThermalThresholdFlow.first())
        assertEquals(10, prefs.filesEditorFontSizeFlow.first())
        assertEquals(listOf("home", "files", "explore", "shell"), prefs.pinnedRoutesFlow.first())
        assertEquals(ThemeMode.DARK, prefs.themeModeFlow.first())
        assertEquals(AccentPreset.entries.last(), prefs.accentPresetFlow.first())
        assertEquals(AppPreferences.DEFAULT_ENABLED_MODULES - "audio", prefs.enabledModulesFlow.first())
        assertFalse(prefs.dataStore.data.first().contains(AppPreferences.KEY_DEVICE_NAME))
        assertEquals(AppPreferences.defaultDeviceName(), prefs.getDeviceName())

        prefs.setWifiPort(70000)
        prefs.setBatteryThermalThreshold(20f)
        prefs.setFilesEditorFontSize(30)
        ctx.zenvolixDataStore.edit { it[AppPreferences.KEY_FILES_SORT_FIELD] = "COLOR" }
        assertEquals(65535, prefs.wifiPortFlow.first())
        assertEquals(36f, prefs.batteryThermalThresholdFlow.first())
        assertEquals(22, prefs.filesEditorFontSizeFlow.first())
        assertEquals(FileSortField.NAME, prefs.filesSortFieldFlow.first())
    }

    @Test
    fun defaultDeviceIdIsModelSlugAndAndroidIdHash() = runBlocking {
        ShadowBuild.setModel("Pixel 7 Pro")
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ANDROID_ID, "abc")
        val prefs = AppPreferences(ctx)
        // SHA-256("abc") begins ba7816bf.
        assertEquals("pixel-7-pro-ba7816bf", prefs.getOrCreateDeviceId())
        assertEquals("pixel-7-pro-ba7816bf", prefs.deviceIdFlow.first())
        assertEquals("Pixel 7 Pro", prefs.getDeviceName())
    }

    @Test
    fun deviceIdsAreNormalisedAndInvalidOnesRefused() = runBlocking {
        assertTrue(AppPreferences.isValidDeviceId("desk-phone_2"))
        assertFalse(AppPreferences.isValidDeviceId("a"))
        assertFalse(AppPreferences.isValidDeviceId("desk phone!"))
        assertEquals("desk-phone", AppPreferences.normalizeDeviceId(" desk phone!? "))
        val prefs = AppPreferences(ctx)
        prefs.setDeviceId("studio tab")
        prefs.setDeviceId("?!")
        assertEquals("studio-tab", prefs.getOrCreateDeviceId())
    }

    @Test
    fun adbEndpointWithBlankHostStoresLoopbackAndPairs() = runBlocking {
        val prefs = AppPreferences(ctx)
        prefs.saveAdbEndpoint(" ", 37015)
        assertEquals("127.0.0.1", prefs.adbLastHostFlow.first())
        assertEquals(37015, prefs.adbLastPortFlow.first())
        assertTrue(prefs.adbPairedFlow.first())
    }
}
