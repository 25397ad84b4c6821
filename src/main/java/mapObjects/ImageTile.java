/*
 * Holds two points, dImagePoint and sImagePoint, which the constructor sets together.
 */
package mapObjects;

import java.awt.Point;

public class ImageTile 
{
	public Point dImagePoint;
	public Point sImagePoint;
	
	public ImageTile(Point dImagePoint, Point sImagePoint)
	{
		this.dImagePoint = dImagePoint;
		this.sImagePoint = sImagePoint;
	}
}
