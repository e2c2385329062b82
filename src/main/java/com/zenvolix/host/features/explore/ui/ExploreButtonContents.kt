/*
 * Defines row contents for the explore screen's action buttons. Each is a composable lambda run in
 * a RowScope that lays out an icon, a spacer and a text label, in that order. Every icon passes a
 * null content description, so accessibility services read only the label text. The first five
 * entries use 15 dp icons, 6 dp gaps and labelLarge text. The two XML entries use 14 dp, 5 dp and
 * labelMedium, which makes them one step smaller.
 */
package com.zenvolix.host.features.explore.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.composables.icons.lucide.Copy
import com.composables.icons.lucide.Download
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Pin
import com.composables.icons.lucide.Play
import com.composables.icons.lucide.Share2
import com.composables.icons.lucide.Terminal

/**
 * Icon-and-label contents for the explore screen's buttons.
 */
internal val launchButtonContent: @Composable RowScope.() -> Unit = {
                    Icon(Lucide.Play, contentDescription = null, modifier =
 Modifier.size(15.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("Launch", style = MaterialTheme.typography.labelLarge)
                }

/**
 * Uses the same 15 dp icon and 6 dp gap layout as Launch, with a terminal icon and the ADB Launch
 * label.
 */
internal val adbLaunchButtonContent: @Composable RowScope.() -> Unit = {
                    Icon(Lucide.Terminal, contentDescription = null, modifier =
 Modifier.size(15.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("ADB Launch", style =
 MaterialTheme.typography.labelLarge)
                }

/**
 * Pairs the pin icon with the Pin Home Shortcut label at the larger sizing, so it matches the
 * other APK-level actions.
 */
internal val pinHomeShortcutButtonContent: @Composable RowScope.() -> Unit = {
                    Icon(Lucide.Pin, contentDescription = null, modifier =
 Modifier.size(15.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("Pin Home Shortcut", style =
 MaterialTheme.typography.labelLarge)
                }

/**
 * Shows a download icon with the Export APK label, sized like the other large entries.
 */
internal val exportApkButtonContent: @Composable RowScope.() -> Unit = {
                    Icon(Lucide.Download, contentDescription = null, modifier =
 Modifier.size(15.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("Export APK", style = MaterialTheme.typography.labelLarge)
                }

/**
 * Uses the Share2 icon that Share XML also uses, but at the larger 15 dp size with labelLarge
 * text.
 */
internal val shareApkButtonContent: @Composable RowScope.() -> Unit = {
                    Icon(Lucide.Share2, contentDescription = null, modifier =
 Modifier.size(15.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("Share APK", style = MaterialTheme.typography.labelLarge)
                }

/**
 * Starts the smaller variant, with a 14 dp icon, a 5 dp gap and labelMedium, so it reads as
 * secondary next to the APK actions.
 */
internal val copyXmlButtonContent: @Composable RowScope.() -> Unit = {
                    Icon(Lucide.Copy, contentDescription = null, modifier =
 Modifier.size(14.dp))
                    Spacer(Modifier.width(5.dp))
                    Text("Copy XML", style = MaterialTheme.typography.labelMedium)
                }

/**
 * Matches Copy XML's sizing so the two XML actions look alike; the Share2 icon from Share APK
 * appears here one step smaller.
 */
internal val shareXmlButtonContent: @Composable RowScope.() -> Unit = {
                    Icon(Lucide.Share2, contentDescription = null, modifier =
 Modifier.size(14.dp))
                    Spacer(Modifier.width(5.dp))
                    Text("Share XML", style = MaterialTheme.typography.labelMedium)
                }
