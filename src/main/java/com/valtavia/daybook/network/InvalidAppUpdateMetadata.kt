package com.valtavia.daybook.network

import java.io.IOException

/** Indicates app update metadata that is unsuitable for app updates. */
internal class InvalidAppUpdateMetadata(
    message: String,
    cause: Throwable? = null,
) : IOException(message, cause)
