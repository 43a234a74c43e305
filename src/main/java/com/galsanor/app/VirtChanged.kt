/*
 * Forwards each level unchanged to MusicService.eqSetVirt.
 */
package com.galsanor.app

class VirtChanged : (Int) -> Unit {
                        override fun invoke(level: Int) { MusicService.eqSetVirt(level) }
                    }
