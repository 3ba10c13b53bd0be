/*
 * Holds a named reader's URL, interval, uniqueOnly flag and rules. Each rule is either a
 * GeneralRule with a tag and path, or a PurRule that adds a query and a shouldReport flag.
 */
package io.bidmachine.analytics

class ReaderConfig(
    val name: String,
    val url: String,
    val interval: Long,
    val uniqueOnly: Boolean,
    val rules: List<Rule>
) {

    sealed interface Rule {

        class GeneralRule(
            val tag: String,
            val path: String
        ) : Rule

        class PurRule(
            val tag: String,
            val path: String,
            val query: String,
            val shouldReport: Boolean
        ) : Rule

    }

}
