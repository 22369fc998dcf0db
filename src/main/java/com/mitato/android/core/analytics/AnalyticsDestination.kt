/*
 * Turns a navigation route pattern and its arguments into an analytics page path and a display
 * title, or null when the route cannot be reported. The query suffix is stripped first, and exact
 * matches in the fixed table win. Parameterized routes build their paths from positive ids, and
 * filtered archive and top-250 pages add a content_type query. Any other route is kept only if it
 * looks like a plain path. Titles use the argument title when it is not blank, otherwise a fixed
 * label.
 */
package com.mitato.android.core.analytics

data class AnalyticsDestination(val page: String, val title: String) {
    companion object {
        fun from(route: String?, args: AnalyticsRouteArguments = AnalyticsRouteArguments()): AnalyticsDestination? {
            // For example, "detail/{titleId}?x=1" becomes "detail/{titleId}". A null route, a
            // blank route, or one that starts with "?" returns null.
            val normalized = route?.substringBefore('?')?.takeIf { it.isNotBlank() } ?: return null
            fixed[normalized]?.let { return AnalyticsDestination(normalized, it) }
            // Any contentType other than movie or series, including empty, is treated as "all".
            val taxonomy = when (args.contentType) {
                "movie" -> "movie"
                "series" -> "series"
                else -> "all"
            }
            return when (normalized) {
                "detail/{titleId}" -> fromIdentified("detail", args.titleId, "جزئیات محتوا")
                "player/{titleId}" -> fromIdentified("player", args.titleId, "پخش محتوا")
                "archive" -> when {
                    // A positive listId takes precedence over termId and over the plain type
                    // archive.
                    args.listId > 0 -> AnalyticsDestination(
                        "archive/hex-list/${args.listId}",
                        fromHint(args, "لیست هکس"),
                    )

                    // The taxonomy must pass safeSegment before it goes into the path. For
                    // example, taxonomy "genre", termId 7 and contentType "movie" give
                    // "archive/genre/7?content_type=movie".
                    args.termId > 0 && safeSegment.matches(args.taxonomy) -> AnalyticsDestination(
                        fromFiltered(taxonomy, "archive/${args.taxonomy}/${args.termId}"),
                        fromHint(args, "آرشیو"),
                    )

                    else -> AnalyticsDestination(
                        "archive/type/$taxonomy",
                        fromHint(args, when (taxonomy) {
                            "movie" -> "آرشیو فیلم‌ها"
                            "series" -> "آرشیو سریال‌ها"
                            else -> "آرشیو همه محتواها"
                        }),
                    )
                }

                "top250/{termId}" -> when {
                    // A zero or negative termId produces null, so no event is reported.
                    args.termId > 0 -> AnalyticsDestination(
                        fromFiltered(taxonomy, "top250/${args.termId}"),
                        fromHint(args, "۲۵۰ عنوان برتر"),
                    )

                    else -> null
                }

                "person/{personId}" -> fromIdentified("person", args.personId, "هنرمند")
                "user/{userId}" -> fromIdentified("user", args.userId, "پروفایل کاربر")
                "user-list/{listId}" -> fromIdentified("user-list", args.listId, "لیست کاربر")
                "honors/{userId}" -> AnalyticsDestination("honors/${args.userId.coerceAtLeast(0)}", "افتخارات")
                "profile/{section}" -> args.section.takeIf { safeSegment.matches(it) }?.let { section ->
                    AnalyticsDestination("profile/$section", "حساب کاربری - ${sections[section] ?: section}")
                }

                // Unknown routes are reported as-is only when they look like a plain path.
                else -> normalized.takeIf { it.length <= 120 && segmentedPath.matches(it) }
                    ?.let { AnalyticsDestination(it, it) }
            }
        }

        /**
         * Gives null for a non-positive id. For example, ("person", 12, …) gives "person/12" and
         * ("person", 0, …) gives null.
         */
        private fun fromIdentified(base: String, id: Int, title: String): AnalyticsDestination? {
            return id.takeIf { it > 0 }?.let { AnalyticsDestination("$base/$it", title) }
        }

        /**
         * The title is trimmed and cut to 160 characters. An empty or whitespace-only title falls
         * back to the given label.
         */
        private fun fromHint(arguments: AnalyticsRouteArguments, fallback: String): String {
            return arguments.title.trim().take(160).ifBlank { fallback }
        }

        /**
         * "all" leaves the page without a query; any other type is appended as content_type.
         */
        private fun fromFiltered(contentType: String, page: String): String {
            return if (contentType == "all") page else "$page?content_type=$contentType"
        }

        /**
         * Argument-free routes, matched exactly after the query is stripped, with their titles.
         */
        private val fixed = mapOf(
            "home" to "خانه",
            "search" to "جستجو",
            "movies" to "آرشیو فیلم‌ها",
            "series" to "آرشیو سریال‌ها",
            "profile" to "حساب کاربری",
            "app_updates" to "به‌روزرسانی اپلیکیشن",
            "downloads" to "دانلودهای من",
            "collections" to "کالکشن‌ها",
            "notifications" to "اعلان‌ها",
            "playback-download-settings" to "تنظیمات پخش و دانلود",
        )
        /**
         * Labels for profile sections. A section that passes safeSegment but is not listed here is
         * shown by its raw name.
         */
        private val sections = mapOf(
            "saved" to "ذخیره‌شده‌ها",
            "continue" to "ادامه تماشا",
            "likes" to "پسندیده‌ها",
            "lists" to "لیست‌های من",
            "history" to "تاریخچه تماشا",
            "comments" to "دیدگاه‌های من",
        )
        /**
         * matches() tests the whole string, so a value passes only if every character is allowed
         * and it has 1 to 64 of them.
         */
        private val safeSegment = Regex("[a-zA-Z0-9_-]{1,64}")
        /**
         * Slashes are allowed here, but braces are not, so templated routes fail. The
         * 120-character limit is applied where this is used.
         */
        private val segmentedPath = Regex("[a-zA-Z0-9/_-]+")
    }
}
