package com.welvavex.goku.controller

/**
 * Thrown by TcpViewClient.blockingQuery when the model does not answer a query in time.
 */
class TcpViewClient_QueryException(message: String) : Exception(message)
