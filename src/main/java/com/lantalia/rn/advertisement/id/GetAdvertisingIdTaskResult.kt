package com.lantalia.rn.advertisement.id

/**
 * A non-null exception marks failure; otherwise advertId holds the result.
 */
data class GetAdvertisingIdTaskResult(val advertId: String = "", val exception: Exception? = null)
