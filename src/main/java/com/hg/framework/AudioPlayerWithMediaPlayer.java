/*
 * Plays audio assets through Android MediaPlayer, keeping a static table from integer ids to
 * PlayerData. load opens the asset's file descriptor and registers it under a new id. Each play
 * call builds a fresh MediaPlayer from that descriptor. pause, resume, stop, setVolume and
 * getDuration act on whichever MediaPlayer the last play created, and do nothing before it exists.
 * release frees the player, closes the descriptor and drops the id.
 */
package com.hg.framework;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;
import java.util.HashMap;

public class AudioPlayerWithMediaPlayer
{
 /**
  * Raw map keyed by the autoboxed Integer id, shared by all callers; entries live from a
  * successful load until release.
  */
 private static HashMap players = new HashMap();
 /**
  * Pre-incremented in load, so the first id is 1 and -1 can signal failure.
  */
 private static int idCounter = 0;

 /**
  * fileDescriptor is owned from load until release; mediaPlayer is replaced on every play;
  * listenerId is handed to MediaPlayerListener.
  */
 public static class PlayerData
 {
  MediaPlayer mediaPlayer;
  AssetFileDescriptor fileDescriptor;
  int id;
  long listenerId;
 }

 public static float getDuration(int playerId)
 {
  float result = 0.0f;
  try
  {
   PlayerData data = (PlayerData)players.get(playerId);
   if (data != null && data.mediaPlayer != null)
   {
    // MediaPlayer reports milliseconds, so 2500 becomes 2.5 seconds; unknown ids, no player yet,
    // or any exception give 0.
    result = data.mediaPlayer.getDuration() / 1000.0f;
   }
  }
  catch (Exception e)
  {
  }
  return result;
 }

 public static int load(String filename)
 {
  PlayerData data = new PlayerData();
  // The id is used up even when the open below fails.
  data.id = ++idCounter;
  data.fileDescriptor = null;
  try
  {
   data.fileDescriptor = FrameworkWrapper.getActivity().getAssets().openFd(filename);
  }
  catch (IOException e)
  {
   data.fileDescriptor = null;
  }
  // Failed opens are not stored, so later calls with -1 find nothing.
  if (data.fileDescriptor != null)
  {
   players.put(data.id, data);
   return data.id;
  }
  else
  {
   return -1;
  }
 }

 public static void pause(int playerId)
 {
  try
  {
   PlayerData data = (PlayerData)players.get(playerId);
   if (data != null && data.mediaPlayer != null)
   {
    data.mediaPlayer.pause();
   }
  }
  catch (Exception e)
  {
  }
 }

 public static boolean play(long listenerId, int playerId, boolean loop, float leftVolume, float rightVolume)
 {
  PlayerData data = (PlayerData)players.get(playerId);
  if (data != null)
  {
   // Any earlier player is freed first, so every play restarts the clip from the beginning.
   releaseMediaPlayer(data);
   data.mediaPlayer = new MediaPlayer();
   data.listenerId = listenerId;
   // One listener object receives both completion and error events, tagged with the caller's
   // listenerId.
   MediaPlayerListener onCompletionListener = new MediaPlayerListener(listenerId);
   data.mediaPlayer.setOnCompletionListener(onCompletionListener);
   data.mediaPlayer.setOnErrorListener(onCompletionListener);
   data.mediaPlayer.setLooping(loop);
   try
   {
    // Offset and length are needed because the asset is a slice of a larger file; prepare blocks
    // until the data is ready.
    data.mediaPlayer.setDataSource(data.fileDescriptor.getFileDescriptor(), data.fileDescriptor.getStartOffset(), data.fileDescriptor.getLength());
    data.mediaPlayer.prepare();
    data.mediaPlayer.setVolume(leftVolume, rightVolume);
    data.mediaPlayer.start();
    return true;
   }
   catch (Exception e)
   {
    // On failure the new MediaPlayer stays in data and is freed by the next play or release.
    return false;
   }
  }
  return false;
 }

 public static void release(int playerId)
 {
  PlayerData data = (PlayerData)players.get(playerId);
  if (data != null)
  {
   releaseMediaPlayer(data);
   try
   {
    // A close error is only logged; the entry is removed regardless.
    data.fileDescriptor.close();
   }
   catch (IOException e)
   {
    FrameworkWrapper.logError("AudioPlayerWithMediaPlayer: Error closing file descriptor");
   }
   players.remove(playerId);
  }
 }

 private static void releaseMediaPlayer(PlayerData data)
 {
  if (data.mediaPlayer != null)
  {
   // Listeners are detached before release so this player no longer reports events to the caller.
   data.mediaPlayer.setOnCompletionListener(null);
   data.mediaPlayer.setOnErrorListener(null);
   data.mediaPlayer.release();
  }
 }

 public static void resume(int playerId)
 {
  try
  {
   PlayerData data = (PlayerData)players.get(playerId);
   if (data != null && data.mediaPlayer != null)
   {
    // start on a paused player continues from the paused position.
    data.mediaPlayer.start();
   }
  }
  catch (Exception e)
  {
  }
 }

 public static void setVolume(int playerId, float leftVolume, float rightVolume)
 {
  PlayerData data = (PlayerData)players.get(playerId);
  if (data != null && data.mediaPlayer != null)
  {
   data.mediaPlayer.setVolume(leftVolume, rightVolume);
  }
 }

 public static void stop(int playerId)
 {
  try
  {
   PlayerData data = (PlayerData)players.get(playerId);
   if (data != null && data.mediaPlayer != null)
   {
    data.mediaPlayer.stop();
   }
  }
  catch (Exception e)
  {
  }
 }
}
