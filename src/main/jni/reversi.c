/* libreversi, the engine behind core/Board. Squares are n = row * 8 + column; black is 1, white 2. */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define HISTORY 256
#define INFINITY_SCORE 1000000

typedef struct {
	char cells[64];
	int turn;
	int last;
} State;

/* history[pos] is the current position, history[top] the last that redo reaches. */
static State history[HISTORY];
static int pos, top;
static int level = 2;
static char reply[256];

static const int dr[8] = { -1, -1, -1, 0, 0, 1, 1, 1 };
static const int dc[8] = { -1, 0, 1, -1, 1, -1, 0, 1 };

/* A quarter of the square weights: corners and edges are worth most, their neighbours least. */
static const int weights[16] = { 100, -20, 10, 5, -20, -50, -2, -2, 10, -2, 1, 1, 5, -2, 1, 0 };

/* The discs that color flips by playing on n; apply plays it. */
static int flip(char *cells, int color, int n, int apply)
{
	int d, total = 0;
	for (d = 0; d < 8 && cells[n] == 0; d++) {
		int r = n / 8 + dr[d], c = n % 8 + dc[d], k = 0;
		for (; r >= 0 && r < 8 && c >= 0 && c < 8 && cells[r * 8 + c] == 3 - color; k++) {
			r += dr[d];
			c += dc[d];
		}
		if (k == 0 || r < 0 || r >= 8 || c < 0 || c >= 8 || cells[r * 8 + c] != color)
			continue;
		total += k;
		while (apply && k-- > 0)
			cells[(r -= dr[d]) * 8 + (c -= dc[d])] = color;
	}
	if (apply && total > 0)
		cells[n] = color;
	return total;
}

static int can_move(char *cells, int color)
{
	int n;
	for (n = 0; n < 64; n++)
		if (flip(cells, color, n, 0) > 0)
			return 1;
	return 0;
}

static int evaluate(const char *cells, int color, int end)
{
	int n, r, c, score = 0;
	for (n = 0; n < 64; n++) {
		r = n / 8 < 4 ? n / 8 : 7 - n / 8;
		c = n % 8 < 4 ? n % 8 : 7 - n % 8;
		if (cells[n] != 0)
			score += (cells[n] == color ? 1 : -1) * (end ? 10000 : weights[r * 4 + c]);
	}
	return score;
}

/* Negamax with alpha-beta; a side with no move passes, two passes end the game. At the root, best
 * gets the best square, the lowest of equal ones. */
static int search(char *cells, int color, int depth, int alpha, int beta, int passed, int *best)
{
	char next[64];
	int n, moved = 0;
	if (depth <= 0)
		return evaluate(cells, color, 0);
	for (n = 0; n < 64 && alpha < beta; n++) {
		memcpy(next, cells, 64);
		if (flip(next, color, n, 1) > 0) {
			int score = -search(next, 3 - color, depth - 1, -beta, -alpha, 0, NULL);
			moved = 1;
			if (score > alpha) {
				alpha = score;
				if (best)
					*best = n;
			}
		}
	}
	if (moved)
		return alpha;
	return passed ? evaluate(cells, color, 1) : -search(cells, 3 - color, depth, -beta, -alpha, 1, NULL);
}

/* A new entry for a move or pass; what could be redone is dropped. */
static State *push(void)
{
	if (pos < HISTORY - 1)
		pos++;
	history[pos] = history[pos - 1];
	top = pos;
	return &history[pos];
}

static void append(int n)
{
	size_t len = strlen(reply);
	snprintf(reply + len, sizeof(reply) - len, len > 0 ? " %d" : "%d", n);
}

static void run(const char *command)
{
	State *s = &history[pos];
	int n, row, column;
	reply[0] = '\0';
	if (strcmp(command, "listblack") == 0 || strcmp(command, "listwhite") == 0) {
		for (n = 0; n < 64; n++)
			if (s->cells[n] == (command[4] == 'b' ? 1 : 2))
				append(n);
	} else if (strcmp(command, "listlegal") == 0) {
		for (n = 0; n < 64; n++)
			if (flip(s->cells, s->turn, n, 0) > 0)
				append(n);
	} else if (sscanf(command, "play %d %d", &row, &column) == 2) {
		n = row * 8 + column;
		if (row < 0 || row >= 8 || column < 0 || column >= 8 || flip(s->cells, s->turn, n, 0) == 0) {
			strcpy(reply, "fail");
			return;
		}
		s = push();
		flip(s->cells, s->turn, n, 1);
		s->turn = 3 - s->turn;
		s->last = n;
		strcpy(reply, "success");
	} else if (strcmp(command, "genmove") == 0) {
		n = -1;
		search(s->cells, s->turn, level, -INFINITY_SCORE, INFINITY_SCORE, 0, &n);
		if (n < 0)
			strcpy(reply, "fail");
		else
			append(n);
	} else if (sscanf(command, "setdiff %d", &level) == 1) {
		strcpy(reply, "success");
	} else if (strcmp(command, "reset") == 0) {
		s = &history[pos = top = 0];
		memset(s->cells, 0, 64);
		s->cells[27] = s->cells[36] = 2;
		s->cells[28] = s->cells[35] = 1;
		s->turn = 1;
		s->last = -1;
		strcpy(reply, "success");
	} else if (strcmp(command, "undo") == 0 || strcmp(command, "redo") == 0) {
		n = command[0] == 'u' ? (pos > 0 ? -1 : 0) : (pos < top ? 1 : 0);
		pos += n;
		strcpy(reply, n != 0 ? "success" : "fail");
	} else if (strcmp(command, "isfinish") == 0 || strcmp(command, "ispassed") == 0) {
		n = !can_move(s->cells, s->turn) && can_move(s->cells, 3 - s->turn) == (command[2] == 'p');
		strcpy(reply, n ? "true" : "false");
	} else if (strcmp(command, "passedprocess") == 0) {
		s = push();
		s->turn = 3 - s->turn;
		strcpy(reply, "success");
	} else if (strcmp(command, "lastmove") == 0) {
		append(s->last);
	} else {
		strcpy(reply, "fail");
	}
}

JNIEXPORT void JNICALL Java_com_galvolix_android_galaxyreversi_core_Board_initBoard(JNIEnv *env,
		jobject board)
{
	run("reset");
}

JNIEXPORT jstring JNICALL Java_com_galvolix_android_galaxyreversi_core_Board_play(JNIEnv *env,
		jobject board, jstring command)
{
	const char *text = (*env)->GetStringUTFChars(env, command, NULL);
	run(text);
	(*env)->ReleaseStringUTFChars(env, command, text);
	return (*env)->NewStringUTF(env, reply);
}
