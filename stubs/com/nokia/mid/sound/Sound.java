// Stand-in for the Nokia UI API's Sound, the phone's tone player, which no registry serves. The
// device is not rebuilt: it keeps its tone data, gain and whether it is playing, and makes no audio.
package com.nokia.mid.sound;

public class Sound {

	private final byte[] data;
	private int gain;
	private boolean playing;

	public Sound(byte[] data, int type) {
		this.data = data;
	}

	public void setGain(int gain) {
		this.gain = gain;
	}

	public void play(int loop) {
		// The loop argument is ignored and playback never ends by itself, unlike Nokia's, which
		// plays loop times.
		playing = true;
	}

	public void stop() {
		playing = false;
	}

	public boolean isPlaying() {
		return playing;
	}
}
