/*
 * Renders one terminal entry, looked up by index in a shared list, as monospace text inside a lazy
 * list item. Commands show a colored prompt followed by the command text. Errors sit in a tinted
 * rounded box, and other output is plain grey text. Command is checked before error, so an entry
 * flagged as both is drawn as a command.
 */
package com.zenvolix.host.features.shell.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenvolix.host.core.adb.TerminalEntry
import com.zenvolix.host.ui.theme.ZenvolixPalette

/**
 * Holds the list so the index passed in by the lazy list resolves to an entry; an index outside
 * the list throws.
 */
internal class TerminalEntryItem(
    private val items: List<TerminalEntry>,
) {
    @Composable
    fun LazyItemScope.TerminalEntryContent(index: Int) {
        val entry = items[index]
        if (entry.isCommand) {
            // Strips one leading "$ " and then any remaining leading whitespace so the prompt is
            // not drawn twice; for example "$   ls" becomes "ls", and text without the prefix is
            // only left-trimmed.
            val command = entry.text.removePrefix("$ ").trimStart()
            // Prompt and command get separate span styles, so the prompt stays emerald and bold
            // while the command is near-white.
            val annotatedCommand = buildAnnotatedString {
                withStyle(SpanStyle(color = ZenvolixPalette.emerald400, fontWeight = FontWeight.Bold)) {
                    append("$ ")
                }
                withStyle(SpanStyle(color = Color(0xFFF8FAFC), fontWeight = FontWeight.SemiBold)) {
                    append(command)
                }
            }
            Text(
                text = annotatedCommand,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
                fontFamily = FontFamily.Monospace,
                fontSize = 12.sp,
                lineHeight = 17.sp,
            )
        } else if (entry.isError) {
            // Clip comes before background so the tint follows the rounded corners, and padding
            // comes after it so the text sits inside the tinted area.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(6.dp))
                    .background(ZenvolixPalette.Rose500.copy(alpha = 0.10f))
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = entry.text,
                    color = ZenvolixPalette.Rose400,
                    fontFamily = FontFamily.Monospace,
                    fontSize = 12.sp,
                    lineHeight = 17.sp,
                )
            }
        } else {
            // Plain output uses a slightly taller line height than commands and errors.
            Text(
                text = entry.text,
                color = Color(0xFFCBD5E1),
                fontFamily = FontFamily.Monospace,
                fontSize = 12.sp,
                lineHeight = 17.5.sp,
            )
        }
    }
}
