// Stand-in for the app's backend (server-side queue workers and REST API), which can't be had here:
// how it reads and writes the database stand-in. Reads are synchronous (FirebaseDatabase.readNow),
// so neither a worker nor the HTTP thread waits for the main looper; writes go through the normal
// public API.
package com.drasalin.castrapp.backend

import com.google.firebase.database.FirebaseDatabase

internal object Db {

    fun read(path: String): Any? = FirebaseDatabase.readNow(path)

    fun exists(path: String): Boolean = read(path) != null

    fun string(path: String): String? = read(path) as? String

    fun long(path: String): Long = (read(path) as? Number)?.toLong() ?: 0L

    /** The children at path by key; a node stored as a list (keys 0..n) gives its indices as keys. */
    fun children(path: String): Map<String, Any?> = asMap(read(path))

    /** One multi-path write from the root; a null value removes. */
    fun write(updates: Map<String, Any?>) {
        if (updates.isNotEmpty()) {
            FirebaseDatabase.getInstance().reference.updateChildren(updates)
        }
    }

    fun now(): Long = System.currentTimeMillis()

    fun asMap(value: Any?): Map<String, Any?> = when (value) {
        is Map<*, *> -> value.entries.associate { it.key.toString() to it.value }
        is List<*> -> value.withIndex().filter { it.value != null }.associate { it.index.toString() to it.value }
        else -> emptyMap()
    }
}

internal fun Map<String, Any?>.str(key: String): String? = (this[key] as? String)?.takeIf { it.isNotBlank() }

/** The value at key if it can serve as one database key (an id put into a path), else null. */
internal fun Map<String, Any?>.id(key: String): String? = str(key)?.takeIf { isKey(it) }

internal fun isKey(s: String): Boolean = s.isNotEmpty() && s.none { it in "/.#$[]" || it < ' ' || it.code == 127 }

internal fun Map<String, Any?>.num(key: String): Long? = (this[key] as? Number)?.toLong()

internal fun Map<String, Any?>.obj(key: String): Map<String, Any?> = Db.asMap(this[key])
