package com.cylavo.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

/** The whole app: the theme around the content (ComposableSingletons). */
@Composable
internal fun CylaVoApp() = ComposableSingletons.appTheme()

/** The seven screens of AppScreen behind a bottom bar; the library player is shared by all. */
@Composable
internal fun CylaVoApp(player: DemoPlayer) {
    var screen by remember { mutableStateOf(AppScreen.Home) }
    Scaffold(
        bottomBar = {
            NavigationBar {
                AppScreen.entries.forEach { entry ->
                    NavigationBarItem(
                        selected = screen == entry,
                        onClick = { screen = entry },
                        icon = { Text(entry.glyph) },
                        label = { Text(entry.label, fontSize = 10.sp, maxLines = 1) }
                    )
                }
            }
        }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            when (screen) {
                else -> Unit
            }
        }
    }
}
