/*
 * Holds one open room: creator, second player, criteria and creation time, with age helpers.
 */
package com.torrarix.kahalagame.online;

public class Room {

    /**
     * 86400 seconds, one day; obsolete compares age in seconds against it.
     */
    private static final int MAX_ROOM_DURATION = 60*60*24;

    public Player player1, player2;
    public Criteria criteria;
    public long date; // in system time milliseconds

    public Room() {
    }

    Room(Player p1, Criteria crit) {
        player1 = p1;
        criteria = crit;
        player2 = null;
        date = System.currentTimeMillis();
    }

    private int age() {
        return (int) ((System.currentTimeMillis() - date)/1000);
    }

    boolean obsolete() {
        return age() > MAX_ROOM_DURATION;
    }

    /**
     * Age is at least 1 s. Examples: 299 gives "299 s", 300 gives "5 mn", 17999 gives "299 mn" and
     * 18000 gives "5 h".
     */
    String ageStr() {
        int since = Math.max(1, age());
        if (since < 60*5) return since + " s";
        else if (since < 60*60*5) return (since/60) + " mn";
        else return (since/3600) + " h";
    }
}
