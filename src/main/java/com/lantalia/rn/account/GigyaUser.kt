/*
 * Gigya account model that serializes itself with Gson for the bridge.
 */
package com.lantalia.rn.account

import com.gigya.android.sdk.account.models.GigyaAccount
import com.google.gson.Gson

class GigyaUser : GigyaAccount() {
  fun toJson(): String {
    return Gson().toJson(this)
  }
}
