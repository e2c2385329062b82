package com.zenvolix.host.features.audio.ui

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenvolix.host.features.audio.AudioDevice
import com.zenvolix.host.features.audio.AudioViewModel
import com.zenvolix.host.ui.design.ZenvolixSecondaryButton
import com.zenvolix.host.ui.design.StaggeredEntrance
import com.zenvolix.host.ui.design.StudioHeroCard
import com.zenvolix.host.ui.design.StudioSurfaceCard
import com.zenvolix.host.ui.design.StudioWavyProgressBar
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Mic

// Content of the pull-to-refresh box: hero status card, laptop outputs card and microphone input card.
@Composable
private fun BoxScope.audioScreenBody(
    serviceRunning: Boolean,
    caps: AudioCaptureCaps,
    lockedOutput: AudioDevice?,
    lockedInput: AudioDevice?,
    lastError: String?,
    activeMode: AudioSourceType,
    viewModel: AudioViewModel,
    outputs: List<AudioDevice>,
    micPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    isTestingMic: Boolean,
    animatedMic: Float,
    inputs: List<AudioDevice>,
    localProfilesOpen: MutableState<Boolean>,
    renamingDevice: MutableState<AudioDevice?>,
    renameDraft: MutableState<String>
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 104.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            // Entrance indices follow card order, 0 to 2, so the cards appear top to bottom.
            StaggeredEntrance(index = 0) {
                StudioHeroCard(accentColor = Color(0xFFEC4899)) {
                    heroStatusContent(
                        viewModel,
                        serviceRunning,
                        caps,
                        lockedOutput,
                        lockedInput,
                        lastError,
                        activeMode,
                        localProfilesOpen
                    )
                }
            }
        }
        item {
            StaggeredEntrance(index = 1) {
                StudioSurfaceCard {
                    outputsContent(outputs, viewModel, lockedOutput, renamingDevice, renameDraft)
                }
            }
        }
        item {
            StaggeredEntrance(index = 2) {
                StudioSurfaceCard {
                    // Read once so the button label and the level bar below agree within one
                    // composition.
                    val isTestingMicNow = isTestingMic
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "Input Microphone",
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleSmall
                        )
                        // Without record permission a tap only requests RECORD_AUDIO and does not
                        // toggle the test. Keying on viewModel and launcher keeps the same lambda
                        // across recompositions, so the button is not handed a new onClick each
                        // time.
                        val onTestMicClick = remember(viewModel, micPermLauncher) {
                            {
                                if (viewModel.hasRecordPermission()) {
                                    viewModel.toggleMicTest()
                                } else {
                                    micPermLauncher.launch(Manifest.permission.RECORD_AUDIO)
                                }
                            }
                        }
                        ZenvolixSecondaryButton(onClick = onTestMicClick, height = 34.dp) {
                            Icon(
                                imageVector = Lucide.Mic,
                                contentDescription = null,
                                modifier = Modifier.size(14.dp)
                            )
                            Spacer(Modifier.width(5.dp))
                            Text(
                                text = if (isTestingMicNow) "Stop Test" else "Test Mic",
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }
                    if (isTestingMicNow) {
                        Spacer(Modifier.height(10.dp))
                        // The floor keeps a sliver of the bar visible during silence and the cap
                        // stops overshoot, so 0.0 draws as 0.04 and 1.3 as 1.0. The active flag
                        // reads the raw value against 0.03, just below that floor, so a silent mic
                        // shows a minimal but inactive bar.
                        val micLevel = animatedMic.coerceIn(0.04f, 1.0f)
                        StudioWavyProgressBar(
                            progress = micLevel,
                            isActive = animatedMic > 0.03f,
                            waveGain = 110,
                            tint = Color(0xFFEC4899)
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                    Column(
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Passing null clears the locked input. The auto tile then shows as
                        // selected, because selection is judged by lockedInput == null.
                        val onFollowDefaultInput = remember(viewModel) {
                            { viewModel.selectInput(null) }
                        }
                        AutoDefaultTile(
                            label = "Follow OEM / Realme mic selection",
                            isSelected = lockedInput == null,
                            onClick = onFollowDefaultInput
                        )
                        // Every input gets its own tile after the auto tile, and an empty list
                        // leaves only the auto tile.
                        inputs.forEach { device ->
                            val locked = device.isLocked()
                            // Keyed on the device so a changed device in the list gets a fresh
                            // callback rather than one bound to the old entry.
                            val onSelect = remember(viewModel, device) {
                                { selectInputDevice(viewModel, device) }
                            }
                            // Keyed only on device; the rename state holders are captured as
                            // passed in and are not keys.
                            val onRename = remember(device) {
                                { beginRenameDevice(device, renamingDevice, renameDraft) }
                            }
                            AudioDeviceTile(device, locked, onSelect, onRename)
                        }
                    }
                }
            }
        }
    }
}
