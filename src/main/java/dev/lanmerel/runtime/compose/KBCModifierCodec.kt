/*
 * Serializes a KBCModifierDescriptor into an in-memory buffer through a DataOutputStream. encode
 * writes the op count, writeOp maps each op to its tag and fields, and writeShape and writeString
 * write the nested values. No state is kept between calls, so each encode starts from a fresh
 * buffer.
 */
package dev.lanmerel.runtime.compose

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

/**
 * Encodes a modifier chain for the bundle's modifier table. Big-endian: a `u16` op count, then
 * each op as a tag byte and its fields in declaration order (`Int` as i32, `Float` as f32, a
 * string as `u16` length + UTF-8, a shape as a tag byte and its radii). An unset [KBCModifierOp.Size]
 * side is written as -1. Equal chains give equal bytes, which lets the table share entries.
 */
object KBCModifierCodec {

    fun encode(descriptor: KBCModifierDescriptor): ByteArray {
        val bytes = ByteArrayOutputStream()
        val out = DataOutputStream(bytes)
        // writeShort keeps only the low 16 bits of the size, so the count reads back correctly
        // only for chains of fewer than 65536 ops.
        out.writeShort(descriptor.ops.size)
        // Ops are written in list order, so the same ops in another order give different bytes and
        // therefore separate table entries.
        for (op in descriptor.ops) writeOp(out, op)
        return bytes.toByteArray()
    }

    private fun writeOp(out: DataOutputStream, op: KBCModifierOp) {
        // The when covers every subclass of the sealed class, so a new op without a branch does
        // not compile. The tags 1 to 24 identify each op type and must stay distinct.
        when (op) {
            is KBCModifierOp.FillMaxWidth -> { out.writeByte(1); out.writeFloat(op.fraction) }
            is KBCModifierOp.FillMaxHeight -> { out.writeByte(2); out.writeFloat(op.fraction) }
            is KBCModifierOp.FillMaxSize -> { out.writeByte(3); out.writeFloat(op.fraction) }
            is KBCModifierOp.Size -> { out.writeByte(4); out.writeInt(op.width ?: -1); out.writeInt(op.height ?: -1) }
            is KBCModifierOp.PaddingAll -> { out.writeByte(5); out.writeInt(op.all) }
            is KBCModifierOp.Padding -> {
                // Padding sides go out as start, top, end, bottom, which matches the constructor
                // order.
                out.writeByte(6); out.writeInt(op.start); out.writeInt(op.top); out.writeInt(op.end); out.writeInt(op.bottom)
            }
            is KBCModifierOp.PaddingValuesRef -> { out.writeByte(7); out.writeInt(op.register) }
            is KBCModifierOp.Background -> { out.writeByte(8); writeString(out, op.colorHex) }
            is KBCModifierOp.TestTag -> { out.writeByte(9); writeString(out, op.tag) }
            is KBCModifierOp.Alpha -> { out.writeByte(10); out.writeFloat(op.alpha) }
            is KBCModifierOp.ZIndex -> { out.writeByte(11); out.writeFloat(op.zIndex) }
            is KBCModifierOp.Weight -> { out.writeByte(12); out.writeFloat(op.weight) }
            is KBCModifierOp.Clip -> { out.writeByte(13); writeShape(out, op.shape) }
            is KBCModifierOp.Shadow -> { out.writeByte(14); out.writeInt(op.elevation); writeShape(out, op.shape) }
            is KBCModifierOp.Blur -> { out.writeByte(15); out.writeInt(op.radiusX); out.writeInt(op.radiusY) }
            is KBCModifierOp.Border -> {
                // Border(2, "#FF0000", Circle) encodes to 15 bytes: 1 tag byte, a 4-byte width, a
                // 2-byte length plus 7 string bytes, and 1 shape tag byte.
                out.writeByte(16); out.writeInt(op.width); writeString(out, op.colorHex); writeShape(out, op.shape)
            }
            is KBCModifierOp.Offset -> { out.writeByte(17); out.writeInt(op.x); out.writeInt(op.y) }
            is KBCModifierOp.Clickable -> { out.writeByte(18); out.writeInt(op.functionIndex) }
            // Parameterless ops are data objects matched by equality, and each takes a single tag
            // byte with no payload.
            KBCModifierOp.WrapContentWidth -> out.writeByte(19)
            KBCModifierOp.WrapContentHeight -> out.writeByte(20)
            KBCModifierOp.WrapContentSize -> out.writeByte(21)
            KBCModifierOp.ClipToBounds -> out.writeByte(22)
            KBCModifierOp.VerticalScroll -> out.writeByte(23)
            KBCModifierOp.HorizontalScroll -> out.writeByte(24)
        }
    }

    /**
     * Shape tags 0 to 5 are numbered separately from op tags. The tag tells a reader how many i32
     * radii follow: none, one, or four.
     */
    private fun writeShape(out: DataOutputStream, shape: KBCShape) {
        when (shape) {
            KBCShape.None -> out.writeByte(0)
            KBCShape.Circle -> out.writeByte(1)
            KBCShape.Cut -> out.writeByte(2)
            is KBCShape.RoundedCorner -> { out.writeByte(3); out.writeInt(shape.radius) }
            is KBCShape.RoundedCornerPercent -> { out.writeByte(4); out.writeInt(shape.percent) }
            is KBCShape.RoundedCornerEach -> {
                out.writeByte(5)
                // Corners are written clockwise from top-start, a different order from the
                // constructor's parameters after the first two.
                out.writeInt(shape.topStart); out.writeInt(shape.topEnd)
                out.writeInt(shape.bottomEnd); out.writeInt(shape.bottomStart)
            }
        }
    }

    private fun writeString(out: DataOutputStream, value: String) {
        // The length prefix counts UTF-8 bytes, not chars. For example, "é" is one char but two
        // bytes, so its prefix is 2.
        val bytes = value.toByteArray(Charsets.UTF_8)
        out.writeShort(bytes.size)
        out.write(bytes)
    }
}
