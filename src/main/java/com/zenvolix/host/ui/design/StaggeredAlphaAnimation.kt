/*
 * Fades an alpha Animatable up to 1 with a 220 ms tween using FastOutSlowIn easing, suspending the
 * caller until it finishes.
 */
package com.zenvolix.host.ui.design

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun animateStaggeredAlpha(alpha: Animatable<Float, AnimationVector1D>) {
    // The fade starts from the value alpha already holds, so a caller must set it below 1 first
    // for anything visible to happen.
    alpha.animateTo(1f, animationSpec = tween(durationMillis = 220, easing = FastOutSlowInEasing))
}
