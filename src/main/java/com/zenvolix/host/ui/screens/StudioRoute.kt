/*
 * Defines the app's fixed set of navigation destinations, each carrying a route key for lookup,
 * display text, a Lucide icon and a tint stored as a Long. Entries with a non-null moduleId make
 * up the optional-module list. Route strings are resolved back to an entry by fromRoute, and each
 * entry chooses which settings tab opens from it.
 */
package com.zenvolix.host.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector
import com.composables.icons.lucide.BatteryCharging
import com.composables.icons.lucide.Cast
import com.composables.icons.lucide.Compass
import com.composables.icons.lucide.Folder
import com.composables.icons.lucide.House
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Settings
import com.composables.icons.lucide.ShieldCheck
import com.composables.icons.lucide.Sparkles
import com.composables.icons.lucide.Terminal
import com.composables.icons.lucide.Volume2
import com.composables.icons.lucide.Wifi

enum class StudioRoute(
    val route: String,
    val label: String,
    val subtitle: String,
    val icon: ImageVector,
    val tintHex: Long,
    val moduleId: String? = null,
) {
    /**
     * HOST has no moduleId, so it is left out of optionalModules, and it is the fallback for
     * unmatched routes.
     */
    HOST("home", "Nexora", "Home dashboard", Lucide.House, 0xFF10B981),
    ZENVOLIX("zenvolix", "Zenvolix", "Remote control host", Lucide.Cast, 0xFF10B981, "zenvolix"),
    ACCESS("access", "Access", "Permissions & ADB grant", Lucide.ShieldCheck, 0xFF3B82F6),
    FILES("files", "Files", "Storage, editor & zip", Lucide.Folder, 0xFFF59E0B, "files"),
    EXPLORE("explore", "Explore", "Apps & hidden activities", Lucide.Compass, 0xFF3B82F6, "explore"),
    SHELL("shell", "Terminal", "Built-in Wireless ADB", Lucide.Terminal, 0xFF8B5CF6, "shell"),
    AUDIO("audio", "Audio", "Input & output routing", Lucide.Volume2, 0xFFEC4899, "audio"),
    BATTERY("battery", "Battery", "Live wattage & health", Lucide.BatteryCharging, 0xFF22C55E, "battery"),
    WIFI_SHARE("wifi_share", "Wi-Fi Share", "LAN HTTP workspace", Lucide.Wifi, 0xFF06B6D4, "wifi_share"),
    ICONS("icons", "Icons", "1550+ launcher icons", Lucide.Sparkles, 0xFFF97316, "icons"),
    SETTINGS("settings", "Settings", "Workspace preferences", Lucide.Settings, 0xFF64748B);

    /** Whether this route offers a settings button. */
    val hasSettingsButton: Boolean
        get() = when (this) {
            // ICONS and SETTINGS hide the button, yet still map to GENERAL below so that the when
            // stays exhaustive.
            ICONS, SETTINGS -> false
            else -> true
        }

    /** Default settings section when opening settings from this route. */
    fun defaultSettingsTab(): SettingsTab = when (this) {
        HOST -> SettingsTab.GENERAL
        ZENVOLIX -> SettingsTab.ZENVOLIX
        ACCESS -> SettingsTab.ACCESS
        FILES -> SettingsTab.FILES
        BATTERY -> SettingsTab.BATTERY
        AUDIO -> SettingsTab.AUDIO
        EXPLORE -> SettingsTab.EXPLORE
        WIFI_SHARE -> SettingsTab.WIFI
        // SHELL has no tab of its own and opens the ACCESS tab, the same as ACCESS.
        SHELL -> SettingsTab.ACCESS
        ICONS, SETTINGS -> SettingsTab.GENERAL
    }

    companion object {
        /**
         * The filter runs again on each access, keeping declaration order, so ZENVOLIX comes first
         * and SETTINGS is excluded.
         */
        val optionalModules: List<StudioRoute>
            get() = entries.filter { it.moduleId != null }
        /**
         * Matching is exact and case-sensitive, so fromRoute("wifi") returns HOST because the
         * stored key is "wifi_share".
         */
        fun fromRoute(route: String): StudioRoute = entries.firstOrNull { it.route == route } ?: HOST
    }
}
