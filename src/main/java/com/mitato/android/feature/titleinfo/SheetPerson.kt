/*
 * Pairs a PersonRef with its role text for one person card.
 */
package com.mitato.android.feature.titleinfo

import com.mitato.android.core.model.PersonRef

internal data class SheetPerson(val person: PersonRef, val role: String)
