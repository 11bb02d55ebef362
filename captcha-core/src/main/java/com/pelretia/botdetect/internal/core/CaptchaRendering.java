/*
 * Turns a code into bytes. drawImage renders the characters with Java2D and encodes the result
 * through ImageIO in the format's lowercase name. speak spells the code with one FreeTTS voice,
 * created lazily and kept for later calls, and captures the audio in a CollectingAudioPlayer
 * instead of playing it. The samples are then downsampled, noise is added for the NOISE style, and
 * the result is written as WAVE. speak is synchronized because the static voice and the player
 * attached to it are shared across calls. Randomness comes from AbstractCaptchaBase's
 * SecureRandom.
 */
package com.pelretia.botdetect.internal.core;

import com.pelretia.botdetect.ImageFormat;
import com.pelretia.botdetect.ImageSize;
import com.pelretia.botdetect.ImageStyle;
import com.pelretia.botdetect.SoundFormat;
import com.pelretia.botdetect.SoundStyle;
import com.sun.speech.freetts.Voice;
import com.sun.speech.freetts.VoiceManager;
import com.sun.speech.freetts.audio.AudioPlayer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Draws a code with Java2D and speaks it with the FreeTTS voice kevin16.
 */
final class CaptchaRendering {

	private static final Random RANDOM = AbstractCaptchaBase.RANDOM;
	/**
	 * Created on the first speak call and reused afterwards; only speak touches it, under its
	 * class lock.
	 */
	private static Voice voice;

	private CaptchaRendering() {
	}

	/**
	 * The characters in dark ink on the light colour, each turned a little, with the style's
	 * noise on top. The image is RGB without alpha, which every format can store.
	 */
	static ByteArrayOutputStream drawImage(String text, ImageSize size, ImageStyle style, ImageFormat format,
			Color dark, Color light) {
		int width = size.getWidth();
		int height = size.getHeight();
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(light);
		g.fillRect(0, 0, width, height);
		g.setColor(dark);
		// The width is split into length+1 cells, and character i is centred at cell*(i+1). A
		// width of 250 with 4 characters gives a cell of 50 and centres at 50, 100, 150 and 200.
		float cell = (float) width / (text.length() + 1);
		// The font size is the smaller of 70% of the height and 120% of a cell, and at least 8. A
		// height of 50 and a cell of 50 give min(35, 60) = 35.
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(8, (int) Math.min(height * 0.7, cell * 1.2))));
		for (int i = 0; i < text.length(); i++) {
			String character = text.substring(i, i + 1);
			// For WAVE each character is shifted by sin(1.5*i) times 12% of the height; at a
			// height of 50, i=1 moves it about 6 pixels.
			double wave = style == ImageStyle.WAVE ? Math.sin(i * 1.5) * height * 0.12 : 0;
			// The transform is saved and restored around each character, so one character's
			// translate and rotate do not add onto the next.
			AffineTransform saved = g.getTransform();
			g.translate(cell * (i + 1), height * 0.5 + wave);
			// Each character is turned by a random angle of up to 0.3 radians either way.
			g.rotate((RANDOM.nextDouble() - 0.5) * 0.6);
			// Shifting by half the string width centres the glyph on the cell, and 0.4 of the
			// ascent lowers it to about the middle of the image.
			g.drawString(character, -g.getFontMetrics().stringWidth(character) / 2,
					g.getFontMetrics().getAscent() * 0.4f);
			g.setTransform(saved);
		}
		// The stroke width is 1/30 of the height and never thinner than 1 pixel.
		g.setStroke(new BasicStroke(Math.max(1, height / 30f)));
		if (style == ImageStyle.LINES) {
			for (int i = 0; i < 5; i++) {
				g.drawLine(RANDOM.nextInt(width), RANDOM.nextInt(height), RANDOM.nextInt(width), RANDOM.nextInt(height));
			}
		} else if (style == ImageStyle.DOTS) {
			// The number of 2x2 dots is width*height/40; 250x50 gives 312 dots.
			for (int i = 0; i < width * height / 40; i++) {
				g.fillRect(RANDOM.nextInt(width), RANDOM.nextInt(height), 2, 2);
			}
		} else {
			double phase = RANDOM.nextDouble() * Math.PI;
			for (int x = 1; x < width; x++) {
				g.drawLine(x - 1, (int) (height / 2 + Math.sin(phase + (x - 1) / 12.0) * height / 4), x,
						(int) (height / 2 + Math.sin(phase + x / 12.0) * height / 4));
			}
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// The enum constant's name, lowercased, is used as the ImageIO format name.
			ImageIO.write(image, format.name().toLowerCase(), out);
		} catch (IOException e) {
			// IOException is rethrown unchecked, so callers of drawImage need not declare it.
			throw new UncheckedIOException(e);
		}
		return out;
	}

	/**
	 * Spells the code, adds the style's noise and writes a RIFF/WAVE stream in the sound format.
	 */
	static synchronized ByteArrayOutputStream speak(String text, SoundStyle style, SoundFormat format) {
		if (voice == null) {
			// The voices property has to be set before VoiceManager looks up kevin16; allocation
			// happens only once.
			System.setProperty("freetts.voices", "com.sun.speech.freetts.en.us.cmu_us_kal.KevinVoiceDirectory");
			voice = VoiceManager.getInstance().getVoice("kevin16");
			voice.allocate();
		}
		CollectingAudioPlayer player = new CollectingAudioPlayer();
		// A new player on each call keeps the audio of earlier codes out of this one.
		voice.setAudioPlayer(player);
		StringBuilder spelled = new StringBuilder();
		for (char c : text.toCharArray()) {
			// Each character is followed by ", " so the voice reads the characters one by one with
			// pauses; "A7" becomes "A, 7, ".
			spelled.append(c).append(", ");
		}
		voice.speak(spelled.toString());

		// The voice gives 16 bit signed samples; resample them to the target rate by averaging.
		AudioFormat voiceFormat = player.format;
		byte[] voiceBytes = player.bytes.toByteArray();
		// The rate is 16 kHz only for WAV_PCM_16BIT_16KHZ; every other format uses 8 kHz.
		float rate = format == SoundFormat.WAV_PCM_16BIT_16KHZ ? 16000f : 8000f;
		// A 16000 Hz voice gives a step of 2 for 8 kHz and 1 for 16 kHz; the step is never below
		// 1.
		int step = Math.max(1, Math.round(voiceFormat.getSampleRate() / rate));
		// Trailing samples that do not fill a whole step are dropped.
		int count = voiceBytes.length / 2 / step;
		byte[] samples = new byte[count * 2];
		for (int i = 0; i < count; i++) {
			int sum = 0;
			for (int j = 0; j < step; j++) {
				int k = (i * step + j) * 2;
				// The byte order follows the voice format. The high byte keeps its sign through
				// the shift, and the low byte is masked to unsigned.
				sum += voiceFormat.isBigEndian() ? (voiceBytes[k] << 8) | (voiceBytes[k + 1] & 0xFF)
						: (voiceBytes[k + 1] << 8) | (voiceBytes[k] & 0xFF);
			}
			int sample = sum / step;
			if (style == SoundStyle.NOISE) {
				// Adds noise between -600 and +600 and clamps the result to the 16-bit range.
				sample = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample + RANDOM.nextInt(1201) - 600));
			}
			// Written low byte first, to match the signed little-endian format declared below.
			samples[i * 2] = (byte) sample;
			samples[i * 2 + 1] = (byte) (sample >> 8);
		}
		AudioInputStream stream = new AudioInputStream(new ByteArrayInputStream(samples),
				new AudioFormat(rate, 16, 1, true, false), count);
		if (format == SoundFormat.WAV_PCM_8BIT_8KHZ) {
			// AudioSystem converts the 16-bit signed stream into unsigned 8-bit samples for the
			// 8-bit format.
			stream = AudioSystem.getAudioInputStream(new AudioFormat(rate, 8, 1, false, false), stream);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			AudioSystem.write(stream, AudioFileFormat.Type.WAVE, out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out;
	}

	/**
	 * Keeps what the voice writes instead of playing it.
	 */
	private static final class CollectingAudioPlayer implements AudioPlayer {

		/**
		 * Set by the voice before it writes, and read by speak after speaking to learn the rate
		 * and byte order.
		 */
		private AudioFormat format;
		private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		public void setAudioFormat(AudioFormat format) {
			this.format = format;
		}

		public AudioFormat getAudioFormat() {
			return this.format;
		}

		public boolean write(byte[] audioData) {
			return write(audioData, 0, audioData.length);
		}

		/**
		 * Every write is kept and reported as successful, so the voice never stops early.
		 */
		public boolean write(byte[] audioData, int offset, int size) {
			this.bytes.write(audioData, offset, size);
			return true;
		}

		public void pause() {
		}

		public void resume() {
		}

		public void reset() {
		}

		/**
		 * Reports success at once, since there is no playback to wait for.
		 */
		public boolean drain() {
			return true;
		}

		public void begin(int size) {
		}

		public boolean end() {
			return true;
		}

		public void cancel() {
		}

		public void close() {
		}

		public float getVolume() {
			return 1f;
		}

		public void setVolume(float volume) {
		}

		public long getTime() {
			return 0;
		}

		public void resetTime() {
		}

		public void startFirstSampleTimer() {
		}

		public void showMetrics() {
		}
	}
}
