package app.network

import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonParser

/**
 * Replaces the values at the given paths of a JSON text with "-omitted-", as form masking does.
 */
object Masker {
    private const val MASK = "-omitted-"

    /**
     * Text that is not JSON is returned as it is; a path that is not present changes nothing.
     */
    fun mask(text: String, paths: Set<List<String>>): String {
        val root = try {
            JsonParser.parseString(text)
        } catch (e: JsonParseException) {
            return text
        }
        paths.forEach { maskPath(root, it) }
        return root.toString()
    }

    private fun maskPath(element: JsonElement, path: List<String>) {
        if (path.isEmpty()) return
        when {
            element.isJsonArray -> element.asJsonArray.forEach { maskPath(it, path) }
            element.isJsonObject -> {
                val obj = element.asJsonObject
                val child = obj.get(path.first()) ?: return
                if (path.size == 1) {
                    obj.addProperty(path.first(), MASK)
                } else {
                    maskPath(child, path.drop(1))
                }
            }
        }
    }
}
