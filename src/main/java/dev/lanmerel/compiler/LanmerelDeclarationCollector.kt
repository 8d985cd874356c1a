package dev.lanmerel.compiler

import org.jetbrains.kotlin.ir.IrElement
import org.jetbrains.kotlin.ir.declarations.IrClass
import org.jetbrains.kotlin.ir.declarations.IrFile
import org.jetbrains.kotlin.ir.declarations.IrSimpleFunction
import org.jetbrains.kotlin.ir.visitors.IrElementVisitorVoid
import org.jetbrains.kotlin.ir.visitors.acceptChildrenVoid

/**
 * Collects a module's Lanmerel declarations in one pass over its IR, in source order.
 */
class LanmerelDeclarationCollector : IrElementVisitorVoid {
    /** Every `@LanmerelComposable` and `@LanmerelEntryPoint` function; each is validated. */
    val lanmerelFunctions = mutableListOf<IrSimpleFunction>()

    /** The functions emitted as composables; entry points are among them. */
    val lanmerelComposables = mutableListOf<IrSimpleFunction>()

    /** `@LanmerelEntryPoint` functions. */
    val lanmerelEntryPoints = mutableListOf<IrSimpleFunction>()

    /** `@LanmerelViewModel` classes. */
    val lanmerelViewModels = mutableListOf<IrClass>()

    /** Every top-level function of the module's files: the module helpers and helper candidates. */
    val allTopLevelFunctions = mutableListOf<IrSimpleFunction>()

    override fun visitElement(element: IrElement) {
        element.acceptChildrenVoid(this)
    }

    /**
     * Children are not walked here, so nothing inside a function body is visited. Member functions
     * still arrive through visitClass.
     */
    override fun visitSimpleFunction(declaration: IrSimpleFunction) {
        // Only functions declared directly in a file count; a member's parent is its class.
        if (declaration.parent is IrFile) allTopLevelFunctions += declaration
        val entryPoint = declaration.isLanmerelEntryPoint()
        // A function marked both entry point and composable is still added to each list only once.
        if (entryPoint || declaration.isLanmerelComposable()) {
            lanmerelFunctions += declaration
            lanmerelComposables += declaration
        }
        if (entryPoint) lanmerelEntryPoints += declaration
        // Local functions and lambdas belong to their enclosing function and are not collected.
    }

    override fun visitClass(declaration: IrClass) {
        if (declaration.isLanmerelViewModel()) lanmerelViewModels += declaration
        // Walking into the class reaches nested view model classes and member functions.
        declaration.acceptChildrenVoid(this)
    }
}
