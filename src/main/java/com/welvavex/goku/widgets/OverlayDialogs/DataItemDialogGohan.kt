/*
 * The same data item dialog, inflated and styled with the Gohan theme.
 */
package com.welvavex.goku.widgets.OverlayDialogs

import com.welvavex.goku.R

class DataItemDialogGohan(listIndex: Int, onSelectCallback: () -> Unit = {}) : DataItemDialog(listIndex, onSelectCallback) {
    override val DialogStyle: Int = R.style.Gohan
}
