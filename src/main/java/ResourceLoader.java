import java.io.InputStream;

/**
 * Opens the resources packed with the game.
 */
public class ResourceLoader {
	public static InputStream getResourceAsStream(Class owner, String path) {
		return owner.getResourceAsStream(path);
	}
}
