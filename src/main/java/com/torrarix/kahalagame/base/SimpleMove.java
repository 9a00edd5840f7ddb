/*
 * Records one animation step built by Board.play. MOVE and CAPTURE use from, to and relativeDelay,
 * the WAIT types use only relativeDelay, and BEEP uses only subType, which holds a Board BEEP_
 * constant.
 */
package com.torrarix.kahalagame.base;

public class SimpleMove {
    public Type type;
    public int from, to;
    public float relativeDelay;
    public int subType;

    public SimpleMove(Type typePar, float relativeDelayPar) {
        type = typePar;
        relativeDelay = relativeDelayPar;
    }

    public SimpleMove(Type typePar, int fromPar, int toPar, float relativeDelayPar) {
        type = typePar;
        from = fromPar;
        to = toPar;
        relativeDelay = relativeDelayPar;
    }

    public SimpleMove(Type typePar, int subTypePar) {
        type = typePar;
        subType = subTypePar;
    }

    // Type : types of movements
    public enum Type {
      MOVE, WAIT_BETWEEN_MOVES, WAIT_BETWEEN_STROKES, CAPTURE, BEEP
    }
}
