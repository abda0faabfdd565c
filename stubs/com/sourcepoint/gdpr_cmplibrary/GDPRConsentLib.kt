// Stand-in for the Sourcepoint consent library (com.sourcepoint.gdpr_cmplibrary), which no registry
// serves; its consent service and message UI are not rebuilt. Only the members the privacy code
// calls. The property's setup (categories, vendors, special features) is the data file
// <propertyName>.json beside this file. The consent view is a plain layout with "Accept all" and
// "Reject all"; the choice is kept per auth id in this stand-in's preferences and turned into a
// GDPRUserConsent from the property's setup. Callbacks run on the main thread.
package com.sourcepoint.gdpr_cmplibrary

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import org.json.JSONObject

class GDPRUserConsent(
  val acceptedCategories: List<String>,
  val acceptedVendors: List<String>,
  val TCData: Map<String, Any?>,
  val consentString: String,
)

class ConsentLibError(val consentLibErrorMessage: String) : Exception(consentLibErrorMessage)

class GDPRConsentLib private constructor(private val b: Builder) {
  companion object {
    const val PREFERENCES = "sourcepoint_consent"

    fun newBuilder(accountId: Int, propertyName: String, propertyId: Int, pmId: String, context: Context) =
      Builder(propertyName, context)
  }

  class Builder(internal val propertyName: String, internal val context: Context) {
    internal var cleanConsentOnError = true
    internal var authId = ""
    internal var onError: (ConsentLibError) -> Unit = {}
    internal var onConsentReady: (GDPRUserConsent) -> Unit = {}
    internal var onConsentUIReady: (View) -> Unit = {}
    internal var onConsentUIFinished: (View) -> Unit = {}

    fun setShouldCleanConsentOnError(clean: Boolean) = apply { cleanConsentOnError = clean }
    fun setOnError(callback: (ConsentLibError) -> Unit) = apply { onError = callback }
    fun setOnConsentReady(callback: (GDPRUserConsent) -> Unit) = apply { onConsentReady = callback }
    fun setOnConsentUIReady(callback: (View) -> Unit) = apply { onConsentUIReady = callback }
    fun setOnConsentUIFinished(callback: (View) -> Unit) = apply { onConsentUIFinished = callback }
    // The consent view is shown at once here, so no message can time out.
    fun setMessageTimeOut(millis: Long) = this
    fun setAuthId(id: String) = apply { authId = id }
    fun build() = GDPRConsentLib(this)
  }

  private val main = Handler(Looper.getMainLooper())
  private val preferences = b.context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
  private val choiceKey = "choice:" + b.authId
  private val property: JSONObject? = javaClass.getResourceAsStream(b.propertyName + ".json")
    ?.use { JSONObject(it.reader().readText()) }

  /** The stored consent of this auth id, or null before any choice. */
  val userConsent: GDPRUserConsent?
    get() = if (property != null && preferences.contains(choiceKey)) consentOf(preferences.getBoolean(choiceKey, false)) else null

  /** Hands on the stored consent, or shows the consent view when there is none. */
  fun run() { main.post { userConsent?.let(b.onConsentReady) ?: showView() } }

  /** Shows the consent view (the privacy manager) whatever was chosen before. */
  fun showPm() { main.post { showView() } }

  private fun showView() {
    if (property == null) {
      if (b.cleanConsentOnError) preferences.edit().remove(choiceKey).apply()
      return b.onError(ConsentLibError("No setup for property " + b.propertyName))
    }
    val view = LinearLayout(b.context)
    view.orientation = LinearLayout.VERTICAL
    for ((text, accepted) in listOf("Accept all" to true, "Reject all" to false)) {
      view.addView(Button(b.context).apply {
        this.text = text
        setOnClickListener {
          preferences.edit().putBoolean(choiceKey, accepted).apply()
          b.onConsentReady(consentOf(accepted))
          b.onConsentUIFinished(view)
        }
      })
    }
    b.onConsentUIReady(view)
  }

  /** All of the property's categories and vendors, or none; the IAB string packs the choice's bits. */
  private fun consentOf(accepted: Boolean): GDPRUserConsent {
    val p = property!!
    fun ids(name: String) = p.getJSONArray(name).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    val categories = ids("categories")
    val vendors = ids("vendors")
    val flag = if (accepted) '1' else '0'
    val features = flag.toString().repeat(p.getInt("specialFeatures"))
    val purposes = (1..10).joinToString("") { n -> if (accepted && categories.any { it.optInt("purpose") == n }) "1" else "0" }
    val bits = purposes + features + flag.toString().repeat(vendors.size)
    val bytes = bits.chunked(8).map { it.padEnd(8, '0').toInt(2).toByte() }.toByteArray()
    return GDPRUserConsent(
      if (accepted) categories.map { it.getString("id") } else emptyList(),
      if (accepted) vendors.map { it.getString("id") } else emptyList(),
      mapOf("IABTCF_SpecialFeaturesOptIns" to features),
      Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP),
    )
  }
}
