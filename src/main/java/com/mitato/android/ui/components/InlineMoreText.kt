/*
 * Shows the text in at most maxLines lines, and when it is too long, cuts it and adds an ellipsis,
 * a non-breaking space and a bold label that calls onMore when clicked. The width from
 * BoxWithConstraints drives a remembered measuring step. The full text is measured first. Only if
 * it overflows does a binary search over character boundaries find the longest prefix that fits
 * with that suffix. The shown text is then built from the result, using the same suffix and style
 * that were measured.
 */
package com.mitato.android.ui.components

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import java.text.BreakIterator

@Composable
fun InlineMoreText(
    text: String,
    onMore: () -> Unit,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
    maxLines: Int = 2
) {
    val textMeasurer = rememberTextMeasurer()
    val baseStyle = LocalTextStyle.current.merge(style)
    val moreLabel = "بیشتر"
    // Every run of whitespace, newlines included, becomes a single space, so wrapping depends only
    // on the words; the result is remembered per text.
    val cleanText = remember(text) { text.replace(Regex("\\s+"), " ").trim() }
    val moreStyle = SpanStyle(color = Color.White, fontWeight = FontWeight.Bold)

    BoxWithConstraints(modifier.fillMaxWidth()) {
        val availableWidth = constraints.maxWidth
        // null means the whole text fits and no "more" link is needed
        val displayText = remember(
            cleanText,
            availableWidth,
            baseStyle,
            maxLines,
            textMeasurer
        ) {
            fun fits(candidate: AnnotatedString): Boolean {
                val result = textMeasurer.measure(
                    text = candidate,
                    style = baseStyle,
                    overflow = TextOverflow.Clip,
                    maxLines = maxLines,
                    constraints = Constraints(maxWidth = availableWidth)
                )
                // A candidate fits when, laid out at this width and clipped to maxLines, nothing
                // spills past the last line or the width.
                return !result.hasVisualOverflow
            }

            val fullText = AnnotatedString(cleanText)
            // Returning null skips the boundary scan, and the builder below then shows the text
            // with no suffix.
            if (fits(fullText)) return@remember null

            val boundaries = mutableListOf<Int>()
            // A character BreakIterator gives the cut points, so a cut never splits a surrogate
            // pair or a combining sequence; the list runs from 0 to the text length.
            val iterator = BreakIterator.getCharacterInstance().apply { setText(cleanText) }
            var boundary = iterator.first()
            while (boundary != BreakIterator.DONE) {
                boundaries.add(boundary)
                boundary = iterator.next()
            }

            // Binary-search the longest prefix that still fits together with the ellipsis and label
            var best = ""
            var low = 0
            var high = boundaries.lastIndex
            while (low <= high) {
                val middle = (low + high) / 2
                // Trailing spaces are dropped so the ellipsis sits right after the last word.
                // Longer prefixes are assumed not to fit when a shorter one fails. For example,
                // with 11 boundaries, if index 5 fits, the search moves on to indices 6 to 10.
                val prefix = cleanText.take(boundaries[middle]).trimEnd()
                val candidate = buildAnnotatedString {
                    append(prefix)
                    append("…\u00A0")
                    pushStyle(moreStyle)
                    append(moreLabel)
                    pop()
                }
                if (fits(candidate)) {
                    best = prefix
                    low = middle + 1
                } else {
                    high = middle - 1
                }
            }
            // If even the empty prefix does not fit, best stays an empty string rather than null,
            // so only the ellipsis and label are shown.
            best
        }

        val annotatedText = buildAnnotatedString {
            append(displayText ?: cleanText)
            if (displayText != null) {
                append("…\u00A0")
                // The label is a clickable link with the same style as the measured span, so the
                // drawn width matches the measured one; the listener is remembered per onMore.
                val link = LinkAnnotation.Clickable(
                    tag = "more",
                    styles = TextLinkStyles(style = moreStyle),
                    linkInteractionListener = remember(onMore) {
                        LinkInteractionListener { onMore() }
                    }
                )
                pushLink(link)
                append(moreLabel)
                pop()
            }
        }

        // Clipping at the same maxLines used when measuring keeps the drawn text the same as the
        // candidate that was found to fit.
        Text(
            annotatedText,
            modifier = Modifier.fillMaxWidth(),
            overflow = TextOverflow.Clip,
            maxLines = maxLines,
            style = baseStyle
        )
    }
}
