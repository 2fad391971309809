/*
 * Renders raw protocol bytes as readable text for tracing, showing control bytes by their names.
 * For example, bytes 0x02, 'A', 0x03 become "[STX, A, ETX]", and an empty array gives "[]".
 */
package com.mt.jpos;

public class ScaleMessageFormatter implements MettlerScaleConst
{
	public static String format(byte[] message)
	{
		String res = "[";

		for(byte b: message)
		{

			res += formatChar(b) + ", ";
		}

		if (message.length > 0)
		{
			// Removes the trailing ", " left after the last element.
			res = res.substring(0, res.length()-2);
		}
		res += "]";
		return res;
	}

	private static String formatChar(byte b)
	{
		switch(b){
		case STX:
			return "STX";
		case ETX:
			return "ETX";
		case EOT:
			return "EOT";
		case ENQ:
			return "ENQ";
		case ACK:
			return "ACK";
		case NAK:
			return "NAK";
		case ESC:
			return "ESC";
		case CR:
			return "CR";
		default:
			return String.valueOf( (char) b);
		}
	}
}
