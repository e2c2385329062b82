/*
 * Runs an embedded Netty HTTP server that serves the device's external storage root to browsers on
 * the local network, and builds the HTML pages for browsing it and for PIN login. startServer
 * stores the upload and PIN settings and mints a PIN and session token when a PIN is required. It
 * then binds each route to a handler that receives this instance, the storage root and that root's
 * canonical path. Running state, PIN and URL are published through state flows, and stopServer or
 * a failed start clears them again. The internal members stay visible to those handlers, so the
 * settings and token are shared mutable state read on each request.
 */
package com.zenvolix.host.features.network

import android.os.Environment
import com.zenvolix.host.features.files.FileRepository
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine
import io.ktor.server.plugins.cors.routing.CORS
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.io.File
import java.net.NetworkInterface
import java.net.URLEncoder
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class WifiShareServer {
    /**
     * Becomes true only after the engine's start returns without throwing, and false again only in
     * stopServer; it also guards both methods against repeat calls.
     */
    private val _serverRunning = MutableStateFlow(false)
    val serverRunning: StateFlow<Boolean> = _serverRunning.asStateFlow()

    /**
     * Internal mutable so other code in the module can write it; it is null whenever no PIN is
     * required or the server is stopped.
     */
    internal val _activePin = MutableStateFlow<String?>(null)
    val activePin: StateFlow<String?> = _activePin.asStateFlow()

    private val _activeUrl = MutableStateFlow<String?>(null)
    val activeUrl: StateFlow<String?> = _activeUrl.asStateFlow()

    /**
     * Holds the engine only between a successful start and stopServer; a failed start also resets
     * it to null.
     */
    private var server: NettyApplicationEngine? = null
    internal val fileRepository = FileRepository()

    /**
     * These three are read on every request rather than captured when the routes are built, so
     * they reflect the latest startServer call.
     */
    internal var uploadsAllowed: Boolean = true
    internal var pinRequired: Boolean = false
    /**
     * The exact value the session cookie must carry while a PIN is required; null makes
     * isAuthorized refuse every request in that mode.
     */
    internal var sessionToken: String? = null

    /**
     * Returns the share URL, or null if the engine could not start. When already running, it
     * returns the current URL and ignores the new arguments, so new settings need a stopServer
     * call first.
     */
    fun startServer(port: Int = 8080, allowUploads: Boolean = true, requirePin: Boolean = false, customPin: String? = null): String? {
        if (_serverRunning.value) return _activeUrl.value ?: getLocalIpAddress()?.let { "http://$it:$port" }

        uploadsAllowed = allowUploads
        pinRequired = requirePin
        if (requirePin) {
            // Use the custom PIN if it has at least 4 digits, otherwise generate a random 4-digit PIN
            val cleanCustom = customPin?.filter { it.isDigit() }?.take(8)
            val pin = if (!cleanCustom.isNullOrBlank() && cleanCustom.length >= 4) {
                cleanCustom
            } else {
                (1000 + SecureRandom().nextInt(9000)).toString()
            }
            _activePin.value = pin
            // A fresh token on each start means cookies issued during an earlier run no longer
            // match.
            sessionToken = UUID.randomUUID().toString()
        } else {
            _activePin.value = null
            sessionToken = null
        }

        return try {
            val rootDir = Environment.getExternalStorageDirectory()
            // The canonical root is resolved once here and passed to every handler, so containment
            // checks compare against a path with symlinks and ".." already resolved.
            val rootCanonicalPath = rootDir.canonicalPath

            server = embeddedServer(Netty, port = port) {
                install(CORS) {
                    anyHost()
                }
                
                routing {
                    // Each route goes to its handler beside this file; they share the checks
                    // above (session cookie, canonical root) through the server's members.
                    post("/auth") { PinLoginHandler(this@WifiShareServer).handle(this) }
                    get("/") { handleDirectory(this@WifiShareServer, rootDir, rootCanonicalPath) }
                    get("/download") { handleFile(this@WifiShareServer, rootDir, rootCanonicalPath) }
                    post("/upload") { UploadRoute(this@WifiShareServer, rootDir, rootCanonicalPath).handle(this) }
                    post("/delete") { DeleteRoute(this@WifiShareServer, rootDir, rootCanonicalPath).handle(this) }
                    post("/create-folder") { createFolder(this@WifiShareServer, rootDir, rootCanonicalPath) }
                    post("/create-file") { createFile(this@WifiShareServer, rootDir, rootCanonicalPath) }
                    post("/rename") { renameFile(this@WifiShareServer, rootDir, rootCanonicalPath) }
                    post("/zip") { ZipPathHandler(this@WifiShareServer, rootDir, rootCanonicalPath).handle(this) }
                    post("/unzip") { ZipExtractHandler(this@WifiShareServer, rootDir, rootCanonicalPath).handle(this) }
                    get("/view-raw") { TextFileHandler(this@WifiShareServer, rootDir, rootCanonicalPath).handle(this) }
                    post("/save-file") { handleSaveFile(this@WifiShareServer, rootDir, rootCanonicalPath) }
                }
            }

            // wait = false returns as soon as the engine is started, so the caller is not blocked
            // for the server's lifetime.
            server?.start(wait = false)
            _serverRunning.value = true
            val ip = getLocalIpAddress()
            // With no LAN address found, the URL falls back to loopback, which only the device
            // itself can open.
            val activeUrlFound = if (ip == null) "http://127.0.0.1:$port" else "http://$ip:$port"
            _activeUrl.value = activeUrlFound
            activeUrlFound
        } catch (e: Throwable) {
            e.printStackTrace()
            // A failed start (port taken, say) leaves no engine behind for the next start to trip on.
            runCatching { server?.stop(0, 0) }
            server = null
            // The PIN branch ran before the try, so its PIN and token are undone here;
            // _serverRunning never became true on this path and needs no reset.
            _activePin.value = null
            _activeUrl.value = null
            sessionToken = null
            null
        }
    }

    /**
     * Does nothing unless running. stop(800, 1500) gives in-flight requests an 800 ms grace period
     * within a 1500 ms timeout. runCatching lets the state below be cleared even if stopping
     * throws.
     */
    fun stopServer() {
        if (!_serverRunning.value) return
        runCatching {
            server?.stop(800, 1500)
        }
        server = null
        _serverRunning.value = false
        _activePin.value = null
        _activeUrl.value = null
        sessionToken = null
    }

    /**
     * Returns the first non-loopback IPv4 address in two passes over one snapshot of the
     * interfaces, or null when none qualifies or enumeration throws. IPv6 addresses are excluded
     * by their ':' character.
     */
    fun getLocalIpAddress(): String? {
        return try {
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            
            // First pass: IPv4 address on the preferred (Wi-Fi) interfaces
            for (networkInterface in interfaces) {
                val ifaceName = networkInterface.name.lowercase()
                // This is a substring match, so any interface whose lowercased name contains one
                // of these strings counts as preferred.
                if (ifaceName.contains("wlan") || ifaceName.contains("wifi") || ifaceName.contains("ap")) {
                    val inetAddresses = Collections.list(networkInterface.inetAddresses)
                    for (address in inetAddresses) {
                        val ip = address.hostAddress
                        if (!address.isLoopbackAddress && ip != null && !ip.contains(':')) {
                            return ip
                        }
                    }
                }
            }

            // Fallback: remaining interfaces, skipping cellular ones and 100.x addresses
            for (networkInterface in interfaces) {
                val ifaceName = networkInterface.name.lowercase()
                if (ifaceName.contains("ccmni") || ifaceName.contains("ppp") || ifaceName.contains("pdp") || ifaceName.contains("rmnet")) continue
                
                val inetAddresses = Collections.list(networkInterface.inetAddresses)
                for (address in inetAddresses) {
                    val ip = address.hostAddress
                    // The "100." exclusion applies only in this fallback pass; the first pass
                    // accepts such an address on a preferred interface.
                    if (!address.isLoopbackAddress && ip != null && !ip.contains(':') && !ip.startsWith("100.")) {
                        return ip
                    }
                }
            }
            null
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * A missing cookie reads as null, which never equals a non-null token, so requests without it
     * are refused while a PIN is required.
     */
    internal fun isAuthorized(call: ApplicationCall): Boolean {
        if (!pinRequired) return true
        val expectedToken = sessionToken ?: return false
        val activeCookie = call.request.cookies["zenvolix_share_session"]
        return activeCookie == expectedToken
    }

    /**
     * Canonical paths resolve ".." and symlinks before comparing. Appending the separator stops a
     * sibling with the same prefix from passing: with root "/storage/emulated/0",
     * "/storage/emulated/01/x" fails because it does not start with "/storage/emulated/0/".
     */
    internal fun isWithinRoot(file: File, rootCanonicalPath: String): Boolean {
        val canonicalPath = file.canonicalPath
        return canonicalPath == rootCanonicalPath || canonicalPath.startsWith(rootCanonicalPath + File.separator)
    }

    /**
     * The "&" replacement must run first, or the entities added by later steps would be escaped
     * again: "<" would end up as "&amp;lt;".
     */
    private fun escapeHtml(input: String): String {
        return input.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")
    }

    /**
     * Directories show their entry count, or 0 when list() returns null. Sizes are truncated by
     * integer division: 1,572,864 bytes gives 1536 KB, shown as "1 MB", and 900 bytes shows as "0
     * KB".
     */
    private fun formatSize(file: File, isDir: Boolean): String {
        if (isDir) {
            val count = file.list()?.size ?: 0
            return "$count items"
        }
        val bytes = file.length()
        val kb = bytes / 1024
        return if (kb >= 1024) "${kb / 1024} MB" else "$kb KB"
    }

    /**
     * Paths are made relative by removing the canonical root prefix, so the root itself yields an
     * empty path. Relative paths are form-encoded with URLEncoder, where "/" becomes %2F and a
     * space becomes "+", then HTML-escaped for use in attributes.
     */
    internal fun buildIndexHtml(rootCanonicalPath: String, currentDir: File, files: List<File>): String {
        val currentPath = currentDir.canonicalPath
        val relativePath = currentPath.removePrefix(rootCanonicalPath).trimStart('/')
        val encodedRelPath = URLEncoder.encode(relativePath, "UTF-8")
        // A new formatter is built on each call, using the default locale and time zone.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")

        val sb = StringBuilder()
        sb.append("""
<!DOCTYPE html>
<html lang="en">
<head>
<meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1">
<title>Zenvolix Workspace Share</title>
<style>
:root{--bg:#09090b;--card:#18181b;--tile:#111113;--text:#f4f4f5;--muted:#a1a1aa;--border:rgba(255,255,255,0.08);--brand:#10b981;}
:root.light{--bg:#f8fafc;--card:#ffffff;--tile:#f1f5f9;--text:#0f172a;--muted:#64748b;--border:#e2e8f0;--brand:#059669;}
*{box-sizing:border-box}body{margin:0;padding:20px;font-family:Inter,system-ui,sans-serif;background:var(--bg);color:var(--text)}
.wrap{max-width:960px;margin:0 auto;background:var(--card);border:1px solid var(--border);border-radius:28px;padding:24px;box-shadow:0 24px 60px rgba(0,0,0,.35)}
.top{display:flex;align-items:center;justify-content:space-between;gap:12px;margin-bottom:18px}
h1{font-size:20px;margin:0;font-weight:800;letter-spacing:-.4px}.dot{display:inline-block;width:9px;height:9px;border-radius:50%;background:var(--brand);margin-right:8px}
.crumbs{background:var(--tile);border:1px solid var(--border);padding:10px 14px;border-radius:14px;font-family:monospace;font-size:13px;margin-bottom:16px;overflow-x:auto;white-space:nowrap}
.crumbs a{color:var(--brand);text-decoration:none;font-weight:600}
.bar{display:flex;flex-wrap:wrap;gap:8px;justify-content:space-between;margin-bottom:16px}
.btn{background:var(--brand);color:#fff;border:none;padding:9px 14px;border-radius:12px;font-weight:600;font-size:13px;cursor:pointer;text-decoration:none;display:inline-flex;align-items:center;gap:6px}
.btn2{background:var(--tile);color:var(--text);border:1px solid var(--border)}
.drop{border:1.5px dashed var(--border);background:var(--tile);border-radius:18px;padding:18px;text-align:center;margin-bottom:18px}
.row{display:flex;align-items:center;justify-content:space-between;gap:12px;background:var(--tile);border:1px solid var(--border);border-radius:16px;padding:12px 14px;margin-bottom:8px}
.name{color:var(--text);text-decoration:none;font-weight:600;font-size:14px;word-break:break-all}.meta{font-size:12px;color:var(--muted)}
.acts{display:flex;gap:6px;flex-wrap:wrap}.hidden{display:none!important}
textarea{width:100%;height:65vh;background:var(--tile);color:var(--text);border:1px solid var(--border);border-radius:16px;padding:14px;font-family:monospace}
</style>
<script>if(localStorage.getItem('aw_theme')==='light')document.documentElement.classList.add('light');</script>
</head>
<body><div class="wrap">
<div class="top"><h1><span class="dot"></span>Zenvolix Workspace Share</h1>
<button class="btn btn2" onclick="document.documentElement.classList.toggle('light');localStorage.setItem('aw_theme',document.documentElement.classList.contains('light')?'light':'dark')">Theme</button></div>
        """.trimIndent())

        sb.append("""<div class="crumbs"><a href="/">Storage</a>""")
        if (relativePath.isNotEmpty()) {
            // For "DCIM/Camera", the loop emits a "DCIM" link with path=DCIM, then a "Camera" link
            // with path=DCIM%2FCamera.
            val segments = relativePath.split('/')
            var accumulated = ""
            for (seg in segments) {
                accumulated = if (accumulated.isEmpty()) seg else "$accumulated/$seg"
                val encAcc = URLEncoder.encode(accumulated, "UTF-8")
                sb.append(""" / <a href="/?path=${escapeHtml(encAcc)}">${escapeHtml(seg)}</a>""")
            }
        }
        sb.append("</div>")

        sb.append("<div class=\"bar\"><div style=\"display:flex;gap:8px\">")
        val safeRelAttr = escapeHtml(encodedRelPath)
        // The path is already encoded on the server, while the typed name is encoded in the
        // browser by encodeURIComponent. postAct is defined in the script appended at the end,
        // which has loaded before any click can happen.
        sb.append("""<button class="btn" onclick="const n=prompt('Folder name');if(n)postAct('/create-folder?path=$safeRelAttr&name='+encodeURIComponent(n))">New Folder</button>""")
        sb.append("""<button class="btn btn2" onclick="const n=prompt('File name');if(n)postAct('/create-file?path=$safeRelAttr&name='+encodeURIComponent(n))">New File</button>""")
        sb.append("</div></div>")

        // The form is left out entirely when uploads are off, and its change handler submits it as
        // soon as files are chosen.
        if (uploadsAllowed) {
            val uploadHtml = """
                    <form id="uf" class="drop" action="/upload?path=$safeRelAttr" method="post" enctype="multipart/form-data">
                    <div style="font-weight:600;font-size:14px;margin-bottom:8px">Drop or choose files to upload</div>
                    <input type="file" name="file" multiple required onchange="this.form.submit()">
                    </form>
                """.trimIndent()
            sb.append(uploadHtml)
        }

        for (f in files) {
            // This root-relative path becomes the path query value for every action button on the
            // row.
            val innerPath = f.canonicalPath.removePrefix(rootCanonicalPath).trimStart('/')
            val encInner = URLEncoder.encode(innerPath, "UTF-8")
            val safeInnerAttr = escapeHtml(encInner)
            val safeDisplayName = escapeHtml(f.name)
            val sizeDesc = escapeHtml(formatSize(f, f.isDirectory))
            val dateDesc = escapeHtml(dateFormat.format(Date(f.lastModified())))
            
            // Only files whose lowercased extension is in this set get an Edit button; directories
            // never do.
            val isTextFile = !f.isDirectory && f.extension.lowercase() in setOf("txt", "md", "json", "xml", "html", "css", "js", "kt", "java", "py", "sh", "log")

            sb.append("<div class=\"row\"><div>")
            if (f.isDirectory) {
                sb.append("""<a class="name" href="/?path=$safeInnerAttr">📁 $safeDisplayName</a>""")
            } else {
                sb.append("""<div class="name">📄 $safeDisplayName</div>""")
            }
            sb.append("""<div class="meta">$sizeDesc · $dateDesc</div></div><div class="acts">""")

            if (!f.isDirectory) {
                sb.append("""<a class="btn btn2" href="/download?path=$safeInnerAttr" download>Download</a>""")
            }
            if (isTextFile) {
                // The browser decodes the escaped attribute back to the URL-encoded path, and the
                // script joins it into request URLs unchanged.
                sb.append("""<button class="btn btn2" data-p="$safeInnerAttr" data-n="$safeDisplayName" onclick="editF(this.dataset.p,this.dataset.n)">Edit</button>""")
            }
            sb.append("""<button class="btn btn2" data-p="$safeInnerAttr" data-n="$safeDisplayName" onclick="const n=prompt('Rename to',this.dataset.n);if(n)postAct('/rename?path='+this.dataset.p+'&newName='+encodeURIComponent(n))">Rename</button>""")
            // Zip files are offered Unzip; every other entry, directories included, is offered
            // Zip.
            if (f.name.endsWith(".zip", ignoreCase = true)) {
                sb.append("""<button class="btn btn2" data-p="$safeInnerAttr" onclick="postAct('/unzip?path='+this.dataset.p)">Unzip</button>""")
            } else {
                sb.append("""<button class="btn btn2" data-p="$safeInnerAttr" onclick="postAct('/zip?path='+this.dataset.p)">Zip</button>""")
            }
            sb.append("""<button class="btn btn2" style="color:#fb7185" data-p="$safeInnerAttr" data-n="$safeDisplayName" onclick="if(confirm('Delete '+this.dataset.n+'?'))postAct('/delete?path='+this.dataset.p)">Delete</button>""")
            sb.append("</div></div>")
        }

        // postAct reloads the page on success and alerts with the status otherwise. editF loads
        // /view-raw into the overlay textarea, then points Save at a POST of the edited text to
        // /save-file. The overlay closes only when that save succeeds.
        val jsScripts = """
<div id="ed" class="hidden" style="position:fixed;inset:0;background:var(--bg);padding:20px;z-index:50">
<div style="display:flex;justify-content:space-between;align-items:center;margin-bottom:12px">
<strong id="edn"></strong><div style="display:flex;gap:8px">
<button class="btn" id="eds">Save</button>
<button class="btn btn2" onclick="document.getElementById('ed').classList.add('hidden')">Close</button></div></div>
<textarea id="edt"></textarea></div>
<script>
function postAct(u){fetch(u,{method:'POST'}).then(r=>{if(r.ok)location.reload();else alert('Failed: '+r.status)})}
function editF(p,n){fetch('/view-raw?path='+p).then(r=>r.text()).then(t=>{document.getElementById('edn').innerText=n;document.getElementById('edt').value=t;document.getElementById('eds').onclick=()=>fetch('/save-file?path='+p,{method:'POST',body:document.getElementById('edt').value}).then(r=>{if(r.ok){document.getElementById('ed').classList.add('hidden')}else alert('Save failed')});document.getElementById('ed').classList.remove('hidden')})}
</script></div></body></html>
        """.trimIndent()
        sb.append(jsScripts)
        return sb.toString()
    }

    /**
     * The error flag adds the "Incorrect PIN" line. The form posts a field named pin to /auth, and
     * its maxlength of 8 matches the eight-digit cap on a custom PIN.
     */
    internal fun buildPinLoginHtml(error: Boolean): String {
        return """
            <!DOCTYPE html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1">
            <title>Zenvolix Share PIN</title>
            <style>body{font-family:Inter,system-ui,sans-serif;background:#09090b;color:#f4f4f5;display:flex;align-items:center;justify-content:center;min-height:100vh;margin:0}
            .c{background:#18181b;border:1px solid rgba(255,255,255,.1);border-radius:24px;padding:28px;width:310px;text-align:center}
            input{width:100%;box-sizing:border-box;padding:12px;border-radius:14px;border:1px solid rgba(255,255,255,.15);background:#09090b;color:#fff;font-size:20px;text-align:center;letter-spacing:6px;margin:12px 0}
            button{width:100%;padding:12px;border-radius:14px;border:none;background:#10b981;color:#fff;font-weight:700;cursor:pointer}</style></head>
            <body><div class="c"><h3>PIN Required</h3><p style="color:#a1a1aa;font-size:13px">Enter the 4-digit PIN shown on your device</p>${if (error) "<p style=\"color:#fb7185;font-size:13px\">Incorrect PIN</p>" else ""}
            <form method="post" action="/auth"><input type="password" name="pin" maxlength="8" inputmode="numeric" autofocus required><button type="submit">Unlock</button></form></div></body></html>
        """.trimIndent()
    }
}
