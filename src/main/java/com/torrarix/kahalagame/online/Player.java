package com.torrarix.kahalagame.online;

public class Player {
    public String name;
    public int elo;
    public long id, version;

    /**
     * The public fields and the no-argument constructor let Firebase map stored records onto this
     * class.
     */
    public Player(){}

    Player(String nm, int r, long dId, int v) {
        name = nm;
        elo = r;
        id = dId;
        version = v;
    }
}
