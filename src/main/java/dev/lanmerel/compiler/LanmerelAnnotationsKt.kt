@file:JvmName("LanmerelAnnotationsKt")

package dev.lanmerel.compiler

import org.jetbrains.kotlin.ir.declarations.IrAnnotationContainer
import org.jetbrains.kotlin.ir.util.hasAnnotation
import org.jetbrains.kotlin.name.FqName

/**
 * The receiver's member-style call resolves to the imported IR utility, not to this function, so
 * this does not recurse.
 */
fun IrAnnotationContainer.hasAnnotation(fqName: FqName): Boolean =
    this.hasAnnotation(fqName)

/**
 * Each helper checks for one marker annotation by its exact FqName.
 */
fun IrAnnotationContainer.isLanmerelComposable(): Boolean =
    hasAnnotation(LanmerelAnnotations.LANMEREL_COMPOSABLE)

fun IrAnnotationContainer.isLanmerelViewModel(): Boolean =
    hasAnnotation(LanmerelAnnotations.LANMEREL_VIEW_MODEL)

fun IrAnnotationContainer.isLanmerelEntryPoint(): Boolean =
    hasAnnotation(LanmerelAnnotations.LANMEREL_ENTRY_POINT)
