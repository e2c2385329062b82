package com.zenvolix.host.features.audio.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zenvolix.host.features.audio.AudioDevice
import com.zenvolix.host.features.audio.RoutingMode
import com.zenvolix.host.features.audio.SystemCapabilities

// Small helpers that read and write the state values used by the audio screen's UI.
private fun State<Boolean>.readServiceRunning(): Boolean = value
private fun State<Boolean>.readRequiresAdbDialog(): Boolean = value
private fun State<List<AudioDevice>>.readOutputs(): List<AudioDevice> = value
private fun State<List<AudioDevice>>.readInputs(): List<AudioDevice> = value
private fun State<AudioDevice>.readLockedOutput(): AudioDevice = value
private fun State<AudioDevice>.readLockedInput(): AudioDevice = value
private fun State<RoutingMode>.readActiveMode(): RoutingMode = value
private fun State<SystemCapabilities>.readCaps(): SystemCapabilities = value
private fun State<String>.readLastError(): String = value
private fun State<Float>.readMicLevel(): Float = value
private fun State<Boolean>.readIsTestingMic(): Boolean = value
private fun State<Boolean>.readIsRefreshing(): Boolean = value
private fun MutableState<Boolean>.readLocalProfilesOpen(): Boolean = value
/**
 * A write invalidates every scope that read this state. Under the default structural equality
 * policy, writing an equal value triggers no recomposition.
 */
private fun MutableState<Boolean>.writeLocalProfilesOpen(open: Boolean) { value = open }
private fun MutableState<AudioDevice?>.readRenamingDevice(): AudioDevice? = value
private fun MutableState<AudioDevice?>.writeRenamingDevice(device: AudioDevice?) { value = device }
private fun MutableState<String>.readRenameDraft(): String = value
private fun MutableState<String>.writeRenameDraft(draft: String) { value = draft }
private fun State<Float>.readAnimatedMic(): Float = value
