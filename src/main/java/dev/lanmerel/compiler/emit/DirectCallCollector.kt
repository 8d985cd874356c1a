/*
 * Reports callees one at a time through a callback instead of keeping a list, so the caller
 * decides how to store or dedupe them; a function met twice is reported twice.
 */
package dev.lanmerel.compiler.emit

import org.jetbrains.kotlin.ir.IrElement
import org.jetbrains.kotlin.ir.declarations.IrSimpleFunction
import org.jetbrains.kotlin.ir.expressions.IrCall
import org.jetbrains.kotlin.ir.expressions.IrFunctionReference
import org.jetbrains.kotlin.ir.visitors.IrElementVisitorVoid
import org.jetbrains.kotlin.ir.visitors.acceptChildrenVoid

/** Hands every function called or referred to (`::f`) in a body, lambdas included, to [onCallee]. */
internal class DirectCallCollector(
    private val onCallee: (IrSimpleFunction) -> Unit,
) : IrElementVisitorVoid {

    override fun visitElement(element: IrElement) {
        element.acceptChildrenVoid(this)
    }

    override fun visitCall(expression: IrCall) {
        onCallee(expression.symbol.owner)
        expression.acceptChildrenVoid(this)
    }

    /**
     * Only simple functions are passed on: a constructor reference (`::Foo`) has no
     * IrSimpleFunction owner and is skipped.
     */
    override fun visitFunctionReference(expression: IrFunctionReference) {
        (expression.symbol.owner as? IrSimpleFunction)?.let(onCallee)
        expression.acceptChildrenVoid(this)
    }
}
