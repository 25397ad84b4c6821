/*
 * Drives a real MainFrame to check the File menu's new, save, open, export and import jobs and the
 * map editor's palette and painting. Each test gets a fresh frame and a six-tile PNG written to a
 * temporary folder. Helpers open menu items, fill the new-map dialog, send mouse events, answer
 * modal dialogs from the test thread, and read the editor's private currentMap by reflection.
 * Swing work runs through invokeAndWait, but actions that can open a modal dialog run through
 * invokeLater, so the test thread stays free to find and answer that dialog.
 */
package main;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import mapObjects.Map2D;
import norvaVio.CreateNewMapFrame;
import norvaVio.MapEditorFrame;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Uses the jobs of the File menu and the map editor through a real MainFrame under a display.
 */
public class MainFrameTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private MainFrame frame;
	/**
	 * Path typed into the new-map dialog's first field; a test may point it at a missing file
	 * before calling newMap again.
	 */
	private String tileset;

	@Before
	public void showFrame() throws Exception
	{
		// A tileset of 3x2 tiles of 32 pixels, each in its own colour.
		BufferedImage image = new BufferedImage(96, 64, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		// Tile i sits at column i % 3 and row i / 3, so i = 4 fills x 32, y 32; red rises by 40
		// per tile.
		for (int i = 0; i < 6; i++)
		{
			g.setColor(new Color(40 * i, 255 - 40 * i, 0));
			g.fillRect(i % 3 * 32, i / 3 * 32, 32, 32);
		}
		tileset = folder.newFile("tiles.png").getPath();
		ImageIO.write(image, "png", new File(tileset));

		onEdt(() -> {
			frame = new MainFrame();
			// Xvfb has no window manager to maximise the frame.
			frame.setSize(1000, 700);
			frame.setVisible(true);
		});
	}

	@After
	public void closeFrame() throws Exception
	{
		// Disposing hides the frame and its dialogs, so answerDialog in the next test cannot pick
		// up a leftover window.
		onEdt(() -> frame.dispose());
	}

	@Test
	public void newMapOpensAnEmptyEditorAndAnEmptyFieldOpensNone() throws Exception
	{
		MapEditorFrame editor = newMap("32", "32", "5", "4");
		Map2D map = map(editor);

		assertEquals(tileset, map.imagePath);
		assertEquals(32, map.tileWidth);
		assertEquals(32, map.tileHeight);
		assertEquals(5, map.mapWidth);
		assertEquals(4, map.mapHeight);
		assertArrayEquals(new Short[][] {{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}}, map.tiles);
		// A successful Ok removes the dialog from the desktop.
		assertTrue(find(frame.getContentPane(), CreateNewMapFrame.class).isEmpty());

		onEdt(() -> editor.dispose());
		// The first editor was disposed, so a null result shows that an empty map width creates no
		// editor; the dialog then stays open.
		assertNull(newMap("32", "32", "", "4"));
		assertEquals(1, find(frame.getContentPane(), CreateNewMapFrame.class).size());
	}

	@Test
	public void newMapWithAMissingImageShowsAnErrorAndKeepsTheOpenMap() throws Exception
	{
		MapEditorFrame editor = newMap("32", "32", "5", "4");
		tileset = new File(folder.getRoot(), "missing.png").getPath();

		// newMap returns the earlier editor while the error message is still showing; that message
		// is closed on the next line.
		assertSame(editor, newMap("32", "32", "5", "4"));
		assertEquals("The tilemap image could not be read", answerDialog(null));
		assertEquals(1, find(frame.getContentPane(), CreateNewMapFrame.class).size());
	}

	@Test
	public void paletteClickSelectsTileAndClickOrDragWritesIt() throws Exception
	{
		MapEditorFrame editor = newMap("32", "32", "10", "8");
		Component palette = find(editor, MapEditorFrame.ImageTilePanel.class).get(0);
		Component mapPanel = find(editor, MapEditorFrame.MapEditorPanel.class).get(0);

		// Palette point (49, 16) lies in the second 33-pixel cell of the first row, which selects
		// tile 1.
		mouse(palette, MouseEvent.MOUSE_CLICKED, 33 + 16, 16);
		// Map point (69, 37) divides by 32 into column 2, row 1, which is tiles[1][2].
		mouse(mapPanel, MouseEvent.MOUSE_CLICKED, 2 * 32 + 5, 1 * 32 + 5);
		// Drag x values 10, 26, 42, 58, 74 and 90 at y 170 cover columns 0 to 2 of row 5; column 3
		// starts at 96 and is never reached.
		for (int x = 10; x < 3 * 32; x += 16)
			mouse(mapPanel, MouseEvent.MOUSE_DRAGGED, x, 5 * 32 + 10);

		Short[][] tiles = map(editor).tiles;
		assertEquals(1, (int) tiles[1][2]);
		assertArrayEquals(new Short[] {1, 1, 1, 0}, Arrays.copyOf(tiles[5], 4));
		assertEquals(0, (int) tiles[0][0]);
	}

	@Test
	public void saveMapThenOpenMapBringsTheMapBack() throws Exception
	{
		assertComesBack("Save map", "Open map", "map.sav");
	}

	@Test
	public void exportToXmlThenImportBringsTheMapBack() throws Exception
	{
		String xml = assertComesBack("Export map to xml", "Import map from xml", "map.xml");

		assertTrue(xml, xml.contains("<mapWidth>5</mapWidth>") && xml.contains("<mapHeight>4</mapHeight>"));
		// Row 2 carries the 3 written into tiles[2][2] by assertComesBack.
		assertTrue(xml, xml.contains("0, 0, 3, 0, 0"));
	}

	@Test
	public void openingAFileThatIsNoMapShowsAnErrorAndNoEditor() throws Exception
	{
		// Open map shows a modal chooser, so it is started with invokeLater; the chooser is then
		// given the tileset PNG, which is no map.
		SwingUtilities.invokeLater(() -> menu("Open map"));
		answerDialog(new File(tileset));
		assertEquals("The file could not be opened", answerDialog(null));
		// Flushes the event queue so that any editor creation would have finished before the
		// check.
		onEdt(() -> {});

		assertTrue(find(frame.getContentPane(), MapEditorFrame.class).isEmpty());
	}

	@Test
	public void clickOnThePartlyVisibleCellAtTheViewsEdgeWritesIt() throws Exception
	{
		MapEditorFrame editor = newMap("32", "32", "50", "40");
		Component mapPanel = find(editor, MapEditorFrame.MapEditorPanel.class).get(0);
		// Last pixel column the viewport shows of the map panel.
		int right = (int) ((JViewport) mapPanel.getParent()).getViewRect().getMaxX() - 1;
		// If right % 32 were 31, the view would end exactly on a cell border and the click would
		// not test a partly visible cell.
		assertNotEquals("the view must end inside a cell", 31, right % 32);

		mouse(find(editor, MapEditorFrame.ImageTilePanel.class).get(0), MouseEvent.MOUSE_CLICKED, 33 + 16, 16);
		mouse(mapPanel, MouseEvent.MOUSE_CLICKED, right, 5);

		assertEquals(1, (int) map(editor).tiles[0][right / 32]);
	}

	@Test
	public void clickOutsideASmallMapWritesNothing() throws Exception
	{
		MapEditorFrame editor = newMap("32", "32", "5", "4");
		Component mapPanel = find(editor, MapEditorFrame.MapEditorPanel.class).get(0);

		// x 200 is past the 160-pixel map width; the next click's y 168 is past the 128-pixel map
		// height.
		mouse(mapPanel, MouseEvent.MOUSE_CLICKED, 5 * 32 + 40, 10);
		mouse(mapPanel, MouseEvent.MOUSE_CLICKED, 10, 4 * 32 + 40);

		for (Short[] row : map(editor).tiles)
			for (Short cell : row)
				assertEquals(0, (int) cell);
	}

	@Test
	public void paletteHoldsTheLastPartialRow() throws Exception
	{
		// 6 tiles in 4 palette columns need 2 rows of 33 pixels.
		MapEditorFrame editor = newMap("32", "32", "5", "4");

		assertEquals(66, find(editor, MapEditorFrame.ImageTilePanel.class).get(0).getPreferredSize().height);
	}

	/**
	 * Writes a cell, stores the map with one menu item and reads it back with the other; returns
	 * the stored file's text.
	 */
	private String assertComesBack(String store, String load, String fileName) throws Exception
	{
		MapEditorFrame editor = newMap("32", "32", "5", "4");
		Map2D map = map(editor);
		// Writes straight into the live Map2D returned by reflection, so the stored file includes
		// this cell.
		map.tiles[2][2] = 3;
		File file = new File(folder.getRoot(), fileName);

		SwingUtilities.invokeLater(() -> menu(store));
		answerDialog(file);
		SwingUtilities.invokeLater(() -> menu(load));
		answerDialog(file);
		onEdt(() -> {});

		List<MapEditorFrame> editors = find(frame.getContentPane(), MapEditorFrame.class);
		assertEquals(1, editors.size());
		// Loading puts a new editor in place of the old one, so exactly one remains and it is a
		// different object.
		assertNotSame(editor, editors.get(0));
		Map2D loaded = map(editors.get(0));
		assertEquals(map.mapWidth, loaded.mapWidth);
		assertEquals(map.mapHeight, loaded.mapHeight);
		assertArrayEquals(map.tiles, loaded.tiles);
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/**
	 * Fills the "Create a new map" dialog with the tileset and the given sizes, presses Ok and
	 * returns the editor that is then on the desktop, or null.
	 */
	private MapEditorFrame newMap(String... sizes) throws Exception
	{
		// Opening the dialog shows no modal window, so waiting for it on the event thread cannot
		// block.
		onEdt(() -> menu("New map"));
		CreateNewMapFrame dialog = find(frame.getContentPane(), CreateNewMapFrame.class).get(0);
		List<JTextField> fields = find(dialog, JTextField.class);
		// invokeLater because Ok may raise a modal error message, and waiting for it here would
		// block until that message closed.
		SwingUtilities.invokeLater(() -> {
			fields.get(0).setText(tileset);
			// Fields after the image path take tile width, tile height, map width and map height,
			// in that order.
			for (int i = 0; i < sizes.length; i++)
				fields.get(i + 1).setText(sizes[i]);
			for (JButton button : find(dialog, JButton.class))
				if (button.getText().equals("Ok"))
					button.doClick();
		});
		// The empty action runs only after Ok's work, or inside the event loop of a modal error
		// dialog if one appears.
		onEdt(() -> {});
		List<MapEditorFrame> editors = find(frame.getContentPane(), MapEditorFrame.class);
		return editors.isEmpty() ? null : editors.get(0);
	}

	private void menu(String text)
	{
		// Menu 0 is the File menu; a text that matches no item clicks nothing.
		JMenu file = frame.getJMenuBar().getMenu(0);
		for (int i = 0; i < file.getItemCount(); i++)
			if (file.getItem(i).getText().equals(text))
				file.getItem(i).doClick();
	}

	private static void mouse(Component component, int id, int x, int y) throws Exception
	{
		// A single click with no modifiers, sent straight to the component, so the real pointer
		// never moves.
		onEdt(() -> component.dispatchEvent(new MouseEvent(component, id, 0, 0, x, y, 1, false)));
	}

	private static Map2D map(MapEditorFrame editor) throws Exception
	{
		Field field = MapEditorFrame.class.getDeclaredField("currentMap");
		field.setAccessible(true);
		return (Map2D) field.get(editor);
	}

	/**
	 * Waits for the program's modal dialog. A file chooser is given the file and approved; a
	 * message dialog is closed and its message returned.
	 */
	private static Object answerDialog(File file) throws Exception
	{
		// Polls up to 500 times, 20 ms apart, which is about 10 seconds before failing.
		for (int wait = 0; wait < 500; wait++)
		{
			for (Window window : Window.getWindows())
			{
				if (!(window instanceof JDialog) || !window.isShowing())
					continue;
				JDialog dialog = (JDialog) window;
				// Relies on the chooser or the option pane being the first child of the dialog's
				// content pane.
				Component shown = dialog.getContentPane().getComponent(0);
				onEdt(() -> {
					if (shown instanceof JFileChooser)
					{
						((JFileChooser) shown).setSelectedFile(file);
						((JFileChooser) shown).approveSelection();
					}
					else dialog.dispose();
				});
				// For a chooser the result is null; for a message dialog it is the message, read
				// after the dialog was closed.
				return shown instanceof JOptionPane ? ((JOptionPane) shown).getMessage() : null;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no dialog was shown");
	}

	/**
	 * Depth-first search that lists matches in component order at every nesting level, leaving out
	 * the container itself.
	 */
	private static <T> List<T> find(Container container, Class<T> type)
	{
		List<T> found = new ArrayList<>();
		for (Component component : container.getComponents())
		{
			if (type.isInstance(component))
				found.add(type.cast(component));
			if (component instanceof Container)
				found.addAll(find((Container) component, type));
		}
		return found;
	}

	private static void onEdt(Runnable action) throws Exception
	{
		// Blocks until the action has run; an exception thrown by the action reaches the caller
		// wrapped by invokeAndWait.
		SwingUtilities.invokeAndWait(action);
	}
}
