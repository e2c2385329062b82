package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** Stand-in (Realtime Database): a location in the in-process tree; writes apply at once. */
class DatabaseReference internal constructor(
    internal val db: FirebaseDatabase,
    internal val path: List<String>,
) {
    fun get(): Task<DataSnapshot> = Tasks.forResult(DataSnapshot(this, db.valueAt(path)))

    fun updateChildren(update: Map<String, Any?>): Task<Void> {
        db.update(path, update)
        return Tasks.forResult(null)
    }

    fun removeValue(): Task<Void> {
        db.remove(path)
        return Tasks.forResult(null)
    }

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        db.addListener(path, listener)
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) {
        db.removeListener(listener)
    }

    fun onDisconnect(): OnDisconnect = OnDisconnect(db, path)
}

/** Writes the database applies when this client's connection goes offline. */
class OnDisconnect internal constructor(
    private val db: FirebaseDatabase,
    private val path: List<String>,
) {
    fun updateChildren(update: Map<String, Any?>): Task<Void> {
        db.addOnDisconnect(path, update)
        return Tasks.forResult(null)
    }

    /** Cancels the queued writes at this location and below it. */
    fun cancel(): Task<Void> {
        db.cancelOnDisconnect(path)
        return Tasks.forResult(null)
    }
}

/** An immutable copy of the value at a location. */
class DataSnapshot internal constructor(
    val ref: DatabaseReference,
    private val value: Any?,
) {
    fun exists(): Boolean = value != null

    fun child(path: String): DataSnapshot {
        var node: Any? = value
        val segments = FirebaseDatabase.segments(path)
        for (key in segments) node = (node as? Map<*, *>)?.get(key)
        return DataSnapshot(DatabaseReference(ref.db, ref.path + segments), node)
    }

    /** Numbers convert between Long, Int and Double as Firebase's mapper does; other types cast. */
    fun <T : Any> getValue(valueType: Class<T>): T? {
        val boxed = valueType.kotlin.javaObjectType
        val converted: Any? = when {
            value == null -> null
            boxed == java.lang.Long::class.java && value is Number -> value.toLong()
            boxed == java.lang.Integer::class.java && value is Number -> value.toInt()
            boxed == java.lang.Double::class.java && value is Number -> value.toDouble()
            boxed.isInstance(value) -> value
            else -> throw DatabaseException("Failed to convert value of type ${value.javaClass.name} to ${boxed.name}")
        }
        @Suppress("UNCHECKED_CAST")
        return converted as T?
    }
}
