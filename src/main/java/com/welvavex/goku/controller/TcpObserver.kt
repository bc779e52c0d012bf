/*
 * Observes through TcpViewClient with itself as owner and records each name, so unObserveAll can
 * undo every registration it made, newest first.
 */
package com.welvavex.goku.controller

class TcpObserver : Observer
{
    override fun observe(name:String, codeToExecute:(String) -> Unit)
    {
        TcpViewClient.observe(this,name,codeToExecute)
        _observedNames.add(name)
    }

    override fun unObserve(name:String)
    {
        TcpViewClient.unObserve(this, name)
        _observedNames.remove(name)
    }

    override fun unObserveAll()
    {
        // Iterating a reversed copy lets unObserve remove entries from the list without disturbing
        // the loop.
        val revObservedNames = _observedNames.reversed()
        for (name in revObservedNames)
        {
            unObserve(name)
        }
    }

    // keep a list so we can clear them all later
    private var _observedNames = mutableListOf<String>()



}
