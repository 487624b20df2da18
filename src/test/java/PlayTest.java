/*
 * Plays a two-player game from the menu. 5 unpauses, 4 and 6 move the stick, and the score rises.
 * Forcing the timer ends the level and loads new head and tile images. Each player's head is then
 * dropped: the second player starts at level 1 with score 0, winnerIndex and bestScore follow both
 * scores, and 0 restarts at player 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PlayTest {
	GameCanvas canvas;

	int field(String name) throws Exception {
		return (Integer) Phone.get(canvas, name);
	}

	@Test
	public void twoPlayersPlayLevelsInTurnsAndTheBestWins() throws Exception {
		canvas = Phone.toMenu(Phone.HASH);
		Phone.startGame(canvas, '2');
		assertEquals(2, field("playerCount"));
		assertEquals(1, BallOnStick.level);
		assertTrue((Boolean) Phone.get(canvas, "paused"));

		// 5 starts, 4 and 6 move the stick, and the score rises.
		Phone.key('5');
		Phone.waitFor(() -> !(Boolean) Phone.get(canvas, "paused"));
		int x = field("stickX");
		Phone.key('4');
		Phone.waitFor(() -> field("stickX") < x);
		int left = field("stickX");
		Phone.key('6');
		Phone.waitFor(() -> field("stickX") > left);
		Phone.waitFor(() -> BallOnStick.pendingScore > 0);

		// The countdown ends the level, and the next level's theme and head load.
		Image head = BallOnStick.headImage, tile = BallOnStick.bgTileImage;
		// A tilt four times stickX is balanced, as with -212 and -53 in RulesTest, so the forced
		// level end is not taken for a fall.
		Phone.set(canvas, "tilt", 4 * field("stickX"));
		Phone.set(canvas, "timer", 140);
		Phone.waitFor(() -> BallOnStick.level == 2 && (Boolean) Phone.get(canvas, "paused"));
		assertNotSame(head, BallOnStick.headImage);
		assertNotSame(tile, BallOnStick.bgTileImage);
		Phone.waitFor(() -> !(Boolean) Phone.get(canvas, "entering"));

		Phone.dropHead(canvas, 0);
		int first = BallOnStick.pendingScore;
		// Dropping the head hands the turn to player 2.
		assertEquals(2, field("currentPlayer"));
		Phone.waitFor(() -> field("endDelay") >= 20);
		Phone.key('5');
		Phone.waitFor(() -> BallOnStick.gameState == 3 && !(Boolean) Phone.get(canvas, "entering"));
		assertEquals(1, BallOnStick.level);
		assertEquals(0, BallOnStick.pendingScore);

		Phone.dropHead(canvas, 0);
		int second = BallOnStick.pendingScore;
		// A tie goes to the second player: with equal scores, winnerIndex is 2.
		assertEquals(second >= first ? 2 : 1, field("winnerIndex"));
		assertEquals(Math.max(first, second), field("bestScore"));

		// 0 restarts once all have played.
		Phone.waitFor(() -> field("endDelay") >= 30);
		// 0 restarts only once endDelay has reached 30.
		Phone.key('0');
		Phone.waitFor(() -> BallOnStick.gameState == 3);
		assertEquals(1, field("currentPlayer"));
		assertEquals(0, ((int[]) Phone.get(canvas, "playerScores"))[0]);
	}
}
