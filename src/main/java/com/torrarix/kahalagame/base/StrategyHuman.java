/*
 * Imitates a human opponent. It spots replays and captures with simple pattern checks, sometimes
 * errs depending on strength, and sleeps to mimic thinking time. findBestStroke chains
 * obviousStroke, capture checks for both sides, random choices and shallow Strategy searches. It
 * then simulates the chosen stroke to decide whether the next stroke is played without delay.
 * duration, replay, fastReplay and firstStroke carry over between calls.
 */
package com.torrarix.kahalagame.base;

public class StrategyHuman extends Strategy {
    private float duration; // Seconds
    private final float durationFactor;
    private boolean fastReplay;
    private boolean firstStroke;
    private boolean replay;
    private final int strength; // Higher means better
    /**
     * CHECK_FOR_CAPTURES also serves as the index of a Capture that found no box.
     */
    private static final int NO_PLAY_AGAIN_INDEX = -2, CHECK_FOR_CAPTURES = -1, NONE = -1;
    private static final int MAXIMAL_DEPTH = 5;

    private static class Capture {
      int index, difficulty, value;
    }

    // Constructor
    public StrategyHuman(int strengthPar, float durationFactorPar) {
        super(MAXIMAL_DEPTH);
        strength = strengthPar;
        replay = false;
        firstStroke = true;
        durationFactor = durationFactorPar;
    }

    @Override
    public int findBestStroke(Board board) {
        int bestStroke;
        firstPlayer = board.player;
        firstOtherPlayer = Board.otherPlayer(firstPlayer);

        // Are there any captures/replays   to detect and play obviously?
        // -2 if no replay was found
        // -1 to check for captures
        bestStroke = obviousStroke(board);
        Capture maxCapture = maxObviousCapture(board, firstPlayer),
            maxReceivedCapture = maxObviousCapture(board, firstOtherPlayer);
        int remainingBoxesNb = nonEmpty(board, firstPlayer);
        // Takes the best capture unless the opponent threatens a bigger one. The threat is noticed
        // with probability 1 - difficulty/strength, for example 50% for difficulty 3 at strength
        // 6, and that starts a two-ply search.
        if (bestStroke == CHECK_FOR_CAPTURES) {
            duration = 1 + maxCapture.difficulty * 0.5f;
            if (maxReceivedCapture.value > maxCapture.value
                    && random.nextFloat() * strength * 1 > maxReceivedCapture.difficulty) {
                depth = 2;
                bestStroke = super.findBestStroke(board);
                duration += maxReceivedCapture.difficulty * 0.5f;
                fastReplay = false;
            }
            else {
                bestStroke = maxCapture.index;
            }
        }
        else {
          if (bestStroke == NO_PLAY_AGAIN_INDEX) {
            duration = 1;
            // Without an obvious stroke, any threat is noticed with probability 1 - difficulty/(3
            // * strength).
            if (maxReceivedCapture.value > 0
                    && random.nextFloat() * strength * 3 > maxReceivedCapture.difficulty) {
              depth = 2;
              bestStroke = super.findBestStroke(board);
              duration += maxReceivedCapture.difficulty * 0.5f;
              fastReplay = false;
            }
          }
        }
        // A weak strength may lead to a random stroke
        if (bestStroke < 0) {
            // A random box is chosen with probability 1 - strength/10, for example 30% at strength
            // 7.
            if (random.nextFloat() > strength * 0.1f) {
                bestStroke = randomNonEmpty(board);
            }
            duration = remainingBoxesNb * 0.7f;
            fastReplay = false;
        }

        // Fall back to the search of Strategy
        if (bestStroke < 0) {
            depth = 1;
            bestStroke = super.findBestStroke(board);
            // Thinking time comes to 1.2 s per non-empty own box: 0.7 here plus 0.5 in the loop.
            duration = remainingBoxesNb * 0.7f;
            fastReplay = false;
            for (int index = 1; index <= 6; index++) {
                if (board.boxes[firstPlayer - index] != 0) {
                  duration += 0.5f;
                }
            }
        }

        // fastReplay was set on the previous call, so a stroke right after a replay can be played
        // at once.
        if (fastReplay) {
          duration = 0;
        }
        // Check whether the chosen stroke gives a replay
        boards[0].copyFrom(board, false);
        boards[0].play(bestStroke);
        boolean previousButOneReplay = replay;
        boolean defaultReplay = boards[0].player == firstPlayer;
        replay = defaultReplay;
        // The first replay after a non-replay makes the next stroke instant when random *
        // (strength - 5) exceeds 1, which needs strength above 6.
        if (defaultReplay && !previousButOneReplay) {
            if (random.nextFloat() * (strength - 5) > 1) {
                fastReplay = true;
            }
            else {
                fastReplay = false;
            }
        }
        if (!replay) {
          fastReplay = false;
        }
        // The first stroke waits 4 to 9 seconds, and 40% of the time it is replaced by a random
        // box.
        if (firstStroke) {
            firstStroke = false;
            duration = 4 + random.nextFloat() * 5;
            // The first stroke should be randomised
            if (random.nextFloat() > 0.6f) {
                bestStroke = randomNonEmpty(board);
            }
        }
        int slice = 0;
        // Waits in 100 ms slices, for example 15 slices for a duration of 1.5 s with a factor of
        // 1. Setting the public reducedDepth to 0 ends the wait early.
        while (slice < duration * durationFactor * 10 && reducedDepth != 0) {
            try {
                Thread.sleep(100); // 1 second = 10
            } catch (InterruptedException e) {
            }
            slice++;
        }
        return bestStroke;
    }

    // Handle obvious strokes
    private int obviousStroke(Board board) {
        // Scans outward from the box next to the kalaha. A box holding exactly its distance gives
        // a replay. An empty box facing balls that a farther box can reach returns
        // CHECK_FOR_CAPTURES at once, even if a replay exists farther out.
        for (int index = 1; index <= 6; index++) {
            int boxNb = firstPlayer - index;
            int handBallNb = board.boxes[boxNb],
                opponentBallNb = board.boxes[12 - firstPlayer + index];
            if (handBallNb == index) {
                duration = 0.1f * (index + 2);
                return boxNb;
            }
            else {
                if (handBallNb == 0 && opponentBallNb != 0) {
                    // Look for a replay stroke
                    for (int jindex = index + 1; jindex <= 6; jindex++) {
                        if (board.boxes[firstPlayer - (jindex)] + index == jindex) { // Replay => you may capture!
                            return CHECK_FOR_CAPTURES;
                        }
                    }
                }
            }
        }
        return NO_PLAY_AGAIN_INDEX;
    }

    // Deal with last box capture possibilities
    private Capture maxObviousCapture(Board board, int player) {
        Capture max = new Capture();
        max.index = CHECK_FOR_CAPTURES;
        max.value = 0;
        // Only counts under the distance stay on the own side. The landing box faces 12 - landing,
        // and the largest facing count wins, with difficulty set to the balls sown. For example,
        // for the side at 6, box 2 with 2 balls lands on 4, which faces box 8.
        for (int index = 2; index <= 6; index++) {
            int boxNb = player - index;
            int boxBallNb = board.boxes[boxNb];
            if (boxBallNb != 0 && index > boxBallNb) {
                if (board.boxes[boxNb + boxBallNb] == 0) {
                    int opponentPatern = 12 - player + index - boxBallNb;
                    if (board.boxes[opponentPatern] > max.value) {
                        max.index = boxNb;
                        max.value = board.boxes[opponentPatern];
                        max.difficulty = boxBallNb;
                    }
                }
            }
        }
        return max;
    }

    private int nonEmpty(Board board, int player) {
        int value = 0;
        for (int index = 1; index <= 6; index++) {
            if (board.boxes[player - index] > 0) {
                value++;
            }
        }
        return value;
    }

    /**
     * Never ends unless the side to move has at least one non-empty box.
     */
    private int randomNonEmpty(Board board) {
        int boxNb;
        do {
            boxNb = firstPlayer - 1 - random.nextInt(6);
        } while (board.boxes[boxNb] == 0);
        return boxNb;
    }
}
