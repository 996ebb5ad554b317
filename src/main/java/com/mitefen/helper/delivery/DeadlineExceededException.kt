/*
 * Unchecked exception that carries the step name and the deadline timestamp that was reached.
 */
package com.mitefen.helper.delivery

class DeadlineExceededException(
    val step: String,
    val deadlineAt: Long
) : RuntimeException("deadline exceeded at $step")
