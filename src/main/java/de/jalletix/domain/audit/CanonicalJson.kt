package de.jalletix.domain.audit

import kotlinx.serialization.json.JsonPrimitive

/**
 * Deterministic JSON for hashing: keys in call order, no whitespace, nulls written as `null`.
 * The audit chain and the journal entry hashes depend on this exact text.
 */
object CanonicalJson {
    fun obj(block: Builder.() -> Unit): String =
        Builder().apply {
            beginObject()
            block()
            endObject()
        }.text()

    class Builder internal constructor() {
        private val out = StringBuilder()

        // One flag per open object or array: whether a member was already written at that level.
        private val hasMember = ArrayDeque<Boolean>()

        private fun separator() {
            if (hasMember.isEmpty()) return
            if (hasMember.last()) out.append(',')
            hasMember[hasMember.lastIndex] = true
        }

        private fun key(key: String) {
            separator()
            out.append(JsonPrimitive(key).toString()).append(':')
        }

        fun string(key: String, value: String?) {
            key(key)
            out.append(if (value == null) "null" else JsonPrimitive(value).toString())
        }

        fun number(key: String, value: Long) {
            key(key)
            out.append(value)
        }

        fun beginArray(key: String) {
            key(key)
            out.append('[')
            hasMember.addLast(false)
        }

        fun endArray() {
            hasMember.removeLast()
            out.append(']')
        }

        fun beginObject() {
            separator()
            out.append('{')
            hasMember.addLast(false)
        }

        fun endObject() {
            hasMember.removeLast()
            out.append('}')
        }

        internal fun text(): String = out.toString()
    }
}
