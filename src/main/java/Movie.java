import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.NumberFormatter;

/**
 * Panel that cycles through the given images on a Swing timer. A slider and a text field are kept
 * in step to choose the frames per second.
 */
public class Movie extends JPanel implements ActionListener,
		ChangeListener, PropertyChangeListener {

	/**
	 * This field is static, so every Movie shares the bundle passed to the most recently
	 * constructed one.
	 */
	private static ResourceBundle messages;
	
	private JLabel picture;
	JFormattedTextField textField;
	private JSlider framesPerSecond;
	private int FPS_MIN = 0;
	private int FPS_MAX;
	private int FPS_INIT = 1;
	private int frameNumber;
	private int NUM_FRAMES; // the number of element of the ArrayList
	private ArrayList images;
	private int delay;
	private Timer timer;
	/**
	 * Starts false although the timer is not running yet, so a nonzero slider value does not start
	 * playback until startAnimation is called.
	 */
	private boolean frozen = false;

	public Movie(ResourceBundle messages, ArrayList images) {
		
		Movie.messages = messages;
		this.images = images;
		NUM_FRAMES = images.size(); // Number of element of the ArrayList
		// The speed range allows two frames per second per image, e.g. 12 images give a maximum of
		// 24 FPS.
		FPS_MAX = images.size() * 2;

		setBackground(new Color(176, 208, 176));
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

		// Show the image at 1 FPS at startup -- 1000 ms per image
		delay = 1000 / FPS_INIT; // delay between two successive images

		JLabel textLabel = new JLabel(messages.getString("FramesPerSecond")
				+ ": ", JLabel.CENTER);
		textLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		textLabel.setBackground(new Color(176, 208, 176));
		NumberFormat numbers = NumberFormat.getIntegerInstance();
		NumberFormatter formatter = new NumberFormatter(numbers);

		// Keeps typed values within the slider's range, so a committed value can always be passed
		// on to the slider.
		formatter.setMinimum(FPS_MIN);
		formatter.setMaximum(FPS_MAX);
		textField = new JFormattedTextField(formatter);
		textField.setValue(FPS_INIT);
		textField.setBackground(new Color(224, 240, 224));
		textField.setColumns(5);
		textField.addPropertyChangeListener(this);
		textField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
				"check");
		// Enter commits only valid text, and the commit fires a "value" change that propertyChange
		// forwards to the slider. Invalid text beeps and is selected for retyping.
		textField.getActionMap().put("check", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (!textField.isEditValid()) { // The text is invalid.
					Toolkit.getDefaultToolkit().beep();
					textField.selectAll();
				} else
					try { // The text is valid,
						textField.commitEdit(); // so use it.
					} catch (ParseException exc) {
					} // can't happen
			}
		});

		framesPerSecond = new JSlider(JSlider.HORIZONTAL, FPS_MIN,
				FPS_MAX, FPS_INIT);
		framesPerSecond.addChangeListener(this);
		framesPerSecond.setBackground(new Color(176, 208, 176));
		// Turn on labels
		framesPerSecond.setMajorTickSpacing(10);
		framesPerSecond.setMinorTickSpacing(1);
		framesPerSecond.setPaintTicks(true);
		framesPerSecond.setPaintLabels(true);
		framesPerSecond.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));

		picture = new JLabel();

		// Size the picture label relative to the screen
		Toolkit toolKit = Toolkit.getDefaultToolkit();
		// e.g. a 1920 by 1080 screen gives a label of 1890 by 810.
		Dimension screenSize = toolKit.getScreenSize();
		int labelWidth = screenSize.width - 30;
		int labelHeight = (int) (screenSize.height * 0.75);
		picture.setPreferredSize(new Dimension(labelWidth, labelHeight));

		picture.setBackground(new Color(176, 208, 176));
		picture.setHorizontalAlignment(SwingConstants.CENTER);
		picture.setAlignmentX(Component.CENTER_ALIGNMENT);
		picture.setBorder(BorderFactory.createCompoundBorder(BorderFactory
				.createLoweredBevelBorder(), BorderFactory
				.createEmptyBorder(10, 10, 10, 10)));

		updatePicture(0); // Initialize the picture

		JPanel slidePane = new JPanel();
		slidePane.add(textLabel);
		slidePane.add(textField);
		slidePane.setBackground(new Color(176, 208, 176));

		add(picture);

		add(framesPerSecond);
		add(slidePane);
		// Add an empty border around the whole panel
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		// Now indicate how to animate the interface, i.e. how to change
		// from image to image
		timer = new Timer(delay, this);
		// At 1 FPS the delay is 1000 ms, so the first frame change comes after 7000 ms.
		timer.setInitialDelay(delay * 7); // initially wait 7 seconds
																			// to display the first image
		timer.setCoalesce(true);

	}

	/**
	 * Implementation of the ChangeListener listener for the slider.
	 * 
	 * If the slider is not in motion, the text field and the speed of
	 * the movie are updated. Otherwise only the text field is updated.
	 */
	public void stateChanged(ChangeEvent e) {
		JSlider source = (JSlider) e.getSource();
		// Read value from slider
		int value = source.getValue();

		// Only the released slider changes the timer; while it is dragged, only the text shows the
		// value.
		if (!source.getValueIsAdjusting()) {

			// Slider is not moving FPS has been chosen

			// Change the text field's value
			textField.setValue(value);

			// Zero means pause, since 1000 / 0 would throw.
			if (value == 0) {
				if (!frozen)
					stopAnimation();
			} else // Set the new value
			{
				delay = 1000 / value;
				timer.setDelay(delay);
				// e.g. 4 FPS gives 250 ms per frame and 2500 ms before the first frame after a
				// restart.
				timer.setInitialDelay(delay * 10);
				if (frozen)
					startAnimation();
			}
		} else {
			// The slider is moving. Update the text field but
			// don't change the speed of the movie.
			textField.setText(String.valueOf(value));
		}
	}

	public void propertyChange(PropertyChangeEvent e) {
		if ("value".equals(e.getPropertyName())) {
			Number value = (Number) e.getNewValue();

			// Null values are ignored. Setting the slider calls back into stateChanged, which sets
			// the same value on the text field; the loop ends there because an equal value fires
			// no further change.
			if (framesPerSecond != null && value != null) {
				framesPerSecond.setValue(value.intValue());
			}

		}
	}

	public void startAnimation() {
		timer.start();
		frozen = false;
	}

	public void stopAnimation() {
		timer.stop();
		frozen = true;
	}

	/**
	 * Method from the ActionListener interface. It is invoked by the
	 * timer.
	 */
	public void actionPerformed(ActionEvent e) {
		// Advance the animation frame.
		if (frameNumber == NUM_FRAMES - 1) // Go back to the beginning
			frameNumber = 0; // of the animation.
		else
			frameNumber++;

		// After the frame is shown, the timer is restarted at the middle and at the end of the
		// sequence, so the longer initial delay is waited again. With 10 frames this happens after
		// frames 4 and 9.
		updatePicture(frameNumber);

		// At the middle and at the end of the sequence, restart the
		// timer so that the initial delay is waited again.
		if (frameNumber == NUM_FRAMES - 1
				|| frameNumber == (NUM_FRAMES / 2) - 1)
			timer.restart();
	}

	/*
	 * Update the label which displays the movie by setting its icon
	 * to the image of the current frame.
	 */
	protected void updatePicture(int frame) {
		if (images.get(frame) != null) {
			picture.setIcon((ImageIcon) images.get(frame));
		} else { // an image failed to load
			picture.setText(messages.getString("image")
							+ " #" + frame + " "
							+ messages.getString("notfound"));
		}
	}

}
