/*
 * Drives a Movie's frames-per-second field the way a user would, by setting its text and running
 * its Enter-key action, and checks that the slider and the Swing timer follow. The test builds a
 * Movie from two blank 4x3 pictures and reads its private timer by reflection through
 * ParsingXMLTest.field. It starts the animation before typing, so the timer's running state can be
 * checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JSlider;
import javax.swing.KeyStroke;
import javax.swing.Timer;

import org.junit.Test;

public class MovieTest {

	/** Types the text into the frames per second field and presses Enter. */
	static void type(Movie movie, String text) {
		movie.textField.setText(text);
		// Runs the action bound to a bare Enter key directly, so no key event, focus or visible
		// window is needed.
		Object action = movie.textField.getInputMap().get(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
		movie.textField.getActionMap().get(action).actionPerformed(new ActionEvent(movie.textField, 0, null));
	}

	@Test
	public void typedFramesPerSecondSetTheSliderAndTheTimer() throws Exception {
		ArrayList<ImageIcon> images = new ArrayList<ImageIcon>();
		images.add(new ImageIcon(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB)));
		images.add(new ImageIcon(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB)));
		Movie movie = new Movie(ParsingXMLTest.messages, images);
		JSlider slider = ParsingXMLTest.all(movie, JSlider.class).get(0);
		Timer timer = (Timer) ParsingXMLTest.field(movie, "timer");
		movie.startAnimation();

		type(movie, "4");
		assertEquals(4, slider.getValue());
		// A rate of 4 frames per second gives 1000 / 4 = 250 ms between frames.
		assertEquals(250, timer.getDelay());

		// Zero stops the timer, and the 2 typed next restarts it at 1000 / 2 = 500 ms.
		type(movie, "0");
		assertFalse(timer.isRunning());
		type(movie, "2");
		assertTrue(timer.isRunning());
		assertEquals(500, timer.getDelay());

		// two pictures allow 0 to 4 frames per second
		type(movie, "5");
		// The out-of-range 5 is ignored, so the slider keeps the 2 typed before it.
		assertEquals(2, slider.getValue());
		type(movie, "-1");
		assertEquals(2, slider.getValue());
		assertEquals(500, timer.getDelay());
		movie.stopAnimation();
	}
}
