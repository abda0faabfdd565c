/*
 * Callbacks through which native code follows the session state reported by the account module.
 */
package com.lantalia.rn.account

interface SessionListener {
  fun onAuthenticated(user: GigyaUser)
  fun onUnauthenticated()
}
