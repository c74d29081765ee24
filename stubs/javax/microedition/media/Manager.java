/*
 * Stand-in for the host's media manager (a device's part): MicroEmulator 2.0.4's own Manager lists no
 * content types, so the games never offer sound. This one lists MIDI, the one type the emulator's own
 * player (MidiAudioPlayer, in this package) plays, and hands a MIDI stream to that player.
 * It comes before the emulator's JARs on the class path, which MicroEmulator asks for every javax.* class.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

public final class Manager {
	public static String[] getSupportedContentTypes(String protocol) {
		return new String[] { "audio/midi" };
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		if (!"audio/midi".equals(type)) {
			throw new MediaException(type);
		}
		MidiAudioPlayer player = new MidiAudioPlayer();
		player.open(stream, type);
		MIDletBridge.addMediaPlayer(player);
		return player;
	}
}
