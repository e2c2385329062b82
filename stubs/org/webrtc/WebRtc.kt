// Stand-in for WebRTC's media side (the org.webrtc Java API of stream-webrtc-android, whose native
// library can't load on the JVM), with only the members the app calls: the factory, a video source
// and track that pass frames to their sinks, the screen capturer that takes the MediaProjection
// from the consent result, and the preview renderer. No pixels are captured or drawn: there is no
// GPU or encoder here, so the EGL context is a plain handle and the renderer only counts frames.
package org.webrtc

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.Looper
import android.view.SurfaceView
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicLong

interface EglBase {
    interface Context

    val eglBaseContext: Context

    fun release()

    companion object {
        private val nextContext = AtomicLong(1)

        @JvmStatic
        fun create(): EglBase = object : EglBase {
            private val handle = nextContext.getAndIncrement()
            override val eglBaseContext: Context = object : Context {
                override fun toString() = "EglBase.Context#$handle"
            }

            // Nothing is released in this stub, unlike WebRTC, whose release frees the EGL
            // context.
            override fun release() = Unit
        }
    }
}

class VideoFrame(val rotatedWidth: Int, val rotatedHeight: Int, val timestampNs: Long)

fun interface VideoSink {
    fun onFrame(frame: VideoFrame)
}

interface CapturerObserver {
    fun onCapturerStarted(success: Boolean)
    fun onCapturerStopped()
    fun onFrameCaptured(frame: VideoFrame)
}

class VideoSource internal constructor(val isScreencast: Boolean) {
    private val tracks = CopyOnWriteArraySet<VideoTrack>()

    @Volatile var isCapturing: Boolean = false
        private set

    val capturerObserver: CapturerObserver = object : CapturerObserver {
        override fun onCapturerStarted(success: Boolean) {
            isCapturing = success
        }

        override fun onCapturerStopped() {
            isCapturing = false
        }

        override fun onFrameCaptured(frame: VideoFrame) {
            tracks.forEach { it.deliver(frame) }
        }
    }

    internal fun attach(track: VideoTrack) {
        tracks += track
    }

    fun dispose() = tracks.clear()
}

class VideoTrack internal constructor(private val id: String, source: VideoSource) {
    private val sinks = CopyOnWriteArraySet<VideoSink>()

    init {
        source.attach(this)
    }

    fun id(): String = id
    fun addSink(sink: VideoSink) {
        sinks += sink
    }

    fun removeSink(sink: VideoSink) {
        sinks -= sink
    }

    fun dispose() = sinks.clear()

    internal fun deliver(frame: VideoFrame) = sinks.forEach { it.onFrame(frame) }
}

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor(internal val applicationContext: Context) {
        class Builder internal constructor(private val applicationContext: Context) {
            fun createInitializationOptions() = InitializationOptions(applicationContext)
        }

        companion object {
            @JvmStatic
            fun builder(applicationContext: Context) = Builder(applicationContext)
        }
    }

    class Builder internal constructor() {
        fun createPeerConnectionFactory(): PeerConnectionFactory {
            check(initialized) { "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory." }
            return PeerConnectionFactory()
        }
    }

    fun createVideoSource(isScreencast: Boolean): VideoSource = VideoSource(isScreencast)

    fun createVideoTrack(id: String, source: VideoSource): VideoTrack = VideoTrack(id, source)

    fun createPeerConnection(
        rtcConfig: PeerConnection.RTCConfiguration,
        observer: PeerConnection.Observer
    ): PeerConnection? = PeerConnection(rtcConfig, observer)

    fun dispose() = Unit

    companion object {
        @Volatile private var initialized = false

        @JvmStatic
        fun initialize(options: InitializationOptions) {
            initialized = true
        }

        @JvmStatic
        fun builder(): Builder = Builder()
    }
}

class SurfaceTextureHelper private constructor(val threadName: String) {
    fun dispose() = Unit

    companion object {
        @JvmStatic
        fun create(threadName: String, sharedContext: EglBase.Context?): SurfaceTextureHelper =
            SurfaceTextureHelper(threadName)
    }
}

class ScreenCapturerAndroid(
    private val mediaProjectionPermissionResultData: Intent,
    private val mediaProjectionCallback: MediaProjection.Callback
) {
    private var context: Context? = null
    private var capturerObserver: CapturerObserver? = null

    var mediaProjection: MediaProjection? = null
        private set

    val isScreencast: Boolean get() = true

    fun initialize(helper: SurfaceTextureHelper, applicationContext: Context, observer: CapturerObserver) {
        context = applicationContext
        capturerObserver = observer
    }

    // The consent result is the system's grant: the projection is taken from it here, as the
    // real capturer does, and a result that holds none reports a failed start.
    fun startCapture(width: Int, height: Int, framerate: Int) {
        // The width, height and frame rate are ignored and no frames ever reach the observer,
        // where WebRTC's capturer feeds it frames from a virtual display of that size.
        val manager = context?.getSystemService(MediaProjectionManager::class.java)
        val projection = manager?.getMediaProjection(Activity.RESULT_OK, mediaProjectionPermissionResultData)
        if (projection == null) {
            capturerObserver?.onCapturerStarted(false)
            return
        }
        projection.registerCallback(mediaProjectionCallback, Handler(Looper.getMainLooper()))
        mediaProjection = projection
        capturerObserver?.onCapturerStarted(true)
    }

    fun stopCapture() {
        val projection = mediaProjection ?: return
        mediaProjection = null
        projection.unregisterCallback(mediaProjectionCallback)
        projection.stop()
        capturerObserver?.onCapturerStopped()
    }

    fun dispose() = stopCapture()
}

class RendererCommon {
    interface RendererEvents {
        fun onFirstFrameRendered()
        fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int)
    }
}

class SurfaceViewRenderer(context: Context) : SurfaceView(context), VideoSink {
    private var events: RendererCommon.RendererEvents? = null
    private var initialized = false
    private var lastWidth = 0
    private var lastHeight = 0
    private var framesRendered = 0L

    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) {
        events = rendererEvents
        initialized = true
    }

    fun release() {
        initialized = false
        events = null
    }

    override fun onFrame(frame: VideoFrame) {
        // Frames are counted, not drawn, and rotation is always reported as 0, whereas WebRTC's
        // renderer draws each frame and passes its rotation.
        if (!initialized) return
        if (framesRendered++ == 0L) events?.onFirstFrameRendered()
        if (frame.rotatedWidth != lastWidth || frame.rotatedHeight != lastHeight) {
            lastWidth = frame.rotatedWidth
            lastHeight = frame.rotatedHeight
            events?.onFrameResolutionChanged(lastWidth, lastHeight, 0)
        }
    }
}
