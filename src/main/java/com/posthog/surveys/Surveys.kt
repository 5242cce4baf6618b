/*
 * Declares the survey delegate marker and the appearance enums, each entry carrying its lowercase
 * string.
 */
package com.posthog.surveys

// Shows surveys.
interface PostHogSurveysDelegate

enum class SurveyAppearancePosition(val value: String) {
    LEFT("left"), CENTER("center"), RIGHT("right");

    /**
     * Matching is case-sensitive, so "Left" gives null.
     */
    companion object {
        // An unknown value gives null.
        fun fromValue(value: String): SurveyAppearancePosition? = entries.firstOrNull { it.value == value }
    }
}

enum class SurveyAppearanceWidgetType(val value: String) { BUTTON("button"), TAB("tab"), SELECTOR("selector") }
