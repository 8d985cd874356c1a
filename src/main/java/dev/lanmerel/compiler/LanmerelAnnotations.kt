/*
 * Holds the fully qualified names that other compiler passes match against IR declarations and
 * calls, plus small extension checks built on them. The annotation names come first, then the
 * Compose runtime names. Each isLanmerel* helper checks one annotation name by passing it to the
 * hasAnnotation wrapper below.
 */
package dev.lanmerel.compiler

import org.jetbrains.kotlin.ir.declarations.IrAnnotationContainer
import org.jetbrains.kotlin.ir.util.hasAnnotation
import org.jetbrains.kotlin.name.FqName

/**
 * Well-known annotation FqNames used across the compiler plugin.
 */
object LanmerelAnnotations {
    // dev.lanmerel.annotations.*
    val LANMEREL_COMPOSABLE: FqName = FqName("dev.lanmerel.annotations.LanmerelComposable")
    val LANMEREL_VIEW_MODEL: FqName = FqName("dev.lanmerel.annotations.LanmerelViewModel")
    val LANMEREL_ENTRY_POINT: FqName = FqName("dev.lanmerel.annotations.LanmerelEntryPoint")
    val LANMEREL_CAPABILITY: FqName = FqName("dev.lanmerel.annotations.LanmerelCapability")
    /**
     * CapabilityResolver reads this annotation's first argument as an Int capability id and looks
     * that id up in the registry as a Short. A missing or non-Int argument leaves the call without
     * a stub match.
     */
    val LANMEREL_CAPABILITY_STUB: FqName = FqName("dev.lanmerel.annotations.LanmerelCapabilityStub")
    val LANMEREL_MODULE: FqName = FqName("dev.lanmerel.annotations.LanmerelModule")

    // androidx.compose.runtime.*
    val COMPOSE_COMPOSABLE: FqName = FqName("androidx.compose.runtime.Composable")
    /**
     * From here on, the names point to Compose runtime functions such as remember and
     * mutableStateOf, not annotations, so they only match callee names.
     */
    val COMPOSE_REMEMBER: FqName = FqName("androidx.compose.runtime.remember")
    val COMPOSE_MUTABLE_STATE: FqName = FqName("androidx.compose.runtime.mutableStateOf")
    val COMPOSE_LAUNCHED_EFFECT: FqName = FqName("androidx.compose.runtime.LaunchedEffect")
    val COMPOSE_SIDE_EFFECT: FqName = FqName("androidx.compose.runtime.SideEffect")
    val COMPOSE_DISPOSABLE_EFFECT: FqName = FqName("androidx.compose.runtime.DisposableEffect")
    val COMPOSE_COLLECT_AS_STATE: FqName = FqName("androidx.compose.runtime.collectAsState")
}

/**
 * Exposes an FqName-based hasAnnotation on any IR annotation container, so the helpers below don't
 * need extra imports.
 */
fun IrAnnotationContainer.hasAnnotation(fqName: FqName): Boolean =
    this.hasAnnotation(fqName)

fun IrAnnotationContainer.isLanmerelComposable(): Boolean =
    hasAnnotation(LanmerelAnnotations.LANMEREL_COMPOSABLE)

fun IrAnnotationContainer.isLanmerelViewModel(): Boolean =
    hasAnnotation(LanmerelAnnotations.LANMEREL_VIEW_MODEL)

fun IrAnnotationContainer.isLanmerelEntryPoint(): Boolean =
    hasAnnotation(LanmerelAnnotations.LANMEREL_ENTRY_POINT)
