/*
 * Runs a first-person shooter on LWJGL: the constructor reads model templates, a music score, a
 * font and icons from the resource stream "d.dat". It also synthesises a grass texture and the
 * music and firing sounds, then sets up the display, OpenGL state and audio clips. main then calls
 * loop, which calls reset to build a level from level-seeded terrain, trees, enemies and camp
 * items. Each frame, loop reads mouse, keyboard and controller input, updates the models and
 * explosion particles, draws the wrapped terrain and the models, and overlays the HUD and briefing
 * text through print. The terrain arrays, the shared random generator and the public game-state
 * fields are all held on this instance, and a reference to it is passed to every Model as it is
 * built.
 */
import java.io.DataInputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.Random;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;

import org.lwjgl.BufferUtils;
import org.lwjgl.input.Controller;
import org.lwjgl.input.Controllers;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.glu.GLU;
import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Vector3f;

/**
	Shoot 'em up game
*/
public final class G
{
	// Constants
	private static final int TEXTURESIZE = 32;
	/**
	 * Grid points per side. The terrain wraps, so the world is SQUARESIZE*MAPSIZE = 200*50 = 10000
	 * units square, and every grid index is taken modulo MAPSIZE.
	 */
	public static final int MAPSIZE = 50;
	/**
	 * Evaluates to 200 world units per grid square, because the two TEXTURESIZE factors cancel.
	 */
	public static final int SQUARESIZE = TEXTURESIZE * 200 / TEXTURESIZE;
	/**
	 * Terrain below this is flattened to it in reset. Squares whose corners all sit at or below it
	 * get the moving ripple texture offset in loop.
	 */
	private static final float WATERHEIGHT = 225;
	private static final int PARTICLES = 200;
	/**
	 * Milliseconds an explosion particle lives before it is respawned at origin.
	 */
	private static final int PARTICLELIFE = 1000;
	/**
	 * Sample rate in Hz, shared by both synthesised buffers and the AudioFormat of the clips.
	 */
	private static final float RATE = 16000;
	private static final float AMPLITUDE = 4000;
	private static final int PLAYERHEALTH = 10;
	private static final int TREENUMBER = 300;
	private static final int ENEMYNUMBER = 10;
	/**
	 * 2*200/1000 = 0.4 world units per millisecond, multiplied by elapsedTime each frame; 400
	 * units per second is two grid squares.
	 */
	private static final float TRANSLATESPEED = 2 * SQUARESIZE / 1000.0f;	// squares per second
	private static final float ROTATESPEED = 5.0f / 4;

	// Terrain map
	private float[][] red = new float[MAPSIZE][MAPSIZE];
	private float[][] green = new float[MAPSIZE][MAPSIZE];
	private float[][] blue = new float[MAPSIZE][MAPSIZE];
	/**
	 * Per-grid-point height after water flattening; getHeight interpolates between these values.
	 */
	private float[][] height = new float[MAPSIZE][MAPSIZE];
	/**
	 * Per-grid-point unit normal, built in reset from the height differences to the next point in
	 * x and z, with wraparound.
	 */
	private Vector3f[][] normal = new Vector3f[MAPSIZE][MAPSIZE];

	// Graphics
	private DisplayMode mode = null;
	public java.nio.FloatBuffer ambientLight;
	public java.nio.FloatBuffer diffuseLight;
	public java.nio.FloatBuffer pointLight;
	/**
	 * w is 0, so this is a directional light. loop re-sends it after the view transform each frame
	 * so that it stays fixed in the world.
	 */
	public java.nio.FloatBuffer lightPosition;
	public java.nio.ByteBuffer textureData;
	/**
	 * fontData[0] holds 16x22 glyphs (2 bytes per row); fontData[1] holds 32x44 glyphs doubled
	 * from them. print indexes the array with size-1.
	 */
	public java.nio.ByteBuffer[][] fontData = new java.nio.ByteBuffer[2][64];
	/**
	 * Bitmaps used in loop: 0 and 1 are the scout and trooper kill icons, 2 is supplies, and 3 to
	 * 5 are the weapon icons.
	 */
	public java.nio.ByteBuffer[] iconData;
	
	// Models
	public Model templates;
	/**
	 * All objects of the current level, with the player added first. loop drops entries whose
	 * state is GARBAGE.
	 */
	public java.util.Vector models;
	public Model player;
	/**
	 * Both flags are cleared or recomputed every frame in loop.
	 */
	public boolean firing = false;
	public boolean moving = false;
	/**
	 * Degrees of turn per scaled mouse unit. F1, F2 and F3 switch it between 5/8, 15/16 and 5/4.
	 */
	private float rotateSpeed = 15.0f / 16;
	/**
	 * Pitch in degrees, clamped to ±80. angleY is the yaw in degrees; % keeps it inside ±360, and
	 * its sine and cosine are cached for movement, particles and culling.
	 */
	public float angleX;
	public float angleY;
	private float sinAngleY;
	private float cosAngleY;
	
	// Sounds
	private byte[] musicLoop;
	private Clip music;
	private byte[] fireSound;
	public Clip fire;
	
	// Game management
	public int[] kills = new int[2];
	public int level;
	/**
	 * Only consulted on levels 5 and 8, where raiding supplies is also required for success.
	 */
	public boolean gotSupplies;
	/**
	 * True while the briefing screen shows. Player input is then ignored, and Space starts the
	 * level.
	 */
	public boolean missionOver;
	private boolean missionFailure;
	private boolean missionSuccess;

	// Explosion particle system
	private Vector3f origin = new Vector3f();
	private Vector3f[] particle = new Vector3f[PARTICLES];
	/**
	 * Creation time of each particle. The times are staggered so that respawns are spread evenly
	 * over PARTICLELIFE.
	 */
	private long[] particleCreated = new long[PARTICLES];
	
	// Random number generator
	private Random random;
		
	/** Constructor */
	public G()
	{
		// Any failure while loading resources or setting up the display prints the trace and exits
		// with status 1. Audio is set up in the later block, so an audio failure only prints.
		try
		{
			// Open resource file
			URL url = getClass().getResource("d.dat");
			// The stream is read strictly in this order: model templates, music header and notes,
			// font mask and glyph bytes, then icons.
			DataInputStream is = new DataInputStream(url.openStream());
			
			// Create default grass texture
			random = new Random(12345);
			// 32x32 texels at 4 RGBA bytes each.
			textureData = BufferUtils.createByteBuffer(TEXTURESIZE * TEXTURESIZE * 4);
			for(int x = 0; x < TEXTURESIZE ; x++)
				for(int z = 0; z < TEXTURESIZE ; z++) 
				{
					// Grey level 192–255 with identical R, G and B and opaque alpha. Under
					// GL_MODULATE this only darkens the per-vertex terrain colours slightly.
					byte t = (byte)(192 + random.nextInt(64));
					textureData.put(t);
					textureData.put(t);
					textureData.put(t);
					textureData.put((byte)0xFF);
				}
			// Rewound so that glTexImage2D reads from the first texel.
			textureData.rewind();
						
			// Create model templates
			templates = new Model(this, -1, is);
			Model sm = (Model)templates.models.get(Model.SCOUT);
			Model tm = new Model(this, Model.TROOPER, sm);
			// The first-triangle colours of parts 0 and 2 of the copied scout are the two colours
			// to be replaced.
			float[][] scoutColour = { {((Model)tm.models.get(0)).tColour[0][0],((Model)tm.models.get(0)).tColour[0][1],((Model)tm.models.get(0)).tColour[0][2]},
									  {((Model)tm.models.get(2)).tColour[0][0],((Model)tm.models.get(2)).tColour[0][1],((Model)tm.models.get(2)).tColour[0][2]} };
			float[][] trooperColour = { {0.0f,0.0f,1.0f}, {0.42f,0.35f,0.8f} };	// stored blue first, as Model keeps colours
			for(int i = 0; i < tm.models.size(); i++)
			{
				Model tms = (Model)tm.models.get(i);
				// Builds a replacement colour table per part. A triangle whose colour exactly
				// equals scoutColour[tc] takes trooperColour[tc]; the others keep their original
				// row.
				float[][] colour = new float[tms.nTriangles][3];
				for(int j = 0; j < tms.nTriangles; j++)
				{
					colour[j] = tms.tColour[j];
					for(int tc = 0; tc < 2; tc++)
						if(tms.tColour[j][0] == scoutColour[tc][0] && tms.tColour[j][1] == scoutColour[tc][1] && tms.tColour[j][2] == scoutColour[tc][2])
							colour[j] = trooperColour[tc];
				}
				tms.tColour = colour;
			}
			// The recoloured trooper is appended after the templates that were read from the
			// stream.
			templates.models.add(tm);
			
			// Generate music melody for background
			models = new java.util.Vector();
			// Entries 0–83 form a geometric series starting at 16.351562 with a fixed ratio,
			// indexed by the low 7 bits of a pitch byte; entries 84–99 stay 0.
			double[] freq = new double[100];
			double f = 16.351562;
			for(int i = 0; i < 84; i++)
			{
				freq[i] = f;
				f *= 1.0594630944;
			}
			// Header: note count, loop length and tempo. The buffer has length*30/tempo*RATE
			// bytes, which is length*15/tempo*RATE 16-bit samples on the same scale as start and
			// stop; for example, length 64 at tempo 120 gives 256000 bytes, or 8 s.
			int maxNote = is.readShort();
			int length = is.readShort();
			int tempo = is.read()&0xFF;
			musicLoop = new byte[(int)(length*30f/tempo*RATE)];
			ShortBuffer musicBuffer = ByteBuffer.wrap(musicLoop).asShortBuffer();
			int semiQuaver = 0;
			for(int i = 0; i < maxNote; i++)
			{
				// If the pitch byte's top bit is set, the position first advances by 1 plus the
				// high nibble of rhythm. Otherwise the note starts at the previous note's position
				// and sounds with it.
				int pitch = is.read();
				int rhythm = is.read();
				double frequency = freq[pitch&127];
				if(pitch > 127)
					semiQuaver += 1 + ((rhythm>>4) & 0xF);
				// The low nibble gives a duration of 1–16 semiquavers.
				int duration = 1 + (rhythm&0xF);
				// A semiquaver lasts 15/tempo seconds; at tempo 120 that is 0.125 s, or 2000
				// samples.
				int start = (int)(semiQuaver*15f/tempo*RATE);
				int stop = (int)((semiQuaver+duration)*15f/tempo*RATE);
				for(int j = start; j < stop; j++)
				{
					double time = (j-start) / RATE;
					// sin(π·f·t·8) equals sin(2π·4f·t), so these two terms add partials at 4 and 6
					// times the note frequency.
					double sin4 = Math.sin(Math.PI*frequency*time*8);
					double sin6 = Math.sin(Math.PI*frequency*time*12);
					// Triangle wave at frequency f: twice the phase lies in [0,2). Values above 1
					// are folded back, then the result is mapped to [-1,1].
					double triangle = 2*((frequency*time)%1.);
					if(triangle > 1.0f)
						triangle = 2-triangle;
					triangle = 2*triangle - 1;
					double sample = 0.5*triangle + 0.2*sin4 + 0.2*sin6;
					// Volume ramps from 0.6 to 1.0 over every half second of the note, then starts
					// again.
					sample *= 0.6 + 0.4*(time%.5)/.5;
					// Linear fades over the first and last 1000 samples (1/16 s) of each note.
					if(j-start < 1000)
						sample *= (j-start)/1000f;
					if(stop-j < 1000)
						sample *= (stop-j)/1000f;
					// Adds to the samples already there, so notes that overlap in time are mixed
					// together.
					musicBuffer.put(j, (short)(musicBuffer.get(j) + AMPLITUDE*sample));
				}
			}
			
			// Generate firing sound
			int stop = (int)(RATE/20);
			fireSound = new byte[2*stop];
			ShortBuffer fireBuffer = ByteBuffer.wrap(fireSound).asShortBuffer();
			for(int j = 0; j < stop; j++)
			{
				double time = j / RATE;
				// The pitch falls linearly from 250 Hz to 210 Hz over the sound.
				double frequency = 250 - j / 20.0;
				double sample = Math.sin(2*Math.PI*frequency*time);
				if(j < 2)
					sample *= j/2f;
				if(stop-j < 1000)
					sample *= (stop-j)/1000f;
				// Four times AMPLITUDE gives a peak of 16000.
				fireBuffer.put(j, (short)(fireBuffer.get(j) + (4*AMPLITUDE)*sample));
			}
			
			// Read font
			long font = is.readLong();
			for(int c = 0; c < 64; c++)
			{
				// 22 rows of 2 bytes (16 pixels) each.
				fontData[0][c] = BufferUtils.createByteBuffer(2*22);
				for(int i = 0; i < 2*22; i++)
				{
					if((font & 0x1L) == 0x1L)
						fontData[0][c].put(is.readByte());
					else
						fontData[0][c].put((byte)0x00);
				}
				fontData[0][c].rewind();
				font >>= 1;
			}
						
			// Create large font for on-screen instructions
			for(int c = 0; c < 64; c++)
			{
				// 44 rows of 4 bytes (32 pixels) each. Every source row is written twice (row2),
				// and every source byte is widened to 16 bits.
				fontData[1][c] = BufferUtils.createByteBuffer(4 * 2 * 22);
				for(int row = 0; row < 22; row++)
					for(int row2 = 0; row2 < 2; row2++)
						for(int col = 0; col < 2; col++)
						{
							// Each bit becomes two bits; for example, 0x80 expands to fontWord
							// 0xC000. Only bit 7 is tested, so the sign of the byte does not
							// matter.
							int fontByte = fontData[0][c].get(2*row+col);
							int fontWord = 0;
							for(int bit = 0; bit < 8; bit++)
							{
								fontWord <<= 2;
								if((fontByte&0x80) == 0x80)
									fontWord += 3;
								fontByte <<= 1;
							}
							fontData[1][c].put((byte)(fontWord>>8)).put((byte)(fontWord&0xFF));
						}
				fontData[1][c].rewind();
			}
			
			// Read icons for sprite overlays
			int numberIcons = is.read();
			iconData = new java.nio.ByteBuffer[numberIcons];
			for(int icon = 0; icon < numberIcons; icon++)
			{
				int width = (is.read() * 8);
				int height = is.read();
				int bytes = width * height / 8;
				iconData[icon] = BufferUtils.createByteBuffer(bytes);
				for(int i = 0; i < bytes; i++)
					iconData[icon].put(is.readByte());
				iconData[icon].rewind();
			}
			
			// Close resource file
			is.close();
			
			// Initialise controllers
			Controllers.create();
			
			// Change video mode
			DisplayMode[] modes = Display.getAvailableDisplayModes();
			// Keeps the last mode with the desktop colour depth that fits 800x600 at 85 Hz or
			// less. The scan stops as soon as it meets exactly 800x600 at 60 Hz.
			for (int i = 0; i < modes.length; i++)
			{
				DisplayMode m = modes[i];
				// The depth is read from the current desktop mode before any mode change.
				int bpp = Display.getDisplayMode().getBitsPerPixel();
				if (m.getBitsPerPixel() == bpp)
				{
					if(m.getWidth() <= 800 && m.getHeight() <= 600 && m.getFrequency() <= 85 )
						mode = m;
					if(m.getWidth() == 800 && m.getHeight() == 600 && m.getFrequency() == 60 )
						break;
				}
			}
			Display.setDisplayMode(mode);
			Display.create();
			Display.setFullscreen(true);
			Display.setTitle("SharpShooter");
			Mouse.setGrabbed(true);
			
			// Initialise OpenGL graphics
			GL11.glMatrixMode(GL11.GL_PROJECTION);
			GL11.glEnable(GL11.GL_DEPTH_TEST);	// zbuffer
			GL11.glEnable(GL11.GL_CULL_FACE);	// backface culling
			GL11.glLoadIdentity();
			// 40° vertical field of view. The far plane at 10000 equals the world width.
			GLU.gluPerspective(40.0f,(float)mode.getWidth() / mode.getHeight(),10.0f,10000.0f);
			GL11.glMatrixMode(GL11.GL_MODELVIEW);
			GL11.glLoadIdentity();
			GL11.glViewport(0,0,mode.getWidth(),mode.getHeight());
			GL11.glShadeModel(GL11.GL_SMOOTH);
			GL11.glEnable(GL11.GL_LIGHTING);	// lighting
			float[] al={0.30f,0.30f,0.30f,0.0f};
			ambientLight = BufferUtils.createFloatBuffer(al.length);
			ambientLight.put(al);
			ambientLight.rewind();
			GL11.glLight(GL11.GL_LIGHT0,GL11.GL_AMBIENT,ambientLight);
			float[] dl={0.575f,0.575f,0.575f,0.0f};
			diffuseLight = BufferUtils.createFloatBuffer(dl.length);
			diffuseLight.put(dl);
			diffuseLight.rewind();
			GL11.glLight(GL11.GL_LIGHT0,GL11.GL_DIFFUSE,diffuseLight); 
			GL11.glEnable(GL11.GL_LIGHT0);
			// With colour material on, every glColor call sets the ambient and diffuse material,
			// which is how the terrain and particle colours are lit.
			GL11.glEnable(GL11.GL_COLOR_MATERIAL);	// modify material
			GL11.glColorMaterial(GL11.GL_FRONT,GL11.GL_AMBIENT_AND_DIFFUSE);
			// Written but not rewound here; loop rewinds it before each glLight call.
			float[] lp={1.0f,1.0f,0.0f,0.0f};
			lightPosition = BufferUtils.createFloatBuffer(lp.length);
			lightPosition.put(lp);
			GL11.glDisable(GL11.GL_TEXTURE_1D);
			GL11.glEnable(GL11.GL_TEXTURE_2D);
			GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
			// Uploads the grass texture to the currently bound texture; no texture object is
			// generated.
			GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, TEXTURESIZE, TEXTURESIZE, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, textureData);
			// Byte alignment, so that glBitmap reads font and icon rows of any byte width with no
			// padding.
			GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT,1);
			// Blending is enabled only while the particles are drawn, which lets their alpha fade
			// them out.
			GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
			Display.setVSyncEnabled(true);
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			System.exit(1);
		}
		try
		{
			// Create music and sound clips
			AudioFormat audioFormat = new AudioFormat(RATE, 16, 1, true, true);
			DataLine.Info info = new DataLine.Info(Clip.class, audioFormat);
			music = (Clip)AudioSystem.getLine(info);
			music.open(audioFormat,musicLoop,0,musicLoop.length);
			// The music starts looping at once. The fire clip is only opened here.
			music.loop(Clip.LOOP_CONTINUOUSLY);
			fire = (Clip)AudioSystem.getLine(info);
			fire.open(audioFormat,fireSound,0,fireSound.length);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}				
	}	// constructor
	
	
	/** Create new level */
	private void reset()
	{
		// The level number seeds the layout, so retrying a level rebuilds the same terrain and
		// placements.
		random = new Random(level);

		// Create random fractal terrain map (smallest square size is grid point)
		float[] o = new float[6];		
		// Scales the whole relief of the terrain.
		float randomHeight = .7f + .3f*random.nextFloat();	// between 0.7 and 1.0
		for(int i = 0; i < 6; i++)
			o[i] = random.nextFloat() * 2 * (float)Math.PI;
		for(int x = 0; x < MAPSIZE; x++)
			for(int z = 0; z < MAPSIZE; z++)
			{
				// k = 2π/50, and every frequency is a whole multiple of k, so the terrain joins
				// seamlessly where the map wraps.
				float k = (float)(2*Math.PI/MAPSIZE);
				float fx = x*k; 
				float fz = z*k;
				// Centred on 500, with the three sine products adding up to ±500*randomHeight.
				float h = 500 + (float)(Math.sin(fx+o[0])*Math.sin(fz+o[1])*100 + Math.sin(2*fx+o[2])*Math.sin(3*fz+o[3])*300 + Math.sin(5*fx+o[4])*Math.sin(4*fz+o[5])*100)*randomHeight;
				// Below 190 the colour is a depth shade (for example, h=100 gives blue 0.29), and
				// the height is then raised to water level.
				if(h < WATERHEIGHT-35)		// sea - colour depends on depth
				{
					red[x][z] = 0;
					green[x][z] = 0;
					blue[x][z] = h / 345;
					h = WATERHEIGHT;
				} 
				else if(h < WATERHEIGHT)	// beach
				{
					red[x][z] = .15f;
					green[x][z] = .25f;
					blue[x][z] = .15f;
					h = WATERHEIGHT;
				} 
				else if(h < 400)	// grass
				{
					red[x][z] = 0;
					// For example, h=300 gives green 0.45.
					green[x][z] = (1200-h)/2000;
					blue[x][z] = 0;
				} 
				else if(h < 600)	// grass/stones
				{
					// Blends continuously from grass at 400 (0, 0.4, 0) to about (0.25, 0.2, 0.2)
					// at 600, matching the stones band.
					red[x][z] = (h-400)/800;
					green[x][z] = (800-h)/1000;
					blue[x][z] = (h-400)/1000;
				} 
				else if(h < 800)	// stones
				{
					red[x][z] = .25f;
					green[x][z] = .2f;
					blue[x][z] = .2f;
				} 
				else	// snow
				{
					// TEXTURESIZE/32 is 1, so the grey level is h/1000, for example 0.8 at h=800.
					red[x][z] = h / (1000*TEXTURESIZE/32);
					green[x][z] = h / (1000*TEXTURESIZE/32);
					blue[x][z] = h / (1000*TEXTURESIZE/32);
				}
				height[x][z] = h;
			}
				
		// Calculate normals
		for(int x = 0; x < MAPSIZE; x++)
			for(int z = 0; z < MAPSIZE; z++)
			{
				// Wraps so that the last row or column differences against the first.
				int xp1 = (x+1) % MAPSIZE;
				int zp1 = (z+1) % MAPSIZE;
				// uu points along +z and vv along +x. Their cross product uu×vv has y component
				// SQUARESIZE², so the normal always points up.
				Vector3f uu = new Vector3f(0, height[x][zp1]-height[x][z], SQUARESIZE);
				Vector3f vv = new Vector3f(SQUARESIZE, height[xp1][z]-height[x][z], 0);
				normal[x][z] = Vector3f.cross(uu, vv, new Vector3f());
				normal[x][z].normalise();
			}
		
		// Create player
		models.clear();
		// The player is built without a template and is always the first entry in models.
		player = new Model(this,Model.PLAYER);	// player
		player.top = 2.5f;
		player.bottom = -22.5f;
		player.radius = 10;
		player.initialHealth = PLAYERHEALTH;
		// Puts the player's feet (bottom is -22.5) on the ground at the world origin, using the
		// bilinear height.
		player.initialTransform.m31 = getHeight(0, 0, true) - player.bottom;
		models.add(player);

		// Add randomly rotated trees - not too high or low
		for(int i = 0; i < TREENUMBER; i++)
		{
			Model m = new Model(this, Model.TREE, (Model)templates.models.get(Model.TREE));
			float mx, mz, my;
			// Rejection sampling: positions are redrawn until the ground height lies between 400
			// and 600.
			do
			{
				mx = (SQUARESIZE*MAPSIZE) * random.nextFloat();
				mz = (SQUARESIZE*MAPSIZE) * random.nextFloat();
				my = getHeight(mx, mz, false);
			} while(my > 600 || my < 400);
			m.initialTransform.m30 = mx;
			// Raised by -bottom so that the model's base rests on the ground.
			m.initialTransform.m31 = my - m.bottom;
			m.initialTransform.m32 = mz;
			m.initialAngle[1] = 2 * (float)(Math.PI * random.nextFloat());
			// rotate multiplies after the translation set above, so the position is kept and only
			// the orientation turns.
			m.initialTransform.rotate(m.initialAngle[1], m.yAxis);
			models.add(m);
		}

		// Add randomly rotated enemy troopers and scouts - not too high or low
		int[][] enemies = {	// scout, trooper
			{ 0, 9, 9, 9, 9, 9, 9, 8, 7, 7, 6 },
			{ 0, 0, 0, 0, 0, 0, 0, 1, 2, 2, 3 } };
		for(int enemy = 0; enemy < 2; enemy++)
		{
			int[] foes = enemies[enemy];
			int number = level < foes.length ? foes[level] : foes[foes.length-1];
			for(int i = 0; i < number; i++)
			{
				Model m = new Model(this, Model.SCOUT+enemy, (Model)templates.models.get(Model.SCOUT+enemy));
				float mx, mz, my;
				do
				{
					mx = (SQUARESIZE*MAPSIZE) * random.nextFloat();
					mz = (SQUARESIZE*MAPSIZE) * random.nextFloat();
					my = getHeight(mx, mz, false);
				} while(my > 600 || my < 400);
				m.initialTransform.m30 = mx;
				m.initialTransform.m31 = my - m.bottom;
				m.initialTransform.m32 = mz;
				m.initialAngle[1] = 2 * (float)(Math.PI * random.nextFloat());
				m.initialTransform.rotate(m.initialAngle[1], m.yAxis);
				// Scouts start with 1 health and troopers with 2.
				m.initialHealth = enemy+1;
				models.add(m);
			}
		}

		// Add all items randomly and enemy camps grouped together
		int[] camps = { 0, 0, 0, 1, 1, 2, 3, 3, 4, 5, 5 };
		int camp = level < camps.length ? camps[level] : camps[camps.length-1];
		// Each column is the count of entity Model.TENT+column. The ring radius is 50*(column+1),
		// except that entities at or above Model.SCOUT use radius 75 and health column-3.
		int[][] itemList = {
			{ 0, 0, 0, 0, 0, 0 },
			{ 1, 1, 0, 0, 0, 1 },
			{ 2, 1, 1, 3, 1, 1 },
			{ 3, 1, 0, 6, 0, 2 },
			{ 3, 1, 1, 10, 1, 2 },
			{ 3, 1, 0, 10, 0, 3 } };
		int[] items = itemList[camp];
		Vector3f p = new Vector3f();
		float sx, sz, sy, dx, dz;
		// Picks a camp centre at a height of 300–600 where the ground changes by no more than 1
		// unit over 100 units in both x and z.
		do
		{
			sx = (SQUARESIZE*MAPSIZE) * random.nextFloat();	// start position for camp items
			sz = (SQUARESIZE*MAPSIZE) * random.nextFloat();
			sy = getHeight(sx, sz, false);
			dx = getHeight(sx, sz+100, false) - sy;
			dz = getHeight(sx+100, sz, false) - sy;
		} while(sy > 600 || sy < 300 || dx > 1 || dx < -1 || dz > 1 || dz < -1);
		for(int item = 0; item < 6; item++)
		{
			for(int i = 0; i < items[item]; i++)
			{
				Model m = new Model(this, Model.TENT+item, (Model)templates.models.get(Model.TENT+item));
				float radius = 50.f*(item+1);
				if(m.entity >= Model.SCOUT)
				{
					m.initialHealth = item-3;
					radius = 75.0f;
				}
				float angle = 0;
				// Each candidate position is written into transform, not initialTransform, so that
				// getCollision can test it. A new angle on the ring is drawn while getCollision
				// returns more than 1.
				do
				{
					angle = 2 * (float)(Math.PI * random.nextFloat());
					p.x = sx + radius * (float)Math.cos(angle);
					p.z = sz - radius * (float)Math.sin(angle);
					p.y = getHeight(p.x, p.z, false) - m.bottom; 
					m.transform.m30 = p.x;
					m.transform.m31 = p.y;
					m.transform.m32 = p.z;
				} while(m.getCollision(p) > 1);		// discard position if collision exists
				// The item faces along the same angle it was placed at around the centre.
				m.initialAngle[1] = angle;
				m.initialTransform.rotate(angle, m.yAxis);
				m.initialTransform.m30 = p.x;
				m.initialTransform.m31 = p.y;
				m.initialTransform.m32 = p.z;
				// The last campfire placed sets the explosion origin. If a level has no campfire,
				// origin keeps its previous value.
				if(m.entity == Model.CAMPFIRE)
				{
					origin = new Vector3f(p);
					origin.y += 3;
				}
				models.add(m);
			}
		}
		
		// Create particles for explosion particle system
		long time = System.currentTimeMillis(); 
		for(int i = 0; i < PARTICLES; i++)
		{
			particle[i] = new Vector3f(origin);
			particleCreated[i] = time + (long)(PARTICLELIFE*i/(float)PARTICLES);
		}
		
		// Initialise other variables
		missionOver = true;
		missionSuccess = false;
		missionFailure = false;
		angleX = 0;
		// Starts facing yaw 180 when the ground 100 units along +z from the start is lower than at
		// the start, and yaw 0 otherwise.
		if(getHeight(0, 100, true) < getHeight(0, 0, true))
		{
			angleY = 180;
			cosAngleY = -1;
		}
		else
		{
			angleY = 0;
			cosAngleY = 1;
		}
		sinAngleY = 0;
		kills[0] = 0;
		kills[1] = 0;
		gotSupplies = false;
		
		// Reset models
		for(int i = 0; i < models.size(); i++)
			((Model)models.get(i)).reset();
	}
	
	
	/** Game loop */
	private boolean loop()
	{
		Controller controller = null;
		Vector3f d = new Vector3f();
		// Required kills per level, indexed like enemies in reset; levels past the end use the
		// last column.
		byte[][] deaths = {
			{ 0, 3, 4, 4, 5, 6, 6, 7, 7, 7, 6 },	// scouts
			{ 0, 0, 0, 1, 1, 1, 2, 2, 3, 4, 6 } };	// troopers
		int[] requiredKills = new int[2];
		int[] nextKills = new int[2];		

		// Initialise and prepare for the first frame
		long time = System.currentTimeMillis();
		level = 1;	// could start on any level by setting this here
		// Builds level 1 before the first frame so that player and models exist.
		reset();
		// The first controller reading decides the axis mapping. If |x| exceeds about 0.32 at
		// rest, axes are treated as reading 0..1 and are mapped by v*2-1 onto -1..1.
		boolean calibrate = true;
		float zero = 0;
		float gain = 1;
		boolean escapeDown = false;
		boolean escapeUp = false;
		int lastWeaponSelect = 0;
		
		// Do each frame
		while(!((escapeDown=Keyboard.isKeyDown(Keyboard.KEY_ESCAPE)) && escapeUp) && !Display.isCloseRequested())
		{
			if(!escapeDown)
				escapeUp = true;
			long lastTime = time;
			time = System.currentTimeMillis();
			// On the first frame this is roughly zero.
			long elapsedTime = time - lastTime;

			// Change video mode
			try
			{
				// F6 and F7 switch between windowed and fullscreen; any exception is ignored.
				if(Keyboard.isKeyDown(Keyboard.KEY_F6))
					Display.setFullscreen(false);
				if(Keyboard.isKeyDown(Keyboard.KEY_F7))
					Display.setFullscreen(true);
			} catch(Exception ie) {}

			// Keys for rotation speed
			if(Keyboard.isKeyDown(Keyboard.KEY_F1))
				rotateSpeed = 5.0f / 8;
			if(Keyboard.isKeyDown(Keyboard.KEY_F2))
				rotateSpeed = 15.0f / 16;
			if(Keyboard.isKeyDown(Keyboard.KEY_F3))
				rotateSpeed = 5.0f / 4;
			
			// Key to start new level
			if(missionOver && Keyboard.isKeyDown(Keyboard.KEY_SPACE))
			{
				if(missionSuccess)
					level++;
				reset();
				missionOver = false;
			}
			
			// Process user inputs - view angle and cursor inputs
			float mouseDX = Mouse.getDX()*0.2f;
			float mouseDY = -Mouse.getDY()*0.2f;
			boolean fireButton = Mouse.isButtonDown(0);
			// The right button or Return gives +1; controller buttons below can give -1.
			int weaponSelect = Mouse.isButtonDown(1) ? 1 : 0;
			float cursorDX = 0;
			float cursorDY = 0;
			if(Keyboard.isKeyDown(Keyboard.KEY_RIGHT) || Keyboard.isKeyDown(Keyboard.KEY_D))
				cursorDX = 1;
			if(Keyboard.isKeyDown(Keyboard.KEY_LEFT) || Keyboard.isKeyDown(Keyboard.KEY_A))
				cursorDX = -1;
			if(Keyboard.isKeyDown(Keyboard.KEY_UP) || Keyboard.isKeyDown(Keyboard.KEY_W))
				cursorDY = -1;
			if(Keyboard.isKeyDown(Keyboard.KEY_DOWN) || Keyboard.isKeyDown(Keyboard.KEY_S))
				cursorDY = 1;
			if(Keyboard.isKeyDown(Keyboard.KEY_RETURN))
				weaponSelect = 1;
			
			// Process controller inputs
			while(Controllers.next()) 
				controller = Controllers.getEventSource();
			if(controller != null)
			{
				if(calibrate)
				{
					float v = controller.getXAxisValue();
					if(v*v > 0.1)
					{
						zero = 1.0f;
						gain = 2.0f;
					}
					calibrate = false;
				}
				// Controller axes add to the mouse and cursor values. The X axis feeds both
				// turning and strafing.
				mouseDX += controller.getZAxisValue()*gain - zero;
				mouseDY += controller.getRZAxisValue()*gain - zero;
				mouseDX += controller.getXAxisValue()*gain - zero;
				cursorDX += controller.getXAxisValue()*gain - zero;
				cursorDY += controller.getYAxisValue()*gain - zero;
				for(int b = 0; b < controller.getButtonCount(); b++)
				{
					if(controller.isButtonPressed(b))
					{
						// Buttons are grouped modulo 4: 2 selects the previous weapon, 3 the next,
						// and any other button fires.
						if((b%4) == 2)
							weaponSelect = -1;
						else if((b%4) == 3)
							weaponSelect = 1;
						else
							fireButton = true;
					}
				}
			}
			
			// Process player inputs - choose weapon, rotate, move and shoot
			firing = false;
			if(!missionOver)
			{
				// The third weapon, the gatling gun, becomes available from level 10.
				int weapons = level < 10 ? 2 : 3;
				// Acts only when the selection differs from the last frame, so holding a button
				// does not keep cycling. Adding weapons keeps the result non-negative; for
				// example, weapon 0 with -1 and two weapons gives (0-1+2)%2 = 1.
				if(weaponSelect != lastWeaponSelect)
					player.weapon = (player.weapon+weaponSelect+weapons)%weapons;
				lastWeaponSelect = weaponSelect;				
				firing = fireButton;
				angleY += rotateSpeed * mouseDX;
				angleY %= 360;
				sinAngleY = (float)Math.sin(angleY / 180.0f * Math.PI);
				cosAngleY = (float)Math.cos(angleY / 180.0f * Math.PI);
				angleX += rotateSpeed * mouseDY;
				if(angleX > 80)
					angleX = 80;
				if(angleX < -80)
					angleX = -80;
				Matrix4f t = player.transform;
				d.set(t.m30,t.m31,t.m32);
				// For a 16 ms frame each step is up to 6.4 units. Strafing moves along (cos, sin),
				// and cursorDY -1 moves forward along (sin, -cos).
				float ts1 = TRANSLATESPEED*sinAngleY*elapsedTime;
				float ts2 = TRANSLATESPEED*cosAngleY*elapsedTime;
				d.x += ts2*cursorDX;
				d.z += ts1*cursorDX;
				d.x -= ts1*cursorDY;
				d.z += ts2*cursorDY;
				// Passes the target position to the player; what move accepts is decided there.
				player.move(d);
				// Counts as moving when the squared input magnitude exceeds 0.01. The gatling
				// ready indicator below reads this flag.
				moving = (cursorDX*cursorDX + cursorDY*cursorDY > 0.01f);
			}
			
			// Perform actions that depend on the time elapsed - movement, firing, explosion, animations
			for(int i = 0; i < models.size(); i++)
			{
				Model m = (Model)models.get(i);
				// The index is stepped back after removal so that the next model is not skipped.
				if(m.state == Model.GARBAGE)
					models.remove(i--);
				else
					m.update(time, elapsedTime);
			}
			// Particles rise 1 unit for every 20 ms that pass.
			float delta = elapsedTime / 20.0f;
			for(int i = 0; i < PARTICLES; i++)
			{
				// An expired particle respawns at origin with ±2 jitter in x and z. Its creation
				// time advances by exactly PARTICLELIFE, which keeps the stagger.
				if(particleCreated[i] + PARTICLELIFE < time)
				{
					particle[i].set(origin);
					particle[i].x += 2.0f - 4.0f*random.nextFloat();
					particle[i].z += 2.0f - 4.0f*random.nextFloat();
					particleCreated[i] += PARTICLELIFE;
				}
				else
				{
					particle[i].x -= delta*random.nextFloat();
					particle[i].y += delta;
					particle[i].z += .5f - delta*random.nextFloat();
				}
			}
			// Texture offset from 0 to 1, cycling every 20 s: time/100 counts tenths of a second,
			// and %200 wraps after 200 tenths.
			float ripple = ((time/100) % 200)/200.0f;
			// 0 when facing yaw 0 and 1 at yaw 180, which shifts the clear colour's blue from 0.7
			// to 1.0.
			float sky = (1-(float)Math.cos(angleY*(float)Math.PI/180))/2;
			GL11.glClearColor(0.1f, 0.0f, 0.7f+0.3f*sky, 0.0f);

			// Prepare to paint model
			GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
			// Pitch, then yaw, then translation by minus the player position, which puts the
			// camera at the player.
			GL11.glPushMatrix();
			GL11.glRotatef(angleX, 1, 0, 0);
			GL11.glRotatef(angleY, 0, 1, 0);
			GL11.glTranslatef(-player.transform.m30,-player.transform.m31,-player.transform.m32);
			// The constructor's put left the buffer's position at its end. Sending the light after
			// the view transform fixes it in world space.
			lightPosition.rewind();
			GL11.glLight(GL11.GL_LIGHT0,GL11.GL_POSITION,lightPosition);

			// Paint terrain
			int px = (int)player.transform.m30/SQUARESIZE;
			int pz = (int)player.transform.m32/SQUARESIZE;
			for(int x = px-MAPSIZE/2; x < px+MAPSIZE/2; x++)
				for(int z = pz-MAPSIZE/2; z < pz+MAPSIZE/2; z++)
				{
					// Adding MAPSIZE first keeps the index non-negative; for example, x=-3 maps to
					// 47.
					int  mx0 = (x+MAPSIZE)%MAPSIZE;
					int  mz0 = (z+MAPSIZE)%MAPSIZE;
					int  mx1 = (mx0+1)%MAPSIZE;
					int  mz1 = (mz0+1)%MAPSIZE;
					float x0 = SQUARESIZE*(x+0);
					float x1 = SQUARESIZE*(x+1);
					float y00 = height[mx0][mz0];
					float y01 = height[mx1][mz0];
					float y10 = height[mx0][mz1];
					float y11 = height[mx1][mz1];
					float z0 = SQUARESIZE*(z+0);
					float z1 = SQUARESIZE*(z+1);
 					// Only squares whose four corners are all at water level get the shifting
 					// texture coordinate.
 					float r = (y00 <= WATERHEIGHT && y01 <= WATERHEIGHT   && y10 <= WATERHEIGHT   && y11 <= WATERHEIGHT) ? ripple : 0;
					// Vertex order (x0,z0), (x0,z1), (x1,z0), (x1,z1) splits the square along the
					// (x0,z1)–(x1,z0) diagonal; getHeight's non-smooth mode uses the same split.
					GL11.glBegin(GL11.GL_TRIANGLE_STRIP);
					GL11.glColor3f(red[mx0][mz0],green[mx0][mz0],blue[mx0][mz0]);
					GL11.glNormal3f(normal[mx0][mz0].x,normal[mx0][mz0].y,normal[mx0][mz0].z);
					GL11.glTexCoord2f(r+0,0);
					GL11.glVertex3f(x0,y00,z0);
					GL11.glColor3f(red[mx0][mz1],green[mx0][mz1],blue[mx0][mz1]);
					GL11.glNormal3f(normal[mx0][mz1].x,normal[mx0][mz1].y,normal[mx0][mz1].z);
					GL11.glTexCoord2f(r+0,1);
					GL11.glVertex3f(x0,y10,z1);
					GL11.glColor3f(red[mx1][mz0],green[mx1][mz0],blue[mx1][mz0]);
					GL11.glNormal3f(normal[mx1][mz0].x,normal[mx1][mz0].y,normal[mx1][mz0].z);
					GL11.glTexCoord2f(r+1,0);
					GL11.glVertex3f(x1,y01,z0);
					GL11.glColor3f(red[mx1][mz1],green[mx1][mz1],blue[mx1][mz1]);
					GL11.glNormal3f(normal[mx1][mz1].x,normal[mx1][mz1].y,normal[mx1][mz1].z);
					GL11.glTexCoord2f(r+1,1);
					GL11.glVertex3f(x1,y11,z1);
					GL11.glEnd();
				}
			
			// Paint models
			for(int i = 0; i < models.size(); i++)
			{
				Model m = (Model)models.get(i);
				if(m.state == Model.DESTROYED)
					continue;
				float adjustX = 0;
				float adjustZ = 0;
				// A model more than half the world (5000 units) away along an axis is drawn
				// shifted by ±10000, so its nearest wrapped copy is shown.
				float dx = (m.transform.m30)-(player.transform.m30);
				if(dx > (SQUARESIZE*MAPSIZE)/2)
					adjustX = -(SQUARESIZE*MAPSIZE);
				if(dx < -(SQUARESIZE*MAPSIZE)/2)
					adjustX = (SQUARESIZE*MAPSIZE);
				float dz = (m.transform.m32)-(player.transform.m32);
				if(dz > (SQUARESIZE*MAPSIZE)/2)
					adjustZ = -(SQUARESIZE*MAPSIZE);
				if(dz < -(SQUARESIZE*MAPSIZE)/2)
					adjustZ = (SQUARESIZE*MAPSIZE);
				// The view forward direction is (sin, -cos), so this is the model's distance ahead
				// of the player. Models more than half a square behind are skipped.
				if(((dx+adjustX)*sinAngleY - (dz+adjustZ)*cosAngleY) < -SQUARESIZE/2)
					continue;
				GL11.glPushMatrix();
				GL11.glTranslatef(adjustX,0,adjustZ);
				m.paint();
				// Particles are drawn only at the campfire, and only while its state value is
				// greater than Model.DEAD.
				if(m.entity == Model.CAMPFIRE && m.state > Model.DEAD)	// explosion
				{
					GL11.glEnable(GL11.GL_BLEND);
					for(int j = 0; j < PARTICLES; j++)
					{
						float x = particle[j].x;
						float y = particle[j].y;
						float z = particle[j].z;
						// life runs from 0 to 1. The colour fades from yellow to black by
						// half-life, and alpha fades linearly to 0.
						float life = (time-particleCreated[j])/(float)PARTICLELIFE;
						float colour = life > .5f ? 0.0f : 1-2*life;
						GL11.glColor4f(colour,colour,0,1-life);
						GL11.glBegin(GL11.GL_QUADS);
						GL11.glVertex3f(x, y, z);
						// Half-unit quads are offset along (cos, sin), which is perpendicular to
						// the view direction, so they face the camera.
						GL11.glVertex3f(x+.5f*cosAngleY, y, z+.5f*sinAngleY);
						GL11.glVertex3f(x+.5f*cosAngleY, y+.5f, z+.5f*sinAngleY);
						GL11.glVertex3f(x, y+.5f, z);
						GL11.glEnd();
					}
					GL11.glDisable(GL11.GL_BLEND);
				}
				GL11.glPopMatrix();
			}
			GL11.glPopMatrix();

			// Prepare to paint 2D overlays
			GL11.glDisable(GL11.GL_DEPTH_TEST);
			GL11.glDisable(GL11.GL_LIGHTING);
			GL11.glDisable(GL11.GL_TEXTURE_2D);
			GL11.glMatrixMode(GL11.GL_PROJECTION);
			GL11.glPushMatrix();
			GL11.glLoadIdentity();
			int width = mode.getWidth();
			int height = mode.getHeight();
			int hw = width >> 1;
			int hh = height >> 1;
			GL11.glOrtho(0, width, 0, height, -1, 1);							// 2D projection
			GL11.glColor3f(0,0,0);
			// Draws a black frame, a red-to-green left half and a green right half. A black cover
			// then starts at 21+health; for example, 7 of 10 health gives 70, hiding pixels 91 to
			// 121.
			GL11.glRecti(20, height-32, 122, height-20);						// player health bar
			GL11.glBegin(GL11.GL_QUADS);
			GL11.glColor3f(1.0f,0.0f,0.0f);
			GL11.glVertex2i(21, height-21);
			GL11.glVertex2i(21, height-31);
			GL11.glColor3f(0.0f,1.0f,0.0f);
			GL11.glVertex2i(71, height-31);
			GL11.glVertex2i(71, height-21);
			GL11.glEnd();
			GL11.glRecti(71, height-31, 121, height-21);
			GL11.glColor3f(0,0,0);
			int health = (int)(100.0f*player.health / player.initialHealth);
			GL11.glRecti(21+health, height-31, 121, height-21);
			// Required kills are recomputed from the level each frame. Icons are placed right to
			// left and are red for each kill already made.
			for(int i = 0; i < 2; i++)
			{
				int length = deaths[i].length;
				requiredKills[i] = level < length ? deaths[i][level] : deaths[i][length-1];
				for(int j = 0; j < requiredKills[i]; j++)
				{
					if(j < kills[i])
						GL11.glColor3f(1,0,0);
					else
						GL11.glColor3f(0,0,.5f);
					GL11.glRasterPos2i(width-50*(j+1),height-42*(i+1));		// kill icons on upper right corner
					GL11.glBitmap(32,32,0,0,0,0,iconData[i]);
				}
			}
			// The supplies icon turns grey once the supplies are collected.
			if(level == 5 || level == 8)
			{
				if(gotSupplies)
					GL11.glColor3f(.75f,.75f,.75f);
				else
					GL11.glColor3f(0,0,.5f);
				GL11.glRasterPos2i(width-50,height-126);						// supplies icon on upper right corner
				GL11.glBitmap(32,32,0,0,0,0,iconData[2]);
			}
			// The success and failure checks both run every frame. If both set their flags in the
			// same frame, the failure message is shown, because it is tested first.
			if(kills[0] >= requiredKills[0] && kills[1] >= requiredKills[1] && (!(level == 5 || level == 8) || gotSupplies))
			{
				missionSuccess = true;
				missionOver = true;
			}
			if(player.health <= 0)
			{
				missionFailure = true;
				missionOver = true;
			}
			if(missionOver)
			{
				// The briefing describes the level that Space will start.
				int nextLevel = missionSuccess ? level+1 : level;
				for(int i = 0; i < 2; i++)
				{
					int length = deaths[i].length;
					nextKills[i] = nextLevel < length ? deaths[i][nextLevel] : deaths[i][length-1];
				}
				GL11.glColor3f(1,1,0);
				print(hw-56, hh-25, 1, ("Battle "+nextLevel));
				// Three lines, for scouts, troopers and supplies. h moves down 25 only after a
				// line is printed.
				for(int i = 0, h = hh-50; i < 3; i++)
				{
					String s = " Trooper";
					switch(i)
					{
						case 0:
							s = " Scout";
						// Case 0 falls through into case 1, so the scout line gets the same plural
						// and print logic using nextKills[0].
						case 1:
							if(nextKills[i] > 1)
								s = (s+"s");
							if(nextKills[i] > 0)
							{
								print(hw-104, h, 1, ("Slay "+nextKills[i]+s));
								h -= 25;
							}
							break;
						case 2:
							if(nextLevel == 5 || nextLevel == 8)
							{
								print(hw-104, h, 1, ("Raid supplies"));
							}
							break;
						default:
							break;
					}
				}
				if(missionFailure)
				{
					GL11.glColor3f(1,0,0);
					print(hw-240, hh+150, 2, ("Mission Failure"));
					GL11.glColor3f(1,1,0);
				}
				else if(missionSuccess)
				{
					GL11.glColor3f(0,1,0);
					print(hw-240, hh+150, 2, ("Mission Success"));
					GL11.glColor3f(1,1,0);
					// Flashes on for 750 ms of every second.
					if(nextLevel == 10 && (time%1000) > 250)
					{
						print(hw-40, hh+75, 1, ("Bonus"));
						print(hw-88, hh+50, 1, ("Gatling Gun"));
					}
				}
				else
				{
					GL11.glColor3f(1,0,0);
					print(hw-192, hh+150, 2, ("SharpShooter"));
					GL11.glColor3f(1,1,0);
					print(hw-360, hh+75, 1, ("Use the mouse to look and cursor keys to run."));
					print(hw-360, hh+50, 1, ("Left mouse fires.    Right mouse changes gun."));
					print(hw-88, hh-125, 1, ("Esc to quit"));
					print(2*hw-368, 10, 1, ("/ Chris Hollowell 2005"));
				}
				if((time%1000) > 250)
					print(hw-112, hh-200, 1, ("Space to start"));
			}
			else
			{
				// The weapon icon is black when the current weapon's reload time has passed and it
				// is not the gatling gun while moving; otherwise it is dark red.
				if(time >= player.timeLastFiredWeapon[player.weapon] + Model.RELOADTIME[player.weapon] && !(player.weapon == Model.GATLING && moving))
					GL11.glColor3f(0,0,0);
				else
					GL11.glColor3f(0.5f,0,0);
				switch(player.weapon)
				{
					case Model.GUN:
						GL11.glRasterPos2i(width-99,25);							// weapon icon on lower right corner
						GL11.glBitmap(64,24,0,0,0,0,iconData[3]);
						break;
					case Model.MUSKET:
						GL11.glRasterPos2i(width-140,25);							// weapon icon on lower right corner
						GL11.glBitmap(128,16,0,0,0,0,iconData[4]);
						// The musket also draws a crosshair at the screen centre.
						GL11.glBegin(GL11.GL_LINES);
						GL11.glVertex2i(hw-10,hh);
						GL11.glVertex2i(hw+9,hh);
						GL11.glVertex2i(hw,hh-9);
						GL11.glVertex2i(hw,hh+10);
						GL11.glEnd();
						break;
					case Model.GATLING:
						GL11.glRasterPos2i(width-140,25);							// gatling gun icon on lower right corner
						GL11.glBitmap(128,16,0,0,0,0,iconData[5]);
						break;
					default:
						break;
				}
			} 
			// Restores the perspective projection that was pushed before the 2D pass.
			GL11.glPopMatrix();

			// Restore 3D projection
			GL11.glMatrixMode(GL11.GL_MODELVIEW);
			GL11.glEnable(GL11.GL_DEPTH_TEST);
			GL11.glEnable(GL11.GL_LIGHTING);
			GL11.glEnable(GL11.GL_TEXTURE_2D);

			// Next frame
			Display.update();
			Thread.yield();
		}
		// Quitting during the briefing returns true and ends the program. Quitting mid-mission
		// returns false, and main calls loop again, which restarts from level 1.
		return missionOver;
	}	// loop()
	
	
	/** Interpolated Height calculation - if smooth=false, ignore linearity of interpolation */
	public float getHeight(float x, float z, boolean smooth)
	{
		// Calculate row and column in grid
		int px = (int)Math.floor(x/SQUARESIZE);
		int pz = (int)Math.floor(z/SQUARESIZE);
		float dx = (x/SQUARESIZE - px);	// 0 to 1
		float dz = (z/SQUARESIZE - pz); // 0 to 1
		int xx = (px+MAPSIZE)%MAPSIZE;	// 0 to MAPSIZE-1
		int zz = (pz+MAPSIZE)%MAPSIZE;	// 0 to MAPSIZE-1

		// Calculate interpolated height
		float y00 = height[xx][zz];
		float y01 = height[(xx+1)%MAPSIZE][zz];
		float y10 = height[xx][(zz+1)%MAPSIZE];
		float y11 = height[(xx+1)%MAPSIZE][(zz+1)%MAPSIZE];
		// iy0 and iy2 are the heights at depth dz along the x0 and x1 edges; the smooth mode
		// blends them across dx bilinearly.
		float iy0 = (y10-y00)*dz + y00;
		// The diagonal from (x1,z0) to (x0,z1) crosses this row at x fraction 1-dz, and iy1 is its
		// height there.
		float ix1 = 1-dz;
		float iy1 = (y10-y01)*dz + y01;
		float iy2 = (y11-y01)*dz + y01;
		if(smooth)
			return (iy2-iy0)*dx + iy0;
		// Use unsliced square (compensating for rounding dx + dz > 1)
		try
		{
			// The non-smooth mode interpolates linearly from the near edge to the diagonal,
			// matching the triangles that are drawn. For example, dz=0.25 and dx=0.5 fall before
			// the diagonal at 0.75 and give (iy1-iy0)*0.5/0.75+iy0.
			if(dx+dz < 1)
				return (iy1-iy0)*dx/ix1 + iy0;
			else if(dx+dz > 1)
				return (iy2-iy1)*(dx-ix1)/(1-ix1) + iy1;
			// A point lying exactly on the diagonal takes the diagonal height.
			return iy1;
		}
		catch(Exception e)
		{
			// Any exception falls back to the diagonal height.
			return iy1;
		}
	}	// getHeight()
		
	
	/** Print text to screen using the bitmap font */
	public void print(int x, int y, int size, String s)
	{
		for(int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			// Maps '.'..'9' to glyphs 0–11, 'A'..'Z' to 12–37 and 'a'..'z' to 38–63; for example,
			// 'A' (65) becomes 12. Other characters draw nothing.
			if(c >= '.' && c <= '9')
				c -= 46;
			else if(c >= 'A' && c <= 'Z')
				c -= 53;
			else if(c >= 'a' && c <= 'z')
				c -= 59;
			else
				continue;
			// The position comes from the character index, so skipped characters such as spaces
			// still leave a gap.
			GL11.glRasterPos2i(x+size*16*i,y);
			// size must be 1 or 2, the only two font sets built in the constructor.
			GL11.glBitmap(size*16,size*22,0,0,0,0,fontData[size-1][c]);
		}
	} // print()
		
		
	/** Main method */
	public static void main(String[] args)
	{
		// The constructor exits the process if resource loading or display setup fails.
		G game = new G();
		while(!game.loop())	// restart unless the game was quit with the mission over
			;
		// Exits explicitly, which also ends the process while the music clip is still looping.
		System.exit(0);
	}
	
}	// G class
