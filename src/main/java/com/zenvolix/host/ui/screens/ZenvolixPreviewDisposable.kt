package com.zenvolix.host.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

internal class ZenvolixPreviewDisposable(
    private val track: VideoTrack,
    private val renderer: SurfaceViewRenderer,
) : DisposableEffectResult {
    override fun dispose() {
        // The sink is detached before release. Separate runCatching blocks let release still run
        // if removal throws.
        runCatching { track.removeSink(renderer) }
        runCatching { renderer.release() }
    }
}
