package dev.lanmerel.compiler.emit

import org.jetbrains.kotlin.ir.symbols.IrValueSymbol

/**
 * The value symbols an emitted lambda captured from its enclosing scope, in order.
 */
data class LambdaCaptures(val capturedSymbols: List<IrValueSymbol>) {
    fun isEmpty(): Boolean = capturedSymbols.isEmpty()

    companion object {
        // Shared instance for lambdas that capture nothing.
        val EMPTY = LambdaCaptures(emptyList())
    }
}
