package dev.lanmerel.compiler.emit

import dev.lanmerel.adapters.catalog.ComposeAdapterCatalog
import dev.lanmerel.adapters.catalog.ConstructorSignature
import org.jetbrains.kotlin.ir.declarations.IrClass
import org.jetbrains.kotlin.ir.declarations.IrFunction
import org.jetbrains.kotlin.ir.expressions.IrCall
import org.jetbrains.kotlin.ir.expressions.IrConstructorCall
import org.jetbrains.kotlin.ir.expressions.IrExpression
import org.jetbrains.kotlin.ir.types.IrSimpleType
import org.jetbrains.kotlin.ir.types.IrType
import org.jetbrains.kotlin.ir.util.kotlinFqName

/**
 * Resolves constructor overloads for constructor-invocation–shaped IR nodes.
 *
 * Given an `IrConstructorCall` or an `IrCall`, looks up the declared constructors
 * of the candidate target classes in the [ComposeAdapterCatalog] and identifies
 * the [ConstructorSignature] it invokes.
 */
internal object KBCConstructorResolver {
    /**
     * fqName is the candidate that matched, which may be the return-type class rather than the
     * callee.
     */
    data class Resolved(
        val signature: ConstructorSignature,
        val fqName: String,
    )

    /**
     * Returns a [Resolved] pair for the first candidate FQ name of [expr] for which
     * a constructor overload can be picked. Returns null otherwise.
     *
     * [expr] may be:
     * - `IrConstructorCall` — the target is the constructor's declaring class
     * - `IrCall` — the target is the callee's FQ name or, when different, the
     *   class of the call's return type
     */
    fun resolve(
        expr: IrExpression,
        catalog: ComposeAdapterCatalog,
    ): Resolved? {
        /**
         * Order matters: the callee or declaring-class name comes first, so it wins over the
         * return-type class when both have a constructor in the catalog.
         */
        val candidates = candidateFqNames(expr)
        val resolvedFn: IrFunction? = when (expr) {
            is IrConstructorCall    -> expr.symbol.owner
            is IrCall               -> expr.symbol.owner
            else -> null
        }

        for (fq in candidates) {
            // A candidate with no constructors or no matching overload is skipped, not treated as
            // an error.
            val sig = pickOverload(catalog, fq, resolvedFn) ?: continue
            return Resolved(sig, fq)
        }
        return null
    }

    /**
     * Picks the overload to use:
     * - No declared constructor → null.
     * - Exactly one declared constructor → that one.
     * - Multiple overloads → resolve by the FQ names of the resolved function's
     *   parameter types; null when there is no function or a type has no class FQ name.
     */
    private fun pickOverload(
        catalog: ComposeAdapterCatalog,
        typeFqName: String,
        resolvedFn: IrFunction?,
    ): ConstructorSignature? {
        val overloads = catalog.findConstructors(typeFqName)
        if (overloads.isEmpty()) return null
        // A single overload is taken without checking the call's parameters against it.
        if (overloads.size == 1) return overloads.single()

        val fn = resolvedFn ?: return null
        // Any parameter whose type has no class FQ name (a type parameter, for example) makes the
        // whole pick fail, because the non-local return leaves pickOverload with null.
        val argFqs = fn.valueParameters.map { classFqNameOrNull(it.type) ?: return null }
        return catalog.findConstructorForSignature(typeFqName, argFqs)
    }

    /**
     * Collects FQ-name candidates for [expr], tried in order:
     * 1. Node-specific FQN: an `IrConstructorCall` uses its constructor's declaring
     *    class; an `IrCall` uses the callee's own FQN.
     * 2. For an `IrCall`, the returned expression type's class FQN when it differs.
     */
    private fun candidateFqNames(expr: IrExpression): List<String> = when (expr) {
        is IrConstructorCall -> listOfNotNull(
            expr.symbol.owner.parent.kotlinFqName.asString()
        )
        is IrCall -> {
            val calleeFq = expr.symbol.owner.kotlinFqName.asString()
            val returnFq = classFqNameOrNull(expr.type)
            // The return type is tried only when it names a different class, so a call whose
            // callee and return class match yields just one candidate.
            if (returnFq != null && returnFq != calleeFq) listOf(calleeFq, returnFq)
            else listOf(calleeFq)
        }
        else -> emptyList()
    }

    private fun classFqNameOrNull(type: IrType): String? = when (type) {
        is IrSimpleType -> {
            // A classifier that is a type parameter rather than a class gives null here.
            val owner = type.classifier.owner
            if (owner is IrClass) owner.kotlinFqName.asString() else null
        }
        else -> null
    }
}
