/*
 * Defines the compiler diagnostics for the boundary checks as a closed set of data-class variants.
 * Each variant carries the offending name, a nullable source location and a call chain, and builds
 * its text on demand in the `formattedMessage` getter. Every message follows the same layout: a
 * header line, a blank line, the call-chain block from `renderCallChain`, an explanation, a fix
 * section and a closing Docs line. `MisusedAnnotation` is the exception and stops after its
 * element description. Because the class is sealed, a `when` over these variants can be exhaustive
 * without an `else` branch.
 */
package dev.lanmerel.compiler.diagnostics

import org.jetbrains.kotlin.cli.common.messages.CompilerMessageSourceLocation

/**
 * Structured compiler diagnostics for the Lanmerel boundary checks.
 *
 * Each variant carries:
 *   1. Source location (`CompilerMessageSourceLocation?`)
 *   2. The call chain through which the offending call was reached
 *   3. Formatted message starting with the `LanmerelBC:` prefix.
 */
sealed class LanmerelCompilationError {

    /**
     * No variant's `formattedMessage` reads this value, so the rendered text never contains the
     * position. Whoever reports the error must pass the location alongside the message.
     */
    abstract val location: CompilerMessageSourceLocation?

    /** Stack of function FQNs the analyzer descended through to reach the call. */
    open val callChain: List<String> = emptyList()

    /**
     * This is a computed getter in every variant, so the text is rebuilt on each access and is not
     * cached. Every message begins with the "LanmerelBC:" prefix, and only the final Docs line or the
     * element description has no trailing newline.
     */
    abstract val formattedMessage: String

    /**
     * Joins the chain in list order with arrows and ends with two newlines, so a blank line
     * separates it from the explanation. For example, ["a.f", "b.g"] gives "  Reached via: a.f →
     * b.g" followed by a blank line. It is protected, so only the variants call it.
     */
    protected fun renderCallChain(): String = buildString {
        // An empty chain leaves the builder empty and the whole block vanishes, so the header's
        // blank line leads straight into the explanation.
        if (callChain.isEmpty()) return@buildString
        append("  Reached via: ").append(callChain.joinToString(" → ")).append("\n\n")
    }

    /** A direct Android API call inside a KBC compilation scope. */
    data class DirectAndroidApiAccess(
        val calledFqName: String,
        override val location: CompilerMessageSourceLocation?,
        override val callChain: List<String> = emptyList(),
    ) : LanmerelCompilationError() {
        /**
         * The fully qualified name appears twice: once in the header and once inside the sample
         * registration body.
         */
        override val formattedMessage: String
            get() = buildString {
                appendLine("LanmerelBC: Direct access to '$calledFqName' is not allowed in KBC programs.")
                appendLine()
                // `append`, not `appendLine`, is used here because `renderCallChain` already ends
                // with its own blank line. Adding a newline would leave two blank lines whenever a
                // chain is present.
                append(renderCallChain())
                appendLine("  Android APIs are not available in the KBC execution sandbox. KBC bundles")
                appendLine("  run inside LanmerelRuntime which provides a controlled capability interface.")
                appendLine()
                appendLine("  Fix: Register a capability in your LanmerelCapabilityProvider:")
                // `AppCapabilityIds.MY_CAPABILITY` is fixed sample text and is not derived from
                // `calledFqName`.
                appendLine("    registry.register(AppCapabilityIds.MY_CAPABILITY) { _ ->")
                appendLine("        /* call $calledFqName here */")
                appendLine("    }")
                appendLine("  Then call it from KBC:")
                appendLine("    invokeCapability(AppCapabilityIds.MY_CAPABILITY)")
                appendLine()
                // The closing line is appended without a newline, matching every other variant
                // except `MisusedAnnotation`.
                append("  Docs: https://docs.example/docs/capabilities/android-apis")
            }
    }

    /** Reflection / class-loading usage inside a KBC compilation scope. */
    data class ReflectionUsage(
        val calledFqName: String,
        override val location: CompilerMessageSourceLocation?,
        override val callChain: List<String> = emptyList(),
    ) : LanmerelCompilationError() {
        /**
         * Same layout as the Android variant. The fix section shows a capability that casts
         * `args[0]` instead of inspecting types at runtime.
         */
        override val formattedMessage: String
            get() = buildString {
                appendLine("LanmerelBC: Reflection ('$calledFqName') is not allowed in KBC programs.")
                appendLine()
                append(renderCallChain())
                appendLine("  KBC bundles execute in a sandboxed environment without class metadata.")
                appendLine("  Reflection cannot be used because the KBC runtime does not load class")
                appendLine("  definitions — it interprets instructions and resolves types through")
                appendLine("  the capability and adapter registries.")
                appendLine()
                appendLine("  Fix: Replace reflection with direct capability or adapter calls, or")
                appendLine("  use sealed classes and when expressions for type dispatch:")
                appendLine("    registry.register(AppCapabilityIds.GET_NAME) { args ->")
                appendLine("        (args[0] as MyEntity).name")
                appendLine("    }")
                appendLine()
                append("  Docs: https://docs.example/docs/security/sandbox-constraints")
            }
    }

    /** File I/O usage inside a KBC compilation scope. */
    data class FileIoUsage(
        val calledFqName: String,
        override val location: CompilerMessageSourceLocation?,
        override val callChain: List<String> = emptyList(),
    ) : LanmerelCompilationError() {
        /**
         * The explanation lists storage capability names as literal text; nothing here checks that
         * they exist.
         */
        override val formattedMessage: String
            get() = buildString {
                appendLine("LanmerelBC: File I/O ('$calledFqName') is not allowed in KBC programs.")
                appendLine()
                append(renderCallChain())
                appendLine("  The KBC sandbox does not expose the filesystem. Use LanmerelStorage capabilities")
                appendLine("  for persistence:")
                appendLine("    CAP_KV_GET / CAP_KV_SET   — key-value storage (DataStore)")
                appendLine("    CAP_DB_*                  — database operations (Room)")
                appendLine()
                appendLine("  Fix: Register a storage capability in your LanmerelCapabilityProvider")
                appendLine("  and call it from KBC instead of touching java.io directly.")
                appendLine()
                append("  Docs: https://docs.example/docs/capabilities/storage")
            }
    }

    /** Unstructured coroutine usage inside a KBC compilation scope. */
    data class GlobalScopeUsage(
        val calledFqName: String,
        override val location: CompilerMessageSourceLocation?,
        override val callChain: List<String> = emptyList(),
    ) : LanmerelCompilationError() {
        /**
         * Unlike the other variants, the header names no category, only the quoted call. The type
         * of misuse is therefore implied by the variant and the explanation that follows.
         */
        override val formattedMessage: String
            get() = buildString {
                appendLine("LanmerelBC: '$calledFqName' is not allowed in KBC programs.")
                appendLine()
                append(renderCallChain())
                appendLine("  KBC programs must use structured concurrency scoped to the ViewModel lifecycle.")
                appendLine("  Unstructured coroutines cannot be cancelled when the screen is destroyed and")
                appendLine("  will leak across navigation events.")
                appendLine()
                appendLine("  Fix: Use viewModelScope or a capability for background work:")
                appendLine("    // In @LanmerelViewModel:")
                appendLine("    viewModelScope.launch { fetchProducts() }")
                appendLine()
                appendLine("    // For one-shot background work:")
                appendLine("    withContext(Dispatchers.IO) { blockingOperation() }")
                appendLine()
                append("  Docs: https://docs.example/docs/coroutines/structured-concurrency")
            }
    }

    /**
     * A call that is not registered as a capability, optionally with
     * suggestions of registered capabilities.
     */
    data class UnregisteredCall(
        val calledFqName: String,
        val suggestions: List<String> = emptyList(),
        override val location: CompilerMessageSourceLocation?,
        override val callChain: List<String> = emptyList(),
    ) : LanmerelCompilationError() {
        /**
         * `suggestions` comes before `location`, which has no default. A positional caller must
         * therefore pass a suggestions list, or use named arguments, to reach `location`.
         */
        override val formattedMessage: String
            get() = buildString {
                appendLine("LanmerelBC: '$calledFqName' is not a registered capability.")
                appendLine()
                append(renderCallChain())
                // The suggestions block is printed only when the list is non-empty. Entries appear
                // one per bullet in the order given, with duplicates kept, and a blank line
                // follows before "Options:".
                if (suggestions.isNotEmpty()) {
                    appendLine("  Did you mean one of these registered capabilities?")
                    for (s in suggestions) appendLine("    - $s")
                    appendLine()
                }
                appendLine("  Options:")
                appendLine("  1. Register this API as a capability in your host app's CapabilityRegistry")
                appendLine("  2. Move this call into a pre-compiled capability (host app code)")
                appendLine("  3. Check that lanmerel-capabilities.json is up to date")
                appendLine()
                append("  Docs: https://docs.example/docs/capabilities#custom")
            }
    }

    /**
     * A capability the bundle depends on that is not included in the host
     * app's capability registry schema.
     */
    data class UnregisteredCapability(
        val capabilityName: String,
        val capabilityId: Short,
        override val location: CompilerMessageSourceLocation?,
        override val callChain: List<String> = emptyList(),
    ) : LanmerelCompilationError() {
        /**
         * Shows both the capability's name and its numeric id formatted as four uppercase hex
         * digits.
         */
        override val formattedMessage: String
            get() = buildString {
                // `Short` is signed, so `toInt()` sign-extends negatives; masking with 0xFFFF
                // keeps the unsigned 16-bit value. For example, id 10 gives "a", then "A", then
                // "000A"; id -1 becomes 65535, giving "FFFF"; id 0x4001 gives "4001". Padding
                // never truncates, because a masked value has at most four hex digits.
                val idHex = (capabilityId.toInt() and HEX_MASK).toString(HEX_RADIX).uppercase().padStart(HEX_WIDTH, '0')
                appendLine("LanmerelBC: Capability '$capabilityName' (id=0x$idHex) is not registered.")
                appendLine()
                append(renderCallChain())
                appendLine("  The bundle declares a dependency on this capability, but the host app's")
                appendLine("  capability registry schema does not include it. The bundle will fail at")
                appendLine("  runtime when loaded on a host app that hasn't registered this capability.")
                appendLine()
                appendLine("  Fix: Register it in your LanmerelCapabilityProvider.buildRegistry():")
                // `capabilityName` is pasted directly into the sample as a constant identifier, so
                // it appears here exactly as passed in.
                appendLine("    registry.register(AppCapabilityIds.$capabilityName) { args ->")
                appendLine("        // your implementation")
                appendLine("    }")
                appendLine()
                appendLine("  If this capability is intentionally app-specific, ensure:")
                // The range is printed as text only. Nothing in this class compares `capabilityId`
                // against it.
                appendLine("    1. The ID is in the app-specific range (0x4000–0x7FFF)")
                appendLine("    2. It is registered before any LanmerelScreen attempts to load this bundle")
                appendLine()
                append("  Docs: https://docs.example/docs/capabilities/registration")
            }

        /**
         * These constants are used only by the id formatting above and are private to this
         * variant.
         */
        private companion object {
            private const val HEX_MASK = 0xFFFF
            private const val HEX_RADIX = 16
            private const val HEX_WIDTH = 4
        }
    }

    /**
     * A call from a KBC compilation scope into code defined in another
     * Gradle module.
     */
    data class CrossModuleCall(
        val calledFqName: String,
        val externalPackage: String,
        override val location: CompilerMessageSourceLocation?,
        override val callChain: List<String> = emptyList(),
    ) : LanmerelCompilationError() {
        /**
         * The header names the called function and, when known, its package. The fix section
         * builds sample code from the function's simple name.
         */
        override val formattedMessage: String
            get() = buildString {
                // Takes the text after the last dot, or the whole string if there is none. For
                // example, "com.shop.data.loadUser" gives "loadUser".
                val simpleName = calledFqName.substringAfterLast('.')
                // An empty package drops the hint entirely, so the header never shows empty
                // quotes.
                val packageHint = if (externalPackage.isNotEmpty()) " (package '$externalPackage')" else ""
                // The two literals are joined with `+`. The space after `$packageHint` is the only
                // separator before "and cannot be called", so it must stay if the text is edited.
                appendLine(
                    "LanmerelBC: '$calledFqName' is defined in another Gradle module$packageHint " +
                        "and cannot be called from a KBC bundle."
                )
                appendLine()
                append(renderCallChain())
                // Each `appendLine` adds its own newline, so these literals are pre-wrapped lines.
                // The word "Cross-module" is split across two of them on purpose, and rewording
                // one line may need the neighbouring lines rewrapped too.
                appendLine(
                    "  Each .ktx bundle is rooted in exactly one Gradle module: the LanmerelVM"
                )
                appendLine(
                    "  compiler walks the closure of @LanmerelComposable / @LanmerelEntryPoint /"
                )
                appendLine(
                    "  @LanmerelViewModel declarations through SAME-MODULE helpers only. Cross-"
                )
                appendLine(
                    "  module Kotlin calls have no link target inside the bundle — KBC resolves"
                )
                appendLine(
                    "  through the function table, the capability registry, and the adapter"
                )
                appendLine(
                    "  catalog, none of which carry another module's compiled code."
                )
                appendLine()
                appendLine("  Fix — choose one:")
                appendLine(
                    "  1. Inline '$simpleName' into the same Gradle module as the calling KBC"
                )
                appendLine(
                    "     declaration. Same-module top-level helpers compose into the closure"
                )
                appendLine("     automatically (ADR-0003 §3.4).")
                appendLine()
                appendLine("  2. Expose the operation as a capability in your host app:")
                appendLine("       // host module:")
                // The constant name is the simple name uppercased with no underscores inserted:
                // "loadUser" becomes "LOADUSER". Kotlin's `uppercase()` is locale-independent, so
                // the output does not vary with the build machine's locale.
                appendLine(
                    "       registry.register(AppCapabilityIds.${simpleName.uppercase()}) { args ->"
                )
                appendLine("           $simpleName(/* unwrap args */)")
                appendLine("       }")
                appendLine("       // KBC module:")
                appendLine(
                    "       @LanmerelCapabilityStub(id = AppCapabilityIds.${simpleName.uppercase()},"
                )
                // The escaped quotes print literal double quotes, so the sample shows `name =
                // "LOADUSER"` as a string argument.
                appendLine("                            name = \"${simpleName.uppercase()}\")")
                appendLine(
                    "       fun $simpleName(/* same signature */): /* return */ = error(\"stub\")"
                )
                appendLine()
                append("  Docs: https://docs.example/docs/architecture/module-boundaries")
            }
    }

    /** Construction of a type that has no registered constructor adapter. */
    data class NonKbcConstructor(
        val typeFqName: String,
        override val location: CompilerMessageSourceLocation?,
        override val callChain: List<String> = emptyList(),
    ) : LanmerelCompilationError() {
        /**
         * Reports a construction, so it takes a type name rather than a function name. The simple
         * name is used to build sample adapter code.
         */
        override val formattedMessage: String
            get() = buildString {
                // Uses the same last-dot split as the cross-module variant. For example,
                // "com.x.ui.Badge" gives "Badge".
                val simpleName = typeFqName.substringAfterLast('.')
                appendLine("LanmerelBC: Cannot construct '$typeFqName' inside a KBC bundle.")
                appendLine()
                append(renderCallChain())
                appendLine(
                    "  KBC bundles can only construct types that have a registered constructor adapter."
                )
                appendLine(
                    "  '$typeFqName' is not in the standard constructor adapter set and has not been"
                )
                appendLine("  registered as a custom constructor adapter.")
                appendLine()
                // The list of standard types is fixed text and is not read from any registry, so
                // it can drift from the actual adapter set.
                appendLine("  Standard constructable types include: TextStyle, KeyboardOptions,")
                appendLine(
                    "  KeyboardActions, RoundedCornerShape, Shadow, Offset, TextFieldValue,"
                )
                appendLine("  and all types in KBCConstructorIds.")
                appendLine()
                appendLine(
                    "  Fix: Either use a type that has a constructor adapter, or register a custom one:"
                )
                // The adapter value is named "My" + simple name + "Adapter". For example, "Badge"
                // gives `MyBadgeAdapter`, and the same name is reused in the `register` call
                // below.
                appendLine("    val My${simpleName}Adapter = KBCConstructorAdapter(")
                appendLine("        id = AppConstructorIds.MY_TYPE,")
                appendLine("        fqName = \"$typeFqName\",")
                appendLine("    ) { params -> $simpleName(/* resolve params */) }")
                appendLine("    constructorRegistry.register(My${simpleName}Adapter)")
                appendLine()
                append("  Docs: https://docs.example/docs/adapters/custom-constructor-adapters")
            }
    }

    /** A `@Composable` call that is not in the KBC composable-adapter registry. */
    data class UnregisteredComposable(
        val fnFqName: String,
        override val location: CompilerMessageSourceLocation?,
        override val callChain: List<String> = emptyList(),
    ) : LanmerelCompilationError() {
        /**
         * Follows the same pattern as the constructor variant. It gives two separate remedies: one
         * for standard Material3 components and one for custom host composables.
         */
        override val formattedMessage: String
            get() = buildString {
                val simpleName = fnFqName.substringAfterLast('.')
                appendLine("LanmerelBC: Cannot call '@Composable $fnFqName' from a KBC bundle.")
                appendLine()
                append(renderCallChain())
                appendLine(
                    "  KBC bundles call Compose functions through the adapter registry. '$fnFqName'"
                )
                appendLine("  is not in the standard Material3 adapter set and has not been registered as a")
                appendLine("  custom composable adapter.")
                appendLine()
                appendLine("  If this is a Material3 component that should be in the standard set:")
                appendLine("    Check that lanmerel-adapters-material3 is up to date:")
                appendLine("    ./gradlew :app:kspRelease")
                appendLine()
                appendLine("  If this is a custom composable in your host app:")
                appendLine("    Register a KBCComposableAdapter with a stable app-specific ID:")
                // Here the adapter name has no "My" prefix, unlike the constructor variant. For
                // example, "ProfileCard" gives `ProfileCardAdapter` and the id
                // `AppAdapterIds.PROFILECARD`.
                appendLine("    val ${simpleName}Adapter = KBCComposableAdapter(")
                appendLine("        id = AppAdapterIds.${simpleName.uppercase()},")
                appendLine("        fqName = \"$fnFqName\",")
                // `N` is printed literally; the message does not compute the function's parameter
                // count.
                appendLine("        paramCount = N,")
                appendLine("    ) { params -> $simpleName(/* resolve params */) }")
                appendLine("    adapterRegistry.register(${simpleName}Adapter)")
                appendLine()
                append("  Docs: https://docs.example/docs/adapters/custom-composable-adapters")
            }
    }

    /** A Lanmerel annotation applied to a declaration it cannot be used on. */
    data class MisusedAnnotation(
        val annotationName: String,
        val elementDescription: String,
        override val location: CompilerMessageSourceLocation?,
        override val callChain: List<String> = emptyList(),
    ) : LanmerelCompilationError() {
        /**
         * This is the shortest variant: it has no explanation, fix or Docs line. The text ends
         * with the element description and no trailing newline.
         */
        override val formattedMessage: String
            get() = buildString {
                // The "@" is added here, so `annotationName` should be passed without it. A name
                // that already starts with "@" would print the sign twice.
                appendLine("LanmerelBC: @$annotationName is misused.")
                appendLine()
                append(renderCallChain())
                // The description is appended exactly as given, so any newlines inside it pass
                // straight into the message.
                append("  Applied to: ").append(elementDescription)
            }
    }
}
