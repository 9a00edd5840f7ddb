/*
 * Holds a Kalah position and applies strokes to it. Boxes 0–5 and 7–12 are the two sides, and 6
 * and 13 are their kalahas. player stores the kalaha index of the side to move. play sows,
 * captures, checks for the end and then switches turn, in that order. When a moves list exists,
 * play also records each step as a SimpleMove for animation.
 */
package com.torrarix.kahalagame.base;

import java.util.Vector;

public class Board {
  public static final int TOTAL_BOXES_NB = 14;
  public static final int BOXES_PLAYER_NB = 6;

  public int[] boxes = new int[TOTAL_BOXES_NB];
  /**
   * This is the kalaha index (6 or 13), not 0 or 1, so a side's boxes are player - 1 down to
   * player - 6.
   */
  public int player;
  public boolean ended;

  public static final int KALAHA_PLAYER_A = 6;
  public static final int KALAHA_PLAYER_B = 13;

  public static final int BEEP_CAPTURE = 0;
  public static final int BEEP_KALAHA = 1;
  public static final int BEEP_KALAHA_REPLAY = 2;

  private boolean emptyCapture;
  public static final int ENDING_RULE_CLASSIC = 0;
  public static final int ENDING_RULE_CAPTURE = 1;
  private static final int ENDING_RULE_BALLS_LEFT = 2;
  private int endingRule;
  /**
   * Stays null unless asked for, and play records steps only when it is non-null.
   */
  public Vector<SimpleMove> moves;

  // Min board
  public Board(boolean allowMoves) {
    if (allowMoves) {
      moves = new Vector<>();
    }
  }

  // Initial board
  public Board(int boxesNbAtStart, int endingRulesPar, boolean emptyCapturePar, int firstPlayer,
               boolean allowMoves) {
    for (int index = 0; index < TOTAL_BOXES_NB; index++) { // Fill boxes
      boxes[index] = boxesNbAtStart;
    }
    boxes[KALAHA_PLAYER_A] = 0;
    boxes[KALAHA_PLAYER_B] = 0;
    player = firstPlayer;
    endingRule = endingRulesPar;
    emptyCapture = emptyCapturePar;
    if (allowMoves) {
      moves = new Vector<>();
    }
  }

  // Copy
  public final void copyFrom(Board a, boolean allowMoves) {
    System.arraycopy(a.boxes, 0, boxes, 0, TOTAL_BOXES_NB);
    player = a.player;
    ended = a.ended;
    endingRule = a.endingRule;
    emptyCapture = a.emptyCapture;
    if (allowMoves) {
      moves = new Vector<>();
    }
    nbCaptured = 0;
  }

  // Position memory
  public int boxIndex; // To memorise position
  public int nbCaptured; // Captured by last stroke
  public int moveIndex; // Next of the moves to animate

  /**
   * Kalaha difference seen from the given kalaha index. For example, 20 in box 6 and 15 in box 13
   * gives 5 for KALAHA_PLAYER_A.
   */
  public final int value(int firstPlayer) {
    return boxes[firstPlayer] - boxes[otherPlayer(firstPlayer)];
  }

  static int otherPlayer(int a) {
    return a == KALAHA_PLAYER_A ? KALAHA_PLAYER_B : KALAHA_PLAYER_A;
  }

  // Play a stroke
  public boolean play(int boxNb) {
    // The starting box is kept so that every MOVE entry below uses it as its source.
    boxIndex = boxNb;
    if (boxes[boxNb] == 0) {
      return false; // Error
    }
    int otherPlayer = otherPlayer(player);
    int ballsNb = boxes[boxNb]; // Play stroke
    boxes[boxIndex] = 0;
    while (ballsNb > 0) {
      if (++boxNb >= TOTAL_BOXES_NB) {
        boxNb = 0;
      }
      // The opponent's kalaha is skipped, so a ball is spent only where it lands.
      if (boxNb != otherPlayer) {
        boxes[boxNb]++;
        ballsNb--;
        if (moves != null) {
          if (boxNb == KALAHA_PLAYER_A || boxNb == KALAHA_PLAYER_B) {
            if (ballsNb == 0) {
              moves.add(new SimpleMove(SimpleMove.Type.BEEP, BEEP_KALAHA_REPLAY));
            }
            else {
              moves.add(new SimpleMove(SimpleMove.Type.BEEP, BEEP_KALAHA));
            }
          }
          moves.add(new SimpleMove(SimpleMove.Type.MOVE, boxIndex, boxNb, 1));
        }
      }
    }
    // A capture needs the last ball to land in a box that was empty (it now holds 1) and lies 1 to
    // 6 boxes before the mover's kalaha. Landing in the kalaha itself gives 0, so it is excluded.
    if (boxes[boxNb] == 1 // Take ball(s) ?
        && player - boxNb > 0 && player - boxNb <= 6) {
      // Boxes i and 12 - i face each other; for example, box 2 faces box 10.
      int opponent = 12 - boxNb;
      int opponentsNb = boxes[opponent];
      // With emptyCapture, the lone ball still goes to the kalaha even when the opposite box is
      // empty.
      if (opponentsNb != 0 || emptyCapture) {
        if (moves != null) {
          if (opponentsNb != 0) {
            moves.add(new SimpleMove(SimpleMove.Type.CAPTURE, boxNb, opponent, 0.5f));
          }
          else {
            moves.add(new SimpleMove(SimpleMove.Type.WAIT_BETWEEN_MOVES, 0.3f));
          }
          for (int index = 0; index < boxes[opponent]; index++) { // Capture moves
            moves.add(new SimpleMove(SimpleMove.Type.BEEP, BEEP_CAPTURE));
            moves.add(new SimpleMove(SimpleMove.Type.MOVE, opponent, player, 3.0f / (index + 3)));
          }
          moves.add(new SimpleMove(SimpleMove.Type.BEEP, BEEP_CAPTURE));
          moves.add(new SimpleMove(SimpleMove.Type.MOVE, boxNb, player, 1));
        }
        nbCaptured = boxes[opponent];
        boxes[player] += (nbCaptured + 1);
        boxes[boxNb] = 0;
        boxes[opponent] = 0;
      }
    }

    // When one side is empty, emptyBoxes handles the balls left on the other side and sets ended.
    int index = 0; // Empty boxes?
    while (index < 6) {
      if (boxes[index] > 0) {
        break;
      }
      index++;
    }
    if (index >= 6) {
      emptyBoxes(KALAHA_PLAYER_B);
    }
    index = 7;
    while (index < 13) {
      if (boxes[index] > 0) {
        break;
      }
      index++;
    }
    if (index >= 13) {
      emptyBoxes(KALAHA_PLAYER_A);
    }
    // The mover plays again only when the last ball fell into their own kalaha. This runs after
    // emptyBoxes, which reads player as the mover.
    player = (boxNb == player) ? player : otherPlayer;

    if (moves != null) {
      moves.add(new SimpleMove(SimpleMove.Type.WAIT_BETWEEN_STROKES, 1.0f));
    }
    return true;
  }

  /**
   * Sweeps boxes kalaha - 6 to kalaha - 1 into that kalaha. Under ENDING_RULE_CAPTURE they go to
   * the mover's kalaha instead. Under ENDING_RULE_BALLS_LEFT they stay where they are.
   */
  private void emptyBoxes(int kalaha) {
    ended = true;

    // Remaining balls go to this kalaha, or to the current player with the capture rule
    int target = kalaha;
    switch (endingRule) {
      case ENDING_RULE_CAPTURE:
        target = player;
        break;
      case ENDING_RULE_BALLS_LEFT:
        return;
    }
    if (moves != null) {
      moves.add(new SimpleMove(SimpleMove.Type.WAIT_BETWEEN_MOVES, 0.5f));
    }
    int index = 0;
    for (int jindex = kalaha - 6; jindex < kalaha; jindex++) {
      if (moves != null) {
        for (int kindex = 0; kindex < boxes[jindex]; kindex++) { // Non-captured moves
          moves.add(new SimpleMove(SimpleMove.Type.BEEP, BEEP_CAPTURE));
          moves.add(new SimpleMove(SimpleMove.Type.MOVE, jindex, target, 3.0f / (index + 3)));
          index++;
        }
      }
      boxes[target] += boxes[jindex];
      boxes[jindex] = 0;
    }
  }

  @Override
  public String toString() {
    StringBuilder res = new StringBuilder();
    for (int index = 0; index < 14; index++) {
      if (index > 0) {
        res.append(" ");
      }
      if (index == 6 || index == 13) {
        res.append("[").append(boxes[index]).append("]");
      }
      else {
        res.append(boxes[index]);
      }
    }
    res.append(" p=").append(player);
    return res.toString();
  }

  /**
   * Each entry is a box index, or negative to skip it. Entries 0 and 2 add a ball; entries 1 and 3
   * remove one.
   */
  public void initialRandomMove(int[] rectify0) {
    if (rectify0[0] >= 0) {
      boxes[rectify0[0]]++;
    }
    if (rectify0[1] >= 0) {
      boxes[rectify0[1]]--;
    }
    if (rectify0[2] >= 0) {
      boxes[rectify0[2]]++;
    }
    if (rectify0[3] >= 0) {
      boxes[rectify0[3]]--;
    }
  }
}
