package com.zenvolix.host.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

/** Fades the intro in to full opacity over 420 ms. */
private class OnboardingIntroAlphaAnimation(
    private val introAlpha: Animatable<Float, AnimationVector1D>,
) {
    /**
     * Suspends until opacity reaches 1f or the calling coroutine is cancelled.
     */
    suspend fun animate() { introAlpha.animateTo(1f, tween(420, easing = FastOutSlowInEasing)) }
}
