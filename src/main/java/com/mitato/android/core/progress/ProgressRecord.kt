/*
 * Holds one serializable continue-watching entry with its stored playback position, plus two
 * derived display values: a clamped progress fraction and a season and episode label or the year.
 */
package com.mitato.android.core.progress

import com.mitato.android.core.format.formatEpisodeNumber
import kotlinx.serialization.Serializable

@Serializable
data class ProgressRecord(
  val titleId: Int,
  val mediaKey: String,
  val titleFa: String,
  val titleEn: String,
  val poster: String,
  val backdrop: String,
  val logo: String = "",
  val type: String = "",
  val year: String = "",
  val season: Int = 0,
  val episode: Double = 0.0,
  val positionMs: Long,
  val durationMs: Long,
  val updatedAt: Long,
) {
  /**
   * A zero or negative duration gives 0, and overshoot is clamped, so 90_000 of 60_000 ms gives 1.
   */
  val fraction: Float
    get() = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f

  val contextLabel: String
    get() = when {
      // A blank type still counts as series when a season or episode is set; a series with neither
      // yields an empty label, not the year.
      type == "series" || (type.isBlank() && (season > 0 || episode > 0.0)) -> {
        when {
          episode > 0.0 -> "فصل $season قسمت ${formatEpisodeNumber(episode)}"
          season > 0 -> "فصل $season"
          else -> ""
        }
      }
      else -> year
    }
}
