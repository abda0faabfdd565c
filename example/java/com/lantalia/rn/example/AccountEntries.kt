package com.lantalia.rn.example

import com.lantalia.rn.account.DRNAccountModule
import com.lantalia.rn.account.GigyaUser
import com.lantalia.rn.account.SessionListener

/** The app's own native code: session listeners by key on DRNAccountModule, printing what they are told. */
fun ExampleHost.registerAccountEntries() {
  natives["account.addListener"] = { args ->
    val key = args.getString(0)
    (module(DRNAccountModule.REACT_CLASS) as DRNAccountModule).addListener(key, object : SessionListener {
      override fun onAuthenticated(user: GigyaUser) = out("listener $key onAuthenticated ${user.uid}")
      override fun onUnauthenticated() = out("listener $key onUnauthenticated")
    })
  }
  natives["account.removeListener"] = { args ->
    (module(DRNAccountModule.REACT_CLASS) as DRNAccountModule).removeListener(args.getString(0))
  }
}
