/*
 * Keeps one string in the "Bubdrop" record store and reads it back, recording a byte length in
 * savedLength. saveRecord deletes and recreates the store before adding its single record.
 * loadRecord adds an empty record when the store has none and returns "no-recs" for that case and
 * for any failure.
 */
package com.welbevel.game.bubbledrop;

import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

// Static record store load/save.
final class AppInfo {
	// Replaces the record store with a single record holding the given data
	public static synchronized void saveRecord(String scoreData) {
		RecordStore recordStore = null;
		try {
			byte[] score = scoreData.getBytes();
			// Only a save made while savedLength is still -1 sets it here; once loadRecord has run
			// it holds -123 or a length and is kept.
			if (-1 == savedLength)
				savedLength = score.length;

			// Deleting first leaves the new record as the only one.
			RecordStore.deleteRecordStore("Bubdrop");
			recordStore = RecordStore.openRecordStore("Bubdrop", true);
			recordStore.addRecord(score, 0, score.length);

		} catch (RecordStoreFullException rsfe) {
			throw new RuntimeException(rsfe.getMessage());
		} catch (RecordStoreNotFoundException rsnfe) {
			throw new RuntimeException(rsnfe.getMessage());
		} catch (RecordStoreException rse) {
			throw new RuntimeException(rse.getMessage());
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Exception ignore) {
				}
			}
		}
	}

	// Reads the stored data; returns "no-recs" if no records exist or reading
	// fails
	public static String loadRecord() // read record
	{
		try {
			String recStore = "";
			RecordStore dude = null;
			Vector sval;
			sval = new Vector();
			try {
				dude = RecordStore.openRecordStore("Bubdrop", true);

				if (dude.getNumRecords() == 0) {
					savedLength = -123;

					// The empty record makes the store non-empty, so the next load reads record 1
					// instead of adding again.
					dude.addRecord(null, 0, 0);
					return "no-recs";
				}

				// Only one record is kept
				byte[] readFromRec = dude.getRecord(1);

				StringBuffer s = new StringBuffer();

				savedLength = readFromRec.length;
				for (int i = 0; i < readFromRec.length; i++) {
					// Each byte becomes one char with no charset decoding, so ASCII text comes
					// back unchanged.
					s.append((char) readFromRec[i]);
				}

				recStore = s.toString();
				return recStore;

			} catch (RecordStoreFullException rsfe) {
				throw new RuntimeException(rsfe.getMessage());
			} catch (RecordStoreNotFoundException rsnfe) {
				throw new RuntimeException(rsnfe.getMessage());
			} catch (RecordStoreException rse) {
				throw new RuntimeException(rse.getMessage());
			} finally {
				if (dude != null) {
					try {
						dude.closeRecordStore();
					} catch (Exception ignore) {
					}
				}
			}
		} catch (Exception ignore) {
		}
		// Reached when the outer catch swallows any exception, including the RuntimeExceptions
		// thrown above.
		return "no-recs";
	}

	/**
	 * -1 until set; -123 after a load finds an empty store.
	 */
	public static int savedLength = -1;

	// Build label appended to the start-up diagnostics
	public static final String buildTag = "v0.1b";

}
