package dev.lanmerel.compiler.emit

import org.jetbrains.kotlin.ir.expressions.IrFunctionExpression
import org.jetbrains.kotlin.ir.declarations.IrSimpleFunction
import org.jetbrains.kotlin.ir.symbols.IrValueSymbol
import org.jetbrains.kotlin.ir.visitors.acceptChildrenVoid

/**
 * Analyzes a lambda [IrFunctionExpression] to determine which [IrValueSymbol]s it
 * captures from its enclosing scope.
 *
 * A captured variable is any [IrValueSymbol] (parameter or local `val`/`var`) that
 * is **read or written** inside the lambda body **and** was **defined outside** the
 * lambda (i.e. in the enclosing scope, passed via `parentBindings`).
 *
 * The analysis walks the lambda body once. Any referenced symbol that appears in
 * `parentBindings` but **not** in the lambda's own parameter list is a captured variable.
 *
 * The returned [LambdaCaptures.capturedSymbols] list contains the captured symbols in
 * **stable discovery order** (the order in which they are first encountered during
 * the tree walk). This guarantees:
 * - No duplicates (a symbol referenced multiple times is added only once).
 * - Deterministic output for the same input (same traversal order).
 */
public object ClosureAnalyzer {

    /**
     * Returns the captured [IrValueSymbol]s for [lambda] given the current
     * local-variable bindings in the enclosing scope.
     *
     * @param lambda The lambda expression to analyze.
     * @param parentBindings Map of [IrValueSymbol] → slot index for all symbols that
     *   are currently bound in the enclosing (parent) scope.
     * @param delegatedGetters Map of getter [IrSimpleFunction] → delegated property
     *   [IrValueSymbol], handed to the body visitor.
     * @return A [LambdaCaptures] containing the captured symbols in stable order.
     */
    public fun analyze(
        lambda: IrFunctionExpression,
        parentBindings: Map<IrValueSymbol, Int>,
        delegatedGetters: Map<IrSimpleFunction, IrValueSymbol> = emptyMap(),
    ): LambdaCaptures {
        // Collect the lambda's own parameter symbols so we can exclude them from captures.
        val ownParams = mutableSetOf<IrValueSymbol>()
        // Receivers are excluded as well as value parameters, so a reference to the lambda's own
        // `this` is never counted as a capture even if the parent scope also binds a symbol there.
        lambda.function.valueParameters.forEach { ownParams.add(it.symbol) }
        lambda.function.dispatchReceiverParameter?.let { ownParams.add(it.symbol) }
        lambda.function.extensionReceiverParameter?.let { ownParams.add(it.symbol) }

        // Walk the lambda body collecting all referenced IrValueSymbols.
        // A symbol is a capture iff:
        //   - it is NOT one of the lambda's own parameters, AND
        //   - it IS in parentBindings (i.e. it was defined in the enclosing scope).
        //
        // We use an ordered set (LinkedHashSet) to preserve discovery order while
        // deduplicating.
        val captured = LinkedHashSet<IrValueSymbol>()

        // The visitor fills `captured` in place; the set's insertion order is the order of first
        // reference, which is why it must be a LinkedHashSet rather than a plain set.
        val visitor = CaptureVisitor(
            ownParams,
            parentBindings,
            captured,
            delegatedGetters,
        )
        // A lambda with no body yields an empty capture list rather than failing; only children
        // are visited, so the body node itself adds nothing.
        lambda.function.body?.acceptChildrenVoid(visitor)

        // Copied to a list so callers get a fixed snapshot in discovery order, for example
        // references to b, a, b give [b, a].
        return LambdaCaptures(captured.toList())
    }
}
