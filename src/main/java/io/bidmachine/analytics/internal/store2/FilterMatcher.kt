package io.bidmachine.analytics.internal.store2

import io.bidmachine.analytics.Filter
import io.bidmachine.analytics.internal.proto.StringDecoder

/**
 * Tree-based filter matcher.
 *
 * Matches a [Filter.Expression] tree (AllOf / AnyOf / Rule) against a properties map Map<String, Any>.
 *
 * Semantics:
 *  - [AllOf]: all expressions must match (conjunction)
 *  - [AnyOf]: at least one expression must match (disjunction)
 *  - [Rule]: check value at path against operator and values
 *
 * Rule evaluation:
 *  - EXISTS: property must exist (regardless of value)
 *  - NOT_EXISTS: property must NOT exist
 *  - EQ/NEQ/GT/GTE/LT/LTE/IN/NOT_IN: compare property value against rule values
 *  - missingBehavior: if property is missing or type mismatch, use this as default result
 *  - Mixed NumberValue types: Compares Long/Double/Float via compareTo()
 *  - All values in a rule must have the same type
 */
internal class FilterMatcher {

  /**
   * Tests if properties match a filter.
   *
   * @param properties map of property values
   * @return true if the filter matches
   */
  fun matches(filter: Filter, properties: Map<String, Any?>): Boolean {
    // A property counts as matching only through the rule leaves. AllOf and AnyOf just combine
    // their results.
    return matchesExpression(filter.expression, properties)
  }

  /**
   * Tests if every rule in the filter's expression tree is structurally valid.
   */
  fun isVacuouslyTrue(filter: Filter): Boolean {
    // This checks rule structure only. It never looks at property values.
    return isVacuouslyTrue(filter.expression)
  }

  /**
   * Tests if every rule in an expression tree is structurally valid.
   * - AllOf / AnyOf: all nested expressions must be valid
   * - Rule: see [isRuleValid]
   */
  private fun isVacuouslyTrue(expr: Filter.Expression): Boolean = when (expr) {
    is Filter.Expression.AllOf -> {
      expr.expressions.all { isVacuouslyTrue(it) }
    }

    is Filter.Expression.AnyOf -> {
      // This is all, not any, because every branch must be well formed even if only one needs to
      // match.
      expr.expressions.all { isVacuouslyTrue(it) }
    }

    is Filter.Expression.Rule -> {
      isRuleValid(expr)
    }
  }

  /**
   * Evaluates an expression against properties.
   */
  private fun matchesExpression(expr: Filter.Expression, properties: Map<String, Any?>): Boolean = when (expr) {
    is Filter.Expression.AllOf -> {
      // An empty AllOf matches, since all on an empty list is true.
      expr.expressions.all { matchesExpression(it, properties) }
    }

    is Filter.Expression.AnyOf -> {
      // An empty AnyOf never matches.
      expr.expressions.any { matchesExpression(it, properties) }
    }

    is Filter.Expression.Rule -> {
      matchesRule(expr, properties)
    }
  }

  /**
   * Evaluates a single rule against properties.
   */
  private fun matchesRule(rule: Filter.Expression.Rule, properties: Map<String, Any?>): Boolean {
    // Navigate the path to the map that directly holds the final segment (null if the path
    // cannot be followed), then decode the final segment as the lookup key.
    val container = resolvePath(rule.path, properties)
    // Path segments are held encoded. Decoding the last one gives the real map key.
    val key = rule.path.lastOrNull()?.let { StringDecoder.decode(it) } ?: return false

    // EXISTS / NOT_EXISTS: check key presence in container (a missing container counts as absent).
    if (rule.op == Filter.Operator.EXISTS) {
      // A key present with a null value still counts as existing.
      return container != null && container.containsKey(key)
    }
    if (rule.op == Filter.Operator.NOT_EXISTS) {
      return !(container != null && container.containsKey(key))
    }

    val propertyValue = container?.get(key)
    // A null value or an unsupported type such as a List falls back to missingBehavior.
    val propertyDecoded = propertyValue?.toFilterValue() ?: return rule.missingBehavior.value

    // Validate type consistency across all values
    if (!allValuesSameType(propertyDecoded, rule.values)) {
      // A type clash, e.g. a StringValue rule against a Boolean property, also yields
      // missingBehavior instead of false.
      return rule.missingBehavior.value
    }

    return when (rule.op) {
      Filter.Operator.EQ -> {
        valuesEqual(propertyDecoded, rule.values.first())
      }

      Filter.Operator.NEQ -> {
        !valuesEqual(propertyDecoded, rule.values.first())
      }

      Filter.Operator.GT -> {
        val ruleValue = rule.values.first()
        propertyDecoded is Filter.Value.NumberValue && ruleValue is Filter.Value.NumberValue &&
          propertyDecoded.compareTo(ruleValue) > 0
      }

      Filter.Operator.GTE -> {
        val ruleValue = rule.values.first()
        propertyDecoded is Filter.Value.NumberValue && ruleValue is Filter.Value.NumberValue &&
          propertyDecoded.compareTo(ruleValue) >= 0
      }

      Filter.Operator.LT -> {
        val ruleValue = rule.values.first()
        propertyDecoded is Filter.Value.NumberValue && ruleValue is Filter.Value.NumberValue &&
          propertyDecoded.compareTo(ruleValue) < 0
      }

      Filter.Operator.LTE -> {
        val ruleValue = rule.values.first()
        propertyDecoded is Filter.Value.NumberValue && ruleValue is Filter.Value.NumberValue &&
          propertyDecoded.compareTo(ruleValue) <= 0
      }

      Filter.Operator.IN -> {
        // If rule.values is empty, IN yields false and NOT_IN yields true.
        rule.values.any { valuesEqual(it, propertyDecoded) }
      }

      Filter.Operator.NOT_IN -> {
        !rule.values.any { valuesEqual(it, propertyDecoded) }
      }

      else -> {
        // Operators not handled above fall back to missingBehavior
        rule.missingBehavior.value
      }
    }
  }

  /**
   * Returns the map that *directly* contains the leaf key of [path].
   *
   * For single-segment paths the container IS the top-level [properties] map.
   *
   * For nested paths (depth > 1) all segments except the last are used to walk
   * into nested [Map] values; the resulting map is the container for the final key.
   *
   * Returns null if the path is empty or any intermediate segment is missing or not a Map.
   */
  private fun resolvePath(path: List<String>, properties: Map<String, Any?>): Map<String, Any?>? {
    if (path.isEmpty()) return null
    var node: Any? = properties
    for (i in 0 until path.lastIndex) {
      // Each intermediate segment is decoded first. For ["a","b"], properties["a"] must itself be
      // a Map.
      node = (node as? Map<*, *>)?.get(StringDecoder.decode(path[i])) ?: return null
    }
    // The cast is unchecked. Keys of a nested map are assumed to be Strings.
    return node as? Map<String, Any?>
  }

  /**
   * Converts native Kotlin value to Filter.Value.
   */
  private fun Any?.toFilterValue(): Filter.Value? = when (this) {
    is String -> Filter.Value.StringValue(StringDecoder.encode(this))
    is Boolean -> Filter.Value.BoolValue(this)
    is Int -> Filter.Value.LongValue(this.toLong())
    is Long -> Filter.Value.LongValue(this)
    is Float -> Filter.Value.DoubleValue(this.toDouble())
    is Double -> Filter.Value.DoubleValue(this)
    else -> null
  }

  /**
   * Checks if all values in a list have the same type as the reference.
   * Exception: mixed NumberValue types (Long/Double) are allowed in the same rule.
   */
  private fun allValuesSameType(reference: Filter.Value, values: List<Filter.Value>): Boolean {
    if (values.isEmpty()) return true

    // If all values have the same class, they match
    if (values.all { it::class == reference::class }) return true

    // Exception: mixed NumberValue types are allowed
    if (reference is Filter.Value.NumberValue && values.all { it is Filter.Value.NumberValue }) {
      return true
    }

    return false
  }

  /**
   * Checks if a rule has structurally valid values (non-empty, type-consistent).
   * This validates invariants without checking if the property exists.
   * @param rule the filter rule to validate
   * @return true if rule structure is correct
   */
  private fun isRuleValid(rule: Filter.Expression.Rule): Boolean {
    if (rule.path.isEmpty()) return false

    // EXISTS / NOT_EXISTS must carry no explicit values
    if (rule.op == Filter.Operator.EXISTS || rule.op == Filter.Operator.NOT_EXISTS) {
      return rule.values.isEmpty()
    }

    // All explicit-value operators require at least one value
    if (rule.values.isEmpty()) return false

    // All values must have the same type
    val firstType = rule.values.first()::class
    // This is stricter than allValuesSameType. Mixed Long and Double in one rule fail validation
    // here.
    if (!rule.values.all { it::class == firstType }) return false

    return when (rule.op) {
      Filter.Operator.EQ, Filter.Operator.NEQ -> {
        rule.values.size == 1
      }

      Filter.Operator.GT, Filter.Operator.GTE, Filter.Operator.LT, Filter.Operator.LTE -> {
        rule.values.size == 1 && rule.values.first() is Filter.Value.NumberValue
      }

      Filter.Operator.IN, Filter.Operator.NOT_IN -> {
        rule.values.isNotEmpty()
      }

      else -> false
    }
  }

  /**
   * Compares two values for equality.
   * For NumberValue types (Long, Double), performs numeric comparison via compareTo.
   * For non-numeric types, uses direct equality.
   */
  private fun valuesEqual(a: Filter.Value, b: Filter.Value): Boolean {
    // If both are NumberValue, compare numerically (handles Long vs Double mixing)
    if (a is Filter.Value.NumberValue && b is Filter.Value.NumberValue) {
      // compareTo lets LongValue 5 equal DoubleValue 5.0, which data-class equality would reject.
      return a.compareTo(b) == 0
    }
    // Otherwise, use direct equality
    return a == b
  }
}
