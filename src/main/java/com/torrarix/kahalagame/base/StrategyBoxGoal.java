package com.torrarix.kahalagame.base;

/**
 * Strategy whose evaluation knows the goal of the game: a kalaha holding more than half of all
 * balls, more than 6 x balls per pit, has won whatever follows, so such a board counts like a
 * finished one.
 */
public class StrategyBoxGoal extends Strategy {
    private final int goal;

    public StrategyBoxGoal(int depthPar, int ballsByBox) {
        super(depthPar);
        goal = Board.BOXES_PLAYER_NB * ballsByBox;
    }

    @Override
    public int value(Board board) {
        int val = super.value(board);
        if (!board.ended && (board.boxes[firstPlayer] > goal || board.boxes[firstOtherPlayer] > goal)) {
            val *= 100; // Amplified like a finished game
        }
        return val;
    }
}
