package com.galvolix.android.galaxyreversi.core;

/**
 * Process-wide turn state. Each side is a code: 0 appears in end presets, 1 in alternate presets,
 * and 2 or 3 count as the second side's turn.
 */
public class GameState {
    private static GameState instance;

    public static synchronized GameState getInstance() {
        if (instance == null) {
            instance = new GameState();
        }
        return instance;
    }

    private boolean enabled = true;
    private int firstState = 2;
    private int secondState = 0;
    private int currentState;
    private int level;

    private GameState() {
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Each preset puts currentState on firstState, so the first side moves first.
     */
    public void presetStart() {
        firstState = 2;
        currentState = 2;
        secondState = 3;
    }

    public void presetNew() {
        firstState = 2;
        currentState = 2;
        secondState = 0;
    }

    public void presetEnd() {
        firstState = 0;
        currentState = 0;
        secondState = 2;
    }

    public void presetAlt() {
        firstState = 2;
        currentState = 2;
        secondState = 1;
    }

    public void presetSwap() {
        firstState = 1;
        currentState = 1;
        secondState = 2;
    }

    public boolean isFirstFinal() {
        return firstState == 0;
    }

    /**
     * The state counts as ended if either side holds code 0.
     */
    public boolean isEndState() {
        return firstState == 0 || secondState == 0;
    }

    public boolean isAltState() {
        return firstState == 1 || secondState == 1;
    }

    /**
     * Only currentState is checked, so after presetSwap this is false while the first side (code
     * 1) moves.
     */
    public boolean isSecondTurn() {
        return currentState == 2 || currentState == 3;
    }

    /**
     * Alternates between the two side codes; a currentState matching neither side becomes
     * firstState.
     */
    public void toggleTurn() {
        if (currentState == firstState) {
            currentState = secondState;
        } else {
            currentState = firstState;
        }
    }

    public void resetTurn() {
        currentState = firstState;
    }

    public boolean isCurrentFirst() {
        return currentState == firstState;
    }

    public void enable() {
        enabled = true;
    }

    public void disable() {
        enabled = false;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
