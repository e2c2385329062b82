/*
 * Builds a list of icons from this app's own XML resources and saves or shares one icon as a PNG.
 * getIcons reads the appfilter resource to map drawable names to a component package and class and
 * to mark the first 240 drawable entries. It then walks the drawable resource to build IconItem
 * entries, joining each with that map, and keeps the result in a field shared by all callers until
 * forceReload. exportIconPng and shareIconPng both pass an item's resId to renderDrawableToPng;
 * share then wraps the file in a FileProvider URI and starts a chooser.
 */
package com.zenvolix.host.features.icons

import android.content.Context
import android.content.Intent
import android.content.res.XmlResourceParser
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser

object IconPackRepository {
    /**
     * Null until the first load, after which getIcons returns it to every caller until forceReload
     * is set.
     */
    private var cachedIcons: List<IconItem>? = null

    suspend fun getIcons(
        context: Context,
        forceReload: Boolean = false
    ): List<IconItem> = withContext(Dispatchers.IO) {
        if (!forceReload && cachedIcons != null) {
            return@withContext cachedIcons!!
        }

        val res = context.resources
        val packageName = context.packageName

        val drawableToComponentMap = mutableMapOf<String, Pair<String, String>>()
        // Slots are counted per item entry with a non-blank drawable, not per distinct name, so a
        // repeated name still uses one of the 240 slots.
        val top240Drawables = mutableSetOf<String>()
        var top240Count = 0

        // Any failure while reading appfilter is swallowed; whatever was collected before it is
        // kept, and the drawable pass still runs.
        runCatching {
            // getIdentifier returns 0 when no such resource exists, which skips this pass.
            val appfilterResId = res.getIdentifier("appfilter", "xml", packageName)
            if (appfilterResId != 0) {
                val parser: XmlResourceParser = res.getXml(appfilterResId)
                // Closed however the parse ends, so the parser does not hold its resource.
                try {
                    var eventType = parser.eventType
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_TAG) {
                            if (parser.name == "item") {
                                val component = parser.getAttributeValue(null, "component")
                                val drawableName = parser.getAttributeValue(null, "drawable")
                                if (!drawableName.isNullOrBlank()) {
                                    if (top240Count < 240) {
                                        top240Drawables.add(drawableName)
                                        top240Count++
                                    }
                                    // The containsKey check keeps the first component seen for a
                                    // drawable and ignores later ones.
                                    if (!component.isNullOrBlank() && !drawableToComponentMap.containsKey(drawableName)) {
                                        // For example,
                                        // "ComponentInfo{com.example/com.example.Main}" becomes
                                        // "com.example/com.example.Main" and splits into package
                                        // "com.example" and class "com.example.Main"; with no
                                        // slash the class is "" and later becomes null.
                                        val cleanComp = component.removePrefix("ComponentInfo{").removeSuffix("}")
                                        val parts = cleanComp.split("/")
                                        val pkg = parts.getOrNull(0) ?: ""
                                        val cls = parts.getOrNull(1) ?: ""
                                        drawableToComponentMap[drawableName] = Pair(pkg, cls)
                                    }
                                }
                            }
                        }
                        eventType = parser.next()
                    }
                } finally {
                    parser.close()
                }
            }
        }

        val iconsList = mutableListOf<IconItem>()
        val processedDrawables = mutableSetOf<String>()

        // Failures here are swallowed too, and the partial list is still cached below.
        runCatching {
            val drawableXmlResId = res.getIdentifier("drawable", "xml", packageName)
            if (drawableXmlResId != 0) {
                val parser: XmlResourceParser = res.getXml(drawableXmlResId)
                // Closed however the parse ends, so the parser does not hold its resource.
                try {
                    var eventType = parser.eventType
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_TAG) {
                            if (parser.name == "item") {
                                val drawableName = parser.getAttributeValue(null, "drawable")
                                // add returns false for a name already seen, so each drawable
                                // appears once, in first-seen order.
                                if (!drawableName.isNullOrBlank() && processedDrawables.add(drawableName)) {
                                    val resId = res.getIdentifier(drawableName, "drawable", packageName)
                                    // Names with no matching drawable resource are left out of the
                                    // list.
                                    if (resId != 0) {
                                        val mapping = drawableToComponentMap[drawableName]
                                        // Blank parts of a mapping become null, so an item without
                                        // a usable mapping has null package and activity.
                                        val pkg = mapping?.first?.takeIf { it.isNotBlank() }
                                        val cls = mapping?.second?.takeIf { it.isNotBlank() }

                                        iconsList.add(
                                            IconItem(
                                                drawableName = drawableName,
                                                displayName = formatDisplayName(drawableName),
                                                resId = resId,
                                                mappedPackage = pkg,
                                                mappedActivity = cls,
                                                isTop240 = top240Drawables.contains(drawableName),
                                                category = categorize(drawableName, mapping?.first)
                                            )
                                        )
                                    }
                                }
                            }
                        }
                        eventType = parser.next()
                    }
                } finally {
                    parser.close()
                }
            }
        }

        // Cached even when empty or partial, so later calls reuse it until forceReload.
        cachedIcons = iconsList
        return@withContext iconsList
    }

    /**
     * For example, "google_maps" becomes "Google Maps"; only each word's first character is
     * changed.
     */
    private fun formatDisplayName(drawableName: String): String {
        return drawableName
            .replace('_', ' ')
            .split(" ")
            .joinToString(" ") { word ->
                word.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }
            }
    }

    private fun categorize(drawable: String, pkg: String?): String {
        val combined = "$drawable ${pkg ?: ""}".lowercase(Locale.ROOT)
        // Lists are tried in order with substring matching, so the first hit wins: "google_pay"
        // matches "google" and lands in Google before the Finance check.
        return when {
            listOf("whatsapp", "telegram", "discord", "instagram", "twitter", "reddit", "signal", "chat").any { combined.contains(it) } -> "Social"
            listOf("gmail", "google", "maps", "drive", "photos", "chrome", "calendar").any { combined.contains(it) } -> "Google"
            listOf("spotify", "netflix", "youtube", "music", "video", "vlc", "podcast").any { combined.contains(it) } -> "Media"
            listOf("camera", "settings", "phone", "messages", "clock", "files", "notes", "weather").any { combined.contains(it) } -> "System"
            listOf("amazon", "paytm", "gpay", "paypal", "bank", "pay", "shop").any { combined.contains(it) } -> "Finance"
            listOf("github", "termux", "code", "terminal", "dev", "debug", "wifi").any { combined.contains(it) } -> "Dev"
            else -> "General"
        }
    }

    suspend fun exportIconPng(context: Context, icon: IconItem): Result<File> = withContext(Dispatchers.IO) {
        runCatching {
            val exportDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "NexoraIcons")
            // The mkdirs result is ignored; if the folder cannot be made, the write in
            // renderDrawableToPng throws and runCatching returns a failed Result.
            exportDir.mkdirs()
            // Named after the drawable, so exporting the same icon again overwrites the file.
            val targetFile = File(exportDir, "${icon.drawableName}.png")
            renderDrawableToPng(context, icon.resId, targetFile)
            targetFile
        }
    }

    suspend fun shareIconPng(context: Context, icon: IconItem): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val shareDir = File(context.cacheDir, "shared_icons")
            shareDir.mkdirs()
            val targetFile = File(shareDir, "${icon.drawableName}.png")
            renderDrawableToPng(context, icon.resId, targetFile)

            // getUriForFile throws if no provider with this authority covers the file, and that
            // becomes a failed Result.
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                targetFile
            )

            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Lets the receiving app read the content URI without holding storage access.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val chooser = Intent.createChooser(intent, "Share ${icon.displayName}")
            // Needed because the context may not be an Activity, and starting an activity from
            // such a context requires a new task.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(chooser)
        }
    }

    private fun renderDrawableToPng(context: Context, resId: Int, target: File) {
        // error throws IllegalStateException, which the callers' runCatching turns into a failed
        // Result.
        val drawable = ContextCompat.getDrawable(context, resId) ?: error("Icon drawable unavailable")
        val size = 512
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The drawable is stretched to fill the 512 by 512 bitmap, so a non-square drawable loses
        // its aspect ratio.
        drawable.setBounds(0, 0, size, size)
        drawable.draw(canvas)
        // use closes the stream even if compress throws; PNG is lossless, so the quality value of
        // 100 has no effect.
        FileOutputStream(target).use { out ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        }
    }
}
