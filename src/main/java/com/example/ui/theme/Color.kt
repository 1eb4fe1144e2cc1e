package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// Core brand colors (golden theme)
val GoldPrimary = Color(0xFFC5A059) // Primary gold
val GoldSecondary = Color(0xFFFFD700) // Bright secondary gold
val GoldAccent = Color(0xFFE5C180) // Light gold for highlights
val GoldDark = Color(0xFF8E6F3E) // Dark gold

// Background colors
val BlackBackground = Color(0xFF050505) // Near-black background
/**
 * Same value as BlackBackground, but the scheme uses BlackBackground, so editing this alone leaves
 * the theme unchanged.
 */
val DarkBackground = Color(0xFF050505) // Near-black background
val DarkGraySurface = Color(0xFF1E1E1E) // Dark gray surface
val DarkSurface = Color(0xFF111111) // Dark panels
val DarkSurfaceElevated = Color(0xFF1C1C1C) // Elevated panels, cards, dialogs

// Typography & elements
val TextGold = Color(0xFFF5E6CC) // Soft golden text accents
val OnDark = Color(0xFFFFFFFF) // White text for readability
/**
 * Used as both onPrimary and onSecondary, so it must stay readable on GoldPrimary and
 * GoldSecondary.
 */
val OnGold = Color(0xFF000000) // Black text on gold buttons
val NeutralWhite = Color(0xFFF5F5F5) // Standard text off-white
val NeutralGrey = Color(0xFF757575) // Muted gray text
val NeutralBorder = Color(0xFF333333) // Card elements, boundaries
