package app.media.common

enum class SortDirection {
    ASC,
    DESC
}
