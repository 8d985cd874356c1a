package dev.lanmerel.bytecode

/**
 * The instructions of one function being emitted. An offset is an instruction's position in
 * the buffer; jumps and continuation points refer to offsets.
 */
class KBCCodeBuffer {
    private val instructions = mutableListOf<KBCInstruction>()
    /**
     * lines runs parallel to instructions: each write adds one entry to both, so the line table
     * matches the instruction offsets.
     */
    private val lines = mutableListOf<Int>()

    /** The source line recorded with each instruction written from now on (-1 when unknown). */
    var currentLine: Int = -1

    /** The offset the next instruction gets. */
    val size: Int get() = instructions.size

    fun write(instruction: KBCInstruction) {
        instructions.add(instruction)
        // The line recorded is currentLine at the moment of the write, not when the buffer is
        // read.
        lines.add(currentLine)
    }

    /** Replaces the instruction at [offset]; used to point a forward jump at its target. */
    fun patch(offset: Int, instruction: KBCInstruction) {
        // The offset must already exist. The line recorded for it stays unchanged.
        instructions[offset] = instruction
    }

    /**
     * This returns a copy, so later writes do not change a list already handed out.
     */
    fun toList(): List<KBCInstruction> = instructions.toList()

    fun lines(): List<Int> = lines.toList()
}

/** Hands out a function's registers in order. */
class RegisterAllocator {
    /** How many registers have been handed out. */
    var count: Int = 0
        private set

    /**
     * Registers are numbered 0, 1, 2 and so on. Afterwards, count equals the number of registers
     * the function needs.
     */
    fun alloc(): Int = count++
}
