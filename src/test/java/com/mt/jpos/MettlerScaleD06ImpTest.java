package com.mt.jpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The D06 class as a caller uses it, over PIPE against the D06 stand-in. */
public class MettlerScaleD06ImpTest
{
	private static StandIn standIn;
	private final MettlerScaleD06Imp scale = new MettlerScaleD06Imp("PIPE");
	private final MettlerScaleDataAnswer answer = new MettlerScaleDataAnswer();

	@BeforeClass
	public static void startStandIn() throws Exception
	{
		standIn = new StandIn("ScaleD06StandIn");
	}

	@AfterClass
	public static void stopStandIn()
	{
		standIn.close();
	}

	@Before
	public void open() throws Exception
	{
		standIn.set("weight 1.234 tare 0 zero 0 capacity 15 motion off silent off checksum off unanswered -");
		MettlerScaleParams params = new MettlerScaleParams();
		params.setPipeInputFile("target/scaleD06.out");
		params.setPipeOutputFile("target/scaleD06.in");
		// Drops earlier output, so the await below matches this connection and not the previous
		// test's.
		standIn.skipOutput();
		assertEquals(0, scale.open("D06", 1000, params));
		standIn.await("connected");
		scale.setDeviceEnabled(true);
	}

	@After
	public void close() throws Exception
	{
		// the next connection must not meet the ends of this one still open in the stand-in
		if (scale.close() == 0)
			standIn.await("disconnected");
	}

	private int readWeight(long unitPrice, int tare, String itemText)
	{
		MettlerScaleDataRequest request = new MettlerScaleDataRequest();
		request.setUnitPrice(unitPrice);
		request.setTare(tare);
		request.setItemText(itemText);
		// Waits up to 1500 ms for the answer. A null item text sends no text field, and a tare of
		// 0 sends no tare field.
		return scale.readWeight(1500, request, answer);
	}

	@Test
	public void openAndCloseTheConnection() throws Exception
	{
		assertEquals(0, scale.close());
		standIn.await("disconnected");
	}

	@Test
	public void readWeightGivesWeightUnitAndPrices()
	{
		assertEquals(0, readWeight(200, 0, "Apple"));
		assertEquals(1234, answer.getWeightValue());
		assertEquals(MettlerScaleConst.KG, answer.getMeasureUnit());
		assertEquals(200, answer.getUnitPrice());
		// The sales price is the price per kilogram times the weight, rounded: 200 × 1.234 =
		// 246.8, which gives 247.
		assertEquals(247, answer.getSalesPrice());
	}

	@Test
	public void readWeightWithTareWithAndWithoutItemText() throws Exception
	{
		assertEquals(0, readWeight(1000, 234, "Apple"));
		assertEquals(1000, answer.getWeightValue());
		standIn.set("weight 1.234");
		assertEquals(0, readWeight(1000, 234, null));
		assertEquals(1000, answer.getSalesPrice());
		standIn.set("weight 1.234");
		assertEquals(0, readWeight(1000, 0, null));
		assertEquals(1234, answer.getWeightValue());
	}

	@Test
	public void readWeightAnswersTheChecksumRequest() throws Exception
	{
		standIn.set("checksum on");
		assertEquals(0, readWeight(100, 0, null));
		assertEquals(1234, answer.getWeightValue());
		assertTrue(standIn.set("").contains("checksum off"));
	}

	@Test
	public void readWeightAsksForTheStatusAfterANak() throws Exception
	{
		// A 7-digit price fails the 6-digit check, and a 5-digit tare fails the 4-digit check.
		// When the status record goes unanswered the result is NODATA. The first successful
		// weighing blocks a second one, giving REMOVE_WEIGHT. The later cases are in motion, 10 g
		// under the 20 g minimum, under zero, over 15 kg, and 10 kg × 999999 going past a 6-digit
		// price.
		assertEquals(MettlerScaleConst.SCALE_INVALID_UNITPRICE, readWeight(1234567, 0, null));
		assertEquals(MettlerScaleConst.SCALE_INVALID_TARE, readWeight(100, 12345, null));
		standIn.set("unanswered 08");
		assertEquals(MettlerScaleConst.SCALE_NODATA, readWeight(1234567, 0, null));
		standIn.set("unanswered -");
		assertEquals(0, readWeight(100, 0, null));
		assertEquals(MettlerScaleConst.SCALE_REMOVE_WEIGHT, readWeight(100, 0, null));
		standIn.set("weight 1.234 motion on");
		assertEquals(MettlerScaleConst.SCALE_IN_MOTION, readWeight(100, 0, null));
		standIn.set("motion off weight 0.010");
		assertEquals(MettlerScaleConst.SCALE_WEIGHT_LOW, readWeight(100, 0, null));
		standIn.set("weight -0.1");
		assertEquals(MettlerScaleConst.SCALE_LESS_ZERO, readWeight(100, 0, null));
		standIn.set("weight 16");
		assertEquals(MettlerScaleConst.SCALE_OVER_WEIGHT, readWeight(100, 0, null));
		standIn.set("weight 10");
		assertEquals(MettlerScaleConst.SCALE_PRICE_HIGH, readWeight(999999, 0, null));
	}

	@Test
	public void readWeightWithoutReply() throws Exception
	{
		standIn.set("silent on");
		assertEquals(MettlerScaleConst.SCALE_NODATA, readWeight(100, 0, null));
	}

	@Test
	public void zeroScaleZeroesThePlatterWhenItCan() throws Exception
	{
		standIn.set("weight 0.2");
		// Zeroing at 0.2 moves the platter's zero. While in motion the zeroing is not
		// acknowledged.
		assertEquals(0, scale.zeroScale());
		assertTrue(standIn.set("").contains("zero 0.2"));
		standIn.set("motion on");
		assertEquals(MettlerScaleConst.SCALE_NO_ACK, scale.zeroScale());
	}

	@Test
	public void writeToScaleDisplaySendsTheTextInItsFieldOrClearsIt() throws Exception
	{
		// The text is padded to 21 characters. An ä is written as AE. A null text clears the
		// display.
		assertEquals(0, scale.writeToScaleDisplay("HELLO"));
		assertTrue(standIn.set("").endsWith("display [HELLO                ]"));
		assertEquals(0, scale.writeToScaleDisplay("K\u00e4se"));
		assertTrue(standIn.set("").endsWith("display [KAEse                ]"));
		assertEquals(0, scale.writeToScaleDisplay(null));
		assertTrue(standIn.set("").endsWith("display []"));
	}

	@Test
	public void showVersionOnAndOff() throws Exception
	{
		assertEquals(0, scale.showVersion(true));
		assertTrue(standIn.set("").contains("version on"));
		assertEquals(0, scale.showVersion(false));
		assertTrue(standIn.set("").contains("version off"));
	}
}
