package com.welvavex.goku.dataLists

/**
 * Functions for working with LM520 datalists
 */
object DataLists {
    const val ListContentsDelimiter = ','
    const val MaxIndex = 9
    const val ProductListIndex = 1
    /**
     * For listIndex 3 this gives "DataList3"; the index is not checked against MaxIndex.
     */
    fun listName(listIndex:Int) = "DataList" + listIndex
}
