package com.cylavo.app

/** The app's DJ Pro mixer while the app is open (it lives and is released with CylaVoApp). */
internal var proDjMixer: ProDjMixer? = null

/** One source sounds at a time: stops every source but [keep] ("library", "automix", "radio" or "club"). */
internal fun stopOtherSources(keep: String) {
    if (keep != "library") DemoPlayerRuntime.stopFromService()
    if (keep != "automix") AutoMixRuntime.stopFromService()
    if (keep != "radio") LiveRadioRuntime.stopFromService()
    if (keep != "club") proDjMixer?.pauseAll()
}
