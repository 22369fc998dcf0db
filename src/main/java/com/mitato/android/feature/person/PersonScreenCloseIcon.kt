/*
 * Holds a composable lambda that draws the close drawable as an 18 dp icon with a fixed content
 * description.
 */
package com.mitato.android.feature.person

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.mitato.android.R

/**
 * As a top-level value, the same lambda instance is reused wherever it is passed.
 */
internal val personScreenCloseIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_close),
        contentDescription = "بستن",
        modifier = Modifier.size(18.dp),
    )
}
