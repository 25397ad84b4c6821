/*
 * Shows a Map2D as an editable grid of tiles cut from one tilemap image, next to a palette of
 * those tiles, and saves the map as XML or as a serialized object. The constructor slices the
 * image into imageTiles before building both panels. Clicking a palette tile stores its index in
 * selectedImage, and clicking or dragging on the map writes that index into the map's tiles array.
 * Both panels paint by looking each index up in imageTiles and copying that region of
 * tileMapImage.
 */
package norvaVio;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;

import mapObjects.ImageTile;
import mapObjects.Map2D;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.PersistenceException;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;

public class MapEditorFrame extends InternalFrame
{
	private static final long serialVersionUID = -8186336718840236394L;

	private Map2D currentMap;
	private BufferedImage tileMapImage;
	/**
	 * Indexed by the tile numbers stored in the map's tiles array, so a stored number must be
	 * below this array's length to be drawn.
	 */
	private ImageTile[] imageTiles;
	private MapEditorPanel mapEditorPanel;
	private ImageTilePanel imageTilePanel;
	private JScrollPane mapEditorScrollPane;
	private JScrollPane imageTileScrollPane;
	/**
	 * Palette index written into the map by clicks and drags; it starts at 0, so the first palette
	 * tile is painted until another is picked.
	 */
	private short selectedImage;
	
	public MapEditorFrame(Map2D currentMap, Dimension frameSize) throws IOException
	{
		super("Map editor", frameSize, new Point(0, 0));

		this.currentMap = currentMap;
		selectedImage = 0;
		
		// Must run before the panels are built, because its result sizes the palette and both
		// panels' painting reads the imageTiles and tileMapImage it sets.
		Dimension imgPanelDimension = CreateImageMap();
		//Center
		mapEditorPanel = new MapEditorPanel(null);
		// The map panel is the whole map in pixels, e.g. 50 by 40 tiles of 32 pixels give 1600 by
		// 1280.
		mapEditorPanel.setPreferredSize(new Dimension(currentMap.mapWidth * currentMap.tileWidth, currentMap.mapHeight * currentMap.tileHeight));
		imageTilePanel = new ImageTilePanel(null);
		imageTilePanel.setPreferredSize(imgPanelDimension);
		mapEditorScrollPane = new JScrollPane(mapEditorPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		// Backing-store mode keeps an offscreen copy of the view, so a scroll copies the already
		// drawn part and repaints only the newly exposed strip.
		mapEditorScrollPane.getViewport().setScrollMode(JViewport.BACKINGSTORE_SCROLL_MODE);
		add(mapEditorScrollPane, BorderLayout.CENTER);
		//East
		imageTileScrollPane = new JScrollPane(imageTilePanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		imageTileScrollPane.getViewport().setScrollMode(JViewport.BACKINGSTORE_SCROLL_MODE);
		add(imageTileScrollPane, BorderLayout.EAST);
	}
	
	/*
	 * Splits the tilemap image into tiles, pairing each tile's source position in the image
	 * with its position in the 128 pixel wide selection panel (tiles separated by 1 pixel).
	 * Throws an IOException when the tilemap image is missing or cannot be read.
	 */
	public Dimension CreateImageMap() throws IOException
	{
		tileMapImage = ImageIO.read(new File(currentMap.imagePath));
		if (tileMapImage == null) throw new IOException("No image could be read from " + currentMap.imagePath);

		short tileWidth =  currentMap.tileWidth;
		short tileHeight =  currentMap.tileHeight;
		short imageWidth =  (short) tileMapImage.getWidth(null);
		short imageHeight =  (short) tileMapImage.getHeight(null);
		// Integer division keeps whole tiles only, e.g. a 100 pixel wide image with 32 pixel tiles
		// gives 3 columns and 4 unused pixels.
		short numberOfxTiles = (short) (imageWidth/ tileWidth);
		short numberOfyTiles = (short) (imageHeight/ tileHeight);		
		short numberOfTiles = (short) (numberOfxTiles * numberOfyTiles);
		// Palette columns that fit in 128 pixels: 32 pixel tiles give 4 columns and a 132 pixel
		// wide panel.
		short numberOfxdTiles = (short) (128/ tileWidth);
		// The row count is rounded up, so a last, partial row is inside the panel. For example, 8 or
		// 6 tiles in 4 columns give 2 rows, so the panel is 2*33 = 66 pixels high.
		Dimension panelWidthHeight = new Dimension(numberOfxdTiles * (tileWidth + 1), ((numberOfTiles + numberOfxdTiles - 1) / numberOfxdTiles) * (tileHeight + 1));
		imageTiles =  new ImageTile[numberOfTiles]; 
		
		int xdPosition = 0;
		int ydPosition = 0;
		int xdCounter = 0;
		int xsPosition = 0;
		int ysPosition = 0;
		int xsCounter = 0;
		
		// Tiles are numbered row by row through the image; for a 96 by 64 image with 32 pixel
		// tiles, tile 3 comes from (0,32) to palette (99,0), and tile 4 from (32,32) to (0,33).
		for(int i = 0; i < numberOfTiles; i++)
		{
			imageTiles[i] = new ImageTile(new Point(xdPosition, ydPosition), new Point(xsPosition, ysPosition));

			xsCounter++;
			xdCounter++;
			
			// The image cursor and the palette cursor wrap separately because the image and the
			// palette can have different column counts.
			if(xsCounter >= numberOfxTiles)
			{
				xsPosition = 0;
				ysPosition += tileHeight;
				xsCounter = 0;
			}
			else xsPosition += tileWidth;
			
			if(xdCounter >= numberOfxdTiles)
			{
				xdPosition = 0;
				ydPosition += tileHeight + 1;
				xdCounter = 0;
			}
			else xdPosition += tileWidth + 1;
		}
		
		return panelWidthHeight;
	}
	
	/**
	 * Writes currentMap through Simple XML to filePath in UTF-8; on any failure the message goes
	 * to standard output and an error dialog is shown, and nothing is rethrown.
	 */
	public void saveToXML(String filePath)
	{
		BufferedWriter outPutStream = null;

		try 
		{
			outPutStream = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath ), "UTF8"));
			// Indent 0 with an explicit prolog declaring utf-8, matching the UTF8 writer above.
			Serializer serializer = new Persister(new Format(0, "<?xml version=\"1.0\" encoding=\"utf-8\"?>"));
			serializer.write(currentMap, outPutStream);
			
		}catch (PersistenceException exception){
			System.out.print(exception.getMessage());
			JOptionPane.showMessageDialog(this, "The map could not be exported to a XML-file.", "Export to XML file", JOptionPane.ERROR_MESSAGE);
		}
		catch (Exception ex) 
		{
			System.out.print(ex.getMessage());
			JOptionPane.showMessageDialog(this, "The map could not be exported to a XML-file.", "Export to XML file", JOptionPane.ERROR_MESSAGE);
		}
		finally 
		{
			try 
			{
				if (outPutStream != null) outPutStream.close(); 
			} 
			catch (Exception e) {}
		}
	}
	
	/**
	 * Saves currentMap with Java serialization, so Map2D and everything it references must be
	 * serializable; any failure shows an error dialog.
	 */
	public void saveToObjectFile(String filePath)
	{
		ObjectOutputStream oos = null;
		
		try
		{
			oos = new ObjectOutputStream(new FileOutputStream(filePath));
			oos.writeObject(currentMap);
		}
		catch(Exception e)
		{
			JOptionPane.showMessageDialog(this, "The map could not be saved.", "Save file", JOptionPane.ERROR_MESSAGE);
		}
		finally
		{
			try 
			{
				if (oos != null) oos.close(); 
			} 
			catch (Exception e) {}
		}
	}
	
	public class MapEditorPanel extends JPanel implements  MouseListener, MouseMotionListener
	{
		private static final long serialVersionUID = -3018303250776216030L;

		public MapEditorPanel(LayoutManager layoutManager)
		{
			super(layoutManager);
			setOpaque(true);
			addMouseListener(this);
			addMouseMotionListener(this);
		}

		@Override
		public void paintComponent(Graphics g)
		{
			super.paintComponent(g);		
			// Only tiles overlapping the visible view are drawn: with 32 pixel tiles and a view
			// from x=70 to x=470, columns 2 through 14 are drawn, clamped to the map width.
			Rectangle viewPort = mapEditorScrollPane.getViewport().getViewRect();
			
			int startTileColumn = viewPort.x / currentMap.tileWidth;
			int startTileRow = viewPort.y / currentMap.tileHeight;
			
			int endTileColumn = (int) (viewPort.getMaxX() / currentMap.tileWidth) + 1;
			int endTileRow = (int) (viewPort.getMaxY() / currentMap.tileHeight) + 1;

			if (endTileColumn > currentMap.mapWidth) endTileColumn = currentMap.mapWidth;
			if (endTileRow > currentMap.mapHeight) endTileRow = currentMap.mapHeight;

			for (int y = startTileRow; y < endTileRow; y++)
			{
				for (int x = startTileColumn; x < endTileColumn; x++)
				{
					int xPosition = x * currentMap.tileWidth;
					int yPosition = y * currentMap.tileHeight;
					
					// The stored tile number selects the source rectangle in the tilemap image,
					// copied at the same size into the tile's place on the map.
					Point imagePoint = imageTiles[currentMap.tiles[y][x]].sImagePoint;

					g.drawImage(tileMapImage,	xPosition, yPosition, xPosition + currentMap.tileWidth, yPosition + currentMap.tileHeight,
												imagePoint.x, imagePoint.y, imagePoint.x + currentMap.tileWidth, imagePoint.y + currentMap.tileHeight,
												null);
				}
			}
		}
		
		@Override
		public void mouseClicked(MouseEvent e) 
		{
			int x = e.getX();
			int y = e.getY();

			drawChangedTile(x, y);
		}
		
		@Override
		public void mouseEntered(MouseEvent e) {}
		@Override
		public void mouseExited(MouseEvent e) {}
		@Override
		public void mousePressed(MouseEvent e) {}
		@Override
		public void mouseReleased(MouseEvent e) {}
		
		@Override
		public void mouseDragged(MouseEvent e)
		{
			int x = e.getX();
			int y = e.getY();

			drawChangedTile(x, y);
		}
		
		@Override
		public void mouseMoved(MouseEvent e) {}
		
		/**
		 * Finds the visible map tile containing the point and stores the selected palette index in
		 * it; a point on no visible tile changes nothing.
		 */
		private void drawChangedTile(int x, int y)
		{
			Rectangle viewPort = mapEditorScrollPane.getViewport().getViewRect();
			
			int startTileColumn = viewPort.x / currentMap.tileWidth;
			int startTileRow = viewPort.y / currentMap.tileHeight;
			
			int endTileColumn = (int) (viewPort.getMaxX() / currentMap.tileWidth) + 1;
			int endTileRow = (int) (viewPort.getMaxY() / currentMap.tileHeight) + 1;

			if (endTileColumn > currentMap.mapWidth) endTileColumn = currentMap.mapWidth;
			if (endTileRow > currentMap.mapHeight) endTileRow = currentMap.mapHeight;

			for (int r = startTileRow; r < endTileRow; r++)
			{
				for (int c = startTileColumn; c < endTileColumn; c++)
				{
					int xPosition = c * currentMap.tileWidth;
					int yPosition = r * currentMap.tileHeight;
					
					Rectangle tileRectangle = new Rectangle(xPosition, yPosition, currentMap.tileWidth, currentMap.tileHeight);
					
					if(tileRectangle.contains(x,y))
					{
						// Repainting at once shows the change; returning stops at the first match,
						// since map tiles do not overlap.
						currentMap.tiles[r][c] = selectedImage;
						repaint();
						return;
					}
				}
			}
		}
	}
	
	public class ImageTilePanel extends JPanel implements MouseListener
	{
		private static final long serialVersionUID = 6558962207035959399L;

		public ImageTilePanel(LayoutManager layoutManager)
		{
			super(layoutManager);
			setOpaque(true);
			addMouseListener(this);
		}

		@Override
		public void paintComponent(Graphics g)
		{
			super.paintComponent(g);		
			
			for (ImageTile imageTile : imageTiles)
			{
				g.drawImage(tileMapImage, imageTile.dImagePoint.x, imageTile.dImagePoint.y, imageTile.dImagePoint.x + currentMap.tileWidth, imageTile.dImagePoint.y + currentMap.tileHeight,
						imageTile.sImagePoint.x, imageTile.sImagePoint.y, imageTile.sImagePoint.x + currentMap.tileWidth, imageTile.sImagePoint.y + currentMap.tileHeight,
						null);
			}
		}
		
		@Override
		public void mouseClicked(MouseEvent e) 
		{
			int x = e.getX();
			int y = e.getY();
			
			// The palette index is the tile's position in imageTiles; a click in a gap between
			// tiles matches none and keeps the current selection.
			for(int i = 0; i< imageTiles.length; i++)
			{
				Rectangle imageRectangle = new Rectangle(imageTiles[i].dImagePoint.x, imageTiles[i].dImagePoint.y, currentMap.tileWidth, currentMap.tileHeight);
				
				if(imageRectangle.contains(x, y))
				{
					selectedImage =(short) i;
					return;
				}
			}
		}
		
		@Override
		public void mouseEntered(MouseEvent e) {}
		@Override
		public void mouseExited(MouseEvent e) {}
		@Override
		public void mousePressed(MouseEvent e) {}
		@Override
		public void mouseReleased(MouseEvent e) {}
	}
}
