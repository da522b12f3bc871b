/*
 * Draws the reversi board from the shared Board and turns taps into cell coordinates for a
 * listener. Source images are decoded once in the constructor and rescaled in onSizeChanged to the
 * current cell size, which onDraw and onTouchEvent both rely on. Each draw queries the engine for
 * the pieces, for legal moves while a local player is to move, and for the last move. Taps are
 * reported only during a local player's turn and while the game is not finished.
 */
package com.galvolix.android.galaxyreversi.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.galvolix.android.galaxyreversi.R;
import com.galvolix.android.galaxyreversi.core.Board;
import com.galvolix.android.galaxyreversi.core.GameState;
import com.galvolix.android.galaxyreversi.core.Position;

public class BoardView extends View {
    private Bitmap boardImage;
    private Bitmap blackImage;
    private Bitmap whiteImage;
    private Bitmap legalImage;
    private Bitmap markerImage;

    /**
     * Scaled copies of the images above, rebuilt on every size change; they are null until the
     * first onSizeChanged.
     */
    private Bitmap boardBitmap;
    private Bitmap blackBitmap;
    private Bitmap whiteBitmap;
    private Bitmap legalBitmap;
    private Bitmap lastMoveBitmap;

    private Paint paint = new Paint();

    private int cellSize;
    /**
     * Offset of the grid from the view's top-left corner, added when drawing and subtracted when
     * mapping touches; the constructor sets it to 0.
     */
    private int margin;

    private int width;
    private int height;

    /**
     * Cell hit by the last ACTION_DOWN, compared with the cell under ACTION_UP.
     */
    private int downRow;
    private int downColumn;

    OnBoardTouchListener listener;

    public BoardView(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources res = getResources();

        boardImage = BitmapFactory.decodeResource(res, R.drawable.board);
        blackImage = BitmapFactory.decodeResource(res, R.drawable.black);
        whiteImage = BitmapFactory.decodeResource(res, R.drawable.white);
        legalImage = BitmapFactory.decodeResource(res, R.drawable.legal);
        markerImage = BitmapFactory.decodeResource(res, R.drawable.marker);

        margin = 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Layers are drawn in the order board, black, white, hints, marker, so each later layer
        // covers the earlier ones.
        canvas.drawBitmap(boardBitmap, 0, 0, paint);

        Board board = Board.getInstance();
        for (Position pos : board.getBlackPieces()) {
            canvas.drawBitmap(blackBitmap, pos.getColumn() * cellSize + margin, pos.getRow() * cellSize + margin, paint);
        }

        for (Position pos : board.getWhitePieces()) {
            canvas.drawBitmap(whiteBitmap, pos.getColumn() * cellSize + margin, pos.getRow() * cellSize + margin, paint);
        }

        // Legal move hints appear only while a player on this device is to move.
        if (GameState.getInstance().isPlayerTurn()) {
            for (Position pos : board.getLegalMoves()) {
                canvas.drawBitmap(legalBitmap, pos.getColumn() * cellSize + margin, pos.getRow() * cellSize + margin, paint);
            }
        }

        int move = board.getLastMove();
        if (move >= 0) {
            int column = move % 8;
            int row = move / 8;
            // marker is centred in the cell of the last move
            canvas.drawBitmap(lastMoveBitmap, column * cellSize + margin + cellSize * 3 / 8, row * cellSize + margin + cellSize * 3 / 8, paint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        width = w;
        height = h;

        // The grid is square and fits the shorter side: an 800 by 1200 view gives cellSize 100 and
        // an 800 pixel board, with the leftover height below it.
        cellSize = (Math.min(width, height) - margin * 2) / 8;

        boardBitmap = Bitmap.createScaledBitmap(boardImage, cellSize * 8, cellSize * 8, false);
        blackBitmap = Bitmap.createScaledBitmap(blackImage, cellSize, cellSize, false);
        whiteBitmap = Bitmap.createScaledBitmap(whiteImage, cellSize, cellSize, false);
        legalBitmap = Bitmap.createScaledBitmap(legalImage, cellSize, cellSize, false);

        // With cellSize 100 the marker is 25 pixels, and onDraw offsets it by 100 * 3 / 8 = 37,
        // leaving 37 and 38 pixels on either side.
        lastMoveBitmap = Bitmap.createScaledBitmap(markerImage, cellSize / 4, cellSize / 4, false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (GameState.getInstance().isPlayerTurn() && ! Board.getInstance().isFinished()) {
            int y = (int) event.getY() - margin;
            int x = (int) event.getX() - margin;
            // Integer division maps pixels to cells: with cellSize 100, a touch at x 350, y 120 is
            // row 1, column 3.
            int currentRow = y / cellSize;
            int currentColumn = x / cellSize;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN :
                    downRow = currentRow;
                    downColumn = currentColumn;
                    break;
                case MotionEvent.ACTION_UP :
                    // The cell is reported only when the finger lifts on the same cell it went
                    // down on inside the grid, so a drag to another cell is dropped.
                    if (currentRow == downRow && currentColumn == downColumn && currentRow < 8 && currentColumn < 8) {
                        // The listener must be set before a completed tap reaches this point.
                        listener.onCellTouched(currentRow, currentColumn);
                    }
                    break;
            }
        }
        // Returning true even for an ignored touch keeps the view receiving the rest of the
        // gesture, so ACTION_UP follows ACTION_DOWN.
        return true;
    }

    public void setOnBoardTouchListener(OnBoardTouchListener listener) {
        this.listener = listener;
    }
}
