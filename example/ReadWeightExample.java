/*
 * What a point-of-sale application does with the scale: opens it through jpos.xml by its logical
 * name (default Scale8217Pipe), claims and enables it, reads one weight, prints it and closes it.
 */
import jpos.JposException;
import jpos.Scale;
import jpos.ScaleConst;

public class ReadWeightExample
{
	public static void main(String[] args) throws JposException
	{
		Scale scale = new Scale();
		scale.open(args.length > 0 ? args[0] : "Scale8217Pipe");
		try
		{
			scale.claim(1000);
			scale.setDeviceEnabled(true);
			int[] weight = new int[1];
			scale.readWeight(weight, 2000);
			String unit = scale.getWeightUnit() == ScaleConst.SCAL_WU_KILOGRAM ? "kg"
					: scale.getWeightUnit() == ScaleConst.SCAL_WU_POUND ? "lb" : "oz";
			System.out.printf("Weight: %.3f %s%n", weight[0] / 1000.0, unit);
		} finally
		{
			scale.close();
		}
	}
}
