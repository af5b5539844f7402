/*
 * Plays asset audio for native callers through MediaPlayer, tracking each sound by an integer id
 * in a static map. load opens an asset file descriptor and returns a new id, or -1. play builds a
 * fresh MediaPlayer from that descriptor and attaches a MediaPlayerListener carrying the native
 * pointer. The other calls act on the current player if there is one, and release frees both the
 * player and the descriptor.
 */
package com.hg.android.cocos2dx.hgutil;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.hg.android.cocos2dx.Application;

import java.io.IOException;
import java.util.HashMap;

public class AudioPlayerWithMediaPlayer {
	
	static class PlayerData {
		int playerID;
		long nativePtr;
		MediaPlayer player;
		AssetFileDescriptor fileDescriptor;
	}
	
	/**
	 * Pre-incremented in load, so ids start at 1; a failed load still uses up an id.
	 */
	static int nextPlayerID = 0;
	
	static HashMap<Integer, PlayerData> activePlayers = new HashMap<Integer, PlayerData>();
	
	static int load(String accessPath) {
		PlayerData playerData = new PlayerData();
		playerData.playerID = ++nextPlayerID;
		playerData.fileDescriptor = null;
		
		try {
			playerData.fileDescriptor = Application.getInstance().getAssets().openFd(accessPath);
		} catch (IOException e) {
			playerData.fileDescriptor = null;
		}
		
		if (playerData.fileDescriptor != null) {
			activePlayers.put(playerData.playerID, playerData);
			
			return playerData.playerID;
		} else {
			// -1 means the asset could not be opened, and nothing is stored.
			return -1;
		}
	}
	
	static boolean play(long nativePtr, int playerID, boolean loop, float leftVolume, float rightVolume) {		
		PlayerData playerData = activePlayers.get(playerID);
		
		if (playerData != null) {
			// The previous player has its listeners cleared before release, so it cannot call back
			// with the old native pointer.
			if (playerData.player != null) {
				playerData.player.setOnCompletionListener(null);
				playerData.player.setOnErrorListener(null);
				playerData.player.release();
			}
			playerData.player = new MediaPlayer();
			playerData.nativePtr = nativePtr;
			MediaPlayerListener mediaPlayerListener = new MediaPlayerListener(nativePtr);
			playerData.player.setOnCompletionListener(mediaPlayerListener);
			playerData.player.setOnErrorListener(mediaPlayerListener);
			
			playerData.player.setLooping(loop);
			
			try {
				// The offset and length are needed because an asset descriptor points into a
				// larger file.
				playerData.player.setDataSource(playerData.fileDescriptor.getFileDescriptor(),
						playerData.fileDescriptor.getStartOffset(),
						playerData.fileDescriptor.getLength());
				playerData.player.prepare();
				playerData.player.setVolume(leftVolume, rightVolume);
				playerData.player.start();
			} catch (Exception e) {
				// Any setup failure returns false; the entry stays in the map and can be played
				// again.
				return false;
			}
			
		} else {
			return false;
		}
		
		return true;
	}
	
	static void stop(int playerID) {
		try {
			PlayerData playerData = activePlayers.get(playerID);
			
			if (playerData != null && playerData.player != null) {
				playerData.player.stop();
			}
		} catch (Exception e) {}
	}
	
	static void setVolume(int playerID, float leftVolume, float rightVolume) {
		PlayerData playerData = activePlayers.get(playerID);
		
		if (playerData != null && playerData.player != null) {
			playerData.player.setVolume(leftVolume, rightVolume);
		}
	}
	
	static void pause(int playerID) {
		try {
			PlayerData playerData = activePlayers.get(playerID);
			
			if (playerData != null && playerData.player != null) {
				playerData.player.pause();
			}
		} catch (Exception e) {}
	}
	
	static void resume(int playerID) {
		try {
			PlayerData playerData = activePlayers.get(playerID);
			
			if (playerData != null && playerData.player != null) {
				playerData.player.start();
			}
		} catch (Exception e) {}
	}
	
	static void release(int playerID) {
		PlayerData playerData = activePlayers.get(playerID);
		
		if (playerData != null) {
			if (playerData.player != null) {
				playerData.player.setOnCompletionListener(null);
				playerData.player.setOnErrorListener(null);
				playerData.player.release();
			}
			
			try {
				// The descriptor is closed and the id removed, so later calls with this id do
				// nothing.
				playerData.fileDescriptor.close();
			} catch (IOException e) {}
			
			activePlayers.remove(playerID);
		}
	}

	static float getDuration(int playerID) {
		try {
			PlayerData playerData = activePlayers.get(playerID);
			
			if (playerData != null && playerData.player != null) {
				// Converts milliseconds to seconds, so 2500 becomes 2.5; without a player the
				// result is 0.0.
				return (playerData.player.getDuration() / 1000.0f);
			}
		} catch (Exception e) {}
		
		return 0.0f;
	}
}
