/*
 * Checks ReflectionHelper's name-based class, method and field lookup, ObjectReferenceFinder's
 * walk of an object graph with its paths and caps, and the DispatcherProvider singleton. The
 * nested types form small hierarchies and graphs, and the assertions rely on their exact shape.
 */
package io.bidmachine.analytics.internal.proto

import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

/**
 * Compiles to a static method of the file class ReflectionTestKt, which the first test looks up by
 * name.
 */
private fun add(a: Int, b: Int) = a + b

class ReflectionTest {
    interface A
    interface B : A
    interface C

    open class Base : B {
        private val tag = "base"
        private fun twice(n: Int) = n * 2
        fun greet() = "hi"
        fun boom(): String = error("boom")
    }

    /**
     * Child inherits Base's private instance field tag and gets its own static tag through the
     * JvmField. The static flag therefore decides which field a lookup of tag finds.
     */
    class Child : Base(), C {
        val id = 7

        companion object {
            @JvmField
            val tag = "static"
        }
    }

    class Id
    class Conf(val id: Id = Id())
    class Root(val conf: Conf = Conf(), val items: List<Any> = listOf(Id(), mapOf("k" to arrayOf(Id()))), val name: String = "n")
    class Node(var next: Node? = null)

    private val h = ReflectionHelper()
    private val int = Int::class.java

    @Test
    fun invokesMethods() {
        val kt = h.findClass("io.bidmachine.analytics.internal.proto.ReflectionTestKt")!!
        assertEquals(5, h.invokeStaticMethod(kt, "add", listOf(int to 2, int to 3)))
        assertEquals(42, h.invokeStaticMethod(Integer::class.java, "parseInt", listOf(String::class.java to "42")))
        // twice is private to Base, so this expects lookup to climb to superclasses and reach
        // private methods.
        assertEquals(8, h.invokeMethod(Child(), "twice", listOf(int to 4)))
        assertEquals("hi", h.invokeMethod(Child(), "greet"))
        // A method that throws and a call with the wrong arguments both give null instead of an
        // exception.
        assertNull(h.invokeMethod(Child(), "boom"))
        assertNull(h.invokeMethod(Child(), "twice"))
        assertNull(h.findClass("no.Such"))
    }

    @Test
    fun findsFieldsByStaticness() {
        val c = Child::class.java
        assertEquals(Base::class.java, h.findField(c, "tag", false)!!.declaringClass)
        assertEquals("base", h.getFieldValue(c, Child(), "tag", false))
        assertEquals("static", h.getFieldValue(c, null, "tag", true))
        assertNull(h.getFieldValue(c, null, "id", false))
        assertNull(h.findField(c, "id", true))
        assertNull(h.findField(c, "none", false))
        assertEquals(listOf("id", "tag"), h.getAllFields(c).map { it.name })
        // Only interfaces are expected here, and A is reached through B. The class Base is not in
        // the set.
        assertEquals(setOf(C::class.java, B::class.java, A::class.java), h.getAllSupertypes(c))
    }

    private fun find(root: Any, f: ObjectReferenceFinder = ObjectReferenceFinder(), sel: (Any?) -> Boolean = { it is Id }) =
        f.findReferences(root, ".", sel)

    @Test
    fun findsReferencesWithPaths() {
        // Only the Id reached through named fields gets a path. The Ids inside the list and inside
        // the map's array come back with a null path.
        assertEquals(listOf("conf.id", null, null), find(Root()).map { it.second })
        val a = Node()
        a.next = Node(a)
        assertEquals(listOf(a to "", a.next to "next"), find(a) { it is Node })
    }

    @Test
    fun capsTheWalk() {
        assertEquals(2, find(Root(), ObjectReferenceFinder(maxDepth = 2)).size)
        val ids = List(5) { Id() }
        listOf(ids, ids.toTypedArray(), ids.associateBy { "$it" }).forEach {
            // The children cap applies alike to a list, an array and a map's values.
            assertEquals(3, find(it, ObjectReferenceFinder(maxChildren = 3)).size)
        }
        assertEquals(2, find(ids, ObjectReferenceFinder(maxResults = 2)).size)
        assertEquals(5, find(ids).size)
    }

    @Test
    fun providesSharedDispatchers() {
        val p = DispatcherProvider.getInstance()
        assertSame(p, DispatcherProvider.getInstance())
        assertSame(Dispatchers.IO, p.getIoDispatcher())
        assertSame(Dispatchers.Default, p.getDefaultDispatcher())
    }
}
