/*
 * Single-method callback that receives one result of type T; lambdas can implement it.
 */
package com.jalvaren.help911.alerts

fun interface ResultListener<T> {
    fun onResult(r: T)
}
