import java.awt.Robot;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The test run's one game, built by G's own constructor from d.dat, and the means to play it */
class Game
{
	static final G g = new G();
	static final Robot robot = robot();
	static final int RED = 0xFF0000, YELLOW = 0xFFFF00, GREEN = 0x00FF00, NAVY = 0x000080, BLACK = 0, DARKRED = 0x800000, GREY = 0xBFBFBF;

	interface Driver
	{
		void run() throws Exception;
	}

	/** Runs G's loop() on this thread, the display's, while the driver plays from another and ends it with Esc */
	static boolean play(Driver driver) throws Throwable
	{
		Throwable[] failure = new Throwable[1];
		Thread thread = new Thread(() -> {
			try
			{
				pause(500);
				driver.run();
			}
			catch(Throwable e)
			{
				failure[0] = e;
				robot.keyRelease(java.awt.event.KeyEvent.VK_ESCAPE);
				press(java.awt.event.KeyEvent.VK_ESCAPE);
			}
		});
		thread.start();
		boolean quit = (Boolean)call("loop");
		thread.join();
		if(failure[0] != null)
			throw failure[0];
		return quit;
	}

	/** Sets up a battle with G's own reset(), for the rules that need no loop */
	static void reset(int level) throws Exception
	{
		g.level = level;
		call("reset");
	}

	static Object call(String name) throws Exception
	{
		Method m = G.class.getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(g);
	}

	/** Starts a battle from the title screen with Space */
	static void start(int level)
	{
		g.level = level;
		press(java.awt.event.KeyEvent.VK_SPACE);
		waitFor("battle", () -> !g.missionOver);
	}

	static void press(int key)
	{
		robot.keyPress(key);
		pause(150);
		robot.keyRelease(key);
		pause(150);
	}

	static void click(int buttonMask)
	{
		robot.mousePress(buttonMask);
		pause(150);
		robot.mouseRelease(buttonMask);
		pause(150);
	}

	static void pause(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch(InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}

	static void waitFor(String what, BooleanSupplier condition)
	{
		for(long end = System.currentTimeMillis() + 6000; !condition.getAsBoolean(); pause(20))
			if(System.currentTimeMillis() > end)
				throw new AssertionError("no " + what);
	}

	/** Sets what the loop may overwrite in the same frame, a few frames running */
	static void set(Runnable change)
	{
		for(int i = 0; i < 5; i++)
		{
			change.run();
			pause(20);
		}
	}

	/** The pixel at x and y from the top left of the screen, as 0xRRGGBB */
	static int pixel(int x, int y)
	{
		return robot.getPixelColor(x, y).getRGB() & 0xFFFFFF;
	}

	/** Whether the screen's row y holds the colour: text lines are checked through their middle */
	static boolean shows(int y, int rgb)
	{
		java.awt.image.BufferedImage row = robot.createScreenCapture(new java.awt.Rectangle(0, y, 800, 1));
		for(int x = 0; x < 800; x++)
			if((row.getRGB(x, 0) & 0xFFFFFF) == rgb)
				return true;
		return false;
	}

	static Model first(int entity)
	{
		for(Object m : g.models)
			if(((Model)m).entity == entity)
				return (Model)m;
		throw new AssertionError("no entity " + entity);
	}

	static int count(int entity)
	{
		int n = 0;
		for(Object m : g.models)
			if(((Model)m).entity == entity)
				n++;
		return n;
	}

	static float wrap(float v)
	{
		return (v + 10000) % 10000;
	}

	/** Puts the player on the ground at a distance from a model of the entity, looking at its middle over open ground */
	static Model aim(int entity, float distance)
	{
		for(Object o : g.models)
		{
			Model m = (Model)o;
			for(int a = 0; a < 360 && m.entity == entity; a += 30)
			{
				float sin = (float)Math.sin(Math.toRadians(a)), cos = (float)Math.cos(Math.toRadians(a));
				float x = wrap(m.transform.m30 + distance*sin), z = wrap(m.transform.m32 - distance*cos);
				float eye = g.getHeight(x, z, true) + 22.5f - 1;
				float target = m.transform.m31 + (m.top + m.bottom)/2;
				boolean clear = true;
				for(float s = 0; s < 1; s += 0.02f)
				{
					float px = wrap(x - s*distance*sin), pz = wrap(z + s*distance*cos);
					clear &= g.getHeight(px, pz, false) < eye + (target - eye)*s - 2;
					for(Object o2 : g.models)	// nothing else in the way
						clear &= o2 == m || o2 == g.player || Math.hypot(((Model)o2).transform.m30 - px, ((Model)o2).transform.m32 - pz) > ((Model)o2).radius + 3;
				}
				if(clear)
				{
					float angleX = -(float)Math.toDegrees(Math.atan2(target - eye, distance)), angleY = a + 180;
					set(() -> {
						g.player.transform.m30 = x;
						g.player.transform.m32 = z;
						g.angleY = angleY;
						g.angleX = angleX;
					});
					return m;
				}
			}
		}
		throw new AssertionError("no open ground");
	}

	/** Puts the pad stand-in's axes and buttons */
	static void pad(String state) throws Exception
	{
		File file = new File(System.getProperty("pad.file"));
		File next = new File(file.getPath() + ".new");
		Files.write(next.toPath(), state.getBytes());
		Files.move(next.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		pause(300);
	}

	/** The sound stand-in's files with their lengths */
	static Map<File, Long> sounds()
	{
		Map<File, Long> lengths = new HashMap<>();
		for(File f : new File("target").listFiles((dir, name) -> name.startsWith("sound-")))
			lengths.put(f, f.length());
		return lengths;
	}

	/** The loudest 16-bit little-endian sample that the sound files gained since the lengths were taken */
	static int peakSince(Map<File, Long> lengths) throws Exception
	{
		int peak = 0;
		for(Map.Entry<File, Long> e : lengths.entrySet())
			try(RandomAccessFile f = new RandomAccessFile(e.getKey(), "r"))
			{
				f.seek(e.getValue());
				while(f.getFilePointer() + 1 < f.length())
					peak = Math.max(peak, Math.abs(Short.reverseBytes(f.readShort())));
			}
		return peak;
	}

	private static Robot robot()
	{
		try
		{
			return new Robot();
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}
}
