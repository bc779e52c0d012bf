/*
 * Contract for named string callbacks and their removal.
 */
package com.welvavex.goku.controller

interface Observer
{
    fun observe(name : String, codeToExecute: (String) -> Unit)
    fun unObserve(name : String)
    fun unObserveAll()
}
