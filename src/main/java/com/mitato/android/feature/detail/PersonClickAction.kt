/*
 * A click handler that reports the chip's person id to onPerson each time it is invoked.
 */
package com.mitato.android.feature.detail

internal class PersonClickAction(
    private val onPerson: (Int) -> Unit,
    private val chip: PersonChip,
) : () -> Unit {
    override fun invoke() {
        onPerson(chip.person.id)
    }
}
