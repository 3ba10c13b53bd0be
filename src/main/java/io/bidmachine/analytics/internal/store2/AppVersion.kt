/*
 * Parses dotted version strings into three integers and orders versions by major, then minor, then
 * patch, with equality and hashing built on the same fields. Parsing returns null for blank input
 * or any segment that toInt rejects.
 */
package io.bidmachine.analytics.internal.store2

/**
 * Version made of major, minor and patch numbers, parsed from strings like "1.2.3".
 *
 * Segments after the third (up to the seventh) are appended to the patch number,
 * two decimal digits each.
 */
internal class AppVersion(private val major: Int, private val minor: Int, private val patch: Int) : Comparable<AppVersion> {

  companion object VersionParser {
    fun parse(value: String): AppVersion? {
      return try {
        if (value.isBlank()) return null

        val parts = value.split(".")
        if (parts.isEmpty()) return null

        var major = 0
        var minor = 0
        var patch = 0

        // Only the first seven segments are read, so any later segments are ignored.
        for (i in parts.indices.take(7)) {
          when (i) {
            0 -> major = parts[0].toInt()
            1 -> minor = parts[1].toInt()
            2 -> patch = parts[2].toInt()
            else -> {
              // Shifts the patch two decimal digits left and adds the segment, e.g. "1.2.3.4.5"
              // gives patch 304, then 30405.
              patch = patch * 100 + parts[i].toInt()
            }
          }
        }

        AppVersion(major, minor, patch)
      } catch (e: Throwable) {
        null
      }
    }
  }

  /**
   * Fields are compared in order, so 1.10.0 is greater than 1.9.99.
   */
  override fun compareTo(other: AppVersion): Int = when {
    this.major != other.major -> this.major.compareTo(other.major)
    this.minor != other.minor -> this.minor.compareTo(other.minor)
    else -> this.patch.compareTo(other.patch)
  }

  override fun toString() = "$major.$minor.$patch"

  override fun hashCode(): Int {
    var result = major
    result = 31 * result + minor
    result = 31 * result + patch
    return result
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is AppVersion) return false

    if (major != other.major) return false
    if (minor != other.minor) return false
    if (patch != other.patch) return false

    return true
  }
}
