/*
 * Receives the row and column of a board cell tapped in BoardView.
 */
package com.galvolix.android.galaxyreversi.view;

public interface OnBoardTouchListener {
    void onCellTouched(int row, int column);
}
