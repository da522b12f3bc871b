/*
 * Robolectric tests drive MainActivity through board taps, menu clicks, the device picker and
 * shadowed Bluetooth sockets. They then check the Board and GameState from getInstance, plus
 * toasts, the title and drawn pixels. Squares are numbered row * 8 + column, so 19 is row 2,
 * column 3. Main-looper work such as the computer's delayed reply runs only when idle() advances
 * the clock, and await() also sleeps so the Bluetooth threads can post.
 */
package com.galvolix.android.galaxyreversi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import com.galvolix.android.galaxyreversi.bluetooth.DeviceListActivity;
import com.galvolix.android.galaxyreversi.core.Board;
import com.galvolix.android.galaxyreversi.core.GameState;
import com.galvolix.android.galaxyreversi.core.Position;
import java.io.InputStream;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Each test starts the launcher, whose new game resets the Board. */
@RunWith(RobolectricTestRunner.class)
public class GalaxyReversiTest {
    private final Board board = Board.getInstance();
    private final GameState state = GameState.getInstance();
    private MainActivity activity;
    private View view;

    @Before
    public void start() {
        activity = Robolectric.setupActivity(MainActivity.class);
        view = activity.findViewById(R.id.board);
    }

    /**
     * An empty list gives "" after the trim.
     */
    private static String squares(List<Position> list) {
        StringBuilder text = new StringBuilder();
        for (Position p : list) {
            text.append(' ').append(p.getRow() * 8 + p.getColumn());
        }
        return text.toString().trim();
    }

    /**
     * Joins black, white, legal moves and last move with slashes, e.g. "28 35/27 36/19 26 37
     * 44/-1" at the start.
     */
    private String position() {
        return squares(board.getBlackPieces()) + "/" + squares(board.getWhitePieces()) + "/"
                + squares(board.getLegalMoves()) + "/" + board.getLastMove();
    }

    private void play(int... squares) {
        for (int n : squares) {
            // Each square must be accepted, so a bad script fails at the move that broke it.
            assertTrue(board.makeMove(n / 8, n % 8));
        }
    }

    private void tap(int n) {
        // Taps 5 pixels inside the top-left of square n, with a down then an up event; with
        // 100-pixel cells, square 19 is hit at x 305, y 205.
        int cell = view.getWidth() / 8;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n % 8 * cell + 5, n / 8 * cell + 5, 0));
        }
    }

    private int pixel(int n) {
        // Samples the centre of square n from a full redraw of the view.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int cell = view.getWidth() / 8;
        return bitmap.getPixel(n % 8 * cell + cell / 2, n / 8 * cell + cell / 2);
    }

    private void idle() {
        // One second covers the computer's 500 ms delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Tries up to 500 times at 10 ms, about five seconds, and returns without failing if the
        // condition never holds; the asserts that follow catch that.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
    }

    private <T> T service(String field) {
        // Reads a private field of the activity's BluetoothService by reflection.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "service"), field);
    }

    @Test
    public void startShowsPositionAndHintsAndIgnoresIllegalTaps() {
        // Square 0 has no legal move at the start, and 75 falls on row 9, off the board.
        tap(0);
        tap(75);
        idle();
        assertFalse(ShadowLog.getLogsForTag("__Board__").toString().contains("play 9"));
        assertEquals("Black to move", activity.getTitle().toString());
        // At the start, 28 holds a black piece, 27 a white one, 19 is a legal move for black and 0
        // is empty.
        assertEquals(0xff000000, pixel(28));
        assertEquals(0xffffffff, pixel(27));
        assertEquals(0xffc8ffc8, pixel(19));
        assertEquals(0xff008000, pixel(0));
    }

    @Test
    public void computerAnswersAndUndoRedoStepOverItAndComputerFirstOpens() {
        tap(19);
        idle();
        String white = squares(board.getWhitePieces());
        // Four starting pieces plus black's move and the computer's answer make six.
        assertEquals(6, board.getBlackPieces().size() + board.getWhitePieces().size());
        // One undo steps back over both plies to the starting white pieces.
        menu(R.id.undo);
        assertEquals("27 36", squares(board.getWhitePieces()));
        menu(R.id.redo);
        idle();
        assertEquals(white, squares(board.getWhitePieces()));
        menu(R.id.computer_first);
        idle();
        // The computer opens as black and flips one of white's two pieces, leaving the player to
        // move.
        assertEquals(1, board.getWhitePieces().size());
        assertTrue(state.isPlayerTurn());
    }

    @Test
    public void twoPlayersAlternateThroughAForcedPassToTheScore() {
        menu(R.id.two_players);
        // Black passes before the last move, which leaves white alone.
        for (int n : new int[] {37, 43, 26, 38, 46, 21, 30, 39, 29, 25, 22, 55, 12, 14, 3}) {
            tap(n);
        }
        assertEquals("Game over: black 0, white 19", ShadowToast.getTextOfLatestToast());
    }

    /** Connect's picker with two bonded devices: scans and taps the first found. */
    private DeviceListActivity pick(Intent... found) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(
                ShadowBluetoothDevice.newInstance("00:11:22:33:44:01"),
                ShadowBluetoothDevice.newInstance("00:11:22:33:44:02")));
        menu(R.id.connect);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        DeviceListActivity picker = Robolectric.buildActivity(DeviceListActivity.class, intent).setup().get();
        assertEquals(2, ((ListView) picker.findViewById(R.id.paired_devices)).getCount());
        picker.findViewById(R.id.button_scan).performClick();
        for (Intent broadcast : found) {
            picker.sendBroadcast(broadcast);
        }
        picker.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
        ListView list = picker.findViewById(R.id.new_devices);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(activity).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return picker;
    }

    @Test
    public void connectsToThePickedDeviceAndExchangesMoves() throws Exception {
        DeviceListActivity picker = pick(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(
                BluetoothDevice.EXTRA_DEVICE, ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")));
        assertEquals("00:11:22:33:44:55",
                shadowOf(picker).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
        // The connect runs on the service's thread, so the test waits until MESSAGE_CONNECTED sets
        // up the remote game.
        await(() -> state.isRemoteGame());
        tap(19);
        BluetoothSocket socket = service("socket");
        InputStream sent = shadowOf(socket).getOutputStreamSink();
        byte[] line = new byte[sent.available()];
        sent.read(line);
        // The tap on square 19 goes out as row 2, column 3.
        assertEquals("2 3\n", new String(line));
        // The peer's reply is square 18, which the reading thread posts as a line.
        shadowOf(socket).getInputStreamFeeder().write("2 2\n".getBytes());
        await(() -> board.getLastMove() == 18);
        assertEquals("18 27 36", squares(board.getWhitePieces()));
    }

    @Test
    public void noneFoundEntryLeavesThePickerOpen() {
        DeviceListActivity picker = pick();
        assertFalse(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }

    @Test
    public void acceptedConnectionLetsTheOtherDeviceOpen() throws Exception {
        // Simulates an incoming connection on the listener that onCreate started.
        shadowOf((BluetoothServerSocket) service("serverSocket")).deviceConnected(ShadowBluetoothDevice.newInstance("00:11:22:33:44:66"));
        await(() -> state.isRemoteGame());
        tap(19);
        // The accepting side does not move first, so the tap is refused and black keeps its
        // starting squares.
        assertFalse(state.isPlayerTurn());
        assertEquals("28 35", squares(board.getBlackPieces()));
    }

    @Test
    public void startAndUndoRedo() {
        String start = position();
        assertEquals("28 35/27 36/19 26 37 44/-1", start);
        assertFalse(board.undo());
        play(19, 18);
        String played = position();
        assertTrue(board.undo() && board.undo());
        assertEquals(start, position());
        assertTrue(board.redo() && board.redo());
        assertEquals(played, position());
        assertTrue(board.undo());
        play(20);
        // A new move after an undo discards the redo history.
        assertFalse(board.redo());
    }

    @Test
    public void moveFlipsEveryLineAndBadMovesFail() {
        play(19, 18, 26, 20);
        String played = position();
        assertEquals("26 27 35/18 19 20 28 36/9 10 11 12 13 21 29 37 45/20", played);
        // Rejected in turn: an occupied square, a corner that flips nothing, row 8 and column 8.
        assertFalse(board.makeMove(3, 3) || board.makeMove(0, 0) || board.makeMove(8, 1) || board.makeMove(1, 8));
        assertEquals(played, position());
    }

    @Test
    public void computerPlaysOnlyLegalSquares() {
        // Plays a whole game, cycling through the three difficulties and processing passes.
        for (int move = 0; !board.isFinished(); move++) {
            board.setDifficulty(move % 3 + 1);
            if (board.isPassed()) {
                board.processPass();
            }
            // Space padding keeps square 1 from matching inside 19.
            String legal = " " + squares(board.getLegalMoves()) + " ";
            assertTrue(board.computerMove());
            assertTrue(legal.contains(" " + board.getLastMove() + " "));
        }
        assertFalse(board.computerMove());
    }
}
