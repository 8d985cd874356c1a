package dev.lanmerel.compiler

import dev.lanmerel.adapters.catalog.ComposeAdapterCatalog
import dev.lanmerel.compiler.diagnostics.LanmerelCompilationError
import dev.lanmerel.compiler.emit.ComposeIrLowering
import dev.lanmerel.compiler.emit.ComposeTokenRegistry
import dev.lanmerel.compiler.emit.KBCModifierIRWalker
import dev.lanmerel.compiler.emit.StdlibBridgeFqNames
import dev.lanmerel.compiler.registry.LoadedCapabilityRegistry
import org.jetbrains.kotlin.backend.common.extensions.IrPluginContext
import org.jetbrains.kotlin.ir.IrElement
import org.jetbrains.kotlin.ir.declarations.IrDeclarationOrigin
import org.jetbrains.kotlin.ir.declarations.IrPackageFragment
import org.jetbrains.kotlin.ir.declarations.IrSimpleFunction
import org.jetbrains.kotlin.ir.expressions.IrCall
import org.jetbrains.kotlin.ir.expressions.IrConst
import org.jetbrains.kotlin.ir.expressions.IrConstructorCall
import org.jetbrains.kotlin.ir.expressions.IrGetObjectValue
import org.jetbrains.kotlin.ir.util.getAnnotation
import org.jetbrains.kotlin.ir.util.kotlinFqName
import org.jetbrains.kotlin.ir.visitors.acceptVoid

/**
 * Validates the IR bodies of Lanmerel functions against the loaded capability registry and the
 * Compose adapter catalog.
 *
 * - Reports [LanmerelCompilationError.UnregisteredCapability] when a called function carries a
 *   [LanmerelAnnotations.LANMEREL_CAPABILITY_STUB] annotation whose id is absent from [registry].
 * - Reports [LanmerelCompilationError.UnregisteredComposable] for composables not allowed by name.
 * - Reports [LanmerelCompilationError.FileIoUsage] for `java.io.*`, `java.nio.*`, `kotlin.io.*` calls
 *   (constructors of `java.io.*` / `java.nio.*` types are also rejected).
 * - Reports [LanmerelCompilationError.ReflectionUsage] for `kotlin.reflect.*`, `java.lang.reflect.*`,
 *   and `java.lang.Class.get*` calls.
 * - Reports [LanmerelCompilationError.DirectAndroidApiAccess] for non-allowlisted `android.*`/`androidx.*` calls.
 * - Reports [LanmerelCompilationError.GlobalScopeUsage] for `kotlinx.coroutines.runBlocking`,
 *   `CoroutineScope(...)`, `GlobalScope` members and receiver-based GlobalScope calls.
 * - Reports [LanmerelCompilationError.CrossModuleCall] for calls to Kotlin top-level functions
 *   declared in a different module.
 * - Reports [LanmerelCompilationError.UnregisteredCall] for all remaining calls.
 *
 * @param registry Pre-loaded [LoadedCapabilityRegistry] of registered capabilities.
 * @param catalog  Injected Compose adapter catalog (allowlist reference).
 */
internal class CapabilityValidator(
    private val registry:       LoadedCapabilityRegistry,
    private val catalog:        ComposeAdapterCatalog,
    private val pluginContext:  IrPluginContext,
) {
    /**
     * FqNames of the Lanmerel functions registered via [registerLanmerelFunctions].
     */
    private val lanmerelFunctionFqNames = mutableSetOf<String>()

    /**
     * Functions of the module being compiled, keyed by `kotlinFqName.asString()`.
     *
     * Populated via [registerModuleFunctions]. [shouldRecurseInto] only follows callees
     * found here, so traversal is bounded by the module's own surface area.
     */
    internal val moduleFunctions = mutableMapOf<String, IrSimpleFunction>()

    private companion object {
        // This caps how many suggestions are attached to an UnregisteredCall.
        private const val SUGGESTION_LIMIT = 3

        /**
         * Compose domain type FqName prefixes. Constructors of these types that are not in the
         * catalog are reported as [LanmerelCompilationError.NonKbcConstructor] rather than
         * [LanmerelCompilationError.DirectAndroidApiAccess].
         */
        private val COMPOSE_DOMAIN_PREFIXES = setOf("androidx.compose.", "coil.compose.")

        /**
         * Compose runtime infrastructure prefixes. Calls whose FqName starts with one of
         * these are allowed.
         */
        private val COMPOSE_RUNTIME_PREFIXES: List<String> = listOf(
            "androidx.compose.runtime.Composer.",
            "androidx.compose.runtime.ScopeUpdateScope.",
            "androidx.compose.runtime.RecomposeScope.",
            "androidx.compose.runtime.ComposableLambda.",
            "androidx.compose.runtime.snapshots.",
            "androidx.compose.runtime.internal.",
        )

        private const val COMPOSE_REMEMBER_SCROLL_STATE =
            "androidx.compose.foundation.rememberScrollState"

        /** ViewModel resolution surface. */
        private const val LANMEREL_VIEW_MODEL_RESOLVER_FQ =
            "dev.lanmerel.runtime.compose.lanmerelViewModel"

        /** viewModelScope.launch and collectAsState FqNames. */
        private const val COROUTINE_LAUNCH_FQ =
            "kotlinx.coroutines.launch"
        private const val VIEW_MODEL_SCOPE_GETTER_FQ =
            "androidx.lifecycle.<get-viewModelScope>"
        private const val COLLECT_AS_STATE_FQ =
            "androidx.compose.runtime.collectAsState"

        /** State / MutableState member prefixes. */
        private const val COMPOSE_STATE_MEMBER_PREFIX =
            "androidx.compose.runtime.State."
        private const val COMPOSE_MUTABLE_STATE_MEMBER_PREFIX =
            "androidx.compose.runtime.MutableState."

        private const val ARRANGEMENT_SPACED_BY =
            "androidx.compose.foundation.layout.Arrangement.spacedBy"

        /**
         * Individual top-level Compose runtime functions that are allowed. They are
         * enumerated rather than prefix-matched so that the rest of the
         * `androidx.compose.runtime.*` namespace is not allowlisted.
         */
        private val COMPOSE_RUNTIME_FN_NAMES: Set<String> = setOf(
            "androidx.compose.runtime.updateChangedFlags",
            "androidx.compose.runtime.traceEventStart",
            "androidx.compose.runtime.traceEventEnd",
            "androidx.compose.runtime.sourceInformation",
            "androidx.compose.runtime.sourceInformationMarkerStart",
            "androidx.compose.runtime.sourceInformationMarkerEnd",
            "androidx.compose.runtime.isTraceInProgress",
            "androidx.compose.runtime.currentComposer",
            "androidx.compose.runtime.currentCompositeKeyHash",
            "androidx.compose.runtime.composableLambda",
            "androidx.compose.runtime.composableLambdaInstance",
            "androidx.compose.runtime.rememberComposableLambda",
            "androidx.compose.runtime.cache",
            "androidx.compose.runtime.skippableComposable",
        )

        /**
         * Material 3 `*Defaults.xxx(...)` factory helper prefixes.
         *
         * Calls whose target FqName starts with one of these prefixes are allowed.
         */
        private val MATERIAL3_DEFAULTS_PREFIXES: List<String> = listOf(
            "androidx.compose.material3.CardDefaults.",
            "androidx.compose.material3.ButtonDefaults.",
            "androidx.compose.material3.IconButtonDefaults.",
            "androidx.compose.material3.TextFieldDefaults.",
            "androidx.compose.material3.OutlinedTextFieldDefaults.",
            "androidx.compose.material3.SwitchDefaults.",
            "androidx.compose.material3.CheckboxDefaults.",
            "androidx.compose.material3.RadioButtonDefaults.",
            "androidx.compose.material3.SliderDefaults.",
            "androidx.compose.material3.SurfaceDefaults.",
            "androidx.compose.material3.AssistChipDefaults.",
            "androidx.compose.material3.FilterChipDefaults.",
            "androidx.compose.material3.InputChipDefaults.",
            "androidx.compose.material3.SuggestionChipDefaults.",
            "androidx.compose.material3.TopAppBarDefaults.",
            "androidx.compose.material3.NavigationBarItemDefaults.",
            "androidx.compose.material3.NavigationRailItemDefaults.",
            "androidx.compose.material3.MenuDefaults.",
            "androidx.compose.material3.ListItemDefaults.",
        )

        /**
         * Constructors admitted by [checkConstructorCall] regardless of the catalog.
         */
        private val COMPILE_TIME_FOLDED_CONSTRUCTORS: Set<String> = setOf(
            "androidx.compose.foundation.BorderStroke",
        )

        /**
         * Callables admitted by name in [isAllowedByName], whether they surface as
         * a constructor call or as a plain call.
         */
        private val COMPILE_TIME_FOLDED_CALLABLES: Set<String> = setOf(
            "androidx.compose.foundation.BorderStroke",
            "androidx.compose.ui.graphics.Color",
        )

        /**
         * Operator member names treated as built-in for `kotlin.*` FqNames.
         */
        private val BUILT_IN_OPERATORS = setOf(
            ".plus", ".minus", ".times", ".div", ".rem",
            ".compareTo", ".equals", ".hashCode", ".toString",
            ".not", ".and", ".or", ".rangeTo",
            ".get", ".set", ".invoke", ".iterator", ".hasNext", ".next",
            ".unaryMinus", ".unaryPlus",
        )

        // `kotlin.Unit`, `kotlin.Pair` and `kotlin.Triple` carry no trailing dot, so any FqName
        // beginning with that text also matches.
        private val BUILT_IN_TYPE_PREFIXES = setOf(
            "kotlin.String.", "kotlin.Int.", "kotlin.Long.", "kotlin.Float.", "kotlin.Double.",
            "kotlin.Boolean.", "kotlin.Char.", "kotlin.Byte.", "kotlin.Short.", "kotlin.Unit", "kotlin.Any.",
            "kotlin.Number.", "kotlin.Pair", "kotlin.Triple",
            "kotlin.collections.", "kotlin.ranges.", "kotlin.text.",
        )
    }

    /**
     * Injects the set of Lanmerel functions found in the current transpile context.
     * Must be called before [validate] for any function that calls other Lanmerel functions.
     */
    fun registerLanmerelFunctions(functions: List<IrSimpleFunction>) {
        // FqNames are keyed as strings. Overloads that share an FqName therefore register and
        // match together.
        lanmerelFunctionFqNames.addAll(functions.map { it.kotlinFqName.asString() })
    }

    /**
     * Registers the functions of the module being compiled so that [shouldRecurseInto]
     * can follow calls into module-local helpers.
     */
    fun registerModuleFunctions(functions: List<IrSimpleFunction>) {
        for (fn in functions) {
            // An overload with the same FqName replaces the earlier entry. The last function
            // registered wins.
            moduleFunctions[fn.kotlinFqName.asString()] = fn
        }
    }

    /**
     * Validates [fn]. Returns an empty list if there are no errors.
     *
     * Returns immediately with an empty list when [fn] has no body.
     * Does not recurse into other [lanmerelFunctionFqNames] members; they are validated separately.
     */
    fun validate(fn: IrSimpleFunction): List<LanmerelCompilationError> {
        // Functions with no body, such as external or abstract ones, have nothing to check and
        // report no errors.
        if (fn.body == null) return emptyList()
        val errors = mutableListOf<LanmerelCompilationError>()
        val startFqName = fn.kotlinFqName.asString()
        // The start function is seeded into `visited` so that recursion back into it through
        // module helpers stops at once.
        walkBody(fn, listOf(fn.name.asString()), mutableSetOf(startFqName), errors)
        return errors
    }

    // ─────────────────────────────────────────────────────────────────────────
    // IR walker
    // ─────────────────────────────────────────────────────────────────────────

    internal fun walkBody(
        fn:      IrSimpleFunction,
        chain:   List<String>,
        visited: Set<String>,
        errors:  MutableList<LanmerelCompilationError>,
    ) {
        val body = fn.body ?: return
        // Chain is dropped for direct calls (chain.size == 1).
        val emittedChain = if (chain.size <= 1) emptyList() else chain

        // Delegated accessors are collected from the whole body before the main walk starts, so
        // the walk already has the full set when it meets a call to one of them.
        val delegatedAccessors: Set<IrSimpleFunction> = collectDelegatedAccessors(body)

        body.acceptVoid(
            CapabilityBodyWalker(delegatedAccessors, this, visited, chain, errors, emittedChain)
        )
    }

    /**
     * Collects the delegated accessor functions reached from [body].
     */
    private fun collectDelegatedAccessors(body: IrElement): Set<IrSimpleFunction> {
        val delegated = mutableSetOf<IrSimpleFunction>()
        body.acceptVoid(DelegatedAccessorCollector(delegated))
        return delegated
    }

    /**
     * Returns true only for module functions that are not yet visited, not registered Lanmerel
     * functions, not allowed by name, not tagged [LanmerelAnnotations.LANMEREL_CAPABILITY_STUB]
     * and not annotated [LanmerelAnnotations.COMPOSE_COMPOSABLE].
     *
     * Restricting recursion to [moduleFunctions] ensures that stdlib/third-party traversal
     * is bounded by the module's own surface area.
     */
    internal fun shouldRecurseInto(
        callee:    IrSimpleFunction,
        calleeFq:  String,
        visited:   Set<String>,
    ): Boolean {
        // The checks run in order from cheapest to most specific. `visited` is tested first to
        // stop cycles between module helpers.
        if (calleeFq in visited) return false
        if (calleeFq in lanmerelFunctionFqNames) return false  // validated separately
        // Only module-local callees are followed. Library functions are classified by `checkCall`
        // and never walked.
        if (calleeFq !in moduleFunctions) return false
        // Name-allowlisted module functions are trusted as opaque and their bodies are not walked.
        if (isAllowedByName(calleeFq)) return false
        if (callee.getAnnotation(LanmerelAnnotations.LANMEREL_CAPABILITY_STUB) != null) return false
        if (callee.hasAnnotation(LanmerelAnnotations.COMPOSE_COMPOSABLE)) return false
        return true
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Check dispatch
    // ─────────────────────────────────────────────────────────────────────────

    /** Classify a given [IrCall] and return the appropriate [LanmerelCompilationError]
     *  when a rule is violated. Returns null for allowed calls. */
    internal fun checkCall(
        call:  IrCall,
        chain: List<String>,
    ): LanmerelCompilationError? {
        val callee = call.symbol.owner

        // Capability stub: its id must be in the loaded registry.
        val stubAnn = callee.getAnnotation(LanmerelAnnotations.LANMEREL_CAPABILITY_STUB)
        if (stubAnn != null) {
            return checkCapabilityStub(stubAnn, chain)
        }

        // GlobalScope receiver check runs before the origin and name allowlists.
        val gsError = checkGlobalScopeReceiver(call, chain)
        if (gsError != null) return gsError

        // Allowed origins: builtins stubs, generated data class members, default property accessors.
        if (isAllowedByOrigin(callee)) return null

        // The `kotlinFqName` of a member includes its class, for example
        // `androidx.compose.ui.unit.Dp.plus`. The prefix tables depend on that form.
        val fqName = callee.kotlinFqName.asString()
        if (isAllowedByName(fqName)) return null

        // Composable that is not allowed by name.
        if (callee.hasAnnotation(LanmerelAnnotations.COMPOSE_COMPOSABLE))
            return LanmerelCompilationError.UnregisteredComposable(fqName, null, chain)

        // Reached only after the stub, GlobalScope-receiver, origin, name and composable checks
        // have all passed. Its when-branches are ordered, so a reflection or coroutine name is
        // reported as such even though it would also fit a later prefix rule.
        return classifyForbiddenCall(callee, fqName, chain)
    }

    private fun checkCapabilityStub(
        stubAnn: IrConstructorCall,
        chain: List<String>,
    ): LanmerelCompilationError? {
        // Argument 0 is the capability id, argument 1 its name.
        val rawId = (stubAnn.getValueArgument(0) as? IrConst)?.value as? Int ?: return null
        val name = (stubAnn.getValueArgument(1) as? IrConst)?.value as? String ?: return null
        val id = rawId.toShort()
        // Membership is tested on `registry.byId`, not on the FqName. A renamed stub with a
        // registered id still passes.
        if (id in registry.byId) return null
        return LanmerelCompilationError.UnregisteredCapability(name, id, null, chain)
    }

    // ─── Constructor verification ────────────────────────────────────────────

    /** Checks a constructor call against the file-I/O, Android and Compose domain rules. */
    internal fun checkConstructorCall(
        call: IrConstructorCall,
        chain: List<String>,
    ): LanmerelCompilationError? {
        // The owner of a constructor call is the constructor itself, so its parent supplies the
        // class FqName, for example `java.io.File`.
        val typeFq = call.symbol.owner.parent.kotlinFqName.asString()

        // Folded constructors are checked first, so `BorderStroke` is admitted even though it is
        // an `androidx.*` type that the catalog may not list.
        if (typeFq in COMPILE_TIME_FOLDED_CONSTRUCTORS) return null
        if (typeFq.startsWith("java.io.") || typeFq.startsWith("java.nio.")) {
            return LanmerelCompilationError.FileIoUsage("$typeFq.<init>", null, chain)
        }
        return when {
            // Android and androidx types that are not in the catalog are routed to the Compose
            // split. The second branch is reached only by Compose domain types outside
            // `androidx.*`, such as `coil.compose.*`.
            isNonStandardAndroidOrAndroidxCtor(typeFq)
                -> classifyComposeDomainConstructor(typeFq, chain)
            isComposeDomainType(typeFq) && !catalog.hasConstructor(typeFq)
                -> LanmerelCompilationError.NonKbcConstructor(typeFq, null, chain)
            else -> null
        }
    }

    /**
     * Any `android.*` or `androidx.*` constructor listed in the catalog passes this check
     * outright.
     */
    private fun isNonStandardAndroidOrAndroidxCtor(fqName: String) =
        (fqName.startsWith("android.") || fqName.startsWith("androidx.")) &&
                !catalog.hasConstructor(fqName)

    /** Compose domain types yield [LanmerelCompilationError.NonKbcConstructor]; other
     *  Android types yield [LanmerelCompilationError.DirectAndroidApiAccess]. */
    private fun classifyComposeDomainConstructor(
        typeFq: String, chain: List<String>
    ): LanmerelCompilationError =
        if (isComposeDomainType(typeFq)) {
            LanmerelCompilationError.NonKbcConstructor(typeFq, null, chain)
        } else {
            LanmerelCompilationError.DirectAndroidApiAccess("$typeFq.<init>", null, chain)
        }

    private fun isComposeDomainType(typeFqName: String): Boolean =
        COMPOSE_DOMAIN_PREFIXES.any { typeFqName.startsWith(it) }

    // ─────────────────────────────────────────────────────────────────────────
    // Allowlist predicates
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Callees with one of these origins are allowed: [IrDeclarationOrigin.IR_BUILTINS_STUB],
     * [IrDeclarationOrigin.GENERATED_DATA_CLASS_MEMBER], [IrDeclarationOrigin.DEFAULT_PROPERTY_ACCESSOR].
     */
    private fun isAllowedByOrigin(callee: IrSimpleFunction): Boolean =
        callee.origin == IrDeclarationOrigin.IR_BUILTINS_STUB ||
        callee.origin == IrDeclarationOrigin.GENERATED_DATA_CLASS_MEMBER ||
        callee.origin == IrDeclarationOrigin.DEFAULT_PROPERTY_ACCESSOR

    /** FqName membership allowlist. Returns true if any of the checks below matches. */
    private fun isAllowedByName(fqName: String): Boolean {
        // Checks run in order and the first match allows the call. Cheap string tests come before
        // registry and catalog lookups.
        if (fqName.startsWith("kotlin.internal.")) return true
        if (isKotlinBuiltIn(fqName)) return true
        if (fqName in lanmerelFunctionFqNames)      return true
        if (registry.hasCapability(fqName))      return true
        if (registry.isAllowedStdlib(fqName))    return true
        if (catalog.hasComposable(fqName))       return true
        if (catalog.hasConstructor(fqName))      return true
        if (fqName in COMPILE_TIME_FOLDED_CALLABLES) return true
        if (isComposeRuntimeInfrastructure(fqName)) return true
        if (ComposeTokenRegistry.isAllowed(fqName)) return true
        // Both prefixes end in a dot, so only members of `Dp` and `TextUnit` match. A class such
        // as `DpOffset` does not.
        if (isComposeUnitTypeMember(fqName))     return true   // Dp / TextUnit members
        if (fqName in KBCModifierIRWalker.KNOWN_OP_FQ_NAMES) return true
        if (isEmitterAllowlistedCall(fqName))    return true
        return false
    }

    /**
     * Calls the emitter handles itself: Material 3 defaults factories, Compose factories,
     * Compose effect/state calls and the Lanmerel ViewModel surface.
     */
    private fun isEmitterAllowlistedCall(fqName: String): Boolean {
        return isMaterial3DefaultsFactory(fqName)
                || isComposeFactory(fqName)
                || isComposeEffectOrStateCall(fqName)
                || isLanmerelViewModelSurface(fqName)
    }

    /**
     * Compose effect / state patterns known to [ComposeIrLowering], plus
     * `DisposableEffectScope.onDispose`.
     */
    private fun isComposeEffectOrStateCall(fqName: String): Boolean {
        return fqName in ComposeIrLowering.COMPOSE_PATTERN_FQ_NAMES ||
                fqName == "androidx.compose.runtime.DisposableEffectScope.onDispose"
    }

    /**
     * Allowed Compose factory functions: fonts, painter resources, scroll state and
     * `Arrangement.spacedBy`.
     */
    private fun isComposeFactory(fqName: String): Boolean {
        return fqName == "androidx.compose.ui.text.font.Font" ||
                fqName == "androidx.compose.ui.text.font.FontFamily" ||
                fqName == "androidx.compose.ui.res.painterResource" ||
                fqName == COMPOSE_REMEMBER_SCROLL_STATE ||
                fqName == ARRANGEMENT_SPACED_BY
    }

    private fun isLanmerelViewModelSurface(fqName: String): Boolean {
        // The `State.` and `MutableState.` prefixes admit every member, including `value` getters
        // and setters.
        return StdlibBridgeFqNames.isAllowed(fqName) ||
                fqName == LANMEREL_VIEW_MODEL_RESOLVER_FQ ||
                fqName == COROUTINE_LAUNCH_FQ ||
                fqName == VIEW_MODEL_SCOPE_GETTER_FQ ||
                fqName == COLLECT_AS_STATE_FQ ||
                fqName.startsWith(COMPOSE_STATE_MEMBER_PREFIX) ||
                fqName.startsWith(COMPOSE_MUTABLE_STATE_MEMBER_PREFIX)
    }

    /**
     * Members of the `Dp` and `TextUnit` value classes (e.g. `Dp.plus`).
     */
    private fun isComposeUnitTypeMember(fqName: String): Boolean =
        fqName.startsWith("androidx.compose.ui.unit.Dp.") ||
        fqName.startsWith("androidx.compose.ui.unit.TextUnit.")

    /**
     * Compose runtime infrastructure: any FqName under [COMPOSE_RUNTIME_PREFIXES]
     * or listed in [COMPOSE_RUNTIME_FN_NAMES].
     */
    private fun isComposeRuntimeInfrastructure(fqName: String): Boolean =
        COMPOSE_RUNTIME_PREFIXES.any { fqName.startsWith(it) } ||
        fqName in COMPOSE_RUNTIME_FN_NAMES

    /**
     * Material 3 `*Defaults.xxx(...)` factory helper admission gate — see [MATERIAL3_DEFAULTS_PREFIXES].
     */
    private fun isMaterial3DefaultsFactory(fqName: String): Boolean {
        // The prefixes end in a dot, so every member of the listed Defaults objects is admitted,
        // not just factory functions.
        for (prefix in MATERIAL3_DEFAULTS_PREFIXES) {
            if (fqName.startsWith(prefix)) return true
        }
        return false
    }

    /** Dispatch a fall-through call to the most specific check first. */
    private fun classifyForbiddenCall(callee: IrSimpleFunction, fqName: String, chain: List<String>): LanmerelCompilationError? {
        return when {
            // Reflection is tested before the `java.*` and `android.*` prefixes, so
            // `java.lang.reflect.Method.invoke` yields ReflectionUsage and never reaches a later
            // branch.
            isReflectionCall(fqName)       -> LanmerelCompilationError.ReflectionUsage(fqName, null, chain)
            // Runs before the `kotlinx.*` names can fall through to UnregisteredCall.
            // `kotlinx.coroutines.CoroutineScope` matches the factory function only by exact name,
            // while GlobalScope is matched by prefix so all of its members are caught.
            isUnstructuredConcurrencyCall(fqName) -> LanmerelCompilationError.GlobalScopeUsage(fqName, null, chain)
            fqName.startsWith("java.io.") || fqName.startsWith("java.nio.") ||
                fqName.startsWith("kotlin.io.") -> LanmerelCompilationError.FileIoUsage(fqName, null, chain)
            fqName.startsWith("android.") || fqName.startsWith("androidx.") -> LanmerelCompilationError.DirectAndroidApiAccess(fqName, null, chain)
            // Only external top-level functions are reported this way. External class members that
            // reach this point still end up as UnregisteredCall.
            isCrossModuleKotlinTopLevel(callee) -> LanmerelCompilationError.CrossModuleCall(fqName, externalPackageOf(callee), null, chain)
            else                           -> LanmerelCompilationError.UnregisteredCall(fqName, findSuggestions(fqName), null, chain)
        }
    }

    /**
     * True when [callee] is a Kotlin top-level function declared in another module:
     * its origin is [IrDeclarationOrigin.IR_EXTERNAL_DECLARATION_STUB] and its parent
     * is an [IrPackageFragment] (not a class).
     */
    private fun isCrossModuleKotlinTopLevel(callee: IrSimpleFunction): Boolean =
        callee.origin == IrDeclarationOrigin.IR_EXTERNAL_DECLARATION_STUB &&
        callee.parent is IrPackageFragment

    /** Returns the package FqName of [callee], or "" when its parent is not a package fragment. */
    private fun externalPackageOf(callee: IrSimpleFunction): String =
        (callee.parent as? IrPackageFragment)?.packageFqName?.asString() ?: ""

    /** Reflection calls. */
    private fun isReflectionCall(fqName: String): Boolean =
        fqName.startsWith("kotlin.reflect.") ||
        fqName.startsWith("java.lang.Class.get") ||
        fqName.startsWith("java.lang.reflect.")

    /** Unstructured coroutine entry points are rejected. */
    private fun isUnstructuredConcurrencyCall(fqName: String): Boolean =
        fqName == "kotlinx.coroutines.runBlocking" ||
        fqName == "kotlinx.coroutines.CoroutineScope" ||
        fqName.startsWith("kotlinx.coroutines.GlobalScope")

    /** Up to [SUGGESTION_LIMIT] registered FqNames whose simple name contains that of [fqName]. */
    private fun findSuggestions(fqName: String): List<String> {
        // A name with no dot is used as a whole. An empty simple name matches every key, which
        // still returns at most three suggestions.
        val simpleName = fqName.substringAfterLast('.')
        // Matching is done on the simple name and is case-insensitive. For example, `a.b.Log`
        // would suggest `x.log` and `y.logError`, taking the first three in key-iteration order.
        return registry.byFqName.keys
            .filter { it.substringAfterLast('.').contains(simpleName, ignoreCase = true) }
            .take(SUGGESTION_LIMIT)
    }

    /** `kotlin.*` operators and members of built-in types; reflection and `kotlin.io.*` never are. */
    private fun isKotlinBuiltIn(fqName: String): Boolean =
        fqName.startsWith("kotlin.") && !isReflectionCall(fqName) && !fqName.startsWith("kotlin.io.") &&
            (isBuiltInOperator(fqName) || isBuiltInPrimitiveType(fqName))

    /** Known arithmetic / comparison operators from kotlin.* std-lib. */
    private fun isBuiltInOperator(fqName: String): Boolean =
        BUILT_IN_OPERATORS.any { fqName.contains(it) }

    /** Members of primitive and std-lib types listed in [BUILT_IN_TYPE_PREFIXES]. */
    private fun isBuiltInPrimitiveType(fqName: String): Boolean =
        BUILT_IN_TYPE_PREFIXES.any { fqName.startsWith(it) }

    /**
     * Reports calls whose extension receiver is the `kotlinx.coroutines.GlobalScope` object.
     */
    private fun checkGlobalScopeReceiver(
        call:  IrCall,
        chain: List<String>,
    ): LanmerelCompilationError? {
        // Only an object reference used as an extension receiver is inspected. A GlobalScope held
        // in a variable or passed as a dispatch receiver is not caught here.
        val receiverGetObject = call.extensionReceiver as? IrGetObjectValue ?: return null
        val objectFq = receiverGetObject.symbol.owner.kotlinFqName.asString()
        // The FqName compared is that of the object itself, so
        // `kotlinx.coroutines.GlobalScope.launch` is reported as GlobalScope plus the callee name.
        if (objectFq != "kotlinx.coroutines.GlobalScope") return null
        return LanmerelCompilationError.GlobalScopeUsage(
            "$objectFq.${call.symbol.owner.name.asString()}",
            null,
            chain,
        )
    }
}
