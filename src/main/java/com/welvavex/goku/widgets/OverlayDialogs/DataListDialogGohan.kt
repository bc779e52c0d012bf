/*
 * Uses the Gohan style and opens Gohan item dialogs, which call back to refresh this list.
 */
package com.welvavex.goku.widgets.OverlayDialogs

import com.welvavex.goku.R

class DataListDialogGohan : DataListDialog() {
    override val dialogStyle = R.style.Gohan
    override fun dataItemDialog(listIndex: Int): DataItemDialog {
        return DataItemDialogGohan(listIndex, {
            refreshDisplayedValues()
        })
    }
}
