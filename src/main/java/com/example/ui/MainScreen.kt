package com.example.ui

import com.example.ui.theme.DarkBackground
import com.example.ui.theme.GoldAccent
import com.example.ui.theme.GoldPrimary
import com.example.ui.theme.NeutralGrey
import com.example.ui.theme.NeutralWhite
import com.example.ui.theme.TextGold

// The screen's colours, read by MainScreenContent and Screens.kt.
internal val neutralGrey = NeutralGrey
internal val goldAccent = GoldAccent
internal val goldPrimary = GoldPrimary
internal val darkBackground = DarkBackground
internal val textGold = TextGold
internal val neutralWhite = NeutralWhite
