package com.cylavo.app

import com.cylavo.server.Accounts
import com.cylavo.server.StandInServer
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment

/** A phone already linked to an account on the server stand-in; answers the server's account. */
fun linkAccount(email: String): JSONObject {
    StandInServer.start()
    val account = Accounts.signIn(email)
    saveAccountSession(RuntimeEnvironment.getApplication(), AccountSession(account.getString("token"), email, account.getString("displayName")))
    return account
}
