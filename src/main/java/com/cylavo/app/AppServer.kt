package com.cylavo.app

/** The app's remote service; the `cylavo.server` setting points it elsewhere (a test server, say). */
internal val appServer: String
    get() = System.getProperty("cylavo.server", "https://nova-radio.example").trimEnd('/')
