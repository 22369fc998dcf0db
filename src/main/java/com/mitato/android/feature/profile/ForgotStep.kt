/*
 * Three stages: Identity, Code and Password, with ordinals in this declared order.
 */
package com.mitato.android.feature.profile

internal enum class ForgotStep { Identity, Code, Password }
