/*
 * Ktor request helpers for headers and URLs.
 */
package com.mineza.ext.http

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url

fun HttpRequestBuilder.setHeader(name: String, value: String) = headers.set(name, value)

fun HttpRequestBuilder.url(serverUrl: String, path: String) = url("${serverUrl.removeSuffix("/")}/$path")
