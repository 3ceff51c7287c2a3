/*
 * Round-trips a header-to-field map through a flat JSON object whose values are strings, with the
 * map's iteration order as key order.
 */
package de.jalletix.domain.contacts.csv

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Stores an import template's header-to-field assignments as a flat JSON object. */
object CsvMappingJson {
    fun encode(headerToField: Map<String, String>): String =
        JsonObject(headerToField.mapValues { JsonPrimitive(it.value) }).toString()

    /**
     * Throws unless the text is a JSON object whose values are all primitives.
     */
    fun decode(json: String): Map<String, String> =
        Json.parseToJsonElement(json).jsonObject.mapValues { it.value.jsonPrimitive.content }
}
