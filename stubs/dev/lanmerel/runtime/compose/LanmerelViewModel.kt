// Stand-in for the product's Android runtime, which resolves the view model of a composable.
// It exists so that user code compiles; the compiler plug-in lowers each call to a KBC
// instruction, so this body never runs in a compilation.
package dev.lanmerel.runtime.compose

import androidx.lifecycle.ViewModel

/** The view model of type [T] for the calling composable, as the runtime resolves it. */
fun <T : ViewModel> lanmerelViewModel(): T =
    throw UnsupportedOperationException("lanmerelViewModel is resolved by the Lanmerel runtime")
