/*
 * Picks a stroke by fixed-depth minimax over copies of the position, adding random noise at the
 * root that shrinks from one call to the next. findBestStroke sets the searching side, copies the
 * position into boards[0] and calls recursiveBestStroke. That method plays each box into the next
 * preallocated board and scores the leaves with value. Subclasses override value or findBestStroke
 * and share the boards array and the firstPlayer fields.
 */
package com.torrarix.kahalagame.base;

import java.util.Random;

public class Strategy {
    public int depth;
    public int reducedDepth;
    protected Board boards[];
    public int kahalaWeight;
    public static final int DEFAULT_KALAHA_WEIGHT = 50;
    public static final int NOT_OVER_KAHALA_WEIGHT = 5;

    // Random
    public Random random = new Random();
    private int bestIndex;
    public int randomWeight;
    public int finalRandomWeight;
    public static final int INITIAL_RANDOM_WEIGHT = 200;
    public static final int[] DEFAULT_RANDOM_WEIGHT = {150, 150, 120, 90, 60, 30, 3, 2, 2, 2};

    public int randomValueShift;
    protected int firstPlayer, firstOtherPlayer;
    public int parameter;

    // Constructor
    public Strategy(int depthPar) {
        depth = depthPar;
        reducedDepth = depth;
        // Holds one board per ply, allocated once. depth also indexes DEFAULT_RANDOM_WEIGHT, so it
        // must be between 1 and 10.
        boards = new Board[depth + 1];
        for (int index = 0; index <= depth; index++) {
            boards[index] = new Board(false); // Alloc BEFORE the game
        }
        kahalaWeight = DEFAULT_KALAHA_WEIGHT;
        randomWeight = INITIAL_RANDOM_WEIGHT;
        finalRandomWeight = DEFAULT_RANDOM_WEIGHT[(depth - 1)];
    }

    public void noRandom() {
      random = null;
    }

    public void limitRandom() {
      randomWeight = finalRandomWeight;
    }

    /**
     * For example, being 3 balls ahead scores 150, and 15000 once the game has ended.
     */
    public int value(Board board) {
        int val = kahalaWeight * (board.boxes[firstPlayer] - board.boxes[firstOtherPlayer]);
        if (board.ended) { // Amplify a final result
            val *= 100;
        }
        return val;
    }

    public void setParameter(int parameterPar) {
        parameter = parameterPar;
    }

    public String toString() {
        return getClass().getSimpleName();
    }

    // Recursive function
    private int recursiveBestStroke(int whichDepth) {
        int currentPlayer = boards[whichDepth].player;
        int worstCase = (currentPlayer == firstPlayer) ?
                Integer.MIN_VALUE : Integer.MAX_VALUE;
        Board newBoard = boards[whichDepth + 1];

        for (int boxNb = currentPlayer - 1; boxNb >= (currentPlayer - 6); boxNb--) {
            newBoard.copyFrom(boards[whichDepth], false);
            int currentValue = 0;
            if (newBoard.play(boxNb)) {
                if (whichDepth + 1 < reducedDepth && !newBoard.ended)  {
                  currentValue = recursiveBestStroke(whichDepth + 1);
                }
                else {
                  currentValue = value(newBoard);
                }
                int r = 0;
                if (whichDepth == 0) {
                    // Bonus for not passing the kalaha, plus some randomness
                    if (boxNb + boards[whichDepth].boxes[boxNb] <= currentPlayer) {
                        currentValue += NOT_OVER_KAHALA_WEIGHT;
                    }
                    if (random != null) {
                        r = random.nextInt(randomWeight);
                        currentValue += r;
                    }
                }
                if (currentPlayer == firstPlayer) { // Branch and bound
                    // The strict comparison keeps the first best box, and boxes are tried starting
                    // from the one nearest the kalaha.
                    if (currentValue > worstCase) {
                        worstCase = currentValue;
                        if (whichDepth == 0) {
                            bestIndex = boxNb;
                            randomValueShift = r;
                        }
                    }
                }
                else {
                    if (currentValue < worstCase) {
                        worstCase = currentValue;
                    }
                }
            }
        }
        return worstCase;
    }

    /**
     * One time in three, returns the box farthest from the kalaha whose balls end exactly in it.
     * Otherwise it draws random boxes until one is non-empty, which needs at least one ball on the
     * side.
     */
    public int findFirstStroke(Board board) {
        firstPlayer = board.player;
        if (random.nextInt(3) == 0) {
          for (int boxNb = firstPlayer - 6; boxNb < firstPlayer; boxNb++) {
            if ((boxNb + board.boxes[boxNb]) == firstPlayer) {
              return boxNb;
            }
          }
        }
        int boxNb;
        do {
          boxNb = firstPlayer - 6 + random.nextInt(6);
        } while (board.boxes[boxNb] == 0);
        return boxNb;
    }

    public int findBestStroke(Board board) {
        firstPlayer = board.player;
        firstOtherPlayer = Board.otherPlayer(firstPlayer);
        boards[0].copyFrom(board, false);

        // Reduce depth for deep searches while the random weight is still high
        reducedDepth = depth;
        if (depth > 8 && randomWeight > 50) {
            reducedDepth--;
        }
        recursiveBestStroke(0);

        // For example, a weight of 200 with r = 80 becomes 120, floored at finalRandomWeight.
        randomWeight -= randomValueShift; // Lower for next calls
        if (randomWeight < finalRandomWeight) {
          randomWeight = finalRandomWeight;
        }
        return bestIndex;
    }
}
