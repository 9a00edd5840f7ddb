/*
 * Adds to Strategy's score a bonus for chains of replays ending in a capture, looked up in a
 * static table. Each entry encodes one side's six boxes, with box i clamped to 0..7-i, as a
 * mixed-radix number whose most significant digit is box 0. computeTable fills the table by
 * simulation and readTable loads it. readTable must allocate TABLE before value or computeTable
 * runs.
 */
package com.torrarix.kahalagame.base;

import java.io.IOException;
import java.io.InputStream;

public class StrategySeries extends Strategy {
  public static final int NB_VALUES = 6;
  public static final int NB_ENTRIES = 20160; // 3.4.5.6.7.8
  public static byte TABLE[];
  int REPETITION_WEIGHT = 50;

  public StrategySeries(int depth) {
    super(depth);
  }

  public static void computeTable() {
    byte counter;
    Board board = new Board(6, 0, false, 6, false);
    int number = 0;
    while (number < NB_ENTRIES) {
      int rest = number;
      // For example, the base-3 last digit gives box 5.
      for (int i = NB_VALUES - 1; i >= 0; i--) {
        int base = 8 - i;
        board.boxes[i] = rest % base;
        rest /= base;
      }
      counter = 0;
      int index;
      while (true) {
        // Before each replay, slot j records the strokes needed (replays so far plus one) to land
        // on empty box j.
        for (index = 0; index < 5; index++) {
          int j = index + board.boxes[index];
          if (board.boxes[index] > 0 && j < NB_VALUES && board.boxes[j] == 0) { // Series empty box
            TABLE[number * NB_VALUES + j] = (byte) (counter + 1);
          }
        }
        for (index = 5; index >= 0; index--) {
          if (board.boxes[index] + index == NB_VALUES) {
            System.out.print(" P ");
            board.boxes[index] = 0;
            for (int j = index + 1; j < NB_VALUES; j++) {
              board.boxes[j]++;
            }
            TABLE[number * NB_VALUES] = ++counter; // Series ending on first box
            break;
          }
        }
        if (index < 0) {
          break;
        }
      }
      number++;
    }
  }

  public static void readTable(InputStream stream) {
    // A null stream leaves the table all zero, which makes the bonus zero.
    TABLE = new byte[NB_ENTRIES * NB_VALUES + 1];
    if (stream == null) {
      return;
    }
    int totalRead = 0, toBeRead, read = 0;
    // During Download, read can be temporarily = 0
    do {
      toBeRead = Math.min(1024, NB_ENTRIES * NB_VALUES + 1 - totalRead);
      try {
        read = stream.read(TABLE, totalRead, toBeRead);
      } catch (IOException e) {
        break; // what was read stays, the rest of the table stays zero
      }
      totalRead += read;
    }
    while (read >= 0);
  }

  @Override
  public int value(Board board) {
    int val = kahalaWeight * (board.boxes[firstPlayer] - board.boxes[firstOtherPlayer]);
    // Amplify a final result
    if (board.ended) {
        return val * 100;
    }
    int index = 0;
    for (int par = Board.BOXES_PLAYER_NB; par > 0; par--) {
      index *= (par + 2);
      // Box player - par lies par boxes from the kalaha. Counts above par + 1 all overshoot it, so
      // they share one entry.
      int jindex = board.boxes[board.player - par];
      if (jindex > par + 1) {
        jindex = par + 1;
      }
      index += jindex;
    }
    int fraction = index = index * NB_VALUES;
    int greatestBallsNb = (int) TABLE[fraction++]; // Series ending on first box
    for (int opponent = 5; opponent > 0; opponent--) {
      if (TABLE[fraction] > 0) { // NotNull Series
        // Slot j pairs with the box facing own box j, for example slot 1 with box 11 for the side
        // at 6.
        int k = board.boxes[12 - board.player + opponent];
        if (k > 0) {
          int seriesLength = TABLE[fraction] + k;
          if (seriesLength > greatestBallsNb) {
            greatestBallsNb = seriesLength;
          }
        }
      }
      fraction++;
    }
    // For example, a best series of 5 is worth ±250 at the default weight.
    if (board.player == firstPlayer) {
      val += (REPETITION_WEIGHT * greatestBallsNb);
    }
    else {
      val -= (REPETITION_WEIGHT * greatestBallsNb);
    }
    return val;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "(" + REPETITION_WEIGHT + ")";
  }

  @Override
  public void setParameter(int x) {
    super.setParameter(x);
  }
}
