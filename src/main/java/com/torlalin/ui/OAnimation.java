// OAnimation: a component cycling through images in its own thread.
package com.torlalin.ui;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class OAnimation extends OComponent {

	private final Image[] images;

	private final long delay;

	private int frame;

	// the running animation thread; null when stopped
	private volatile Thread thread;

	/**
	 * Loads every frame up front; width and height end as the largest width and the largest height
	 * over all frames, so the laid-out area fits the biggest one.
	 */
	public OAnimation(String[] imagePaths, long delay) throws IOException {
		this.delay = delay;
		images = new Image[imagePaths.length];
		for (int i = 0; i < images.length; i++) {
			images[i] = Image.createImage(imagePaths[i]);
			width = Math.max(width, images[i].getWidth());
			height = Math.max(height, images[i].getHeight());
		}
	}

	/**
	 * Synchronized with stop, so two callers cannot both see null and start two threads.
	 */
	public synchronized void start() {
		if (thread == null) {
			thread = new Thread() {
				public void run() {
					animate();
				}
			};
			thread.start();
		}
	}

	/**
	 * The thread is not interrupted; it ends after its current sleep, when it finds the field no
	 * longer holds it.
	 */
	public synchronized void stop() {
		thread = null;
	}

	private void animate() {
		// Kept so that after a stop and a quick start, the old loop sees another thread in the
		// field and quits.
		Thread me = Thread.currentThread();
		while (true) {
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				return;
			}
			// Checked after the sleep, so a stopped animation does not advance one more frame.
			if (thread != me)
				return;
			// Wraps around: with three images the frames go 0, 1, 2, 0.
			frame = (frame + 1) % images.length;
			OHandset.repaint(screen);
		}
	}

	void paint(Graphics g, boolean focused) {
		g.drawImage(images[frame], x, y, Graphics.LEFT | Graphics.TOP);
	}

}
