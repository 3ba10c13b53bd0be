/*
 * Checks FilterMatcher.matches and isVacuouslyTrue. matches evaluates a tree of AllOf, AnyOf and
 * Rule nodes against a nested property map by following each rule's dotted path. isVacuouslyTrue,
 * in these tests, accepts only well-formed rules. props holds a Long, a String, a Boolean, a null,
 * a List and a top-level Int, so numeric, type and missing cases can all be reached.
 */
package io.bidmachine.analytics.internal.store2

import io.bidmachine.analytics.Filter
import io.bidmachine.analytics.Filter.Expression.AllOf
import io.bidmachine.analytics.Filter.Expression.AnyOf
import io.bidmachine.analytics.Filter.Expression.Rule
import io.bidmachine.analytics.Filter.MissingBehavior
import io.bidmachine.analytics.Filter.Operator.*
import io.bidmachine.analytics.Filter.Value.*
import org.junit.Assert.assertEquals
import org.junit.Test

class FilterMatcherTest {
    private val m = FilterMatcher()
    private val props = mapOf(
        "app" to mapOf("v" to 5L, "s" to "x", "b" to true, "nil" to null, "l" to listOf(1)),
        "i" to 2,
    )

    private fun r(op: Filter.Operator, vararg v: Filter.Value, p: String = "app.v", mb: MissingBehavior = MissingBehavior.FAIL) =
        Rule(p.split("."), op, v.toList(), mb)

    private fun match(e: Filter.Expression) = m.matches(Filter(e), props)

    private fun check(vararg cases: Pair<Filter.Expression, Boolean>, f: (Filter.Expression) -> Boolean) =
        cases.forEachIndexed { i, (e, want) -> assertEquals("case $i", want, f(e)) }

    /**
     * In the first case app.s equals x. 5 is not above 9, but the Int 2 under i is below 2.5, so
     * AnyOf holds and so does the whole tree. An empty AllOf is true and an empty AnyOf is false.
     */
    @Test
    fun matchesTreeOfRules() = check(
        AllOf(listOf(r(EQ, StringValue("x"), p = "app.s"), AnyOf(listOf(r(GT, LongValue(9)), r(LT, DoubleValue(2.5), p = "i"))))) to true,
        AllOf(listOf(r(EQ, BoolValue(true), p = "app.b"), r(GT, LongValue(9)))) to false,
        AllOf(emptyList()) to true,
        AnyOf(emptyList()) to false,
        f = ::match,
    )

    /**
     * Long 5 and Double 5.0 compare equal under every operator. EXISTS is true for a key holding
     * null. It is false for a missing path even under PASS, so it does not defer to
     * MissingBehavior.
     */
    @Test
    fun everyOperatorComparesNumbersByValue() = check(
        r(EQ, DoubleValue(5.0)) to true, r(EQ, LongValue(4)) to false,
        r(NEQ, LongValue(4)) to true, r(NEQ, DoubleValue(5.0)) to false,
        r(GT, DoubleValue(4.9)) to true, r(GT, LongValue(5)) to false,
        r(GTE, LongValue(5)) to true, r(GTE, DoubleValue(5.1)) to false,
        r(LT, DoubleValue(5.1)) to true, r(LT, LongValue(5)) to false,
        r(LTE, LongValue(5)) to true, r(LTE, DoubleValue(4.9)) to false,
        r(IN, LongValue(1), DoubleValue(5.0)) to true, r(IN, LongValue(1)) to false,
        r(NOT_IN, LongValue(1)) to true, r(NOT_IN, LongValue(1), DoubleValue(5.0)) to false,
        r(EXISTS, p = "app.nil") to true, r(EXISTS, p = "app.no") to false, r(EXISTS, p = "no.v", mb = MissingBehavior.PASS) to false,
        r(NOT_EXISTS, p = "app.no") to true, r(NOT_EXISTS, p = "app.nil") to false,
        f = ::match,
    )

    /**
     * Each case must yield exactly the rule's MissingBehavior value. The cases are a missing key,
     * a null value, a list, a path through a string, a string against a number, and a NOT_IN list
     * of mixed types.
     */
    @Test
    fun missingValuesAndTypeClashesGiveMissingBehavior() = MissingBehavior.values().forEach { mb ->
        listOf(
            r(EQ, LongValue(5), p = "app.no", mb = mb), r(NEQ, LongValue(5), p = "app.nil", mb = mb),
            r(IN, LongValue(1), p = "app.l", mb = mb), r(NEQ, LongValue(5), p = "app.s.v", mb = mb),
            r(NEQ, LongValue(5), p = "app.s", mb = mb), r(NOT_IN, LongValue(5), BoolValue(true), mb = mb),
        ).forEach { assertEquals("$it", mb.value, match(it)) }
    }

    /**
     * Only the first case is well formed and true. False comes from an empty path, EXISTS with a
     * value, IN with no values, IN with Long and Double mixed, EQ with two values, or GT with a
     * string.
     */
    @Test
    fun validatesRuleStructure() = check(
        AllOf(listOf(AnyOf(listOf(r(EXISTS), r(NOT_EXISTS), r(IN, LongValue(1), LongValue(2)))), r(GT, DoubleValue(1.0)), r(NEQ, BoolValue(true)))) to true,
        AllOf(listOf(r(EXISTS), Rule(emptyList(), EXISTS, emptyList(), MissingBehavior.PASS))) to false,
        AnyOf(listOf(r(EXISTS), r(EXISTS, LongValue(1)))) to false,
        r(IN) to false,
        r(IN, LongValue(1), DoubleValue(1.0)) to false,
        r(EQ, LongValue(1), LongValue(2)) to false,
        r(GT, StringValue("1")) to false,
    ) { m.isVacuouslyTrue(Filter(it)) }
}
