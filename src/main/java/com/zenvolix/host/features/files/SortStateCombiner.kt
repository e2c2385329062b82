/*
 * Bundles the hidden flag, sort field and ascending flag into one Triple.
 */
package com.zenvolix.host.features.files

import com.zenvolix.host.data.FileSortField

class SortStateCombiner {
    suspend operator fun invoke(hidden: Boolean, field: FileSortField, asc: Boolean) = Triple(hidden, field, asc)
}
