/*
 * Renders a scrolling isometric map of 32×16-pixel diamond cells for a 240×274 view, and a
 * separate overview screen of level outlines. loadMap reads the grids from /maps.dat into fields,
 * most of them static. setViewCenter flags a rebuild, and paint then either redraws the whole
 * ground layer into an off-screen ring-buffer image or, when the view crosses a tile boundary,
 * redraws one edge strip and moves the ring offsets. Overlays and objects sit in a depth-sorted
 * draw list that loadEdgeTiles keeps in step with the buffer, and paint merges that list with the
 * entity list by depth. loadLevelInfo must run before paintOverview, which reads its marker,
 * rectangle and label data.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMapView
{
	/**
	 * Id of the loaded map; loadLevelInfo matches it against marker ids to place the cursor.
	 */
	private int			mapId;
	/**
	 * Overview cursor in overview pixels, set by loadLevelInfo with x already doubled and drawn
	 * blinking by paintOverview.
	 */
	public int			cursorX;
	public int			cursorY;

	/**
	 * Map size in cells; static so that the static lookups and adjacentAt can bounds-check without
	 * an instance.
	 */
	public static int	mapWidth;
	public static int	mapHeight;
	/**
	 * Bit 1 makes the tile grid sparse, bit 4 makes the aux grid sparse, and bit 2 makes loadMap
	 * stop after the header.
	 */
	private static int	mapFlags;

	private int			tileDataCount;
	private int			tileInfoCount;
	private int			objectInfoCount;

	/**
	 * Ground tile descriptors indexed by grid value minus one: bits 9 and up and the low 7 bits go
	 * to the SpriteSheet draw calls, and bits 7 and 8 become two flip booleans.
	 */
	public static short[]	tileData;

	/**
	 * Overlay descriptors for draw types 0 and 1, indexed by aux value minus one; bits 8–15 and
	 * bits 0–7 are the two SpriteSheet arguments.
	 */
	public static int[]		spriteIds; 
	/**
	 * Object descriptors for draw type 2: bits 16–23 nonzero means flipped, bits 8–15 pick the
	 * animation and bits 0–7 the frame.
	 */
	public static int[]		objectIds;

	/**
	 * Value tileAt returns for a cell that has no record in a sparse grid; in dense mode it is
	 * read but no lookup uses it.
	 */
	private int				defaultTile;
	private short			tileRunCount;
	/**
	 * One byte per cell, or sorted 3-byte records when mapFlags bit 1 is set.
	 */
	private byte[]			tileGrid;

	private static int		defaultAux;
	private short			auxRunCount;
	/**
	 * Two values per cell (a left slot and a right slot), stored either dense or as sorted 3-byte
	 * records.
	 */
	private static byte[]	auxGrid;

	private int				defaultMeta;
	private short			metaRunCount;
	/**
	 * Always sparse 3-byte records; nonzero values become object entries.
	 */
	private byte[]			metaGrid;

	/**
	 * Preallocated rows of {depth, x, y, type, index}. Only the first drawCount rows are live, and
	 * they are kept in ascending depth. Rows are swapped and shifted as array references and never
	 * reallocated, so the spare rows past drawCount are reused.
	 */
	private short[][]		drawList;
	private int				drawCount;

	/**
	 * World pixel of the top-left corner of the 240×274 view.
	 */
	public static int		viewX;
	public static int		viewY;
	/**
	 * Overview scroll in overview pixels; it goes down to -25 when clamped, and lower when a small
	 * level is centered.
	 */
	public int				offsetX;
	public int				offsetY;

	/**
	 * Ring buffer for the ground layer, 288×304 pixels, so the view fits inside it with 48 and 30
	 * pixels to spare.
	 */
	private Image			mapImage;
	private Graphics		mapGraphics;
	private int				mapPixelWidth;
	private int				mapPixelHeight;
	private int				viewTilesW;
	private int				viewTilesH;
	/**
	 * Tile coordinates (32×16 world-pixel steps) of the buffered area's top-left tile.
	 */
	private int				firstTileX;
	private int				firstTileY;
	/**
	 * Position of that top-left tile inside mapImage. It moves by one tile, modulo the image size,
	 * each time a strip is replaced, so no pixels are ever copied.
	 */
	private int				pixelOffsetX;
	private int				pixelOffsetY;

	/**
	 * Set by setViewCenter; the next paint redraws the whole buffer and draw list instead of a
	 * single edge strip.
	 */
	private boolean			needsRebuild;
	private boolean			simpleMode;

	/**
	 * Overview markers, 7 bytes each: level id, x and y as unsigned shorts, then two size bytes.
	 */
	private byte[]			markerData;
	/**
	 * Overview rectangles, 8 bytes each: two corner points as unsigned shorts, with x at half
	 * scale.
	 */
	private byte[]			rectData;
	/**
	 * One name per marker, plus a final string that is drawn as the overview title.
	 */
	private String[]		labelNames;

	/**
	 * Overview size in pixels; the width is the stored value doubled.
	 */
	public int				levelWidth;
	public int				levelHeight;

	public TileMapView(boolean simpleMode)
	{
		this.simpleMode = simpleMode;
	}

	/**
	 * Places the point (x, y) at screen (120, 137), the center of the view; for example (500, 300)
	 * gives viewX 380 and viewY 163. Call it before the first paint, because only the rebuild path
	 * allocates the buffer and the draw list.
	 */
	public final void setViewCenter(int x, int y)
	{
		viewX = x - 120;
		viewY = y - 137;
		needsRebuild = true;
	}

	/**
	 * Moves the view by at most 6 pixels per call: 10 becomes 6, -9 becomes -6, and 4 stays 4.
	 * paint's incremental path replaces at most one row and one column per call, so steps this
	 * small keep the buffer in step when paint runs between pans.
	 */
	public static void panY(int delta)
	{
		if (Math.abs(delta) > 6)
		{
			if (delta > 0)
				delta = 6;
			else
				delta = -6;
		}
		viewY += delta;
	}

	/**
	 * Same 6-pixel clamp as panY, on the horizontal axis.
	 */
	public static void panX(int delta)
	{
		if (Math.abs(delta) > 6)
		{
			if (delta > 0)
				delta = 6;
			else
				delta = -6;
		}
		viewX += delta;
	}

	// Inserts an entry into the draw list, kept sorted by its depth value
	private void addDrawEntry(int type, int posX, int posY, int index)
	{
		// When the list is full the new entry is dropped without notice; the capacity is
		// viewTilesW × (viewTilesH + 3).
		if (drawCount == drawList.length)
		{
			return;
		}

		int drawZ;
		// Type 0 (the left aux slot) sorts at the cell's y and type 1 (the right slot) 8 pixels
		// deeper, so within one cell the right slot draws after the left.
		if (type == 0)
		{
			drawZ = posY;
		}
		else if (type == 1)
		{
			drawZ = posY + 8;
		}
		else if (type == 2)
		{
			boolean flipH;

			flipH = ((objectIds[index] >> 16) & 0xFF) != 0;
			int id = (objectIds[index] >> 8) & 0xFF;
			int frameIdx = objectIds[index] & 0xFF;

			byte offY;

			// Depth for objects is the frame's base: its y offset (flipped variant at index 6),
			// plus animations[1], plus half the unsigned value at index 2, plus the cell's y
			// position.
			offY = flipH ? SpriteSheet.animations[id][frameIdx][6] : SpriteSheet.animations[id][frameIdx][4];
			int height = SpriteSheet.animations[id][frameIdx][1];
			height += offY + posY;
			height += (SpriteSheet.animations[id][frameIdx][2] & 0xFF) / 2;
			drawZ = height;
		}
		else
		{
			// Any other type adds nothing.
			return;
		}

		// Reuses the spare row at drawCount instead of allocating one; the shift below moves that
		// reference to its sorted place.
		short[] entry = drawList[drawCount];

		entry[0] = (short) drawZ;
		entry[1] = (short) posX;
		entry[2] = (short) posY;
		entry[3] = (short) type;
		entry[4] = (short) index;

		// Finds the first strictly greater depth, so equal depths keep insertion order; for
		// example, a new 20 inserted into depths 10, 20, 20, 30 lands at index 3.
		int insertPos = drawCount;

		for (int i = 0; i < drawCount; i++)
		{
			if (drawList[i][0] > entry[0])
			{
				insertPos = i;
				break;
			}
		}

		// The shift overwrites the slot that held entry, which is why entry is stored back at
		// insertPos afterwards.
		for (int i = drawCount; i > insertPos; i--)
		{
			drawList[i] = drawList[i - 1];
		}

		drawList[insertPos] = entry;
		drawCount++;
	}

	// Mode 0/4: view moved left/right, 6/2: view moved up/down, -1: full rebuild.
	// Drops entries that left the view and adds the ones of the newly exposed edge.
	private void loadEdgeTiles(int mode)
	{
		int mapPixelRight;
		int write;
		int iterRow;

		if (mode == 0)	
		{

			// Keeps entries whose x does not pass the new right bound. Kept rows move forward in
			// their old order, so the sort holds, and dropped rows are swapped behind drawCount
			// for reuse.
			mapPixelRight = (firstTileX + viewTilesW + 1) << 5;
			write = 0;

			for (iterRow = 0; iterRow < drawCount; iterRow++)
			{
				if (drawList[iterRow][1] <= mapPixelRight)
				{
					if (write != iterRow)
					{
						short[] tmp = drawList[iterRow];
						drawList[iterRow] = drawList[write];
						drawList[write] = tmp;
					}
					write++;
				}
			}

			drawCount = write;

			int left = firstTileX - 1; int top = firstTileY;

			// Converts the tile one column left of the buffer, top row, to cell coordinates; for
			// example mapHeight 10, left 2, top 3 gives cell (0, 5).
			int cellX = left + top - mapHeight / 2;
			int cellY = mapHeight / 2 + top - left - 1;
			int rowCount = viewTilesH + 3;
			int tileId;

			int aux;

			// Each of the 2 × (viewTilesH + 3) half-rows visits one cell. The net step alternates
			// between +1 cellY and +1 cellX, which walks straight down one screen column 8 pixels
			// at a time while zigzagging 16 pixels left and right.
			for (int row = 0; row < rowCount << 1; row++)
			{
				for (int col = 0; col < 1; col++)
				{
					if (cellX >= 0 && cellX < mapWidth && cellY >= 0 && cellY < mapHeight)
					{
						// Values are stored plus one, so 0 means empty. The screen position is
						// ((mapHeight + cellX - cellY) × 16, (cellX + cellY) × 8); for example
						// mapHeight 10 and cell (2, 3) give (144, 40).
						if ((tileId = auxAt(cellX, cellY, true)) > 0)
						{
							addDrawEntry(0, mapHeight + cellX - cellY << 4, cellY + cellX << 3, tileId - 1);
						}

						if ((aux = auxAt(cellX, cellY, false)) > 0)
						{
							addDrawEntry(1, mapHeight + cellX - cellY << 4, cellY + cellX << 3, aux - 1);
						}

						int meta = metaAt(cellX, cellY);
						if (meta > 0)
						{
							addDrawEntry(2, mapHeight + cellX - cellY << 4, cellY + cellX << 3, meta - 1);
						}

					}
					(cellX)++;
					cellY--;
				}
				cellY += (row + 1) % 2;
				(cellY)++;
				(cellX)--;
				cellX += row % 2;
			}
		}
		else if (mode == 4)	
		{

			// Keeps entries at or right of one tile before the new first column.
			mapPixelRight = firstTileX - 1 << 5;
			write = 0;
			for (iterRow = 0; iterRow < drawCount; iterRow++)
			{
				if (drawList[iterRow][1] >= mapPixelRight)
				{
					if (write != iterRow)
					{
						short[] tmp = drawList[iterRow];
						drawList[iterRow] = drawList[write];
						drawList[write] = tmp;
					}
					write++;
				}
			}
			drawCount = write;

			int right = firstTileX + viewTilesW + 1; int bottom = firstTileY;

			// Starts at the new right column and walks down with the zigzag in the opposite phase:
			// even half-rows step +1 cellX and odd ones +1 cellY.
			int cellX = right - 1 + bottom - mapHeight / 2 - 1;
			int cellY = mapHeight / 2 + bottom - (right - 1);
			int rowCount = viewTilesH + 3;
			int tileId;

			int aux;

			for (int row = 0; row < rowCount << 1; row++)
			{
				for (int col = 0; col < 1; col++)
				{
					if (cellX >= 0 && cellX < mapWidth && cellY >= 0 && cellY < mapHeight)
					{
						if ((tileId = auxAt(cellX, cellY, true)) > 0)
						{
							addDrawEntry(0, mapHeight + cellX - cellY << 4, cellY + cellX << 3, tileId - 1);
						}

						if ((aux = auxAt(cellX, cellY, false)) > 0)
						{
							addDrawEntry(1, mapHeight + cellX - cellY << 4, cellY + cellX << 3, aux - 1);
						}

						int meta = metaAt(cellX, cellY);
						if (meta > 0)
						{
							addDrawEntry(2, mapHeight + cellX - cellY << 4, cellY + cellX << 3, meta - 1);
						}

					}
					(cellX)++;
					cellY--;
				}
				cellY += row % 2;
				(cellY)++;
				(cellX)--;
				cellX += (row + 1) % 2;
			}
		}
		else if (mode == 6)	
		{

			// Keeps entries whose y lies within viewTilesH + 3 rows of the new top row.
			mapPixelRight = firstTileY + viewTilesH + 3 << 4;
			write = 0;
			for (iterRow = 0; iterRow < drawCount; iterRow++)
			{
				if (drawList[iterRow][2] <= mapPixelRight)
				{
					if (write != iterRow)
					{
						short[] tmp = drawList[iterRow];
						drawList[iterRow] = drawList[write];
						drawList[write] = tmp;
					}
					write++;
				}
			}
			drawCount = write;

			int right = firstTileX; int bottom = firstTileY;

			int cellX = right - 1 + bottom - mapHeight / 2;
			int cellY = mapHeight / 2 + bottom - (firstTileX - 1) - 1;
			// Adds two half-rows across the new top edge. The first has cellCount - 1 cells and
			// the second cellCount cells, each step being +1 cellX, -1 cellY, which is 32 pixels
			// right.
			int rowCount = 2;
			int cellCount = viewTilesW + 2;
			int tileId;
			int aux;

			for (int row = 0; row < rowCount; row++)
			{
				for (int col = 0; col < cellCount - (row + 1) % 2; col++)
				{
					if (cellX >= 0 && cellX < mapWidth && cellY >= 0 && cellY < mapHeight)
					{
						if ((tileId = auxAt(cellX, cellY, true)) > 0)
						{
							addDrawEntry(0, mapHeight + cellX - cellY << 4, cellY + cellX << 3, tileId - 1);
						}

						if ((aux = auxAt(cellX, cellY, false)) > 0)
						{
							addDrawEntry(1, mapHeight + cellX - cellY << 4, cellY + cellX << 3, aux - 1);
						}

						int meta = metaAt(cellX, cellY);
						if (meta > 0)
						{
							addDrawEntry(2, mapHeight + cellX - cellY << 4, cellY + cellX << 3, meta - 1);
						}

					}
					(cellX)++;
					cellY--;
				}
				cellY += cellCount;
				(cellX) -= cellCount - 1;
			}
		}
		else if (mode == 2)	
		{
			// Keeps entries at or below one row above the new top; the added strip is the two
			// half-rows at the bottom of the area.
			mapPixelRight = firstTileY - 1 << 4;
			write = 0;
			for (iterRow = 0; iterRow < drawCount; iterRow++)
			{
				if (drawList[iterRow][2] >= mapPixelRight)
				{
					if (write != iterRow)
					{
						short[] tmp = drawList[iterRow];
						drawList[iterRow] = drawList[write];
						drawList[write] = tmp;
					}
					write++;
				}
			}
			drawCount = write;

			int right = firstTileX; int bottom = firstTileY + viewTilesH + 3 - 1;

			int cellX = right - 1 + bottom - mapHeight / 2;
			int cellY = mapHeight / 2 + bottom - (firstTileX - 1) - 1;
			int rowCount = 2;
			int cellCount = viewTilesW + 2;
			int tileId;
			int aux;

			for (int row = 0; row < rowCount; row++)
			{
				for (int col = 0; col < cellCount - (row + 1) % 2; col++)
				{
					if (cellX >= 0 && cellX < mapWidth && cellY >= 0 && cellY < mapHeight)
					{
						if ((tileId = auxAt(cellX, cellY, true)) > 0)
						{
							addDrawEntry(0, mapHeight + cellX - cellY << 4, cellY + cellX << 3, tileId - 1);
						}

						if ((aux = auxAt(cellX, cellY, false)) > 0)
						{
							addDrawEntry(1, mapHeight + cellX - cellY << 4, cellY + cellX << 3, aux - 1);
						}

						int meta = metaAt(cellX, cellY);
						if (meta > 0)
						{
							addDrawEntry(2, mapHeight + cellX - cellY << 4, cellY + cellX << 3, meta - 1);
						}

					}
					(cellX)++;
					cellY--;
				}
				cellY += cellCount;
				(cellX) -= cellCount - 1;
			}
		}
		else if (mode == -1)	
		{
			// Empties the list and walks all 2 × (viewTilesH + 3) half-rows of the buffered area.
			drawCount = 0;

			int right = firstTileX; int bottom = firstTileY;
			int cellX = right - 1 + bottom - mapHeight / 2;
			int cellY = mapHeight / 2 + bottom - (firstTileX - 1) - 1;
			int cellCount = viewTilesW + 2;
			int rowCount = viewTilesH + 3;
			int tileId;
			int aux;

			for (int row = 0; row < rowCount << 1; row++)
			{
				// Half-rows alternate between cellCount - 1 and cellCount cells because rows of
				// diamonds are offset by half a tile.
				for (int col = 0; col < cellCount - (row + 1) % 2; col++)
				{
					if (cellX >= 0 && cellX < mapWidth && cellY >= 0 && cellY < mapHeight)
					{
						if ((tileId = auxAt(cellX, cellY, true)) > 0)
						{
							addDrawEntry(0, mapHeight + cellX - cellY << 4, cellY + cellX << 3, tileId - 1);
						}

						if ((aux = auxAt(cellX, cellY, false)) > 0)
						{
							addDrawEntry(1, mapHeight + cellX - cellY << 4, cellY + cellX << 3, aux - 1);
						}

						int meta = metaAt(cellX, cellY);
						if (meta > 0)
						{
							addDrawEntry(2, mapHeight + cellX - cellY << 4, cellY + cellX << 3, meta - 1);
						}

					}
					(cellX)++;
					cellY--;
				}
				cellY += cellCount;
				(cellX) -= cellCount - 1;
			}
		}
	}

	/**
	 * Draws one draw-list row at its stored position plus the camera offset (paint passes -viewX +
	 * 16 and -viewY). Type 1 passes 8192 as the last SpriteSheet argument, the same value type 2
	 * uses for a flipped object.
	 */
	private void drawEntry(Graphics g, int idx, int camX, int camY)
	{

		int screenX, screenY;

		if (drawList[idx][3] == 0)	
		{
			// The ±16 and ±8 terms cancel in the draw call; screenX and screenY only feed the
			// diagonal tests below.
			screenX = (drawList[idx][1] & 0xFFFF) + camX - (24 - 8);
			screenY = (drawList[idx][2] & 0xFFFF) + camY - (18 - 10);
			if (!simpleMode)
			{
				SpriteSheet.drawFrame(g, (spriteIds[drawList[idx][4]] >> 8) & 0xFF, spriteIds[drawList[idx][4]] & 0xFF, screenX + (24 - 8), screenY + (18 - 10), 0);
			}

			// Draws when screenX + 2·screenY ≤ 394, which keeps cells on one side of a diagonal
			// line across the screen.
			if (screenX + (screenY << 1) <= 416 - 22)
			{
				SpriteSheet.drawFrame(g, (spriteIds[drawList[idx][4]] >> 8) & 0xFF, spriteIds[drawList[idx][4]] & 0xFF, screenX + (24 - 8), screenY + (18 - 10), 0);
			}
		}
		else if (drawList[idx][3] == 1)	
		{
			screenX = (drawList[idx][1] & 0xFFFF) + camX;
			screenY = (drawList[idx][2] & 0xFFFF) + camY;
			// Outside simple mode a type 1 entry always draws and returns; in simple mode it draws
			// only where screenX - 2·screenY ≥ -154, the mirror-image diagonal.
			if (!simpleMode)
			{
				SpriteSheet.drawFrame(g, (spriteIds[drawList[idx][4]] >> 8) & 0xFF, spriteIds[drawList[idx][4]] & 0xFF, screenX - (24 - 8), screenY + (18 - 10), 8192);
				return;
			}
			if (screenX - (screenY << 1) >= -154)
			{
				SpriteSheet.drawFrame(g, (spriteIds[drawList[idx][4]] >> 8) & 0xFF, spriteIds[drawList[idx][4]] & 0xFF, screenX - (24 - 8), screenY + (18 - 10), 8192);
			}

		}
		else if (drawList[idx][3] == 2)	
		{
			// Objects are animated by GameCanvas.tick, and the flip byte of objectIds chooses 0 or
			// 8192.
			SpriteSheet.paintFrameAt(g, (objectIds[drawList[idx][4]] >> 8) & 0xFF, objectIds[drawList[idx][4]] & 0xFF, GameCanvas.tick, (drawList[idx][1] & 0xFFFF) + camX, (drawList[idx][2] & 0xFFFF) + camY, ((objectIds[drawList[idx][4]] >> 16) & 0xFF) == 0
					? 0
					: 8192);
		}
	}

	public final void paint(Graphics g)
	{
		int dx, dy;
		int w, h;

		if (needsRebuild)	
		{

			// The first rebuild allocates a 9 × 19 tile (288 × 304 pixel) image and a draw list of
			// 9 × 22 = 198 rows.
			if (mapImage == null)
			{

				viewTilesW = 9;
				viewTilesH = 19;
				mapPixelWidth = viewTilesW << 5;
				mapPixelHeight = viewTilesH << 4;
				mapImage = Image.createImage(mapPixelWidth, mapPixelHeight);
				mapGraphics = mapImage.getGraphics();
				// drawEmptyTile paints with this Graphics' current color, set here to black.
				mapGraphics.setColor(0);
				drawList = new short[viewTilesW * (viewTilesH + 3)][5];
				drawCount = 0;
			}

			// Integer division truncates toward zero, so a negative view steps one tile lower to
			// keep the first tile at or left of the view; for example viewX -10 gives 0 and then
			// -1.
			firstTileX = viewX / 32;
			firstTileY = viewY / 16;
			if (viewX < 0)
			{
				(firstTileX)--;
			}
			if (viewY < 0)
			{
				(firstTileY)--;
			}

			pixelOffsetX = 0;
			pixelOffsetY = 0;

			// Redraws the whole buffer from ring offset 0, then refills the draw list from
			// scratch.
			drawTileArea(firstTileX, firstTileY, viewTilesW, viewTilesH);
			needsRebuild = false;
			loadEdgeTiles(-1);
		}
		else
		{

			// The view's left edge moved past the buffer: step back one tile and move the ring
			// offset back (0 becomes 256 with a 288-pixel image), then draw the new column into
			// that slot. Only one column and one row can be replaced per paint.
			if (firstTileX << 5 > viewX)
			{
				(firstTileX)--;
				pixelOffsetX = (pixelOffsetX - 32 + mapPixelWidth) % mapPixelWidth;
				drawTileArea(firstTileX, firstTileY, 1, viewTilesH);
				loadEdgeTiles(0);
			}
			else if (firstTileX + viewTilesW << 5 < viewX + 240)
			{
				// The new right column maps to the ring slot of the old first column, so it is
				// drawn there before firstTileX advances.
				drawTileArea(firstTileX + viewTilesW, firstTileY, 1, viewTilesH);
				(firstTileX)++;
				pixelOffsetX = (pixelOffsetX + 32) % mapPixelWidth;
				loadEdgeTiles(4);
			}

			// Same pattern vertically, with 16-pixel rows and the 304-pixel image height.
			if (firstTileY << 4 > viewY)
			{
				(firstTileY)--;
				pixelOffsetY = (pixelOffsetY - 16 + mapPixelHeight) % mapPixelHeight;
				drawTileArea(firstTileX, firstTileY, viewTilesW, 1);
				loadEdgeTiles(6);
			}
			else if (firstTileY + viewTilesH << 4 < viewY + 274)
			{
				// The new bottom row takes the old top row's ring slot, then firstTileY advances.
				drawTileArea(firstTileX, firstTileY + viewTilesH, viewTilesW, 1);
				(firstTileY)++;
				pixelOffsetY = (pixelOffsetY + 16) % mapPixelHeight;
				loadEdgeTiles(2);
			}

		}

		// The background image is a ring buffer; draw it in up to four wrapped pieces
		dx = viewX - (firstTileX << 5) + pixelOffsetX;
		dy = viewY - (firstTileY << 4) + pixelOffsetY;
		// dx and dy locate the view inside the ring image. For example dx 100 gives w 188, so the
		// remaining 52 columns come from the image's left edge, drawn at screen x 188.
		w = Math.min(mapPixelWidth - dx, 240);
		h = Math.min(mapPixelHeight - dy, 274);

		// When this flag is set the ground is replaced by black and the draw list is skipped
		// below, so only entities are drawn.
		if (GameCanvas2.hasBonus)
		{
			g.setClip(0, 0, 240, 274);
			g.setColor(0);
			g.fillRect(0, 0, 240, 274);
		}
		else
		{
			g.setClip(0, 0, w, h);
			g.drawImage(mapImage, (-dx), (-dy), Graphics.TOP | Graphics.LEFT);
			// Bottom-right piece: when the view wraps both ways, the image's top-left corner is
			// drawn at (w, h).
			if (w < 240 && h < 274)
			{
				g.setClip(w, h, 240 - w, 274 - h);
				g.drawImage(mapImage, w, h, Graphics.TOP | Graphics.LEFT);
			}
			if (w < 240)
			{
				g.setClip(w, 0, 240 - w, h);
				g.drawImage(mapImage, w, (-dy), Graphics.TOP | Graphics.LEFT);
			}

			if (h < 274)
			{
				g.setClip(0, h, w, 274 - h);
				g.drawImage(mapImage, (-dx), h, Graphics.TOP | Graphics.LEFT);
			}
		}

		// Camera offset for drawEntry; entities receive viewX and viewY directly.
		int gridBaseX = (-viewX) + (24 - 8);
		int gridBaseY = (-viewY);

		// Each flag means its list is finished, so an empty list starts finished.
		boolean tilesDrawn = GameCanvas2.hasBonus ? true : (drawCount == 0);
		boolean entitiesDrawn = (GameCanvas2.entityCount == 0);

		int tilesIdx = 0;
		int entityIdx = 0;

		// Merge the sorted draw list with the entities by depth
		while (!tilesDrawn && !entitiesDrawn)
		{

			// On equal depth the entity draws first. The entities must already be in sortKey order
			// for the merge to give depth order.
			if (drawList[tilesIdx][0] < GameCanvas2.entities[entityIdx].sortKey())
			{
				drawEntry(g, tilesIdx, gridBaseX, gridBaseY);
				(tilesIdx)++;
				tilesDrawn = (tilesIdx == drawCount);
			}
			else
			{
				GameCanvas2.entities[entityIdx].draw(g, viewX, viewY);
				(entityIdx)++;
				entitiesDrawn = (entityIdx == GameCanvas2.entityCount);
			}
		}

		// Drains whichever list still has entries.
		if (!tilesDrawn)
		{
			while (!tilesDrawn)
			{
				drawEntry(g, tilesIdx, gridBaseX, gridBaseY);
				(tilesIdx)++;
				tilesDrawn = (tilesIdx == drawCount);
			}
		}
		else if (!entitiesDrawn)
		{
			while (!entitiesDrawn)
			{
				GameCanvas2.entities[entityIdx].draw(g, viewX, viewY);
				(entityIdx)++;
				entitiesDrawn = (entityIdx == GameCanvas2.entityCount);
			}
		}
	}

	/**
	 * Redraws numCols × numRows tiles, starting at tile (startX, startY), into mapImage at the
	 * ring position pixelOffsetX/pixelOffsetY. It walks 2 × numRows + 1 half-rows: even ones hold
	 * numCols + 1 diamonds shifted 16 pixels left, and odd ones hold numCols whole diamonds.
	 */
	private void drawTileArea(int startX, int startY, int numCols, int numRows)
	{
		int x, y, w, h;
		int spriteInfo, tileId, tileFlags, transform = 0;

		int cellX, cellY, rowIdx, colIdx;
		// Uses the same tile-to-cell conversion as loadEdgeTiles, starting one cell earlier so
		// that the first half-row covers the diamonds straddling the block's top edge.
		cellX = startX + startY - mapHeight / 2 - 1;
		cellY = mapHeight / 2 + startY - startX;
		y = pixelOffsetY - 8;

		for (rowIdx = 0; rowIdx < (numRows << 1) + 1; rowIdx++)
		{
			if (rowIdx % 2 == 0)	
			{

				x = pixelOffsetX - 16;
				for (colIdx = 0; colIdx < numCols + 1; colIdx++)
				{

					int offX, offY;
					// The top half-row keeps only its lower 8 pixels and the last half-row only
					// its upper 8. The first and last diamonds of an even half-row keep only their
					// inner 16 pixels, so a strip never paints over tiles outside itself.
					if (rowIdx == 0)
					{
						offY = y + 8;
						h = 8;	
					}
					else if (rowIdx == numRows << 1)	
					{
						offY = y;
						h = 8;
					}
					else
					{
						offY = y;
						h = 16;
					}

					if (colIdx == 0)	
					{
						offX = x + 16;
						w = 16;
					}
					else if (colIdx == numCols)
					{
						offX = x;
						w = 16;	
					}
					else
					{
						offX = x;
						w = 32;
					}

					if (cellX >= 0 && cellX < mapWidth && cellY >= 0 && cellY < mapHeight && (tileId = tileAt(cellX, cellY)) > 0)
					{
						// Grid values index tileData starting at 1; bits 7 and 8 become the two
						// booleans for flagsToTransform.
						spriteInfo = tileData[tileId - 1] & 0xFFFF;
						tileFlags = (spriteInfo >> 7) & 3;
						transform = SpriteSheet.flagsToTransform((tileFlags & 1) != 0, (tileFlags & 2) != 0);
						// A one-column strip can run past the image's bottom, so its clipped piece
						// is drawn again one image height up; a one-row strip wraps the same way
						// at the right edge. Larger areas draw whole diamonds.
						if (numCols == 1)
						{
							SpriteSheet.drawTile(mapGraphics, spriteInfo >> 9, spriteInfo & 0x7F, x, y, transform, offX, offY, w, h);
							if (offY + h > mapPixelHeight)
							{
								SpriteSheet.drawTile(mapGraphics, spriteInfo >> 9, spriteInfo & 0x7F, x, y - mapPixelHeight, transform, offX, offY - mapPixelHeight, w, h);
							}
						}
						else
						{
							if (numRows == 1)
							{
								SpriteSheet.drawTile(mapGraphics, spriteInfo >> 9, spriteInfo & 0x7F, x, y, transform, offX, offY, w, h);
								if (offX + w > mapPixelWidth)
								{
									SpriteSheet.drawTile(mapGraphics, spriteInfo >> 9, spriteInfo & 0x7F, x - mapPixelWidth, y, transform, offX - mapPixelWidth, offY, w, h);
								}
							}
							else
							{
								SpriteSheet.drawTileAt(mapGraphics, spriteInfo >> 9, spriteInfo & 0x7F, x, y, transform);
							}
						}
					}
					else
					{
						if (numCols == 1)
						{
							drawEmptyTileClipped(mapGraphics, x, y, offX, offY, w, h);
							if (offY + h > mapPixelHeight)
								drawEmptyTileClipped(mapGraphics, x, y - mapPixelHeight, offX, offY - mapPixelHeight, w, h);
						}
						else if (numRows == 1)
						{
							drawEmptyTileClipped(mapGraphics, x, y, offX, offY, w, h);
							if (offX + w > mapPixelWidth)
								drawEmptyTileClipped(mapGraphics, x - mapPixelWidth, y, offX - mapPixelWidth, offY, w, h);
						}
						else
						{
							drawEmptyTile(mapGraphics, x, y);
						}
					}
					// Moves one diamond right: x wraps around the ring image, and the cell steps
					// +1 x, -1 y.
					x = (x + 32) % mapPixelWidth;
					(cellX)++;
					cellY--;
				}
			}
			else	
			{

				x = pixelOffsetX;
				for (colIdx = 0; colIdx < numCols; colIdx++)
				{
					if (cellX >= 0 && cellX < mapWidth && cellY >= 0 && cellY < mapHeight && (tileId = tileAt(cellX, cellY)) > 0)
					{
						int flags = tileData[tileId - 1] & 0xFFFF;
						int param = (flags >> 7) & 3;
						spriteInfo = flags;
						transform = SpriteSheet.flagsToTransform((param & 1) != 0, (param & 2) != 0);
						SpriteSheet.drawTileAt(mapGraphics, spriteInfo >> 9, spriteInfo & 0x7F, x, y, transform);
					}
					else
					{
						drawEmptyTile(mapGraphics, x, y);
					}
					x = (x + 32) % mapPixelWidth;
					(cellX)++;
					cellY--;
				}
			}

			// Returns to the row start one cell further on: the net step alternates between +1
			// cellX and +1 cellY, so half-rows start 16 pixels right, then left, each 8 pixels
			// lower.
			cellX -= numCols;
			cellY += numCols + 1;
			// y wraps at the image height.
			y = (y + 8) % mapPixelHeight;
		}
	}

	// With flag 1 the grid is stored sparsely as sorted (key hi, key lo, value) triples
	private int tileAt(int x, int y)
	{
		// The key is the row-major cell index; for example (3, 2) on a 20-wide map is 43. Sparse
		// keys are 16 bits, so a larger index never matches and reads as defaultTile.
		int left = 0, right = (tileGrid.length / 3) - 1, middle;
		int key = y * mapWidth + x;

		if ((mapFlags & 0x1) != 0)	
		{

			while (left <= right)
			{
				middle = (left + right) / 2;
				int entryKey = ((tileGrid[middle * 3] & 0xFF) << 8) + (tileGrid[middle * 3 + 1] & 0xFF);
				if (key == entryKey)
				{
					return tileGrid[middle * 3 + 2] & 0xFF;	
				}
				else if (key > entryKey)
				{
					left = middle + 1;
				}
				else
				{
					right = middle - 1;
				}
			}

			return defaultTile;
		}
		else
		{
			// Dense grid with one unsigned byte per cell; callers bounds-check the cell first.
			return tileGrid[key] & 0xFF;
		}
	}

	/**
	 * With left true it reads cell x's own left slot after checking that x - 1 is on the map, and
	 * it returns -1 when x equals mapWidth. With left false it reads cell x's right slot. Any
	 * other off-map position gives 999; for example x 0 with left true fails because x - 1 is -1.
	 */
	public static int adjacentAt(int x, int y, boolean left)
	{
		if (left)
		{
			if (x == mapWidth)
			{
				return -1;
			}
			(x)--;
		}
		if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight)
		{
			return 999;
		}
		return auxAt(x + (left ? 1 : 0), y, left);
	}

	// With flag 4 the grid is stored sparsely as sorted (key hi, key lo, value) triples
	private static int auxAt(int x, int y, boolean left)
	{
		int leftIdx = 0;
		int rightIdx = (auxGrid.length / 3) - 1;
		int middle;
		// The key is twice the cell index plus 0 for the left slot or 1 for the right; for example
		// (3, 2) on a 20-wide map gives 86 or 87. The dense grid uses the same index.
		int key = ((y * mapWidth + x) << 1) + (left ? 0 : 1);

		if (((mapFlags) & 4) != 0)
		{

			while (leftIdx <= rightIdx)
			{
				middle = (leftIdx + rightIdx) / 2;
				int entryKey = (((auxGrid[middle * 3] & 0xFF) << 8) + ((auxGrid[middle * 3 + 1] & 0xFF)));
				if (key == entryKey)
				{
					return auxGrid[middle * 3 + 2] & 0xFF;
				}
				else if (key > entryKey)
				{
					leftIdx = middle + 1;
				}
				else
				{
					rightIdx = middle - 1;
				}
			}
			return defaultAux;
		}
		else
		{
			return auxGrid[key] & 0xFF;
		}
	}

	/**
	 * Same binary search over the always-sparse meta records; a missing cell yields defaultMeta.
	 */
	private int metaAt(int x, int y)
	{
		int leftIdx = 0;
		int rightIdx = (metaGrid.length / 3) - 1;
		int middle;
		int key = y * mapWidth + x;

		while (leftIdx <= rightIdx)
		{
			middle = (leftIdx + rightIdx) / 2;
			int entryKey = (((metaGrid[middle * 3] & 0xFF) << 8) + ((metaGrid[middle * 3 + 1] & 0xFF)));
			if (key == entryKey)
			{
				return metaGrid[middle * 3 + 2] & 0xFF;
			}
			else if (key > entryKey)
			{
				leftIdx = middle + 1;
			}
			else
			{
				rightIdx = middle - 1;
			}
		}
		return defaultMeta;
	}

	/**
	 * Fills a 32×16 diamond in the current color, clipped to its box. Row i of the top half spans
	 * 4(i + 1) pixels centered on the cell and row 14 - i mirrors it, so rows 0–14 are filled and
	 * row 15 stays empty.
	 */
	private static void drawEmptyTile(Graphics g, int sx, int sy)
	{
		g.setClip(sx, sy, (8 + 8) << 1, 8 + 8);
		sx += 14;
		int drawW = 4;
		for (int i = 0; i < 8; i++)
		{
			g.drawLine(sx, sy + i, sx + (drawW - 1), sy + i);
			g.drawLine(sx, sy + 16 - 2 - i, sx + (drawW - 1), sy + 16 - 2 - i);
			drawW += 4;
			sx -= 2;
		}
	}

	/**
	 * Same diamond, clipped to the given rectangle so that an edge strip paints only its part of a
	 * diamond.
	 */
	private static void drawEmptyTileClipped(Graphics g, int x, int y, int clipX, int clipY, int clipW, int clipH)
	{
		g.setClip(clipX, clipY, clipW, clipH);
		x += 14;
		int drawW = 4;
		for (int i = 0; i < 8; i++)
		{
			g.drawLine(x, y + i, x + (drawW - 1), y + i);
			g.drawLine(x, y + 16 - 2 - i, x + (drawW - 1), y + 16 - 2 - i);
			drawW += 4;
			x -= 2;
		}
	}

	/**
	 * After this, loadMap must run again before drawing, and the next paint has to take the
	 * rebuild path, which reallocates the image and the draw list.
	 */
	public final void release()
	{
		tileData = null;
		tileGrid = null;

		spriteIds = null;
		auxGrid = null;
		objectIds = null;
		metaGrid = null;

		mapImage = null;
		mapGraphics = null;

		drawList = null;
		drawCount = 0;
	}

	public final void loadLevelInfo(int levelId)
	{
		try
		{
			DataInputStream in;
			byte numLevels;

			in = new DataInputStream(getClass().getResourceAsStream("/wm.dat"));
			// The first byte is the level count n, followed by a table of n + 1 shorts. After
			// reading entry levelId, the rest of the table is skipped, so that entry is an offset
			// measured from the table's end.
			numLevels = in.readByte();
			in.skip(levelId << 1);
			in.skip(in.readShort() + ((numLevels - levelId) << 1));

			// Width is stored halved and is doubled here; height is used as stored.
			levelWidth = (in.readShort() << 2) / 2;
			levelHeight = (in.readShort() << 1) / 2;

			// The count variable is reused as the marker count.
			numLevels = in.readByte();
			markerData = new byte[numLevels * 7];
			in.readFully(markerData);

			// One label per marker plus one for the title.
			labelNames = new String[numLevels + 1];
			rectData = new byte[in.readByte() << 3];
			in.readFully(rectData);
			for (int i = 0; i < labelNames.length; i++)
			{
				labelNames[i] = in.readUTF();
			}

			in.close();
		}
		catch (Exception e)
		{
		}
		// Finds the marker for the current map. If the marker's fifth byte is zero the cursor
		// starts at the marker; otherwise the player's position is added as (posX - 16)/16 across
		// and posY/8 down.
		for (int i = 0; i < markerData.length; i += 7)
		{
			if (mapId == (markerData[i] & 0xFF))
			{
				if (markerData[i + 5] == 0)
				{
					cursorX = 0;
					cursorY = 0;
				}
				else
				{
					cursorX = (GameCanvas2.player.posX - 16) / 16;
					cursorY = GameCanvas2.player.posY / 8;
				}
				// Marker x minus its last byte is the x of the outline's left corner at half
				// scale; the doubling below converts it to overview pixels.
				cursorX += BinUtil.readUnsignedShort(markerData, i + 1) - (markerData[i + 6] & 0xFF);
				cursorY += BinUtil.readUnsignedShort(markerData, i + 3);
				break;
			}
		}
		cursorX <<= 1;

		// Levels wider than 190 pixels scroll: the cursor is centered and the offset clamped to
		// [-25, levelWidth - 215]. For example width 400 and cursorX 50 give -25. Narrower levels
		// are centered, which gives a negative offset.
		if (levelWidth + 50 > 240)
		{
			offsetX = Math.min(levelWidth - (240 - 25), Math.max(-25, cursorX - 120));
		}
		else
		{
			offsetX = (levelWidth - 240) / 2;
		}
		// Same rule vertically for the 320-pixel screen: center on cursorY and clamp to [-25,
		// levelHeight - 295].
		if (levelHeight + 50 > 320)
		{
			offsetY = Math.min(levelHeight - (320 - 25), Math.max(-25, cursorY - 160));
		}
		else
		{
			offsetY = (levelHeight - 320) / 2;
		}
	}

	/**
	 * paintOverview needs loadLevelInfo again after this.
	 */
	public final void releaseLabels()
	{
		labelNames = null;
		markerData = null;
		rectData = null;
	}

	public final void paintOverview(Graphics g)
	{
		int x, y, w, h;
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);

		// Markers and rectangles are clipped to the inner frame, leaving room for the arrows and
		// the title.
		g.setClip(7, 25, 226, 288);

		for (int i = 0; i < markerData.length; i += 7)
		{
			int levelId = markerData[i] & 0xFF;
			x = (BinUtil.readUnsignedShort(markerData, i + 1) << 1) - offsetX;
			y = BinUtil.readUnsignedShort(markerData, i + 3) - offsetY;
			w = markerData[i + 5] & 0xFF;
			h = markerData[i + 6] & 0xFF;
			// Only markers with both sizes above 9 get an outline, a diamond with corners top (x,
			// y), right (x + 2w - 2, y + w - 1), left (x - 2h + 2, y + h - 1) and bottom (x + 2(w
			// - h), y + w + h - 2). The visibility test uses its bounding box.
			if (w > 9 && h > 9 && isOnScreen(x - (h << 1), y, w + h << 1, w + h))
			{
				// Maps recorded as visited by loadMap are drawn green and the others gray.
				if (GameCanvas2.visitedMaps.get(levelId))
				{
					g.setColor(0xFF00);
				}
				else
				{
					g.setColor(0x888888);
				}
				g.drawLine(x, y, x + (w << 1) - 2, y + w - 1);
				g.drawLine(x, y, x - (h << 1) + 2, y + h - 1);
				g.drawLine(x + (w << 1) - 2, y + w - 1, x + (w - h << 1), y + (w + h) - 2);
				g.drawLine(x - (h << 1) + 2, y + h - 1, x + (w - h << 1), y + (w + h) - 2);

				g.setColor(0xFFFFFF);
				// Anchor 32 | 1 is Graphics.BOTTOM | HCENTER, so the label sits roughly centered
				// on the diamond.
				g.drawString(labelNames[i / 7], x + (w - h), y + (w + h) / 2 + GameCanvas.fontHeight / 2, 32 | 1);
			}
		}

		g.setColor(0);
		// Rectangles are filled black with a 2-pixel margin; min and abs accept the corners in
		// either order.
		for (int i = 0; i < rectData.length; i += 8)
		{
			x = (BinUtil.readUnsignedShort(rectData, i) << 1) - offsetX;
			y = BinUtil.readUnsignedShort(rectData, i + 2) - offsetY;
			w = (BinUtil.readUnsignedShort(rectData, i + 4) << 1) - offsetX;
			h = BinUtil.readUnsignedShort(rectData, i + 6) - offsetY;
			if (isOnScreen(Math.min(x, w), Math.min(y, h), Math.abs(x - w), Math.abs(y - h)))
			{
				g.fillRect(Math.min(x, w) - 2, Math.min(y, h) - 2, Math.abs(x - w) + 4, Math.abs(y - h) + 4);
			}
		}

		// The cursor is a red X drawn with three-pixel-wide strokes, shown for 5 ticks out of
		// every 10.
		if (GameCanvas.tick % 10 < 5 && isOnScreen(cursorX - offsetX - 5, cursorY - offsetY - 5, 10, 10))
		{
			g.setColor(0xFF0000);
			g.drawLine(cursorX - offsetX - 4, cursorY - offsetY - 5, cursorX - offsetX + 6, cursorY - offsetY + 5);
			g.drawLine(cursorX - offsetX + 4, cursorY - offsetY - 5, cursorX - offsetX - 6, cursorY - offsetY + 5);
			g.drawLine(cursorX - offsetX - 6, cursorY - offsetY - 5, cursorX - offsetX + 4, cursorY - offsetY + 5);
			g.drawLine(cursorX - offsetX + 6, cursorY - offsetY - 5, cursorX - offsetX - 4, cursorY - offsetY + 5);

			g.drawLine(cursorX - offsetX - 5, cursorY - offsetY - 5, cursorX - offsetX + 5, cursorY - offsetY + 5);
			g.drawLine(cursorX - offsetX + 5, cursorY - offsetY - 5, cursorX - offsetX - 5, cursorY - offsetY + 5);
		}

		g.setColor(0xFFFF00);
		g.setClip(0, 0, 240, 320);
		// Yellow arrows mark each edge that can still scroll; the limits match the clamps in
		// loadLevelInfo.
		if (offsetY > -25)
		{
			g.fillTriangle(120, 18, 115, 23, 125, 23);
		}
		if (offsetY < levelHeight - 295)
		{
			g.fillTriangle(120, 320, 115, 315, 125, 315);
		}
		if (offsetX > -25)
		{
			g.fillTriangle(0, 160, 5, 155, 5, 165);
		}
		if (offsetX < levelWidth - 215)
		{
			g.fillTriangle(240, 160, 235, 155, 235, 165);
		}

		// The last label is the title.
		g.drawString(labelNames[labelNames.length - 1], 4, 4, Graphics.TOP | Graphics.LEFT);
	}

	private static boolean isOnScreen(int x, int y, int w, int h)
	{
		// True when the rectangle touches the 240×320 screen, edges included.
		return x <= 240 && y <= 320 && (x + w) >= 0 && (y + h) >= 0;
	}

	public final void loadMap(int id)
	{
		// Loading does not redraw; a later setViewCenter triggers the rebuild that uses the new
		// grids.
		this.mapId = id;
		// Marked as visited before reading, so the overview shows it as visited even if the read
		// fails.
		GameCanvas2.visitedMaps.set(mapId);
		try
		{
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/maps.dat"));
			// Fields follow in a fixed order (size, flags, tileData, spriteIds, objectIds, then
			// the tile, aux and meta grids), and each read depends on the ones before it.
			BinUtil.seekMap(in, id);

			mapWidth = BinUtil.readVarInt(in);
			mapHeight = BinUtil.readVarInt(in);

			mapFlags = BinUtil.readVarInt(in);
			// Flag 2 ends the load after the header, leaving the earlier arrays in place with the
			// new size and flags.
			if ((mapFlags & 0x2) != 0)
			{

				in.close();
				return;
			}

			tileDataCount = BinUtil.readVarInt(in);
			tileData = new short[tileDataCount];
			for (int i = 0; i < tileDataCount; i++)
			{
				tileData[i] = BinUtil.readShort(in);
			}

			tileInfoCount = BinUtil.readVarInt(in);
			spriteIds = new int[tileInfoCount];
			for (int i = 0; i < tileInfoCount; i++)
			{
				spriteIds[i] = BinUtil.readVarInt(in);
			}

			objectInfoCount = BinUtil.readVarInt(in);
			objectIds = new int[objectInfoCount];
			for (int i = 0; i < objectInfoCount; i++)
			{
				objectIds[i] = BinUtil.readVarInt(in);
			}

			// Sparse grids carry a default value, a record count and 3-byte records; the dense
			// tile grid still stores a default value first.
			if ((mapFlags & 0x1) != 0)
			{
				defaultTile = BinUtil.readVarInt(in);
				tileRunCount = BinUtil.readShort(in);
				tileGrid = new byte[tileRunCount * 3];
				in.readFully(tileGrid);
			}
			else
			{
				defaultTile = BinUtil.readVarInt(in);
				tileGrid = new byte[mapHeight * mapWidth];
				in.readFully(tileGrid);
			}

			if ((mapFlags & 4) != 0)
			{
				defaultAux = BinUtil.readVarInt(in);
				auxRunCount = BinUtil.readShort(in);
				auxGrid = new byte[auxRunCount * 3];
				in.readFully(auxGrid);
			}
			else
			{
				// The dense aux grid has two bytes per cell and no default value.
				auxGrid = new byte[(mapWidth * mapHeight) << 1];
				in.readFully(auxGrid);
			}

			// The meta grid is always sparse.
			defaultMeta = BinUtil.readVarInt(in);
			metaRunCount = BinUtil.readShort(in);
			metaGrid = new byte[metaRunCount * 3];
			in.readFully(metaGrid);

			in.close();
		}
		catch (Exception e)
		{
		}
	}
}
