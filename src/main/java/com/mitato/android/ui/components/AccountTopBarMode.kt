/*
 * Enumerates two modes for the account top bar: Standard and Editor.
 */
package com.mitato.android.ui.components

enum class AccountTopBarMode {
    Standard,
    Editor
}
