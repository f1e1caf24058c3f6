/*
 * Holds one highscore entry as a mutable name and score pair, which starts as an empty name and
 * zero when built without arguments.
 */
package com.brirenor.games.snakeme;

public class Highscore {
    private String name = "";
    private int score = 0;
    
    public Highscore(String name, int score) {
        this.name = name;
        this.score = score;
    }
    
    public Highscore() {}

    public void setName(String name) {
        this.name = name;
    }
    
    public String getName() {
        return name;
    }
    
    public void setScore(int score) {
        this.score = score;
    }
    
    public int getScore() {
        return score;
    }
}
