package dev.lanmerel.bytecode

/** The bundle's strings, each stored once; an index is stable once given. */
class StringPool {
    private val strings = mutableListOf<String>()
    private val indexByString = HashMap<String, Int>()

    /** The index of [string], adding it at the end on first use. */
    fun intern(string: String): Int = indexByString.getOrPut(string) {
        strings.add(string)
        // A new string's index is its position in the list, so the third distinct string gets 2.
        strings.size - 1
    }

    fun toList(): List<String> = strings.toList()
}
