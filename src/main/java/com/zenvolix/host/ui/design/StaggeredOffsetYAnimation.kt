/*
 * Springs a vertical offset Animatable back to 0, suspending until the spring settles or the
 * coroutine is cancelled.
 */
package com.zenvolix.host.ui.design

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring

internal suspend fun animateStaggeredOffsetY(offsetY: Animatable<Float, AnimationVector1D>) {
    // A damping ratio of 0.8 is below 1, so the offset can overshoot zero slightly before
    // settling.
    offsetY.animateTo(0f, animationSpec = spring(stiffness = Spring.StiffnessMediumLow, dampingRatio = 0.8f))
}
