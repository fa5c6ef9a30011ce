/*
 * Supplies the app's top-level composables and small text slots as fixed lambdas. appTheme wraps
 * appContent in MaterialTheme with DjColors. appContent first requests any missing audio or
 * notification permissions, then obtains a player and hands it to CylaVoApp. The remaining lambdas
 * render placeholder text and a search symbol for input fields.
 */
package com.cylavo.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

internal object ComposableSingletons {
  public val appContent: @Composable () -> Unit = 
      @Composable {
        val context = LocalContext.current
        val playbackPermissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { 
          
        }
        
        // Ask once for the runtime permissions playback needs that are still missing
        LaunchedEffect(Unit) {
          // RECORD_AUDIO is checked on every version, but POST_NOTIFICATIONS only from API 33,
          // where it is a runtime permission.
          val missing = buildList {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) add(Manifest.permission.RECORD_AUDIO)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) add(Manifest.permission.POST_NOTIFICATIONS)
          }
          // With everything granted the list is empty and no dialog is launched.
          if (missing.isNotEmpty()) playbackPermissions.launch(missing.toTypedArray())
        }
        // remember keeps one player across recompositions, and the application context keeps it
        // from being tied to the composition's own context.
        val player = remember { DemoPlayerRuntime.get(context.applicationContext) }
        CylaVoApp(player)
      }

  public val appTheme: @Composable () -> Unit = 
      @Composable {
        // DjColors applies to everything appContent draws.
        MaterialTheme(colorScheme = DjColors, content = appContent)
      }

  public val songSearchPlaceholder: @Composable () -> Unit = 
      @Composable {
        Text(text = "Buscar canción, artista o género")
      }

  public val searchIcon: @Composable () -> Unit = 
      @Composable {
        Text(text = "\u2315", color = ElectricBlue, fontSize = 21.sp)
      }

  public val catalogSearchPlaceholder: @Composable () -> Unit = 
      @Composable {
        Text(text = "Buscar tema, artista o carpeta")
      }

  public val playlistNamePlaceholder: @Composable () -> Unit = 
      @Composable {
        Text(text = "Nombre de la playlist")
      }

}
