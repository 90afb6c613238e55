/*
 * Each test plays the real game end to end: play() runs the loop on the test thread while the
 * lambda, on a second thread, presses keys, moves and clicks the mouse or writes pad states, then
 * reads fields of g and pixels at fixed screen spots. Each lambda ends with Esc. Every test here
 * expects loop() to return true when that Esc comes on the title screen and false when it comes
 * during a battle. Fields the loop may also write are set through set(), which repeats the write
 * over several frames.
 */
import static java.awt.event.InputEvent.BUTTON1_DOWN_MASK;
import static java.awt.event.InputEvent.BUTTON3_DOWN_MASK;
import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.lwjgl.opengl.Display;

/** One test a job of the player's, each played through G's own loop() with keys, mouse and pad */
public class JobsTest extends Game
{
	@Test
	public void startShowsTheTitleOverBattleOneWithMusic() throws Throwable
	{
		// Full screen must hold before any key is pressed.
		assertTrue(Display.isFullscreen());
		// Lengths are taken before play, so peakSince reads only samples written during this test.
		Map<File, Long> sounds = sounds();
		assertTrue(play(() -> {
			assertTrue(shows(128, RED));	// the title
			for(int row : new int[] { 214, 239, 314, 339, 414, 579 })	// instructions, battle, orders, Esc, author
				assertTrue("row " + row, shows(row, YELLOW));
			// The Space prompt on row 489 blinks: 20 samples 60 ms apart, about 1.2 s, must see it
			// both lit and unlit.
			boolean on = false, off = false;
			for(int i = 0; i < 20; i++, pause(60))
				if(shows(489, YELLOW))	// Space to start
					on = true;
				else
					off = true;
			assertTrue(on && off);
			assertEquals(NAVY, pixel(766, 27));	// an unlit scout kill icon
			assertTrue(peakSince(sounds) > 1000);	// the music plays
			press(VK_ESCAPE);
		}));
	}

	@Test
	public void spaceStartsTheSeededBattleAndThenDoesNothing() throws Throwable
	{
		assertFalse(play(() -> {
			// Read on the title screen; the same tree position after Space shows the battle Space
			// starts keeps the placement built before it.
			float treeX = first(Model.TREE).transform.m30;
			start(1);
			Model player = g.player;
			assertEquals(treeX, first(Model.TREE).transform.m30, 0);
			assertEquals(9, count(Model.SCOUT));
			assertEquals(300, count(Model.TREE));
			// A second Space during the battle must change neither the player model nor
			// missionOver.
			press(VK_SPACE);
			assertSame(player, g.player);
			assertFalse(g.missionOver);
			press(VK_ESCAPE);
		}));
	}

	@Test
	public void mouseLooksAndKeysRunOverTheWrappedGround() throws Throwable
	{
		assertFalse(play(() -> {
			robot.mouseMove(400, 300);
			start(1);
			press(VK_F1);
			// The same 50-pixel move, once after F1 and once back after F3, compares the two turn
			// rates. For example, if slow is 5, the second move ends 5 below the start, so (5 + 5)
			// / 5 gives 2: F3 turns twice as far.
			float angleY = g.angleY;
			robot.mouseMove(450, 300);
			pause(200);
			float slow = g.angleY - angleY;
			press(VK_F3);
			robot.mouseMove(400, 300);
			pause(200);
			assertEquals(2, (slow - g.angleY + angleY) / slow, 0.01);
			robot.mouseMove(400, 0);	// at the edge the pointer goes back to the middle
			pause(200);
			robot.mouseMove(400, 0);
			pause(200);
			// Exactly -80 after two pushes to the top edge is the limit the pitch stops at.
			assertEquals(-80, g.angleX, 0);
			set(() -> {
				// Facing 90 near the x edge, running with W must leave x below 9950, which a run
				// that crosses 10000 and wraps to near 0 satisfies.
				g.angleY = 90;
				g.player.transform.m30 = 9950;
			});
			robot.keyPress(VK_W);
			pause(400);
			robot.keyRelease(VK_W);
			pause(100);
			float x = g.player.transform.m30, z = g.player.transform.m32;
			assertTrue(x < 9950);
			// The eye rides 22.5 above the smoothed ground at wherever the run stopped.
			assertEquals(g.getHeight(x, z, true) + 22.5f, g.player.transform.m31, 0.01);
			int square = 0;	// a water square, all four corners at water level
			// Squares are 200 wide on a 50 by 50 grid: square/50 picks the x column and square%50
			// the z row, so square 51 has its corner at x 200, z 200. The first square whose four
			// corner heights sum to 900 or less is taken.
			while(g.getHeight(square/50*200, square%50*200, false) + g.getHeight(square/50*200 + 200, square%50*200, false)
				+ g.getHeight(square/50*200, square%50*200 + 200, false) + g.getHeight(square/50*200 + 200, square%50*200 + 200, false) > 900)
				square++;
			float waterX = square/50*200 + 100, waterZ = square%50*200 + 100;
			set(() -> {
				g.player.transform.m30 = waterX;
				g.player.transform.m32 = waterZ;
				// Pitch 80, the opposite of the upward limit, looks down onto the water under the
				// player.
				g.angleX = 80;
			});
			java.awt.Rectangle view = new java.awt.Rectangle(300, 400, 200, 100);
			int[] before = robot.createScreenCapture(view).getRGB(0, 0, 200, 100, null, 0, 200);
			pause(1000);
			// With the player standing still, the 200 by 100 area below the middle must still
			// change over a second.
			assertFalse(java.util.Arrays.equals(before, robot.createScreenCapture(view).getRGB(0, 0, 200, 100, null, 0, 200)));
			press(VK_ESCAPE);
		}));
	}

	@Test
	public void aShotKillsAScoutThatFallsAndLightsAKillIcon() throws Throwable
	{
		assertFalse(play(() -> {
			start(1);
			// Stands 250 away with a clear line of sight to the scout.
			Model scout = aim(Model.SCOUT, 250);
			Map<File, Long> sounds = sounds();
			click(BUTTON1_DOWN_MASK);
			long fired = g.player.timeLastFiredWeapon[Model.GUN];
			assertTrue(fired > 0);
			waitFor("kill", () -> scout.state == Model.DEAD);
			// kills[0] counts scouts.
			assertEquals(1, g.kills[0]);
			waitFor("fall", () -> scout.angle[0] > 1.5f);
			// Icons sit 50 pixels apart: the first at 766 lights red while the next at 716 stays
			// navy.
			assertEquals(RED, pixel(766, 27));
			assertEquals(NAVY, pixel(716, 27));
			click(BUTTON1_DOWN_MASK);	// within the reload time
			assertEquals(fired, g.player.timeLastFiredWeapon[Model.GUN]);
			// One second is past the reload time, as the click after it fires again.
			pause(1000);
			click(BUTTON1_DOWN_MASK);	// the line writes out the first shot's sound as it starts again
			assertTrue(g.player.timeLastFiredWeapon[Model.GUN] > fired);
			// Gives the sound output time to be written before the peak is read.
			pause(2500);
			assertTrue(peakSince(sounds) > 10000);	// louder than the music
			press(VK_ESCAPE);
		}));
	}

	@Test
	public void rightMouseAndReturnStepTheWeaponOncePerPress() throws Throwable
	{
		assertFalse(play(() -> {
			start(1);
			// The weapon icon: black at this spot while the gun is held.
			assertEquals(BLACK, pixel(711, 556));	// the gun
			robot.mousePress(BUTTON3_DOWN_MASK);
			for(int i = 0; i < 5; i++)	// held, it steps once
			{
				pause(100);
				assertEquals(Model.MUSKET, g.player.weapon);
			}
			robot.mouseRelease(BUTTON3_DOWN_MASK);
			pause(100);
			// Pixel 730,564 is black for the unfired musket and dark red right after its shot.
			assertEquals(BLACK, pixel(730, 564));
			assertTrue(shows(295, BLACK));	// the cross-hair
			click(BUTTON1_DOWN_MASK);
			assertEquals(DARKRED, pixel(730, 564));
			// At battle 1, Return from the musket goes back to the gun, while battle 9 below steps
			// through the gatling first.
			press(VK_ENTER);
			assertEquals(Model.GUN, g.player.weapon);
			assertFalse(shows(295, BLACK));
			press(VK_ESCAPE);
		}));
	}

	@Test
	public void scoutsInSightFireAtThePlayerAndTheCampFireBurns() throws Throwable
	{
		assertFalse(play(() -> {
			// Battle 3 with a scout 300 away; the player starts at health 10, so any hit is seen
			// below 10.
			start(3);
			aim(Model.SCOUT, 300);
			waitFor("enemy shot", () -> g.player.health < 10);
			waitFor("health bar", () -> pixel(115, 25) == BLACK);
			int health = g.player.health;
			Model fire = first(Model.CAMPFIRE);
			set(() -> {
				g.player.transform.m30 = fire.transform.m30 + 5;
				g.player.transform.m32 = fire.transform.m32;
			});
			assertTrue(g.player.health < health);
			press(VK_ESCAPE);
		}));
	}

	@Test
	public void walkingIntoTheSuppliesOfBattleFiveTakesThem() throws Throwable
	{
		assertFalse(play(() -> {
			start(5);
			// The supplies icon is navy until taken, then grey.
			assertEquals(NAVY, pixel(753, 101));
			Model supplies = first(Model.SUPPLIES);
			set(() -> {
				g.player.transform.m30 = supplies.transform.m30;
				g.player.transform.m32 = supplies.transform.m32;
			});
			assertTrue(g.gotSupplies);
			assertEquals(Model.DESTROYED, supplies.state);
			waitFor("grey supplies icon", () -> pixel(753, 101) == GREY);
			press(VK_ESCAPE);
		}));
	}

	@Test
	public void missionsSucceedOrFailAndSpaceGoesOn() throws Throwable
	{
		assertTrue(play(() -> {
			start(1);
			// Three scout kills end battle 1; the title row turns green and row 339 shows the next
			// orders.
			g.kills[0] = 3;
			waitFor("success", () -> shows(128, GREEN));
			assertTrue(shows(339, YELLOW));	// the orders for battle 2
			// start writes 1, yet level reads 2 afterwards: after a success the game moves on to
			// the next battle itself.
			start(1);
			assertEquals(2, g.level);
			g.player.health = 0;
			// After a failure, start(2) keeps level at 2, so the failed battle is fought again.
			waitFor("failure", () -> shows(128, RED));
			start(2);
			assertEquals(2, g.level);
			g.level = 9;
			g.kills[0] = 7;
			g.kills[1] = 4;
			// 7 scouts and 4 troopers at battle 9 light the two bonus rows.
			waitFor("bonus", () -> shows(214, YELLOW) && shows(239, YELLOW));
			start(9);
			for(int weapon : new int[] { Model.MUSKET, Model.GATLING, Model.GUN })
			{
				click(BUTTON3_DOWN_MASK);
				assertEquals(weapon, g.player.weapon);
			}
			g.level = 12;	// past the tables: 6 scouts and 6 troopers
			g.kills[0] = 6;
			// One trooper short of six must not end the battle; the sixth kill does.
			g.kills[1] = 5;
			pause(100);
			assertFalse(g.missionOver);
			g.kills[1] = 6;
			waitFor("success", () -> g.missionOver);
			press(VK_ESCAPE);
		}));
	}

	@Test
	public void f6LeavesFullScreenAndF7Returns() throws Throwable
	{
		assertTrue(play(() -> {
			// F6 drops to a window and F7 goes back to full screen.
			press(VK_F6);
			waitFor("window", () -> !Display.isFullscreen());
			press(VK_F7);
			waitFor("full screen", () -> Display.isFullscreen());
			press(VK_ESCAPE);
		}));
	}

	@Test
	public void escapeCountsOnlyOnceReleased() throws Throwable
	{
		// An Esc already down when the loop starts must not end it: the battle still starts, and
		// only the later full press ends the loop, with false.
		robot.keyPress(VK_ESCAPE);
		assertFalse(play(() -> {
			start(1);	// the loop goes on under the held Esc
			robot.keyRelease(VK_ESCAPE);
			pause(100);
			press(VK_ESCAPE);
		}));
	}

	@Test
	public void padLooksRunsFiresAndStepsWeapons() throws Throwable
	{
		assertFalse(play(() -> {
			start(1);
			float angleY = g.angleY, x = g.player.transform.m30, z = g.player.transform.m32;
			// The pad file holds four axes then four buttons; each pad() write waits 300 ms so the
			// loop polls it. Axis values turn and move the player, and a return to zeros stops
			// them.
			pad("0 -1 1 0 0 0 0 0");
			pad("0 0 0 0 0 0 0 0");
			assertTrue(g.angleY != angleY);
			assertTrue(g.player.transform.m30 != x || g.player.transform.m32 != z);
			// Button 0 fires the gun; button 3 steps to the musket and button 2 steps back. A zero
			// state between them lets the next press count as new.
			pad("0 0 0 0 1 0 0 0");
			assertTrue(g.player.timeLastFiredWeapon[Model.GUN] > 0);
			pad("0 0 0 0 0 0 0 1");
			pad("0 0 0 0 0 0 0 0");
			assertEquals(Model.MUSKET, g.player.weapon);
			pad("0 0 0 0 0 0 1 0");
			assertEquals(Model.GUN, g.player.weapon);
			pad("0 0 0 0 0 0 0 0");
			press(VK_ESCAPE);
		}));
		assertFalse(play(() -> {	// a pad resting at 0.5 is taken as 0..1
			// Written before the battle starts, so the pad rests at 0.5 from the first poll;
			// neither turn nor position may change over 300 ms.
			pad("0.5 0.5 0.5 0.5 0 0 0 0");
			start(1);
			float angleY = g.angleY, x = g.player.transform.m30;
			pause(300);
			assertEquals(angleY, g.angleY, 0.01);
			assertEquals(x, g.player.transform.m30, 0.01);
			press(VK_ESCAPE);
		}));
		// Leaves the pad idle for the tests that follow.
		pad("0 0 0 0 0 0 0 0");
	}
}
