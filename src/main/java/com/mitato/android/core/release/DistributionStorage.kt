/*
 * Contract for reading and writing a single DistributionSnapshot; implementations decide where it
 * is kept.
 */
package com.mitato.android.core.release

interface DistributionStorage {
    fun read(): DistributionSnapshot
    fun write(snapshot: DistributionSnapshot)
}
