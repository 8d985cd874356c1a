package dev.lanmerel.adapters.catalog

/**
 * The Compose adapters the host app ships: composables callable from KBC, each with its adapter
 * id and parameters in adapter order, and the constructors KBC may invoke.
 */
class ComposeAdapterCatalog(
    composables: List<ComposableAdapter>,
    constructors: List<ConstructorSignature>,
) {
    /**
     * When two adapters share a FqName, the later one in the catalog wins.
     */
    private val composablesByFqName = composables.associateBy { it.fqName }
    /**
     * Every overload is kept under its type, in catalog order.
     */
    private val constructorsByType = constructors.groupBy { it.typeFqName }

    /**
     * The lookup is by exact FqName, so a simple name never matches.
     */
    fun hasComposable(fqName: String): Boolean = fqName in composablesByFqName

    /** The adapter of the composable [fqName], or null when the catalog has none. */
    fun findComposable(fqName: String): ComposableAdapter? = composablesByFqName[fqName]

    /**
     * groupBy never stores an empty list, so this is true only when at least one overload exists.
     */
    fun hasConstructor(typeFqName: String): Boolean = typeFqName in constructorsByType

    /** Every constructor overload of [typeFqName], in catalog order. */
    fun findConstructors(typeFqName: String): List<ConstructorSignature> =
        constructorsByType[typeFqName].orEmpty()

    /** The overload of [typeFqName] whose parameter types are exactly [paramTypeFqNames]. */
    fun findConstructorForSignature(typeFqName: String, paramTypeFqNames: List<String>): ConstructorSignature? =
        findConstructors(typeFqName).firstOrNull { it.paramTypeFqNames == paramTypeFqNames }

    /**
     * Every lookup on EMPTY misses: has* returns false, findComposable returns null, and
     * findConstructors returns an empty list.
     */
    companion object {
        /** The catalog used when none is configured or the configured one cannot be read. */
        val EMPTY = ComposeAdapterCatalog(emptyList(), emptyList())
    }
}

/** A composable adapter: its id, the composable's FqName and its parameters in adapter order. */
data class ComposableAdapter(val id: Short, val fqName: String, val params: List<ParamDescriptor>)

/** One constructor overload the host can invoke for [typeFqName]. */
data class ConstructorSignature(val id: Short, val typeFqName: String, val paramTypeFqNames: List<String>)

/** A composable adapter parameter; [sourceIndex] is its position in the adapter's order. */
data class ParamDescriptor(val name: String, val typeFqName: String, val sourceIndex: Int)
