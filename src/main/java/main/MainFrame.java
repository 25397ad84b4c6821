/*
 * Runs the map editor's main window: a maximized desktop pane holds internal frames, and a single
 * File menu sends every item to actionPerformed, which picks the action by the item's label text.
 * Open and Import read a Map2D from a chosen file, as a Java object stream or as UTF-8 XML. They
 * build a MapEditorFrame for it, dispose any editor frames already on the desktop, then add the
 * new one. Save and Export pass the chosen path to the editor frame found on the desktop. Exit
 * ends the program.
 */
package main;

import norvaVio.CreateNewMapFrame;
import norvaVio.MapEditorFrame;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;

import javax.swing.JDesktopPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import mapObjects.Map2D;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;

public class MainFrame extends JFrame implements ActionListener 
{
	private static final long serialVersionUID = 3503909200415714774L;
	/**
	 * Content pane and parent of every internal frame; the menu handlers scan its components to
	 * find the current MapEditorFrame.
	 */
	private JDesktopPane desktopPane;
	
	public MainFrame()
	{
    	super("Game map editor 2D");
    	
    	desktopPane = new JDesktopPane();
    	setContentPane(desktopPane);
    	
    	// OR-ing keeps any state bits already set while adding maximized in both directions.
    	setExtendedState(getExtendedState() | JFrame.MAXIMIZED_BOTH); 
    	// While an internal frame is dragged, only its outline is drawn until the drag ends.
    	desktopPane.setDragMode(JDesktopPane.OUTLINE_DRAG_MODE);
    	setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    	
    	// Runs after the content pane is set, so the menu bar belongs to the fully built frame.
    	buildMenu();
	}
	
	public static void main(String[] args)
	{
		new MainFrame().setVisible(true);
	}
	
	private void buildMenu()
	{
		JMenuBar menuBar = new JMenuBar();
		
		JMenu file = new JMenu("File");
		JMenuItem menuItemNew = new JMenuItem("New map");
		JMenuItem menuItemOpen = new JMenuItem("Open map");
		JMenuItem menuItemSave = new JMenuItem("Save map");
		JMenuItem menuItemExport = new JMenuItem("Export map to xml");
		JMenuItem menuItemImport = new JMenuItem("Import map from xml");
		JMenuItem menuItemExit = new JMenuItem("Exit");
		
		// Every item shares this listener, and an item's action command defaults to its label, so
		// a label changed here must also change in the matching test in actionPerformed.
		menuItemNew.addActionListener(this);
		menuItemOpen.addActionListener(this);
		menuItemSave.addActionListener(this);
		menuItemExport.addActionListener(this);
		menuItemImport.addActionListener(this);
		menuItemExit.addActionListener(this);
		
		file.add(menuItemNew);
		file.add(menuItemOpen);
		file.add(menuItemSave);
		file.add(menuItemExport);
		file.add(menuItemImport);
		file.add(menuItemExit);
		
		menuBar.add(file);
		
		setJMenuBar(menuBar);
	}

	@Override
	public void actionPerformed(ActionEvent e) 
	{
		// Each branch below compares this command to one label, ignoring case.
		String actionCommand = e.getActionCommand();
		JFileChooser chooseFile;
		int choice;
		
		if(actionCommand.equalsIgnoreCase("New map"))
		{
			// The new-map frame receives the content pane, and index 0 puts it at the front of the
			// desktop's component order.
			CreateNewMapFrame internalFrame = new CreateNewMapFrame(this.getContentPane());
			internalFrame.setVisible(true);
			desktopPane.add(internalFrame, 0);
		}
		else if(actionCommand.equalsIgnoreCase("Open map"))
		{
			chooseFile = new JFileChooser(".");
	        choice = chooseFile.showOpenDialog(this);
	        
	        if(choice == JFileChooser.APPROVE_OPTION) 
	        {
	           FileInputStream fileStream = null;
	           ObjectInputStream inputStream = null;
	           try
	           {
	             // Expects a Map2D written by Java serialization; a file holding any other object
	             // fails the cast below and is reported as not opened.
	             fileStream = new FileInputStream(chooseFile.getSelectedFile().toString());
	             inputStream = new ObjectInputStream(fileStream);
	             Map2D currentMap = (Map2D)inputStream.readObject();
	             
	             // The editor frame also receives the desktop's current size.
	             MapEditorFrame internalFrame = new MapEditorFrame(currentMap, desktopPane.getSize()); 
	             // The open map is disposed only once the new one has loaded.
	             for (Component comp : desktopPane.getComponents())  
	               if (comp instanceof MapEditorFrame)
	               {
	            	   MapEditorFrame mapFrame = (MapEditorFrame)comp;
	                   mapFrame.dispose();
	               }
	             desktopPane.add(internalFrame); 
	             internalFrame.setVisible(true);
	           }
	           catch (Exception exception)
	           {
	             // Any exception from opening, reading, casting or building the frame ends up here
	             // with the same message.
	             JOptionPane.showMessageDialog(this, "The file could not be opened", "Open file", JOptionPane.ERROR_MESSAGE);
	           }
	           finally
	           {
	             if (inputStream != null)
	               try
	               {
	                 inputStream.close();
	               }
	               catch (Exception exception)  {  };
	             // The file stream is closed too when the object stream could not be made.
	             if (fileStream != null)
	               try
	               {
	                 fileStream.close();
	               }
	               catch (Exception exception)  {  };
	           }
	        }
		}
		else if(actionCommand.equalsIgnoreCase("Save map"))
		{	
			chooseFile = new JFileChooser(".");
			// Proposes MapProject.sav in the current directory as the default name.
			chooseFile.setSelectedFile(new File("MapProject.sav"));
			choice = chooseFile.showSaveDialog(this);
			
			MapEditorFrame mapFrame = null;
	        
			// If several editor frames are on the desktop, the last one in component order is the
			// one saved.
			for (Component comp : desktopPane.getComponents())  
	               if (comp instanceof MapEditorFrame)
	               {
	            	   mapFrame = (MapEditorFrame)comp;
	               }
			
			// Cancelling the dialog, or having no editor frame open, does nothing and shows no
			// message.
			if(choice == JFileChooser.APPROVE_OPTION && mapFrame != null)
			{
				mapFrame.saveToObjectFile(chooseFile.getSelectedFile().toString());
			}
		}
		else if(actionCommand.equalsIgnoreCase("Export map to xml"))
		{
			chooseFile = new JFileChooser(".");
			// Proposes Map.xml in the current directory as the default export name.
			chooseFile.setSelectedFile(new File("Map.xml"));
			choice = chooseFile.showSaveDialog(this);
			
			MapEditorFrame mapFrame = null;
	        
			for (Component comp : desktopPane.getComponents())  
	               if (comp instanceof MapEditorFrame)
	               {
	            	   mapFrame = (MapEditorFrame)comp;
	               }
			
			if(choice == JFileChooser.APPROVE_OPTION && mapFrame != null)
			{
				mapFrame.saveToXML(chooseFile.getSelectedFile().toString());
			}
		}
		else if(actionCommand.equalsIgnoreCase("Import map from xml"))
		{
			chooseFile = new JFileChooser(".");
	        choice = chooseFile.showOpenDialog(this);
	        
	        if(choice == JFileChooser.APPROVE_OPTION) 
	        {
	           BufferedReader inputStream = null;
	           try
	           {
	         	  // Decodes the file explicitly as UTF-8 rather than with the platform default
	         	  // charset.
	         	  inputStream = new BufferedReader(new InputStreamReader(new FileInputStream(chooseFile.getSelectedFile().toString()) , "UTF8"));
	         	  // The format uses indent 0 and an XML prolog that declares UTF-8.
	         	  Serializer serializer = new Persister(new Format(0, "<?xml version=\"1.0\" encoding=\"utf-8\"?>"));
	         	  // Simple XML builds the Map2D from its annotated fields; malformed XML or
	         	  // missing elements throw and reach the catch below.
	         	  Map2D currentMap = serializer.read(Map2D.class, inputStream);
	             
	             MapEditorFrame internalFrame = new MapEditorFrame(currentMap, desktopPane.getSize()); 
	             // The open map is disposed only once the new one has loaded.
	             for (Component comp : desktopPane.getComponents())  
	               if (comp instanceof MapEditorFrame)
	               {
	            	   MapEditorFrame mapFrame = (MapEditorFrame)comp;
	                   mapFrame.dispose();
	               }
	             desktopPane.add(internalFrame); 
	             internalFrame.setVisible(true);
	           }
	           catch (Exception exception)
	           {
	     	      JOptionPane.showMessageDialog(this, "The file could not be opened", "Open file", JOptionPane.ERROR_MESSAGE);
	           }
	           finally
	           {
	     	      // Closing the BufferedReader also closes the reader and file stream it wraps.
	     	      if (inputStream != null)
	     	        try
	     	        {
	     	          inputStream.close();
	     	        }
	     	        catch (Exception exception)  {  };
	           }
	        }
		}
		else if(actionCommand.equalsIgnoreCase("Exit"))
		{
			// Ends the JVM at once with status 0.
			System.exit(0);
		}
	}
}
