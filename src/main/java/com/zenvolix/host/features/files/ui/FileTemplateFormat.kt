package com.zenvolix.host.features.files.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

// Local data class
internal data class FileTemplateFormat(
    val label: String,
    val ext: String,
    val icon: ImageVector,
    val tint: Color,
    val defaultBaseName: String
)
