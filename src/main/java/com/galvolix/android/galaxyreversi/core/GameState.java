/*
 * Keeps which side moves first and second and whose turn it is, using the side codes from the
 * class comment. A preset picks the pair of sides and starts the turn at the first side.
 * toggleTurn then alternates between the two sides.
 */
package com.galvolix.android.galaxyreversi.core;

/**
 * Process-wide turn state. Each side is a code: 0 the computer, 1 the other device, 2 the player
 * and 3 a second player on this device.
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
    /**
     * Holds firstState or secondState once a preset or resetTurn has run.
     */
    private int currentState;
    private int level;

    private GameState() {
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Both sides are local players, codes 2 and 3, so isPlayerTurn stays true on every turn.
     */
    public void presetTwoPlayers() {
        firstState = 2;
        currentState = 2;
        secondState = 3;
    }

    public void presetYouFirst() {
        firstState = 2;
        currentState = 2;
        secondState = 0;
    }

    public void presetComputerFirst() {
        firstState = 0;
        currentState = 0;
        secondState = 2;
    }

    public void presetRemoteSecond() {
        firstState = 2;
        currentState = 2;
        secondState = 1;
    }

    public void presetRemoteFirst() {
        firstState = 1;
        currentState = 1;
        secondState = 2;
    }

    public boolean isComputerFirst() {
        return firstState == 0;
    }

    public boolean isComputerGame() {
        return firstState == 0 || secondState == 0;
    }

    public boolean isRemoteGame() {
        return firstState == 1 || secondState == 1;
    }

    /**
     * True while a player on this device (code 2 or 3) is to move.
     */
    public boolean isPlayerTurn() {
        return currentState == 2 || currentState == 3;
    }

    public void toggleTurn() {
        // Any current value other than firstState moves to firstState; under presetComputerFirst
        // the turn goes 0, 2, 0, 2.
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
