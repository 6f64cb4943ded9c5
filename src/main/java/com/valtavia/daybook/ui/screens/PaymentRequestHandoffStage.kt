/*
 * Names the two stages a payment request handoff can be in.
 */
package com.valtavia.daybook.ui.screens

enum class PaymentRequestHandoffStage { PREPARED, COMPOSER_OPENED }
