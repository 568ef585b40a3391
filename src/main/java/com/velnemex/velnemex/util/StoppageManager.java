/*
 * Holds the stoppage status table keyed by stoppageStatusId, plus a version number, and keeps it
 * across runs by Java-serializing StoppageData to a file in the app's files directory. getInstance
 * loads that file on first use and falls back to an empty table. initFromServer replaces the table
 * from a server list and rewrites the file. getStoppageForId reads from the table.
 */
package com.velnemex.velnemex.util;

import android.content.Context;
import android.util.Log;

import com.velnemex.velnemex.SSMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class StoppageManager {
	private String TAG = this.getClass().getSimpleName();
	private static StoppageManager instance = null;
	/**
	 * File name under getFilesDir, read by load and written by initFromServer.
	 */
	private String STOPPAGE_DATA_PATH = "stoppage_data_cache";

	protected StoppageData stoppageData;

	private StoppageManager () {
	}

	/**
	 * The context matters only on the first call; if it is null then, load does nothing and
	 * stoppageData stays null.
	 */
	public static StoppageManager getInstance (Context ctx) {
		if (instance == null) {
			instance = new StoppageManager();
			instance.load(ctx);
		}
		return instance;
	}

	public int getVersion() {
		return stoppageData.version;
	}

	/**
	 * Returns null both for an unknown id and when no table exists.
	 */
	public Stoppage getStoppageForId (Integer stoppageStatusId) {
		if ((stoppageData != null) && (stoppageData.stoppages != null)) {
			return stoppageData.stoppages.get(stoppageStatusId);
		}
		return null;
	}

	private void load (Context ctx) {
		if (ctx != null) {
			// A missing file on first run or a stored object that no longer deserializes is logged
			// here and leaves stoppageData null, replaced by an empty table below.
			try (FileInputStream fis = new FileInputStream(ctx.getFilesDir() + File.separator + STOPPAGE_DATA_PATH)) {
				ObjectInputStream ois = new ObjectInputStream(fis);
				this.stoppageData = (StoppageData) ois.readObject();
				ois.close();
			} catch (Exception ex) {
				Log.i(TAG, "Problem restoring stoppage data", ex);
			}

			if (stoppageData == null) {
				stoppageData = new StoppageData();
			}
		}
	}

	public void initFromServer (Context ctx, int version, SSMap result) {
		// Version and entries change before the list is checked, so a result without "list" leaves
		// an empty table in memory and writes nothing to disk.
		stoppageData.version = version;
		stoppageData.stoppages.clear();

		SSMap list = result.getMap("list");
		if (list != null) {
			int count = list.size();
			for (int i = 0; i < count; i++) {
				SSMap m = list.getMapAtIndex(i);

				Stoppage s = new Stoppage();

				s.minDisplay = m.getString("minDisplay");
				s.longDisplay = m.getString("longDisplay");
				s.description = m.getString("description");
				// Only the exact string "true" sets a flag; a missing or other value gives false.
				s.shouldHaveResumeDate = "true".equals(m.getString("shouldHaveResumeDate"));
				s.isFinalStatus = "true".equals(m.getString("isFinalStatus"));
				s.isNoContest = "true".equals(m.getString("isNoContest"));
				s.shouldRetainScore = "true".equals(m.getString("shouldRetainScore"));
				s.shouldHaveWinner = "true".equals(m.getString("shouldHaveWinner"));

				stoppageData.stoppages.put(m.getInteger("stoppageStatusId"), s);
			}

			try (FileOutputStream fos = new FileOutputStream(ctx.getFilesDir() + File.separator + STOPPAGE_DATA_PATH)) {
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(stoppageData);
				oos.close();
			} catch (Exception ex) {
				Log.i(TAG, "Problem storing stoppage data", ex);
			}
		}
	}
}
