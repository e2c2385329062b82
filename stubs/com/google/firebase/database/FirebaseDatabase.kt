package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.firebase.FirebaseApp

/**
 * Stand-in for the Firebase Realtime Database (a server, not served here; see README
 * "Stand-ins"), kept in this process: a tree of values (String, Long, Double, Boolean and maps),
 * references by slash path, updateChildren/removeValue/get, value listeners called on the main
 * thread when added and whenever their value changes, onDisconnect writes that run when the
 * connection goes offline (goOffline), ServerValue.TIMESTAMP resolved at write time, and
 * ".info/connected".
 */
class FirebaseDatabase private constructor() {
    private val root = LinkedHashMap<String, Any>()
    private var connected = true
    private val listeners = ArrayList<Pair<List<String>, ValueEventListener>>()
    private val lastDelivered = HashMap<ValueEventListener, Any?>()
    private val onDisconnectWrites = ArrayList<Pair<List<String>, Map<String, Any?>>>()

    fun getReference(path: String): DatabaseReference = DatabaseReference(this, segments(path))

    /** Drops the connection: the queued onDisconnect writes run and ".info/connected" turns false. */
    fun goOffline() {
        val writes = synchronized(this) {
            connected = false
            onDisconnectWrites.toList().also { onDisconnectWrites.clear() }
        }
        writes.forEach { (path, values) -> update(path, values) }
        dispatch()
    }

    fun goOnline() {
        synchronized(this) { connected = true }
        dispatch()
    }

    internal fun valueAt(path: List<String>): Any? = synchronized(this) {
        if (path == INFO_CONNECTED) return connected
        var node: Any? = root
        for (key in path) node = (node as? Map<*, *>)?.get(key) ?: return null
        deepCopy(node)
    }

    internal fun update(path: List<String>, values: Map<String, Any?>) {
        synchronized(this) {
            val now = System.currentTimeMillis()
            values.forEach { (key, value) -> write(path + segments(key), resolve(value, now)) }
        }
        dispatch()
    }

    internal fun remove(path: List<String>) {
        synchronized(this) { write(path, null) }
        dispatch()
    }

    internal fun addListener(path: List<String>, listener: ValueEventListener) {
        synchronized(this) {
            listeners += path to listener
            lastDelivered.remove(listener)
        }
        dispatch()
    }

    internal fun removeListener(listener: ValueEventListener) = synchronized(this) {
        listeners.removeAll { it.second === listener }
        lastDelivered.remove(listener)
    }

    internal fun addOnDisconnect(path: List<String>, values: Map<String, Any?>) = synchronized(this) {
        onDisconnectWrites += path to values
    }

    internal fun cancelOnDisconnect(path: List<String>) = synchronized(this) {
        onDisconnectWrites.removeAll { it.first.take(path.size) == path }
    }

    private fun write(path: List<String>, value: Any?) {
        if (path.isEmpty()) {
            root.clear()
            (value as? Map<*, *>)?.forEach { (k, v) -> if (v != null) root[k.toString()] = v }
            return
        }
        // Walks down, creating the parents of a value; an emptied parent is pruned, as the
        // database keeps no empty nodes.
        val parents = ArrayList<MutableMap<String, Any>>()
        var node: MutableMap<String, Any> = root
        for (key in path.dropLast(1)) {
            parents += node
            @Suppress("UNCHECKED_CAST")
            node = (node[key] as? MutableMap<String, Any>) ?: LinkedHashMap<String, Any>().also { node[key] = it }
        }
        if (value == null) node.remove(path.last()) else node[path.last()] = value
        for (i in parents.indices.reversed()) {
            if (node.isNotEmpty()) break
            parents[i].remove(path[i])
            node = parents[i]
        }
    }

    /** Each listener whose value differs from what it last saw is called, on the main thread. */
    private fun dispatch() {
        val due = synchronized(this) {
            listeners.mapNotNull { (path, listener) ->
                val value = valueAt(path)
                if (listener in lastDelivered && lastDelivered[listener] == value) return@mapNotNull null
                lastDelivered[listener] = value
                Triple(path, listener, value)
            }
        }
        if (due.isEmpty()) return
        Handler(Looper.getMainLooper()).post {
            due.forEach { (path, listener, value) ->
                val registered = synchronized(this) { listeners.any { it.second === listener } }
                if (registered) listener.onDataChange(DataSnapshot(DatabaseReference(this, path), value))
            }
        }
    }

    companion object {
        private val INFO_CONNECTED = listOf(".info", "connected")
        private val instances = HashMap<String, FirebaseDatabase>()

        /** Like Firebase, fails when the default FirebaseApp was not initialized. */
        @JvmStatic
        fun getInstance(): FirebaseDatabase {
            val app = FirebaseApp.getInstance()
            return synchronized(instances) { instances.getOrPut(app.name) { FirebaseDatabase() } }
        }

        internal fun segments(path: String): List<String> = path.split('/').filter { it.isNotEmpty() }

        /** Ints become Longs as the database stores them; a TIMESTAMP placeholder becomes now. */
        private fun resolve(value: Any?, now: Long): Any? = when (value) {
            null -> null
            ServerValue.TIMESTAMP -> now
            is Int -> value.toLong()
            is Float -> value.toDouble()
            is Map<*, *> -> LinkedHashMap<String, Any>().apply {
                value.forEach { (k, v) -> resolve(v, now)?.let { put(k.toString(), it) } }
            }.takeIf { it.isNotEmpty() }
            is String, is Boolean, is Long, is Double -> value
            else -> throw DatabaseException("Failed to parse node with class ${value.javaClass}")
        }

        private fun deepCopy(value: Any?): Any? = when (value) {
            is Map<*, *> -> value.entries.associate { it.key.toString() to deepCopy(it.value) }
            else -> value
        }
    }
}

class DatabaseException(message: String) : RuntimeException(message)

class DatabaseError internal constructor(val message: String)

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

object ServerValue {
    @JvmField
    val TIMESTAMP: Map<String, String> = mapOf(".sv" to "timestamp")
}
