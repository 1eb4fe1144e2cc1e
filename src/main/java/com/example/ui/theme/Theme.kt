/*
 * Builds the app's Material 3 theme from one fixed dark gold color scheme and, outside layout
 * preview, colors the hosting activity's status bar with that scheme's background.
 */
package com.example.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

private val DarkGoldColorScheme = darkColorScheme(
    primary = GoldPrimary,
    onPrimary = OnGold,
    secondary = GoldSecondary,
    onSecondary = OnGold,
    background = BlackBackground,
    onBackground = OnDark,
    surface = DarkGraySurface,
    onSurface = OnDark
)

@Composable
fun MyApplicationTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    // The scheme is always the dark gold one, so darkTheme and dynamicColor have no effect.
    val colorScheme = DarkGoldColorScheme

    val view = LocalView.current
    // Preview skips the window changes, since the cast to Activity needs a real activity context.
    if (!view.isInEditMode) {
        SideEffect {
            val window = (view.context as Activity).window
            window.statusBarColor = colorScheme.background.toArgb()
            // Light status-bar appearance is off, keeping light icons readable on the near-black
            // bar.
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = false
        }
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
