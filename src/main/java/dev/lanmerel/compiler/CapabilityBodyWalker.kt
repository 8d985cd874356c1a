package dev.lanmerel.compiler

import dev.lanmerel.compiler.diagnostics.LanmerelCompilationError
import org.jetbrains.kotlin.ir.IrElement
import org.jetbrains.kotlin.ir.declarations.IrSimpleFunction
import org.jetbrains.kotlin.ir.expressions.IrCall
import org.jetbrains.kotlin.ir.expressions.IrConstructorCall
import org.jetbrains.kotlin.ir.util.kotlinFqName
import org.jetbrains.kotlin.ir.visitors.IrElementVisitorVoid
import org.jetbrains.kotlin.ir.visitors.acceptChildrenVoid

/**
 * The body walker of [CapabilityValidator.walkBody]: checks every call and constructor call,
 * and walks into module helpers instead, with the chain extended by the helper's name.
 */
internal class CapabilityBodyWalker(
    private val delegatedAccessors: Set<IrSimpleFunction>,
    private val validator: CapabilityValidator,
    private val visited: Set<String>,
    private val chain: List<String>,
    private val errors: MutableList<LanmerelCompilationError>,
    private val emittedChain: List<String>,
) : IrElementVisitorVoid {

    override fun visitElement(element: IrElement) {
        element.acceptChildrenVoid(this)
    }

    override fun visitSimpleFunction(declaration: IrSimpleFunction) {
        // A local delegated property's accessors are the delegate's plumbing (getValue/setValue),
        // not user calls.
        if (declaration in delegatedAccessors) return
        declaration.acceptChildrenVoid(this)
    }

    override fun visitCall(expression: IrCall) {
        val callee = expression.symbol.owner
        val calleeFq = callee.kotlinFqName.asString()
        // Branch order matters. Delegated accessors are skipped first, and a helper not yet on the
        // chain is walked rather than checked by name.
        when {
            callee in delegatedAccessors -> Unit
            // A module helper is not allowed by name: what is checked is its body, so a violation
            // in it is reported with the chain that reached it.
            validator.shouldRecurseInto(callee, calleeFq, visited) ->
                validator.walkBody(callee, chain + callee.name.asString(), visited + calleeFq, errors)
            // A helper already on this chain is being walked; calling it again adds nothing.
            calleeFq in visited && calleeFq in validator.moduleFunctions -> Unit
            else -> validator.checkCall(expression, emittedChain)?.let { errors += it }
        }
        // Children are walked whichever branch was taken, so a call passed as an argument to a
        // skipped or walked helper is still checked.
        expression.acceptChildrenVoid(this)
    }

    /**
     * Constructor calls are always checked and never walked into, even when they belong to the
     * module.
     */
    override fun visitConstructorCall(expression: IrConstructorCall) {
        validator.checkConstructorCall(expression, emittedChain)?.let { errors += it }
        expression.acceptChildrenVoid(this)
    }
}
