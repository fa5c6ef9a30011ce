package com.cylavo.app

import kotlin.math.pow

/** A cut in dB as a volume factor (-6 dB gives about 0.5); boosts leave the volume at 1. */
fun normalizationAttenuation(gainDb: Float): Float =
    if (gainDb >= 0f) 1f else 10f.pow(gainDb / 20f).coerceIn(0f, 1f)
