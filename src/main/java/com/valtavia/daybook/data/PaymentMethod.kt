/*
 * Three ways a payment is made, stored in PaymentEntity's method field.
 */
package com.valtavia.daybook.data

enum class PaymentMethod { CASH, CARD, TRANSFER }
