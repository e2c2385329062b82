/*
 * Springs a scale Animatable to 1 with medium-low stiffness, suspending the caller until the
 * spring settles or is cancelled.
 */
package com.zenvolix.host.ui.design

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring

internal suspend fun animateStaggeredScale(scale: Animatable<Float, AnimationVector1D>) {
    // With a damping ratio of 0.8, the scale can briefly pass 1 before it settles, starting from
    // whatever value the caller set.
    scale.animateTo(1f, animationSpec = spring(stiffness = Spring.StiffnessMediumLow, dampingRatio = 0.8f))
}
