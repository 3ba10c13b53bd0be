/*
 * Keeps the attached source text. Attaching any text enables the stream, and the same text is read
 * back as a name or, when it parses, as a version.
 */
package io.bidmachine.analytics.internal.hook

import io.bidmachine.analytics.internal.store2.AppVersion

/**
 * The host side of a stream: the other library in the app attaches its source, which enables the
 * stream and names where its events come from.
 */
internal abstract class HostSource {

    @Volatile
    private var source: String? = null

    /**
     * A later attach replaces the earlier source text.
     */
    fun attach(source: String) {
        this.source = source
    }

    fun isEnabled(): Boolean = source != null

    /**
     * Gives empty text before any attach.
     */
    fun sourceName(): String = source.orEmpty()

    /**
     * The source name as a version; null when it does not parse as one.
     */
    fun sourceId(): AppVersion? = source?.let { AppVersion.parse(it) }
}
