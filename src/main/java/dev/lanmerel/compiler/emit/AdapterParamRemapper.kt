package dev.lanmerel.compiler.emit

import dev.lanmerel.adapters.catalog.ParamDescriptor

/**
 * Maps the consumer stub body's parameter list to the adapter artifact's `ComposableAdapter.params` order.
 *
 * The consumer stub declares its real user params plus synthetic Compose params whose names
 * start with `$`. Each non-synthetic consumer param is looked up against the catalog by name;
 * a match records the catalog param's source index, while unknown or type-mismatched params
 * are recorded in [droppedParams].
 */
public class AdapterParamRemapper private constructor(
    private val identity: Boolean,
    // Index = consumer param index. Value = catalog source index (>=0) when mapped,
    // or -1 when the consumer param has no catalog counterpart (synthetic, unknown
    // to the catalog, or type mismatch).
    private val targetByConsumerIndex: IntArray,
    public val droppedParams: List<DroppedParam>,
) {
    public val mappedCount: Int = targetByConsumerIndex.count { it >= 0 }

    public fun targetIndex(consumerIndex: Int): Int? = if (identity) {
        consumerIndex
    } else {
        targetByConsumerIndex.getOrElse(consumerIndex) { -1 }.takeIf { it >= 0 }
    }

    /**
     * Re-encodes a Compose `$default` bitfield using target indices.
     * In the identity case the bitfield is returned unchanged; otherwise each set bit of a
     * mapped consumer param is moved to its target index. Unmapped params lose their bit.
     */
    public fun remapDefaultBitfield(raw: Int): Int {
        if (identity) return raw
        var mapped = 0
        for (i in targetByConsumerIndex.indices) {
            if (i > Int.SIZE_BITS - 1) break
            val target = targetByConsumerIndex[i]
            if (target in 0 until Int.SIZE_BITS && (raw and (1 shl i)) != 0) {
                mapped = mapped or (1 shl target)
            }
        }
        return mapped
    }

    public companion object {
        public fun create(
            consumerParams: List<ConsumerParam>,
            catalogParams: List<ParamDescriptor>,
        ): AdapterParamRemapper {
            if (catalogParams.isEmpty()) {
                // No catalog params: identity mapping.
                return AdapterParamRemapper(
                    identity = true,
                    targetByConsumerIndex = IntArray(0),
                    droppedParams = emptyList(),
                )
            }
            val catalogByName = catalogParams.associateBy { it.name }
            val targets = IntArray(consumerParams.size) { -1 }
            val drops = ArrayList<DroppedParam>()
            consumerParams.forEachIndexed { consumerIndex, p ->
                if (isSynthetic(p.name)) {
                    // intentionally leave at -1
                    return@forEachIndexed
                }
                val hit = catalogByName[p.name]
                if (hit == null) {
                    drops.add(DroppedParam(p.name, DropReason.UNKNOWN_TO_CATALOG, p.typeFqName, null))
                    return@forEachIndexed
                }
                if (!typesCompatible(p.typeFqName, hit.typeFqName)) {
                    drops.add(DroppedParam(p.name, DropReason.TYPE_MISMATCH, p.typeFqName, hit.typeFqName))
                    return@forEachIndexed
                }
                targets[consumerIndex] = hit.sourceIndex
            }
            return AdapterParamRemapper(
                identity = false,
                targetByConsumerIndex = targets,
                droppedParams = drops,
            )
        }

        private fun isSynthetic(name: String): Boolean = name.startsWith('$')

        private fun typesCompatible(consumerFqName: String?, catalogFqName: String): Boolean {
            if (consumerFqName == null) return true
            if (consumerFqName == catalogFqName) return true
            // Function-type erasure: one side may keep `kotlin.Function1<...>` while the other
            // was resolved to a different spelling of the same function type. Compatible when
            // either side is a function type (matched by prefix).
            return isFunctionTypeFqName(consumerFqName) || isFunctionTypeFqName(catalogFqName)
        }

        private fun isFunctionTypeFqName(fqName: String): Boolean =
            fqName.startsWith("kotlin.Function") ||
                fqName.startsWith("kotlin.coroutines.SuspendFunction") ||
                fqName.startsWith("kotlin.reflect.KFunction") ||
                fqName.startsWith("kotlin.reflect.KSuspendFunction")
    }
}
