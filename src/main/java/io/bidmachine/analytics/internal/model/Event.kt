/*
 * An event model plus the two enums it uses for the ad format and how the duration was measured.
 */
package io.bidmachine.analytics.internal.model

/**
 * An ad event as it is stored: its placement as name, the ad format and how its duration was
 * measured.
 */
data class Event(
    val id: String,
    val name: String,
    val timestamp: Long,
    val sourceKey: SourceKey,
    val timeInSeconds: Float,
    val payload: Payload,
)

/**
 * Example reads these by exact name through valueOf, so renaming a constant breaks that lookup.
 */
enum class SourceKey { BANNER, INTERSTITIAL, REWARDED, NATIVE }

enum class Payload { PRECISE, ESTIMATED }
