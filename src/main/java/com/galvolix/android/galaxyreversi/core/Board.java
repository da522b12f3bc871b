/*
 * Wraps a native reversi engine behind one shared instance: every query or move is sent as a text
 * command to the native play method, and its text reply is turned into Java values. A square
 * travels as one number from 0 to 63, split into row = number / 8 and column = number % 8, so 19
 * becomes row 2, column 3. The static block loads the native library before the constructor's
 * initBoard call can run. The three position lists are cached fields refilled on each query.
 */
package com.galvolix.android.galaxyreversi.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Board {

    private static Board instance;

    static {
        System.loadLibrary("reversi");
    }

    public static synchronized Board getInstance() {
        if (instance == null) {
            instance = new Board();
        }
        return instance;
    }

    /**
     * Each getter returns its list itself, not a copy, so a list a caller holds is cleared and
     * refilled by the next call of that getter or by reset.
     */
    private List<Position> blackPieces = new ArrayList<Position>();
    private List<Position> whitePieces = new ArrayList<Position>();
    private List<Position> legalMoves = new ArrayList<Position>();

    private Board() {
        initBoard();
    }

    private native void initBoard();

    private native String play(String command);

    public List<Position> getBlackPieces() {
        try {
            Log.v("__Board__", "listblack");
            blackPieces.clear();
            // An empty reply after trimming leaves the list empty; otherwise the reply is split on
            // single spaces, so "0 63" gives (0,0) and (7,7).
            String reply = play("listblack").trim();
            if (!reply.isEmpty()) {
                String[] result = reply.split(" ");
                for (int i = 0; i < result.length; ++i) {
                    int number = Integer.valueOf(result[i]);
                    Position pos = new Position(number / 8, number % 8);
                    blackPieces.add(pos);
                }
            }
        } catch (NumberFormatException e) {
            // A token that is not a number stops parsing, so the list keeps only the squares read
            // before it.
            e.printStackTrace();
            Log.e("__Board__", "get black error !!!");
        }
        return blackPieces;
    }

    public void setDifficulty(int level) {
        String command = "setdiff " + level;
        Log.v("__Board__", command);
        play(command);
    }

    public boolean makeMove(int row, int column) {
        String command = "play " + row + " " + column;
        Log.v("__Board__", command);
        // Any reply except "fail" counts as an accepted move.
        return !"fail".equals(play(command));
    }

    public List<Position> getWhitePieces() {
        try {
            Log.v("__Board__", "listwhite");
            whitePieces.clear();
            String reply = play("listwhite").trim();
            if (!reply.isEmpty()) {
                String[] result = reply.split(" ");
                for (int i = 0; i < result.length; ++i) {
                    int number = Integer.valueOf(result[i]);
                    Position pos = new Position(number / 8, number % 8);
                    whitePieces.add(pos);
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            Log.e("__Board__", "get white error !!!");
        }
        return whitePieces;
    }

    public List<Position> getLegalMoves() {
        try {
            Log.v("__Board__", "listlegal");
            legalMoves.clear();
            String reply = play("listlegal").trim();
            if (!reply.isEmpty()) {
                String[] result = reply.split(" ");
                for (int i = 0; i < result.length; ++i) {
                    int number = Integer.valueOf(result[i]);
                    Position pos = new Position(number / 8, number % 8);
                    legalMoves.add(pos);
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            Log.e("__Board__", "get legal error !!!");
        }
        return legalMoves;
    }

    public boolean computerMove() {
        boolean moved = false;
        try {
            Log.v("__Board__", "genmove");
            // The engine picks a square, which is then played through makeMove; a reply that is
            // not a plain number makes this return false without a move.
            int number = Integer.parseInt(play("genmove"));
            moved = makeMove(number / 8, number % 8);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            Log.e("__Board__", "genmove error !!!");
        }
        return moved;
    }

    public void reset() {
        // The cached lists are emptied too, which also empties any list a caller still holds from
        // an earlier getter.
        play("reset");
        blackPieces.clear();
        whitePieces.clear();
        legalMoves.clear();
    }

    public boolean undo() {
        Log.v("__Board__", "undo");
        // Only the exact reply "success" counts, unlike makeMove, which accepts anything but
        // "fail".
        return "success".equals(play("undo"));
    }

    public boolean redo() {
        Log.v("__Board__", "redo");
        return "success".equals(play("redo"));
    }

    public boolean isFinished() {
        Log.v("__Board__", "isfinish");
        return "true".equals(play("isfinish"));
    }

    public boolean isPassed() {
        Log.v("__Board__", "ispassed");
        return "true".equals(play("ispassed"));
    }

    public void processPass() {
        Log.v("__Board__", "passedprocess");
        play("passedprocess");
    }

    public int getLastMove() {
        int move = -1;
        try {
            Log.v("__Board__", "lastmove");
            // Stays -1 when the reply is not a number, which BoardView treats as no move to mark.
            move = Integer.parseInt(play("lastmove"));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            Log.e("__Board__", "get last move error !!!");
        }
        return move;
    }
}
