/*
 * Holds one board square as a row and a column, both fixed at construction.
 */
package com.galvolix.android.galaxyreversi.core;

public class Position {
    private int row;
    private int column;

    public Position(int row, int column) {
        this.row = row;
        this.column = column;
    }

    public int getColumn() {
        return column;
    }

    public int getRow() {
        return row;
    }
}
