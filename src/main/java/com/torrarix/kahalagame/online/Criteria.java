/*
 * Holds the three rule settings a room or game is made with (ball count, ending rule, empty rule)
 * and compares two such sets field by field.
 */
package com.torrarix.kahalagame.online;

public class Criteria
{
    public static final String[] ENDING_RULES = { "same side (classic)",
                                                  "opposite capture",
                                                  "remain in pits" };
    public int     ending;
    public int     balls;
    public boolean empty;

    @SuppressWarnings("unused")       //necessary for Firebase
    public Criteria() {}

    public Criteria(int ball_nb, int end_rule, boolean empty_rule)
    {
        balls  = ball_nb;
        ending = end_rule;
        empty  = empty_rule;
    }

    /**
     * True only when all three fields are equal; crit_ref must not be null.
     */
    public boolean match(Criteria crit_ref)
    {
        return    balls  == crit_ref.balls
               && ending == crit_ref.ending
               && empty  == crit_ref.empty;
    }
}
