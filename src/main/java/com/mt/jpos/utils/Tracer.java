/*
 * Appends timestamped trace lines to a named file. Info lines are always written, while debug
 * lines are written only once setTraceLevel has raised the level to LEVEL_DEBUG or higher. The
 * file is reopened in append mode and closed for every line, and write errors go to standard
 * output instead of reaching the caller.
 */
package com.mt.jpos.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;

/** Appends trace lines to a file */
public class Tracer
{
	public static final int LEVEL_INFO = 0;
	public static final int LEVEL_DEBUG = 1;



	private String fileName = null;
	/**
	 * With the default LEVEL_INFO, debug() drops its output.
	 */
	private int traceLevel = LEVEL_INFO;

	public Tracer(String file)
	{
		if(file == null || file.equals(""))
		{
			throw new IllegalArgumentException("invalid file name");
		}
		fileName = file;

	}

	public void setTraceLevel(int level)
	{
		this.traceLevel = level;
	}

	public synchronized void write(String header, String data)
	{
		log("[I] " + header, data);
	}

	public synchronized void info(String header, String data)
	{
		log("[I] " + header, data);
	}


	private synchronized void log(String header, String text)
	{
		if(header == null && text == null)
			return;
		File f = new File(fileName);
		FileWriter os = null;
		// The arguments 3 and 1 select DateFormat.SHORT for the date and DateFormat.LONG for the
		// time.
		String timestamp = "[" + DateFormat.getDateTimeInstance(3, 1).format(Calendar.getInstance().getTime()) + "]";

		try
		{
			// Creates the file if it is absent. If the file is not writable, the line is skipped
			// without any error.
			f.createNewFile();
			if (f.canWrite())
			{
				os = new FileWriter(fileName,true);
				os.write(timestamp + header + ' ' + text +'\n');
				os.flush();
			}
		}catch (IOException ioe)
		{
			System.out.println("Log file error IOException: " + ioe.getMessage());
		}catch (Exception e)
		{
			System.out.println("Log file error Exception: " + e.getMessage());
		}finally
		{
			// closed on failure too
			try { if (os != null) os.close(); } catch (IOException e) { }
		}
	}

	public synchronized void debug(String header, String text)
	{
		if(header == null && text == null)
			return;

		if(traceLevel < LEVEL_DEBUG)
			return;

		log("[D] " + header, text);
	}






}
