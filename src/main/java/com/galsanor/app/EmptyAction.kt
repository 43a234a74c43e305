/*
 * A no-argument function object whose invocation does nothing.
 */
package com.galsanor.app

class EmptyAction : () -> Unit {
                        override fun invoke() {}
                    }
