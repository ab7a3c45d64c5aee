package se.dradedex.component;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * A progress wheel spinner component
 */
public class JProgressSpinner extends JComponent {

	/**
	 * The number of source images (phases) used to create the animation.
	 * If changing this also remember to modify the computations
	 * in <code>renderPhases()</code>.
	 */
	static public final int nticks = 12;

	/**
	 * Used as both preferred width and preferred height.
	 */
	public int prefSize = 20;

	/**
	 * Maintains the current rendition/painting phase. It represents
	 * how many phases <code>advancePhase()</code> has advanced, always
	 * an integer between 0 and <code>nticks-1</code>
	 */
	private int phase = 0;

	/**
	 * The delay time in ms between advancing phases
	 */
	private int delay = 50;
	private boolean hidden = false;
	private Thread animator;
	private int nWorkers = 0;

	private BufferedImage[] phases = new BufferedImage[nticks];

	public JProgressSpinner() {

	}

	/**
	 * Create a new progress spinner component with size equaling the preferred size
	 *
	 * @param preferredSize
	 * @param spinning
	 */
	public JProgressSpinner(int preferredSize, boolean spinning) {
		prefSize = preferredSize;
		setSpinning(spinning);
	}

	public JProgressSpinner(int preferredSize) {
		prefSize = preferredSize;
	}

	/**
	 * Create a new progress spinner component, spinning if asked to, whose
	 * standard size equals its preferred size
	 *
	 * @param spinning
	 */
	public JProgressSpinner(boolean spinning) {
		setSpinning(spinning);
	}

	/**
	 * (Re)render the animation phases depending on the current size of the component
	 * (which need not fill the whole size of the component itself).
	 *
	 * @param size Size in pixels
	 */
	private void renderPhases(int size) {
		GraphicsConfiguration gc = getGraphicsConfiguration();

		Color c = getForeground();
		int red = c.getRed();
		int green = c.getGreen();
		int blue = c.getBlue();

		int[] alphas = new int[nticks];
		// Alpha values run 30, 45, ..., 195 for ticks 0 to 11.
		for (int i = 0; i < alphas.length; i++) alphas[i] = 30 + i * 15;

		// Tick geometry scales with size. At size 20, unit is 2, so each tick spans radius 4 to 10
		// and is 2 px thick.
		float unit = size / 10.0f;

		for (int p = 0; p < nticks; p++) {
			phases[p] = gc.createCompatibleImage(size, size, Transparency.TRANSLUCENT);

			Graphics2D g2d = phases[p].createGraphics();
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.translate(size / 2, size / 2);
			for (int i = 0; i < nticks; i++) {
				// Adding nticks * 2 keeps the index non-negative. Each phase moves the brightest
				// tick one position further round the wheel.
				g2d.setColor(new Color(red, green, blue, alphas[(nticks * 2 + i - p) % nticks]));

				// Rotations add up, 30 degrees per tick, and the first tick is already rotated
				// once.
				g2d.rotate(2 * Math.PI / nticks);
				g2d.fillRoundRect((int) (2 * unit), (int) -unit / 2, (int) (3 * unit), (int) unit, (int) unit, (int) unit);
			}
			g2d.dispose();
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (hidden || !isVisible()) return;

		int w = getWidth();
		int h = getHeight();
		Insets in = getInsets();
		w -= in.left + in.right;
		h -= in.top + in.bottom;

		int size = Math.min(w, h);

		// The images are square, so comparing widths detects a size change. A change of foreground
		// colour alone does not re-render them.
		if (phases[0] == null || phases[0].getWidth() != size) {
			renderPhases(size);
		}

		// Centres the square image in the area inside the insets.
		g.drawImage(phases[phase], in.left + (w - size) / 2, in.top + (h - size) / 2, null);
	}

	public int getPhase() {
		return phase;
	}

	/**
	 * Advance current phase and repaint
	 *
	 * @param phase
	 */
	public void setPhase(int phase) {
		this.phase = phase % nticks;
		repaint();
	}

	public void advancePhase() {
		setPhase(getPhase() + 1);
	}

	public int getDelay() {
		return delay;
	}

	/**
	 * Set the delay in ms between advancing phases. To change this after
	 * the animation has been started, you need to stop and start the animation
	 * again: <code>setSpinning(false)</code> followed by
	 * <code>setSpinning(true)</code>
	 *
	 * @param delay
	 */
	public void setDelay(int delay) {
		this.delay = delay;
	}

	public boolean isHidden() {
		return hidden;
	}

	/**
	 * When hidden, the animation is paused (and the display cleared)
	 *
	 * @param hidden
	 */
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
		setSpinning(!hidden);
		repaint();
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		setSpinning(visible);
	}

	/**
	 * Reference count of workers. The spinner shows on the first start and hides when the count
	 * returns to 0. Extra workDone() calls stay at 0.
	 */
	public void workStarted() {
		if (nWorkers == 0) {
			setHidden(false);
		}
		nWorkers++;
	}

	public void workDone() {
		if (nWorkers > 0) {
			nWorkers--;
		}
		if (nWorkers == 0) {
			setHidden(true);
		}
	}

	public boolean isSpinning() {
		return animator != null;
	}

	public void setSpinning(boolean spinning) {
		// Only one animator runs at a time. A stop clears the field at once, so a start right after
		// it begins a new animator while the stopped one exits.
		if (spinning && animator != null) return;
		if (spinning) {
			animator = new Thread("JProgressSpinner animator") {
				@Override
				public void run() {
					try {
						while (!isInterrupted()) {
							sleep(delay);
							advancePhase();
						}
					} catch (InterruptedException ex) {
						// This is ok
					}
					if (animator == this) animator = null;
				}
			};
			// A daemon thread does not keep the JVM alive.
			animator.setDaemon(true);
			animator.start();
		} else {
			Thread t = animator;
			if (t != null) {
				animator = null;
				t.interrupt();
			}
		}
	}

	@Override
	public Dimension getPreferredSize() {
		return new Dimension(prefSize, prefSize);
	}

	public static void main(String[] args) {
		JFrame f = new JFrame("Progress spinner test");
		f.setLayout(new BorderLayout());
		JProgressSpinner spinner = new JProgressSpinner(true);
		f.add(spinner, BorderLayout.NORTH);
		JProgressSpinner spinner2 = new JProgressSpinner(true);
		f.add(spinner2, BorderLayout.CENTER);
		JPanel bottomPanel = new JPanel();
		bottomPanel.setBackground(new Color(100, 100, 200));
		for (int i = 0; i < 10; i++) {
			bottomPanel.add(new JProgressSpinner(true));
		}
		f.add(bottomPanel, BorderLayout.SOUTH);
		f.setSize(200, 200);
		f.validate();
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.setLocationRelativeTo(null);
		f.setVisible(true);
	}

	@Override
	protected void finalize() throws Throwable {
		if (animator != null) animator.interrupt();
		super.finalize();
	}

}
