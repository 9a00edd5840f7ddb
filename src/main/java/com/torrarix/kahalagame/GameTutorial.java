/*
 * Runs a scripted tutorial on a single Kalaha board. STEPS holds six steps, and each step is a
 * list of sub-steps that pair a delay with an action code. animate runs every frame and moves to
 * the next sub-step once elapsed passes the current delay. It calls startAction once when a
 * sub-step begins and continueAction on every frame while that sub-step lasts. Waiting sub-steps
 * end only when continueAction sets timeLimit to 0 or moves subStep. The constructor, nextStep,
 * previousStep and the end of a step set subStep to -1, and the next animate call then clears the
 * board and starts the step from sub-step 0.
 */
package com.torrarix.kahalagame;

import com.torrarix.kahalagame.base.Board;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

////////////////////////////////////////////////////////////////////////////

public class GameTutorial extends Game
{
	/**
	 * Action codes read from STEPS are handled in startAction, continueAction or both, so the
	 * codes must stay distinct across all the groups below.
	 */
	private static final int CLEAR_ALL = 1;
	private static final int CLEAR_CIRCLE = 2;
	private static final int CLEAR_LEGEND = 3;
	private static final int PREVENT_TOUCH = 4;
	private static final int FLASH_NEXT = 5;

	private static final int BOARD_007000 = 20;
	private static final int LEGEND_PLAY_EXAMPLE = 21;

	private static final int WAIT_FOR_PLAYED = 23;
	private static final int LEGEND_UNDO = 24;

	private static final int BOARD_004000 = 30;
	private static final int LEGEND_PLAY_PLEASE = 31;
	private static final int LEGEND_PLAY_AGAIN = 32;

	private static final int BOARD_030000_050000 = 41;
	private static final int LEGEND_PLAY_CAPTURE = 42;

	private static final int BOARD_300311_000005 = 51;
	private static final int LEGEND_GET_5_BALLS = 52;
	private static final int WAIT_FOR_5_BALLS = 53;
	private static final int LEGEND_TRY_AGAIN_5_BALLS = 54;
	private static final int LEGEND_CONGRATULATIONS = 55;

	private static final int BOARD_004300_030001 = 61;
	private static final int LEGEND_GET_10_BALLS = 62;
	private static final int WAIT_FOR_10_BALLS = 63;
	private static final int LEGEND_TRY_AGAIN_10_BALLS = 64;
	private static final int LEGEND_READY_TO_PLAY = 65;

	private static final int LEGEND_OWNER_PITS = 10;
	private static final int SHOW_OWNER_PITS = 11;
	private static final int LEGEND_OTHER_PITS = 12;
	private static final int SHOW_OTHER_PITS = 13;

	// - - - - - - -  ....  - - - - - - - - - - - - - - - - - - - - - - - -

	private static final int AUTHORIZE = 1000;	// + pit index, allows playing only that pit

	/**
	 * Only the offsets used in STEPS have switch cases: pits 2 and 6 for this and AUTHORIZE, and 5
	 * for GO_BACK. A new offset needs its own matching case.
	 */
	private static final int FLASHING_CIRCLE = 1100;	// + pit index to flash
	private static final int GO_BACK = 1200;	// + number of sub steps to go back before this one

	/**
	 * Delay for sub-steps that end on an event. elapsed cannot reach it in practice, so
	 * continueAction has to end the sub-step by setting timeLimit to 0.
	 */
	private static final int WAIT = Integer.MAX_VALUE;

	/**
	 * Read as STEPS[step][subStep] = {delay, action}, and the delay becomes timeLimit when the
	 * sub-step starts. Each step ends with FLASH_NEXT and a 10000 delay, which mostly leaves
	 * moving on to nextStep while the forward control blinks.
	 */
	private static final int STEPS[][][] = {
		// each line = subPoints : { delay , action },...

		{ { 1, LEGEND_OWNER_PITS }, { 4, SHOW_OWNER_PITS },
				{ 1, CLEAR_ALL },
				{ 1, LEGEND_OTHER_PITS }, { 4, SHOW_OTHER_PITS },
				{ 0, CLEAR_ALL },
				{ 10000, FLASH_NEXT } },

		{ { 0, PREVENT_TOUCH }, { 2, BOARD_007000 },
				{ 0, AUTHORIZE + 2 },  { 2, LEGEND_PLAY_EXAMPLE },
				{ WAIT, FLASHING_CIRCLE + 2 },
				{ 0, CLEAR_LEGEND }, { 4, CLEAR_CIRCLE },
				{ 0, AUTHORIZE + 6 }, { 2, LEGEND_UNDO },
				{ WAIT, FLASHING_CIRCLE + 6 },
				{ 0, CLEAR_CIRCLE },
				{ 0, CLEAR_LEGEND },
				{ 10000, FLASH_NEXT } },

		{ { 1, BOARD_004000 },
				{ 3, LEGEND_PLAY_PLEASE }, { WAIT, WAIT_FOR_PLAYED },
				{ 3, CLEAR_LEGEND }, { 3, LEGEND_PLAY_AGAIN }, { WAIT, WAIT_FOR_PLAYED },
				{ 0, CLEAR_LEGEND },
				{ 10000, FLASH_NEXT } },

		{ { 1, BOARD_030000_050000 },
				{ 3, LEGEND_PLAY_PLEASE }, { WAIT, WAIT_FOR_PLAYED },
				{ 5, CLEAR_LEGEND }, { 15, LEGEND_PLAY_CAPTURE },
				{ 0, CLEAR_LEGEND },
				{ 10000, FLASH_NEXT } },

		{ { 1, BOARD_300311_000005 },
				{ 3, LEGEND_GET_5_BALLS }, { WAIT, WAIT_FOR_PLAYED },
				{ 0, CLEAR_LEGEND }, { WAIT, WAIT_FOR_5_BALLS },
				{ 3, LEGEND_TRY_AGAIN_5_BALLS }, { 3, BOARD_300311_000005 },
				{ 0, GO_BACK + 5 },  { 5, LEGEND_CONGRATULATIONS },
				{ 0, CLEAR_LEGEND },
				{ 10000, FLASH_NEXT } },

		{ { 1, BOARD_004300_030001 },
				{ 3, LEGEND_GET_10_BALLS }, { WAIT, WAIT_FOR_PLAYED },
				{ 0, CLEAR_LEGEND }, { WAIT, WAIT_FOR_10_BALLS },
				{ 3, LEGEND_TRY_AGAIN_10_BALLS }, { 3, BOARD_004300_030001 },
				{ 0, GO_BACK + 5 },  { 10, LEGEND_READY_TO_PLAY },
				{ 0, CLEAR_LEGEND },
				{ 10000, FLASH_NEXT } },
	};

	private ActivityTutorial activityTutorial;

	/**
	 * A subStep of -1 means the step is about to start again, and the next animate call moves it
	 * to sub-step 0.
	 */
	public int step;
	public int subStep;
	/**
	 * Time since the current sub-step started. It is checked against timeLimit and also drives the
	 * blink and cycle effects in continueAction.
	 */
	private float elapsed;
	/**
	 * Time since the current step started or restarted, used by previousStep.
	 */
	private float elapsedInStep;
	private int timeLimit;
	/**
	 * Box index passed to layout.updateAdvice to draw the circle, or NONE for no circle.
	 */
	private int boxCircled;

	/**
	 * Requires renderer.mActivity to be an ActivityTutorial, or the cast throws. Sets step 0 and
	 * subStep -1 so the first animate call starts the first sub-step.
	 */
	GameTutorial(SpecRenderer spec)
	{
		renderer = spec;
		setState(State.STARTING);

		boards = new Vector<>();

		activityTutorial = (ActivityTutorial)renderer.mActivity;

		clearAll();
		step = 0;
		subStep = -1;
		showStep();

		activityTutorial.setForward(true);
	}

	@Override
	public void initAnimationViewPosition()
	{
		animationViewPosition =
				App.getTopLeft(activityTutorial.mGlAnimationView);
	}

	/**
	 * Replaces the whole board history with this one board, drops any pending undo and rebuilds
	 * the layout on it. Every preset board goes through this method.
	 */
	private void updateBoards(Board board)
	{
		undoStroke = NONE;
		boards.clear();
		boards.add(board);
		layout = new BoardLayout(board, this);
	}

	private void clearCircle()
	{
		boxCircled = NONE;
		layout.updateAdvice(boxCircled);
		// All bits set means no pit restriction, unlike PREVENT_TOUCH (mask 0) or AUTHORIZE (a
		// single bit).
		playMask = -1;
	}
	private void clearLegend()
	{
		activityTutorial.setLegend("");
	}

	private void showStep()
	{
		// For example, step 0 shows "Tutorial 1 / 6".
		activityTutorial.setStep("Tutorial " + (step + 1) + " / " + STEPS.length);
	}

	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

	private void clearAll()
	{
		updateBoards(new Board(0, 0, false, Board.KALAHA_PLAYER_A, true));
		clearCircle();
		clearLegend();
	}

	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

	private void startAction(int action)
	{

		// -- actions --

		switch(action)
		{

			case CLEAR_ALL:
				clearAll();
				break;
			case CLEAR_CIRCLE:
				clearCircle();
				break;
			case CLEAR_LEGEND:
				clearLegend();
				break;

			case GO_BACK + 5:
				// Subtracts 6, one more than the offset, because animate adds 1 to subStep before
				// the next sub-step runs. From sub-step 7 this lands on 1, and the next frame
				// starts sub-step 2 (WAIT_FOR_PLAYED), five before this one. Setting timeLimit to
				// 0 makes that happen on the next frame.
				subStep -= action - GO_BACK + 1;
				timeLimit = 0;
				break;

			case PREVENT_TOUCH:
				playMask = 0;
				break;
			case AUTHORIZE + 2:
			case AUTHORIZE + 6:
				// For example, AUTHORIZE + 2 gives the mask 1 << 2 = 4, so only pit 2 can be
				// played.
				playMask = 1 << (action - AUTHORIZE);
				break;

			case BOARD_004000:
				Board board = new Board(0, 0, false, Board.KALAHA_PLAYER_A, true);

				// Presets write ball counts straight into boxes by index on an otherwise empty
				// board.
				board.boxes[2] = 4;
				board.boxes[11] = 3;
				updateBoards(board);

				break;

			case LEGEND_PLAY_PLEASE:

				activityTutorial.setLegend("Please play.");
				break;

			case LEGEND_PLAY_AGAIN:

				activityTutorial.setLegend("As your last ball has been dropped in your kalaha,\n" +
						" you can play again.");
				break;

			case LEGEND_UNDO:

				activityTutorial.setLegend("Tap on your kalaha to undo.");
				break;

			case BOARD_007000:

				board = new Board(0, 0, false, Board.KALAHA_PLAYER_A, true);
				board.boxes[2] = 7;
				updateBoards(board);
				break;

			case BOARD_030000_050000:

				board = new Board(0, 0, false, Board.KALAHA_PLAYER_A, true);

				board.boxes[1] = 3;
				board.boxes[8] = 5;
				board.boxes[12] = 1;
				updateBoards(board);
				break;

			case LEGEND_PLAY_EXAMPLE:

				activityTutorial.setLegend("Simply tap on non empty pit to play.");
				break;

			case LEGEND_PLAY_CAPTURE:

				activityTutorial.setLegend("As your last ball has been dropped in your own empty pit,\n all" +
						" balls of the opposite pit have been captured.");
				break;

			case BOARD_300311_000005:

				board = new Board(0, 0, false, Board.KALAHA_PLAYER_A, true);

				board.boxes[0] = 3;
				board.boxes[3] = 3;
				board.boxes[4] = 1;
				board.boxes[5] = 1;
				board.boxes[11] = 5;
				updateBoards(board);
				break;

			case LEGEND_TRY_AGAIN_5_BALLS:
				activityTutorial.setLegend("We can get 5 balls before opponent turn.\nPlease try again.");
				break;
			case LEGEND_CONGRATULATIONS:
				activityTutorial.setLegend("Congratulations!");
				break;

			case LEGEND_GET_5_BALLS:
				activityTutorial.setLegend("Try to get 5 balls in your kalaha\nbefore opponent turn.");
				break;

			case BOARD_004300_030001:

				board = new Board(0, 0, false, Board.KALAHA_PLAYER_A, true);

				board.boxes[2] = 4;
				board.boxes[3] = 3;
				board.boxes[8] = 3;
				board.boxes[12] = 1;
				updateBoards(board);
				break;

			case LEGEND_READY_TO_PLAY:
				activityTutorial.setLegend("Congratulations! You are now ready to play.");
				break;

			case LEGEND_TRY_AGAIN_10_BALLS:
				activityTutorial.setLegend("We can get 10 balls before opponent turn.\nPlease try again.");
				break;

			case LEGEND_GET_10_BALLS:
				activityTutorial.setLegend("Try to get 10 balls in your kalaha\nbefore opponent turn.");
				break;

			case LEGEND_OTHER_PITS:
				activityTutorial.setLegend("These are opponent's pits and kalaha.");
				break;

			case LEGEND_OWNER_PITS:
				activityTutorial.setLegend("These are your 6 pits ... and your kalaha.");
				break;

			default:
		}
	}

	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

	private void continueAction(int action)
	{
		switch(action)
		{

			// --

			case FLASH_NEXT:
				// elapsed * 4 counts quarter ticks, which cycle through 0, 1 and 2. The control is
				// off on tick 0 and on for ticks 1 and 2. For example, at elapsed 0.6 the tick is
				// 2 (on), and at 0.8 it is 3 % 3 = 0 (off).
				activityTutorial.setForward((int)(elapsed * 4)%3 != 0);
				break;

			// --

			case SHOW_OTHER_PITS:
					// Over the sub-step's delay of 4, elapsed/4*14 runs from 0 to 14, so the
					// circle walks boxes 7 to 13 twice. For example, at elapsed 1.0 the value is
					// 3.5, which truncates to 3, giving box 10.
					boxCircled = 7 + ((int)(elapsed/4 * 14)) % 7;
					layout.updateAdvice(boxCircled);
				break;
			case SHOW_OWNER_PITS:
				// Same sweep as above over boxes 0 to 6.
				boxCircled = ((int)(elapsed/4 * 14)) % 7;
				layout.updateAdvice(boxCircled);
				break;

			case FLASHING_CIRCLE + 2:
			case FLASHING_CIRCLE + 6:
				// Uses the same blink pattern as FLASH_NEXT on the authorized pit. Once a move is
				// animating (movingNb > 0), the wait ends, so the script goes on after the player
				// taps that pit.
				boxCircled = ((int)(elapsed * 4)%3 != 0) ? (action - FLASHING_CIRCLE) : NONE;
				layout.updateAdvice(boxCircled);
				if (layout.movingNb > 0)
					timeLimit = 0;
				break;

			// Ends the wait as soon as any move starts animating.
			case WAIT_FOR_PLAYED:
				if (layout.movingNb > 0)
					timeLimit = 0;
				break;

			case WAIT_FOR_5_BALLS:
			{
				Board actBoard = boards.lastElement();
				// Waits until the turn has passed to player B or player A's kalaha holds 5, no
				// balls are moving, and moveIndex equals moves.size(). With 5 balls, subStep jumps
				// onto the GO_BACK sub-step, so the next advance lands on the congratulations.
				// Otherwise the try-again sub-steps that follow run next.
				if ((actBoard.player == Board.KALAHA_PLAYER_B || actBoard.boxes[Board.KALAHA_PLAYER_A] == 5) &&
						layout.movingNb == 0 && actBoard.moveIndex == actBoard.moves.size())
				{
					timeLimit = 0;
					if (actBoard.boxes[Board.KALAHA_PLAYER_A] == 5)
						subStep +=3;
				}
				break;
			}

			case WAIT_FOR_10_BALLS:
			{
				Board actBoard = boards.lastElement();
				// Only the turn passing to player B ends this wait. With 10 balls in player A's
				// kalaha, the +3 skips the try-again legend, the board reset and GO_BACK.
				if (actBoard.player == Board.KALAHA_PLAYER_B &&
						layout.movingNb == 0 && actBoard.moveIndex == actBoard.moves.size())
				{
					timeLimit = 0;
					if (actBoard.boxes[Board.KALAHA_PLAYER_A] == 10) //10 balls
						subStep +=3;
				}
				break;
			}

			default:
		}
	}

	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

	@Override
	public void animate(float elapsedSec)
	{
		// Start of a step: clear the board and set timeLimit to 0 so this same frame moves on to
		// sub-step 0.
		if (subStep == -1)
		{
			clearAll();
			timeLimit = 0;
			this.elapsedInStep = 0;
		}

		elapsed += elapsedSec;
		elapsedInStep += elapsedSec;

		// -- next sub step --

		if (elapsed > timeLimit)
		{
			elapsed = 0;

			subStep++;
			if (subStep >= STEPS[step].length)
			{
				step++;
				showStep();
				// After the last step the tutorial finishes, and step wraps to 0 so that
				// STEPS[step] stays in range.
				if (step >= STEPS.length)
				{
					finish();
					step = 0;
				}
				subStep = -1;
			}

			// -- start substep --

			else if (subStep >= 0)
			{
				timeLimit = STEPS[step][subStep][0];
				startAction(STEPS[step][subStep][1]);
			}
		}

		// -- continue substep --

		if (subStep >= 0)
		{
			// Runs on every frame, including the frame where the sub-step started, so waits and
			// animations react at once.
			continueAction(STEPS[step][subStep][1]);
		}

		super.animate(elapsedSec);
	}

	private void finish()
	{
		activityTutorial.actionFinish();
	}

	@Override
	public void draw(GL10 gl)
	{
		layout.drawTutorial(gl);
	}

	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

	public void nextStep()
	{
		// Moving to a new step only resets subStep; animate then clears the board and starts it.
		// On the last step this finishes the tutorial instead.
		activityTutorial.setForward(true);
		if (step < STEPS.length - 1)
		{
			subStep = -1;
			step++;
			showStep();
		}
		else
		{
			finish();
		}
	}

	/**
	 * Goes back a step only within the first 3 units of the current step; later, or on step 0, it
	 * restarts the current step. animate resets elapsedInStep when a step restarts, so the 3-unit
	 * window starts over too.
	 */
	public void previousStep()
	{
		activityTutorial.setForward(true);

		// goes to the previous step only if the current one has just started
		if (elapsedInStep >= 3 || step <= 0)
			subStep = -1;
		else
		{
			subStep = -1;
			step--;
			showStep();
		}
	}
}

////////////////////////////////////////////////////////////////////////////
