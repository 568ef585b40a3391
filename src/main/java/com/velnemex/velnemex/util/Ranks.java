/*
 * Resolves a numeric user rank id to its display strings, a badge color and up to two drawable
 * ids. When the cache is empty, getRankData requests "users.ranks.search", builds a RankData for
 * each map entry in the returned userRankCollection list, stores them in the static ranks map and
 * passes the requested one to the caller's onGotRankData. Later calls answer synchronously from
 * that map. Colors and drawables come from the static tables keyed by rank id, with gray and -1 as
 * fallbacks.
 */
package com.velnemex.velnemex.util;

import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSAPI;
import com.velnemex.velnemex.SSMap;
import com.velnemex.velnemex.apiCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Ranks {
	/**
	 * Cache shared by all Ranks instances; its lock guards the size check and each insert.
	 */
	static HashMap<Integer, Ranks.RankData> ranks = new HashMap<>();
	/**
	 * Ids come in groups of three (x10, x20, x30) sharing one ARGB color; ids not listed get the
	 * gray set in RankData.
	 */
	static HashMap<Integer, Integer> colors = new HashMap<Integer, Integer>() {{
		this.put(310, 0xFF7864A9);
		this.put(320, 0xFF7864A9);
		this.put(330, 0xFF7864A9);

		this.put(410, 0xFF50AEAD);
		this.put(420, 0xFF50AEAD);
		this.put(430, 0xFF50AEAD);

		this.put(510, 0xFF89AF37);
		this.put(520, 0xFF89AF37);
		this.put(530, 0xFF89AF37);

		this.put(610, 0xFFC57C1C);
		this.put(620, 0xFFC57C1C);
		this.put(630, 0xFFC57C1C);

		this.put(810, 0xFFB91616);
		this.put(820, 0xFFB91616);
		this.put(830, 0xFFB91616);
	}};
	/**
	 * Primary badge per rank; the 3xx ids have none here, so they get drawableId -1.
	 */
	static HashMap<Integer, Integer> logos = new HashMap<Integer, Integer>() {{
		this.put(410, R.drawable.allstar_ic);
		this.put(420, R.drawable.allstar_ic);
		this.put(430, R.drawable.allstar_ic);

		this.put(610, R.drawable.veteran_ic);
		this.put(620, R.drawable.veteran_ic);
		this.put(630, R.drawable.veteran_ic);

		this.put(510, R.drawable.mvp_ic);
		this.put(520, R.drawable.mvp_ic);
		this.put(530, R.drawable.mvp_ic);

		this.put(810, R.drawable.legend_ic);
		this.put(820, R.drawable.legend_ic);
		this.put(830, R.drawable.legend_ic);
	}};
	static HashMap<Integer, Integer> logos2 = new HashMap<Integer, Integer>() {{
		this.put(810, R.drawable.legend_ic);
		this.put(820, R.drawable.legend_ic);
		this.put(830, R.drawable.legend_ic);
	}};

	public interface onGotRankData {
		void gotRankData(RankData data);
	}

	/**
	 * Non-static inner class, so each instance needs an enclosing Ranks object.
	 */
	public class RankData {
		RankData(Integer userRankId, String display, String abbreviationDisplay) {
			id = userRankId;
			this.display = display;
			this.abbreviationDisplay = abbreviationDisplay;

			// Example: id 420 gives color 0xFF50AEAD, allstar_ic and drawableId2 -1; an unlisted
			// id such as 999 gives 0xFFBDBDBD and -1 for both drawables.
			if (colors.containsKey(userRankId)) {
				color = colors.get(userRankId);
			} else {
				color = 0xFFBDBDBD;
			}

			if (logos.containsKey(userRankId)) {
				drawableId = logos.get(userRankId);
			} else {
				// -1 marks that this rank has no drawable.
				drawableId = -1;
			}

			if (logos2.containsKey(userRankId)) {
				drawableId2 = logos2.get(userRankId);
			} else {
				drawableId2 = -1;
			}
		}

		public int id;
		public String display;
		public String abbreviationDisplay;
		public int color;
		public int drawableId;
		public int drawableId2;
	}

	public void getRankData (final SSAPI api, final int rankId, final onGotRankData gotRankData) {
		boolean hasRankData = false;

		synchronized (ranks) {
			// Any cached entry counts as a full load; a rankId absent from the map is passed to
			// the callback as null.
			hasRankData = (ranks.size() > 0);
		}
		if (hasRankData) {
			gotRankData.gotRankData(ranks.get(rankId));
			return;
		}

		HashMap<String,Object> data = new HashMap<>();
		try {
			api.addRequestWhenConnected("users.ranks.search", data, new apiCallback() {
				@Override
				public void apiCallback(SSMap results) {
					try {
						SSMap response = results.getMap("response");
						if (response != null) {
							SSMap result = response.getMap("result");
							if (result != null) {
								SSMap collections = result.getMap("collections");
								if (collections != null) {
									// This local shadows the static field, which is why the cache
									// is reached below as Ranks.ranks.
									SSMap ranks = collections.getMap("userRankCollection");
									if (ranks != null) {
										ArrayList<Object> list = (ArrayList<Object>) ranks.getObject("list");
										if (list != null) {
											for (Object o : list) {
												if (o instanceof Map) {
													Map<String, Object> m = (Map<String, Object>)o;

													// If a value has another type, the cast throws, the
													// catch below swallows it, the loop stops and the
													// callback is not invoked.
													Integer userRankId = (Integer)m.get("userRankId");
													String display = (String)m.get("display");
													String abbreviationDisplay = (String)m.get("abbreviationDisplay");

													RankData r = new RankData(userRankId, display, abbreviationDisplay);

													synchronized (Ranks.ranks) {
														Ranks.ranks.put(userRankId, r);
													}
												}
											}
											// Called once, after every entry of the list has been
											// stored; if any level of the reply is missing, no
											// callback happens.
											gotRankData.gotRankData(Ranks.ranks.get(rankId));
										}
									}
								}
							}
						}
					} catch(Exception ex) {
						// ignore
					}
				}

				@Override
				public void methodCallback(SSMap results) {

				}

				@Override
				public void collectionCallback(String collection, SSMap data) {
				}
			});
		} catch(Exception ex) {
			// ignore
		}
	}
}
