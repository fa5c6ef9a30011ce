package com.cylavo.app

/** Milliseconds as m:ss, e.g. 75000 gives 1:15. */
fun formatMixTime(millis: Int): String {
    val total = millis.coerceAtLeast(0) / 1000
    return "%d:%02d".format(total / 60, total % 60)
}
