/*
 * Bundles one app's summary, its components split into four lists by kind, its permissions, its
 * manifest XML text and its signing details, which may be null.
 */
package com.zenvolix.host.features.explore

data class AppInspectionDetail(
    val summary: AppSummary,
    val activities: List<ComponentEntry>,
    val services: List<ComponentEntry>,
    val receivers: List<ComponentEntry>,
    val providers: List<ComponentEntry>,
    val permissions: List<PermissionDetail>,
    val signingInfo: ApkSigningInfo?,
    val manifestXml: String,
)
