/**
 * Stand-in for the Base64 class that XMLParser calls without a package: only the member it uses,
 * handing on to the JDK's MIME decoder so that line breaks inside the text are accepted.
 */
public class Base64 {

	public static byte[] decode(String text) {
		return java.util.Base64.getMimeDecoder().decode(text);
	}
}
