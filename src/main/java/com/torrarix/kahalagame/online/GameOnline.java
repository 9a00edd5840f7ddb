/*
 * Game record kept under games: both players, the rules they play with, the creation time in ms
 * and the two move fields; it counts as obsolete once more than 3600 seconds have passed since
 * creation.
 */
package com.torrarix.kahalagame.online;

import com.torrarix.kahalagame.GameSettings;

public class GameOnline
{
    private static final int MAX_GAME_DURATION  = 3600; //s (ie 60 min)

    public Player   player1, player2;
    public Criteria criteria;
    public long     date;
    public int      move1, move2;

    @SuppressWarnings("unused")     //necessary for Firebase
    public GameOnline() {}

    GameOnline(Player _player1,
                      GameSettings _settings,
                      Player _player2)
    {
        player1 = _player1;
        player2 = _player2;
        criteria = _settings.crit;
        date = System.currentTimeMillis();
    }

    private int age()
    {
        return (int)((System.currentTimeMillis()-date)/1000);
    }

    public boolean obsolete() { return age() > MAX_GAME_DURATION; }

}
