package com.zenvolix.host.data

/**
 * Stored by name (SetFilesSort), so renaming an entry loses the saved choice; an unknown or
 * missing name falls back to NAME, the first entry. One entry per comparator in features/files.
 */
enum class FileSortField {
    NAME,
    SIZE,
    LAST_MODIFIED,
    EXTENSION,
}
