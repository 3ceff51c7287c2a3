package de.jalletix.domain.sales

/** Encodes a list of plain string ids as a JSON-style array literal — e.g. `["001","002"]`. */
object StringListJson {

    /**
     * An empty list encodes to null, and decode maps null or blank input back to an empty list.
     */
    fun encode(ids: List<String>): String? =
        if (ids.isEmpty()) null else ids.joinToString(prefix = "[", postfix = "]") { "\"$it\"" }

    fun decode(json: String?): List<String> {
        if (json.isNullOrBlank()) return emptyList()
        val trimmed = json.trim().removePrefix("[").removeSuffix("]").trim()
        return if (trimmed.isEmpty()) emptyList() else trimmed.split(",").map { it.trim().trim('"') }
    }
}
