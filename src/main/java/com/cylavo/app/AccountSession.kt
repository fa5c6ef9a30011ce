/*
 * Bundles an account's token, email, display name and membership plan, which defaults to FREE.
 */
package com.cylavo.app

internal data class AccountSession(
    val token: String,
    val email: String,
    val displayName: String,
    val membershipPlan: String = "FREE"
)
