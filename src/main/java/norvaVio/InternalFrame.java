/*
 * Base internal window that sets its title, size and position and disposes itself when closed;
 * subclasses add their content through frameContentPane.
 */
package norvaVio;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;

import javax.swing.JInternalFrame;

public class InternalFrame extends JInternalFrame
{
	private static final long serialVersionUID = 2488652320502266644L;
	
	public Container frameContentPane = getContentPane();

	public InternalFrame(String frameName, Dimension size, Point location)
	{
		// Resizable, closable and iconifiable, but not maximizable.
		super(frameName, true, true, false, true);
		setSize(size);
		setLocation(location.x, location.y);
		setLayout(new BorderLayout(0,0));
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	@Override
	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);
	}
}
