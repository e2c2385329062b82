/*
 * Builds the studio's Compose building blocks: cards, tiles, buttons, status dots, text inputs,
 * animated progress and shimmer, and the app chrome of top bar, FAB menu, selection bar, dock and
 * backdrop. Each piece reads its shapes and colours from LocalStudioTokens.current or
 * MaterialTheme at composition time. Larger pieces are assembled from smaller ones: the FAB menu
 * stacks StudioNestedTile and StudioIconTile inside a StudioSurfaceCard, the top bar uses
 * StudioIconButton and StudioStatusDot, and StatusTone.color feeds both the dot and the pill. The
 * chrome composables hold no state beyond their animations. Callers own visibility flags and
 * handlers and pass them in as plain values and lambdas.
 */
package com.zenvolix.host.ui.design

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.ArrowLeft
import com.composables.icons.lucide.LayoutGrid
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Moon
import com.composables.icons.lucide.Search
import com.composables.icons.lucide.Sun
import com.composables.icons.lucide.SunMoon
import com.zenvolix.host.data.ThemeMode
import com.zenvolix.host.ui.theme.LocalStudioTokens
import com.zenvolix.host.ui.theme.ZenvolixPalette
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// The studio's building blocks. Every colour comes from LocalStudioTokens or the Material scheme
// that ZenvolixTheme sets, so a theme or accent change repaints them all.

enum class ButtonVariant { PRIMARY, SECONDARY }

/**
 * Fades, lifts and scales its content in, 45 ms later per index, so list cards arrive top to
 * bottom: index 3 starts 135 ms after index 0.
 */
@Composable
fun StaggeredEntrance(index: Int, content: @Composable () -> Unit) {
    // The entrance starts fully transparent, 18 dp low and at 97 % size. remember keeps the three
    // Animatables across recompositions, so a recomposition does not reset an entrance that is
    // already running.
    val alpha = remember { Animatable(0f) }
    val offsetY = remember { Animatable(18f) }
    val scale = remember { Animatable(0.97f) }
    // Keyed on Unit, the effect runs once when the item enters composition, and a later change of
    // index does not re-time it. Offset and scale run in child coroutines beside the alpha
    // animation, so all three start together after the delay.
    LaunchedEffect(Unit) {
        // Index 0 waits nothing. A negative index gives a negative delay, which delay treats as no
        // wait.
        delay(index * 45L)
        launch { animateStaggeredOffsetY(offsetY) }
        launch { animateStaggeredScale(scale) }
        animateStaggeredAlpha(alpha)
    }
    Box(
        Modifier.graphicsLayer {
            // The values are read inside the graphicsLayer block, so each animation frame updates
            // only the layer and does not recompose the content.
            this.alpha = alpha.value
            // The offset is held in dp and converted to pixels here: 18 dp at density 3 starts the
            // content 54 px lower.
            translationY = offsetY.value * density
            scaleX = scale.value
            scaleY = scale.value
        }
    ) { content() }
}

/**
 * The glassy card every screen is built from. The border runs from the highlight colour at the
 * top edge to the plain border below, which reads as light falling on the card.
 */
@Composable
fun StudioSurfaceCard(
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 24.dp,
    contentPadding: Dp = 16.dp,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val tokens = LocalStudioTokens.current
    // One shape object serves clip and border, so the fill, the ripple and the outline all share
    // the same corners.
    val shape = RoundedCornerShape(cornerRadius)
    // Modifier order matters here. clip comes before background and clickable, so the fill and the
    // ripple stay inside the corners. padding comes last, so the whole card, padding included, is
    // the tap target while the content sits inset. When onClick is null, no clickable is added, so
    // the card gets no ripple and no click semantics.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(tokens.surface)
            .border(1.dp, Brush.verticalGradient(listOf(tokens.highlight, tokens.border)), shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(contentPadding),
        content = content,
    )
}

/**
 * A plain card that uses the surface card's defaults of 24 dp corners and 16 dp padding, with no
 * click handler.
 */
@Composable
fun StudioCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) =
    StudioSurfaceCard(modifier, content = content)

/** A card washed with the accent from its top corner, for the first card of a screen. */
@Composable
fun StudioHeroCard(accentColor: Color, content: @Composable ColumnScope.() -> Unit) {
    val tokens = LocalStudioTokens.current
    val shape = RoundedCornerShape(26.dp)
    // Two backgrounds stack: the opaque surface first, then the accent gradient over it, running
    // from 16 % accent at the top-left to clear at the bottom-right. The border is a flat 28 %
    // accent rather than the highlight gradient the surface card uses.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(tokens.surface)
            .background(Brush.linearGradient(listOf(accentColor.copy(alpha = 0.16f), Color.Transparent)))
            .border(1.dp, accentColor.copy(alpha = 0.28f), shape)
            .padding(18.dp),
        content = content,
    )
}

/** An unpadded inset surface; the caller pads what it puts inside. */
@Composable
fun StudioPanel(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val tokens = LocalStudioTokens.current
    val shape = RoundedCornerShape(tokens.elementRadius)
    // Unlike the cards, the panel does not fill the width, so it sizes to its content unless the
    // caller's modifier says otherwise.
    Column(
        modifier = modifier.clip(shape).background(tokens.secondarySurface).border(1.dp, tokens.separator, shape),
        content = content,
    )
}

/** A row inside a card. An active tile takes the accent, as the selected module or device. */
@Composable
fun StudioNestedTile(
    modifier: Modifier = Modifier,
    active: Boolean = false,
    onClick: (() -> Unit)? = null,
    contentPadding: PaddingValues = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
    content: @Composable RowScope.() -> Unit,
) {
    val tokens = LocalStudioTokens.current
    val shape = RoundedCornerShape(tokens.elementRadius)
    // Only the fill animates between the 12 % accent and the plain surface. The border below
    // switches at once.
    val background by animateColorAsState(
        if (active) tokens.brand.copy(alpha = 0.12f) else tokens.secondarySurface,
        label = "tile_background",
    )
    // As in the surface card, clickable comes after clip and before padding, and it is added only
    // when onClick is given.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(background)
            .border(1.dp, if (active) tokens.brand.copy(alpha = 0.45f) else tokens.separator, shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(contentPadding),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/** An icon on a soft square of its own tint. */
@Composable
fun StudioIconTile(
    icon: ImageVector,
    contentDescription: String? = null,
    tint: Color = LocalStudioTokens.current.brand,
    size: Dp = 40.dp,
    iconSize: Dp = 20.dp,
    cornerRadius: Dp = 12.dp,
) {
    // The square behind the icon is the tint at 14 % alpha, so the tile's colour always matches
    // its icon. The default tint is read from the tokens at the call site.
    Box(
        modifier = Modifier.size(size).clip(RoundedCornerShape(cornerRadius)).background(tint.copy(alpha = 0.14f)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription, Modifier.size(iconSize), tint = tint)
    }
}

/** A square icon button; while loading it shows a spinner and ignores taps. */
@Composable
fun StudioIconButton(
    icon: ImageVector,
    contentDescription: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    loading: Boolean = false,
    tint: Color = MaterialTheme.colorScheme.onSurface,
) {
    val tokens = LocalStudioTokens.current
    val shape = RoundedCornerShape(12.dp)
    // clickable is disabled while loading, so taps are dropped rather than queued. onClickLabel
    // reuses contentDescription for accessibility services.
    Box(
        modifier = modifier
            .size(40.dp)
            .clip(shape)
            .background(tokens.secondarySurface)
            .border(1.dp, tokens.separator, shape)
            .clickable(enabled = !loading, role = Role.Button, onClickLabel = contentDescription, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The 16 dp spinner takes the place of the 18 dp icon inside the same fixed 40 dp box, so
        // the button keeps its size.
        if (loading) {
            CircularProgressIndicator(Modifier.size(16.dp), color = tokens.brand, strokeWidth = 2.dp)
        } else {
            Icon(icon, contentDescription, Modifier.size(18.dp), tint = tint)
        }
    }
}

/**
 * Builds an icon-and-label button and hands one shared body to the primary or the secondary
 * button. It passes no isLoading, so its primary variant never shows a spinner. Each variant keeps
 * its own default height, 48 dp for primary and 44 dp for secondary.
 */
@Composable
fun StudioButton(
    onClick: () -> Unit,
    icon: ImageVector,
    contentDescription: String?,
    text: String,
    variant: ButtonVariant,
    modifier: Modifier = Modifier,
) {
    // The body is a RowScope lambda, the receiver both button contents expect: a 16 dp icon, an 8
    // dp gap, then the label.
    val body: @Composable RowScope.() -> Unit = {
        Icon(icon, contentDescription, Modifier.size(16.dp))
        Spacer(Modifier.width(8.dp))
        Text(text, style = MaterialTheme.typography.labelLarge)
    }
    when (variant) {
        ButtonVariant.PRIMARY -> ZenvolixPrimaryButton(onClick, modifier, content = body)
        ButtonVariant.SECONDARY -> ZenvolixSecondaryButton(onClick, modifier, content = body)
    }
}

/** The accent-filled button. While loading it shows a spinner in place of its label. */
@Composable
fun ZenvolixPrimaryButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = 48.dp,
    isLoading: Boolean = false,
    content: @Composable RowScope.() -> Unit,
) {
    val tokens = LocalStudioTokens.current
    // Only containerColor and contentColor are set. While loading, enabled is false, so Material's
    // default disabled colours apply.
    Button(
        onClick = onClick,
        modifier = modifier.height(height),
        enabled = !isLoading,
        shape = RoundedCornerShape(tokens.elementRadius),
        colors = ButtonDefaults.buttonColors(containerColor = tokens.brand, contentColor = MaterialTheme.colorScheme.onPrimary),
        contentPadding = PaddingValues(horizontal = 16.dp),
    ) {
        if (isLoading) {
            // LocalContentColor here is the colour the Button gives its content, so the spinner
            // matches the label it replaces in both the enabled and the disabled state.
            CircularProgressIndicator(Modifier.size(18.dp), color = LocalContentColor.current, strokeWidth = 2.dp)
        } else {
            content()
        }
    }
}

/**
 * The outlined counterpart of the primary button, with a secondary surface fill, a separator
 * border and a minimum width so short labels still get a full-size target. It has no loading
 * state; callers pass enabled instead.
 */
@Composable
fun ZenvolixSecondaryButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = 44.dp,
    minWidth: Dp = ButtonDefaults.MinWidth,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    val tokens = LocalStudioTokens.current
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.height(height).widthIn(min = minWidth),
        enabled = enabled,
        shape = RoundedCornerShape(tokens.elementRadius),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = tokens.secondarySurface,
            contentColor = MaterialTheme.colorScheme.onSurface,
        ),
        border = BorderStroke(1.dp, tokens.separator),
        contentPadding = PaddingValues(horizontal = 14.dp),
        content = content,
    )
}

/**
 * A borderless text button whose content takes the brighter accent.
 */
@Composable
fun ZenvolixTextButton(onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
    TextButton(
        onClick = onClick,
        colors = ButtonDefaults.textButtonColors(contentColor = LocalStudioTokens.current.brandBright),
        content = content,
    )
}

/**
 * The function is composable only because two branches read LocalStudioTokens. Success and warning
 * use fixed palette shades, so they stay the same in light and dark themes, while error follows
 * the Material scheme.
 */
@Composable
private fun StatusTone.color(): Color = when (this) {
    StatusTone.SUCCESS -> ZenvolixPalette.emerald500
    StatusTone.WARNING -> ZenvolixPalette.amber500
    StatusTone.ERROR -> MaterialTheme.colorScheme.error
    StatusTone.ACCENT -> LocalStudioTokens.current.brand
    StatusTone.NEUTRAL -> LocalStudioTokens.current.mutedText
}

/** A coloured dot and its label; a pulsing dot marks a live state. */
@Composable
fun StudioStatusDot(label: String, tone: StatusTone, modifier: Modifier = Modifier, pulse: Boolean = true) {
    val color = tone.color()
    // The alpha moves from 1 to 0.3 over 900 ms and back again. The transition keeps running even
    // when pulse is off; its value is simply not read then.
    val glow = rememberInfiniteTransition(label = "status_pulse").animateFloat(
        initialValue = 1f,
        targetValue = 0.3f,
        animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse),
        label = "status_alpha",
    )
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // graphicsLayer comes before background, so the alpha fades only the 8 dp dot and leaves
        // the label untouched.
        Box(
            Modifier
                .size(8.dp)
                .graphicsLayer { alpha = if (pulse) glow.value else 1f }
                .background(color, CircleShape)
        )
        Spacer(Modifier.width(6.dp))
        // The label is kept to one line with an ellipsis, so a long status is cut off rather than
        // wrapped.
        Text(
            label,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurface,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * A static version of the status dot on a 12 % tinted capsule. The background and padding go in
 * through the dot's modifier, so they wrap the whole row of dot and label.
 */
@Composable
fun StudioStatusPill(label: String, tone: StatusTone) {
    StudioStatusDot(
        label,
        tone,
        Modifier.background(tone.color().copy(alpha = 0.12f), CircleShape).padding(horizontal = 10.dp, vertical = 5.dp),
        pulse = false,
    )
}

/**
 * Stacks the title over the subtitle at full width. The subtitle takes the variant colour so it
 * reads as secondary.
 */
@Composable
fun StudioSectionHeader(title: String, subtitle: String) {
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface)
        Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * A centred placeholder for empty lists: a large icon tile, a title, a subtitle and an optional
 * hint.
 */
@Composable
fun StudioEmptyState(
    icon: ImageVector,
    title: String,
    subtitle: String,
    secondaryHint: String? = null,
    iconTint: Color = LocalStudioTokens.current.brand,
) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        StudioIconTile(icon, tint = iconTint, size = 56.dp, iconSize = 26.dp, cornerRadius = 18.dp)
        Spacer(Modifier.height(12.dp))
        Text(title, style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.onSurface, textAlign = TextAlign.Center)
        Spacer(Modifier.height(4.dp))
        Text(
            subtitle,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        // With no hint, both the 8 dp spacer and the text are left out, so no extra gap remains at
        // the bottom.
        if (secondaryHint != null) {
            Spacer(Modifier.height(8.dp))
            Text(
                secondaryHint,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * A thin wrapper that draws text with an explicit colour and style.
 */
@Composable
fun StudioText(text: String, color: Color, style: TextStyle) = Text(text, color = color, style = style)

/**
 * A square gap that uses the same size for width and height, so it works in rows and columns
 * alike.
 */
@Composable
fun StudioSpacer(size: Dp) = Spacer(Modifier.size(size))

/**
 * Shows a device as a fixed nested tile that is neither active nor clickable: a small icon tile,
 * then the name and subtitle.
 */
@Composable
fun StudioDeviceTile(icon: ImageVector, name: String, subtitle: String) {
    StudioNestedTile {
        StudioIconTile(icon, size = 36.dp, iconSize = 17.dp)
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the text column the width left after the icon, so a long name is
        // ellipsized instead of overflowing the tile.
        Column(Modifier.weight(1f)) {
            Text(name, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
fun StudioTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String? = null,
    leadingIcon: ImageVector? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    val tokens = LocalStudioTokens.current
    // The placeholder and leadingIcon slots are filled only when values are given; null leaves the
    // slot empty. singleLine keeps the field one row high.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it) } },
        leadingIcon = leadingIcon?.let { { Icon(it, contentDescription = null, modifier = Modifier.size(18.dp)) } },
        trailingIcon = trailingIcon,
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        singleLine = true,
        shape = RoundedCornerShape(tokens.elementRadius),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = tokens.brand,
            unfocusedBorderColor = tokens.separator,
            focusedLabelColor = tokens.brand,
            cursorColor = tokens.brand,
        ),
    )
}

@Composable
fun StudioSearchBar(query: String, onQueryChange: (String) -> Unit, placeholder: String) {
    val tokens = LocalStudioTokens.current
    // A pill-shaped variant of the text field with a fixed search icon and no label. Its fill is
    // the secondary surface whether or not it has focus.
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(placeholder, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        leadingIcon = { Icon(Lucide.Search, contentDescription = null, modifier = Modifier.size(18.dp)) },
        singleLine = true,
        shape = CircleShape,
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = tokens.brand,
            unfocusedBorderColor = tokens.separator,
            focusedContainerColor = tokens.secondarySurface,
            unfocusedContainerColor = tokens.secondarySurface,
            cursorColor = tokens.brand,
        ),
    )
}

/** Equal segments in a pill track; the selected one is filled with the accent. */
@Composable
fun StudioSegmentedControl(options: List<String>, selected: Int, onSelect: (Int) -> Unit, modifier: Modifier = Modifier) {
    val tokens = LocalStudioTokens.current
    // The 3 dp inner padding leaves a rim of track around the segments, so the selected pill sits
    // inset from the track's edge.
    Row(
        modifier
            .fillMaxWidth()
            .clip(CircleShape)
            .background(tokens.secondarySurface)
            .border(1.dp, tokens.separator, CircleShape)
            .padding(3.dp)
    ) {
        // Each option gets weight 1f, so three options split the track into thirds whatever their
        // text length. A selected index outside the options, such as -1, fills no segment.
        options.forEachIndexed { index, option ->
            val isSelected = index == selected
            // The animation is called inside the loop, so each segment keeps its own animated
            // fill, tied to its position in the list.
            val fill by animateColorAsState(if (isSelected) tokens.brand else Color.Transparent, label = "segment")
            // selectable with Role.Tab reports each segment to accessibility as a tab with a
            // selected state. A tap always reports its index, even when that segment is already
            // selected.
            Box(
                Modifier
                    .weight(1f)
                    .clip(CircleShape)
                    .background(fill)
                    .selectable(isSelected, role = Role.Tab, onClick = { onSelect(index) })
                    .padding(vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    option,
                    style = MaterialTheme.typography.labelLarge,
                    color = if (isSelected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * An alias of the segmented control that uses the default modifier.
 */
@Composable
fun StudioSegmentedPill(options: List<String>, selectedIndex: Int, onSelected: (Int) -> Unit) =
    StudioSegmentedControl(options, selectedIndex, onSelected)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StudioPullToRefreshBox(
    isRefreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // One state object drives both the box and the indicator, so the indicator follows the pull
    // distance.
    val state = rememberPullToRefreshState()
    // The indicator is supplied here so it can be tinted with the accent and pinned to the top
    // centre.
    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = onRefresh,
        modifier = modifier,
        state = state,
        indicator = {
            PullToRefreshDefaults.Indicator(
                state = state,
                isRefreshing = isRefreshing,
                modifier = Modifier.align(Alignment.TopCenter),
                color = LocalStudioTokens.current.brand,
            )
        },
        content = content,
    )
}

/** A modal sheet that opens fully expanded, with the studio drag handle. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StudioBottomSheet(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // skipPartiallyExpanded opens the sheet straight to full height, with no half-open stop in
    // between.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = MaterialTheme.colorScheme.surface,
        dragHandle = StudioDesignSlots.dragHandle,
        content = content,
    )
}

/**
 * A sine wave up to [progress] over a faint straight track. The wave travels while [isActive];
 * [waveGain] scales its height in percent (110 makes a loud microphone look louder), and [steps]
 * cuts the track into that many parts, one per step to reach.
 */
@Composable
fun StudioWavyProgressBar(
    progress: Float,
    isActive: Boolean = true,
    steps: Int = 0,
    waveGain: Int = 100,
    tint: Color = LocalStudioTokens.current.brand,
) {
    // Out-of-range progress is clamped first, so 1.4 draws a full bar and -0.2 an empty one. The
    // animated value then eases toward the new target instead of jumping to it.
    val shown by animateFloatAsState(progress.coerceIn(0f, 1f), label = "wave_progress")
    // The phase runs from 0 to 2π linearly every 1400 ms and then restarts. One full cycle moves
    // the wave exactly one wavelength, so the restart cannot be seen.
    val phase = rememberInfiniteTransition(label = "wave").animateFloat(
        initialValue = 0f,
        targetValue = (2 * PI).toFloat(),
        animationSpec = infiniteRepeatable(tween(1400, easing = LinearEasing)),
        label = "wave_phase",
    )
    // The colour is read here because colorScheme is a composable read and the Canvas draw block
    // is not composable.
    val gap = MaterialTheme.colorScheme.surface
    Canvas(Modifier.fillMaxWidth().height(14.dp)) {
        val mid = size.height / 2
        val stroke = 4.dp.toPx()
        // The faint track runs the full width underneath the wave.
        drawLine(tint.copy(alpha = 0.18f), Offset(0f, mid), Offset(size.width, mid), stroke, StrokeCap.Round)
        // Wave height scales with waveGain as a percentage: 3 dp at the default 100, 3.3 dp at
        // 110, and flat at 0.
        val amplitude = 3.dp.toPx() * waveGain / 100f
        val wavelength = 22.dp.toPx()
        // With isActive false the phase is held at 0, so the wave freezes in place instead of
        // travelling.
        val shift = if (isActive) phase.value else 0f
        val end = size.width * shown
        val wave = Path()
        var x = 0f
        // The wave is built from points every 2 px up to the progress end. Subtracting the phase
        // inside sin shifts the wave toward larger x as the phase grows, so it travels to the
        // right. At progress 0 only the starting point at x = 0 is added.
        while (x <= end) {
            val y = mid + amplitude * sin(2 * PI.toFloat() * x / wavelength - shift)
            if (x == 0f) wave.moveTo(x, y) else wave.lineTo(x, y)
            x += 2f
        }
        drawPath(wave, tint, style = Stroke(stroke, cap = StrokeCap.Round))
        // Each dot is painted in the surface colour over the bar, cutting it at a step boundary.
        // With steps = 4 the cuts fall at 25 %, 50 % and 75 % of the width; with 0 or 1 there are
        // none.
        for (step in 1 until steps) {
            drawCircle(gap, radius = stroke / 2, center = Offset(size.width * step / steps, mid))
        }
    }
}

/** A placeholder block with a light band sweeping across it while content loads. */
@Composable
fun StudioShimmerBox(modifier: Modifier = Modifier, corner: Dp) {
    val tokens = LocalStudioTokens.current
    // The sweep runs from -1 to 2 widths every 1200 ms and then restarts, so the band starts fully
    // off the left edge and ends fully off the right.
    val sweep = rememberInfiniteTransition(label = "shimmer").animateFloat(
        initialValue = -1f,
        targetValue = 2f,
        animationSpec = infiniteRepeatable(tween(1200, easing = LinearEasing)),
        label = "shimmer_sweep",
    )
    Box(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(corner))
            .background(tokens.secondarySurface)
            .drawBehind {
                // The band is one width wide, centred on x and slanted from top to bottom. At
                // sweep 0.5 on a 400 px box it spans 0 to 400 px; at -1 it lies between -600 and
                // -200 px. The value is read in the draw block, so only drawing repeats each
                // frame.
                val x = size.width * sweep.value
                drawRect(
                    Brush.linearGradient(
                        listOf(Color.Transparent, tokens.highlight.copy(alpha = 0.35f), Color.Transparent),
                        start = Offset(x - size.width / 2, 0f),
                        end = Offset(x + size.width / 2, size.height),
                    )
                )
            }
    )
}

/** A figure that rolls up into its new value when it changes. */
@Composable
fun StudioAnimatedMetric(value: String, style: TextStyle) {
    // slideInVertically { it / 2 } starts the new value half its own height lower. A 40 px line
    // rises from 20 px down as it fades in, while the old value fades out in place.
    AnimatedContent(
        targetState = value,
        transitionSpec = { (fadeIn() + slideInVertically { it / 2 }) togetherWith fadeOut() },
        label = "metric",
    ) { shown ->
        Text(shown, style = style, fontWeight = FontWeight.Bold, maxLines = 1, color = MaterialTheme.colorScheme.onSurface)
    }
}

/**
 * The bar above every route: back (settings only), the title with the route's status, the
 * route's own actions, and the theme button, whose icon shows the current mode and whose tap
 * moves System → Light → Dark.
 */
@Composable
fun StudioCompactTopBar(
    title: String,
    themeMode: ThemeMode,
    onCycleTheme: () -> Unit,
    isHostRoute: Boolean,
    statusLabel: String?,
    statusTone: StatusTone,
    onBack: (() -> Unit)?,
    extraContent: (@Composable () -> Unit)?,
) {
    // statusBarsPadding keeps the row clear of the system status bar.
    Row(
        Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onBack also acts as the flag: the back button and its 10 dp gap appear only when a
        // handler is given.
        if (onBack != null) {
            StudioIconButton(Lucide.ArrowLeft, "Back", onBack)
            Spacer(Modifier.width(10.dp))
        }
        // weight(1f) gives the title column the space left by the buttons, so a long title is
        // ellipsized instead of pushing the theme button off the row.
        Column(Modifier.weight(1f)) {
            // Home carries the app's name, so it gets the larger headline.
            Text(
                title,
                style = if (isHostRoute) MaterialTheme.typography.headlineSmall else MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The status line uses the pulsing dot. A null label leaves the title alone in the
            // column.
            if (statusLabel != null) StudioStatusDot(statusLabel, statusTone)
        }
        // Route actions sit between the title and the theme button, with an 8 dp gap before the
        // theme button.
        if (extraContent != null) {
            extraContent()
            Spacer(Modifier.width(8.dp))
        }
        // The icon depends only on the current mode. The change of mode itself is left to
        // onCycleTheme.
        StudioIconButton(
            icon = when (themeMode) {
                ThemeMode.SYSTEM -> Lucide.SunMoon
                ThemeMode.LIGHT -> Lucide.Sun
                ThemeMode.DARK -> Lucide.Moon
            },
            contentDescription = "Theme: ${themeMode.label}",
            onClick = onCycleTheme,
        )
    }
}

/**
 * The files FAB menu: a scrim over the screen and the options stacked above the dock. Picking an
 * option closes the menu before running it; tapping the scrim only closes it.
 */
@Composable
fun StudioFabMenu(visible: Boolean, options: List<FabMenuOption>, onDismiss: () -> Unit) {
    // AnimatedVisibility removes the menu from composition once it has faded out, so each opening
    // composes the options again and replays their staggered entrance.
    AnimatedVisibility(visible, enter = fadeIn(), exit = fadeOut()) {
        // The scrim's clickable passes null for both interactionSource and indication, so a tap
        // outside the card closes the menu with no ripple. navigationBarsPadding comes after
        // background, so the dim also covers the navigation bar area while the card stays above
        // it. The 96 dp bottom padding lifts the card clear of the dock.
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.32f))
                .clickable(interactionSource = null, indication = null, onClick = onDismiss)
                .navigationBarsPadding()
                .padding(start = 16.dp, end = 16.dp, bottom = 96.dp),
            contentAlignment = Alignment.BottomEnd,
        ) {
            // The card is 300 dp wide with 8 dp padding and is anchored bottom-end by the scrim
            // Box.
            StudioSurfaceCard(Modifier.width(300.dp), cornerRadius = 22.dp, contentPadding = 8.dp) {
                options.forEachIndexed { index, option ->
                    if (index > 0) Spacer(Modifier.height(6.dp))
                    // Options are staggered by their index: with four options, the last one starts
                    // 135 ms after the first.
                    StaggeredEntrance(index) {
                        // onDismiss runs before the option's own action, so any sheet that action
                        // opens appears while the menu is already closing.
                        StudioNestedTile(onClick = { onDismiss(); option.onClick() }) {
                            StudioIconTile(option.icon, tint = option.tint, size = 36.dp, iconSize = 17.dp)
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f)) {
                                Text(option.label, style = MaterialTheme.typography.titleSmall)
                                // A null subtitle leaves only the label, so the tile gets no empty
                                // second line.
                                if (option.subtitle != null) {
                                    Text(
                                        option.subtitle,
                                        style = MaterialTheme.typography.labelSmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** The bar over the dock while files are selected: clear, the count, then the actions. */
@Composable
fun StudioSelectionBar(
    visible: Boolean,
    count: Int,
    actions: List<SelectionAction>,
    onClear: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val tokens = LocalStudioTokens.current
    val shape = RoundedCornerShape(22.dp)
    // The caller's modifier goes on AnimatedVisibility, so its alignment and padding apply whether
    // or not the bar is shown. Enter and exit slide by the bar's full height.
    AnimatedVisibility(
        visible,
        modifier,
        enter = slideInVertically { it } + fadeIn(),
        exit = slideOutVertically { it } + fadeOut(),
    ) {
        Row(
            Modifier
                .padding(horizontal = 12.dp)
                .clip(shape)
                .background(tokens.dockSurface)
                .border(1.dp, tokens.dockBorder, shape)
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The clear button is a 30 dp accent circle that holds the shared white X icon.
            Box(
                Modifier.size(30.dp).clip(CircleShape).background(tokens.brand).clickable(onClick = onClear),
                contentAlignment = Alignment.Center,
            ) { StudioDesignSlots.clearSelectionIcon() }
            // The count is shown exactly as passed, with no cap or abbreviation: 1200 selected
            // reads "1200".
            Text(
                "$count",
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.padding(horizontal = 10.dp),
            )
            // The actions scroll sideways rather than shrink, so any number of them keep their
            // full size on a narrow screen.
            Row(Modifier.horizontalScroll(rememberScrollState())) {
                actions.forEach { action ->
                    val color = if (action.isDestructive) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
                    // A destructive action paints both its icon and its label in the error colour.
                    // The icon has no description because the label below names the action.
                    Column(
                        Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .clickable(onClick = action.onClick)
                            .padding(horizontal = 9.dp, vertical = 5.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Icon(action.icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = color)
                        Text(action.label, style = MaterialTheme.typography.labelSmall, color = color)
                    }
                }
            }
        }
    }
}

/**
 * The floating dock: the route's actions, then the module switcher button. A primary action is
 * filled with the accent, an active one tinted with it, and a loading one shows a spinner and
 * ignores taps.
 */
@Composable
fun StudioContextualBottomBar(
    actions: List<DockActionItem>,
    onOpenModuleSwitcher: () -> Unit,
    moduleSwitcherOpen: Boolean,
    modifier: Modifier = Modifier,
) {
    val tokens = LocalStudioTokens.current
    val shape = RoundedCornerShape(26.dp)
    // onPrimary is read once, outside the loop, and reused for primary actions and for the open
    // switcher button.
    val onPrimary = MaterialTheme.colorScheme.onPrimary
    Row(
        modifier
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .fillMaxWidth()
            .clip(shape)
            .background(tokens.dockSurface)
            .border(1.dp, tokens.dockBorder, shape)
            .padding(6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each action takes weight 1f, so the actions share equally the width left after the fixed
        // 48 dp switcher button.
        actions.forEach { action ->
            val fill by animateColorAsState(
                when {
                    // Primary is checked first, so an action that is both primary and active gets
                    // the full accent fill.
                    action.isPrimary -> tokens.brand
                    action.isActive -> tokens.brand.copy(alpha = 0.14f)
                    else -> Color.Transparent
                },
                label = "dock_fill",
            )
            // The content colour follows the same order: onPrimary on the full accent, brandBright
            // on the tinted fill, and the variant colour otherwise.
            val color = when {
                action.isPrimary -> onPrimary
                action.isActive -> tokens.brandBright
                else -> MaterialTheme.colorScheme.onSurfaceVariant
            }
            // clip comes before background and clickable, so the animated fill and the ripple stay
            // inside the 18 dp corners.
            Column(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(18.dp))
                    .background(fill)
                    .clickable(enabled = !action.isLoading, onClick = action.onClick)
                    .padding(vertical = 7.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The fixed 20 dp box holds either the spinner or the icon, so switching to
                // loading does not change the item's height and the label stays in place.
                Box(Modifier.size(20.dp), contentAlignment = Alignment.Center) {
                    if (action.isLoading) {
                        CircularProgressIndicator(Modifier.size(16.dp), color = color, strokeWidth = 2.dp)
                    } else {
                        Icon(action.icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = color)
                    }
                }
                Text(
                    action.label,
                    style = MaterialTheme.typography.labelSmall,
                    color = color,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The switcher button is filled with the accent while moduleSwitcherOpen is true. Its tap
        // only calls onOpenModuleSwitcher, which decides what opening does.
        Box(
            Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(if (moduleSwitcherOpen) tokens.brand else tokens.secondarySurface)
                .clickable(onClick = onOpenModuleSwitcher),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Lucide.LayoutGrid,
                contentDescription = "Modules",
                modifier = Modifier.size(20.dp),
                tint = if (moduleSwitcherOpen) onPrimary else MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}

/** The app's backdrop: the theme background with a soft accent glow from the top corner. */
@Composable
fun StudioAmbientBackground(content: @Composable BoxScope.() -> Unit) {
    val tokens = LocalStudioTokens.current
    // The glow is stronger on dark backgrounds: 16 % alpha in dark mode against 10 % in light
    // mode.
    val glow = tokens.brandGlow.copy(alpha = if (tokens.isDark) 0.16f else 0.10f)
    Box(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .drawBehind {
                // The glow is centred at 85 % of the width on the top edge, with a radius of one
                // full width. On a 1080 px screen it sits at (918, 0) and fades out 1080 px away,
                // so the top half of the circle lies above the screen.
                val center = Offset(size.width * 0.85f, 0f)
                drawCircle(Brush.radialGradient(listOf(glow, Color.Transparent), center, size.width), size.width, center)
            },
    ) {
        // Text the screens leave uncoloured takes the theme's on-background colour, not black.
        CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onBackground) { content() }
    }
}
