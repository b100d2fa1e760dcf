/*
 * Shows a small undecorated window with a logo and a progress bar, then brings the client jar up
 * to date before launching it. It compares the server's Last-Modified time and length with the
 * local jar and downloads only when they differ. The download runs on a single-thread executor
 * while the constructor blocks on its result. If the bundled runtime's java.exe is missing, it
 * downloads and unpacks a runtime zip under Documents. Finally it starts the jar with that runtime
 * and exits. Every progress update from a worker loop reaches Swing through invokeLater.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class Main
{
	private JFrame frame;
	private JProgressBar progressBar;
	/**
	 * Running byte count for the client download, reset on every attempt. It is copied into a
	 * final local before each Swing update.
	 */
	private long downloadedBytes;
	
	private final File xalorDir = new File(System.getProperty("user.home") + File.separator + "Documents" + File.separator + "Xalor");
	/**
	 * Only the existence of this path decides whether downloadRuntime runs, so the archive must
	 * unpack a top-level jdk-17.0.12 folder.
	 */
	private final File javaExe = new File(xalorDir, "jdk-17.0.12" + File.separator + "bin" + File.separator + "java.exe");
	
	private void downloadRuntime() throws IOException
	{
		progressBar.setString("Connecting to Java Runtime server...");
		
		URLConnection connection = new URL(Config.runtimeURL).openConnection();
		connection.setUseCaches(false);

		long fileSize = connection.getContentLengthLong();
		xalorDir.mkdirs();
		File tempFile = new File(xalorDir, "runtime.zip");

		progressBar.setMaximum((int) fileSize);

		// Counts runtime bytes only, separately from the client download counter.
		long downloadedBytes = 0;
		long startTime = System.currentTimeMillis();

		try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(tempFile))
		{

			byte[] buffer = new byte[1024 * 64];
			int bytesRead;

			while ((bytesRead = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, bytesRead);
				downloadedBytes += bytesRead;

				long currentTimeMillis = System.currentTimeMillis();
				// Clamping to 1 ms keeps the speed division finite on a fast first chunk. For
				// example, 2 MB read after 500 ms gives 2 / 0.5 = 4.00 MB/s.
				long elapsedTime = Math.max(currentTimeMillis - startTime, 1);

				// An unknown length arrives as -1, and in that case the percentage stays 0.
				double progressPercentage = fileSize > 0 ? (downloadedBytes * 100.0) / fileSize : 0;
				double downloadSpeed = (downloadedBytes / 1024.0 / 1024.0) / (elapsedTime / 1000.0);

				double downloadedMB = downloadedBytes / 1024.0 / 1024.0;
				double totalMB = fileSize / 1024.0 / 1024.0;
				
				// The lambda needs an effectively final snapshot of the counter.
				int downloadedBytesFinal = (int) downloadedBytes;
				String progressText = String.format("Downloading Java Runtime: %.1f%%/100%% (%.1f/%.1f MB) @ %.2f MB/s", progressPercentage, downloadedMB, totalMB, downloadSpeed);
				
				SwingUtilities.invokeLater(() -> {
					progressBar.setValue(downloadedBytesFinal);
					progressBar.setString(progressText);
				});
			}
		}

		SwingUtilities.invokeLater(() -> progressBar.setString("Installing Java Runtime..."));
	
        byte[] buf = new byte[8192];
        // The trailing separator stops the prefix check from accepting a sibling folder whose name
        // merely begins with the same text.
        String destPath = xalorDir.getCanonicalPath() + File.separator;
        var zipFile = new ZipInputStream(new FileInputStream(tempFile));
        // The update clause closes each entry before the loop asks for the next one.
        for (ZipEntry entry; (entry = zipFile.getNextEntry()) != null; zipFile.closeEntry()) {
            File out = new File(xalorDir, entry.getName());
            // Canonical paths resolve "..", so an entry such as "../x" fails here. The stream is
            // closed before the throw.
            if (!out.getCanonicalPath().startsWith(destPath)) {
                zipFile.close();
                throw new IOException("Zip entry outside target directory: " + entry.getName());
            }
            if (entry.isDirectory()) {
                out.mkdirs();
            } else {
                // Creates parent folders, because a zip can list a file without listing its
                // directory entry.
                out.getParentFile().mkdirs();
                try (var fos = new FileOutputStream(out)) {
                    for (int n; (n = zipFile.read(buf)) > 0;)
                        fos.write(buf, 0, n);
                }
            }
        }
        zipFile.close();
		
        // Runs only after a complete extraction, because an exception above skips it.
        tempFile.delete();
	}

	public Main() throws InterruptedException, ExecutionException
	{
		try
		{
			// Setting up the window
			UIManager.put("ProgressBar.selectionBackground", Config.primaryColor);
			UIManager.put("ProgressBar.selectionForeground", Config.secondaryColor);
			
			frame = new JFrame("Xalor - Launcher V2");
			ImageIcon icon = new ImageIcon(Main.class.getResource("logo.png"));
			progressBar = new JProgressBar();

			progressBar.setForeground(Config.primaryColor);
			progressBar.setBackground(Config.secondaryColor);

			JLabel label = new JLabel(icon);
			label.setBackground(new Color(0, 0, 0, 0));

			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.setSize(150, 150);
			frame.setUndecorated(true);
			frame.setBackground(new Color(0, 0, 0, 0));
			frame.add(label, BorderLayout.NORTH);
			frame.add(progressBar, BorderLayout.CENTER);
			frame.pack();
			frame.setLocationRelativeTo(null);
			frame.setVisible(true);

			progressBar.setStringPainted(true);
			progressBar.setString("Connecting to update server...");

			URL url = new URL(Config.updateURL);
			URLConnection connection = url.openConnection();
			connection.setUseCaches(false);
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);

			File f = new File(Config.baseDir + "Xalor.jar");
			// A value of 0 means the server sent no Last-Modified header. That leaves file null,
			// which leads to the error dialog and exit code 1.
			long lastModified = connection.getLastModified();
			long fileSize = connection.getContentLength();

			File file;
			if (lastModified == 0)
			{
				System.out.println("Can't validate modified date.");
				file = null;
			} else if (f.exists() && f.lastModified() == lastModified && f.length() == fileSize)
			{
				// The download is skipped only when both the timestamp and the length match.
				// downloadClient stamps each saved jar with the server time so that later runs can
				// match.
				progressBar.setString("Client is up to date!");
				file = f;
			} else
			{
				progressBar.setMaximum((int) fileSize);
				ExecutorService executor = Executors.newSingleThreadExecutor();
				Future<File> future = executor.submit(() -> downloadClient(f, connection, fileSize, lastModified));
				// Blocks until all attempts finish. A null result means every one of the ten
				// attempts failed.
				file = future.get();
			}

			if (file == null)
			{
				JOptionPane.showMessageDialog(frame, "An error has occurred while downloading Xalor - Launcher V2", "Error", JOptionPane.ERROR_MESSAGE);
				System.exit(1);
				return;
			}
			
			// Check runtime
			if (!javaExe.exists())
			{
				downloadRuntime();
			}
			
			// Launching client
	        ProcessBuilder pb = new ProcessBuilder(
            		javaExe.getAbsolutePath(),
	                "-Xms1024M",
	                "-Xmx4048M",
	                "-XX:+UseG1GC",
	                "-XX:MaxGCPauseMillis=100",
	                "-XX:G1HeapRegionSize=16m",
	                "-XX:+UseStringDeduplication",
	                "-jar",
	                file.getName()
	        );
	        // The working directory is the jar's folder, so the bare file name passed to -jar
	        // resolves.
	        pb.directory(file.getParentFile());
	        pb.inheritIO();
	        
			pb.start();
			// Exits right after starting the child process, which keeps running on its own.
			System.exit(0);
		} catch (IOException e)
		{
			e.printStackTrace();
			// Any IOException, including a zip entry that escapes the folder, ends here with exit
			// code 1.
			JOptionPane.showMessageDialog(frame, "An error has occurred: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}
	}

	public static void main(String[] args) throws InterruptedException, ExecutionException
	{
		new Main();
	}

	private File downloadClient(File f, URLConnection connection, long fileSize, long lastModified)
	{
		// Makes up to ten attempts and returns on the first one that completes.
		for (int i = 0; i < 10; i++)
		{
			try
			{
				File file = f;
				if (i != 0)
				{
					// Later attempts write to a numbered name: with i = 1, "a.jar" becomes
					// "a1.jar". Each later attempt also opens a new connection from the same URL
					// instead of reusing the first one.
					file = new File(f.getParentFile(), f.getName().replace(".jar", String.valueOf(i)) + ".jar");
					connection = connection.getURL().openConnection();
					connection.setConnectTimeout(30000);
					connection.setReadTimeout(30000);
				}
				downloadedBytes = 0;
				if (!file.exists())
					file.getParentFile().mkdirs();
				try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream()); FileOutputStream fos = new FileOutputStream(file); BufferedOutputStream bout = new BufferedOutputStream(fos, 1024))
				{
					byte[] data = new byte[1024];
					int x;
					// read returns -1 only at the end of the stream, so a zero-length read simply
					// loops again.
					while ((x = in.read(data, 0, 1024)) >= 0)
					{
						downloadedBytes += x;
						long downloadedBytesFinal = downloadedBytes;
						SwingUtilities.invokeLater(() -> {
							// For example, 524288 of 1048576 bytes shows "50.00%".
							progressBar.setString("Downloading client - " + String.format("%.2f", (double)downloadedBytesFinal / fileSize * 100.0) + "%");
							progressBar.setValue((int) downloadedBytesFinal);
						});
						bout.write(data, 0, x);
					}
				}
				// Stamps the file with the server time, so the constructor's next comparison sees
				// a matching timestamp.
				file.setLastModified(lastModified);
				return file;
			} catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
		return null;
	}
}
