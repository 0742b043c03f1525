import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The off-screen buffer is a wrap-around tile cache. Scrolling moves viewTileX/viewTileY inside it
 * instead of copying pixels, and only changed tiles are redrawn.
 */
public class TileMap
{
    // full map data
    byte[] mapData;
    int mapWidth, mapHeight;
    int mapX, mapY;             // map tile corresponding to top-left corner
    // what the map looked like last time it was drawn
    Image buffer;
    Graphics bufferGraphics;
    byte[] shownData;
    int tilesAcross, tilesDown; // size of view window (+1) in tiles
    int viewTileX, viewTileY;   // view window position within buffer
    // image of all map tiles
    Image tileSheet;
    int tilesPerRow;
    int offsetX, offsetY;       // pixel offset of the view window within the map
    int viewWidth, viewHeight;  // size of view window in pixels

    // resize view window, new undefined contents
    public void setViewSize(int width, int height)
    {
	offsetX = offsetY = 0;
	viewWidth = width;
	viewHeight = height;
	// One extra tile covers a partly scrolled column, and two are needed when the width is not a
	// multiple of 8. Example: width 176 gives 22+1=23, width 180 gives 22+2=24.
	tilesAcross = (width/8 + (width%8 == 0 ? 1 : 2));
	tilesDown = (height/8 + (height%8 == 0 ? 1 : 2));
	shownData = new byte[tilesAcross*tilesDown];
	buffer = Image.createImage(tilesAcross*8, tilesDown*8);
	bufferGraphics = buffer.getGraphics();
    }

    // set map data, tiles, placement, redraw map in off-screen buffer
    public void setMap(byte[] data,
		       int width, int height,
		       Image tiles, int perRow)
    {
	// Call setViewSize first; redraw() needs shownData and bufferGraphics.
	mapData = data;
	mapWidth = width;
	mapHeight = height;
	tileSheet = tiles;
	tilesPerRow = perRow;
	mapX = mapY = 0;
	viewTileX = viewTileY = 0;
	// deliberately invalid, so everything needs redrawing
	for (int i=0; i<shownData.length; i++) {
	    shownData[i] = -1;
	}
	redraw();
    }

    // scroll view window to the given pixel offset
    public void setOffset(int offsX, int offsY)
    {
		offsetX = offsX;
		offsetY = offsY;
		mapX = offsX/8;
		mapY = offsY/8;
		// The buffer column holding map column mapX. Example: tilesAcross 23, offsX 200 gives mapX
		// 25 and viewTileX 2.
		viewTileX = (offsX/8)%tilesAcross;
		viewTileY = (offsY/8)%tilesDown;
		redraw();
    }

    // same as setOffset(), but won't scroll beyond the edge of the map
    public void setOffsetClamped(int offsX, int offsY)
    {
	// The result stays within 0 to mapWidth*8 - viewWidth - 1; the same rule applies vertically.
	if (offsX < 0)
	    offsX = 0;
	else if (offsX >= mapWidth*8 - viewWidth)
	    offsX = mapWidth*8 - viewWidth - 1;
	if (offsY < 0)
	    offsY = 0;
	else if (offsY >= mapHeight*8 - viewHeight)
	    offsY = mapHeight*8 - viewHeight - 1;
	setOffset(offsX, offsY);
    }

    // scroll view window to centre at the given pixel coordinates
    public void centerOn(int x, int y)
    {
	// Offsets are not limited; use centerOnClamped when the point may lie near the map edge.
	setOffset(x - viewWidth/2, y - viewHeight/2);
    }

    // same as centerOn(), but won't scroll beyond the edge of the map
    public void centerOnClamped(int x, int y)
    {
	setOffsetClamped(x - viewWidth/2, y - viewHeight/2);
    }

    // redraw the map in the off-screen buffer, based on current map
    // position
    public void redraw()
    {
	int si = 0;                                       // index into shownData
	// Buffer row 0 holds map row mapY + tilesDown - viewTileY, because buffer row viewTileY holds
	// mapY and rows wrap. Columns follow the same rule.
	int mi = ((mapY+(tilesDown-viewTileY))*mapWidth +
		  (mapX+(tilesAcross-viewTileX)));        // index into mapData
	// loop over tiles
	bufferGraphics.setClip(0, 0, tilesAcross*8, tilesDown*8);
	for (int y=0; y<tilesDown; y++)
	{
	    if (y == viewTileY)
		mi -= tilesDown*mapWidth;               // wrap buffer
	    int initial = 0, limit = viewTileX;	// first pass: columns before viewTileX
	    for (int i=0; i<2; i++)		// second pass: the remaining columns
	    {
		for (int x=initial; x<limit; x++)
		{
		    // shownData mirrors what the buffer holds, so unchanged tiles are skipped.
		    if (shownData[si++] != mapData[mi++])
			// fill in tile only if it changed
		    {
			int t = mapData[mi-1];
			shownData[si-1] = (byte)t;
			// Bytes are signed; adding 256 recovers tile numbers 128-255.
			if (t < 0) t += 256;          // tile number
			bufferGraphics.setClip(x*8, y*8, 8, 8);
			// The whole sheet is shifted so tile t lands in the 8x8 clip. Example: perRow 16, t 35
			// is sheet column 3, row 2, so the sheet is drawn at x*8-24, y*8-16.
			bufferGraphics.drawImage(tileSheet,
			       x*8 - (t%tilesPerRow)*8,
			       y*8 - (t/tilesPerRow)*8,
						 Graphics.TOP | Graphics.LEFT);
		    }
		}
		if (i==0)
		{
		    // back up to get initial columns
		    mi -= tilesAcross;
		    initial = viewTileX;
		    limit = tilesAcross;
		}
		else
		    mi += mapWidth;  // next row in 'mapData'
	    }
	}
    }

    // paint map to the given off-screen image
    public void paintToImage(Image image)
    {
	paint(image.getGraphics());
    }

    // draw map to graphics context
    public void paint(Graphics g)
    {
	// calculate coordinates within current window
	int scrollX = offsetX%8;
	int scrollY = offsetY%8;
	// Width of the screen part taken from buffer columns viewTileX onward. Example: tilesAcross
	// 23, viewTileX 2, scrollX 3 gives 21*8-3=165. The rest, otherSizX, comes from buffer column
	// 0.
	int scrolSizX = (tilesAcross-viewTileX)*8-scrollX;
	int scrolSizY = (tilesDown-viewTileY)*8-scrollY;
	int otherSizX = viewWidth-scrolSizX;
	int otherSizY = viewHeight-scrolSizY;
	// offsets into buffer
	int scol = -(viewTileX*8) - scrollX;
	int srow = -(viewTileY*8) - scrollY;

	// draw the map in whatever window we have
	if (viewTileY == 0)
	{
	    if (viewTileX == 0)
	    {
		// no wrap around
		g.setClip(0, 0, viewWidth, viewHeight);
		g.drawImage(buffer, scol, srow, Graphics.TOP | Graphics.LEFT);
	    }
	    else
	    {
		// wrap around x offset
		g.setClip(0, 0, scrolSizX, viewHeight);
		g.drawImage(buffer, scol, srow,  Graphics.TOP | Graphics.LEFT);
		g.setClip(scrolSizX, 0, otherSizX, viewHeight);
		g.drawImage(buffer, scrolSizX, srow,  Graphics.TOP | Graphics.LEFT);
	    }
	}
	else
	{
	    if (viewTileX == 0)
	    {
		// wrap around y offset
		g.setClip(0, 0, viewWidth, scrolSizY);
		g.drawImage(buffer, scol, srow,  Graphics.TOP | Graphics.LEFT);
		g.setClip(0, scrolSizY, viewWidth, otherSizY);
		g.drawImage(buffer, scol, scrolSizY,  Graphics.TOP | Graphics.LEFT);
	    }
	    else
	    {
		// wrap around both x and y offsets!
		g.setClip(0, 0, scrolSizX, scrolSizY);
		g.drawImage(buffer, scol, srow,  Graphics.TOP | Graphics.LEFT);
		g.setClip(scrolSizX, 0, otherSizX, scrolSizY);
		g.drawImage(buffer, scrolSizX, srow,  Graphics.TOP | Graphics.LEFT);
		g.setClip(0, scrolSizY, scrolSizX, otherSizY);
		g.drawImage(buffer, scol, scrolSizY,  Graphics.TOP | Graphics.LEFT);
		g.setClip(scrolSizX, scrolSizY, otherSizX, otherSizY);
		g.drawImage(buffer, scrolSizX, scrolSizY,  Graphics.TOP | Graphics.LEFT);
	    }
	}
    }

    // dispose resources
    public void release()
    {
	// After release, setViewSize and setMap must run again before any redraw or paint.
	mapData = null;
	shownData = null;
	tileSheet = null;
	bufferGraphics = null;
	buffer = null;
    }

    // draw clipped image
    public void drawClipped(Image image, int x, int y, int w, int h,
			    Graphics g, int clipX, int clipY)
    {
	// Resets any clip left from earlier drawing, then intersects with the sprite rectangle. The
	// image never draws outside the view; map pixels become screen pixels by subtracting the
	// offset.
	g.setClip(0, 0, viewWidth, viewHeight);
	g.clipRect((clipX - offsetX), (clipY - offsetY), w, h);
	g.drawImage(image, clipX - x - offsetX, clipY - y - offsetY, Graphics.TOP | Graphics.LEFT);

    }

}
