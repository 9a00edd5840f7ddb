package com.torrarix.kahalagame.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The rules the games rest on: sowing, captures and the computer players' evaluations. */
public class RulesTest {
    private static Board board(int player, int... boxes) {
        Board board = new Board(0, Board.ENDING_RULE_CLASSIC, false, player, false);
        System.arraycopy(boxes, 0, board.boxes, 0, boxes.length);
        return board;
    }

    @Test
    public void sowingSkipsTheOpponentsKalahaAndEndsTheTurn() {
        Board b = board(6, 1, 1, 1, 1, 1, 10, 0, 1, 1, 1, 1, 1, 1, 0);
        b.play(5);
        assertArrayEquals(new int[]{2, 2, 2, 1, 1, 0, 1, 2, 2, 2, 2, 2, 2, 0}, b.boxes);
        assertEquals(13, b.player);
    }

    @Test
    public void lastBallInOwnKalahaReplays() {
        Board b = board(13, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 3, 0, 1, 0);
        b.play(10);
        assertEquals(13, b.player);
        assertEquals(1, b.boxes[13]);
    }

    @Test
    public void capturesFromTheOppositePitOnBothSides() {
        Board a = board(6, 1, 0, 1, 1, 1, 1, 0, 1, 1, 1, 1, 7, 1, 0);
        a.play(0); // lands in empty pit 1, facing pit 11
        assertEquals(8, a.boxes[6]);
        assertEquals(0, a.boxes[1] + a.boxes[11]);
        Board b = board(13, 1, 1, 1, 1, 4, 1, 0, 1, 0, 1, 1, 1, 1, 0);
        b.play(7); // lands in empty pit 8, facing pit 4
        assertEquals(5, b.boxes[13]);
        assertEquals(0, b.boxes[4] + b.boxes[8]);
        // Without empty capture a lone ball facing an empty pit stays.
        Board c = board(6, 1, 0, 1, 1, 1, 1, 0, 1, 1, 1, 1, 0, 1, 0);
        c.play(0);
        assertEquals(1, c.boxes[1]);
        assertEquals(0, c.boxes[6]);
        assertFalse(c.play(0)); // an empty pit can't be played
    }

    @Test
    public void searchPlaysTheWinningCapture() {
        Strategy strategy = new Strategy(3);
        strategy.noRandom();
        // Pit 4's single ball reaches empty pit 5, facing B's 9 balls in pit 7.
        Board b = board(6, 2, 2, 0, 0, 1, 0, 5, 9, 1, 1, 1, 1, 1, 5);
        assertEquals(4, strategy.findBestStroke(b));
    }

    @Test
    public void kalahaPastHalfTheBallsCountsAsWon() {
        StrategyBoxGoal goal = new StrategyBoxGoal(2, 3); // 36 balls: more than 18 wins
        Strategy plain = new Strategy(2);
        for (Strategy s : new Strategy[]{goal, plain}) {
            s.firstPlayer = 6;
            s.firstOtherPlayer = 13;
        }
        Board won = board(6, 1, 1, 1, 1, 1, 1, 19, 1, 1, 1, 1, 1, 1, 5);
        Board open = board(6, 1, 1, 1, 1, 1, 2, 18, 1, 1, 1, 1, 1, 1, 5);
        assertEquals(100 * plain.value(won), goal.value(won));
        assertEquals(plain.value(open), goal.value(open));
    }

    @Test
    public void seriesTableCountsReplaysAndCaptureSeries() throws IOException {
        try (InputStream in = new FileInputStream("src/main/assets/Kalaha_tab.bin")) {
            StrategySeries.readTable(in);
        }
        StrategySeries series = new StrategySeries(1);
        series.firstPlayer = 6;
        series.firstOtherPlayer = 13;
        // Pits 5 then 4 then 5 end in the kalaha: three replays, 50 each, for the side to move.
        Board replays = board(6, 0, 0, 0, 0, 2, 1, 3, 1, 1, 1, 1, 1, 0, 2);
        assertEquals(50 * 1 + 50 * 3, series.value(replays));
        // Seen from B, A's series counts against.
        series.firstPlayer = 13;
        series.firstOtherPlayer = 6;
        assertEquals(-50 * 1 - 50 * 3, series.value(replays));
        series.firstPlayer = 6;
        series.firstOtherPlayer = 13;
        // Pit 0's two balls end in empty pit 2 after one replay, capturing pit 10's 5 balls.
        Board capture = board(6, 2, 0, 0, 0, 0, 1, 0, 1, 1, 1, 5, 1, 1, 0);
        assertEquals(50 * (2 + 5), series.value(capture));
    }

    /** A read error ends the table's reading: what was read stays in place, the rest stays zero. */
    @Test(timeout = 10000)
    public void seriesTableReadErrorKeepsWhatWasRead() throws IOException {
        byte[] file = Files.readAllBytes(Paths.get("src/main/assets/Kalaha_tab.bin"));
        StrategySeries.readTable(new FilterInputStream(new ByteArrayInputStream(file)) {
            private int reads;

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (++reads == 2) throw new IOException("read error");
                return super.read(b, off, len);
            }
        });
        for (int i = 0; i < file.length; i++) {
            assertTrue(StrategySeries.TABLE[i] == (i < 1024 ? file[i] : 0));
        }
    }
}
