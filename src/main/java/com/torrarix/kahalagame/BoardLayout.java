/*
 * Keeps the displayed board in sync with the game: one Box per board position, one Ball per
 * marble, two textured quad batches and one colored quad for the capture stroke. The constructor
 * sums the balls of the given Board, spreads them on a circle, hands them to their boxes, then
 * builds the GL shapes. Quad indices are shared conventions: mainGl1 holds the board image, the
 * play indication, then two digit quads per box, while mainGl2 holds two heads, the advice circle,
 * then one quad per ball. animate() advances balls and boxes, which call back updateCount() and
 * updateBallCoordinates(), pulses a head and steps the play indication; draw() renders the result.
 */
package com.torrarix.kahalagame;

import com.torrarix.gl.GlShape;
import com.torrarix.gl.GlShapeColor;
import com.torrarix.gl.GlShapeTexture;
import com.torrarix.gl.GlTable;
import com.torrarix.gl.GlTextureRegion;
import com.torrarix.kahalagame.base.Board;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/** Represents the displayed Kahala board. */
public class BoardLayout {

  /**
   * Quads placed ahead of the variable parts: 2 in mainGl1 (board image, play indication) before
   * the count digits, 3 in mainGl2 (two heads, advice) before the balls.
   */
  private static final int NB_SPRITES_BEFORE_COUNTS = 2,
      NB_SPRITES_BEFORE_BALLS = NB_SPRITES_BEFORE_COUNTS + 1;
  /**
   * Indexed by ball number; ball i is drawn by mainGl2 quad i + NB_SPRITES_BEFORE_BALLS.
   */
  private final Ball balls[];
  private final Box boxes[];
  private int nbTotalBalls;

  /**
   * OpenGL shapes:<ul>
   * <li>mainGl1: kalaha, play indication and counts, drawn with texture1.</li>
   * <li>mainGl2: heads, advice and balls, drawn with texture2.</li></ul>
   */

  private GlShapeTexture mainGl1, mainGl2;

  private GlShapeColor captureGl;
  /**
   * flashingCounter is the time fed to the head pulse sine, and flashingSize keeps the previous
   * sine value so a sign change can be detected.
   */
  private float flashingCounter, flashingSize;
  /**
   * playCounter counts pulse half-periods since the play indication last changed and selects the
   * step of a three-step blink cycle.
   */
  private int flashingPlayer, playCounter;

  /** Play indication currently displayed. */
  private Game.Play playIndication;
  private final GlTable textureTable;

  public Game game;
  /**
   * Raised by Box when a ball that had no destination is given one.
   */
  int movingNb;

  /** When not visible, a quad is positioned here. */
  private static final float OUT_OF_SCREEN = 10f;

  /*
   * Play indication
   */
  private final static float Y_POSITION_AI_HEAD = 0.04f;
  private final static float X_POSITION_AI_HEAD = 0.04f;
  private final static float X_POSITION_PLAY = 0.085f;
  private final static float NORMAL_SIZE_AI_HEAD = 0.07f;
  private final static float EXTRA_SIZE_AI_HEAD = 0.01f;
  private final static float SIZE_ADVICE = 0.145f;
  /** Duration of the capture animation, in seconds. */
  private static final float CAPTURE_ANIMATION_DURATION = 0.4f;

  /*
   * Count indications
   */
  /** Reference position (X coordinate) for count of kalaha boxes. */
  private final static float X_POSITION_COUNT_KALAHA = 0.12f;
  /**
   * Seconds left in the capture stroke; it is drawn only while this is positive.
   */
  private float captureCountdown;
  private int captureFrom, captureTo;
  /**
   * Last count written per box, so unchanged counts skip the GL update.
   */
  private int[] countValue;

  /**
   * @param board      initial number of balls in each box
   * @param game       the displayed game
   */
  BoardLayout(Board board, Game game) {
    this.game = game;
    playIndication = Game.Play.NO_PLAY;

    // The total ball count sizes both the ball array and every box, so any single box can hold all
    // the balls.
    for (int i = 0; i < Board.TOTAL_BOXES_NB; ++i)
      nbTotalBalls += board.boxes[i];

    balls = new Ball[nbTotalBalls];
    boxes = new Box[Board.TOTAL_BOXES_NB];
    // idx runs across all boxes, so ball numbers are contiguous from 0 to nbTotalBalls - 1
    // whatever the distribution.
    for (int index = 0, idx = 0; index < Board.TOTAL_BOXES_NB; ++index) {
      boxes[index] = new Box(this, index, nbTotalBalls);
      for (int i = 0; i < board.boxes[index]; ++i) {
        balls[idx] = new Ball(this, idx);
        // Start positions are evenly spaced on a circle of radius 0.2; with 48 balls, ball 12 sits
        // at angle π/2, i.e. (0, 0.2). addNewBall then gives each a destination inside its box.
        balls[idx].pos.x = (float) Math.cos(2 * (float) Math.PI * idx / balls.length) * 0.2f;
        balls[idx].pos.y = (float) Math.sin(2 * (float) Math.PI * idx / balls.length) * 0.2f;
        balls[idx].pos.z = -this.game.renderer.zForWidth1 * .8f;
        boxes[index].addNewBall(balls[idx]);
        idx++;
      }
    }
    // Must be set before the prepare methods, which all read sprites from it.
    textureTable = this.game.renderer.textureTable;
    prepareMainDraw1();
    prepareMainDraw2();
    prepareCaptureDraw();
  }

  /**
   * A different target moves the top ball of the source box; the same box only triggers
   * pseudoMove. The source box must hold a ball, since removeLastBall returns null otherwise.
   */
  void moveBall(int from, int to) {
    if (to != from) {
      Ball b = boxes[from].removeLastBall();
      boxes[to].addNewBall(b);
    } else
      boxes[to].pseudoMove();
  }

  private void prepareMainDraw1() {
    countValue = new int[Board.TOTAL_BOXES_NB];
    // Capacity is NB_SPRITES_BEFORE_COUNTS quads plus two digit quads per box.
    mainGl1 = new GlShapeTexture(GlShape.NB_COORDS_3D, NB_SPRITES_BEFORE_COUNTS + 2 * Board.TOTAL_BOXES_NB, false,
        game.renderer.texture1.sprite);
    // Board image as quad 0, centered at the origin with half-size 0.5.
    mainGl1.addXYZST(0, 0, 0, .5f, textureTable.spritesById.get(game.renderer.idKalaha));
    // reserve space for the play indication and the two chars of each box (4 vertices of 5 floats per quad)
    for (int i = 0; i < (NB_SPRITES_BEFORE_COUNTS - 1 + 2 * Board.TOTAL_BOXES_NB) * 4 * 5; ++i)
      mainGl1.addCoordinate(0);
    // Quads can only be rewritten through updateXYZST after the definition is closed, hence the
    // zero padding first.
    mainGl1.endDefinition();
    // The play indication starts off screen.
    mainGl1.updateXYZST(NB_SPRITES_BEFORE_COUNTS - 1, OUT_OF_SCREEN, OUT_OF_SCREEN, textureTable.textTab[2][0], true);
    for (int i = 0; i < Board.TOTAL_BOXES_NB; ++i) {
      // Seeding with -1 defeats updateCount's equality shortcut so every box gets real digit quads
      // showing 0.
      countValue[i] = -1;
      updateCount(i, 0);
    }
  }

  private void prepareMainDraw2() {

    mainGl2 = new GlShapeTexture(GlShape.NB_COORDS_3D, NB_SPRITES_BEFORE_BALLS + nbTotalBalls, false,
        game.renderer.texture2.sprite);
    GlTextureRegion headTexture = textureTable.spritesById.get(R.drawable.head);
    GlTextureRegion aiTexture = textureTable.spritesById.get(R.drawable.ai);

    // Player A head is quad 0, below-right of the center.
    mainGl2.addXYZST(X_POSITION_AI_HEAD, -Y_POSITION_AI_HEAD, 0, NORMAL_SIZE_AI_HEAD / 2, headTexture);

    // Quad 1 is a second head online, a vertically mirrored head when player B's side is reversed,
    // and the AI picture otherwise.
    if (game.settings.isOnline)
      mainGl2.addXYZST(-X_POSITION_AI_HEAD, Y_POSITION_AI_HEAD, 0, NORMAL_SIZE_AI_HEAD / 2, headTexture);
    else if (game.settings.reverseDisplayForPlayerB)
      mainGl2.addXYZST(-X_POSITION_AI_HEAD, Y_POSITION_AI_HEAD, 0, NORMAL_SIZE_AI_HEAD / 2, -NORMAL_SIZE_AI_HEAD / 2, headTexture);
    else
      mainGl2.addXYZST(-X_POSITION_AI_HEAD, Y_POSITION_AI_HEAD, 0, NORMAL_SIZE_AI_HEAD / 2, aiTexture);

    // Advice circle is quad 2, parked off screen until updateAdvice places it.
    mainGl2.addXYZST(OUT_OF_SCREEN, OUT_OF_SCREEN, 0, SIZE_ADVICE / 2,
        textureTable.spritesById.get(R.drawable.circle));


    for (int i = 0; i < nbTotalBalls; ++i) {
      // Marble textures cycle through the resource list, so ball i uses entry i modulo its length.
      GlTextureRegion t = textureTable.spritesById.get(SpecRenderer.MARBLES_RESOURCES_ID[i % SpecRenderer.MARBLES_RESOURCES_ID.length]);
      mainGl2.addXYZST(balls[i].pos.x, balls[i].pos.y, balls[i].pos.z, Ball.RADIUS, t);
    }
    mainGl2.endDefinition();
  }

  void updateBallCoordinates(int ballIndex, Point3D pos) {
    if (mainGl2 == null) return;
    mainGl2.updateXYZ(ballIndex + NB_SPRITES_BEFORE_BALLS, pos.x, pos.y, pos.z, Ball.RADIUS);
  }

  /**
   * A box index of -1 hides the advice circle.
   */
  void updateAdvice(int boxIndex) {
    if (mainGl2 == null) return;
    float x = OUT_OF_SCREEN;
    float y = OUT_OF_SCREEN;
    if (boxIndex != -1) {
      x = boxes[boxIndex].refCenter.x;
      y = boxes[boxIndex].refCenter.y;
    }
    // Around a kalaha the circle gets its first size doubled, stretching it to the elongated
    // store.
    if (boxIndex == Board.KALAHA_PLAYER_A || boxIndex == Board.KALAHA_PLAYER_B) mainGl2.updateXYZ(2, x, y, 0, SIZE_ADVICE, SIZE_ADVICE / 2);
    else mainGl2.updateXYZ(2, x, y, 0, SIZE_ADVICE / 2);
  }

  void updateCount(int boxIndex, int value) {
    // Box.animate calls this every frame, so returning on an unchanged value avoids rewriting
    // buffers each frame.
    if (value == countValue[boxIndex]) return;
    if (mainGl1 == null) return;

    countValue[boxIndex] = value;
    // Displayed value is clamped to 0..99, e.g. 123 shows as 99 and -3 as 0.
    int val = value < 0 ? 0 : value;
    val = val > 99 ? 99 : val;
    float x, y;
    int textTex;
    if (boxIndex <= Board.KALAHA_PLAYER_B) {
      // Board; either 'big' boxes, or normal boxes
      if (boxIndex == Board.KALAHA_PLAYER_A) { // A kalaha
        x = X_POSITION_COUNT_KALAHA;
        y = -Y_POSITION_AI_HEAD;
        textTex = 0;
      } else if (boxIndex == Board.KALAHA_PLAYER_B) { // B kalaha
        x = -X_POSITION_COUNT_KALAHA;
        y = Y_POSITION_AI_HEAD;
        textTex = 0;
      } else {
        // With counts turned off, regular boxes keep their digits off screen.
        if (!game.settings.showCount) {   // normal box
          x = OUT_OF_SCREEN;
          y = OUT_OF_SCREEN;
          textTex = 1;
        } else {
          x = boxes[boxIndex].refCenter.x;
          y = 0.5f * SpecRenderer.TEXT_SIZES[1] + 0.25f;
          // Boxes on the lower half place their count below the board instead of above.
          if (boxes[boxIndex].refCenter.y < 0) y = -y;
          textTex = 1;
        }
      }
    } else { // indexes beyond the board boxes
      x = 0.45f;
      // Extra indices are stacked in a column at x = 0.45; index 15 gives y = (15 - 13 - 0.5 - 2)
      // * 0.05 = -0.025.
      y = (boxIndex - 13 - .5f - 2) * 0.05f;
      textTex = 1;
    }
    // Digits of player B's boxes and kalaha are flipped when the display is reversed for player B.
    boolean inverted = boxIndex > Board.KALAHA_PLAYER_A && boxIndex <= Board.KALAHA_PLAYER_B &&
        game.settings.reverseDisplayForPlayerB;
    GlTextureRegion rights[] = new GlTextureRegion[]{
        textureTable.textTab[textTex][val / 10], textureTable.textTab[textTex][val % 10]};

    // A single digit is centered on x and the tens quad is hidden; for 7 the tens quad goes off
    // screen and '7' sits at x.
    if (value < 10) {  // To center the count, it is better to hide the left side
      mainGl1.updateXYZST(NB_SPRITES_BEFORE_COUNTS + 2 * boxIndex, OUT_OF_SCREEN, OUT_OF_SCREEN, rights[0], inverted);
      mainGl1.updateXYZST(NB_SPRITES_BEFORE_COUNTS + 2 * boxIndex + 1, x, y, rights[1], inverted);
    } else if (inverted) {
      mainGl1.updateXYZST(NB_SPRITES_BEFORE_COUNTS + 2 * boxIndex + 0, x + rights[0].width_2 - .002f, y, rights[0], true);
      mainGl1.updateXYZST(NB_SPRITES_BEFORE_COUNTS + 2 * boxIndex + 1, x - rights[1].width_2 + .002f, y, rights[1], true);
    } else {
      // For 42, '4' goes to x - width_2 + 0.002 and '2' to x + width_2 - 0.002, the 0.002 pulling
      // the pair slightly together.
      mainGl1.updateXYZST(NB_SPRITES_BEFORE_COUNTS + 2 * boxIndex + 0, x - rights[0].width_2 + .002f, y, rights[0], false);
      mainGl1.updateXYZST(NB_SPRITES_BEFORE_COUNTS + 2 * boxIndex + 1, x + rights[1].width_2 - .002f, y, rights[1], false);
    }
  }

  private void prepareCaptureDraw() {
    // One quad whose four vertices each take six floats, the 2D position first; the positions here
    // are placeholders that updateCaptureAnimation rewrites.
    captureGl = new GlShapeColor(GlShape.NB_COORDS_2D, 1);

    captureGl.addCoordinate(-0.01f);
    captureGl.addCoordinate(-0.1f);
    captureGl.addCoordinate(0);
    captureGl.addCoordinate(0);
    captureGl.addCoordinate(1);
    captureGl.addCoordinate(1);

    captureGl.addCoordinate(-0.01f);
    captureGl.addCoordinate(0.1f);
    captureGl.addCoordinate(0);
    captureGl.addCoordinate(1);
    captureGl.addCoordinate(0);
    captureGl.addCoordinate(1);

    captureGl.addCoordinate(0.01f);
    captureGl.addCoordinate(-0.1f);
    captureGl.addCoordinate(1);
    captureGl.addCoordinate(0);
    captureGl.addCoordinate(0);
    captureGl.addCoordinate(1);

    captureGl.addCoordinate(0.01f);
    captureGl.addCoordinate(0.1f);
    captureGl.addCoordinate(0);
    captureGl.addCoordinate(1);
    captureGl.addCoordinate(0);
    captureGl.addCoordinate(1);

    captureGl.endDefinition();
  }

  private void updateCaptureAnimation(float x, float yBottom, float yTop) {
    // Half-width is 2% of the length; a 0.3 long stroke is 0.012 wide.
    float hSize = (yTop - yBottom) * 0.02f;
    // Vertex order left-bottom, left-top, right-bottom, right-top matches prepareCaptureDraw; only
    // the two position floats are overwritten.
    FloatBuffer fb = captureGl.getFloatBuffer(0, 0);
    fb.put(x - hSize);
    fb.put(yBottom);
    fb = captureGl.getFloatBuffer(1, 0);
    fb.put(x - hSize);
    fb.put(yTop);
    fb = captureGl.getFloatBuffer(2, 0);
    fb.put(x + hSize);
    fb.put(yBottom);
    fb = captureGl.getFloatBuffer(3, 0);
    fb.put(x + hSize);
    fb.put(yTop);
  }

  void draw(GL10 gl) {
    mainGl1.draw(gl, 0, mainGl1.nbQuad);
    mainGl2.draw(gl, 0, mainGl2.nbQuad);
    if (captureCountdown > 0) drawCaptureAnimation(gl);
  }

  /**
   * Tutorial view draws only the board image from mainGl1, so no play indication or counts, and
   * mainGl2 from the advice quad onward, so no heads.
   */
  void drawTutorial(GL10 gl) {
    mainGl1.draw(gl, 0, 1);
    mainGl2.draw(gl, NB_SPRITES_BEFORE_BALLS - 1, mainGl2.nbQuad);
    if (captureCountdown > 0) drawCaptureAnimation(gl);
  }

  private void drawCaptureAnimation(GL10 gl) {
    // Remaining fraction runs from 1 to 0 and is eased quadratically: 0.25 becomes 0.125, 0.75
    // becomes 0.875.
    float x = captureCountdown / CAPTURE_ANIMATION_DURATION;
    if (x < .5f) x = 2 * x * x;
    else {
      x = 1 - x;
      x = 1 - 2 * x * x;
    }
    float xPos = boxes[captureFrom].refCenter.x;
    float yItem = boxes[captureFrom].refCenter.y * .8f;
    float yKalaha = boxes[captureTo].refCenter.y * .8f;
    // First half: the stroke grows from the box toward the kalaha; at x = 2 it has zero length, at
    // x = 1 it spans the whole way.
    if (x > .5f) {
      x *= 2;
      float yTop = yKalaha * (2 - x) + yItem * (x - 1);
      updateCaptureAnimation(xPos, yItem, yTop);
    } else
      updateCaptureAnimation(xPos, x * 2 * yItem + (1 - 2 * x) * yKalaha, yKalaha);
    captureGl.draw(gl, 0, 1);
  }

  void animate(float time) {
    for (Ball b : balls) b.animate(time);
    for (int index = 0; index < Board.TOTAL_BOXES_NB; index++) boxes[index].animate(time);

    flashingCounter += time;
    // A sine of period 2π/3 ≈ 2.1 s changes sign about every 1.05 s; change marks such a crossing
    // between two frames.
    float x = (float) Math.sin(3 * flashingCounter);
    boolean change = flashingSize * x < 0;
    if (change) flashingPlayer = game.strokePlayer;
    else {
      // When no head was pulsing and a stroke player appears, the pulse restarts from zero instead
      // of waiting for the next crossing.
      if (flashingPlayer == -1 && game.strokePlayer != -1) {
        flashingCounter = 0;
        flashingPlayer = game.strokePlayer;
      }
    }
    flashingSize = x;
    // Half-size oscillates between 0.03 and 0.04; only the flashing player's head is resized, the
    // other keeps its last size.
    float s = (NORMAL_SIZE_AI_HEAD + EXTRA_SIZE_AI_HEAD * x) / 2;
    if (mainGl2 != null) {
      if (flashingPlayer == Board.KALAHA_PLAYER_A) mainGl2.updateXY(0, X_POSITION_AI_HEAD, -Y_POSITION_AI_HEAD, s);
      if (flashingPlayer == Board.KALAHA_PLAYER_B) {
        if (game.settings.reverseDisplayForPlayerB)
          mainGl2.updateXY(1, -X_POSITION_AI_HEAD, Y_POSITION_AI_HEAD, s, -s);
        else
          mainGl2.updateXY(1, -X_POSITION_AI_HEAD, Y_POSITION_AI_HEAD, s);
      }
    }

    if (game.playIndication != playIndication) {
      playIndication = game.playIndication;
      // A new indication restarts its cycle at the hidden step.
      playCounter = 0;
    }
    if (change) updatePlayIndication();
    // The countdown goes below zero unchecked; only its sign matters.
    captureCountdown -= time;
  }

  /**
   * Updates the play indication sprite according to the current indication and the play counter.
   */
  private void updatePlayIndication() {
    Game.Play mustShow = Game.Play.NO_PLAY;
    // Each step lasts one pulse half-period: a plain turn blinks hidden, shown, shown; a replay
    // cycles hidden, plain turn, replay.
    switch (playIndication) {
      case PLAYER_A:    // Hidden one step out of three
      case PLAYER_B:
        mustShow = (playCounter % 3) == 0 ? Game.Play.NO_PLAY : playIndication;
        break;
      case PLAYER_A_AGAIN:
        switch (playCounter % 3) {
          case 0:
            mustShow = Game.Play.NO_PLAY;
            break;
          case 1:
            mustShow = Game.Play.PLAYER_A;
            break;
          case 2:
            mustShow = Game.Play.PLAYER_A_AGAIN;
            break;
        }
        break;
      case PLAYER_B_AGAIN:
        switch (playCounter % 3) {
          case 0:
            mustShow = Game.Play.NO_PLAY;
            break;
          case 1:
            mustShow = Game.Play.PLAYER_B;
            break;
          case 2:
            mustShow = Game.Play.PLAYER_B_AGAIN;
            break;
        }
        break;
    }

    if (mainGl1 != null)
      switch (mustShow) {
        case PLAYER_A:
          mainGl1.updateXYZST(1, -X_POSITION_PLAY, -Y_POSITION_AI_HEAD,
              textureTable.textTab[2][0], false);
          break;
        case PLAYER_B:
          // Player B's indication is flipped to face the opposite side.
          mainGl1.updateXYZST(1, X_POSITION_PLAY, Y_POSITION_AI_HEAD,
              textureTable.textTab[2][0], true);
          break;
        case PLAYER_A_AGAIN:
          mainGl1.updateXYZST(1, -X_POSITION_PLAY, -Y_POSITION_AI_HEAD,
              textureTable.textTab[2][1], false);
          break;
        case PLAYER_B_AGAIN:
          mainGl1.updateXYZST(1, X_POSITION_PLAY, Y_POSITION_AI_HEAD,
              textureTable.textTab[2][1], true);
          break;
        case NO_PLAY:
          mainGl1.updateXYZST(1, OUT_OF_SCREEN, OUT_OF_SCREEN,
              textureTable.textTab[2][0], false);
          break;
        default:
          break;
      }
    playCounter++;
  }

  int findBoxIndex(float x, float y) {
    // Hit-tests only board boxes, against a square of side 2 * Box.RADIUS around each fixed
    // refCenter; first match wins, -1 if none.
    for (int i = 0; i <= Board.KALAHA_PLAYER_B; ++i)
      if (x > boxes[i].refCenter.x - Box.RADIUS && x < boxes[i].refCenter.x + Box.RADIUS &&
          y > boxes[i].refCenter.y - Box.RADIUS && y < boxes[i].refCenter.y + Box.RADIUS)
        return i;
    return -1;
  }

  void startCaptureAnimation(int boxIndex, int kalaha) {
    // Starting a new capture replaces any stroke still running.
    captureCountdown = CAPTURE_ANIMATION_DURATION;
    captureFrom = boxIndex;
    captureTo = kalaha;
  }
}
