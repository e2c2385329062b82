/*
 * Keeps one device's presence node in Firebase Realtime Database under /users/uid/devices/deviceId
 * and reports write progress through a StateFlow. start caches the device fields, reads any
 * pending migration entry once, and then attaches watchers for rename, migration and removal
 * requests plus a listener on .info/connected. Each time the connection comes up, that listener
 * registers an onDisconnect hook that marks the node offline and rewrites the full payload from
 * the cached fields. The update methods change their cached value first and then patch only their
 * own keys when a device reference exists, so a later reconnect writes the newest values.
 * goOfflineAndStop and removeOldDeviceNode detach the watchers and clear the current device, and
 * remote events go to an optional RtdbRemoteSyncListener.
 */
package com.zenvolix.host.data

import android.os.Build
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class RtdbPresenceManager {
    /**
     * Starts Disconnected, becomes Connecting in start, Synced after a successful status or
     * full-payload write, and Error when Firebase is unavailable or a write or listener fails.
     */
    private val _state = MutableStateFlow<RtdbPresenceState>(RtdbPresenceState.Disconnected)
    val state: StateFlow<RtdbPresenceState> = _state.asStateFlow()

    /**
     * Receives rename, migration and removal events from the watchers; while it is null those
     * events are dropped, though the request entries are still deleted.
     */
    private var remoteSyncListener: RtdbRemoteSyncListener? = null

    /**
     * Also marks the current session: the asynchronous migration callbacks compare this reference
     * by identity to detect that a later start or stop has replaced them.
     */
    private var deviceRef: DatabaseReference? = null
    private var connectedRef: DatabaseReference? = null
    /**
     * Each reference is kept with its listener so stopListenersOnly can detach the exact listener
     * instance from the reference it was added to.
     */
    private var connectedListener: ValueEventListener? = null
    private var deviceNameRef: DatabaseReference? = null
    private var deviceNameListener: ValueEventListener? = null
    private var migrationRef: DatabaseReference? = null
    private var migrationListener: ValueEventListener? = null
    private var removalRef: DatabaseReference? = null
    private var removalListener: ValueEventListener? = null

    private var activeUid: String? = null
    private var activeDeviceId: String? = null
    /**
     * The cached fields below feed writeFullDevicePayload, which runs again on every reconnect, so
     * each update method stores its value here before writing to the database.
     */
    private var activeDeviceName: String = AppPreferences.defaultDeviceName()
    private var activeDefaultDeviceId: String? = null
    private var activeDefaultDeviceName: String = AppPreferences.defaultDeviceName()
    private var activeDetails: DeviceDetails? = null
    private var activeFcmToken: String = ""
    private var activeStatus: RtdbDeviceStatus = RtdbDeviceStatus.ONLINE_READY
    private var activePermissions: PermissionSnapshot = PermissionSnapshot()

    fun setRemoteSyncListener(listener: RtdbRemoteSyncListener?) {
        remoteSyncListener = listener
    }

    fun start(
        uid: String,
        deviceId: String,
        deviceName: String,
        defaultDeviceId: String,
        defaultDeviceName: String,
        deviceDetails: DeviceDetails,
        fcmToken: String,
        isLocked: Boolean,
        permissions: PermissionSnapshot
    ) {
        // Detaches the previous device's watchers before the fields are overwritten; deviceRef
        // itself is replaced a few lines below.
        stopListenersOnly()
        activeUid = uid
        activeDeviceId = deviceId
        // A blank or whitespace-only name falls back to the given default, e.g. "  " with default
        // "Pixel 7" becomes "Pixel 7".
        activeDeviceName = deviceName.trim().ifBlank { defaultDeviceName }
        activeDefaultDeviceId = defaultDeviceId
        activeDefaultDeviceName = defaultDeviceName
        activeDetails = deviceDetails
        activeFcmToken = fcmToken
        activeStatus = if (isLocked) RtdbDeviceStatus.ONLINE_LOCKED else RtdbDeviceStatus.ONLINE_READY
        activePermissions = permissions
        // Stays Connecting until the first full-payload write succeeds, or until the connection
        // listener reports offline.
        _state.value = RtdbPresenceState.Connecting

        // If the database instance cannot be obtained, start ends here in Error and attaches no
        // listeners.
        val db = try {
            FirebaseDatabase.getInstance()
        } catch (t: Throwable) {
            _state.value = RtdbPresenceState.Error(t.message ?: "FirebaseDatabase unavailable")
            return
        }
        val deviceRef = db.getReference("/users/$uid/devices/$deviceId")
        val connectedRef = db.getReference(".info/connected")
        // Stored before the asynchronous migration read so its callbacks can tell whether this
        // start is still the current one.
        this.deviceRef = deviceRef
        this.connectedRef = connectedRef

        // Check for pending migration before doing anything else.
        db.getReference("/users/$uid/deviceMigrations/$deviceId").get()
            .addOnSuccessListener { migSnap ->
                // A later start, even for the same id, or a stop has replaced this one: attaching
                // here too would stack watchers that no stop removes.
                if (activeDeviceId != deviceId || this.deviceRef !== deviceRef) return@addOnSuccessListener
                // An entry naming a different, non-blank id means this device has moved: the entry
                // and the old node are deleted, the listener is told, and no watchers or presence
                // are set up under the old id. An entry that is blank or names this same id is
                // just deleted.
                if (migSnap.exists()) {
                    val newId = migSnap.child("newDeviceId").getValue(String::class.java)?.trim().orEmpty()
                    val newName = migSnap.child("newDeviceName").getValue(String::class.java)?.trim()
                    if (newId.isNotBlank() && newId != deviceId) {
                        migSnap.ref.removeValue()
                        removeOldDeviceNode(uid, deviceId)
                        remoteSyncListener?.onRemoteDeviceMigrated(newId, newName)
                        return@addOnSuccessListener
                    }
                    migSnap.ref.removeValue()
                }
                // The watchers are attached only after the one-time check, so a device that has
                // already migrated never watches its old paths.
                attachRemoteSyncWatchers(db, uid, deviceId)

                val listener = object : ValueEventListener {
                    override fun onDataChange(snapshot: DataSnapshot) {
                        val connected = snapshot.getValue(Boolean::class.java) == true
                        if (!connected) {
                            _state.value = RtdbPresenceState.Disconnected
                            return
                        }
                        val ref = this@RtdbPresenceManager.deviceRef ?: return
                        // The status cached at the moment the connection comes up is the one
                        // written as online and reported in Synced.
                        val statusOnDisconnect = activeStatus
                        // The server runs onDisconnect writes once per lost connection, so the
                        // hook is registered again on every connect; it sets only status and
                        // lastSeen and leaves the rest of the node as it is.
                        ref.onDisconnect()
                            .updateChildren(
                                mapOf(
                                    "status" to RtdbDeviceStatus.OFFLINE.wireValue,
                                    "lastSeen" to ServerValue.TIMESTAMP
                                )
                            )
                            .addOnFailureListener { error ->
                                _state.value = RtdbPresenceState.Error(
                                    error.message ?: "Failed to attach RTDB onDisconnect hook"
                                )
                            }
                        // The first write on each connect is a full payload, so the node is
                        // rebuilt with the current cached fields even if it was changed while
                        // offline.
                        writeFullDevicePayload(ref, statusOnDisconnect)
                    }

                    override fun onCancelled(error: DatabaseError) {
                        _state.value = RtdbPresenceState.Error(error.message)
                    }
                }
                connectedListener = listener
                connectedRef.addValueEventListener(listener)
            }
            .addOnFailureListener {
                // A later start or stop has replaced this device, as in the success branch.
                if (activeDeviceId != deviceId || this.deviceRef !== deviceRef) return@addOnFailureListener
                // Migration check failed — proceed without blocking.
                attachRemoteSyncWatchers(db, uid, deviceId)
                // This mirrors the success branch, and the status is read from the cache when the
                // write happens.
                val listener = object : ValueEventListener {
                    override fun onDataChange(snapshot: DataSnapshot) {
                        val connected = snapshot.getValue(Boolean::class.java) == true
                        if (!connected) {
                            _state.value = RtdbPresenceState.Disconnected
                            return
                        }
                        val ref = this@RtdbPresenceManager.deviceRef ?: return
                        ref.onDisconnect().updateChildren(
                            mapOf(
                                "status" to RtdbDeviceStatus.OFFLINE.wireValue,
                                "lastSeen" to ServerValue.TIMESTAMP
                            )
                        )
                        writeFullDevicePayload(ref, activeStatus)
                    }
                    override fun onCancelled(error: DatabaseError) {
                        _state.value = RtdbPresenceState.Error(error.message)
                    }
                }
                connectedListener = listener
                connectedRef.addValueEventListener(listener)
            }
    }

    fun updateDeviceName(name: String) {
        // Trimmed, with a blank name falling back to the default; a name equal to the cached one,
        // such as one the rename watcher already stored, writes nothing.
        val sanitized = name.trim().ifBlank { AppPreferences.defaultDeviceName() }
        if (sanitized == activeDeviceName) return
        activeDeviceName = sanitized
        // With no active device, only the cache changes.
        val ref = deviceRef ?: return
        ref.updateChildren(
            mapOf(
                "deviceName" to sanitized,
                "lastSeen" to ServerValue.TIMESTAMP
            )
        ).addOnFailureListener { error ->
            _state.value = RtdbPresenceState.Error(error.message ?: "Failed to update device name")
        }
    }

    fun removeOldDeviceNode(uid: String, oldDeviceId: String) {
        if (uid.isBlank() || oldDeviceId.isBlank()) return
        // When the node being removed is the live device, the watchers stop and the session
        // markers clear, so the migration callbacks and writeFullDevicePayload bail out for it.
        if (oldDeviceId == activeDeviceId) {
            stopListenersOnly()
            deviceRef = null
            activeDeviceId = null
        }
        // Exceptions thrown while getting the instance or starting the calls are swallowed; the
        // asynchronous results of cancel and removeValue are not observed.
        runCatching {
            val oldRef = FirebaseDatabase.getInstance().getReference("/users/$uid/devices/$oldDeviceId")
            // The pending onDisconnect update is cancelled first; otherwise a later disconnect
            // would write status and lastSeen to the deleted path and recreate a stub node there.
            oldRef.onDisconnect().cancel()
            oldRef.removeValue()
        }
    }

    fun updateLockState(isLocked: Boolean) {
        val newStatus = if (isLocked) RtdbDeviceStatus.ONLINE_LOCKED else RtdbDeviceStatus.ONLINE_READY
        // Cached before the write so that a reconnect's full payload uses the new lock state even
        // if this write fails.
        activeStatus = newStatus
        val ref = deviceRef ?: return
        ref.updateChildren(
            mapOf(
                "status" to newStatus.wireValue,
                "lastSeen" to ServerValue.TIMESTAMP
            )
        ).addOnSuccessListener {
            // Synced is reported only once the server confirms the status change.
            _state.value = RtdbPresenceState.Synced(newStatus)
        }.addOnFailureListener { error ->
            _state.value = RtdbPresenceState.Error(error.message ?: "Failed to update lock status")
        }
    }

    fun updateFcmToken(fcmToken: String) {
        // Cached first so the next full payload carries the new token.
        activeFcmToken = fcmToken
        val ref = deviceRef ?: return
        ref.updateChildren(
            mapOf(
                "fcmToken" to fcmToken,
                "lastSeen" to ServerValue.TIMESTAMP
            )
        ).addOnFailureListener { error ->
            _state.value = RtdbPresenceState.Error(error.message ?: "Failed to update FCM token")
        }
    }

    fun updatePermissions(permissions: PermissionSnapshot) {
        activePermissions = permissions
        val ref = deviceRef ?: return
        // The permissions key is written as a whole nested map, replacing every flag under it at
        // once.
        ref.updateChildren(
            mapOf(
                "permissions" to permissionsMap(permissions),
                "lastSeen" to ServerValue.TIMESTAMP
            )
        ).addOnFailureListener { error ->
            _state.value = RtdbPresenceState.Error(error.message ?: "Failed to update permissions")
        }
    }

    fun goOfflineAndStop() {
        // The reference is captured before listeners stop so the final offline write still has a
        // target.
        val ref = deviceRef
        stopListenersOnly()
        ref?.updateChildren(
            mapOf(
                "status" to RtdbDeviceStatus.OFFLINE.wireValue,
                "lastSeen" to ServerValue.TIMESTAMP
            )
        )
        deviceRef = null
        activeUid = null
        activeDeviceId = null
        // Disconnected is set at once, without waiting for the offline write to finish.
        _state.value = RtdbPresenceState.Disconnected
    }

    // ── Private helpers ──────────────────────────────────────────────────────

    private fun attachRemoteSyncWatchers(db: FirebaseDatabase, uid: String, deviceId: String) {
        // Remote renames that are blank or equal to the cache are ignored; otherwise the cache is
        // updated before the listener is told. For example, remote "Kitchen" against cached "Den"
        // stores "Kitchen" and reports it once, and the echo of a local updateDeviceName matches
        // the cache and is skipped.
        val nameRef = db.getReference("/users/$uid/devices/$deviceId/deviceName")
        val nameListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val remoteName = snapshot.getValue(String::class.java)?.trim().orEmpty()
                if (remoteName.isNotBlank() && remoteName != activeDeviceName) {
                    activeDeviceName = remoteName
                    remoteSyncListener?.onRemoteDeviceRenamed(remoteName)
                }
            }
            override fun onCancelled(error: DatabaseError) {}
        }
        deviceNameRef = nameRef
        deviceNameListener = nameListener
        nameRef.addValueEventListener(nameListener)

        // Compares against activeDeviceId at event time. The entry is deleted in both branches,
        // and that deletion fires one more event with no data, which the exists check ignores.
        val migRef = db.getReference("/users/$uid/deviceMigrations/$deviceId")
        val migListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (!snapshot.exists()) return
                val newId = snapshot.child("newDeviceId").getValue(String::class.java)?.trim().orEmpty()
                val newName = snapshot.child("newDeviceName").getValue(String::class.java)?.trim()
                if (newId.isNotBlank() && newId != activeDeviceId) {
                    migRef.removeValue()
                    remoteSyncListener?.onRemoteDeviceMigrated(newId, newName)
                } else {
                    migRef.removeValue()
                }
            }
            override fun onCancelled(error: DatabaseError) {}
        }
        migrationRef = migRef
        migrationListener = migListener
        migRef.addValueEventListener(migListener)

        // Listen for remote removal requests.
        val remRef = db.getReference("/users/$uid/deviceRemovals/$deviceId")
        // The request is deleted before the listener is notified, so it is handled once; the
        // follow-up empty event returns early.
        val remListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (!snapshot.exists()) return
                remRef.removeValue()
                remoteSyncListener?.onRemoteDeviceRemoved()
            }
            override fun onCancelled(error: DatabaseError) {}
        }
        removalRef = remRef
        removalListener = remListener
        remRef.addValueEventListener(remListener)
    }

    /**
     * Only the four watcher listeners are detached; deviceRef and the server-side onDisconnect
     * hook stay as they are, and callers clear deviceRef themselves when the session ends.
     */
    private fun stopListenersOnly() {
        connectedListener?.let { l -> connectedRef?.removeEventListener(l) }
        connectedListener = null; connectedRef = null
        deviceNameListener?.let { l -> deviceNameRef?.removeEventListener(l) }
        deviceNameListener = null; deviceNameRef = null
        migrationListener?.let { l -> migrationRef?.removeEventListener(l) }
        migrationListener = null; migrationRef = null
        removalListener?.let { l -> removalRef?.removeEventListener(l) }
        removalListener = null; removalRef = null
    }

    private fun writeFullDevicePayload(
        deviceRef: DatabaseReference,
        status: RtdbDeviceStatus
    ) {
        // Writes nothing once the active device has been cleared by goOfflineAndStop or
        // removeOldDeviceNode.
        val deviceId = activeDeviceId ?: return
        val details = activeDetails
        val manufacturer = Build.MANUFACTURER.orEmpty().trim()
        val model = Build.MODEL.orEmpty().trim()
        // Without combinedModel, the manufacturer is prefixed unless the model already starts with
        // it. For example, "Google" with "Pixel 7" gives "Google Pixel 7", while "samsung" with
        // "Samsung SM-X" stays "Samsung SM-X". A blank manufacturer always matches, so the model
        // is kept.
        val legacyModel = details?.combinedModel ?: when {
            model.startsWith(manufacturer, ignoreCase = true) -> model
            else -> listOf(manufacturer, model).filter { it.isNotBlank() }.joinToString(" ")
        }
        // Falls back from the detail value to the release string and then to the SDK number as
        // text.
        val androidVersion = details?.androidVersion ?: Build.VERSION.RELEASE ?: Build.VERSION.SDK_INT.toString()

        val payload = buildMap<String, Any> {
            put("deviceId", deviceId)
            // The name fallbacks go from the cached name to the build model and then to a fixed
            // label.
            put("deviceName", activeDeviceName.ifBlank { model.ifBlank { "Android Host" } })
            put("defaultDeviceId", activeDefaultDeviceId ?: deviceId)
            put("defaultDeviceName", activeDefaultDeviceName.ifBlank { model.ifBlank { "Android Host" } })
            put("model", legacyModel.ifBlank { "Android Device" })
            put("androidVersion", androidVersion)
            put("sdkInt", details?.sdkInt ?: Build.VERSION.SDK_INT)
            // Optional details are added only when non-blank; because updateChildren touches only
            // the keys it is given, any existing values at those keys stay on the node.
            details?.hardware?.takeIf { it.isNotBlank() }?.let { put("hardware", it) }
            details?.abi?.takeIf { it.isNotBlank() }?.let { put("abi", it) }
            details?.screenResolution?.takeIf { it.isNotBlank() }?.let { put("screenResolution", it) }
            details?.totalRam?.takeIf { it.isNotBlank() }?.let { put("totalRam", it) }
            details?.appVersion?.takeIf { it.isNotBlank() }?.let { put("appVersion", it) }
            put("fcmToken", activeFcmToken)
            put("status", status.wireValue)
            put("lastSeen", ServerValue.TIMESTAMP)
            put("permissions", permissionsMap(activePermissions))
        }
        // This is a merge, not a replace: keys already on the node that are not in this map are
        // kept.
        deviceRef.updateChildren(payload)
            .addOnSuccessListener {
                _state.value = RtdbPresenceState.Synced(status)
            }
            .addOnFailureListener { error ->
                _state.value = RtdbPresenceState.Error(error.message ?: "RTDB write failed")
            }
    }

    /**
     * Always exactly three boolean flags, read from the snapshot as passed.
     */
    private fun permissionsMap(permissions: PermissionSnapshot): Map<String, Boolean> = mapOf(
        "accessibilityEnabled" to permissions.accessibilityEnabled,
        "overlayEnabled" to permissions.overlayEnabled,
        "batteryUnrestricted" to permissions.batteryUnrestricted
    )
}
