// Stand-in for the logging library's Kotlin extensions.
package com.logging.ext.kotlin

import java.util.logging.Level
import java.util.logging.Logger

fun Logger.d(message: () -> String) = log(Level.FINE, message)

fun Logger.w(throwable: Throwable, message: () -> String) = log(Level.WARNING, throwable, message)
