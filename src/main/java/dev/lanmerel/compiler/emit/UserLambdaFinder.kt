/*
 * Walks an IR tree depth-first, with the caller's AtomicReference as its only state; if that slot
 * already holds a value, the walk does nothing.
 */
package dev.lanmerel.compiler.emit

import java.util.concurrent.atomic.AtomicReference
import org.jetbrains.kotlin.ir.IrElement
import org.jetbrains.kotlin.ir.expressions.IrFunctionExpression
import org.jetbrains.kotlin.ir.visitors.IrElementVisitor

/** Stores into [found] the first [IrFunctionExpression] met, and stops descending after it. */
internal class UserLambdaFinder(
    private val found: AtomicReference<IrFunctionExpression?>,
) : IrElementVisitor<Unit, Nothing?> {

    /**
     * This check runs before each descent, so once a lambda is stored, the remaining siblings and
     * subtrees are skipped.
     */
    override fun visitElement(element: IrElement, data: Nothing?) {
        if (found.get() == null) element.acceptChildren(this, data)
    }

    override fun visitFunctionExpression(expression: IrFunctionExpression, data: Nothing?) {
        // This guard is needed because a later sibling lambda in the same child loop dispatches
        // here directly. No children are visited, so nested lambdas are ignored.
        if (found.get() == null) found.set(expression)
    }
}
