package com.torrarix.kahalagame;

import android.graphics.PointF;

/** A box of the board. */
public class Box {

  static final float RADIUS = 0.072f;

  /** Box centers, in pixels of the 1024-wide board texture. One element for both axis. */
  private static final int CENTER_POSITION[][] = new int[][]{
      // boxes 0 to 5
      {88, 428}, {254, 430}, {421, 431}, {600, 430}, {765, 431}, {931, 431},
      // kalaha 6
      {854, 263},
      // boxes 7 to 12
      {933, 84}, {766, 83}, {600, 82}, {423, 83}, {255, 83}, {90, 81},
      // kalaha 13
      {178, 254}};
  private static final float TRANSITORY_POSITION_RATIO = 0.8f;

  public PointF center;
  /** Reference center of the box, computed from CENTER_POSITION. */
  PointF refCenter;

  private PointF destCenter;
  private final BoardLayout layout;
  private final int boxIndex;
  private int ballsNb;
  private final Ball balls[];
  private float movingTime;  // when a move starts, moving time is 0

  /**
   * @param nbBalls maximum number of balls the box can hold
   */
  Box(BoardLayout layout, int boxIndex, int nbBalls) {
    this.layout = layout;
    this.boxIndex = boxIndex;
    // The array is sized to the total ball count, so one box can hold every ball.
    balls = new Ball[nbBalls];

    // Maps texture pixels to a board one unit wide centred on 0, with y flipped. Box 0 at (88,
    // 428) becomes (-0.414, -0.168).
    refCenter = new PointF(CENTER_POSITION[boxIndex][0] / 1024f - 0.5f,
        0.25f - CENTER_POSITION[boxIndex][1] / 1024f);
    // center follows the recentering animation, while refCenter stays fixed.
    center = new PointF(refCenter.x, refCenter.y);
    destCenter = null;
  }

  /** Adds a ball in the box. Updates the balls displayed in the box accordingly. */
  void addNewBall(Ball ball) {
    ball.box = this;
    // Only balls without a pending destination are counted, so redirecting a ball in flight does
    // not count it twice.
    if (ball.dest == null) layout.movingNb++;
    int ballIndex = Ball.getIndexForBallAndBox(boxIndex, ballsNb);

    // Slot offsets are in units of 0.027, twice the ball sprite size, around the current center.
    ball.dest = new Point3D(
        center.x + Ball.BALL_POSITIONS[ballIndex][0] * Ball.RADIUS * 2f,
        center.y + Ball.BALL_POSITIONS[ballIndex][1] * Ball.RADIUS * 2f,
        Ball.BALL_POSITIONS[ballIndex][2] * Ball.RADIUS * 2f);

    ball.pos.z += 0.000135f;
    ball.pseudoMove = false;
    balls[ballsNb++] = ball;
  }

  /**
   * Removes a ball from the box.
   *
   * @return the removed ball
   */
  Ball removeLastBall() {
    // An empty box returns null.
    if (ballsNb <= 0) return null;
    ballsNb--;
    centerBalls();
    return balls[ballsNb];
  }

  /** Moves the first ball to the center. Used when visually the hole sows itself */
  void pseudoMove() {
    if (ballsNb == 0) return; // no move
    if (balls[0].dest == null) layout.movingNb++;
    // The ball heads for 80% of the box's y, toward the centre line.
    balls[0].dest = new Point3D(refCenter.x, refCenter.y * 0.8f, 0);
    balls[0].pseudoMove = true;
    centerBalls();
  }

  /** Asks to center the balls of the hole. */
  void centerBalls() {
    if (ballsNb == 0) return;
    float x = 0, y = 0;
    int n = 0;
    for (int i = 0; i < ballsNb; ++i) {
      // Balls in flight are ignored. If all are in flight, no target is set.
      if (balls[i].dest != null) continue;
      x += balls[i].pos.x;
      y += balls[i].pos.y;
      n++;
    }
    if (n > 0) {
      destCenter = new PointF();
      // Shifts the box so its settled balls average onto refCenter. With center 0.11, average 0.12
      // and refCenter 0.1, the target is 0.09.
      destCenter.x = center.x + refCenter.x - x / n;
      destCenter.y = center.y + refCenter.y - y / n;
    }
  }

  void animate(float timeSlice) {
    layout.updateCount(boxIndex, ballsNb);

    if (destCenter == null) {
      movingTime = 0;
      return;
    }
    movingTime += timeSlice;
    float ratio;
    // Speed ramps up over 0.3 s, then each frame covers timeSlice / 0.2 of the remaining distance.
    ratio = movingTime / Ball.ACCELERATION_TIME;
    if (ratio > 1) ratio = 1;
    float coef = ratio * (timeSlice / Ball.CONVERGING_TIME);

    float dx = coef * (destCenter.x - center.x);
    float dy = coef * (destCenter.y - center.y);
    // Within 0.00135 (Manhattan distance) the box snaps to the target and stops.
    if (Math.abs(destCenter.x - center.x) + Math.abs(destCenter.y - center.y) < Ball.CONVERGING_LIMIT) {
      dx = destCenter.x - center.x;
      dy = destCenter.y - center.y;
      destCenter = null;

    }
    center.x += dx;
    center.y += dy;
    for (int i = 0; i < ballsNb; ++i) {
      Ball ball = balls[i];
      if (ball.dest != null) {  // only update final balls
        // Balls in flight get their target shifted so they land in the moved box.
        ball.dest.x += dx;
        ball.dest.y += dy;
        continue;
      }
      ball.pos.x += dx;
      ball.pos.y += dy;
      layout.updateBallCoordinates(ball.ballIndex, ball.pos);
    }
  }
}
