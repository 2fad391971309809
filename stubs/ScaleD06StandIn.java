/*
 * Stand-in, not a scale: plays a scale that speaks the D06 dialog protocol, weighing in kg, at the
 * far ends of two named pipes for MettlerScaleD06Imp used over PIPE: it writes target/scaleD06.out,
 * the caller's pipe input file, and reads target/scaleD06.in, its pipe output file (see
 * StandInScale for its platter and its input lines). It reads the records that class writes,
 * EOT ... STX record ETX with fields split by ESC, and EOT EOT ENQ, and answers from its platter:
 *   01|03|04|05 ESC price [ESC tare] [ESC text]   weight request: ACK; NAK when the unit price
 *                (6 digits), the tare (4 digits, grams) or the item text (13 characters) is not
 *                valid; the checksum request 11 ESC 2 L R while a checksum is due
 *   ENQ          after an accepted weight request the weight record 02 ESC 3 ESC weight (grams)
 *                ESC unit price ESC sales price, or NAK when no weight can be given; after a
 *                checksum record its result 11 ESC 1 (right) or 0 (wrong)
 *   08           the status record 09 ESC code, the reason of the last NAK (00: none)
 *   10 ESC data  the answer to the checksum request: ACK, its result comes with the next ENQ
 *   20 ESC 1|0   shows or hides the version: ACK
 *   40, 43 ESC 2 zeroes the platter: 41 ESC weight, then ACK; NAK when it cannot
 *   80 ESC text ESC ESC, 81   shows a text of 21 characters on the display, or clears it: ACK
 * Two more settings: checksum on|off, whether the next weight request asks for the checksum;
 * unanswered CODE|-, a record (such as 08) that gets no answer, or none.
 *
 * java ScaleD06StandIn [key value ...]   for example: java ScaleD06StandIn weight 1.234
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

public class ScaleD06StandIn extends StandInScale
{
	/** least net weight that the scale prices */
	static final double MINIMUM = 0.020;

	boolean checksumDue, checksumRight, versionShown, zeroed, weighed;
	String display = "", lastCode = "00", expectedChecksum = "", unanswered = "-";
	/** what the next ENQ asks for: weight, checksum or nothing */
	String pending = "";
	long unitPrice;
	final Random random = new Random();

	public static void main(String[] args) throws Exception
	{
		new ScaleD06StandIn().run(args, "target/scaleD06.out", "target/scaleD06.in");
	}

	@Override
	boolean set(String key, String value)
	{
		if (key.equals("checksum"))
		{
			checksumDue = value.equals("on");
			return true;
		}
		if (key.equals("unanswered"))
		{
			unanswered = value;
			return true;
		}
		// a new placement on the platter may be weighed again
		if (key.equals("weight"))
			weighed = false;
		return !key.equals("unit") && super.set(key, value);
	}

	@Override
	String state()
	{
		return super.state() + ", checksum " + (checksumDue ? "on" : "off") + ", version "
				+ (versionShown ? "on" : "off") + ", display [" + display + "]";
	}

	static String rotated(int value, int bits, boolean left)
	{
		int rotated = left ? value << bits | value >>> (16 - bits) : value >>> bits | value << (16 - bits);
		return Integer.toHexString(rotated & 0xFFFF).toUpperCase();
	}

	String record(String fields)
	{
		return STX + fields + ETX;
	}

	String refuse(String code)
	{
		lastCode = code;
		return String.valueOf(NAK);
	}

	String weightRequest(String[] fields)
	{
		// 01 ESC price ESC, 03 ESC price ESC tare, 04 ESC price ESC text, 05 ESC price ESC tare ESC text
		char type = fields[0].charAt(1);
		String price = fields.length > 1 ? fields[1] : "";
		String tare = (type == '3' || type == '5') && fields.length > 2 ? fields[2] : "0000";
		boolean hasText = type == '4' || type == '5';
		String text = hasText ? fields[fields.length - 1] : "";
		if (!price.matches("\\d{6}"))
			return refuse("11");
		if (!tare.matches("\\d{4}") || Integer.parseInt(tare) / 1000.0 > capacity)
			return refuse("12");
		if (fields.length != (type == '5' ? 4 : 3) || text.length() != (hasText ? 13 : 0))
			return refuse("13");
		if (checksumDue)
		{
			int left = random.nextInt(16), right = random.nextInt(16);
			expectedChecksum = rotated(0x4711, left, true) + rotated(0xF336, right, false);
			return record("11" + ESC + "2" + String.format("%X%X", left, right));
		}
		unitPrice = Long.parseLong(price);
		this.tare = Integer.parseInt(tare) / 1000.0;
		pending = "weight";
		return String.valueOf(ACK);
	}

	String enquiry()
	{
		if (pending.equals("checksum"))
		{
			pending = "";
			checksumDue &= !checksumRight;
			return record("11" + ESC + (checksumRight ? "1" : "0"));
		}
		if (!pending.equals("weight"))
			return refuse("00");
		// a weighing refused for the platter stays asked for: the caller enquires again after the status
		long grams = Math.round(net() * 1000);
		long salesPrice = Math.round(grams * unitPrice / 1000.0);
		if (motion)
			return refuse("20");
		if (gross - zero < 0)
			return refuse("31");
		if (gross - zero > capacity)
			return refuse("32");
		if (weighed)
			return refuse("21");
		if (net() < MINIMUM)
			return refuse("30");
		if (salesPrice > 999999)
			return refuse("34");
		pending = "";
		weighed = true;
		lastCode = "00";
		return record(String.format("02%c3%c%05d%c%06d%c%06d", ESC, ESC, grams, ESC, unitPrice, ESC, salesPrice));
	}

	String answer(String record)
	{
		String[] fields = record.split(String.valueOf(ESC), -1);
		switch (fields[0])
		{
			case "01":
			case "03":
			case "04":
			case "05":
				return weightRequest(fields);
			case "08":
				return record("09" + ESC + lastCode);
			case "10":
				checksumRight = fields.length == 2 && fields[1].equals(expectedChecksum);
				pending = "checksum";
				return String.valueOf(ACK);
			case "20":
				versionShown = fields.length == 2 && fields[1].equals("1");
				return String.valueOf(ACK);
			case "40":
				zeroed = zeroPlatter();
				return zeroed ? record("41" + ESC + String.format("%05d", Math.round(net() * 1000))) : String.valueOf(NAK);
			case "43":
				return String.valueOf(zeroed ? ACK : NAK);
			case "80":
				if (fields.length != 4 || fields[1].length() != 21 || fields[2].length() != 6 || fields[3].length() != 8)
					return refuse("13");
				display = fields[1];
				return String.valueOf(ACK);
			case "81":
				display = "";
				return String.valueOf(ACK);
			default:
				return refuse("00");
		}
	}

	@Override
	void serve(InputStream in, OutputStream out) throws IOException
	{
		for (int c; (c = in.read()) != -1; )
		{
			String received;
			if (c == STX)
			{
				StringBuilder record = new StringBuilder();
				while ((c = in.read()) != -1 && c != ETX)
					record.append((char) c);
				received = record.toString();
			} else if (c == ENQ)
			{
				received = String.valueOf(ENQ);
			} else
			{
				continue;
			}
			String answer;
			synchronized (this)
			{
				answer = silent || received.equals(unanswered) ? null : received.equals(String.valueOf(ENQ)) ? enquiry() : answer(received);
			}
			answer(out, received, answer);
		}
	}
}
