/*
 * Stores an update-check result in shared references, marks it answered, then counts the latch
 * down. A thread returning from await sees both writes.
 */
package com.galsanor.app

import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

internal class UpdateAnswerCallback(private val info: Ref.ObjectRef<UpdateChecker.UpdateInfo?>, private val answered: Ref.BooleanRef, private val latch: CountDownLatch) : (UpdateChecker.UpdateInfo?) -> Unit {
	override fun invoke(r: UpdateChecker.UpdateInfo?) {
		info.element = r
		answered.element = true
		latch.countDown()
	}
}
