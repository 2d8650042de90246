/*
 * Checks three behaviours of the AppMediaDownloader singleton under Robolectric. A blocking
 * download from a local HTTP server must copy every byte and let go of the file. A background
 * download to an address where nothing listens must report null and leave its folder empty. Image
 * decoding must scale a picture down. Open descriptors are found through Linux's /proc/self/fd, so
 * the checks that a file was closed need a Linux host.
 */
package com.alrano.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import stub.AdServer;
import stub.AppHost;

@RunWith(RobolectricTestRunner.class)
public class AppMediaDownloaderTest {

	// whether this process still holds a descriptor open on the file
	private static boolean isOpen(File file) throws Exception {
		// Each entry of /proc/self/fd is a link to a file this process has open. getCanonicalPath
		// follows the link, and the file's own path is made canonical too, so a temp folder
		// reached through a symlink still matches.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			if (fd.getCanonicalPath().equals(file.getCanonicalPath())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void downloadedFileIsWholeAndClosed() throws Exception {
		File folder = Files.createTempDirectory("inventory").toFile();
		byte[] clip = new byte[5000];
		// A non-zero last byte makes the comparison fail for a file of the right length whose tail
		// was never written.
		clip[4999] = 7;
		Files.write(new File(folder, "clip.mp4").toPath(), clip);
		String url = AppHost.serverUrl(RuntimeEnvironment.getApplication());
		AdServer server = new AdServer(folder, url);
		File file = AppMediaDownloader.getInstance().downloadFile(url + "clip.mp4", Files.createTempDirectory("media").toString(), "clip.mp4");
		// The server is stopped before the checks, so downloadFile must have finished the whole
		// transfer before it returned.
		server.stop();
		assertArrayEquals(clip, Files.readAllBytes(file.toPath()));
		assertFalse(isOpen(file));
	}

	@Test
	public void failedDownloadGivesNull() throws Exception {
		CompletableFuture<String> path = new CompletableFuture<String>();
		String directory = Files.createTempDirectory("media").toString();
		// the ad server's address, with no server running there
		String url = AppHost.serverUrl(RuntimeEnvironment.getApplication()) + "clip.mp4";
		// The callback completes the future, which lets the test thread wait on it. get throws
		// after ten seconds if the callback never runs.
		AppMediaDownloader.getInstance().downloadFileInBackground(url, directory, "clip.mp4", path::complete);
		assertNull(path.get(10, TimeUnit.SECONDS));
		// Zero entries means a failed download leaves no partial file behind.
		assertEquals(0, new File(directory).list().length);
	}

	@Test
	public void decodeImageFileHalvesWhileBothSidesStayAtLeast70() throws Exception {
		File file = File.createTempFile("image", ".png");
		ImageIO.write(new BufferedImage(600, 290, BufferedImage.TYPE_INT_RGB), "png", file);
		Bitmap bitmap = AppMediaDownloader.getInstance().decodeImageFile(file);
		// The expected size follows the rule in the test's name: 600 × 290 halves to 300 × 145,
		// then to 150 × 72 (145 / 2 rounds down). One more halving would make the height 36, which
		// is below 70.
		assertEquals(150, bitmap.getWidth());
		assertEquals(72, bitmap.getHeight());
		assertFalse(isOpen(file));
	}
}
