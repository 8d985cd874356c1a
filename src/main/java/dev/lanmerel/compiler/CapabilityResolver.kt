package dev.lanmerel.compiler

import dev.lanmerel.compiler.bundle.KtxBundleBuilder
import dev.lanmerel.compiler.registry.CapabilityEntry
import dev.lanmerel.compiler.registry.CapabilityKind
import dev.lanmerel.compiler.registry.LoadedCapabilityRegistry
import org.jetbrains.kotlin.ir.declarations.IrDeclarationOrigin
import org.jetbrains.kotlin.ir.declarations.IrSimpleFunction
import org.jetbrains.kotlin.ir.expressions.IrCall
import org.jetbrains.kotlin.ir.expressions.IrConst
import org.jetbrains.kotlin.ir.util.getAnnotation
import org.jetbrains.kotlin.ir.util.kotlinFqName

/**
 * Resolves IR call targets to CapabilityEntries from the loaded registry.
 * Throws [UnresolvableCallException] for unknown non-stdlib calls.
 */
class CapabilityResolver(
    private val registry: LoadedCapabilityRegistry,
    private val bundleBuilder: KtxBundleBuilder,
    private val lanmerelFunctions: Set<IrSimpleFunction>,
) {
    /**
     * Order matters: Lanmerel functions are skipped first, then registry hits are recorded, and only
     * calls that match no allow rule reach the throw, so a registry entry always wins over the
     * stdlib and built-in fallbacks.
     */
    fun resolve(call: IrCall): CapabilityEntry? {
        val callee = call.symbol.owner

        // The fully qualified name is the lookup key for the registry, the stdlib allow list and
        // the built-in prefixes alike.
        val fqName = callee.kotlinFqName.asString()

        // Skip Lanmerel functions
        if (callee in lanmerelFunctions) return null

        // Check capability registry; a capability stub is found by the id its annotation names,
        // as the validator checks it.
        val entry = registry.getCapability(fqName) ?: stubCapability(callee)
        if (entry != null) {
            // Only registry hits are recorded in the bundle; every null return below adds no
            // capability requirement.
            bundleBuilder.requireCapability(entry.id, entry.name)
            return entry
        }

        // Check allowed stdlib list
        if (registry.isAllowedStdlib(fqName)) {
            return null  // no capability needed
        }

        // Kotlin built-in members — not capability violations
        if (isKotlinBuiltIn(fqName)) {
            return null
        }

        // Compiler-generated declarations (IR builtin stubs, data class members, default property accessors)
        if (isGeneratedDeclaration(callee)) {
            return null
        }

        // Any call not matched above fails compilation rather than being silently allowed.
        throw UnresolvableCallException(fqName)
    }

    private fun stubCapability(callee: IrSimpleFunction): CapabilityEntry? {
        val stub = callee.getAnnotation(LanmerelAnnotations.LANMEREL_CAPABILITY_STUB) ?: return null
        val id = (stub.getValueArgument(0) as? IrConst)?.value as? Int ?: return null
        return registry.byId[id.toShort()]
    }

    /**
     * Plain prefix match, so "kotlin.Pair" also covers any name that merely starts with that text.
     */
    private fun isKotlinBuiltIn(fqName: String): Boolean =
        KOTLIN_BUILTIN_PREFIXES.any { fqName.startsWith(it) }

    /**
     * These origins have no user-written source, so they are not treated as calls needing a
     * capability.
     */
    private fun isGeneratedDeclaration(callee: IrSimpleFunction): Boolean =
        callee.origin == IrDeclarationOrigin.IR_BUILTINS_STUB ||
        callee.origin == IrDeclarationOrigin.GENERATED_DATA_CLASS_MEMBER ||
        callee.origin == IrDeclarationOrigin.DEFAULT_PROPERTY_ACCESSOR

    /**
     * Resolves a capability call and narrows to COMPOSABLE kind.
     * Throws if the resolved capability is not marked COMPOSABLE.
     */
    fun resolveComposable(call: IrCall): CapabilityEntry? {
        // A null from resolve passes through unchanged; only a non-null entry of the wrong kind
        // fails the check.
        val entry = resolve(call) ?: return null
        check(entry.kind == CapabilityKind.COMPOSABLE) {
            "Expected COMPOSABLE capability for ${entry.fqName} but got ${entry.kind}"
        }
        return entry
    }

    private companion object {
        /**
         * Most prefixes end in a dot so that only members of that package or type match, not a
         * longer type name sharing the start.
         */
        val KOTLIN_BUILTIN_PREFIXES = listOf(
            "kotlin.internal.",
            "kotlin.String.",
            "kotlin.Int.",
            "kotlin.Long.",
            "kotlin.Float.",
            "kotlin.Double.",
            "kotlin.Boolean.",
            "kotlin.Char.",
            "kotlin.Any.",
            "kotlin.Number.",
            "kotlin.collections.",
            "kotlin.ranges.",
            "kotlin.text.",
            "kotlin.Pair",
            "kotlin.Triple",
        )
    }
}
