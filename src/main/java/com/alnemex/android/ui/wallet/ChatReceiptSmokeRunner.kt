/*
 * Turns smoke plans plus any recorded observations into a `ChatReceiptSmokeRunState`, and keeps no
 * state between calls. `evaluate` walks each plan's steps in order and keys each step by payload
 * case, direction and index. It then looks up that key's observation and lets `evaluateStep`
 * choose a status. `buildInitialState` passes no observations, so every step starts as Ready or
 * WaitingForPeer. `evaluateFromChatState` first derives observations from chat input through
 * `ChatReceiptSmokeObservationBuilder`, and then follows the same path.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.protocol.AlneMexReadReceiptState

object ChatReceiptSmokeRunner {
    fun buildInitialState(
        plans: List<ChatReceiptDeviceSmokePlan> = ChatReceiptDeviceSmokePlanner.defaultPlans()
    ): ChatReceiptSmokeRunState {
        return evaluate(
            plans = plans,
            observations = emptyMap()
        )
    }

    fun evaluate(
        plans: List<ChatReceiptDeviceSmokePlan>,
        observations: Map<ChatReceiptSmokeStepKey, ChatReceiptSmokeStepObservation>
    ): ChatReceiptSmokeRunState {
        val stepStates = mutableListOf<ChatReceiptSmokeStepRunState>()
        for (plan in plans) {
            // The index is the position inside the plan's own step list. Two steps with the same
            // direction therefore get different keys, and observations must be keyed the same way.
            for ((index, step) in plan.steps.withIndex()) {
                val key = ChatReceiptSmokeStepKey(
                    payloadCase = plan.payloadCase,
                    direction = step.direction,
                    index = index
                )
                val observation = observations[key]
                val status = evaluateStep(
                    step = step,
                    observation = observation
                )
                stepStates.add(
                    ChatReceiptSmokeStepRunState(
                        key = key,
                        step = step,
                        observation = observation,
                        status = status
                    )
                )
            }
        }
        return ChatReceiptSmokeRunState(stepStates = stepStates)
    }

    fun evaluateFromChatState(
        plans: List<ChatReceiptDeviceSmokePlan> = ChatReceiptDeviceSmokePlanner.defaultPlans(),
        input: ChatReceiptSmokeObservationInput
    ): ChatReceiptSmokeRunState {
        return evaluate(
            plans = plans,
            observations = ChatReceiptSmokeObservationBuilder.observationsFor(
                plans = plans,
                input = input
            )
        )
    }

    private fun evaluateStep(
        step: ChatReceiptDeviceSmokeStep,
        observation: ChatReceiptSmokeStepObservation?
    ): ChatReceiptSmokeRunStatus {
        // With no observation yet, the boundary alone decides between a step the Android side can
        // run now and one that waits for the peer.
        if (observation == null) {
            return when (step.boundary) {
                ChatReceiptSmokeBoundary.AndroidOnly -> ChatReceiptSmokeRunStatus.Ready
                ChatReceiptSmokeBoundary.RequiresPeerDevice -> ChatReceiptSmokeRunStatus.WaitingForPeer
            }
        }

        // A null expectation counts as a match, so only the fields the step specifies are checked.
        val senderMatches = step.expectedSenderLabel?.let { expected ->
            senderLabelSatisfies(expected, observation.observedSenderLabel)
        } ?: true
        val receiptMatches = step.expectedReceiptState?.let { expected ->
            receiptStateSatisfies(expected, observation.observedReceiptState)
        } ?: true

        // A step also fails when its labels match but `completed` is false. Example: expected
        // "Zugestellt" (rank 2), observed "Gelesen" (rank 3) and completed gives Passed.
        return if (observation.completed && senderMatches && receiptMatches) {
            ChatReceiptSmokeRunStatus.Passed
        } else {
            ChatReceiptSmokeRunStatus.Failed
        }
    }

    /**
     * Known labels are compared by rank, so a later delivery stage satisfies an earlier
     * expectation. An unknown expected label needs an exact string match.
     */
    private fun senderLabelSatisfies(expected: String, observed: String?): Boolean {
        val expectedRank = senderLabelRank(expected)
        if (expectedRank != null) {
            val observedRank = senderLabelRank(observed)
            return observedRank != null && observedRank >= expectedRank
        }
        return expected == observed
    }

    /**
     * "Abgehört" and "Gelesen" share the top rank. Any other value, including null, has no rank.
     */
    private fun senderLabelRank(value: String?): Int? {
        return when (value) {
            "Gesendet" -> 1
            "Zugestellt" -> 2
            "Abgehört", "Gelesen" -> 3
            else -> null
        }
    }

    private fun receiptStateSatisfies(
        expected: AlneMexReadReceiptState,
        observed: AlneMexReadReceiptState?
    ): Boolean {
        // When a receipt state is expected but none was observed, the step fails.
        if (observed == null) {
            return false
        }
        return observed.rank() >= expected.rank()
    }

    /**
     * Read outranks Received, so an observed Read meets an expected Received, but not the other
     * way round.
     */
    private fun AlneMexReadReceiptState.rank(): Int = when (this) {
        AlneMexReadReceiptState.Received -> 1
        AlneMexReadReceiptState.Read -> 2
    }
}
