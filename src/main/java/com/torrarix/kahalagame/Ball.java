/*
 * Moves one ball toward a target point with an eased per-frame approach and sends each new
 * position to its BoardLayout. A caller sets dest and box, plus pseudoMove for a two-leg path,
 * then calls animate every frame. animate ramps the speed up, snaps the ball onto the target once
 * it is close, and on the final leg clears dest, decrements layout.movingNb and asks the box to
 * center its balls.
 */
package com.torrarix.kahalagame;

public class Ball
{
    // vertical step between two rows of the hexagonal grid:
    private final static float Y_STEP = (float)Math.sqrt(3.f) / 2.f;
    
    // offsets of the ball slots around a box center
    final static float[][] BALL_POSITIONS = {
        {0, 0, 0},                                                      // 0
        {1.0f, 0, 0},                                                   // 1
        {0.5f, Y_STEP, 0}, {-0.5f, Y_STEP, 0},                          // 2+3
        {-1.0f, 0, 0},                                                  // 4
        {-0.5f, -Y_STEP, 0}, {0.5f, -Y_STEP, 0},                        // 5+6
        {0.0f, -2*Y_STEP, 0}, {-1.5f, -Y_STEP, 0}, {-1.0f,-2*Y_STEP, 0},// 7+8+9
        {-2.0f, 0, 0},                                                  // 10
        {-1.5f, Y_STEP, 0}, {-1.0f, 2*Y_STEP, 0}, {0, 2*Y_STEP, 0},     // 11+12+13
        {1.5f, Y_STEP, 0}, {1.5f, -Y_STEP, 0}, {2.0f, 0, 0},            // 14+15+16
        {1.0f, -2*Y_STEP, 0}, {1.0f, 2*Y_STEP, 0},                      // 17+18
        {-1.0f, Y_STEP+Y_STEP/3, 0.1f}, {0, Y_STEP+Y_STEP/3, 0.1f},     // 19+20
        {-1.5f, Y_STEP/3, 0.1f}, {-0.5f, Y_STEP/3, 0.1f},
        {0.5f, Y_STEP/3, 0.1f}, {-1.0f, -Y_STEP+Y_STEP/3, 0.1f},
        {0.0f, -Y_STEP+Y_STEP/3, 0.1f}, {-0.5f, -2*Y_STEP+Y_STEP/3, 0.1f},
        {1.0f, Y_STEP/3+Y_STEP, 0.1f}, {1.5f, Y_STEP/3, 0.1f},
        {1.0f, -Y_STEP+Y_STEP/3, 0.1f}, {0.5f, -2*Y_STEP+Y_STEP/3, 0.1f},
        {-2.0f, Y_STEP/3+Y_STEP, 0.1f}, {-2.5f, Y_STEP/3, 0.1f},
        {-2.0f, -Y_STEP+Y_STEP/3, 0.1f}, {-1.5f, -2*Y_STEP+Y_STEP/3, 0.1f},
        {-2.5f, Y_STEP, 0}, {-2.5f, -Y_STEP, 0}, {-3.0f, 0, 0},         // 35+36+37
        {-2.0f, -2*Y_STEP, 0}, {-2.0f, 2*Y_STEP, 0}, {2.5f, Y_STEP, 0}, // 38+39+40
        {3.0f, 0, 0}, {2.5f, -Y_STEP, 0}, {-3.5f, Y_STEP, 0},           // 41+42+43
        {-4.0f, 0, 0}, {-3.5f, -Y_STEP, 0}, {3.5f, Y_STEP, 0},          // 44+45+46
        {4.0f, 0, 0}, {3.5f, -Y_STEP, 0}, {-4.5f, Y_STEP, 0},           // 47+48+49
        {-5.0f, 0, 0}, {-4.5f, -Y_STEP, 0},                             // 50+51
        {2.5f, Y_STEP/3, 0.1f}, {2.0f, -Y_STEP+Y_STEP/3, 0.1f},         // 52+53
        {-3.5f, Y_STEP/3, 0.1f}, {-3.0f, -Y_STEP+Y_STEP/3, 0.1f},       // 54+55
        {3.5f, Y_STEP/3, 0.1f}, {3.0f, -Y_STEP+Y_STEP/3, 0.1f},         // 56+57
        {-4.5f, Y_STEP/3, 0.1f}, {-4.0f, -Y_STEP+Y_STEP/3, 0.1f},       // 58+59
        {0, 0, 0.2f}, {0, 0, 0.2f}, {0, 0, 0.2f}, {0, 0, 0.2f},         // 60+61+62+63
        {0, 0, 0.2f}, {0, 0, 0.2f}, {0, 0, 0.2f}, {0, 0, 0.2f},         // 64+65+66+67
        {0, 0, 0.2f}, {0, 0, 0.2f}, {0, 0, 0.2f}, {0, 0, 0.2f},         // 68+69+70+71
        {0, 0, 0.2f}, {0, 0, 0.2f}, {0, 0, 0.2f}, {0, 0, 0.2f},         // 72+73+74+75
        {0, 0, 0.2f}, {0, 0, 0.2f}, {0, 0, 0.2f},                       // 76+77+78
        {0, 0, 0.2f}, {0, 0, 0.2f}, {0, 0, 0.2f}, {0, 0, 0.2f},         // 79+80+81+82
        {0, 0, 0.2f}, {0, 0, 0.2f}, {0, 0, 0.2f}, {0, 0, 0.2f},         // 83+84+85+86
        {0, 0, 0.2f}, {0, 0, 0.2f}, {0, 0, 0.2f}, {0, 0, 0.2f},         // 87+88+89+90
        {0, 0, 0.2f}, {0, 0, 0.2f}, {0, 0, 0.2f}, {0, 0, 0.2f},         // 91+92+93+94
        {0, 0, 0.2f}, {0, 0, 0.2f}, {0, 0, 0.2f}                        // 95+96+97
    };

    final static float RADIUS = .0135f;                                 // Variation around boxes center
    
    // lower distance between 2 balls to consider they are "converging":
    final static float CONVERGING_LIMIT = .00135f;
    
    /**
     * At full speed, each frame closes delta / CONVERGING_TIME of the remaining gap, e.g. half of
     * it for delta 0.1.
     */
    final static float CONVERGING_TIME = 0.2f;
    /**
     * Seconds over which that fraction grows linearly from zero to full after a move starts.
     */
    final static float ACCELERATION_TIME = 0.3f;

    Point3D pos = new Point3D();
    /**
     * Seconds since the current move began; reset to 0 only when animate runs with no dest.
     */
    private float movingTime;
    /**
     * Target of the current leg; null means the ball is at rest.
     */
    Point3D dest;
    /**
     * When true, dest is an intermediate point, and reaching it starts a second leg to the box
     * center at z 0.
     */
    boolean pseudoMove;
    /**
     * Must be set before animate reaches any target, since both arrival branches use it.
     */
    public Box box = null;
    private BoardLayout       layout;
    int                       ballIndex;

    static int getIndexForBallAndBox(int ballIndex, int boxIndex){
        // For ball 6 or 13, indexes 19 to 50 are interleaved: even offsets from 19 map to 19..34
        // and odd ones to 35..50, e.g. 20 becomes 35 and 21 becomes 20; other inputs are returned
        // unchanged.
        if((ballIndex == 6 || ballIndex == 13) && boxIndex >= 19 && boxIndex < 51){
            int tmp = boxIndex - 19;
            boxIndex = (tmp % 2) * 16 + tmp / 2 + 19;
        }
        return boxIndex;
    }

    Ball(BoardLayout layout, int index)
    {
        this.layout = layout;
        ballIndex = index;
    }

    void animate(float delta){
        float coef;
        if(dest == null){
            movingTime = 0;
            return;
        }
        movingTime += delta;
        // Speed ramp: on a first frame with delta 0.1, coef is 0.1/0.3 times 0.1/0.2, about 0.167
        // of the gap.
        coef = movingTime / ACCELERATION_TIME;
        if(coef > 1) coef = 1;
        coef *= delta / CONVERGING_TIME;
        pos.x += (dest.x - pos.x) * coef;
        pos.y += (dest.y - pos.y) * coef;
        pos.z += coef * (dest.z - pos.z);
        // Proportional steps only approach dest, so the ball is snapped onto it once within
        // CONVERGING_LIMIT by upperDistanceTo.
        if(pos.upperDistanceTo(dest) < CONVERGING_LIMIT){
            pos.x = dest.x;
            pos.y = dest.y;
            pos.z = dest.z;
            if(pseudoMove){
                // intermediate target reached, now head for the box center
                pseudoMove = false;
                // movingTime is not reset here, so the second leg keeps the speed reached on the
                // first.
                dest = new Point3D(box.center.x, box.center.y, 0);
            }else{
                // Final leg done: movingNb drops once for this move.
                dest = null;
                layout.movingNb--;
                box.centerBalls();
            }
        }
        // Also runs on the snapping frame, so the layout receives the exact final position.
        layout.updateBallCoordinates(ballIndex, pos);
    }
}
