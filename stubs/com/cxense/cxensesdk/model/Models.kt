// Stand-in for the Cxense SDK's model classes (com.cxense.cxensesdk.model), which no registry serves:
// consent options, custom parameters, external user ids, user identities, the page view event and its
// builder, and the status of a dispatched event. Setters refuse invalid values with
// IllegalArgumentException, as the SDK's callers expect: a location or referrer that is not a URL, a
// blank content id, a parameter name other than letters, digits, '_' and '-', a blank external id.
package com.cxense.cxensesdk.model

import android.os.SystemClock
import java.net.URL
import java.util.UUID

enum class ConsentOption { CONSENT_REQUIRED, PV_ALLOWED, SEGMENT_ALLOWED, AD_ALLOWED, RECS_ALLOWED }

class CustomParameter(val name: String, val value: String) {
  init {
    require(name.matches(Regex("[A-Za-z0-9_-]+"))) { "invalid parameter name '$name'" }
  }
}

class ExternalUserId(val type: String, val id: String) {
  init {
    require(type.matches(Regex("[A-Za-z0-9_-]+"))) { "invalid external id type '$type'" }
    require(id.isNotBlank()) { "external id is blank" }
  }
}

class UserIdentity(val type: String, val id: String)

data class EventStatus(val eventId: String?, val isSent: Boolean, val exception: Exception?)

abstract class Event(val eventId: String) {
  @Transient val time = SystemClock.elapsedRealtime()
  var activeTime: Long? = null
}

class PageViewEvent private constructor(builder: Builder) : Event(builder.eventId ?: UUID.randomUUID().toString()) {
  val siteId = builder.siteId
  val location = builder.location
  val referrer = builder.referrer
  val pageName = builder.pageName
  val contentId = builder.contentId
  val newUser = builder.newUser
  val customParameters = builder.customParameters.associate { it.name to it.value }
  val userParameters = builder.userParameters.associate { it.name to it.value }
  val externalUserIds = builder.externalUserIds.associate { it.type to it.id }

  class Builder(internal val siteId: String) {
    internal var eventId: String? = null
    internal var location: String? = null
    internal var referrer: String? = null
    internal var pageName: String? = null
    internal var contentId: String? = null
    internal var newUser: Boolean? = null
    internal val customParameters = mutableListOf<CustomParameter>()
    internal val userParameters = mutableListOf<CustomParameter>()
    internal val externalUserIds = mutableListOf<ExternalUserId>()

    private fun url(value: String) = value.also {
      require(runCatching { URL(it).toURI() }.isSuccess) { "'$it' is not a URL" }
    }

    fun eventId(value: String) = apply { eventId = value }
    fun location(value: String) = apply { location = url(value) }
    fun referrer(value: String) = apply { referrer = url(value) }
    fun pageName(value: String) = apply { pageName = value }
    fun contentId(value: String) = apply { require(value.isNotBlank()) { "content id is blank" }; contentId = value }
    fun newUser(value: Boolean) = apply { newUser = value }
    fun addCustomParameters(parameters: List<CustomParameter>) = apply { customParameters += parameters }
    fun addUserParameters(parameters: List<CustomParameter>) = apply { userParameters += parameters }
    fun addExternalUserIds(ids: List<ExternalUserId>) = apply { externalUserIds += ids }
    fun build() = PageViewEvent(this)
  }
}
