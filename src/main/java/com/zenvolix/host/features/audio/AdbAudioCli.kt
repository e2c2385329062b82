/*
 * Routes audio output or input to a chosen device, or clears that routing, and returns one status
 * line that starts with "OK:" or "ERR:". executeCommand parses the arguments and picks an apply or
 * clear method. On SDK 31 and above with an AudioManager, those methods first set preferred
 * devices per product strategy or capture preset through reflective AudioManager calls, then also
 * set, or fall back to, AudioSystem force-use values. Each call builds a new system context
 * through resolveAudioManager, so no state is shared between calls, and errors are caught and
 * returned as text from rootCauseMessage.
 */
package com.zenvolix.host.features.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Looper
import android.os.Process
import java.lang.reflect.Method
import org.lsposed.hiddenapibypass.HiddenApiBypass

object AdbAudioCli {
    // Force use values (android.media.AudioSystem)
    private const val FOR_COMMUNICATION = 0
    private const val FOR_MEDIA = 1
    private const val FOR_RECORD = 2

    // Force config values (android.media.AudioSystem)
    private const val FORCE_NONE = 0
    private const val FORCE_SPEAKER = 1
    private const val FORCE_HEADPHONES = 2
    private const val FORCE_BT_SCO = 3
    private const val FORCE_BT_A2DP = 4
    private const val FORCE_WIRED_ACCESSORY = 5
    private const val FORCE_ANALOG_DOCK = 8

    // AudioDeviceAttributes roles
    private const val ROLE_INPUT = 1
    private const val ROLE_OUTPUT = 2

    /**
     * Usages whose product strategies get the preferred output device; getTargetOutputStrategies
     * builds AudioAttributes for each one and keeps every strategy that supports it.
     */
    private fun getTargetOutputUsages(): IntArray {
        val list = mutableListOf(
            AudioAttributes.USAGE_MEDIA,
            AudioAttributes.USAGE_GAME,
            AudioAttributes.USAGE_VOICE_COMMUNICATION,
            AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE
        )
        list.add(AudioAttributes.USAGE_ASSISTANT)
        return list.toIntArray()
    }

    /**
     * Capture presets that get the preferred input device or are cleared; the last one is only
     * added from SDK 29, so the totals reported by applyInputViaCapturePreset and clearInput
     * depend on the SDK level.
     */
    private fun getTargetCapturePresets(): IntArray {
        val list = mutableListOf(
            1, // MIC
            5, // CAMCORDER
            6, // VOICE_RECOGNITION
            7, // VOICE_COMMUNICATION
            9  // UNPROCESSED
        )
        if (Build.VERSION.SDK_INT >= 29) {
            list.add(10) // VOICE_PERFORMANCE
        }
        return list.toIntArray()
    }

    /**
     * Prints the result of executeCommand, so a caller reads the single OK/ERR line from standard
     * output.
     */
    @JvmStatic
    fun main(args: Array<String>) {
        val out = executeCommand(args)
        println(out)
    }

    /**
     * Expects the command first, then for set commands an AudioDeviceInfo type, an address and an
     * AudioDeviceType ordinal; missing or unparsable values become type 0, an empty address and
     * UNKNOWN, and no command at all means "reset".
     */
    fun executeCommand(args: Array<String>): String {
        // Exemption failures are ignored; a hidden method that stays unreachable fails later
        // inside its own try and comes back as an ERR message.
        if (Build.VERSION.SDK_INT >= 28) {
            try {
                HiddenApiBypass.addHiddenApiExemptions("")
            } catch (_: Throwable) {
            }
        }
        if (Looper.getMainLooper() == null) {
            Looper.prepareMainLooper()
        }
        val cmd = args.getOrNull(0) ?: "reset"
        // "reset" runs both clears and joins their results, e.g. "OK:Cleared output (3) |
        // ERR:Clear failed", so each half reports on its own.
        return when (cmd) {
            "set-output" -> {
                val type = args.getOrNull(1)?.toIntOrNull() ?: 0
                val address = args.getOrNull(2) ?: ""
                val deviceTypeOrdinal = args.getOrNull(3)?.toIntOrNull() ?: AudioDeviceType.UNKNOWN.ordinal
                applyOutput(type, address, deviceTypeOrdinal)
            }
            "set-input" -> {
                val type = args.getOrNull(1)?.toIntOrNull() ?: 0
                val address = args.getOrNull(2) ?: ""
                val deviceTypeOrdinal = args.getOrNull(3)?.toIntOrNull() ?: AudioDeviceType.UNKNOWN.ordinal
                applyInput(type, address, deviceTypeOrdinal)
            }
            "clear-output" -> clearOutput()
            "clear-input" -> clearInput()
            "reset" -> clearOutput() + " | " + clearInput()
            else -> "ERR:Unknown command $cmd"
        }
    }

    /**
     * Gets the system Context by calling ActivityThread.systemMain and getSystemContext
     * reflectively; a null result makes the apply and clear methods skip the SDK 31 paths and use
     * force use only.
     */
    private fun resolveAudioManager(): AudioManager? {
        val rawCtx: Context? = try {
            val atClass = Class.forName("android.app.ActivityThread")
            val systemMain = atClass.getDeclaredMethod("systemMain")
            val at = systemMain.invoke(null)
            val getSystemContext = atClass.getDeclaredMethod("getSystemContext")
            getSystemContext.invoke(at) as? Context
        } catch (_: Throwable) {
            null
        }
        if (rawCtx == null) return null
        val attributedCtx: Context = try {
            // Under uid 2000 the audio service is taken from a package context for
            // com.android.shell; if creating that context throws, the raw system context is used
            // instead.
            if (Process.myUid() == 2000) {
                rawCtx.createPackageContext("com.android.shell", Context.CONTEXT_IGNORE_SECURITY)
            } else {
                rawCtx
            }
        } catch (_: Throwable) {
            rawCtx
        }
        return attributedCtx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    }

    /**
     * On SDK 31+ with a manager, strategy routing is tried first; when it succeeds force use is
     * also applied but its result is ignored, and when it fails a successful force-use result is
     * returned, otherwise the strategy error is kept.
     */
    private fun applyOutput(audioDeviceInfoType: Int, address: String, deviceTypeOrdinal: Int): String {
        val am = resolveAudioManager()
        // An ordinal outside the enum's range becomes UNKNOWN, which applyForceUseOutput maps to
        // FORCE_NONE.
        val deviceType = AudioDeviceType.entries.getOrElse(deviceTypeOrdinal) { AudioDeviceType.UNKNOWN }

        if (am != null && Build.VERSION.SDK_INT >= 31) {
            val strategyRes = applyOutputViaStrategy(am, audioDeviceInfoType, address)
            if (strategyRes.startsWith("OK:")) {
                applyForceUseOutput(deviceType)
                return strategyRes
            }
            val forceRes = applyForceUseOutput(deviceType)
            if (forceRes.startsWith("OK:")) return forceRes
            return strategyRes
        }

        return applyForceUseOutput(deviceType)
    }

    /**
     * Same order as applyOutput, with capture presets in place of strategies and FOR_RECORD as the
     * force-use fallback.
     */
    private fun applyInput(audioDeviceInfoType: Int, address: String, deviceTypeOrdinal: Int): String {
        val am = resolveAudioManager()
        val deviceType = AudioDeviceType.entries.getOrElse(deviceTypeOrdinal) { AudioDeviceType.UNKNOWN }

        if (am != null && Build.VERSION.SDK_INT >= 31) {
            val presetRes = applyInputViaCapturePreset(am, audioDeviceInfoType, address)
            if (presetRes.startsWith("OK:")) {
                applyForceUseInput(deviceType)
                return presetRes
            }
            val forceRes = applyForceUseInput(deviceType)
            if (forceRes.startsWith("OK:")) return forceRes
            return presetRes
        }

        return applyForceUseInput(deviceType)
    }

    /**
     * Removes the preferred device from each matched strategy, then resets media and communication
     * force use; OK if at least one strategy was cleared or both resets returned 0, e.g. no
     * manager but both resets succeeding gives "OK:Cleared output (0)".
     */
    private fun clearOutput(): String {
        val am = resolveAudioManager()
        var ok = true
        var cleared = 0
        var lastError: String? = null

        if (am != null && Build.VERSION.SDK_INT >= 31) {
            try {
                val strategies = getTargetOutputStrategies()
                val clearForStrategy = AudioManager::class.java.getDeclaredMethod(
                    "removePreferredDeviceForStrategy",
                    Class.forName("android.media.audiopolicy.AudioProductStrategy")
                )
                // Each strategy is tried on its own so one failure does not stop the rest; only
                // the last error message is kept for the ERR text.
                for (s in strategies) {
                    try {
                        clearForStrategy.invoke(am, s)
                        cleared++
                    } catch (t: Throwable) {
                        lastError = rootCauseMessage(t)
                    }
                }
            } catch (t: Throwable) {
                lastError = rootCauseMessage(t)
            }
        }

        // The communication force use is only reset when the media one succeeded
        if (!trySetForceUse(FOR_MEDIA, FORCE_NONE) || !trySetForceUse(FOR_COMMUNICATION, FORCE_NONE)) ok = false

        return if (cleared > 0 || ok) {
            "OK:Cleared output (${cleared})"
        } else {
            "ERR:${lastError ?: "Clear failed"}"
        }
    }

    /**
     * Clears the preferred device of each target capture preset and resets FOR_RECORD; OK if any
     * preset was cleared or the reset returned 0.
     */
    private fun clearInput(): String {
        val am = resolveAudioManager()
        var cleared = 0
        var lastError: String? = null

        if (am != null && Build.VERSION.SDK_INT >= 31) {
            try {
                val clearForPreset = AudioManager::class.java.getDeclaredMethod(
                    "clearPreferredDevicesForCapturePreset",
                    Int::class.javaPrimitiveType
                )
                for (preset in getTargetCapturePresets()) {
                    try {
                        clearForPreset.invoke(am, preset)
                        cleared++
                    } catch (t: Throwable) {
                        lastError = rootCauseMessage(t)
                    }
                }
            } catch (t: Throwable) {
                lastError = rootCauseMessage(t)
            }
        }

        val recordOk = trySetForceUse(FOR_RECORD, FORCE_NONE)
        return if (cleared > 0 || recordOk) {
            "OK:Cleared input (${cleared})"
        } else {
            "ERR:${lastError ?: "Clear failed"}"
        }
    }

    /**
     * Builds AudioDeviceAttributes for the device and sets it as preferred for each target
     * strategy; the list-taking setPreferredDevicesForStrategy is used when present, otherwise the
     * single-device method is looked up, and if that is also missing the outer catch returns its
     * error.
     */
    private fun applyOutputViaStrategy(am: AudioManager, audioDeviceInfoType: Int, address: String): String {
        return try {
            val deviceAttr = buildDeviceAttributes(am, isOutput = true, audioDeviceInfoType = audioDeviceInfoType, address = address)
                ?: return "ERR:Cannot build AudioDeviceAttributes"

            val strategies = getTargetOutputStrategies()
            if (strategies.isEmpty()) return "ERR:No AudioProductStrategy found"

            val strategyClass = Class.forName("android.media.audiopolicy.AudioProductStrategy")
            val setPlural: Method? = try {
                AudioManager::class.java.getDeclaredMethod(
                    "setPreferredDevicesForStrategy",
                    strategyClass,
                    List::class.java
                )
            } catch (_: Throwable) {
                null
            }
            val setSingular: Method? = if (setPlural != null) {
                null
            } else {
                val deviceAttrClass = Class.forName("android.media.AudioDeviceAttributes")
                AudioManager::class.java.getDeclaredMethod(
                    "setPreferredDeviceForStrategy",
                    strategyClass,
                    deviceAttrClass
                )
            }

            var applied = 0
            var lastErr: String? = null
            // A strategy counts only when the call returns true; e.g. two of three accepted gives
            // "OK:Strategy routed (2/3)".
            for (s in strategies) {
                val ok = try {
                    if (setPlural != null) {
                        val r = setPlural.invoke(am, s, listOf(deviceAttr)) as? Boolean
                        r == true
                    } else {
                        val r = setSingular?.invoke(am, s, deviceAttr) as? Boolean
                        r == true
                    }
                } catch (t: Throwable) {
                    lastErr = rootCauseMessage(t)
                    false
                }
                if (ok) applied++
            }
            if (applied > 0) {
                "OK:Strategy routed ($applied/${strategies.size})"
            } else {
                "ERR:${lastErr ?: "Strategy routing rejected"}"
            }
        } catch (t: Throwable) {
            "ERR:${rootCauseMessage(t)}"
        }
    }

    /**
     * Reads all strategies through the static getAudioProductStrategies and keeps those supporting
     * at least one target usage; lookup errors here are not caught and reach the caller's catch.
     */
    private fun getTargetOutputStrategies(): List<Any> {
        val strategyClass = Class.forName("android.media.audiopolicy.AudioProductStrategy")
        val getStrategies = AudioManager::class.java.getDeclaredMethod("getAudioProductStrategies")
        @Suppress("UNCHECKED_CAST")
        val all = getStrategies.invoke(null) as? List<Any> ?: emptyList()
        if (all.isEmpty()) return emptyList()

        val supportsAudioAttributes = strategyClass.getDeclaredMethod(
            "supportsAudioAttributes",
            AudioAttributes::class.java
        )
        // A linked set drops duplicates and keeps first-match order, so a strategy that supports
        // both media and game usage is listed once.
        val matched = linkedSetOf<Any>()
        for (usage in getTargetOutputUsages()) {
            val attrs = AudioAttributes.Builder().setUsage(usage).build()
            for (s in all) {
                try {
                    val ok = supportsAudioAttributes.invoke(s, attrs) as? Boolean
                    if (ok == true) matched.add(s)
                } catch (_: Throwable) {
                }
            }
        }
        return matched.toList()
    }

    /**
     * Sets the built device as preferred for each target capture preset and counts presets whose
     * call returns true; a missing setter method ends in the outer catch.
     */
    private fun applyInputViaCapturePreset(am: AudioManager, audioDeviceInfoType: Int, address: String): String {
        return try {
            val deviceAttr = buildDeviceAttributes(am, isOutput = false, audioDeviceInfoType = audioDeviceInfoType, address = address)
                ?: return "ERR:Cannot build AudioDeviceAttributes"

            val deviceAttrClass = Class.forName("android.media.AudioDeviceAttributes")
            val setPreferredDeviceForCapturePreset = AudioManager::class.java.getDeclaredMethod(
                "setPreferredDeviceForCapturePreset",
                Int::class.javaPrimitiveType,
                deviceAttrClass
            )

            var applied = 0
            var lastErr: String? = null
            for (preset in getTargetCapturePresets()) {
                try {
                    val ok = setPreferredDeviceForCapturePreset.invoke(am, preset, deviceAttr) as? Boolean
                    if (ok == true) applied++
                } catch (t: Throwable) {
                    lastErr = rootCauseMessage(t)
                }
            }

            // The total is recomputed from getTargetCapturePresets, which gives the same list the
            // loop used.
            if (applied > 0) {
                "OK:Capture preset routed ($applied/${getTargetCapturePresets().size})"
            } else {
                "ERR:${lastErr ?: "Capture preset rejected"}"
            }
        } catch (t: Throwable) {
            "ERR:${rootCauseMessage(t)}"
        }
    }

    /**
     * Looks first for the first device of the requested type whose address matches, or any of that
     * type when the address is blank, then for the first of that type regardless of address; below
     * SDK 28 a non-blank address never matches in the first search, so the type-only search
     * decides.
     */
    private fun buildDeviceAttributes(am: AudioManager, isOutput: Boolean, audioDeviceInfoType: Int, address: String): Any? {
        val deviceAttrClass = Class.forName("android.media.AudioDeviceAttributes")

        val flag = if (isOutput) AudioManager.GET_DEVICES_OUTPUTS else AudioManager.GET_DEVICES_INPUTS
        val devices = am.getDevices(flag)
        val match = devices.firstOrNull { d ->
            d.type == audioDeviceInfoType && (address.isBlank() || (Build.VERSION.SDK_INT >= 28 && d.address == address))
        } ?: devices.firstOrNull { d -> d.type == audioDeviceInfoType }

        if (match != null) {
            try {
                val ctor = deviceAttrClass.getDeclaredConstructor(AudioDeviceInfo::class.java)
                return ctor.newInstance(match)
            } catch (_: Throwable) {
            }
        }

        // When no device matched or the AudioDeviceInfo constructor failed, attributes are built
        // from role, type and the given address; null if that constructor is also unavailable.
        val role = if (isOutput) ROLE_OUTPUT else ROLE_INPUT
        return try {
            val ctor = deviceAttrClass.getDeclaredConstructor(Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, String::class.java)
            ctor.newInstance(role, audioDeviceInfoType, address)
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Kinds not listed here, including UNKNOWN, map to FORCE_NONE, so setting them clears any
     * forced media and communication route.
     */
    private fun applyForceUseOutput(deviceType: AudioDeviceType): String {
        val force = when (deviceType) {
            AudioDeviceType.SPEAKER -> FORCE_SPEAKER
            AudioDeviceType.WIRED_HEADPHONES -> FORCE_HEADPHONES
            AudioDeviceType.BLUETOOTH_AUDIO -> FORCE_BT_A2DP
            AudioDeviceType.WIRED_HEADSET -> FORCE_WIRED_ACCESSORY
            AudioDeviceType.USB_AUDIO -> FORCE_ANALOG_DOCK
            else -> FORCE_NONE
        }

        val mediaOk = trySetForceUse(FOR_MEDIA, force)
        // Bluetooth gets BT_SCO for communication while media gets A2DP; the result is OK if
        // either call returns 0, and the message shows only the media config.
        val commOk = trySetForceUse(FOR_COMMUNICATION, if (deviceType == AudioDeviceType.BLUETOOTH_AUDIO) FORCE_BT_SCO else force)
        return if (mediaOk || commOk) {
            "OK:AudioSystem.setForceUse($force)"
        } else {
            "ERR:AudioSystem unavailable"
        }
    }

    /**
     * Only wired and Bluetooth microphones get a forced record route; every other kind resets
     * FOR_RECORD to FORCE_NONE.
     */
    private fun applyForceUseInput(deviceType: AudioDeviceType): String {
        val force = when (deviceType) {
            AudioDeviceType.WIRED_MIC -> FORCE_WIRED_ACCESSORY
            AudioDeviceType.BLUETOOTH_MIC -> FORCE_BT_SCO
            else -> FORCE_NONE
        }
        val ok = trySetForceUse(FOR_RECORD, force)
        return if (ok) "OK:AudioSystem(FOR_RECORD,$force)" else "ERR:AudioSystem(FOR_RECORD) unavailable"
    }

    /**
     * Calls the static AudioSystem.setForceUse reflectively and treats only an Int result of 0 as
     * success; a non-Int result becomes -1 and any exception gives false.
     */
    private fun trySetForceUse(usage: Int, config: Int): Boolean {
        return try {
            val audioSystem = Class.forName("android.media.AudioSystem")
            val m = audioSystem.getDeclaredMethod(
                "setForceUse",
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType
            )
            val res = m.invoke(null, usage, config) as? Int ?: -1
            res == 0
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Walks the cause chain to the innermost throwable, so an InvocationTargetException from
     * Method.invoke reports the platform's own message; it stops when a throwable is its own cause
     * and falls back to the class name when the message is null.
     */
    private fun rootCauseMessage(t: Throwable): String {
        var cur: Throwable = t
        while (true) {
            val c = cur.cause ?: break
            if (c === cur) break
            cur = c
        }
        return cur.message ?: cur.javaClass.simpleName ?: "Unknown error"
    }
}
