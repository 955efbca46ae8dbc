/*
 * Plays one MIDI track at a time from a set, and a new track takes over only when its priority is
 * higher than the playing one's. setTracks builds the players, play starts them, and player
 * events, stopCurrent or stopAll clear currentIndex. A static worker thread started by the
 * constructor carries out delayed switches. setDelay records a start time, play meanwhile only
 * stores the pending track, and once the delay passes the worker stops the current track and plays
 * the pending one.
 */
package unnamed;

import com.ixvovio.game.GameMIDletKOH;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MusicPlayer implements PlayerListener {

   private int[] trackIds;
   private int[] trackPriorities;
   /**
    * When false, play starts nothing.
    */
   public boolean enabled = true;
   private Player[] players;
   private int currentIndex;
   /**
    * Cleared for good once rewinding a stopped player fails.
    */
   private boolean restartOnEnd = true;
   public static MusicPlayer instance = null;
   public static long delay = 0L;
   public static long lastTime = 0L;
   /**
    * The last track requested through play, kept even when play starts nothing, because the worker
    * replays it after a delay.
    */
   public static int pendingTrack = -1;
   public static int pendingPriority = -1;
   public static boolean delaying = false;
   public static boolean running = true;
   public static Thread worker = new Thread() {
      public final void run() {
         MusicPlayer.delaying = false;

         while(MusicPlayer.running) {
            try {
               if (MusicPlayer.delay > 0L) {
                  MusicPlayer.delaying = true;

                  // Checks in 500 ms waits, so the switch can come up to about half a second after
                  // the delay ends. A setDelay call during the wait moves lastTime and extends the
                  // wait.
                  while(System.currentTimeMillis() - MusicPlayer.lastTime < MusicPlayer.delay) {
                     try {
                        synchronized(this) {
                           this.wait(500L);
                        }
                     } catch (Exception e) {
                     }
                  }

                  // If no play call came during the delay, this restarts the last requested track.
                  // If pendingTrack is still -1, play does nothing.
                  if (MusicPlayer.instance != null && MusicPlayer.delay > 0L && MusicPlayer.running) {
                     MusicPlayer.instance.stopCurrent();
                     MusicPlayer.delay = 0L;
                     MusicPlayer.delaying = false;
                     MusicPlayer.instance.play(MusicPlayer.pendingTrack, MusicPlayer.pendingPriority);
                  }
               } else {
                  synchronized(this) {
                     this.wait(500L);
                  }
               }
            } catch (Exception e) {
            }
         }

      }
   };

   public MusicPlayer(GameMIDletKOH midlet, Game game) {
      instance = this;
      // Thread.start throws on a second call, so only one MusicPlayer can be constructed.
      worker.start();
   }

   public final void setTracks(int[] ids, int[] priorities) {
      if (this.players != null) {
         this.stopAll();
      }

      this.trackIds = ids;
      this.trackPriorities = priorities;
      this.players = new Player[ids.length];

      for(int index = 0; index < ids.length; ++index) {
         // Indexes 1 to 3 get no player. Playing one of them fails inside play's try and leaves no
         // current track.
         if (index < 1 || index > 3) {
            this.players[index] = this.createPlayer(index);
         }
      }

      this.currentIndex = -1;
   }

   private Player createPlayer(int index) {
      Player player;
      try {
         // Loads the resource "/<id>.mid". Any failure to load, realize or attach the listener
         // leaves the slot null.
         player = Manager.createPlayer(this.getClass().getResourceAsStream(new StringBuffer().append("/").append(this.trackIds[index]).append(".mid").toString()), "audio/midi");
         player.realize();
         player.addPlayerListener(this);
      } catch (Exception e) {
         player = null;
      }

      return player;
   }

   public final void stopAll() {
      for(int index = 0; index < this.players.length; ++index) {
         try {
            // Null slots throw here, and the catch skips them.
            this.players[index].close();
         } catch (Exception e) {
         }
      }

      this.currentIndex = -1;
   }

   public static final void setDelay(int millis) {
      lastTime = System.currentTimeMillis();
      delay = millis;
   }

   public final void play(int track, int priority) {
      if (track >= 0) {
         pendingTrack = track;
         pendingPriority = priority;
         // During a delay only the request is stored, and the worker plays it later.
         if (!delaying && delay <= 0L) {
            if (this.currentIndex != track) {
               if (this.enabled) {
                  synchronized(this) {
                     try {
                        if (this.currentIndex > -1) {
                           // Only trackPriorities decide, and the priority argument is just saved
                           // for the worker. An equal or lower priority keeps the current track: a
                           // playing track of priority 3 blocks a new track of priority 3.
                           if (this.trackPriorities[track] <= this.trackPriorities[this.currentIndex]) {
                              return;
                           }

                           this.players[this.currentIndex].stop();
                        }

                        this.players[track].start();
                        this.currentIndex = track;
                     } catch (Exception e) {
                        this.currentIndex = -1;
                     }

                  }
               }
            }
         }
      }
   }

   public final void playerUpdate(Player player, String event, Object eventData) {
      if (event == "stopped" || event == "stoppedAtTime" || event == "endOfMedia") {
         synchronized(this) {
            try {
               if (this.restartOnEnd) {
                  // Rewinding makes the next start play from the beginning.
                  player.setMediaTime(0L);
               }
            } catch (MediaException e) {
               this.restartOnEnd = false;
            } catch (Exception e) {
            }

            this.currentIndex = -1;
            this.notifyAll();
         }
      } else if (event == "error") {
         synchronized(this) {
            int failed;
            // Finds the failing player's slot, checking the current slot first and then all slots.
            if ((failed = this.currentIndex) == -1 || player != this.players[failed]) {
               failed = -1;

               for(int index = 0; index < this.players.length; ++index) {
                  if (player == this.players[index]) {
                     failed = index;
                     break;
                  }
               }
            }

            this.currentIndex = -1;
            if (failed > -1) {
               // Replaces the broken player with a fresh one for the same track.
               player.close();
               this.players[failed] = this.createPlayer(failed);
            }

            this.notifyAll();
         }
      }

   }

   public final void stopCurrent() {
      synchronized(this) {
         if (this.currentIndex > -1) {
            try {
               this.players[this.currentIndex].stop();
            } catch (Exception e) {
            }
            this.currentIndex = -1;
         }
      }
   }
}
