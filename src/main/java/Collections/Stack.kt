/*
 * A bounded list that drops its oldest item when full. Push appends at the end and pull takes from
 * the front, so items leave in the order they came in.
 */
package Collections

class Stack<T>(val size: Int) {

    var items: MutableList<T> = mutableListOf()

    var itCounter = 0

    fun isEmpty(): Boolean {
        return this.items.isEmpty()
    }

    fun count(): Int {
        return this.items.size
    }

    override fun toString(): String {
        return this.items.toString()
    }

    fun push(element: T) {
        // With size 3 and items [a, b, c], push(d) first removes a, giving [b, c, d].
        if (this.items.size == size){
            pull()
        }
        this.items.add(element)
    }

    fun pull(): T? {
        if (isEmpty()) {
            return null
        }
        return this.items.removeAt(0)
    }

    fun set(index: Int, item: T){
        this.items[index] = item
    }

    fun remove(item: T) {
        this.items.remove(item)
    }

    fun toList(): MutableList<T> {
        // Returns a new list, so changing it leaves items as they are.
        return this.items.toMutableList()
    }
}
