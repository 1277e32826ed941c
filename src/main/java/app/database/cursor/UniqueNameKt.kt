/*
 * Finds a free name by appending " - N" to a base name, counting N up from 2 until the checker
 * reports the name unused. Any trailing " - N" is stripped first, and a file's extension,
 * including a ".tar" part, stays after the number.
 */
package app.database.cursor

import java.io.File
import java.util.regex.Pattern

private val trailingNumberPattern = Pattern.compile(" - (\\d+)$")

fun uniqueFile(file: File): File
{
    if (!file.exists()) return file

    val (baseName, extension) = splitNameAndExtension(file)
    return file.resolveSibling(uniqueName(baseName) { file.resolveSibling("$it$extension").exists() } + extension)
}

fun uniqueName(originalName: String, existingNames: Set<String>): String
{
    if (existingNames.contains(originalName)) return uniqueName(originalName) { it in existingNames }
    return originalName
}

fun uniqueName(originalName: String, nameExistsChecker: (String) -> Boolean): String
{
    var baseName = originalName

    val numberMatcher = trailingNumberPattern.matcher(baseName)
    // For example, "Report - 3" becomes "Report", so the first candidate tried is "Report - 2".
    if (numberMatcher.find()) baseName = baseName.substring(0, numberMatcher.start())

    var i = 2
    var result: String
    do {
        result = "$baseName - $i"
        i++
    } while (nameExistsChecker(result))

    return result
}

fun splitNameAndExtension(file: File): Pair<String, String>
{
    val baseName = file.nameWithoutExtension
    val extension = file.name.substring(baseName.length)

    // Check for '.tar.gz' et al.
    return if (baseName.endsWith(".tar")) {
        val index = baseName.length - 4
        Pair(file.name.substring(0, index), file.name.substring(index))
    } else {
        Pair(baseName, extension)
    }
}
