/*
 * Wraps a list of site groups as one response value.
 */
package com.lantalia.rn.cxense.models

data class SiteGroupResponse(val siteGroups: List<SiteGroup>)
