/*
 * Keeps the linked account in the private "account" preferences and mirrors it into
 * currentAccountSession, which serverRequest reads as its default token. Both saving and loading
 * update that variable.
 */
package com.cylavo.app

import android.content.Context

/** The linked account, read back at start; every server call carries its token. */
internal var currentAccountSession: AccountSession? = null

private const val ACCOUNT = "account"

internal fun saveAccountSession(context: Context, session: AccountSession) {
    context.getSharedPreferences(ACCOUNT, Context.MODE_PRIVATE).edit()
        .putString("token", session.token).putString("email", session.email)
        .putString("displayName", session.displayName).putString("membershipPlan", session.membershipPlan)
        .apply()
    currentAccountSession = session
}

internal fun loadAccountSession(context: Context): AccountSession? {
    val prefs = context.getSharedPreferences(ACCOUNT, Context.MODE_PRIVATE)
    // Without a stored token there is no session. A missing email or name becomes empty, and a
    // missing plan becomes FREE.
    val token = prefs.getString("token", null) ?: return null
    return AccountSession(token, prefs.getString("email", "").orEmpty(), prefs.getString("displayName", "").orEmpty(),
        prefs.getString("membershipPlan", null) ?: "FREE").also { currentAccountSession = it }
}
