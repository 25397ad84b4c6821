/*
 * Map data stored both by Java serialization and by Simple XML: an image path, a tile size, a map
 * size in tiles and a grid of Short tile values.
 */
package mapObjects;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementArray;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Transient;

@Root(name = "Map2D")
public class Map2D implements Serializable 
{
	@Transient
	private static final long serialVersionUID = 5503996754387855034L;
	
	@Element
	public String imagePath;
	@Element
	public short tileWidth;
	@Element
	public short tileHeight;
	@Element
	public short mapWidth;
	@Element
	public short mapHeight;
	@ElementArray
	public Short[][] tiles;
	
	
	public Map2D(String imagePath, short tileWidth, short tileHeight, short mapWidth, short mapHeight)
	{
		this.imagePath = imagePath;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		this.mapWidth = mapWidth;
		this.mapHeight = mapHeight;
		
		// The grid is row-first, tiles[row][column]: a map 3 wide and 2 high gives Short[2][3],
		// with every cell set to 0.
		tiles = new Short[mapHeight][mapWidth];
		
		for(int i = 0; i < mapHeight; i++)
			for(int j = 0; j < mapWidth; j++)
				tiles[i][j] = 0;
	}
	
	public Map2D() //This seems to be needed by the xml parser.
	{
		imagePath = "Unknown";
		tileWidth = 0;
		tileHeight = 0;
		mapWidth = 0;
		mapHeight = 0;

		// An empty grid keeps tiles non-null until the parser fills the fields.
		tiles = new Short[0][0];
	}
}
