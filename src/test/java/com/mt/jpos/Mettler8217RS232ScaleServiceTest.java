package com.mt.jpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.JposConst;
import jpos.JposException;
import jpos.Scale;
import jpos.ScaleConst;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The service as a point-of-sale application uses it: jpos.Scale, jpos.xml and the 8217 stand-in. */
public class Mettler8217RS232ScaleServiceTest
{
	/**
	 * Shared by every test in the class; its settings carry over from one test to the next unless
	 * resetPlatter overwrites them.
	 */
	private static StandIn standIn;
	private Scale scale = new Scale();

	@BeforeClass
	public static void startStandIn() throws Exception
	{
		standIn = new StandIn("Scale8217StandIn");
	}

	@AfterClass
	public static void stopStandIn()
	{
		standIn.close();
	}

	@Before
	public void resetPlatter() throws Exception
	{
		// Sets every platter key, so motion, silence, tare or zero left over from an earlier test
		// cannot change this test's answers.
		standIn.set("weight 1.234 unit kg tare 0 zero 0 capacity 15 motion off silent off");
	}

	@After
	public void closeScale() throws Exception
	{
		if (scale.getState() == JposConst.JPOS_S_CLOSED)
			return;
		boolean connected = scale.getClaimed();
		scale.close();
		// the next connection must not meet the ends of this one still open in the stand-in
		if (connected)
			standIn.await("disconnected");
	}

	/**
	 * The calls must come in this order: the scale is claimed before it can be enabled, and the
	 * reads, tares and zeroing below are made on the enabled device.
	 */
	private void openPipe() throws JposException
	{
		scale.open("Scale8217Pipe");
		scale.claim(1000);
		scale.setDeviceEnabled(true);
	}

	/**
	 * The one-element array receives the weight in thousandths of the current unit, for example
	 * 1.234 kg gives 1234.
	 */
	private int readWeight() throws JposException
	{
		int[] weight = new int[1];
		scale.readWeight(weight, 1000);
		return weight[0];
	}

	/**
	 * An extended code of 0 means the extended code is not checked. fail throws an AssertionError
	 * rather than a JposException, so it is not caught by the catch below.
	 */
	private static void assertRefused(int code, int extended, Action action)
	{
		try
		{
			action.run();
			fail("no exception");
		} catch (JposException e)
		{
			assertEquals(e.getMessage(), code, e.getErrorCode());
			if (extended != 0)
				assertEquals(e.getMessage(), extended, e.getErrorCodeExtended());
		}
	}

	/**
	 * Used in place of Runnable because the calls under test throw the checked JposException.
	 */
	private interface Action
	{
		void run() throws JposException;
	}

	@Test
	public void openReadsItsEntryAndRefusesAnUnknownName() throws Exception
	{
		// Every value checked here comes from the Scale8217Pipe entry of jpos.xml and is read when
		// the scale is opened.
		scale.open("Scale8217Pipe");
		assertEquals("RS232 Scale 8217 Protocol - Scale Service over pipes", scale.getDeviceServiceDescription());
		assertEquals("Scale 8217 stand-in", scale.getPhysicalDeviceName());
		assertEquals("Stand-in scale 8217 behind two named pipes", scale.getPhysicalDeviceDescription());
		assertEquals(15000, scale.getMaximumWeight());
		assertEquals(ScaleConst.SCAL_WU_KILOGRAM, scale.getWeightUnit());
		assertTrue(scale.getCapTareWeight());
		scale.close();

		// the serial entry leaves maximumWeight out: 6 kg is the default
		scale.open("Scale8217");
		assertEquals(6000, scale.getMaximumWeight());
		scale.close();

		// The lambda is needed because open throws before any state changes, so the failure must
		// be caught inside assertRefused.
		assertRefused(JposConst.JPOS_E_NOEXIST, 0, () -> scale.open("NoSuchScale"));

		// the service itself opens again after a close
		Mettler8217RS232ScaleService service = new Mettler8217RS232ScaleService();
		// Calls the service directly with no callbacks, to show that a second open after a close
		// works.
		service.open("Scale8217Pipe", null);
		service.close();
		service.open("Scale8217Pipe", null);
		service.close();
	}

	@Test
	public void claimEnableReleaseAndCloseOpenAndCloseTheConnection() throws Exception
	{
		scale.open("Scale8217Pipe");
		// Drops earlier output, so the await below matches this claim's connect line and not an
		// older one.
		standIn.skipOutput();
		scale.claim(1000);
		standIn.await("connected");
		assertTrue(scale.getClaimed());
		scale.setDeviceEnabled(true);
		assertTrue(scale.getDeviceEnabled());
		scale.release();
		standIn.await("disconnected");
		assertFalse(scale.getClaimed());

		scale.claim(1000);
		standIn.await("connected");
		scale.close();
		standIn.await("disconnected");
		assertEquals(JposConst.JPOS_S_CLOSED, scale.getState());
	}

	@Test
	public void claimOfASerialPortThatDoesNotExistIsRefused() throws Exception
	{
		scale.open("Scale8217");
		// The serial port in the Scale8217 entry does not exist on the machine, so the claim fails
		// and the scale stays unclaimed.
		assertRefused(JposConst.JPOS_E_ILLEGAL, 0, () -> scale.claim(1000));
		assertFalse(scale.getClaimed());
	}

	@Test
	public void readWeightGivesTheWeightOfTheReplyInItsUnit() throws Exception
	{
		openPipe();
		assertEquals(1234, readWeight());
		assertEquals(ScaleConst.SCAL_WU_KILOGRAM, scale.getWeightUnit());
	}

	@Test
	public void readWeightParsesEachUnitWithAndWithoutTare() throws Exception
	{
		openPipe();
		// The tare is subtracted before the weight is scaled. For example, 2.5 kg less 0.5 gives
		// 2000, 12.34 lb less 2 gives 10340, and 12.3 oz less 3.1 gives 9200.
		Object[][] cases = {
				// platter, weight in thousandths, unit
				{ "weight 2.5 unit kg tare 0.5", 2000, ScaleConst.SCAL_WU_KILOGRAM },
				{ "weight 12.34 unit lb tare 0", 12340, ScaleConst.SCAL_WU_POUND },
				{ "weight 12.34 unit lb tare 2", 10340, ScaleConst.SCAL_WU_POUND },
				{ "weight 12.3 unit oz tare 0", 12300, ScaleConst.SCAL_WU_OUNCE },
				{ "weight 12.3 unit oz tare 3.1", 9200, ScaleConst.SCAL_WU_OUNCE },
		};
		for (Object[] c : cases)
		{
			standIn.set((String) c[0]);
			assertEquals(c[0].toString(), c[1], readWeight());
			assertEquals(c[0].toString(), c[2], scale.getWeightUnit());
		}
	}

	@Test
	public void readWeightStatusRepliesEndInTheirCodes() throws Exception
	{
		openPipe();
		standIn.set("motion on");
		assertRefused(JposConst.JPOS_E_FAILURE, 10009, this::readWeight);
		standIn.set("motion off weight 16");
		assertRefused(JposConst.JPOS_E_EXTENDED, 201, this::readWeight);
		standIn.set("weight 0.5 zero 1");
		assertRefused(JposConst.JPOS_E_FAILURE, 10020, this::readWeight);
		standIn.set("zero 0 silent on");
		assertRefused(JposConst.JPOS_E_TIMEOUT, 10003, this::readWeight);
	}

	/**
	 * A thread-safe queue, because the listeners fill it from the service's event thread while the
	 * test thread polls it.
	 */
	private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

	private void openAsynchronous() throws JposException
	{
		openPipe();
		// The listener is added before data events are enabled, so no event can be delivered
		// before there is a listener to receive it.
		scale.addDataListener(events::add);
		scale.setAsyncMode(true);
		scale.setDataEventEnabled(true);
	}

	private Object nextEvent() throws InterruptedException
	{
		Object event = events.poll(10, TimeUnit.SECONDS);
		if (event == null)
			fail("no event");
		return event;
	}

	private void awaitDataCount(int count) throws Exception
	{
		// Polls up to 100 times 50 ms, because the data count changes on another thread.
		for (int i = 0; i < 100 && scale.getDataCount() != count; i++)
			Thread.sleep(50);
		assertEquals(count, scale.getDataCount());
	}

	@Test
	public void asynchronousReadDeliversADataEvent() throws Exception
	{
		openAsynchronous();
		// In asynchronous mode the weight arrives as the status of the DataEvent, not in this
		// array.
		int[] weight = { -1 };
		scale.readWeight(weight, 1000);
		assertEquals(1234, ((DataEvent) nextEvent()).getStatus());
		awaitDataCount(0);
		assertFalse(scale.getDataEventEnabled());
	}

	@Test
	public void frozenEventsWaitInTheQueueUntilDeliveredOrCleared() throws Exception
	{
		openAsynchronous();
		scale.setFreezeEvents(true);
		scale.readWeight(new int[1], 1000);
		awaitDataCount(1);
		assertTrue(events.isEmpty());
		// With autoDisable set, delivering the event disables the device, which is why the scale
		// is enabled again further down.
		scale.setAutoDisable(true);
		scale.setFreezeEvents(false);
		assertEquals(1234, ((DataEvent) nextEvent()).getStatus());
		assertEquals(0, scale.getDataCount());

		scale.setDeviceEnabled(true);
		scale.setFreezeEvents(true);
		scale.readWeight(new int[1], 1000);
		awaitDataCount(1);
		// Drops the frozen event, so unfreezing afterwards delivers nothing.
		scale.clearInput();
		assertEquals(0, scale.getDataCount());
		scale.setFreezeEvents(false);
		assertTrue(events.isEmpty());
	}

	@Test
	public void failedAsynchronousReadIsRetriedWhenTheListenerAsks() throws Exception
	{
		openAsynchronous();
		scale.addErrorListener(e -> {
			events.add(e);
			try
			{
				standIn.set("motion off");
			} catch (Exception ex)
			{
				throw new IllegalStateException(ex);
			}
			e.setErrorResponse(JposConst.JPOS_ER_RETRY);
		});
		standIn.set("motion on");
		scale.readWeight(new int[1], 1000);
		ErrorEvent error = (ErrorEvent) nextEvent();
		assertEquals(JposConst.JPOS_E_EXTENDED, error.getErrorCode());
		assertEquals(10009, error.getErrorCodeExtended());
		assertEquals(JposConst.JPOS_EL_INPUT, error.getErrorLocus());
		assertEquals(1234, ((DataEvent) nextEvent()).getStatus());
	}

	@Test
	public void failedAsynchronousReadIsClearedOtherwise() throws Exception
	{
		openAsynchronous();
		scale.addErrorListener(events::add);
		standIn.set("silent on");
		// The listener leaves the error response at its default, so there is no retry. The 300 ms
		// pause gives any repeated read time to appear, and the asserts check that none did and
		// that the scale is idle with data events off.
		scale.readWeight(new int[1], 100);
		ErrorEvent error = (ErrorEvent) nextEvent();
		assertEquals(JposConst.JPOS_E_TIMEOUT, error.getErrorCode());
		Thread.sleep(300);
		assertTrue(events.isEmpty());
		assertEquals(JposConst.JPOS_S_IDLE, scale.getState());
		assertFalse(scale.getDataEventEnabled());
	}

	@Test
	public void zeroScaleZeroesThePlatter() throws Exception
	{
		openPipe();
		standIn.set("weight 0.2");
		scale.zeroScale();
		// After zeroing at 0.2, a gross weight of 1.2 reads as 1000.
		assertTrue(standIn.set("").contains("zero 0.2"));
		standIn.set("weight 1.2");
		assertEquals(1000, readWeight());
	}

	@Test
	public void zeroScaleStatusAnswers() throws Exception
	{
		openPipe();
		standIn.set("weight 0.2 tare 0.1");
		assertRefused(JposConst.JPOS_E_EXTENDED, 10023, scale::zeroScale);
		standIn.set("tare 0 weight 1");
		assertRefused(JposConst.JPOS_E_EXTENDED, 10021, scale::zeroScale);
		standIn.set("weight 0 motion on");
		assertRefused(JposConst.JPOS_E_FAILURE, 10009, scale::zeroScale);
	}

	@Test
	public void setTareWeightPresetsTheTare() throws Exception
	{
		openPipe();
		scale.setTareWeight(250);
		assertEquals(250, scale.getTareWeight());
		// A preset tare of 250 on 1.234 kg leaves a net weight of 984. Both -1 and 15001 fall
		// outside 0 to the 15000 maximum and are refused as ILLEGAL.
		assertEquals(984, readWeight());
		assertRefused(JposConst.JPOS_E_ILLEGAL, 0, () -> scale.setTareWeight(-1));
		assertRefused(JposConst.JPOS_E_ILLEGAL, 0, () -> scale.setTareWeight(15001));
	}

	@Test
	public void tareStatusAnswers() throws Exception
	{
		openPipe();
		standIn.set("motion on");
		assertRefused(JposConst.JPOS_E_FAILURE, 10009, () -> scale.setTareWeight(100));
		assertRefused(JposConst.JPOS_E_FAILURE, 10009, () -> scale.directIO(7, new int[1], null));
		// refused by the scale: more than its capacity, nothing to tare
		standIn.set("motion off capacity 10");
		assertRefused(JposConst.JPOS_E_FAILURE, 0, () -> scale.setTareWeight(12000));
		standIn.set("weight 0");
		assertRefused(JposConst.JPOS_E_FAILURE, 0, () -> scale.directIO(7, new int[1], null));
		assertEquals(0, scale.getTareWeight());
	}

	@Test
	public void directIOClearsAndTakesTheTareAndRunsTheConfidenceTest() throws Exception
	{
		openPipe();
		scale.directIO(7, new int[1], null);
		assertEquals(0, readWeight());
		assertTrue(standIn.set("").contains("tare 1.234"));
		scale.directIO(6, new int[1], null);
		assertEquals(1234, readWeight());
		int[] data = new int[1];
		scale.directIO(8, data, null);
		assertEquals(0x40, data[0]);
		assertRefused(JposConst.JPOS_E_ILLEGAL, 0, () -> scale.directIO(9, new int[1], null));
	}

	@Test
	public void checkHealthTellsItsTextForEachLevel() throws Exception
	{
		openPipe();
		scale.checkHealth(JposConst.JPOS_CH_INTERNAL);
		assertEquals("Internal Health Check: Successful", scale.getCheckHealthText());
		scale.checkHealth(JposConst.JPOS_CH_EXTERNAL);
		assertEquals("External Health Check: Not Supported", scale.getCheckHealthText());
		scale.checkHealth(JposConst.JPOS_CH_INTERACTIVE);
		assertEquals("Interactive Health Check: Not Supported", scale.getCheckHealthText());
	}

	@Test
	public void tracingWritesInfoAndDebugLinesToTheOutputFile() throws Exception
	{
		File trace = new File("target/scale8217.trace");
		// Deleted first, so that the lines checked below can only come from this test's open and
		// read.
		trace.delete();
		openPipe();
		readWeight();
		List<String> lines = Files.readAllLines(trace.toPath());
		assertTrue(lines.stream().anyMatch(l -> l.contains("[I] [Mettler8217RS232ScaleService->open]")));
		assertTrue(lines.stream().anyMatch(l -> l.contains("[D] [MettlerScale8217ProtocolImp->readResponse]")));
	}

	@Test
	public void whatTheServiceDoesNotSupportIsRefused() throws Exception
	{
		openPipe();
		assertRefused(JposConst.JPOS_E_ILLEGAL, 0, () -> scale.displayText("text"));
		assertRefused(JposConst.JPOS_E_ILLEGAL, 0, () -> scale.setUnitPrice(100));
		assertRefused(JposConst.JPOS_E_ILLEGAL, 0, () -> scale.retrieveStatistics(new String[1]));
		assertRefused(JposConst.JPOS_E_ILLEGAL, 0, () -> scale.resetStatistics(""));
		assertRefused(JposConst.JPOS_E_ILLEGAL, 0, () -> scale.updateStatistics(""));
		// Power notify can be set only while the device is disabled, so the refusal shows that the
		// feature is not supported and not that the device state is wrong.
		scale.setDeviceEnabled(false);
		assertRefused(JposConst.JPOS_E_ILLEGAL, 0, () -> scale.setPowerNotify(JposConst.JPOS_PN_ENABLED));
	}
}
