import java.awt.Color;
import java.io.File;

public final class Config
{
	public static String baseDir = System.getProperty("user.home") + File.separator + "example" + File.separator;
	public static final Color primaryColor = Color.BLACK;
	public static final Color secondaryColor = Color.LIGHT_GRAY;
}
