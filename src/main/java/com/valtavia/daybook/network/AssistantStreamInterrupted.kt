/*
 * Wraps an ApiException so a stream failure can travel as an unchecked exception.
 */
package com.valtavia.daybook.network

class AssistantStreamInterrupted(val failure: ApiException) : RuntimeException("assistant stream interrupted")
