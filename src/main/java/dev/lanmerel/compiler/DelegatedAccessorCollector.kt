/*
 * Fills the caller's set as a side effect of visiting and returns nothing, so results pile up
 * across every body the same collector is run on.
 */
package dev.lanmerel.compiler

import org.jetbrains.kotlin.ir.IrElement
import org.jetbrains.kotlin.ir.declarations.IrLocalDelegatedProperty
import org.jetbrains.kotlin.ir.declarations.IrSimpleFunction
import org.jetbrains.kotlin.ir.visitors.IrElementVisitorVoid
import org.jetbrains.kotlin.ir.visitors.acceptChildrenVoid

/** Adds the getter and setter of every local delegated property in a body to [delegated]. */
internal class DelegatedAccessorCollector(
    private val delegated: MutableSet<IrSimpleFunction>,
) : IrElementVisitorVoid {

    override fun visitElement(element: IrElement) {
        element.acceptChildrenVoid(this)
    }

    override fun visitLocalDelegatedProperty(declaration: IrLocalDelegatedProperty) {
        delegated += declaration.getter
        // A val has no setter, so only its getter is added.
        declaration.setter?.let { delegated += it }
        // The walk goes on into the delegate expression, so delegated properties declared inside
        // it are collected too.
        declaration.acceptChildrenVoid(this)
    }
}
