/*
 * Resolves classes, methods and fields by name through reflection and memoizes each result per
 * helper instance in concurrent maps. Failed lookups are cached too, so they are not repeated.
 * Member lookups walk the superclass chain and stop before Object, so private and inherited
 * members are found and made accessible where the runtime allows. The invoke and field-value
 * helpers build on findMethod and findField and turn every reflection failure into null. As a
 * result, a missing member, a thrown exception and a genuine null result look the same to callers.
 */
package io.bidmachine.analytics.internal.proto

import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap

/**
 * Reflection helper that caches class, method and field lookups,
 * including lookups that found nothing.
 */
class ReflectionHelper {

    /**
     * Sentinel for failed lookups, since ConcurrentHashMap cannot store null; the as? casts in the
     * find methods map it back to null.
     */
    private object Absent

    private val classCache = ConcurrentHashMap<String, Any>()
    private val methodCache = ConcurrentHashMap<MethodKey, Any>()
    private val fieldCache = ConcurrentHashMap<FieldKey, Any>()
    private val fieldArrayCache = ConcurrentHashMap<Class<*>, Array<Field>>()
    private val supertypeCache = ConcurrentHashMap<Class<*>, Set<Class<*>>>()

    /**
     * A List rather than an array, so the data-class equality compares types element by element
     * and repeated lookups hit the cache.
     */
    private data class MethodKey(
        val owner: Class<*>,
        val name: String,
        val parameterTypes: List<Class<*>>,
    )

    private data class FieldKey(
        val owner: Class<*>,
        val name: String,
        val isStatic: Boolean,
    )

    private fun lookupMethod(
        owner: Class<*>,
        name: String,
        parameterTypes: List<Class<*>>
    ): Method? {
        // getMethod covers public methods, inherited ones included; on failure the declared-member
        // walk below also reaches non-public ones.
        runCatching {
            owner.getMethod(name, *parameterTypes.toTypedArray())
        }.getOrNull()?.let { return it }

        var current: Class<*>? = owner
        while (current != null && current != Any::class.java) {
            val method = runCatching {
                current?.getDeclaredMethod(name, *parameterTypes.toTypedArray())
            }.getOrNull()

            if (method != null) {
                runCatching { method.isAccessible = true }
                return method
            }

            current = current.superclass
        }

        return null
    }

    private fun lookupField(
        owner: Class<*>,
        name: String,
        isStatic: Boolean
    ): Field? {
        var current: Class<*>? = owner

        while (current != null && current != Any::class.java) {
            val field = runCatching {
                current?.getDeclaredField(name)
            }.getOrNull()

            if (field != null) {
                // A name match with the other static-ness keeps the search going upward; for
                // example, with instance x in B, static x in superclass A and isStatic true, A's x
                // is returned.
                val staticMatches = Modifier.isStatic(field.modifiers) == isStatic
                if (staticMatches) {
                    runCatching { field.isAccessible = true }
                    return field
                }
            }

            current = current.superclass
        }

        return null
    }

    /**
     * Dynamically invokes an instance method by name with provided parameter types and arguments.
     */
    fun invokeMethod(
        target: Any,
        methodName: String,
        typedArguments: List<Pair<Class<*>, Any?>> = emptyList()
    ): Any? {
        val types = typedArguments.map { it.first }
        val arguments = typedArguments.map { it.second }.toTypedArray()

        // Types must equal the declared parameter types exactly, for example
        // Int::class.javaPrimitiveType for an int parameter.
        val method = findMethod(target::class.java, methodName, types) ?: return null

        // Exceptions from the method body and argument mismatches are swallowed here; a void
        // method also yields null.
        return runCatching {
            method.invoke(target, *arguments)
        }.getOrNull()
    }

    /**
     * Dynamically invokes a static method by name with provided parameter types and arguments.
     */
    fun invokeStaticMethod(
        clazz: Class<*>,
        methodName: String,
        typedArguments: List<Pair<Class<*>, Any?>> = emptyList()
    ): Any? {
        val types = typedArguments.map { it.first }
        val arguments = typedArguments.map { it.second }.toTypedArray()

        val method = findMethod(clazz, methodName, types) ?: return null

        return runCatching {
            method.invoke(null, *arguments)
        }.getOrNull()
    }

    fun findClass(name: String): Class<*>? {
        // Two threads may both resolve, but putIfAbsent keeps the first stored value and both
        // return it.
        val cached = classCache[name] ?: run {
            val resolved: Any = runCatching { Class.forName(name) }.getOrNull() ?: Absent
            classCache.putIfAbsent(name, resolved) ?: resolved
        }
        return cached as? Class<*>
    }

    fun findMethod(owner: Class<*>, name: String, parameterTypes: List<Class<*>>): Method? {
        val key = MethodKey(owner, name, parameterTypes)

        val cached = methodCache[key] ?: run {
            val resolved: Any = lookupMethod(owner, name, parameterTypes) ?: Absent
            methodCache.putIfAbsent(key, resolved) ?: resolved
        }
        return cached as? Method
    }

    fun findField(owner: Class<*>, name: String, isStatic: Boolean): Field? {
        val key = FieldKey(owner, name, isStatic)

        val cached = fieldCache[key] ?: run {
            val resolved: Any = lookupField(owner, name, isStatic) ?: Absent
            fieldCache.putIfAbsent(key, resolved) ?: resolved
        }
        return cached as? Field
    }

    fun getFieldValue(owner: Class<*>, instance: Any?, name: String, isStatic: Boolean): Any? {
        // An instance field needs a receiver, so return before any lookup.
        if (!isStatic && instance == null) return null

        val field = findField(owner, name, isStatic) ?: return null

        return runCatching {
            if (isStatic) field.get(null) else field.get(instance)
        }.getOrNull()
    }

    /**
     * Non-static, non-synthetic fields of clazz and all its superclasses, subclass fields first; a
     * failed scan caches an empty array.
     */
    fun getAllFields(clazz: Class<*>): Array<Field> =
        fieldArrayCache[clazz]
            ?: runCatching {
                generateSequence(clazz) { it.superclass }
                    .flatMap { it.declaredFields.asSequence() }
                    .filterNot { it.isSynthetic }
                    .filterNot { Modifier.isStatic(it.modifiers) }
                    .onEach { field -> runCatching { field.isAccessible = true } }
                    .toList()
                    .toTypedArray()
            }.getOrDefault(emptyArray()).let {
                fieldArrayCache.putIfAbsent(clazz, it) ?: it
            }

    fun getAllSupertypes(clazz: Class<*>): Set<Class<*>> =
        supertypeCache[clazz]
            ?: runCatching {
                // Only interfaces are collected, direct and inherited: for C extends B implements
                // I, with B implementing J and J extending K, the set is {I, J, K}.
                generateSequence(clazz) { it.superclass }
                    .flatMap { current -> interfaceSequence(current) }
                    .toSet()
            }.getOrDefault(emptySet()).let {
                supertypeCache.putIfAbsent(clazz, it) ?: it
            }

    private fun interfaceSequence(clazz: Class<*>): Sequence<Class<*>> =
        clazz.interfaces.asSequence().flatMap { iface ->
            sequenceOf(iface) + interfaceSequence(iface)
        }
}
