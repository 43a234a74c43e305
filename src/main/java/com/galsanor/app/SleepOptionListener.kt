/*
 * Applies a sleep-timer menu choice by index, then refreshes the activity's tools.
 */
package com.galsanor.app

class SleepOptionListener(
    private val timerActive: Boolean,
    private val options: List<String>,
    private val minutes: List<Int>,
    private val activity: AudioPlayerActivity
) : (Int) -> Unit {
                                override fun invoke(which: Int) {
                                    // While a timer is active, the last option means cancel. Every
                                    // other index selects from minutes.
                                    if (timerActive && which == options.lastIndex) {
                                        MusicService.cancelSleepTimer()
                                    } else {
                                        MusicService.setSleepTimer(minutes[which])
                                    }
                                    activity.refreshTools()
                                }
                            }
