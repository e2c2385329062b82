package com.zenvolix.host.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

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
