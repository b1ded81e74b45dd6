package com.bratavio.beekstoolkit.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * On an uncaught exception, records the throwable's stack and the handling thread's stack as one
 * XML event in a file on external storage, then hands the exception on to the handler it replaced.
 */
public class UncaughtExceptionHelper implements Thread.UncaughtExceptionHandler {
	public UncaughtExceptionHelper(Context ctx) {
		mContext = ctx;
		// The handler this one replaces ends the process after the event is written. A helper
		// replacing a helper hands on to the one that one replaced, so each event is written once.
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		mDefaultHandler = previous instanceof UncaughtExceptionHelper ? ((UncaughtExceptionHelper) previous).mDefaultHandler : previous;
	}

	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private Context mContext;

	@Override
	public void uncaughtException(Thread t, Throwable e) {


		// Uses a 12-hour clock with an AM/PM marker.
		SimpleDateFormat formatter = new SimpleDateFormat("EEE dd/MMM/yyyy hh:mm:ssa");

		String date = formatter.format(new Date());

		String xml = "<" + "new_event>";

		xml += "<" + "time> " + date + "<" + "/time>";

		StackTraceElement[] elements = e.getStackTrace();

		xml += "<" + "stack_trace>";
		for (StackTraceElement element : elements) {
			xml += "<" + "element> " + TextUtils.htmlEncode(element.toString()) + " <" + "/element>";
		}
		xml += "<" + "/stack_trace>";

		xml += "<" + "thread_stack_trace>";
		// This is the thread running the handler, which need not be t.
		for (StackTraceElement ste : Thread.currentThread().getStackTrace()) {
			xml += "<" + "element> " + TextUtils.htmlEncode(ste.toString()) + " <" + "/element>";

		}
		xml += "<" + "/thread_stack_trace>";

		xml += "<" + "/new_event>";


		writeToFile(xml);

		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(t, e);
		}
	}

	@SuppressLint("WorldReadableFiles")
	private void writeToFile(String xml) {


		String content = "";
		File root = Environment.getExternalStorageDirectory();

		File file = new File(root, "rottentomato.xml");

		// prepend the existing log contents
		try {
			// Only the first line is read. Events carry no newline of their own, so earlier events
			// stay on that one line and are kept. A missing file leaves just the new event.
			FileReader fileReader = new FileReader(file);
			BufferedReader in = new BufferedReader(fileReader);
			try {
				// an empty file has no line
				String line = in.readLine();
				if (line != null) {
					content += line;
				}
				xml = content + xml;
				in.close();
			} catch (IOException r) {
				r.printStackTrace();
			}
		} catch (FileNotFoundException f) {
			f.printStackTrace();
		}

		FileWriter fileWriter;
		try {
			// The whole file is rewritten. Nothing is written if the storage root is not writable,
			// and write errors are ignored.
			if (root.canWrite()) {
				fileWriter = new FileWriter(file);
				BufferedWriter out = new BufferedWriter(fileWriter);
				out.write(xml + "\n");
				out.close();
			}
		} catch (IOException e) {

		}
	}

}
