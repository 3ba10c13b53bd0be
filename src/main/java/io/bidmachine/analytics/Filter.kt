/*
 * Models a filter as a tree of expressions. AnyOf and AllOf nest lists of further expressions, and
 * each leaf Rule pairs a path of string keys with an operator, a list of typed values and a
 * missing-behavior choice. Values are strings, booleans or numbers, and long and double numbers
 * share one ordering.
 */
package io.bidmachine.analytics

data class Filter(
    val expression: Expression,
) {

    sealed interface Expression {
        data class AnyOf(val expressions: List<Expression>) : Expression
        data class AllOf(val expressions: List<Expression>) : Expression

        data class Rule(
            val path: List<String>,
            val op: Operator,
            val values: List<Value>,
            val missingBehavior: MissingBehavior,
        ) : Expression
    }

    enum class Operator {
        IN, NOT_IN,
        EQ, NEQ,
        GT, GTE, LT, LTE,
        EXISTS, NOT_EXISTS
    }

    sealed interface Value {

        @JvmInline
        value class StringValue(val value: String) : Value

        sealed interface NumberValue : Value, Comparable<NumberValue> {

            fun toDouble(): Double

            /**
             * Both sides are widened to Double, so LongValue(3) against DoubleValue(2.5) compares
             * 3.0 with 2.5 and returns a positive result.
             */
            override fun compareTo(other: NumberValue): Int {
                return toDouble().compareTo(other.toDouble())
            }
        }

        @JvmInline
        value class LongValue(val value: Long) : NumberValue {

            override fun toDouble(): Double {
                return value.toDouble()
            }
        }

        @JvmInline
        value class DoubleValue(val value: Double) : NumberValue {

            override fun toDouble(): Double {
                return value
            }
        }

        @JvmInline
        value class BoolValue(val value: Boolean) : Value
    }

    enum class MissingBehavior(val value: Boolean) {
        FAIL(false), PASS(true)
    }

}
