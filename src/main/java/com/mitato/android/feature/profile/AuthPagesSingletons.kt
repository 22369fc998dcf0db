package com.mitato.android.feature.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mitato.android.R

/**
 * لمبداهای composable ثابتِ فایل `AuthPages.kt` که یک بار ساخته و بین فراخوانی‌ها دوباره استفاده می‌شوند.
 */
internal object AuthPagesSingletons {
    /**
     * Captures no state, so one shared instance is reused on every recomposition of the caller.
     */
    internal val `lambda$1326562815`: @Composable RowScope.() -> Unit = {
        Text(
            "ورود به حساب",
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium
        )
    }

    internal val `lambda$654527293`: @Composable RowScope.() -> Unit = {
        Text(
            "ساخت حساب",
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium
        )
    }

    /**
     * Uses AuthMuted instead of the theme primary, which sets it apart from the 11.5sp
     * primary-coloured links below.
     */
    internal val `lambda$2104302098`: @Composable RowScope.() -> Unit = {
        Text(
            "فراموشی رمز عبور",
            color = AuthMuted,
            fontSize = 11.sp
        )
    }

    /**
     * The RowScope receiver lays the icon, spacer and text out side by side, and the 8dp Spacer is
     * the only gap between them. contentDescription is null because the text next to the icon
     * already names the action for accessibility services.
     */
    internal val `lambda$_977454835`: @Composable RowScope.() -> Unit = {
        Icon(
            painterResource(R.drawable.ic_settings_quick_connect),
            contentDescription = null,
            modifier = Modifier.size(17.dp)
        )
        Spacer(Modifier.width(8.dp))
        Text(
            "ورود با اسکن QR",
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Medium
        )
    }

    internal val `lambda$_305585156`: @Composable RowScope.() -> Unit = {
        Text(
            "ساخت حساب",
            color = MaterialTheme.colorScheme.primary,
            fontSize = 11.5.sp
        )
    }

    internal val `lambda$828483379`: @Composable RowScope.() -> Unit = {
        Text(
            "فراموشی رمز",
            color = MaterialTheme.colorScheme.primary,
            fontSize = 11.5.sp
        )
    }

    internal val `lambda$1600729982`: @Composable RowScope.() -> Unit = {
        Text(
            "ورود",
            color = MaterialTheme.colorScheme.primary,
            fontSize = 11.5.sp
        )
    }

    /**
     * Same text and style as the lambda above, kept as its own separate instance.
     */
    internal val `lambda$1036327`: @Composable RowScope.() -> Unit = {
        Text(
            "فراموشی رمز",
            color = MaterialTheme.colorScheme.primary,
            fontSize = 11.5.sp
        )
    }

    /**
     * No fontSize is given, so the size comes from the surrounding text style.
     */
    internal val `lambda$_1942150370`: @Composable RowScope.() -> Unit = {
        Text(
            "ارسال دوباره کد",
            color = MaterialTheme.colorScheme.primary
        )
    }

    internal val `lambda$_412830672`: @Composable RowScope.() -> Unit = {
        Text(
            "بازگشت به ورود",
            color = AuthMuted
        )
    }

    internal val `lambda$2041953778`: @Composable RowScope.() -> Unit = {
        Text(
            "بعداً",
            color = AuthMuted,
            fontSize = 11.sp
        )
    }
}
