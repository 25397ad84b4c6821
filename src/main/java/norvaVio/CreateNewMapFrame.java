/*
 * Collects a tilemap image path, a tile size in pixels and a map size in tiles in a small internal
 * window, then builds a Map2D from them and opens it in a MapEditorFrame on the desktop it was
 * given. All three buttons go to the one actionPerformed, which picks a branch by the button's
 * action command. Choosing an image fills the path field. Ok parses the fields, builds the editor,
 * closes editors already on the desktop, adds the new one and closes this window. Cancel only
 * closes this window.
 */
package norvaVio;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import mapObjects.Map2D;

public class CreateNewMapFrame extends InternalFrame implements ActionListener
{
	private static final long serialVersionUID = -2160393215382195242L;

	/**
	 * Desktop that receives the new editor and is searched for editors to close; its size also
	 * sets the editor's size.
	 */
	private Container mainFrameDesktop; 
	
	private JLabel lblImagePath;
	private JLabel lblTileWidth;
	private JLabel lblTileHeight;
	private JLabel lblMapWidth;
	private JLabel lblMapHeight;
	
	private JTextField txtImagePath;
	private JTextField txtTileWidth;
	private JTextField txtTileHeight;
	private JTextField txtMapWidth;
	private JTextField txtMapHeight;
	
	public CreateNewMapFrame(Container mainFrameDesktop)
	{
		super("Create a new map", new Dimension(400, 300), new Point(100, 100));
		this.mainFrameDesktop = mainFrameDesktop;
		fillInternalFrame();
	}
	
	private void fillInternalFrame()
	{
		// Six rows of two cells: the blank label fills the cell beside the first label, so the
		// path field and its button share the second row.
		JPanel topPanel = new JPanel(new GridLayout(6, 2, 0, 5)); 
		JPanel buttonPanel = new JPanel(new FlowLayout(50, 10, 5)); 

		topPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		lblImagePath = new JLabel("Path to tilemap image: ");
		lblTileWidth = new JLabel("Tile width in pixels: ");
		lblTileHeight = new JLabel("Tile height in pixels: ");
		lblMapWidth = new JLabel("Mapwidth in number of tiles: ");
		lblMapHeight = new JLabel("Mapheight in number of tiles: ");
		
		txtImagePath = new JTextField();
		txtTileWidth = new JTextField();
		txtTileHeight = new JTextField();
		txtMapWidth = new JTextField();
		txtMapHeight = new JTextField();
		
		JButton btnSelectImage = new JButton("Select a image");
		JButton btnOk = new JButton("Ok");
		JButton btnCancel = new JButton("Cancel");
		
		topPanel.add(lblImagePath);
		topPanel.add(new JLabel(""));
		topPanel.add(txtImagePath);
		topPanel.add(btnSelectImage);
		topPanel.add(lblTileWidth);
		topPanel.add(txtTileWidth);
		topPanel.add(lblTileHeight);
		topPanel.add(txtTileHeight);
		topPanel.add(lblMapWidth);
		topPanel.add(txtMapWidth);
		topPanel.add(lblMapHeight);
		topPanel.add(txtMapHeight);
		
		buttonPanel.add(btnOk);
		buttonPanel.add(btnCancel);
		
		// One listener serves all three buttons; a JButton's action command defaults to its text,
		// so the branches below depend on these exact labels.
		btnSelectImage.addActionListener(this);
		btnOk.addActionListener(this);
		btnCancel.addActionListener(this);
		
		frameContentPane.add(topPanel, BorderLayout.NORTH);
		frameContentPane.add(buttonPanel, BorderLayout.SOUTH);
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		String actionCommand = e.getActionCommand();
		
		if(actionCommand.equalsIgnoreCase("Select a image"))
		{
			// Starts in the images folder relative to the working directory; cancelling the dialog
			// leaves the path field unchanged.
			JFileChooser chooseImage = new JFileChooser("./images");
			int choice = chooseImage.showOpenDialog(this);

			if (choice == JFileChooser.APPROVE_OPTION)
			{
				txtImagePath.setText(chooseImage.getSelectedFile().toString());
			}
		}
		else if(actionCommand.equalsIgnoreCase("Ok"))
		{
			// Each size field is parsed as a short, so it must hold a whole number from -32768 to
			// 32767.
			Map2D newMap = new Map2D(txtImagePath.getText(),
									 Short.parseShort(txtTileWidth.getText()),
									 Short.parseShort(txtTileHeight.getText()),
									 Short.parseShort(txtMapWidth.getText()),
									 Short.parseShort(txtMapHeight.getText()));
	
			
			// The editor is given the desktop's current size, so it fills the desktop. An unreadable
			// image leaves the dialog and the open map as they are.
			MapEditorFrame internalFrame;
			try
			{
				internalFrame = new MapEditorFrame(newMap, mainFrameDesktop.getSize());
			}
			catch (IOException exception)
			{
				JOptionPane.showMessageDialog(this, "The tilemap image could not be read", "Create a new map", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			// Closing every existing editor keeps one map open at a time; this runs only after the
			// new editor was built successfully.
			for(Component comp: mainFrameDesktop.getComponents()) {
			    if (comp instanceof MapEditorFrame) { ((MapEditorFrame)comp).dispose();}
			}
			
			mainFrameDesktop.add(internalFrame);
			internalFrame.setVisible(true);
			
			this.dispose();
		}
		else if(actionCommand.equalsIgnoreCase("Cancel"))
		{
			this.dispose();
		}
	}
}
