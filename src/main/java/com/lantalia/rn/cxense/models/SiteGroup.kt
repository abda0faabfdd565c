/*
 * A site group holds its own ids plus the ids of linked sites and site groups.
 */
package com.lantalia.rn.cxense.models

data class SiteGroup(
    val id: String,
    val name: String,
    val description: String,
    val siteIds: List<String>,
    val childSiteGroupIds: List<String>,
    val parentSiteGroupIds: List<String>
)
