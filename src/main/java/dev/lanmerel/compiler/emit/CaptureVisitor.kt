package dev.lanmerel.compiler.emit

import org.jetbrains.kotlin.ir.IrElement
import org.jetbrains.kotlin.ir.declarations.IrSimpleFunction
import org.jetbrains.kotlin.ir.expressions.IrCall
import org.jetbrains.kotlin.ir.expressions.IrGetValue
import org.jetbrains.kotlin.ir.expressions.IrSetValue
import org.jetbrains.kotlin.ir.symbols.IrValueSymbol
import org.jetbrains.kotlin.ir.visitors.IrElementVisitorVoid
import org.jetbrains.kotlin.ir.visitors.acceptChildrenVoid

/**
 * Records into [captured], in first-reference order, each value a lambda reads or writes that is
 * bound in the parent and is not the lambda's own.
 */
internal class CaptureVisitor(
    private val ownParams: Set<IrValueSymbol>,
    private val parentBindings: Map<IrValueSymbol, Int>,
    private val captured: LinkedHashSet<IrValueSymbol>,
    private val delegatedGetters: Map<IrSimpleFunction, IrValueSymbol>,
) : IrElementVisitorVoid {

    override fun visitElement(element: IrElement) {
        element.acceptChildrenVoid(this)
    }

    override fun visitGetValue(expression: IrGetValue) {
        reference(expression.symbol)
        expression.acceptChildrenVoid(this)
    }

    override fun visitSetValue(expression: IrSetValue) {
        reference(expression.symbol)
        expression.acceptChildrenVoid(this)
    }

    override fun visitCall(expression: IrCall) {
        // A delegated property is read through its accessor; the value held is its delegate's.
        delegatedGetters[expression.symbol.owner]?.let { reference(it) }
        // The call's arguments are still walked, so values passed to an accessor are recorded too.
        expression.acceptChildrenVoid(this)
    }

    private fun reference(symbol: IrValueSymbol) {
        // A value the parent does not bind, such as a local of the lambda, is never captured. The
        // set keeps each symbol at its first reference, and that order fixes the capture
        // registers.
        if (symbol !in ownParams && symbol in parentBindings) captured += symbol
    }
}
