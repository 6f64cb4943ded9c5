package com.valtavia.daybook.ui.screens

/**
 * Whether the identity screen is logging in or signing up.
 */
private enum class IdentityMode { LOGIN, SIGNUP }
