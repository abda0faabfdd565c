/*
 * Holds the latest TCF2 consent from a Sourcepoint GDPRUserConsent in companion state, which every
 * instance shares and static getters read. storeUserConsent replaces the accepted categories and
 * vendors, the IAB consent string and the geolocation flag. It then logs a summary and passes an
 * event map to sendEvent. sendEvent posts to the main-thread handler, which sends an app-local
 * broadcast and then emits the same map to JavaScript, both named EVENT_CONSENT_MAP_CHANGE. Until
 * storeUserConsent runs with a non-null consent, the has-checks and isConsentAccepted report false
 * and the strings and lists are empty.
 */
package com.lantalia.rn.privacy

import android.content.Context
import android.content.Intent
import android.util.Log
import com.lantalia.rn.privacy.extension.getUniquePerInstallId
import com.lantalia.rn.privacy.extension.toBundle
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.sourcepoint.gdpr_cmplibrary.GDPRUserConsent

class PrivacyWallTcf2 {

    private var config: HashMap<String, Any>? = null
    private lateinit var reactContext: Context

    companion object {

        /**
         * Filled only by storeUserConsent, which clears and refills it; every has-check below
         * tests whether one of the ID strings is in it.
         */
        private val acceptedCategories: ArrayList<String> = arrayListOf()
        /**
         * getAcceptedVendors returns this live list rather than a copy, so callers see later
         * refills.
         */
        private val acceptedVendors: ArrayList<String> = arrayListOf()
        /**
         * Stays blank until a consent is stored; isConsentAccepted treats any non-blank value as
         * accepted.
         */
        private var storedIabConsentString: String = ""
        /**
         * Changes only when the TCData carries the special-features entry; otherwise the previous
         * value is kept.
         */
        private var isGeoLocationAccepted: Boolean = false

        /**
         * The trailing number on each of these seven IDs is the purpose that
         * getConsentCategoryByPurposeId maps to it.
         */
        private var tcf2_CONSENT_ID_STORE_ACCESS_DATA_DEVICE: String =
            "5ebba5d67628075a26a30293" // 1
        private var tcf2_CONSENT_ID_BASIC_ADS: String = "5ebba5d67628075a26a30257" // 2
        private var tcf2_CONSENT_ID_PERSONAL_AD_PROFILE: String = "5ebba5d67628075a26a30258" // 3
        private var tcf2_CONSENT_ID_SELECT_PERSONAL_ADS: String = "5ebba5d67628075a26a30256" // 4
        private var tcf2_CONSENT_ID_MEASURE_PERFORMANCE_ADS: String = "5ebba5d67628075a26a30259" // 7
        private var tcf2_CONSENT_ID_RESEARCH_MARKET_ADS: String = "5ebba5d67628075a26a3025a" // 9
        private var tcf2_CONSENT_ID_DEV_ADS: String = "5ebba5d67628075a26a3025c" // 10
        /**
         * These four IDs have no purpose number; they feed the consent string, and the last three
         * also back single-category checks.
         */
        private var tcf2_CONSENT_ID_FUNCTIONAL: String = "5ebba5d67628075a26a302da"
        private var tcf2_CONSENT_ID_RECOMMENDATION: String = "5ebba5d67628075a26a302dd"
        private var tcf2_CONSENT_ID_SOCIAL_MEDIA: String = "5ebba5d67628075a26a302e7"
        private var tcf2_CONSENT_ID_MARKETING: String = "5ebba5d67628075a26a302e4"

        /**
         * The FUNCTIONAL ID yields two parts at once, because its value already contains the
         * separator.
         */
        private val hashValuesToConsentStringComponentsMap = hashMapOf<String, String>(
            tcf2_CONSENT_ID_FUNCTIONAL to "functional|analytics",
            tcf2_CONSENT_ID_RECOMMENDATION to "content_recommendation",
            tcf2_CONSENT_ID_SOCIAL_MEDIA to "social_media",
            tcf2_CONSENT_ID_MARKETING to "marketing",
        )

        /**
         * Joins components in the order of acceptedCategories. Example: the categories
         * [FUNCTIONAL, BASIC_ADS, MARKETING] give "functional|analytics|marketing", and BASIC_ADS
         * is dropped. If all seven purpose IDs are also accepted, "|targeted_advertising" is
         * appended. With no mapped category the result is just "targeted_advertising".
         */
        private fun generateConsentString(): String {
            // Categories without a consent string component are dropped
            val base = this.acceptedCategories
                .map {
                    // A duplicated category yields its component twice, since nothing removes
                    // repeats.
                    hashValuesToConsentStringComponentsMap.get(it) ?: "!error!"
                }
                .filter { (it != "!error!") }
                .joinToString(separator = "|")


            return if (Companion.hasTargetedAdvertisingConsent())
                if (base.isEmpty()) "targeted_advertising" else "$base|targeted_advertising"
            else
                base
        }

        /**
         * Purposes 5, 6, 8 and any number outside 1–10 have no category and give null.
         */
        fun getConsentCategoryByPurposeId(id: Int): String? {
            return when (id) {
                1 -> tcf2_CONSENT_ID_STORE_ACCESS_DATA_DEVICE
                2 -> tcf2_CONSENT_ID_BASIC_ADS
                3 -> tcf2_CONSENT_ID_PERSONAL_AD_PROFILE
                4 -> tcf2_CONSENT_ID_SELECT_PERSONAL_ADS
                7 -> tcf2_CONSENT_ID_MEASURE_PERFORMANCE_ADS
                9 -> tcf2_CONSENT_ID_RESEARCH_MARKET_ADS
                10 -> tcf2_CONSENT_ID_DEV_ADS
                else -> null
            }
        }

        /**
         * Recomputed from the current categories on every call.
         */
        fun getConsentString(): String {
            return this.generateConsentString()
        }

        fun getIabConsentString(): String {
            return this.storedIabConsentString
        }

        fun getAcceptedVendors(): ArrayList<String> {
            return this.acceptedVendors
        }

        fun hasGeoLocationConsent(): Boolean {
            return this.isGeoLocationAccepted
        }

        /**
         * Depends only on the IAB string, so a stored consent with a blank string counts as not
         * accepted even when categories were accepted.
         */
        fun isConsentAccepted(): Boolean {
            return this.storedIabConsentString.isNotBlank()
        }

        /**
         * An unmapped number passes null, which matches none of the category strings, so the
         * result is false.
         */
        fun hasPurposeByIdConsent(purposeId: Int): Boolean {
            return this.acceptedCategories.contains(PrivacyWallTcf2.getConsentCategoryByPurposeId(purposeId))
        }

        fun hasMarketingConsent(): Boolean {
            return this.acceptedCategories.contains(tcf2_CONSENT_ID_MARKETING)
        }

        fun hasSocialMediaConsent(): Boolean {
            return this.acceptedCategories.contains(tcf2_CONSENT_ID_SOCIAL_MEDIA)
        }

        fun hasContentRecommendationConsent(): Boolean {
            return this.acceptedCategories.contains(tcf2_CONSENT_ID_RECOMMENDATION)
        }

        fun hasStoreAndAccessDateDeviceConsent(): Boolean {
            return this.acceptedCategories.contains(tcf2_CONSENT_ID_STORE_ACCESS_DATA_DEVICE)
        }

        /**
         * Requires all seven purpose IDs, so every accepted ad purpose must be present.
         */
        fun hasTargetedAdvertisingConsent(): Boolean {
            return this.acceptedCategories.contains(tcf2_CONSENT_ID_STORE_ACCESS_DATA_DEVICE) &&
                    this.acceptedCategories.contains(tcf2_CONSENT_ID_BASIC_ADS) &&
                    this.acceptedCategories.contains(tcf2_CONSENT_ID_PERSONAL_AD_PROFILE) &&
                    this.acceptedCategories.contains(tcf2_CONSENT_ID_SELECT_PERSONAL_ADS) &&
                    this.acceptedCategories.contains(tcf2_CONSENT_ID_MEASURE_PERFORMANCE_ADS) &&
                    this.acceptedCategories.contains(tcf2_CONSENT_ID_RESEARCH_MARKET_ADS) &&
                    this.acceptedCategories.contains(tcf2_CONSENT_ID_DEV_ADS)
        }

        /**
         * Checks the same seven IDs as hasTargetedAdvertisingConsent, reached through
         * getConsentCategoryByPurposeId, so the two always agree.
         */
        fun hasAllIabPurposes(): Boolean {
            return this.hasPurposeByIdConsent(1) &&
                    this.hasPurposeByIdConsent(2) &&
                    this.hasPurposeByIdConsent(3) &&
                    this.hasPurposeByIdConsent(4) &&
                    this.hasPurposeByIdConsent(7) &&
                    this.hasPurposeByIdConsent(9) &&
                    this.hasPurposeByIdConsent(10)
        }
    }

    constructor(configMap: HashMap<String, Any>?) {
        config = configMap
    }

    /**
     * Precondition: context must be a ReactContext, because it is cast before sendEvent. With a
     * null consent, only the context is saved and no event is sent.
     */
    fun storeUserConsent(userConsent: GDPRUserConsent?, context: Context) {
        reactContext = context

        userConsent?.let { consent ->
            acceptedCategories.clear()
            // Clear-then-add replaces the shared lists in place, so references handed out by
            // getAcceptedVendors see the new contents.
            acceptedCategories.addAll(consent.acceptedCategories)
            acceptedVendors.clear()
            acceptedVendors.addAll(consent.acceptedVendors)

            val geoLocationSpecialFeature =
                consent.TCData["IABTCF_SpecialFeaturesOptIns"]

            // Only the first character of the opt-in string is read: "1" sets the geolocation flag
            // and anything else clears it.
            if (geoLocationSpecialFeature != null) {
                isGeoLocationAccepted =
                    ((geoLocationSpecialFeature as String)[0].toString()) == "1"
            }

            storedIabConsentString = consent.consentString

            Log.d(
                "PrivacyModule",
                "Stored user consent" + hashMapOf(
                    "targetedAdvertisingConsent" to hasTargetedAdvertisingConsent(),
                    "socialMediaConsent" to hasSocialMediaConsent(),
                    "contentRecommendationConsent" to hasContentRecommendationConsent(),
                    "storeAndAccessDateDeviceConsent" to hasStoreAndAccessDateDeviceConsent(),
                    "iabConsentString" to storedIabConsentString,
                    "acceptedVendors" to acceptedVendors,
                    "acceptedCategories" to acceptedCategories,
                    "geoLocationAccepted" to isGeoLocationAccepted,
                    "authId" to reactContext.getUniquePerInstallId()
                ).toString()
            )

            // The lists are copied so the posted map keeps this snapshot even if a later
            // storeUserConsent clears the shared lists before the runnable runs.
            this.sendEvent(
                reactContext as ReactContext, hashMapOf(
                    "targetedAdvertisingConsent" to hasTargetedAdvertisingConsent(),
                    "socialMediaConsent" to hasSocialMediaConsent(),
                    "contentRecommendationConsent" to hasContentRecommendationConsent(),
                    "storeAndAccessDeviceDataConsent" to hasStoreAndAccessDateDeviceConsent(),
                    "marketingConsent" to hasMarketingConsent(),
                    "iabConsentString" to storedIabConsentString,
                    "consentString" to getConsentString(),
                    "geoLocationAccepted" to isGeoLocationAccepted,
                    "purpose1" to hasPurposeByIdConsent(1),
                    "purpose2" to hasPurposeByIdConsent(2),
                    "purpose3" to hasPurposeByIdConsent(3),
                    "purpose4" to hasPurposeByIdConsent(4),
                    "purpose7" to hasPurposeByIdConsent(7),
                    "purpose9" to hasPurposeByIdConsent(9),
                    "purpose10" to hasPurposeByIdConsent(10),
                    "allIabPurposes" to hasAllIabPurposes(),
                    "acceptedVendors" to ArrayList(acceptedVendors),
                    "acceptedCategories" to ArrayList(acceptedCategories),
                    "authId" to reactContext.getUniquePerInstallId()
                )
            )
        }
    }

    /**
     * Does the same lookup as the companion method of this name; the unqualified calls in
     * storeUserConsent resolve to this member.
     */
    private fun hasPurposeByIdConsent(purposeId: Int): Boolean {
        return acceptedCategories.contains(getConsentCategoryByPurposeId(purposeId))
    }

    private fun sendBroadcast(applicationContext: Context, eventMap: HashMap<String, Any>?) {
        var intent = Intent("EVENT_CONSENT_MAP_CHANGE")
        // Limiting the intent to this app's package keeps other apps from receiving it; a null map
        // sends the intent without extras.
        intent.setPackage(applicationContext.packageName)
        eventMap?.let {
            intent.putExtras(it.toBundle());
        }

        Log.d("PrivacyModule", "Sending broadcast event: EVENT_CONSENT_MAP_CHANGE")
        applicationContext.sendBroadcast(intent)
    }

    private fun sendEvent(
        reactContext: ReactContext,
        eventMap: HashMap<String, Any>? = null
    ) {
        // Posting to the main-looper handler runs the broadcast and the JS emit on the main thread
        // after storeUserConsent returns, even when it is called on that thread.
        handler.post(Runnable {
            val applicationContext = reactContext.applicationContext
            sendBroadcast(applicationContext, eventMap)

            Log.d("PrivacyModule", "Sending JS event: EVENT_CONSENT_MAP_CHANGE")
            reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit("EVENT_CONSENT_MAP_CHANGE", Arguments.makeNativeMap(eventMap))

            // Reads the shared string when the runnable runs, so it can show a value stored after
            // this event was queued.
            Log.d("PrivacyModule", "CONSENT STRING EVENT: ${getIabConsentString()}")
        })
    }
}
