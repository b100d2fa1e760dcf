/*
 * Holds launcher settings: the install folder, the client and runtime download addresses
 * (overridable through the updateURL and runtimeURL system properties), and the progress bar
 * colors.
 */
import java.awt.Color;
import java.io.File;

public final class Config
{
	public static String baseDir = System.getProperty("user.home") + File.separator + "example" + File.separator;
	public static String updateURL = System.getProperty("updateURL", "https://updates.example/client.jar");
	public static String runtimeURL = System.getProperty("runtimeURL", "https://download.oracle.com/java/17/archive/jdk-17.0.12_windows-x64_bin.zip");
	public static final Color primaryColor = Color.BLACK;
	public static final Color secondaryColor = Color.LIGHT_GRAY;
}
