import java.io.File;
import java.nio.file.Files;

import net.java.games.input.AbstractComponent;
import net.java.games.input.AbstractController;
import net.java.games.input.Component;
import net.java.games.input.Controller;
import net.java.games.input.ControllerEnvironment;
import net.java.games.input.Event;
import net.java.games.input.Rumbler;

/**
	Stand-in for a game controller: a JInput environment, loaded through the system property
	jinput.plugins, that offers one gamepad with the X, Y, Z and RZ axes and four buttons. On each
	poll it reads the pad's state from the text file named by the system property pad.file, eight
	numbers (the four axes from -1 to 1, then the four buttons as 0 or 1), and reports the changes
	as events.
*/
public final class PadEnvironment extends ControllerEnvironment
{
	private final Controller[] pads = { new Pad() };

	public Controller[] getControllers()
	{
		return pads;
	}

	public boolean isSupported()
	{
		return true;
	}

	/** An axis or button whose value the pad sets */
	static final class Part extends AbstractComponent
	{
		float value;
		float reported;

		Part(String name, Component.Identifier id)
		{
			super(name, id);
		}

		public boolean isRelative()
		{
			return false;
		}

		protected float poll()
		{
			return value;
		}
	}

	/** The gamepad */
	static final class Pad extends AbstractController
	{
		private int next;

		Pad()
		{
			super("Pad", new Component[] {
				new Part("X", Component.Identifier.Axis.X), new Part("Y", Component.Identifier.Axis.Y),
				new Part("Z", Component.Identifier.Axis.Z), new Part("RZ", Component.Identifier.Axis.RZ),
				new Part("0", Component.Identifier.Button._0), new Part("1", Component.Identifier.Button._1),
				new Part("2", Component.Identifier.Button._2), new Part("3", Component.Identifier.Button._3) },
				new Controller[0], new Rumbler[0]);
		}

		public Controller.Type getType()
		{
			return Controller.Type.GAMEPAD;
		}

		protected void pollDevice() throws java.io.IOException
		{
			File file = new File(System.getProperty("pad.file", "pad.txt"));
			if(!file.exists())
				return;
			String[] values = new String(Files.readAllBytes(file.toPath())).trim().split("\\s+");
			Component[] parts = getComponents();
			if(values.length < parts.length)
				return;
			for(int i = 0; i < parts.length; i++)
				((Part)parts[i]).value = Float.parseFloat(values[i]);
		}

		protected boolean getNextDeviceEvent(Event event)
		{
			Component[] parts = getComponents();
			while(next < parts.length)
			{
				Part part = (Part)parts[next++];
				if(part.value != part.reported)
				{
					part.reported = part.value;
					event.set(part, part.value, System.nanoTime());
					return true;
				}
			}
			next = 0;
			return false;
		}
	}
}
