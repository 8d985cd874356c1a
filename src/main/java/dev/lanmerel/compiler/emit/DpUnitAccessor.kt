package dev.lanmerel.compiler.emit

import dev.lanmerel.bytecode.KBCValue

/** Constructor reference to [KBCValue.Dp], used as a unit accessor. */
internal object DpUnitAccessor : (Float) -> KBCValue.Dp {
    /**
     * Wraps the raw float as a Dp value with no scaling, for example 16f becomes Dp(16f).
     */
    override fun invoke(value: Float): KBCValue.Dp = KBCValue.Dp(value)
}
