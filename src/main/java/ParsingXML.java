/*
 * Lets a user type an id code, tick which views they want, and press View to open them. View
 * unpacks the archive for that code into an xmlfeedback folder. It then parses one XML file for
 * each ticked box with XMLParser and shows the result in its own window. The movie box instead
 * collects the parsed images into a list and plays them in a Movie panel. The field txt links the
 * two buttons: it is set by View, and while it is non-null, Close deletes the extracted files
 * before exiting the program.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * The dialog is also the listener for both buttons, which are told apart only by their localized
 * action command strings, so the View and Close bundle entries must differ or the Close branch
 * will handle every click.
 */
public class ParsingXML extends JDialog implements ActionListener {

	/**
	 * Each created box selects one file to open on View; the boxes are independent, so one click
	 * can open several windows.
	 */
	JCheckBox chk_feedback, chk_movie, chk_comment, chk_command,
			chk_fdcommand, chk_content, chk_fdcontent;

	JTextField txt_id;

	/**
	 * Code from the most recent View click; it stays null until then, and Close only deletes
	 * extracted files once it is set.
	 */
	String txt = null;

	/**
	 * Size in bytes of both the read chunk and the output stream buffer used while extracting.
	 */
	static final int BUFFER = 2048;

	/**
	 * Static, so a later construction replaces the bundle for every instance; actionPerformed
	 * reads this copy to match button commands.
	 */
	private static ResourceBundle messages;

	/**
	 * The constructor builds the whole dialog and ends by making it visible, so creating an
	 * instance is enough to show it.
	 */
	public ParsingXML(ResourceBundle messages) {

		
		// make the regions look like the background
		setup_UIManager();

		// The widgets below read the constructor parameter, which shadows this field; only the
		// event handler depends on the static copy.
		ParsingXML.messages = messages;

		// Define the title of the application
		setTitle(messages.getString("ViewFileTitle"));

		// This only affects JFrames created afterwards, such as the viewer windows, not this
		// dialog.
		JFrame.setDefaultLookAndFeelDecorated(true);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		JPanel pane = new JPanel();
		pane.setLayout(new BoxLayout(pane, BoxLayout.PAGE_AXIS));
		pane.setBackground(new Color(176, 208, 176));

		/*
		 * Regione id area
		 */

		JPanel idPane = new JPanel();
		idPane.setBackground(new Color(176, 208, 176));
		JLabel lbl_id = new JLabel(messages.getString("ViewCode"));
		lbl_id.setBackground(new Color(176, 208, 176));
		idPane.add(lbl_id);

		txt_id = new JTextField(18);
		txt_id.setBackground(new Color(224, 240, 224));
		idPane.add(txt_id);
		pane.add(idPane);

		JTextArea txtA = new JTextArea(messages.getString("ParsingXMLText"));

		txtA.setOpaque(false);
		txtA.setEditable(false);
		txtA.setLineWrap(true);
		txtA.setWrapStyleWord(true);
		txtA.setBorder(new EmptyBorder(new Insets(10, 10, 0, 10)));
		txtA.setBackground(new Color(176, 208, 176));
		pane.add(txtA);

		/*
		 * In questa area vanno i check delle possibilit di visione
		 */

		JPanel checkPane = new JPanel();
		checkPane.setLayout(new BoxLayout(checkPane, BoxLayout.PAGE_AXIS));
		checkPane.setBackground(new Color(176, 208, 176));

		chk_feedback = new JCheckBox(messages.getString("ViewFeedbackFile"));
		chk_feedback.setBackground(new Color(176, 208, 176));
		checkPane.add(chk_feedback);

		chk_fdcommand = new JCheckBox(messages.getString("ViewFeedbackCommandFile"));
		chk_fdcommand.setBackground(new Color(176, 208, 176));
		checkPane.add(chk_fdcommand);

		chk_fdcontent = new JCheckBox(messages.getString("ViewFeedbackContentFile"));
		chk_fdcontent.setBackground(new Color(176, 208, 176));
		checkPane.add(chk_fdcontent);

		chk_command = new JCheckBox(messages.getString("ViewCommandFile"));
		chk_command.setBackground(new Color(176, 208, 176));
		checkPane.add(chk_command);

		chk_movie = new JCheckBox(messages.getString("ViewMovie"));
		chk_movie.setBackground(new Color(176, 208, 176));
		checkPane.add(chk_movie);

		checkPane.setBorder(new EmptyBorder(new Insets(0, 10, 10, 10)));

		pane.add(checkPane);

		/*
		 * Regione buttonArea Viene definita l'area dei bottoni
		 */
		// viene creato il bottone View in basso ed impostato per i
		// click

		JPanel buttonArea = new JPanel();
		buttonArea.setBackground(new Color(176, 208, 176));

		JButton buttonView = new JButton(messages.getString("View"));
		// The command is the localized label itself, which is what actionPerformed compares
		// against.
		buttonView.setActionCommand(messages.getString("View"));
		buttonView.setToolTipText(messages
				.getString("ViewToolTip"));
		buttonView.setBackground(new Color(176, 208, 176));
		buttonView.setDefaultCapable(true);
		buttonView.addActionListener(this);
		buttonArea.add(buttonView);

		// viene creato il bottone Close in basso ed impostato per i
		// click

		JButton buttonClose = new JButton(messages.getString("Close"));
		buttonClose.setActionCommand(messages.getString("Close"));
		buttonClose.setToolTipText(messages.getString("CloseToolTip"));
		buttonClose.setBackground(new Color(176, 208, 176));
		buttonClose.setDefaultCapable(true);
		buttonClose.addActionListener(this);
		buttonArea.add(buttonClose);

		// aggiungo l'area dei bottoni
		buttonArea.setBorder(new EmptyBorder(new Insets(0, 10, 10, 10)));
		pane.add(buttonArea);

		// Tutti i componenti sono allineati sull'asse a sinistra
		txtA.setAlignmentX(Component.LEFT_ALIGNMENT);
		chk_feedback.setAlignmentX(Component.LEFT_ALIGNMENT);
		chk_command.setAlignmentX(Component.LEFT_ALIGNMENT);

		buttonArea.setAlignmentX(Component.LEFT_ALIGNMENT);
		idPane.setAlignmentX(Component.LEFT_ALIGNMENT);
		checkPane.setAlignmentX(Component.LEFT_ALIGNMENT);

		getContentPane().add(pane);
		pack();
		setBackground(new Color(176, 208, 176));

		setResizable(false);

		setVisible(true);

	}

	/**
	 * Sets the UIManager colors and fonts used by the components
	 */

	public void setup_UIManager() {
		// Called first in the constructor so that the components created afterwards pick up these
		// defaults.
		UIManager.put("Button.select", new Color(224, 240, 224));
		UIManager.put("ToolTip.backgroundInactive", new Color(224, 240, 224));
		UIManager.put("ToolTip.background", new Color(224, 240, 224));
		UIManager.put("TabbedPane.selected", new Color(224, 240, 224));
		UIManager.put("ScrollBar.background", new Color(176, 208, 176));
		UIManager.put("ScrollBar.highlight", new Color(224, 240, 224));
		UIManager.put("ScrollBar.thumb", new Color(224, 240, 224));
		UIManager.put("ScrollBar.track", new Color(224, 240, 224));
		UIManager.put("Tree.textBackground", new Color(224, 240, 224));

		UIManager.put("Menu.font", new Font("Dialog", Font.PLAIN, 12));
		UIManager.put("MenuItem.font", new Font("Dialog", Font.PLAIN, 12));
		UIManager.put("Label.font", new Font("Dialog", Font.PLAIN, 12));
		UIManager.put("ComboBox.font", new Font("Dialog", Font.PLAIN, 12));

	}

	/**
	 * Reads the archive named from the code in the working directory, e.g. code 12345 opens
	 * Jar12345File.jar, and writes each accepted entry to xmlfeedback/ under its entry name. A
	 * missing archive prints No File; other errors print a stack trace, so nothing propagates to
	 * the caller.
	 */
	public void unZipFile(String code) {
		try (FileInputStream fis = new FileInputStream("Jar" + code + "File" + ".jar");
				ZipInputStream zis = new ZipInputStream(
						new BufferedInputStream(fis))) {
			ZipEntry entry;
			// Each getNextEntry positions the stream at the start of the next entry, and read then
			// returns -1 at the end of that entry only.
			while ((entry = zis.getNextEntry()) != null) {
				int count;
				byte data[] = new byte[BUFFER];
				// write the files to the disk

				File f = new File("xmlfeedback");
				if (!f.isDirectory())
					f.mkdir();
				String s = "xmlfeedback/";
				// check if the file extension is .xml
				File f1 = new File(s + entry.getName());
				// Entries without a .xml extension are skipped, as are names whose canonical path
				// leaves the folder, e.g. ../a.xml.
				if (!isRightXMLExtension(f1) || !isInsideFolder(f, f1))
					continue;
				// Try-with-resources closes each output file before moving on to the next entry.
				try (BufferedOutputStream dest = new BufferedOutputStream(new FileOutputStream(
						s + entry.getName()), BUFFER)) {
					while ((count = zis.read(data, 0, BUFFER)) != -1) {
						dest.write(data, 0, count);
					}
					dest.flush();
				}
			}

		} catch (FileNotFoundException fnf) {
			System.out.println("No File");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The separator is appended so that a sibling such as xmlfeedbackX/a.xml does not pass the
	 * prefix test; canonical paths resolve any .. segments first.
	 */
	private boolean isInsideFolder(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Returns the lowercased text after the last dot, or null when there is no dot, the dot is
	 * first or the dot is last: A.XML gives xml, .xml gives null, a. gives null.
	 */
	public String getExtension(File f) {
		String ext = null;
		String s = f.getName();
		int i = s.lastIndexOf('.');

		if (i > 0 && i < s.length() - 1) {
			ext = s.substring(i + 1).toLowerCase();
		}
		return ext;
	}

	/**
	 * An existing directory is rejected even if its name ends in .xml; the comparison is against
	 * the lowercased extension, so .XML is also accepted.
	 */
	public boolean isRightXMLExtension(File f) {
		if (f.isDirectory()) {
			return false;
		}

		String extension = getExtension(f);

		if (extension != null && extension.compareTo("xml") == 0)
			return true;
		else
			return false;
	}

	public void actionPerformed(ActionEvent e) {

		// The same relative folder that unZipFile writes into.
		String path = "xmlfeedback/";

		if (messages.getString("Close")
				.equals(e.getActionCommand())) {
			if (txt != null) {
				// erase the files in xmlfeedback folder
				String s = path + ".";
				File f = new File(s);
				File[] allLeaves = f.listFiles();
				if (allLeaves != null) {
					for (int i = 0; i < allLeaves.length; i++) {
						allLeaves[i].delete();
					}
				}
			}

			// This ends the whole JVM, so any open viewer and movie windows close along with the
			// dialog.
			System.exit(0);
		} else if (messages.getString("View")
				.equals(e.getActionCommand())) {
			txt = txt_id.getText();

			// Codes shorter than five characters extract nothing and open no window.
			if (txt != null && txt.length() >= 5) {
				// Extraction runs before any view; if the archive is missing, each parse below
				// fails with an IOException that is printed.
				unZipFile(txt);

				if (chk_feedback.isSelected()) {
					try {

						JFrame frame = new JFrame(messages.getString("Viewfeedback") + txt + ".xml");
						frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

						JFrame.setDefaultLookAndFeelDecorated(true);
						frame.setBackground(new Color(176, 208, 176));

						// The parser acts as its own content handler, and after parsing getPane
						// supplies the component the frame shows.
						XMLParser pr = new XMLParser(frame, messages);
						XMLReader r = pr.makeXMLReader();
						r.setContentHandler(pr);
						r.parse(new InputSource(path + "feedback" + txt + ".xml"));

						frame.setContentPane(pr.getPane());
						frame.pack();
						frame.setVisible(true);

					} catch (IOException ioe) {
						ioe.printStackTrace();
					} catch (SAXException se) {
						se.printStackTrace();
					}
				}
				if (chk_command.isSelected()) {

					try {

						JFrame frame = new JFrame(messages.getString("Viewcommand") + txt + ".xml");
						frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

						JFrame.setDefaultLookAndFeelDecorated(true);
						frame.setBackground(new Color(176, 208, 176));

						XMLParser pr = new XMLParser(frame, messages);
						XMLReader r = pr.makeXMLReader();
						r.setContentHandler(pr);
						// Same steps as the feedback view, but reading command<code>.xml.
						r.parse(new InputSource(path + "command" + txt + ".xml"));
						frame.setContentPane(pr.getPane());

						frame.pack();
						frame.setVisible(true);
					} catch (IOException ioe) {
						ioe.printStackTrace();
					} catch (SAXException se) {
						se.printStackTrace();
					}
				}
				if (chk_fdcommand.isSelected()) {
					try {

						JFrame frame = new JFrame(messages
								.getString("ViewFeedbackCommandState")
								+ txt + ".xml");
						frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

						JFrame.setDefaultLookAndFeelDecorated(true);
						frame.setBackground(new Color(176, 208, 176));

						XMLParser pr = new XMLParser(frame, messages);
						XMLReader r = pr.makeXMLReader();
						r.setContentHandler(pr);
						// The feedback command box reads feedbackcommand<code>.xml.
						r.parse(new InputSource(path + "feedbackcommand"
								+ txt + ".xml"));
						frame.setContentPane(pr.getPane());

						frame.pack();
						frame.setVisible(true);
					} catch (IOException ioe) {
						ioe.printStackTrace();
					} catch (SAXException se) {
						se.printStackTrace();
					}
				}
				if (chk_fdcontent.isSelected()) {
					try {

						JFrame frame = new JFrame(messages
										.getString("ViewFeedbackHistoryState")
										+ txt
										+ ".xml");
						frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

						JFrame.setDefaultLookAndFeelDecorated(true);
						frame.setBackground(new Color(176, 208, 176));

						XMLParser pr = new XMLParser(frame, messages);
						XMLReader r = pr.makeXMLReader();
						r.setContentHandler(pr);
						// The feedback content box reads feedbackcontent<code>.xml.
						r.parse(new InputSource(path + "feedbackcontent"
								+ txt + ".xml"));
						frame.setContentPane(pr.getPane());

						frame.pack();
						frame.setVisible(true);
					} catch (IOException ioe) {
						ioe.printStackTrace();
					} catch (SAXException se) {
						se.printStackTrace();
					}
				}
				// The movie plays the pictures of the feedback file.
				if (chk_movie.isSelected()) {
					try {

						JFrame frame = new JFrame(messages.getString("Viewmovie") + txt + ".xml");
						frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

						JFrame.setDefaultLookAndFeelDecorated(true);
						frame.setBackground(new Color(176, 208, 176));

						// The parser fills this list during parse; Movie casts every non-null
						// element to ImageIcon and shows a not found text for null entries.
						ArrayList images = new ArrayList();
						XMLParser pr = new XMLParser(frame, messages);
						pr.setArray(images);
						XMLReader r = pr.makeXMLReader();
						r.setContentHandler(pr);
						r.parse(new InputSource(path + "feedback" + txt + ".xml"));
						// The parser has shown the frame with its tree; a Movie needs at least one
						// picture, so a file without any opens no movie.
						if (images.isEmpty()) {
							frame.dispose();
						} else {
							// Movie sets its speed range from the image count, e.g. 4 images give
							// a slider from 0 to 8 frames per second, starting at 1.
							Movie movie = new Movie(messages, images);
							frame.setContentPane(movie);
							frame.pack();
							frame.setVisible(true);
							// Started after the frame is shown; the first frame change waits for
							// the timer's longer initial delay.
							movie.startAnimation();
						}
					} catch (IOException ioe) {
						ioe.printStackTrace();
					} catch (SAXException se) {
						se.printStackTrace();
					}
				}
			} else
				System.out.println("must enter the id code");
		}

	}

	// Main
	public static void main(String[] args) {

		Locale currentLocale = Locale.getDefault();
		// The bundle is looked up for the default locale; getString throws if a key used by the
		// dialog is missing.
		ResourceBundle messages = ResourceBundle.getBundle("MessagesBundle", currentLocale);
		
		// main returns right away; the Swing event thread keeps the program running while the
		// dialog is displayable.
		new ParsingXML(messages);

	}

}
