/*
 * Groups rename settings, where every text field defaults to empty, startIndex defaults to -1 and
 * padding defaults to 2.
 */
package com.zenvolix.host.features.files

data class RenameOptions(
    val prefix: String = "",
    val suffix: String = "",
    val replaceTarget: String = "",
    val replaceValue: String = "",
    val removeChars: String = "",
    val startIndex: Int = -1,
    val padding: Int = 2
)
