/*
 * Immutable value pairing a code with its connect URL string.
 */
package com.cylavo.app

data class DeviceLink(val code: String, val connectUrl: String)
