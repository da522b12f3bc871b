/*
 * Runs a reversi game on one screen, taking moves from board taps, the computer's delayed replies,
 * menu commands and lines received over Bluetooth. Each move goes into the Board from
 * Board.getInstance(), and GameState tracks whose turn it is, the game mode and an enabled flag
 * that blocks taps while a computer reply is pending. Every path that changes the position ends in
 * afterMove. afterMove reports the score or a pass, retitles the screen, redraws, and schedules
 * the computer when it is to move, so turn, title and view stay in step with the board.
 */
package com.galvolix.android.galaxyreversi;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.galvolix.android.galaxyreversi.bluetooth.BluetoothService;
import com.galvolix.android.galaxyreversi.bluetooth.DeviceListActivity;
import com.galvolix.android.galaxyreversi.core.Board;
import com.galvolix.android.galaxyreversi.core.GameState;
import com.galvolix.android.galaxyreversi.view.BoardView;
import com.galvolix.android.galaxyreversi.view.OnBoardTouchListener;

/** The launcher: against the computer, a second player or another device. */
public class MainActivity extends Activity implements OnBoardTouchListener, Handler.Callback {
    /**
     * Request code that onActivityResult matches to recognise the device picker's answer.
     */
    private static final int REQUEST_CONNECT = 1;
    // The player's own move shows before the computer answers.
    private static final long COMPUTER_DELAY = 500;

    /**
     * Built on the main thread at field initialisation, so the posted computer reply runs there;
     * newGame, step and onDestroy remove it to cancel a reply still waiting.
     */
    private final Handler handler = new Handler();
    private final Board board = Board.getInstance();
    private final GameState state = GameState.getInstance();
    private BoardView boardView;
    /**
     * Stays null on a device without a Bluetooth adapter, which is why onDestroy checks it.
     */
    private BluetoothService service;

    /**
     * The turn flips only when computerMove reports a move was made. Taps are re-enabled here
     * because afterMove disabled them when it posted this. If the player must then pass, afterMove
     * flips the turn back and posts this again, so the computer moves twice in a row.
     */
    private final Runnable computer = new Runnable() {
        @Override
        public void run() {
            if (board.computerMove()) {
                state.toggleTurn();
            }
            state.enable();
            afterMove();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        boardView = findViewById(R.id.board);
        boardView.setOnBoardTouchListener(this);
        if (BluetoothAdapter.getDefaultAdapter() != null) {
            // Handler(this) routes the service's messages to handleMessage on the main thread, and
            // listening at once lets another device connect without any menu action here.
            service = new BluetoothService(BluetoothAdapter.getDefaultAdapter(), new Handler(this));
            service.listen();
        }
        // On recreation the game is not reset; afterMove refreshes the title and view from the
        // current Board and GameState and reposts a computer reply that onDestroy cancelled.
        if (savedInstanceState == null) {
            state.presetYouFirst();
            newGame();
        } else {
            afterMove();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(computer);
        if (service != null) {
            service.stop();
        }
    }

    @Override
    public void onCellTouched(int row, int column) {
        // Order matters: a disabled state drops the tap before any move is tried, and only a move
        // the board accepted is sent. For example, a tap on row 2, column 3 sends "2 3".
        if (state.isEnabled() && play(row, column) && state.isRemoteGame()) {
            service.write(row + " " + column);
        }
    }

    /**
     * Shared by local taps and the peer's lines; an illegal square returns false without touching
     * the turn.
     */
    private boolean play(int row, int column) {
        if (!board.makeMove(row, column)) {
            return false;
        }
        state.toggleTurn();
        afterMove();
        return true;
    }

    private void afterMove() {
        // A pass never ends the game, so this holds for the whole step.
        boolean finished = board.isFinished();
        // The score toast gives black's count first, then white's.
        if (finished) {
            Toast.makeText(this, getString(R.string.score, board.getBlackPieces().size(),
                    board.getWhitePieces().size()), Toast.LENGTH_LONG).show();
        } else if (board.isPassed()) {
            // Read before processPass and the toggle, so the toast names the side that passed
            // rather than the side now to move.
            String side = sideToMove();
            board.processPass();
            state.toggleTurn();
            Toast.makeText(this, getString(R.string.passed, side), Toast.LENGTH_SHORT).show();
        }
        setTitle(getString(R.string.turn, sideToMove()));
        boardView.invalidate();
        // The finished check stops a reply being scheduled at game end. Disabling taps keeps the
        // player from moving before the computer's reply runs.
        if (state.isComputerGame() && !state.isPlayerTurn() && !finished) {
            state.disable();
            handler.postDelayed(computer, COMPUTER_DELAY);
        }
    }

    private String sideToMove() {
        // The first player's side is shown as black and the other as white.
        return getString(state.isCurrentFirst() ? R.string.black : R.string.white);
    }

    /**
     * Cancels a pending reply and re-enables taps before resetting. afterMove then posts the
     * computer's opening move when the preset puts the computer first.
     */
    private void newGame() {
        handler.removeCallbacks(computer);
        state.enable();
        board.reset();
        state.resetTurn();
        afterMove();
    }

    /** Against the computer, steps on until it is the player's turn. */
    private void step(boolean forward) {
        handler.removeCallbacks(computer);
        state.enable();
        // Each undo or redo moves one ply and flips the turn. Against the computer it keeps going
        // until the player is to move, so one undo after the computer's answer removes that answer
        // and the player's move. With no history left the loop stops at once.
        while (forward ? board.redo() : board.undo()) {
            state.toggleTurn();
            if (!state.isComputerGame() || state.isPlayerTurn()) {
                break;
            }
        }
        afterMove();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.connect) {
            startActivityForResult(new Intent(this, DeviceListActivity.class), REQUEST_CONNECT);
        } else if (id == R.id.easy || id == R.id.normal || id == R.id.hard) {
            // Easy, normal and hard map to 1, 2 and 3, and the same level goes to both GameState
            // and Board.
            int level = id == R.id.easy ? 1 : id == R.id.normal ? 2 : 3;
            state.setLevel(level);
            board.setDifficulty(level);
        } else if (id == R.id.you_first || id == R.id.computer_first || id == R.id.two_players) {
            if (id == R.id.you_first) {
                state.presetYouFirst();
            } else if (id == R.id.computer_first) {
                state.presetComputerFirst();
            } else {
                state.presetTwoPlayers();
            }
            newGame();
        } else if (id == R.id.new_game && !state.isRemoteGame()) {
            newGame();
        } else if (!state.isRemoteGame()) {
            step(id == R.id.redo);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker leaves the link as it was.
        if (requestCode == REQUEST_CONNECT && resultCode == RESULT_OK) {
            service.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(
                    data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS)));
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        // arg1 is 1 on the side that made the outgoing connection, which calls presetRemoteSecond;
        // the accepting side calls presetRemoteFirst, and both start a fresh game.
        if (message.what == BluetoothService.MESSAGE_CONNECTED) {
            // The side that connected plays first.
            if (message.arg1 == 1) {
                state.presetRemoteSecond();
            } else {
                state.presetRemoteFirst();
            }
            newGame();
        } else if (message.what == BluetoothService.MESSAGE_LINE) {
            // Lines have the "row column" form that onCellTouched writes, and are played as the
            // peer's move.
            String[] move = ((String) message.obj).split(" ");
            play(Integer.parseInt(move[0]), Integer.parseInt(move[1]));
        } else {
            // Any other message is MESSAGE_LOST; listening again lets a new connection be
            // accepted.
            Toast.makeText(this, R.string.link_lost, Toast.LENGTH_SHORT).show();
            service.listen();
        }
        return true;
    }
}
