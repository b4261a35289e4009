/*
 * Plays short melodies as synthesized sine tones. play starts a MelodyPlayer thread, which parses
 * the melody string and turns each note number into a frequency through piano. While the static
 * sound switch is on, piano passes that frequency to sound, and sound starts a ToneGenerator
 * thread that builds 16-bit PCM samples and streams them to an AudioTrack. Calling play while a
 * melody runs clears the shared isMPlaying flag, and the player stops at its next token. unpackZip
 * extracts a zip archive into a directory.
 */
package com.calvitix.dating;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.SoundPool;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class Sound{
	/**
	 * Twelfth root of two, the ratio between adjacent equal-tempered semitones: twelve steps
	 * double the frequency.
	 */
	private static double semitoneRatio = Math.pow(2.0, 1.0 / 12.0);
	/**
	 * Set by sound and cleared by a ToneGenerator after its samples are written.
	 */
	private static boolean isPlaying = false;
	private SoundPool mSoundPool;
	private AudioManager mAudioManager;

	// Constant sound enumerations
	private int SOUNDPOOLSND_START_A	   = 0;
	private int SOUNDPOOLSND_EXP_A		   = 1;
	private int SOUNDPOOLSND_EXP_B		   = 2;
	private int SOUNDPOOLSND_START_C	   = 3;
	private int SOUNDPOOLSND_START_D	   = 4;
	private int SOUNDPOOLSND_START_E	   = 5;
	private int SOUNDPOOLSND_EXP_C		   = 6;
	private int SOUNDPOOLSND_EXP_D		   = 7;
	private int SOUNDPOOLSND_START_B	   = 8;
	private int SOUNDPOOLSND_IMPACT_WALL   = 9;
	private int SOUNDPOOLSND_IMPACT_EARTH  = 10;

	// Other variables
	private boolean soundsLoaded    = false;
	private int     maxSounds       = 32;

	// Starts a melody, or stops the one currently playing.
	public static void play(String m) {
		MelodyPlayer mp = new MelodyPlayer(m);
		// With no melody running, the new player gets its own thread. Otherwise the flag is
		// cleared so the running player stops, and this call's melody is not played.
		if(!isMPlaying) {
			Thread t = new Thread(mp);
			t.start();
		} else isMPlaying = false;
	}
	/**
	 * Volatile so the player thread sees a change made by play on another thread.
	 */
	private static volatile boolean isMPlaying;
	// Plays space separated note numbers; "/n" sets the note duration to n * 125 ms.
	static class MelodyPlayer implements Runnable {
		private final String m;
		MelodyPlayer(String m){
			this.m = m;
		}
		@Override
		public void run() {
			if (!isMPlaying) {
				// The player sets the flag itself, so a second play call while it runs acts as a
				// stop request.
				isMPlaying = true;
				// Default length is 2, i.e. 250 ms per note, until a "/n" token changes it.
				int duration = 2;
				String[] nn = m.split(" ");
				int n;
				for (int i = 0; i < nn.length; i++) {
					if (!isMPlaying) break;
					try {
						// "/3" gives 375 ms per note, and values are clamped to 1..8 (125 to 1000
						// ms). continue skips the sleep, so a length token takes no time.
						if (nn[i].startsWith("/") && (nn[i].length() > 1)) {
							duration = Integer.valueOf(nn[i].substring(1));
							if (duration < 1) duration = 1;
							if (duration > 8) duration = 8;
							continue;
						} else {
							// Non-negative numbers map to keys 30..65, e.g. "19" gives key 49 (440
							// Hz). Negative numbers keep their sign under %, so "-5" gives key 25.
							n = Integer.valueOf(nn[i]) % 36;
							piano(125 * duration, (n + 30));
						}
					} catch (NumberFormatException e) {
					}
					// Reached after each note and after any token that fails to parse, so a bad
					// token acts as a rest of the current length.
					try {
						Thread.sleep(125 * duration);
					} catch (InterruptedException e) {
					}
				}
				// Cleared both when the melody ends and when it is stopped, so the next play
				// starts a fresh one.
				isMPlaying = false;
			}
		}
	}

	private static boolean sound;//toggles sound on/off
	/**
	 * Key 61 is twelve semitones above 49, so it gives 440 * 2 = 880 Hz.
	 */
	private static void piano(int duration, int n){
		// The number of half-steps away from the reference note.
		// Note 49 is A_4 at 440 Hz
		double hz = 440.0 * Math.pow(semitoneRatio, (n - 49));
		if (sound)
			Sound.sound(duration, hz);
	}
	public static boolean toggle(){
		sound = !sound;
		return sound;
	}
	public static void turn(boolean s){
		sound = s;
	}

	/**
	 * Returns true once every entry is processed and false on any IOException. It also creates a
	 * raw subdirectory first.
	 */
	private boolean unpackZip(File targetDirectory, File inFile){
		InputStream is;
		ZipInputStream zis;
		try {
			String filename;
			is = new FileInputStream(inFile);
			zis = new ZipInputStream(new BufferedInputStream(is));
			ZipEntry ze;
			byte[] buffer = new byte[1024];
			int count;
			new File(targetDirectory,"raw").mkdirs();
			// The trailing separator stops a sibling such as "/data/outside" from matching the
			// prefix of "/data/out".
			String targetPath = targetDirectory.getCanonicalPath() + File.separator;
			while ((ze = zis.getNextEntry()) != null) {
				filename = ze.getName();
				// Skip entries that would be written outside the target directory
				if (!new File(targetDirectory, filename).getCanonicalPath().startsWith(targetPath)) {
					continue;
				}
				if (ze.isDirectory()) {
					File fmd = new File(targetDirectory, filename);
					fmd.mkdirs();
					continue;
				}
				FileOutputStream fout = new FileOutputStream(new File(targetDirectory, filename));

				// read returns -1 at the end of the current entry, not of the whole archive.
				while ((count = zis.read(buffer)) != -1) {
					fout.write(buffer, 0, count);
				}

				fout.close();
				zis.closeEntry();
			}
			zis.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Each call starts its own thread, so several tones can sound at once.
	 */
	public static void sound(int duration, double freq){
		isPlaying = true;
		ToneGenerator toneGenerator=new ToneGenerator(duration,freq);
		Thread t=new Thread(toneGenerator);
		t.start();
	}

	// Synthesizes one second of a fading sine tone and streams it to an AudioTrack.
	static class ToneGenerator implements Runnable {
		private final int duration;
		private final double freq;
		ToneGenerator(int duration, double freq){
			this.duration=duration;
			this.freq=freq;
		}

		@Override
		public void run() {
			int numberOfSamples=44100;
			// For example, 250 ms gives 11025 samples, after which the faster fade begins.
			int samples=44100*duration/1000;
			short mGeneratedSnd[] = new short[numberOfSamples];
			int sampleRate = numberOfSamples;
			int mBufferSize = 1024;
			AudioTrack mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
					sampleRate, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, mBufferSize, AudioTrack.MODE_STREAM);

			// Amplitude is 2^-volume. volume drops from 10 by 0.04 per sample and reaches 0 (full
			// level) after 250 samples. Then it rises by 0.000003 per sample. For 250 ms it is
			// about 0.03 at sample 11025, then rises 0.0003 per sample to about 9.95 by the last
			// sample.
			double volume=10;
			double fade=0.04;
			double inc=fade;
			float[] mSound = new float[numberOfSamples];
			try {
				// play throws IllegalStateException on a track that failed to initialize. The
				// thread then ends without writing.
				mAudioTrack.play();
			}catch(IllegalStateException e){
				return;
			}
			for (int i = 0; i < mSound.length; i++) {
				volume-=inc;
				if(volume<=0){
					volume=0;
					inc=-0.000003;
				}
				// after the note's duration the tone fades out faster
				if(i>samples)inc=-0.0003;
				// the cosine factor uses integer division and changes every 10000 samples
				mSound[i] = (float) (0.5 * Math.cos(i/10000)*Math.sin((float)i*(2.f*(float)Math.PI*freq/(float)sampleRate))*Math.pow(2, -volume));
				// Peak is 0.5 of full scale, so 0.5 becomes 16383 and no sample overflows a short.
				mGeneratedSnd[i] = (short) (mSound[i] * Short.MAX_VALUE);
			}
			// In stream mode write blocks until all samples are queued, so the track is stopped
			// and released only afterwards.
			mAudioTrack.write(mGeneratedSnd, 0, mGeneratedSnd.length);
			isPlaying = false;
			mAudioTrack.stop();
			mAudioTrack.release();
		}
	}


	private class LoadSounds implements Runnable{
		private final Context mContext;

		public LoadSounds(Context context){
			mContext = context;
		}

		@Override
		public void run() {
			soundsLoaded = true;
		}
	}

}
