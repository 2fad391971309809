package com.mt.jpos;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A stand-in scale of stubs/ run as its own process, its platter changed through its standard input. */
class StandIn implements AutoCloseable
{
	private final Process process;
	private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

	StandIn(String className, String... settings) throws Exception
	{
		List<String> command = new ArrayList<>(Arrays.asList(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp",
				new File(Class.forName(className).getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(),
				className));
		command.addAll(Arrays.asList(settings));
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream())))
			{
				for (String line; (line = output.readLine()) != null; )
					lines.add(line);
			} catch (IOException e)
			{
				lines.add("stand-in output lost: " + e);
			}
		});
		reader.setDaemon(true);
		reader.start();
		await("waiting for the service");
	}

	/** Applies the "key value" settings and returns the platter line the stand-in prints after them. */
	String set(String settings) throws Exception
	{
		OutputStream input = process.getOutputStream();
		input.write((settings + "\n").getBytes("US-ASCII"));
		input.flush();
		return await("platter:");
	}

	/** Returns the next line of the stand-in that starts with the prefix, passing the others. */
	String await(String prefix) throws Exception
	{
		for (String line; (line = lines.poll(10, TimeUnit.SECONDS)) != null; )
		{
			if (line.startsWith(prefix))
				return line;
		}
		throw new AssertionError("the stand-in printed no line starting with " + prefix);
	}

	/** Forgets what the stand-in printed so far. */
	void skipOutput()
	{
		lines.clear();
	}

	@Override
	public void close()
	{
		process.destroy();
	}
}
