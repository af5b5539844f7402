/*
 * Stand-in for Play Games' AchievementBuffer (see com.google.android.gms.games.PlayGames): the achievements a load
 * gave.
 */
package com.google.android.gms.games.achievement;

import java.util.List;

public class AchievementBuffer {
	private List<Achievement> items;

	public AchievementBuffer(List<Achievement> items) {
		this.items = items;
	}

	public int getCount() {
		return items.size();
	}

	public Achievement get(int position) {
		return items.get(position);
	}

	public void close() {
		items = null;
	}
}
