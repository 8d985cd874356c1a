#!/usr/bin/env python3
"""Writes adapter-catalog.bin for the example, in the layout AdapterCatalogCodec reads.

The real catalog is produced by the host app's build; this one lists what the example calls.
Each adapter's parameters are in adapter order (their source index is their position here).
"""
import os
import struct

FN = "kotlin.Function1"
MODIFIER = "androidx.compose.ui.Modifier"
COMPOSABLES = [
    (10, "androidx.compose.foundation.layout.Column", [
        ("modifier", MODIFIER), ("verticalArrangement", "androidx.compose.foundation.layout.Arrangement.Vertical"),
        ("horizontalAlignment", "androidx.compose.ui.Alignment.Horizontal"), ("content", FN)]),
    (11, "androidx.compose.foundation.layout.Row", [
        ("modifier", MODIFIER), ("horizontalArrangement", "androidx.compose.foundation.layout.Arrangement.Horizontal"),
        ("verticalAlignment", "androidx.compose.ui.Alignment.Vertical"), ("content", FN)]),
    (12, "androidx.compose.material3.Text", [
        ("text", "kotlin.String"), ("modifier", MODIFIER), ("color", "androidx.compose.ui.graphics.Color"),
        ("fontSize", "androidx.compose.ui.unit.TextUnit"), ("fontStyle", "androidx.compose.ui.text.font.FontStyle"),
        ("fontWeight", "androidx.compose.ui.text.font.FontWeight"), ("fontFamily", "androidx.compose.ui.text.font.FontFamily"),
        ("letterSpacing", "androidx.compose.ui.unit.TextUnit"), ("textDecoration", "androidx.compose.ui.text.style.TextDecoration"),
        ("textAlign", "androidx.compose.ui.text.style.TextAlign"), ("lineHeight", "androidx.compose.ui.unit.TextUnit"),
        ("overflow", "androidx.compose.ui.text.style.TextOverflow"), ("softWrap", "kotlin.Boolean"),
        ("maxLines", "kotlin.Int"), ("minLines", "kotlin.Int"), ("onTextLayout", FN),
        ("style", "androidx.compose.ui.text.TextStyle")]),
    (13, "androidx.compose.material3.Button", [
        ("onClick", "kotlin.Function0"), ("modifier", MODIFIER), ("enabled", "kotlin.Boolean"),
        ("shape", "androidx.compose.ui.graphics.Shape"), ("colors", "androidx.compose.material3.ButtonColors"),
        ("elevation", "androidx.compose.material3.ButtonElevation"), ("border", "androidx.compose.foundation.BorderStroke"),
        ("contentPadding", "androidx.compose.foundation.layout.PaddingValues"),
        ("interactionSource", "androidx.compose.foundation.interaction.MutableInteractionSource"), ("content", FN)]),
]
CONSTRUCTORS = [
    (30, "androidx.compose.foundation.shape.RoundedCornerShape", ["androidx.compose.ui.unit.Dp"]),
]


def string(s):
    data = s.encode("utf-8")
    return struct.pack(">H", len(data)) + data


out = bytearray(b"LMAC") + struct.pack(">H", 1) + struct.pack(">I", len(COMPOSABLES))
for adapter_id, fq_name, params in COMPOSABLES:
    out += struct.pack(">h", adapter_id) + string(fq_name) + struct.pack(">H", len(params))
    for index, (name, type_fq_name) in enumerate(params):
        out += string(name) + string(type_fq_name) + struct.pack(">H", index)
out += struct.pack(">I", len(CONSTRUCTORS))
for ctor_id, type_fq_name, param_types in CONSTRUCTORS:
    out += struct.pack(">h", ctor_id) + string(type_fq_name) + struct.pack(">H", len(param_types))
    for param_type in param_types:
        out += string(param_type)

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "adapter-catalog.bin"), "wb") as f:
    f.write(out)
