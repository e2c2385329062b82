/*
 * Records one file event as a path, an action label and a Long timestamp, compared by value.
 */
package com.zenvolix.host.features.files

data class RecentFileEntry(val path: String, val action: String, val timestamp: Long)
