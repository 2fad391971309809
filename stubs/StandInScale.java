/*
 * Stand-in, not a scale: what the two stand-in scales of this folder share. A platter (gross
 * weight, unit, motion, tare, zero, capacity) set from the command line and changed while the
 * stand-in runs by lines on its standard input, and the two named pipes whose far ends the
 * service opens: the stand-in writes to the one the service reads and reads the one it writes,
 * serving one connection after another.
 *
 * Command line and input lines alike are "key value" pairs:
 *   weight 1.234   gross weight on the platter, in the unit below
 *   unit kg|lb|oz  tare 0.250   zero 0.000   capacity 15
 *   motion on|off  silent on|off (silent: no answer at all)
 * After each line the stand-in prints its platter on a line that starts with "platter:".
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Locale;

abstract class StandInScale
{
	static final char STX = 0x02, ETX = 0x03, EOT = 0x04, ENQ = 0x05, ACK = 0x06, NAK = 0x15, ESC = 0x1B, CR = '\r';
	/** part of the capacity around the power-up zero within which the scale can be zeroed */
	static final double ZERO_RANGE = 0.02;

	double gross, tare, zero, capacity = 15;
	String unit = "kg";
	boolean motion, silent;

	/** Answers the commands of one connection until the service closes its end. */
	abstract void serve(InputStream in, OutputStream out) throws IOException;

	/** Takes one setting; false when the key is not one of this scale's. */
	boolean set(String key, String value)
	{
		switch (key)
		{
			case "weight": gross = Double.parseDouble(value); return true;
			case "tare": tare = Double.parseDouble(value); return true;
			case "zero": zero = Double.parseDouble(value); return true;
			case "capacity": capacity = Double.parseDouble(value); return true;
			case "unit":
				if (!value.matches("kg|lb|oz"))
					return false;
				unit = value;
				return true;
			case "motion": motion = value.equals("on"); return true;
			case "silent": silent = value.equals("on"); return true;
			default: return false;
		}
	}

	String state()
	{
		return String.format(Locale.ROOT, "gross %s %s, tare %s, zero %s, capacity %s, motion %s, silent %s",
				gross, unit, tare, zero, capacity, motion ? "on" : "off", silent ? "on" : "off");
	}

	synchronized void apply(String[] words)
	{
		for (int i = 0; i + 1 < words.length; i += 2)
		{
			try
			{
				if (!set(words[i], words[i + 1]))
					System.out.println("unknown setting: " + words[i] + " " + words[i + 1]);
			} catch (NumberFormatException e)
			{
				System.out.println("not a number: " + words[i + 1]);
			}
		}
		System.out.println("platter: " + state());
	}

	/** Weight on the platter above the zero point, less the tare. */
	double net()
	{
		return gross - zero - tare;
	}

	boolean inZeroRange()
	{
		return Math.abs(gross) <= capacity * ZERO_RANGE;
	}

	/** Zeroes the platter when it is steady and within the zero range; true when it did. */
	boolean zeroPlatter()
	{
		if (motion || !inZeroRange())
			return false;
		zero = gross;
		return true;
	}

	static String show(String bytes)
	{
		StringBuilder text = new StringBuilder();
		for (char c : bytes.toCharArray())
			text.append(c >= 0x20 && c < 0x7F ? String.valueOf(c) : String.format("<%02X>", (int) c));
		return text.toString();
	}

	/** Logs the command received and sends the answer, if there is one. */
	void answer(OutputStream out, String received, String answer) throws IOException
	{
		System.out.println("<< " + show(received) + (answer == null ? "   (no answer)" : "   >> " + show(answer)));
		if (answer == null)
			return;
		out.write(answer.getBytes("ISO-8859-1"));
		out.flush();
	}

	/** Makes the pipes, then serves the service that opens them, again and again. */
	void run(String[] args, String toService, String fromService) throws Exception
	{
		apply(args);
		for (String name : new String[] { toService, fromService })
		{
			File file = new File(name);
			if (!file.exists())
			{
				file.getAbsoluteFile().getParentFile().mkdirs();
				if (new ProcessBuilder("mkfifo", name).inheritIO().start().waitFor() != 0)
					throw new IOException("mkfifo " + name + " failed");
			}
		}
		Thread console = new Thread(() -> {
			try
			{
				BufferedReader lines = new BufferedReader(new InputStreamReader(System.in));
				for (String line; (line = lines.readLine()) != null; )
					apply(line.trim().split("\\s+"));
			} catch (IOException e)
			{
				System.out.println("standard input: " + e.getMessage());
			}
		});
		console.setDaemon(true);
		console.start();
		System.out.println("waiting for the service on " + fromService + " and " + toService);
		while (true)
		{
			// the service opens the file it reads first, so this end opens it first too
			try (OutputStream out = new FileOutputStream(toService);
				 InputStream in = new FileInputStream(fromService))
			{
				System.out.println("connected");
				serve(in, out);
			} catch (IOException e)
			{
				System.out.println("connection lost: " + e.getMessage());
			}
			System.out.println("disconnected");
		}
	}
}
