/*
 * Entry activity: it turns on edge-to-edge drawing, then hands the whole UI to the CylaVoApp
 * composable.
 */
package com.cylavo.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { CylaVoApp() }
    }
}
