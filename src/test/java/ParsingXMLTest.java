/*
 * Builds Jar<id>File.jar archives in the working folder, opens the dialog through ParsingXML.main,
 * then types an id, ticks boxes and clicks View on the Swing thread. Each test then inspects what
 * was printed, the files written under xmlfeedback and the frames that opened. The helpers find
 * components by type recursively, buttons by their bundle text and frames by title. Extracted
 * files stay in the working folder between tests, so each test uses its own id. The Close test
 * runs in a child JVM whose exit status and leftover files are checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Test;

/**
 * Runs the program as its main starts it, in the working folder that holds Jar<id>File.jar
 * (target/run, set in pom.xml), and works its dialog as a user would.
 */
public class ParsingXMLTest {

	/**
	 * Shared with MovieTest; expected titles and labels are read from this bundle so the
	 * assertions follow its text.
	 */
	static ResourceBundle messages = ResourceBundle.getBundle("MessagesBundle");

	/**
	 * Writes Jar<id>File.jar: the four XML files, a text file, and an entry that would land outside
	 * xmlfeedback. The feedback file holds an 80x60 red picture for each name.
	 */
	static void makeJar(String id, String... pictures) throws Exception {
		String feedback = "<HISTORY>\n";
		for (String name : pictures) {
			// The picture is drawn at 40x30 while its XML declares 80x60, so the JPEG and icon
			// checks can tell that the declared size was applied.
			BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics graphics = image.getGraphics();
			graphics.setColor(Color.RED);
			graphics.fillRect(0, 0, 40, 30);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			// The MIME encoder breaks long output into lines, so the View text holds line breaks
			// that decoding has to accept.
			feedback += "<Image>" + name + "</Image><Width>80</Width><Height>60</Height>\n<View>\n"
					+ java.util.Base64.getMimeEncoder().encodeToString(png.toByteArray())
					+ "\n</View>\n";
		}
		// Besides the four XML files, a text file checks that non-XML entries are skipped, and the
		// ../ entry checks that nothing is written outside xmlfeedback.
		String[][] entries = { { "feedback" + id + ".xml", feedback + "</HISTORY>" },
				{ "command" + id + ".xml", "<COMMANDS><Width>1</Width></COMMANDS>" },
				{ "feedbackcommand" + id + ".xml", "<BUGS><Height>2</Height></BUGS>" },
				{ "feedbackcontent" + id + ".xml", "<COMMENTS><Width>3</Width></COMMENTS>" },
				{ "notes" + id + ".txt", "not XML" }, { "../outside" + id + ".xml", "<BUGS/>" } };
		try (ZipOutputStream jar = new ZipOutputStream(new FileOutputStream("Jar" + id + "File.jar"))) {
			for (String[] entry : entries) {
				jar.putNextEntry(new ZipEntry(entry[0]));
				jar.write(entry[1].getBytes("UTF-8"));
			}
		}
	}

	/**
	 * Works only if main has made the dialog visible by the time it returns; the first showing
	 * ParsingXML window is taken.
	 */
	static ParsingXML start() {
		ParsingXML.main(new String[0]);
		for (Window window : Window.getWindows())
			if (window instanceof ParsingXML && window.isShowing())
				return (ParsingXML) window;
		throw new AssertionError("the dialog did not open");
	}

	/**
	 * Depth-first: a component is listed before its own children, and siblings in container order,
	 * which the label-order assertion relies on.
	 */
	static <T> List<T> all(Container container, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : container.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(all((Container) child, type));
		}
		return found;
	}

	/**
	 * Buttons are matched by their displayed bundle text, and the first match wins; invokeAndWait
	 * returns only after the click's listeners have run.
	 */
	static void click(Container container, String key) throws Exception {
		for (AbstractButton button : all(container, AbstractButton.class))
			if (button.getText().equals(messages.getString(key))) {
				SwingUtilities.invokeAndWait(button::doClick);
				return;
			}
		throw new AssertionError("no button " + key);
	}

	/** Types the id, checks the boxes, presses View and returns what the program printed. */
	static String view(ParsingXML dialog, String id, JCheckBox... boxes) throws Exception {
		// Output is captured only while the click runs, and the original stream is restored even
		// if the click throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// Text and box states are changed on the Swing thread, before View is pressed.
			SwingUtilities.invokeAndWait(() -> {
				dialog.txt_id.setText(id);
				for (JCheckBox box : boxes)
					box.setSelected(true);
			});
			click(dialog, "View");
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	/**
	 * Only showing frames count, so disposed windows from earlier tests are not included.
	 */
	static Set<String> openFrames() {
		Set<String> titles = new HashSet<String>();
		for (Frame frame : Frame.getFrames())
			if (frame.isShowing())
				titles.add(frame.getTitle());
		return titles;
	}

	static Frame frame(String title) {
		for (Frame frame : Frame.getFrames())
			if (frame.isShowing() && frame.getTitle().equals(title))
				return frame;
		throw new AssertionError("no window " + title);
	}

	/**
	 * Disposes every window after each test so that frames from one test are not counted as open
	 * by the next.
	 */
	@After
	public void closeWindows() {
		for (Window window : Window.getWindows())
			window.dispose();
	}

	@Test
	public void dialogOpensWithIdFieldTextBoxesAndButtons() {
		ParsingXML dialog = start();
		assertEquals(messages.getString("ViewFileTitle"), dialog.getTitle());
		assertTrue(dialog.txt_id.isShowing());
		assertEquals(messages.getString("ParsingXMLText"), all(dialog, JTextArea.class).get(0).getText());
		List<String> labels = new ArrayList<String>();
		for (AbstractButton button : all(dialog, AbstractButton.class))
			labels.add(button.getText());
		// JCheckBox is an AbstractButton, so the five boxes come first, then View and Close, in
		// layout order.
		assertEquals(Arrays.asList(messages.getString("ViewFeedbackFile"),
				messages.getString("ViewFeedbackCommandFile"), messages.getString("ViewFeedbackContentFile"),
				messages.getString("ViewCommandFile"), messages.getString("ViewMovie"), messages.getString("View"),
				messages.getString("Close")),
				labels);
	}

	@Test
	public void shortIdReadsNoJar() throws Exception {
		// The jar exists, yet the four-digit id is rejected before anything is extracted or
		// opened.
		makeJar("1234");
		ParsingXML dialog = start();
		assertEquals("must enter the id code", view(dialog, "1234", dialog.chk_feedback).trim());
		assertFalse(new File("xmlfeedback/feedback1234.xml").exists());
		assertEquals(0, openFrames().size());
	}

	@Test
	public void missingJarPrintsNoFileAndOpensNoWindow() throws Exception {
		ParsingXML dialog = start();
		// No Jar99999File.jar is ever made, so the program reports that no file was found.
		assertEquals("No File", view(dialog, "99999", dialog.chk_feedback).trim());
		assertEquals(0, openFrames().size());
	}

	@Test
	public void viewExtractsOnlyXmlAndOpensAWindowPerCheckedBox() throws Exception {
		makeJar("12345", "shot.jpg");
		ParsingXML dialog = start();
		view(dialog, "12345", dialog.chk_feedback, dialog.chk_command, dialog.chk_fdcommand, dialog.chk_fdcontent);
		for (String name : new String[] { "feedback", "command", "feedbackcommand", "feedbackcontent" })
			assertTrue(name, new File("xmlfeedback/" + name + "12345.xml").isFile());
		assertFalse(new File("xmlfeedback/notes12345.txt").exists());
		assertFalse(new File("outside12345.xml").exists());
		// Each ticked box opens one frame titled with its bundle prefix followed by the id and
		// .xml.
		assertEquals(new HashSet<String>(Arrays.asList(messages.getString("Viewfeedback") + "12345.xml",
				messages.getString("Viewcommand") + "12345.xml",
				messages.getString("ViewFeedbackCommandState") + "12345.xml",
				messages.getString("ViewFeedbackHistoryState") + "12345.xml")), openFrames());

		JTree tree = all(frame(messages.getString("Viewfeedback") + "12345.xml"), JTree.class).get(0);
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
		assertEquals(messages.getString("HISTORY"), root.getUserObject());
		// Image, Width and Height each become a "label : value" child; the View element adds no
		// node, so there are three.
		assertEquals(3, root.getChildCount());
		assertEquals(messages.getString("Image") + " : shot.jpg", root.getChildAt(0).toString());
		assertEquals(messages.getString("Width") + " : 80", root.getChildAt(1).toString());
		assertEquals(messages.getString("Height") + " : 60", root.getChildAt(2).toString());

		// A parser may hand over element names as new strings; they still name the sections.
		javax.swing.JFrame frame = new javax.swing.JFrame();
		XMLParser parser = new XMLParser(frame, messages);
		parser.startElement("", "", new String("BUGS"), null);
		parser.endElement("", "", new String("BUGS"));
		assertTrue(frame.isShowing());
	}

	@Test
	public void viewElementBecomesAJpegOfTheGivenSizeInsideXmlfeedback() throws Exception {
		makeJar("23456", "red.jpg", "../escape.jpg");
		ParsingXML dialog = start();
		view(dialog, "23456", dialog.chk_feedback);
		try (ImageInputStream in = ImageIO.createImageInputStream(new File("xmlfeedback/red.jpg"))) {
			// The format is read from the file's content, not from its .jpg name.
			ImageReader reader = ImageIO.getImageReaders(in).next();
			assertEquals("jpeg", reader.getFormatName().toLowerCase());
			reader.setInput(in);
			BufferedImage jpeg = reader.read(0);
			assertEquals(80, jpeg.getWidth());
			assertEquals(60, jpeg.getHeight());
			Color pixel = new Color(jpeg.getRGB(40, 30));
			// JPEG is lossy, so the centre pixel is checked for red within a tolerance rather than
			// for an exact match.
			assertTrue(pixel.toString(), pixel.getRed() > 240 && pixel.getGreen() < 15 && pixel.getBlue() < 15);
		}
		// The picture named ../escape.jpg must not land in the working folder.
		assertFalse(new File("escape.jpg").exists());
		// On Linux, /proc/self/fd lists this JVM's open descriptors; one resolving to red.jpg
		// means the output stream was never closed.
		for (File fd : new File("/proc/self/fd").listFiles())
			assertFalse("the JPEG file is left open", fd.getCanonicalPath().endsWith("xmlfeedback/red.jpg"));
	}

	@Test
	public void selectingAPictureLeafShowsIt() throws Exception {
		makeJar("34567", "leaf.jpg");
		ParsingXML dialog = start();
		view(dialog, "34567", dialog.chk_feedback);
		Frame frame = frame(messages.getString("Viewfeedback") + "34567.xml");
		JTree tree = all(frame, JTree.class).get(0);
		JSplitPane split = all(frame, JSplitPane.class).get(0);
		// The right side of the split pane is a scroll pane whose view is the picture label.
		JLabel picture = (JLabel) ((JScrollPane) split.getRightComponent()).getViewport().getView();
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
		// Selecting the Width node, which is not a picture, leaves the label without an icon.
		SwingUtilities.invokeAndWait(() -> tree.setSelectionPath(
				new TreePath(((DefaultMutableTreeNode) root.getChildAt(1)).getPath())));
		assertEquals(null, picture.getIcon());
		SwingUtilities.invokeAndWait(() -> tree.setSelectionPath(
				new TreePath(((DefaultMutableTreeNode) root.getFirstChild()).getPath())));
		assertNotNull(picture.getIcon());
		// The icon has the declared width of 80, not the 40 it was encoded at.
		assertEquals(80, ((ImageIcon) picture.getIcon()).getIconWidth());
	}

	static Object field(Object owner, String name) throws Exception {
		// getDeclaredField searches only the object's exact class, not its superclasses.
		java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	@Test
	public void movieBoxPlaysTheFeedbackPictures() throws Exception {
		makeJar("56789", "one.jpg", "two.jpg");
		ParsingXML dialog = start();
		view(dialog, "56789", dialog.chk_movie);
		// The movie frame's content pane is the Movie itself, so its private fields can be read
		// directly.
		Movie movie = (Movie) ((javax.swing.JFrame) frame(messages.getString("Viewmovie") + "56789.xml"))
				.getContentPane();
		assertEquals(2, ((List<?>) field(movie, "images")).size());
		assertTrue(((javax.swing.Timer) field(movie, "timer")).isRunning());

		// A jar whose feedback holds no pictures must not open a movie frame.
		makeJar("67890");
		view(dialog, "67890", dialog.chk_movie);
		assertFalse(openFrames().contains(messages.getString("Viewmovie") + "67890.xml"));
	}

	/** Run in a child JVM by the Close test: View with the given id, list xmlfeedback, then Close. */
	public static void main(String[] args) throws Exception {
		ParsingXML dialog = start();
		// No boxes are ticked, so View only extracts the files; the listing shows what Close has
		// to remove.
		view(dialog, args[0]);
		System.out.println(Arrays.toString(new File("xmlfeedback").list()));
		click(dialog, "Close");
	}

	@Test
	public void closeAfterViewDeletesTheFilesAndExits() throws Exception {
		File folder = new File("close").getAbsoluteFile();
		folder.mkdirs();
		// The child runs this class's main with the same class path, using the close folder as its
		// working folder.
		ProcessBuilder child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "ParsingXMLTest", "45678");
		child.directory(folder).redirectErrorStream(true);
		makeJar("45678");
		// makeJar writes to the current folder, so the jar is moved to where the child will look
		// for it.
		new File("Jar45678File.jar").renameTo(new File(folder, "Jar45678File.jar"));
		Process process = child.start();
		// All output is read before waitFor, so the child cannot block on a full pipe.
		String printed = new String(process.getInputStream().readAllBytes());
		assertEquals(printed, 0, process.waitFor());
		// This proves that extraction happened before Close ran; the next check proves that Close
		// emptied xmlfeedback.
		assertTrue(printed, printed.contains("feedback45678.xml"));
		assertEquals(0, new File(folder, "xmlfeedback").list().length);
	}
}
