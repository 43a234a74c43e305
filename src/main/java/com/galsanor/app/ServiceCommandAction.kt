/*
 * No-argument callback that calls MusicService.sendServiceCommand().
 */
package com.galsanor.app

internal object ServiceCommandAction : () -> Unit { override fun invoke() = MusicService.sendServiceCommand() }
