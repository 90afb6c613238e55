/*
 * Each instance is both a triangle mesh and a game entity, so one object holds geometry, pose,
 * health and AI state. A mesh is read from a compact byte stream or shared by reference from a
 * template; sub-models form a tree that paint draws inside the parent's matrix and that update
 * drives with the parent's state. Each update animates rotations and linear motion, then calls
 * move, which wraps the position around the world, resolves the nearest collision found by
 * getCollision (passed back through slideModel) and sets the height. Last, it runs projectile
 * lifetime, enemy AI or player firing. Spawned projectiles are copies of game.templates sub-models
 * and are added to game.models, the same list getCollision scans. Every constructor ends with
 * reset, which restores pose, health and timers down the whole tree.
 */
import java.io.DataInputStream;
import java.nio.FloatBuffer;
import java.util.Vector;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;
import org.lwjgl.util.vector.Vector4f;

public final class Model {
	// State
	public static final int GARBAGE = 0;
	/**
	 * The order of these values matters: getCollision ignores models with state <= DEAD, and
	 * update runs entity logic only when state > DEAD, so only IDLE and ACTIVE count as live.
	 */
	public static final int DESTROYED = 1;
	public static final int DEAD = 2;
	public static final int IDLE = 3;
	public static final int ACTIVE = 4;
	// Entities
	public static final int SUBMODEL = -1;
	/**
	 * The two projectile values also index game.templates.models when a projectile is spawned.
	 */
	public static final int PLAYERPROJECTILE = 0;
	public static final int ENEMYPROJECTILE = 1;
	public static final int TREE = 2;
	public static final int TENT = 3;
	public static final int CAMPFIRE = 4;
	public static final int SUPPLIES = 5;
	public static final int FENCE = 6;
	public static final int SCOUT = 7;
	/**
	 * SCOUT and TROOPER must stay consecutive, because kills is indexed by entity - SCOUT, giving
	 * 0 for SCOUT and 1 for TROOPER.
	 */
	public static final int TROOPER = 8;
	public static final int PLAYER = 9;
	// Weapon
	public static final int GUN = 0;
	/**
	 * Weapon values index RELOADTIME, TIMETOLIVE and timeLastFiredWeapon, so all three arrays need
	 * one slot per weapon.
	 */
	public static final int MUSKET = 1;
	public static final int GATLING = 2;
	// Details of weapons
	public static final int[] RELOADTIME = { 1000, 20000, 100 }; // Reload times in milliseconds
	/**
	 * Each value becomes both a projectile's motion duration and its timeToLive, so the projectile
	 * stops and is discarded together; a gun shot lasts 600 ms.
	 */
	private static final int[] TIMETOLIVE = { 600, 5000, 5000 }; // Projectile lifetimes in milliseconds
	// Texture coordinate scale per world unit
	private static final float SCALETEXTURE = 0.02F;
	// Global constants for determining AI behaviour
	private static final int VIEWRADIUS = 425; // Distance within which an enemy notices the player
	/**
	 * reset backdates timeLastSeenPlayer by this amount, so a freshly reset enemy already counts
	 * as not having seen the player.
	 */
	private static final int SEARCHTIME = 5000; // Interval between sightings before an enemy gives up looking for the player
	// General constants
	private static final float TURNRATE = 0.002f;	// Rate of turn of enemies (in radians per millisecond)
	private static final float FASTTURNRATE = 0.010f;	// Rate of turn of enemies when aiming (in radians per millisecond)
	/**
	 * Movement duration is path length / ATTACKSPEED, so a 200-unit reposition takes 800 ms.
	 */
	private static final float ATTACKSPEED = 0.25f;	// Attack speed of enemies (in world units per millisecond)
	/**
	 * The enemy AI compares these distances against squared horizontal distance, so each is
	 * squared before use.
	 */
	private static final float FARTOOCLOSE = 50.0f;
	private static final float TOOCLOSE = 200.0f;
	private static final float STANDOFF = 300.0f;	// Desired distance of an enemy from the player
	private static final float TOOFAR = 400.0f;
	// Game object
	private G game;
	// Mesh radius
	public float radius = 0;
	/**
	 * top and bottom are the highest and lowest vertex y over the mesh and its sub-models; they
	 * start at 0, so top >= 0 and bottom <= 0.
	 */
	public float top = 0;
	public float bottom = 0;
	// Vertices
	private int nVertices = 0;
	/**
	 * Per-vertex normals are averages of the normals of the faces that use the vertex.
	 */
	private Vector3f[] vertex;
	private Vector3f[] normal;
	// Triangles
	public int nTriangles = 0;
	/**
	 * tVertex holds indices into vertex, three per triangle; tColour and tTexture hold one entry
	 * per corner.
	 */
	public int[][] tVertex;
	public Vector3f[] tNormal;
	public Vector2f[][] tTexture; // Texture coordinates
	public float[][] tColour;
	// Sub-models
	public Vector models;
	// Transformation matrices (Mesh to world coordinates)
	public Matrix4f transform = new Matrix4f();
	/**
	 * A reusable 16-float direct buffer that paint fills from transform on every draw.
	 */
	private FloatBuffer transformBuffer;
	// Rotation angles about axes
	public float[] angle = new float[3];
	// Initial transformation matrices, and angles
	public Matrix4f initialTransform = new Matrix4f();
	public float[] initialAngle = new float[3];
	// Health on reset
	public int initialHealth = Integer.MAX_VALUE;
	// Rates of change
	// Translation
	public Vector4f velocity = new Vector4f(0.0f, 0.0f, 0.0f, 1.0f); // x, y and z components, plus w
	/**
	 * Remaining milliseconds of linear motion; velocity is in world units per millisecond.
	 */
	public long duration; // Duration in milliseconds
	// Rotation
	public float[] velocityAngle = new float[3];
	/**
	 * Per axis: remaining milliseconds for which velocityAngle is applied to angle. startAngle,
	 * endAngle and speed define the ACTIVE oscillation, and toStart says which end comes next.
	 */
	public long[] durationAngle = new long[3];
	public float[] startAngle = new float[3];
	public float[] endAngle = new float[3];
	public float[] speed = new float[3];
	public boolean[] toStart = new boolean[3];
	// State
	public int state;
	/**
	 * Holds the state seen at the end of the last update, so that update can act once on a state
	 * change. reset sets it to DESTROYED, which differs from IDLE.
	 */
	public int lastState;
	// Entity identity
	public int entity;
	// Health
	public int health;


	// Enemies
	public long[] timeLastFiredWeapon = new long[3];
	public long timeLastSeenPlayer;
	// Projectiles
	private long timeToLive;
	// Working variables
	public boolean moving;
	/**
	 * Index of the current weapon; it is used for reload timing and projectile lifetime.
	 */
	public int weapon;
	private boolean attacking;
	/**
	 * Scratch vectors reused on every update and move, so those calls allocate nothing.
	 */
	private Vector3f position = new Vector3f();
	private Vector3f midPosition = new Vector3f();
	public Vector3f xAxis = new Vector3f(1.0f, 0.0f, 0.0f);
	public Vector3f yAxis = new Vector3f(0.0f, 1.0f, 0.0f);
	public Vector3f zAxis = new Vector3f(0.0f, 0.0f, 1.0f);
	private Vector4f yAxis4 = new Vector4f(0.0f, 1.0f, 0.0f, 1.0f);
	private Vector4f position4 = new Vector4f();
	/**
	 * Set by getCollision to the nearest overlapping model, or null if there is none; move reads
	 * it straight after that call.
	 */
	private Model slideModel;

	// Constructor for an empty model
	public Model(G pGame, int pEntity) {
		game = pGame;
		entity = pEntity;
		initialTransform.setIdentity();
		transformBuffer = BufferUtils.createFloatBuffer(16);
		for (int i = 0; i < 3; i++) {
			startAngle[i] = endAngle[i] = speed[i] = 0;
			initialAngle[i] = 0;
		}
		models = new Vector();
		reset();
	}

	// Constructor for models sharing the mesh of a template
	public Model(G pGame, int pEntity, Model template) {
		game = pGame;
		entity = pEntity;
		radius = template.radius;
		top = template.top;
		bottom = template.bottom;
		initialTransform.setIdentity();
		transformBuffer = BufferUtils.createFloatBuffer(16);
		nVertices = template.nVertices;
		vertex = template.vertex;
		normal = template.normal;
		nTriangles = template.nTriangles;
		tVertex = template.tVertex;
		tNormal = template.tNormal;
		tTexture = template.tTexture;
		tColour = template.tColour;
		for (int i = 0; i < 3; i++) {
			startAngle[i] = template.startAngle[i];
			endAngle[i] = template.endAngle[i];
			speed[i] = template.speed[i];
			initialAngle[i] = 0;
		}
		models = new Vector();
		for (int i = 0; i < template.models.size(); i++)
			models.add(new Model(game, SUBMODEL, (Model)template.models.get(i)));
		reset();
	}

	// Reads a model and its sub-models from a stream
	public Model(G pGame, int pEntity, DataInputStream dis) throws Exception {
		game = pGame;
		entity = pEntity;
		initialTransform.setIdentity();
		transformBuffer = BufferUtils.createFloatBuffer(16);
		for (int i = 0; i < 3; i++)
			startAngle[i] = endAngle[i] = speed[i] = angle[i] = initialAngle[i] = 0;
		models = new Vector();
		// Counts are unsigned bytes, so a mesh has at most 255 vertices and 255 triangles, and
		// triangle indices fit in a byte.
		nVertices = dis.read() & 0xff;
		nTriangles = dis.read() & 0xff;
		int flags = dis.read() & 0xff;
		// Flag bits: the low 4 give the number of sub-models (0 to 15), bits 4 to 6 give a scale
		// of 1 to 8, and bit 7 marks an oscillation block.
		int nModels = flags & 15;
		int scale = 1 + ((flags & 0x70) >> 4);
		if ((flags & 0x80) != 0)
			for (int i = 0; i < 3; i++) {
				// Angles are stored in 1/256 of a turn (64 gives pi/2). speed is byte/5000 rad/ms,
				// so 25 gives 0.005.
				startAngle[i] = (dis.read() & 0xff) * (float) (2.0f * Math.PI / 256);
				endAngle[i] = (dis.read() & 0xff) * (float) (2.0f * Math.PI / 256);
				speed[i] = (dis.read() & 0xff) / 5000.0f;
			}
		vertex = new Vector3f[nVertices];
		normal = new Vector3f[nVertices];
		int[] count = new int[nVertices];
		for (int i = 0; i < nVertices; i++) {
			// Coordinates are signed bytes times scale / 8; byte -16 at scale 2 gives -4.0.
			vertex[i] = new Vector3f((byte)dis.read() * scale / 8.0f, (byte)dis.read() * scale / 8.0f, (byte)dis.read() * scale / 8.0f);
			// radius is the largest |x| or |z|, a horizontal extent that matches the xz circle
			// test in getCollision.
			float r = vertex[i].x;
			if (r < 0)
				r = -r;
			if (radius < r)
				radius = r;
			r = vertex[i].z;
			if (r < 0)
				r = -r;
			if (radius < r)
				radius = r;
			if (top < vertex[i].y)
				top = vertex[i].y;
			if (bottom > vertex[i].y)
				bottom = vertex[i].y;
			normal[i] = new Vector3f(0, 0, 0);
			count[i] = 0;
		}
		tVertex = new int[nTriangles][3];
		tNormal = new Vector3f[nTriangles];
		tTexture = new Vector2f[nTriangles][3];
		tColour = new float[nTriangles][3];
		for (int i = 0; i < nTriangles; i++) {
			// The top two bits give the shade. The low six bits hold three 2-bit levels, read
			// lowest first. Each corner value is level/12*(1+shade), so level 3 at shade 3 gives
			// 1.0.
			int colour = dis.read() & 0xff;
			int shade = colour >> 6;
			for (int j = 0; j < 3; j++) {
				int vert = dis.read() & 0xff;
				tVertex[i][j] = vert;
				tColour[i][j] = ((colour & 3) / 12.0f) * (1.0f + shade);
				colour >>= 2;
			}
			// The two edges from corner 0 give the face normal. sAxis and the recomputed tAxis
			// then form an orthonormal in-plane basis, and each corner is projected onto it for
			// planar texture coordinates.
			Vector3f sAxis = Vector3f.sub(vertex[tVertex[i][1]], vertex[tVertex[i][0]], null);
			Vector3f tAxis = Vector3f.sub(vertex[tVertex[i][2]], vertex[tVertex[i][0]], null);
			tNormal[i] = Vector3f.cross(sAxis, tAxis, null);
			tNormal[i].normalise();
			sAxis.normalise();
			Vector3f.cross(tNormal[i], sAxis, tAxis); // Second in-plane axis, perpendicular to the first
			for (int j = 0; j < 3; j++) {
				tTexture[i][j] = new Vector2f(Vector3f.dot(sAxis, vertex[tVertex[i][j]]) * SCALETEXTURE, Vector3f.dot(tAxis, vertex[tVertex[i][j]]) * SCALETEXTURE);
				Vector3f.add(normal[tVertex[i][j]], tNormal[i], normal[tVertex[i][j]]);
				count[tVertex[i][j]]++;
			}
		}
		// Dividing the summed face normals by the use count gives their mean, which is not
		// renormalised.
		for (int i = 0; i < nVertices; i++)
			normal[i].scale(1.0f / count[i]);
		for (int i = 0; i < nModels; i++) {
			// Sub-model records follow the parent's triangles depth first. Each one widens the
			// parent's radius, top and bottom.
			Model m = new Model(game, SUBMODEL, dis);
			if (radius < m.radius)
				radius = m.radius;
			if (top < m.top)
				top = m.top;
			if (bottom > m.bottom)
				bottom = m.bottom;
			models.add(m);
		}
		reset();
	}

	/**
	 * Restores the starting pose, angles, health, timers and IDLE state, recursively for all
	 * sub-models. Motion duration and velocity are left as they are.
	 */
	public void reset() {
		transform.load(initialTransform);
		for (int i = 0; i < 3; i++) {
			toStart[i] = false;
			angle[i] = initialAngle[i];
			velocityAngle[i] = 0;
			durationAngle[i] = 0;
			timeLastFiredWeapon[i] = 0;
		}
		state = IDLE;
		lastState = DESTROYED;
		health = initialHealth;
		// Enemies
		weapon = GUN;
		timeLastSeenPlayer = System.currentTimeMillis() - SEARCHTIME;
		attacking = false;
		for (int i = 0; i < models.size(); i++)
			((Model)models.get(i)).reset();
	}

	/**
	 * Pushes the matrix and multiplies in transform, so sub-models draw in this model's frame; it
	 * pops afterwards, leaving the caller's matrix unchanged.
	 */
	public void paint() {
		GL11.glPushMatrix();
		transform.store(transformBuffer);
		transformBuffer.rewind();
		GL11.glMultMatrix(transformBuffer);
		for (int i = 0; i < models.size(); i++)
			((Model)models.get(i)).paint();
		for (int i = 0; i < nTriangles; i++) {
			GL11.glBegin(GL11.GL_TRIANGLES);
			// Colour channels are sent in reverse, so the first 2-bit level read from the stream
			// becomes blue.
			GL11.glColor3f(tColour[i][2], tColour[i][1], tColour[i][0]);
			for (int j = 0; j < 3; j++) {
				Vector3f n = normal[tVertex[i][j]];
				GL11.glNormal3f(n.x, n.y, n.z);
				Vector2f t = tTexture[i][j];
				GL11.glTexCoord2f(t.x, t.y);
				Vector3f v = vertex[tVertex[i][j]];
				GL11.glVertex3f(v.x, v.y, v.z);
			}
			GL11.glEnd();
		}
		GL11.glPopMatrix();
	}

	/**
	 * Starts a turn towards toAngle by the shorter direction; update then applies it. From 0.5 to
	 * 6.0 rad, anticlockwise is 5.5 and clockwise is about 0.783, so velocity is -rate and at
	 * 0.002 the duration is about 391 ms. Equal angles leave any current turn in place.
	 */
	public void rotate(int axis, float toAngle, float rate) {
		float distanceAntiClockwise = 0, distanceClockwise = 0;
		if (angle[axis] < toAngle) {
			distanceAntiClockwise = toAngle - angle[axis];
			distanceClockwise = (float)(2 * Math.PI) - distanceAntiClockwise;
		} else if (angle[axis] > toAngle) {
			distanceClockwise = angle[axis] - toAngle;
			distanceAntiClockwise = (float)(2 * Math.PI) - distanceClockwise;
		} else
			return;
		if (distanceClockwise < distanceAntiClockwise) {
			velocityAngle[axis] = -rate;
			durationAngle[axis] = (long)(distanceClockwise / -velocityAngle[axis]);
		} else {
			velocityAngle[axis] = rate;
			durationAngle[axis] = (long)(distanceAntiClockwise / velocityAngle[axis]);
		}
	}

	/**
	 * Modifies the given position, and on success writes it into transform's translation. It
	 * returns false, leaving transform unchanged, when sliding still overlaps or a projectile is
	 * below ground.
	 */
	public boolean move(Vector3f position) {
		// Wrap around the world
		if (position.z >= 10000.0f)
			position.z -= 10000.0f;
		if (position.z < 0)
			position.z += 10000.0f;
		if (position.x >= 10000.0f)
			position.x -= 10000.0f;
		if (position.x < 0)
			position.x += 10000.0f;
		// A ratio above 1 means overlap: radii summing to 10 with centres 5 apart give 2.
		float collision = getCollision(position);
		if (collision > 1.0f) {
			boolean noise = false;
			boolean slide = false;
			switch (entity) {
				case PLAYERPROJECTILE:
					if (slideModel.entity != PLAYER) { // The player's projectiles don't hurt the player
						// Damage depends on the player's current weapon: gatling kills outright,
						// musket removes 2 and gun removes 1.
						if (game.player.weapon == GATLING)
							slideModel.health = 0;
						else if (game.player.weapon == MUSKET)
							slideModel.health -= 2;
						else
							slideModel.health--;
						if (slideModel.health <= 0) {
							if (slideModel.entity == SCOUT || slideModel.entity == TROOPER) {
								slideModel.state = DEAD;
								game.kills[slideModel.entity - SCOUT]++;
							} else if (slideModel.entity != ENEMYPROJECTILE)
								slideModel.state = DEAD;
						}
						state = GARBAGE;
						noise = true;
					}
					break;
				case ENEMYPROJECTILE:
					// Enemy shots hit anything but scouts and troopers, and only until the mission
					// is over.
					if (!game.missionOver && slideModel.entity != SCOUT && slideModel.entity != TROOPER) { // They don't damage enemies
						slideModel.health--;
						if (slideModel.health <= 0)
							slideModel.state = DESTROYED;
						state = GARBAGE;
						noise = true;
					}
					break;
				case SCOUT:
				case TROOPER:
					slide = true;
					break;
				case PLAYER:
					if (slideModel.entity == CAMPFIRE) {
						health--;
						noise = true;
					} else if (slideModel.entity == SUPPLIES) {
						slideModel.state = DESTROYED;
						game.gotSupplies = true;
						noise = true;
					}
					slide = true;
					break;
				default:
					break;
			}
			// This moves the position along the line from the obstacle's centre, scaled by the
			// ratio, to exactly touching distance: with the obstacle at x=100, the position at 105
			// and ratio 2, p.x = 100 - 2*(100-105) = 110. A second check rejects the move if p
			// still overlaps.
			if (slide && slideModel.entity != PLAYERPROJECTILE && slideModel.entity != ENEMYPROJECTILE) {
				// Slide along the obstacle: keep this model at contact distance from it
				Matrix4f sm = slideModel.transform;
				Vector3f p = new Vector3f(sm.m30 - collision * (sm.m30 - position.x), position.y, sm.m32 - collision * (sm.m32 - position.z));
				if (getCollision(p) > 1.1f) // It should be 1.0f but there is rounding error to contend with
					return false;
				position = p;
			}
			// Restarts game.fire from frame 0 unless it is already running.
			if (game.fire != null && noise && !game.fire.isRunning()) {
				game.fire.setFramePosition(0);
				game.fire.loop(0);
			}
		}
		// The returned height places walkers and the player, and removes projectiles that drop
		// below it.
		float h = game.getHeight(position.x, position.z, entity == PLAYER);
		switch (entity) {
			case SCOUT:
			case TROOPER:
				position.y = h - bottom * Matrix4f.transform(transform, yAxis4, position4).y;
				break;
			case PLAYERPROJECTILE:
			case ENEMYPROJECTILE:
				if (h > position.y) {
					state = GARBAGE;
					return false;
				}
				break;
			case PLAYER:
				position.y = h - bottom;
		}
		// Only the translation is written; update has already rebuilt the rotation part.
		transform.m30 = position.x;
		transform.m31 = position.y;
		transform.m32 = position.z;
		return true;
	}

	/**
	 * Scans game.models for the nearest live model whose vertical span overlaps this one and whose
	 * xz centre lies within the sum of the radii. It returns the radius sum divided by that
	 * distance, or 1.0 if there is none.
	 */
	protected float getCollision(Vector3f position) {
		float slideSquare = Float.MAX_VALUE;
		slideModel = null;
		for (int i = 0; i < game.models.size(); i++) {
			Model model = (Model)game.models.get(i);
			Matrix4f mt = model.transform;
			// Models with state <= DEAD, including GARBAGE and DESTROYED, never block or get hit.
			if (model == this || model.state <= DEAD || (position.y + bottom > mt.m31 + model.top) || (position.y + top < mt.m31 + model.bottom))
				continue;
			float dx = position.x - mt.m30;
			float dz = position.z - mt.m32;
			float square = dx * dx + dz * dz;
			float r = radius + model.radius;
			if (square < r * r && square < slideSquare) {
				slideSquare = square;
				slideModel = model;
			}
		}
		if (slideModel != null) {
			float slideRadius = (float)Math.sqrt(slideSquare);
			return (radius + slideModel.radius) / slideRadius;
		}
		return 1.0f;
	}

	/**
	 * Order: sub-models first with this state, then the rotation targets, then position and angle
	 * advance, move, entity logic, and last lastState, which the next call uses to spot
	 * transitions.
	 */
	public void update(long time, long interval) {
		for (int i = 0; i < models.size(); i++) {
			Model model = (Model)models.get(i);
			model.state = state;
			model.update(time, interval);
		}
		// On the update where a model turns DEAD, sub-models turn back to 0 and the top model tips
		// to pi/2 about x only.
		if (entity != PLAYERPROJECTILE && entity != ENEMYPROJECTILE) // Projectiles don't rotate
			for (int i = 0; i < 3; i++)
				if (state == DEAD && lastState != state)
					if (entity == SUBMODEL)
						rotate(i, 0, 0.005f);
					else if (i == 0)
						rotate(i, (float) Math.PI / 2, 0.005f);
					else
						durationAngle[i] = 0; // Only fall over about the x axis
				else if (state == IDLE) {
					// On entering IDLE, sub-models turn back to rest. A walking enemy that is not
					// turning picks a random heading with 1% chance per update.
					if (lastState != state && entity == SUBMODEL)
						rotate(i, 0, TURNRATE);
					if (durationAngle[i] == 0 && (entity == SCOUT || entity == TROOPER) && i == 1 && Math.random() < 0.01) // 1% chance that a walking enemy will turn
						rotate(i, 2.0f * (float)(Math.PI * Math.random()), TURNRATE);
				} else if (state == ACTIVE && durationAngle[i] == 0 && entity == SUBMODEL) { // Oscillate back and forth
					if (toStart[i])
						rotate(i, endAngle[i], speed[i]);
					else
						rotate(i, startAngle[i], speed[i]);
					toStart[i] = !toStart[i];
				}
		moving = false;
		position.set(transform.m30, transform.m31, transform.m32);
		// midPosition is half a step along the path. For projectiles it gives a second collision
		// test halfway through a fast step.
		midPosition.set(position);
		if (duration > 0) {
			// The step is capped at the remaining duration: 30 ms left with a 50 ms interval moves
			// only 30 ms.
			float step = (duration > interval) ? interval: duration;
			midPosition.x += velocity.x * step / 2;
			midPosition.y += velocity.y * step / 2;
			midPosition.z += velocity.z * step / 2;
			position.x += velocity.x * step;
			position.y += velocity.y * step;
			position.z += velocity.z * step;
			duration -= step;
			moving = true;
		}
		for (int i = 0; i < 3; i++)
			if (durationAngle[i] > 0) {
				float step = (durationAngle[i] > interval) ? interval: durationAngle[i];
				float twoPi = (float) (2.0f * Math.PI);
				// Adding twoPi before % keeps angles in [0, 2pi) when velocity is negative,
				// provided one step turns less than a full circle.
				angle[i] = (angle[i] + velocityAngle[i] * step + twoPi) % twoPi;
				durationAngle[i] -= step;
				moving = true;
			}
		if (moving) {
			float p0 = transform.m30;
			float p1 = transform.m31;
			float p2 = transform.m32;
			// setIdentity clears the translation as well, so it must come back through move or
			// from the saved values.
			transform.setIdentity();
			transform.rotate(angle[2], zAxis);
			transform.rotate(angle[1], yAxis);
			transform.rotate(angle[0], xAxis);
			// The halfway move may set the projectile to GARBAGE, which then skips the full move.
			if (entity == PLAYERPROJECTILE || entity == ENEMYPROJECTILE)
				move(midPosition);
			if (state != GARBAGE && !move(position)) {
				transform.m30 = p0;
				transform.m31 = p1;
				transform.m32 = p2;
			}
		}
		// Entity specific events
		if (state > DEAD)
			switch (entity) {
				case PLAYERPROJECTILE:
				case ENEMYPROJECTILE:
					timeToLive -= interval;
					if (timeToLive < 0)
						state = GARBAGE;
					break;
				case SCOUT:
				case TROOPER:
					/*
					 * Enemies notice the player within VIEWRADIUS and stay ACTIVE
					 * until the player has not been seen for SEARCHTIME. When ACTIVE
					 * they turn towards the player (or away when too close), move to
					 * keep their distance, and fire when not repositioning.
					 */
					float worldSize = 10000.0f;
					// The shortest wrapped difference, so an offset of 9000 becomes -1000.
					float dx = game.player.transform.m30 - transform.m30;
					if (dx >= worldSize / 2)
						dx -= worldSize;
					else if (dx < -worldSize / 2)
						dx += worldSize;
					float dz = game.player.transform.m32 - transform.m32;
					if (dz > worldSize / 2)
						dz -= worldSize;
					else if (dz < -worldSize / 2)
						dz += worldSize;
					float dy = game.player.transform.m31 - transform.m31;
					float distance2 = dx * dx + dz * dz ;
					if (game.missionOver)
						state = IDLE;
					else if (distance2 < (VIEWRADIUS * VIEWRADIUS)) {
						timeLastSeenPlayer = time;
						state = ACTIVE;
					} else if (time - timeLastSeenPlayer > SEARCHTIME) // Player's not been seen for a while so walk in circles
						state = IDLE;
					if (state == ACTIVE) {
						float angleY = 0;
						// A new heading is chosen only once the previous turn has finished.
						// atan2(-dx, -dz) points the model's -z axis, which is its firing
						// direction, at the player.
						if (durationAngle[1] <= 0) {
							angleY = (float) Math.atan2(-dx, -dz);
							if (angleY < 0)
								angleY += (float) (2 * Math.PI);
							if (distance2 < (TOOCLOSE * TOOCLOSE))
								rotate(1, (float) (angleY + Math.PI), FASTTURNRATE); // Face away from the player when too close
							else
								rotate(1, angleY, FASTTURNRATE);
						}
						// A new move is planned only after the previous one has ended. Multiplying
						// (dx, dz) by (distance - target)/distance moves towards the player when
						// farther than target and away when nearer. At distance 500: m = 0.4, a
						// 200-unit move taking 800 ms.
						if (duration == 0) {
							float distance = -1;
							float vx = 0, vz = 0;
							attacking = true;
							// Between TOOCLOSE and TOOFAR there is no move and the enemy keeps
							// attacking.
							if (distance2 < FARTOOCLOSE * FARTOOCLOSE) {
								distance = (float) Math.sqrt(distance2) ;
								float m = (distance - TOOCLOSE) / distance;
								vx = dx * m + 10.0f * (float)(2.0 * Math.random() - 1.0);
								vz = dz * m + 10.0f * (float)(2.0 * Math.random() - 1.0);
								attacking = false;
							} else if (distance2 < TOOCLOSE * TOOCLOSE) {
								distance = (float) Math.sqrt(distance2) ;
								float m = (distance - STANDOFF) / distance;
								vx = dx * m + 50.0f * (float)(2.0 * Math.random() - 1.0);
								vz = dz * m + 50.0f * (float)(2.0 * Math.random() - 1.0);
								attacking = false;
							} else if (distance2 > TOOFAR * TOOFAR) {
								distance = (float) Math.sqrt(distance2) ;
								float m = (distance - STANDOFF) / distance;
								vx = dx * m;
								vz = dz * m;
							}
							if (distance >= 0) {
								// velocity is the planned displacement divided by duration, so the
								// move ends at the target when duration runs out.
								duration = (long) ((float) Math.sqrt(vx * vx + vz * vz) / ATTACKSPEED);
								if (duration > 0)
									velocity.set(vx / duration, 0, vz / duration);
							}
						}
						// Fires only while attacking, not turning, and once the weapon has
						// reloaded.
						if (attacking && durationAngle[1] == 0 && time > timeLastFiredWeapon[weapon] + RELOADTIME[weapon]) {
							timeLastFiredWeapon[weapon] = time;
							Model m = new Model(game, ENEMYPROJECTILE, (Model)game.templates.models.get(ENEMYPROJECTILE));
							// Elevation is the atan2 of the height difference less 6 over
							// horizontal distance, wrapped into [0, 2pi).
							distance2 = (float) Math.sqrt(distance2);
							float x = (float) Math.atan2(dy - 6, distance2); // Approximate !!
							if (x < 0)
								x += (float) (2 * Math.PI);
							m.angle[0] = x;
							m.angle[1] = angleY;
							m.transform.rotate(m.angle[1], yAxis);
							m.transform.rotate(m.angle[0], xAxis);
							// Computed while the translation is still zero, so velocity is the
							// unit forward direction: projectiles cover 1 unit per ms.
							m.velocity = Matrix4f.transform(m.transform, new Vector4f(0.0f, 0.0f, -1.0f, 1.0f), null);
							m.transform.m30 = transform.m30;
							m.transform.m31 = transform.m31 + 5.0f;
							m.transform.m32 = transform.m32;
							m.duration = m.timeToLive = TIMETOLIVE[weapon];
							game.models.add(m);
						}
					}
					break;
				case PLAYER:
					// The player fires while game.firing holds and the weapon has reloaded; the
					// gatling fires only while game.moving is false.
					if (game.firing && time > timeLastFiredWeapon[weapon] + RELOADTIME[weapon] && (weapon != GATLING || !game.moving)) {
						Model m = new Model(game, PLAYERPROJECTILE, (Model)game.templates.models.get(PLAYERPROJECTILE));
						// Convert the view angles from degrees to radians
						m.angle[0] = -game.angleX * (float) (2 * Math.PI) / 360.0f;
						m.angle[1] = -game.angleY * (float) (2 * Math.PI) / 360.0f;
						m.transform.rotate(m.angle[1], yAxis);
						m.transform.rotate(m.angle[0], xAxis);
						m.velocity = Matrix4f.transform(m.transform, new Vector4f(0.0f, 0.0f, -1.0f, 1.0f), null);
						m.duration = m.timeToLive = TIMETOLIVE[weapon];
						timeLastFiredWeapon[weapon] = time;
						m.transform.m30 = transform.m30;
						m.transform.m31 = transform.m31 - 1; // Adjust for height of soldier
						m.transform.m32 = transform.m32;
						game.models.add(m);
						if (game.fire != null && !game.fire.isRunning()) {
							game.fire.setFramePosition(0);
							game.fire.loop(0);
						}
					}
			}
		// Recorded last, so the state checks at the start of the next update see this update's
		// final state.
		lastState = state;
	}
}
