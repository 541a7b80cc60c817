// Stand-in for the audioplayers Flutter plugin, whose code is not part of this project. Here it
// hosts the app's own player: channel "xyz.luan/audioplayers", one WrappedEvermixPlayer per
// "playerId" argument, each call mapped onto WrappedPlayer. It calls back, always on the main
// thread and with {playerId, value}: audio.onDuration, audio.onCurrentPosition (every 200 ms while
// a player plays), and audio.onSeekComplete and audio.onComplete (no value). Other arguments: url,
// position (ms), releaseMode (RELEASE, LOOP or STOP), playbackRate, mix (an AudioMix map).
// As the plugin does, a call that throws (say, on a player released at its end) is answered with
// the error "Unexpected error!" and the exception's message, and the app goes on.
package xyz.luan.audioplayers;

import android.os.Handler;
import android.os.Looper;

import app.player.PlayerHost;
import app.player.ReleaseMode;
import app.player.WrappedEvermixPlayer;
import app.player.WrappedPlayer;

import fm.evermix.audioutils.AudioMix;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry.Registrar;

import java.util.HashMap;
import java.util.Map;

public class AudioplayersPlugin implements MethodChannel.MethodCallHandler, PlayerHost {
  private final MethodChannel channel;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Map<String, WrappedPlayer> players = new HashMap<>();
  private final Runnable positionUpdates = this::updatePositions;

  public static void registerWith(Registrar registrar) {
    MethodChannel channel = new MethodChannel(registrar.messenger(), "xyz.luan/audioplayers");
    channel.setMethodCallHandler(new AudioplayersPlugin(channel));
  }

  AudioplayersPlugin(MethodChannel channel) {
    this.channel = channel;
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    try {
      handleMethodCall(call, result);
    } catch (Exception e) {
      result.error("Unexpected error!", e.getMessage(), e);
    }
  }

  private void handleMethodCall(MethodCall call, MethodChannel.Result result) {
    String playerId = call.argument("playerId");
    WrappedPlayer player = players.get(playerId);
    if (player == null) {
      player = new WrappedEvermixPlayer(this, playerId);
      players.put(playerId, player);
    }
    switch (call.method) {
      case "setUrl": player.setSource(call.argument("url"), true); break;
      case "play": player.play(); break;
      case "pause": player.pause(); break;
      case "stop": player.stop(); break;
      case "release": player.release(); break;
      case "seek": player.seekTo(call.<Integer>argument("position")); break;
      case "setReleaseMode": player.setReleaseMode(ReleaseMode.valueOf(call.argument("releaseMode"))); break;
      case "setPlaybackRate": player.setRate(call.<Double>argument("playbackRate")); break;
      case "setMix": player.setMix(new AudioMix(call.<Map>argument("mix"))); break;
      case "getDuration": result.success(player.getDuration()); return;
      case "getCurrentPosition": result.success(player.getCurrentPosition()); return;
      default: result.notImplemented(); return;
    }
    result.success(null);
  }

  @Override
  public void handleSeekComplete(WrappedPlayer player) {
    invoke("audio.onSeekComplete", player.getPlayerId(), null);
  }

  @Override
  public void handleCompletion(WrappedPlayer player) {
    invoke("audio.onComplete", player.getPlayerId(), null);
  }

  @Override
  public void handleDuration(String playerId, int duration) {
    invoke("audio.onDuration", playerId, duration);
  }

  @Override
  public void handleIsPlaying(WrappedPlayer player) {
    handler.removeCallbacks(positionUpdates);
    handler.post(positionUpdates);
  }

  private void updatePositions() {
    boolean playing = false;
    for (WrappedPlayer player : players.values()) {
      // a completion on the player's own thread holds the player until it has stopped
      synchronized (player) {
        if (player.isPlaying()) {
          playing = true;
          // on the main thread already: sent before any completion that getPosition finds
          channel.invokeMethod("audio.onCurrentPosition", arguments(player.getPlayerId(), player.getPosition()));
        }
      }
    }
    if (playing) {
      handler.postDelayed(positionUpdates, 200);
    }
  }

  private void invoke(String method, String playerId, Object value) {
    handler.post(() -> channel.invokeMethod(method, arguments(playerId, value)));
  }

  private static Map<String, Object> arguments(String playerId, Object value) {
    Map<String, Object> arguments = new HashMap<>();
    arguments.put("playerId", playerId);
    if (value != null) {
      arguments.put("value", value);
    }
    return arguments;
  }
}
