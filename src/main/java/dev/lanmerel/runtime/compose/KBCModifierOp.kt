package dev.lanmerel.runtime.compose

/** One link of a Modifier chain, as the runtime applies it; lengths are in whole dp. */
sealed class KBCModifierOp {
    data class FillMaxWidth(val fraction: Float) : KBCModifierOp()
    data class FillMaxHeight(val fraction: Float) : KBCModifierOp()
    data class FillMaxSize(val fraction: Float) : KBCModifierOp()
    /** A side not given stays unset, not zero: `width(8.dp)` leaves the height to the layout. */
    data class Size(val width: Int? = null, val height: Int? = null) : KBCModifierOp()
    /**
     * Kept apart from Padding: it encodes in 5 bytes (tag plus one i32) against 17 for four sides.
     */
    data class PaddingAll(val all: Int) : KBCModifierOp()
    data class Padding(val start: Int, val top: Int, val end: Int, val bottom: Int) : KBCModifierOp()
    /** Padding taken at run time from the PaddingValues held in [register]. */
    data class PaddingValuesRef(val register: Int) : KBCModifierOp()
    data class Background(val colorHex: String) : KBCModifierOp()
    data class TestTag(val tag: String) : KBCModifierOp()
    data class Alpha(val alpha: Float) : KBCModifierOp()
    data class ZIndex(val zIndex: Float) : KBCModifierOp()
    data class Weight(val weight: Float) : KBCModifierOp()
    data class Clip(val shape: KBCShape) : KBCModifierOp()
    data class Shadow(val elevation: Int, val shape: KBCShape) : KBCModifierOp()
    data class Blur(val radiusX: Int, val radiusY: Int) : KBCModifierOp()
    data class Border(val width: Int, val colorHex: String, val shape: KBCShape) : KBCModifierOp()
    data class Offset(val x: Int, val y: Int) : KBCModifierOp()
    /** Runs the bundle's function [functionIndex] on click. */
    data class Clickable(val functionIndex: Int) : KBCModifierOp()
    /**
     * Field-less ops are objects, so every use of one is equal and encodes to one byte.
     */
    data object WrapContentWidth : KBCModifierOp()
    data object WrapContentHeight : KBCModifierOp()
    data object WrapContentSize : KBCModifierOp()
    data object ClipToBounds : KBCModifierOp()
    data object VerticalScroll : KBCModifierOp()
    data object HorizontalScroll : KBCModifierOp()
}

/** A shape a modifier clips, shadows or borders with; radii in whole dp. */
sealed class KBCShape {
    /**
     * Shapes with no size are objects, and the codec writes each as a single tag byte.
     */
    data object Circle : KBCShape()
    data object None : KBCShape()
    data object Cut : KBCShape()
    data class RoundedCorner(val radius: Int) : KBCShape()
    data class RoundedCornerPercent(val percent: Int) : KBCShape()
    /**
     * Radii run clockwise from the top-start corner, the order the codec writes them.
     */
    data class RoundedCornerEach(val topStart: Int, val topEnd: Int, val bottomEnd: Int, val bottomStart: Int) : KBCShape()
}

/** A whole Modifier chain, its ops in source order. */
data class KBCModifierDescriptor(val ops: List<KBCModifierOp>)
