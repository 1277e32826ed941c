package app.media.common

enum class SortField {
    DATE,
    NAME,
    SIZE
}
