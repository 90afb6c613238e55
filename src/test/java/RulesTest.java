/*
 * Checks the rules of models and ground directly, with no loop or input. Before each test,
 * reset(5) builds battle five, and tests then call Model's constructors, move(), update() and
 * getHeight() and assert on the fields they change. Shots come from templates and are moved into
 * their targets. The player is placed by walk() at eye height east of a model.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Before;
import org.junit.Test;
import org.lwjgl.util.vector.Vector3f;

/** The rules that the jobs rest on, on battles set up by G's own reset() */
public class RulesTest extends Game
{
	@Before
	public void battleFive() throws Exception
	{
		reset(5);
		g.missionOver = false;
	}

	private static Model template(int entity)
	{
		return (Model)g.templates.models.get(entity);
	}

	private static Model part(Model m, int i)
	{
		return (Model)m.models.get(i);
	}

	/** Moves a new shot into the middle of the target, the player holding the weapon */
	private static Model shoot(int entity, Model target, int weapon)
	{
		g.player.weapon = weapon;
		// The weapon set just before decides the damage: a gun shot leaves a trooper at 1 health,
		// and a musket shot kills it.
		Model shot = new Model(g, entity, template(entity));
		shot.move(new Vector3f(target.transform.m30, target.transform.m31 + (target.top + target.bottom)/2, target.transform.m32));
		return shot;
	}

	/** Moves the player on the ground to the east of the model */
	private static boolean walk(Model m, float distance)
	{
		float x = m.transform.m30 + distance, z = m.transform.m32;
		// 22.5 above the smoothed ground, as the loop keeps the eye; returns move's result, false
		// when the player is blocked.
		return g.player.move(new Vector3f(x, g.getHeight(x, z, true) + 22.5f, z));
	}

	@Test
	public void modelReadsScaleFlagsColoursAndSubModels() throws Exception
	{
		byte[] data = { 3, 1, (byte)0x91, 64, (byte)192, 10, 0, 0, 0, 0, 0, 0,	// 1 sub-model, scale 2, angles
			-16, 0, 0, 16, 0, 0, 0, 8, -16, (byte)0xF9, 0, 1, 2,
			3, 1, 0, 0, -80, 0, 96, 0, 0, 0, 0, 8, 0, 0, 1, 2 };
		Model m = new Model(g, Model.SUBMODEL, new DataInputStream(new ByteArrayInputStream(data)));
		assertEquals(1, m.models.size());
		assertEquals(2, m.top, 0);
		assertEquals(-10, m.bottom, 0);
		assertEquals(12, m.radius, 0);
		assertArrayEquals(new float[] { 1/3f, 2/3f, 1 }, m.tColour[0], 1e-6f);
		assertEquals(Math.PI/2, m.startAngle[0], 1e-6);
		assertEquals(3*Math.PI/2, m.endAngle[0], 1e-6);
		assertEquals(0.002, m.speed[0], 1e-6);
	}

	@Test
	public void trooperWearsRedAndPinkWhereTheScoutHasItsMarkings()
	{
		Model scout = template(Model.SCOUT), trooper = template(Model.TROOPER);
		assertArrayEquals(new float[] { 0, 0, 1 }, part(trooper, 0).tColour[0], 0);	// blue first: red
		assertArrayEquals(new float[] { 0.42f, 0.35f, 0.8f }, part(trooper, 2).tColour[0], 0);	// pink
		// The scout's first part is not full blue, so the red belongs to the trooper alone.
		assertNotEquals(1, part(scout, 0).tColour[0][2], 0);
		// Unchanged parts share the very same colour arrays between scout and trooper, so a change
		// to one shows in both.
		assertSame(part(scout, 1).tColour[0], part(trooper, 1).tColour[0]);
		assertSame(part(scout, 2).tColour[part(scout, 2).nTriangles-1], part(trooper, 2).tColour[part(trooper, 2).nTriangles-1]);
	}

	@Test
	public void playerShotsHurtByWeaponAndSpareThePlayer()
	{
		Model trooper = first(Model.TROOPER), tree = first(Model.TREE);
		assertEquals(Model.GARBAGE, shoot(Model.PLAYERPROJECTILE, trooper, Model.GUN).state);
		assertEquals(1, trooper.health);
		shoot(Model.PLAYERPROJECTILE, trooper, Model.MUSKET);
		assertEquals(Model.DEAD, trooper.state);
		// kills[1] counts troopers.
		assertEquals(1, g.kills[1]);
		shoot(Model.PLAYERPROJECTILE, tree, Model.GATLING);
		assertEquals(Model.DEAD, tree.state);
		// A player shot passing through the player stays IDLE and does no harm.
		assertEquals(Model.IDLE, shoot(Model.PLAYERPROJECTILE, g.player, Model.GUN).state);
		assertEquals(10, g.player.health);
	}

	@Test
	public void enemyShotsSpareEnemiesAndHurtThePlayer()
	{
		Model scout = first(Model.SCOUT);
		assertEquals(Model.IDLE, shoot(Model.ENEMYPROJECTILE, scout, Model.GUN).state);
		assertEquals(1, scout.health);
		assertEquals(Model.GARBAGE, shoot(Model.ENEMYPROJECTILE, g.player, Model.GUN).state);
		assertEquals(9, g.player.health);
	}

	@Test
	public void campFireBurnsSuppliesAreTakenAndThePlayerSlidesRound()
	{
		Model fire = first(Model.CAMPFIRE), supplies = first(Model.SUPPLIES);
		assertTrue(walk(fire, 5));
		assertEquals(9, g.player.health);
		// From 5 east of the fire the player is pushed out to fire.x + 10 + radius and loses one
		// health.
		assertEquals(fire.transform.m30 + 10 + fire.radius, g.player.transform.m30, 0.01);
		assertTrue(walk(supplies, 0));
		assertTrue(g.gotSupplies);
		assertEquals(Model.DESTROYED, supplies.state);
		// A tent placed on that spot blocks the slide: walk returns false and the player stays
		// where it was.
		Model tent = new Model(g, Model.TENT, template(Model.TENT));	// in the way of the slide
		tent.transform.load(fire.transform);
		tent.transform.m30 += 10 + fire.radius;
		g.models.add(tent);
		float x = g.player.transform.m30;
		assertFalse(walk(fire, 5));
		assertEquals(x, g.player.transform.m30, 0);
	}

	@Test
	public void moveWrapsTheWorldAndShotsEndInTheGround()
	{
		Model shot = new Model(g, Model.PLAYERPROJECTILE, template(Model.PLAYERPROJECTILE));
		assertTrue(shot.move(new Vector3f(10005, 5000, -5)));
		// Both axes wrap modulo 10000: 10005 becomes 5 and -5 becomes 9995.
		assertEquals(5, shot.transform.m30, 0.01);
		assertEquals(9995, shot.transform.m32, 0.01);
		// Height 0 at 100,100 is under the ground, so the shot stops and is marked GARBAGE.
		assertFalse(shot.move(new Vector3f(100, 0, 100)));
		assertEquals(Model.GARBAGE, shot.state);
	}

	@Test
	public void enemiesInSightKeepTheirDistanceTurnAndFire()
	{
		Model scout = first(Model.SCOUT);
		long time = System.currentTimeMillis();
		// The player stands east of the scout: at 500 the scout stays idle, at 100 it turns active
		// and backs off west, and at 420 it closes in east. Zeroing duration makes each update
		// pick a new move.
		walk(scout, 500);
		scout.update(time, 16);
		assertEquals(Model.IDLE, scout.state);
		walk(scout, 100);
		scout.update(time, 16);
		assertEquals(Model.ACTIVE, scout.state);
		assertTrue(scout.velocity.x < 0);	// backs off
		scout.duration = 0;
		walk(scout, 420);
		scout.update(time, 16);
		assertTrue(scout.velocity.x > 0);	// closes in
		scout.duration = 0;
		walk(scout, 300);
		// At 300 the scout fires within 100 steps of 16 ms, and its shot heads east at the player.
		for(int i = 0; i < 100 && count(Model.ENEMYPROJECTILE) == 0; i++)
			scout.update(time += 16, 16);
		assertTrue(first(Model.ENEMYPROJECTILE).velocity.x > 0.9f);
		assertNotEquals(0, part(scout, 1).angle[0], 0);	// a leg swings
	}

	@Test
	public void heightFollowsTheDrawnTrianglesOrBlendsSmoothly()
	{
		float x = 2000, z = 2000;
		float y00 = g.getHeight(x, z, false), y01 = g.getHeight(x + 200, z, false);
		float y10 = g.getHeight(x, z + 200, false), y11 = g.getHeight(x + 200, z + 200, false);
		// The corners must not lie on one plane, or the two triangles would be indistinguishable.
		assertNotEquals(y00 + y11, y01 + y10, 1);
		// 200-wide squares split into two triangles. Near the first corner the height follows y00,
		// y01 and y10: with 0, 4 and 8 the point 50,50 gives 0 + 1 + 2 = 3. Near the far corner it
		// follows y11, y10 and y01. The smoothed height at the middle is the mean of all four
		// corners.
		assertEquals(y00 + (y01 - y00)/4 + (y10 - y00)/4, g.getHeight(x + 50, z + 50, false), 0.01);
		assertEquals(y11 - (y11 - y10)/4 - (y11 - y01)/4, g.getHeight(x + 150, z + 150, false), 0.01);
		assertEquals((y00 + y01 + y10 + y11)/4, g.getHeight(x + 100, z + 100, true), 0.01);
	}

	@Test
	public void battlesPastTheTablesUseTheirLastEntries() throws Exception
	{
		// Battle 20 lies past the tables and gets their last entries: 6 scouts, 6 troopers, 3
		// tents, 10 fences and no supplies.
		reset(20);
		assertEquals(6, count(Model.SCOUT));
		assertEquals(6, count(Model.TROOPER));
		assertEquals(3, count(Model.TENT));
		assertEquals(10, count(Model.FENCE));
		assertEquals(0, count(Model.SUPPLIES));
	}
}
