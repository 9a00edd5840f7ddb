/*
 * Plain data for one player in a room: name, elo, numeric id and version.
 */
package com.torrarix.kahalagame.online;

public class Player {
    public String name;
    public int elo;
    public long id, version;

    public Player(){}

    Player(String name, int elo, long id, int version) {
        this.name = name;
        this.elo = elo;
        this.id = id;
        this.version = version;
    }
}
