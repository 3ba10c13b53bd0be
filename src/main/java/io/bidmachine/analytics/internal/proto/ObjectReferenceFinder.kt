/*
 * Searches an object graph for the values a caller-supplied predicate accepts. Maps, iterables and
 * arrays are expanded directly, and other objects are expanded through the fields ReflectionHelper
 * returns. maxDepth, maxResults and maxChildren bound the work, and any failure while expanding
 * one node is swallowed so the walk goes on.
 */
package io.bidmachine.analytics.internal.proto

import java.util.IdentityHashMap

// Breadth-first walk over an object graph that collects the objects accepted by the selector
// together with their field path (null once the walk passes through a map, iterable or array).
internal class ObjectReferenceFinder(
    private val reflection: ReflectionHelper = ReflectionHelper(),
    private val maxDepth: Int = 10,
    private val maxResults: Int = 1000,
    private val maxChildren: Int = 32,
) {
    /**
     * The root's own path is the empty string, so a matching root is reported with "".
     */
    fun findReferences(
        root: Any?,
        separator: String,
        selector: (Any?) -> Boolean,
    ): List<Pair<Any?, String?>> {
        if (root == null) {
            return emptyList()
        }

        // Identity rather than equals decides revisits, so cycles stop and equal but distinct
        // objects are each walked; objects are marked when queued, so each is queued at most once.
        val visited = IdentityHashMap<Any, Boolean>()
        val results = mutableListOf<Pair<Any?, String?>>()

        val queue = ArrayDeque<Triple<Any, Int, String?>>()
        queue.add(Triple(root, 0, ""))
        visited[root] = true

        // Each iteration adds at most one result, so checking only here still keeps the list at or
        // below maxResults.
        while (queue.isNotEmpty() && results.size < maxResults) {
            // An exception part-way through a node drops that node's remaining children, though
            // those already queued stay queued.
            try {
                val (current, level, reference) = queue.removeFirst()

                if (selector(current)) {
                    results += current to reference
                }

                // With maxDepth 10, objects at level 10 are still tested by the selector but never
                // expanded.
                if (level >= maxDepth) continue

                when (current) {
                    is Map<*, *> -> {
                        // The cap is applied before filtering, so nulls and platform values count
                        // toward maxChildren; only map values are walked, never keys.
                        current.values.asSequence()
                            .take(maxChildren)
                            .filterNotNull()
                            .filterNot(::isPlatformType)
                            .filter { visited.put(it, true) == null }
                            .forEach { queue.add(Triple(it, level + 1, null)) }
                    }

                    is Iterable<*> -> {
                        current.asSequence()
                            .take(maxChildren)
                            .filterNotNull()
                            .filterNot(::isPlatformType)
                            .filter { visited.put(it, true) == null }
                            .forEach { queue.add(Triple(it, level + 1, null)) }
                    }

                    is Array<*> -> {
                        current.asSequence()
                            .take(maxChildren)
                            .filterNotNull()
                            .filterNot(::isPlatformType)
                            .filter { visited.put(it, true) == null }
                            .forEach { queue.add(Triple(it, level + 1, null)) }
                    }

                    else -> {
                        // Fields have no maxChildren cap, and a field whose read throws is treated
                        // like a null and skipped.
                        reflection.getAllFields(current.javaClass)
                            .asSequence()
                            .mapNotNull { field ->
                                val value = try {
                                    field.get(current)
                                } catch (_: Throwable) {
                                    null
                                }
                                value?.let { field to it }
                            }
                            .filterNot { (_, value) -> isPlatformType(value) }
                            .filter { (_, value) -> visited.put(value, true) == null }
                            .forEach { (field, fieldValue) ->
                                val newReference = reference?.let { base ->
                                    if (base.isEmpty()) field.name else "$base$separator${field.name}"
                                }
                                // With separator ".", a base of "" and field a give "a", then
                                // field b gives "a.b"; a null base stays null.
                                queue.add(Triple(fieldValue, level + 1, newReference))
                            }
                    }
                }
            } catch (_: Throwable) {
                // ignore
            }
        }

        return results
    }

    /**
     * Only the root can be a java.lang or kotlin class seen by the selector, because every child
     * is checked here before it is queued.
     */
    private fun isPlatformType(value: Any): Boolean {
        val name = value.javaClass.name
        return name.startsWith("java.lang.") ||
                name.startsWith("kotlin.")
    }

    companion object
}
