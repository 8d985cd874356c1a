package dev.lanmerel.compiler.emit

import org.jetbrains.kotlin.ir.IrElement
import org.jetbrains.kotlin.ir.declarations.IrDeclaration
import org.jetbrains.kotlin.ir.declarations.IrSimpleFunction
import org.jetbrains.kotlin.ir.visitors.acceptVoid

/**
 * Transitive-closure collector for KBC helper functions.
 *
 * Given a set of root functions and a candidate helper set, walks breadth-first
 * outward via the calls found in each function body to pull in transitively
 * reachable candidates. Only helpers from the candidate set are ever collected.
 */
internal object KbcClosureCollector {

    /**
     * @param roots the root functions (BFS seeds), or classes walked whole (a view model's
     *  property initialisers and init blocks call helpers too).
     * @param candidateHelpers the helper candidate set. Traversal never leaves it:
     *  only helpers already present here can ever be added.
     */
    fun collect(
        roots: Collection<IrDeclaration>,
        candidateHelpers: Collection<IrSimpleFunction>,
    ): List<IrSimpleFunction> {
        val candidateSet = candidateHelpers.toHashSet()
        val reachable = LinkedHashSet<IrSimpleFunction>()
        val worklist = ArrayDeque<IrSimpleFunction>()

        fun visitCallee(callee: IrSimpleFunction) {
            // Only candidate helpers are ever added;
            // a callee outside the candidate set is ignored wholesale.
            if (callee in candidateSet && reachable.add(callee)) {
                worklist.addLast(callee)
            }
        }

        // Roots are scanned but never added themselves; a root appears in the result only if it is
        // also a candidate reached by a call.
        for (root in roots) collectDirectCalls(root, ::visitCallee)
        while (worklist.isNotEmpty()) collectDirectCalls(worklist.removeFirst(), ::visitCallee)

        // The LinkedHashSet keeps discovery order, so the output order is the breadth-first order
        // in which helpers were first reached.
        return reachable.toList()
    }

    /**
     * Walks [fn]'s own body with a visitor that reports called functions to
     * [onCallee]. Does nothing for a function without a body.
     */
    private fun collectDirectCalls(fn: IrDeclaration, onCallee: (IrSimpleFunction) -> Unit) {
        // A function without a body contributes no callees.
        val body: IrElement = (if (fn is IrSimpleFunction) fn.body else fn) ?: return
        body.acceptVoid(DirectCallCollector(onCallee))
    }
}
