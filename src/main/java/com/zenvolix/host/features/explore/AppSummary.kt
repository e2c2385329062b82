/*
 * Holds one app's headline data, including its name, package, numeric version code, install and
 * update dates, APK size, system flag and activity count.
 */
package com.zenvolix.host.features.explore

data class AppSummary(
    val name: String,
    val packageName: String,
    val versionName: String,
    val versionCode: Long,
    val installDate: Long,
    val updateDate: Long,
    val apkSize: Long,
    val isSystemApp: Boolean,
    val activityCount: Int,
)
