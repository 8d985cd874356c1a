package dev.lanmerel.compiler.emit

import dev.lanmerel.bytecode.KBCValue

/** Constructor reference to [KBCValue.Sp], used as a unit accessor. */
internal object SpUnitAccessor : (Float) -> KBCValue.Sp {
    /**
     * Wraps the raw float as an Sp value with no scaling, for example 14f becomes Sp(14f).
     */
    override fun invoke(value: Float): KBCValue.Sp = KBCValue.Sp(value)
}
