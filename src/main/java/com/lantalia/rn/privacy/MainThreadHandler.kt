/*
 * Creates one Handler bound to the main looper that the other files post work to.
 */
package com.lantalia.rn.privacy

import android.os.Handler
import android.os.Looper

internal val handler = Handler(Looper.getMainLooper())
