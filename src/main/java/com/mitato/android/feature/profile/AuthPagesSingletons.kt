/*
 * Holds the composable lambdas used as row-scoped content slots for the authentication screens:
 * landing actions, links between the login and register forms, and labels for code verification.
 * Each lambda is stored in a val of a singleton object. It is therefore built once and the same
 * instance is passed on every recomposition, instead of a new lambda being allocated at each call
 * site.
 */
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
     * Shares the 15sp size and medium weight with landingRegisterLabel, so changing one without
     * the other makes the two landing actions look different.
     */
    internal val landingLoginLabel: @Composable RowScope.() -> Unit = {
        Text(
            "ورود به حساب",
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium
        )
    }

    internal val landingRegisterLabel: @Composable RowScope.() -> Unit = {
        Text(
            "ساخت حساب",
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium
        )
    }

    /**
     * Uses the muted colour and 11sp, which makes it visually secondary to the two 15sp landing
     * labels above.
     */
    internal val landingForgotPasswordLabel: @Composable RowScope.() -> Unit = {
        Text(
            "فراموشی رمز عبور",
            color = AuthMuted,
            fontSize = 11.sp
        )
    }

    /**
     * The icon's contentDescription is null, so accessibility services read only the Text. The 8dp
     * Spacer works because RowScope lays the icon, spacer and text out horizontally.
     */
    internal val landingQrLoginLabel: @Composable RowScope.() -> Unit = {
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

    /**
     * The colour is read from MaterialTheme when the lambda composes, not when it is created, so
     * the link follows whichever theme surrounds the call site.
     */
    internal val loginRegisterLink: @Composable RowScope.() -> Unit = {
        Text(
            "ساخت حساب",
            color = MaterialTheme.colorScheme.primary,
            fontSize = 11.5.sp
        )
    }

    internal val loginForgotPasswordLink: @Composable RowScope.() -> Unit = {
        Text(
            "فراموشی رمز",
            color = MaterialTheme.colorScheme.primary,
            fontSize = 11.5.sp
        )
    }

    internal val registerLoginLink: @Composable RowScope.() -> Unit = {
        Text(
            "ورود",
            color = MaterialTheme.colorScheme.primary,
            fontSize = 11.5.sp
        )
    }

    /**
     * Same text and style as loginForgotPasswordLink, kept as its own separate instance.
     */
    internal val registerForgotPasswordLink: @Composable RowScope.() -> Unit = {
        Text(
            "فراموشی رمز",
            color = MaterialTheme.colorScheme.primary,
            fontSize = 11.5.sp
        )
    }

    /**
     * No fontSize is set, so the text takes its size from the LocalTextStyle in effect where the
     * slot is composed.
     */
    internal val resendCodeLabel: @Composable RowScope.() -> Unit = {
        Text(
            "ارسال دوباره کد",
            color = MaterialTheme.colorScheme.primary
        )
    }

    internal val backToLoginLabel: @Composable RowScope.() -> Unit = {
        Text(
            "بازگشت به ورود",
            color = AuthMuted
        )
    }

    /**
     * Same text as the later label in AppUpdateCardSingletons, but styled with the muted colour at
     * 11sp.
     */
    internal val verifyLaterLabel: @Composable RowScope.() -> Unit = {
        Text(
            "بعداً",
            color = AuthMuted,
            fontSize = 11.sp
        )
    }
}
