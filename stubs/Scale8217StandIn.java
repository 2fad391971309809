/*
 * Stand-in, not a scale: plays a scale that speaks the 8217 protocol, at the far ends of the two
 * named pipes of jpos.xml's PIPE entry (see StandInScale for its platter and its input lines).
 * Every answer is computed from the platter and the command received, in the frames that
 * MettlerScale8217ProtocolImp builds and parses:
 *   W            the net weight, STX dd.ddd CR in kg, STX dd.dd CR in lb, STX ddd.d_ CR in oz, with
 *                N before the CR (in oz in place of the _) while a tare is set; the status frame
 *                STX ? status CR when no weight can be given (motion, over capacity, under zero)
 *   Z            zeroes the platter when it can, then the status frame
 *   T CR         takes the weight on the platter as tare;  T nnnnn CR  presets the tare in the
 *                last digit of the weight frame;  C  clears the tare: each answers the status frame
 *   A, B         starts the confidence test (STX CR), then gives its result (all tests passed)
 * Status bits: 0x40 set unless the command was refused, 0x20 net, 0x10 at centre of zero,
 * 0x08 outside the zero range, 0x04 under zero, 0x02 over capacity, 0x01 motion.
 *
 * java Scale8217StandIn [key value ...]   for example: java Scale8217StandIn weight 1.234 unit kg
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class Scale8217StandIn extends StandInScale
{
	public static void main(String[] args) throws Exception
	{
		new Scale8217StandIn().run(args, "target/scale8217.out", "target/scale8217.in");
	}

	/** Value of the last digit of the weight frame. */
	double step()
	{
		return unit.equals("kg") ? 0.001 : unit.equals("lb") ? 0.01 : 0.1;
	}

	String status(boolean refused, boolean outsideZeroRange)
	{
		double half = step() / 2;
		int status = refused ? 0 : 0x40;
		if (tare > 0)
			status |= 0x20;
		if (Math.abs(gross - zero) < half)
			status |= 0x10;
		if (outsideZeroRange)
			status |= 0x08;
		if (net() < -half)
			status |= 0x04;
		if (gross - zero > capacity + half)
			status |= 0x02;
		if (motion)
			status |= 0x01;
		return "" + STX + '?' + (char) status + CR;
	}

	String weight()
	{
		String format = unit.equals("kg") ? "%06.3f" : unit.equals("lb") ? "%05.2f" : "%05.1f";
		String mark = tare > 0 ? "N" : unit.equals("oz") ? " " : "";
		return STX + String.format(Locale.ROOT, format, net()) + mark + CR;
	}

	String answer(String command)
	{
		if (silent)
			return null;
		switch (command.charAt(0))
		{
			case 'W':
				String status = status(false, false);
				return (status.charAt(2) & 0x07) != 0 ? status : weight();
			case 'Z':
				boolean zeroed = tare == 0 && zeroPlatter();
				return status(false, !zeroed && !inZeroRange());
			case 'T':
				if (motion)
					return status(false, false);
				double value = command.length() > 1 ? Integer.parseInt(command.substring(1)) * step() : gross - zero;
				if (value > capacity || (command.length() == 1 && value <= 0))
					return status(true, false);
				tare = value;
				return status(false, false);
			case 'C':
				if (!motion)
					tare = 0;
				return status(false, false);
			case 'A':
				return "" + STX + CR;
			case 'B':
				return "" + STX + '?' + (char) 0x40 + CR;
			default:
				return null;
		}
	}

	@Override
	void serve(InputStream in, OutputStream out) throws IOException
	{
		for (int c; (c = in.read()) != -1; )
		{
			String command = String.valueOf((char) c);
			if (c == 'T')
			{
				// "T" CR or "T" nnnnn CR
				while ((c = in.read()) != -1 && c != CR)
					command += (char) c;
			} else if ("WZCAB".indexOf(c) < 0)
			{
				continue;
			}
			String answer;
			synchronized (this)
			{
				answer = answer(command);
			}
			answer(out, command, answer);
		}
	}
}
