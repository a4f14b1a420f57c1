/*
 * Keeps a tile map scrolled vertically by drawing it into an off-screen frame a little larger than
 * the view, which is used as a wrap-around ring. init creates the frame and its DrawContext, and
 * loadMap and loadTiles read the map cells and tile images. Each scrollView call then redraws only
 * the rows or columns that entered the buffer, and fillBackground copies the buffer to the screen
 * in up to four pieces. All state is static and shared by these methods, and init and loadMap must
 * run before drawing, since drawing reads surface, frame, the map size and the cell data.
 */
package unnamed;

import java.io.IOException;

public final class TileScroller implements GameListener {
   private static GameFrame frame;
   private static DrawContext surface;
   static int viewWidth = GameListener.SCREEN_WIDTH;
   static int viewHeight = GameListener.SCREEN_HEIGHT;
   /**
    * One column more than the view needs when rounded up; a 240-pixel view gives (240+29)/30+1 = 9
    * columns, or 270 pixels. It is computed once, when the class loads, from the view size.
    */
   private static int bufferColumns = (viewWidth + 30 - 1) / 30 + 1;
   private static int bufferRows = (viewHeight + 30 - 1) / 30 + 1;
   private static int bufferWidth = bufferColumns * 30;
   private static int bufferHeight = bufferRows * 30;
   /**
    * Vertical scroll in map pixels; there is no horizontal counterpart, so scrollView treats the
    * view's left edge as map x 0.
    */
   static int scrollY;
   /**
    * Makes the next scrollView redraw the whole buffer; scrollView also sets it when a jump spans
    * a full buffer or more.
    */
   static boolean needsReset;
   /**
    * Map column and row held by buffer column ringX and row ringY; buffer row (ringY + k) mod
    * bufferRows holds map row tileY + k, likewise for columns, and every partial redraw keeps this
    * true.
    */
   private static int tileX;
   private static int tileY;
   private static int ringX;
   private static int ringY;
   private static int[] mapResourceIds = new int[]{25};
   private static int[] tilesetResourceIds = new int[]{26};
   private static SpriteSheet tileDrawer;
   private static int tileTypeCount;
   /**
    * Image id per tile type, indexed by a cell's first byte; a negative id draws nothing.
    */
   private static short[] tileImageIds;
   /**
    * Two bytes per cell, row by row: tile type, then transform flags.
    */
   private static byte[] tileMapData;
   private static int mapColumns;
   private static int mapRows;
   private static int mapCellCount;
   static int mapPixelHeight;

   public static void init() {
      // The frame matches the buffer size and surface draws into its image, so tiles drawn through
      // surface land in the buffer that fillBackground copies.
      frame = FrameFactory.createFrame(bufferWidth, bufferHeight);
      surface = new DrawContext();
      surface.setGraphics(frame.image.getGraphics());
   }

   // The off-screen buffer is used as a ring: only the columns and rows that scrolled into view are redrawn.
   static void scrollView() {
      // The horizontal pass runs first and updates ringX and tileX, so the vertical pass's
      // drawTileRow calls split at the new column seam.
      if(!needsReset) {
         int offsetX;
         int columnShift;
         int wrappedColumns;
         int sourceColumn;
         if((offsetX = -tileX * 30) < 0) {
            // Shift is the overlap rounded up: tileX = 2 gives offsetX = -60 and (29+60)/30 = 2
            // columns.
            if((columnShift = (29 - offsetX) / 30) >= bufferColumns) {
               needsReset = true;
            } else {
               ringX -= columnShift;
               tileX -= columnShift;
               if(ringX < 0) {
                  if((wrappedColumns = columnShift + ringX) != 0) {
                     sourceColumn = tileX - ringX;
                     drawTileColumn(0, wrappedColumns, sourceColumn);
                  }

                  ringX += bufferColumns;
                  drawTileColumn(ringX, columnShift - wrappedColumns, tileX);
               } else {
                  drawTileColumn(ringX, columnShift, tileX);
               }
            }
         } else if(offsetX > bufferWidth - viewWidth) {
            if((columnShift = (offsetX - (bufferWidth - viewWidth) + 29) / 30) >= bufferColumns) {
               needsReset = true;
            } else {
               // Past the end of the ring, fill to the end first and then the remainder from
               // column 0; tileX is still the old value here, so tileX + bufferColumns is the
               // first map column right of the buffer.
               if((wrappedColumns = ringX + columnShift - bufferColumns) >= 0) {
                  drawTileColumn(ringX, bufferColumns - ringX, tileX + bufferColumns);
                  if(wrappedColumns != 0) {
                     sourceColumn = tileX + bufferColumns + bufferColumns - ringX;
                     drawTileColumn(0, wrappedColumns, sourceColumn);
                  }

                  ringX = wrappedColumns;
               } else {
                  drawTileColumn(ringX, columnShift, tileX + bufferColumns);
                  ringX += columnShift;
               }

               tileX += columnShift;
            }
         }
      }

      int offsetY;
      int rowShift;
      int wrappedRows;
      int sourceRow;
      if(!needsReset) {
         // Above the buffer top: scrollY = 100 with tileY = 5 gives offsetY = -50 and rowShift =
         // (29+50)/30 = 2.
         if((offsetY = scrollY - tileY * 30) < 0) {
            if((rowShift = (29 - offsetY) / 30) >= bufferRows) {
               needsReset = true;
            } else {
               ringY -= rowShift;
               tileY -= rowShift;
               if(ringY < 0) {
                  // With ringY = 1 and rowShift = 2, ringY becomes -1, so buffer row 0 gets map
                  // row tileY + 1 and the last buffer row gets map row tileY, keeping the ring
                  // order.
                  if((wrappedRows = rowShift + ringY) != 0) {
                     sourceRow = tileY - ringY;
                     drawTileRow(0, wrappedRows, sourceRow);
                  }

                  ringY += bufferRows;
                  drawTileRow(ringY, rowShift - wrappedRows, tileY);
               } else {
                  drawTileRow(ringY, rowShift, tileY);
               }
            }
         } else if(offsetY > bufferHeight - viewHeight) {
            // The view's bottom passed the buffer's: a 320-pixel view has 12 buffer rows, 360
            // pixels, 40 spare, so offsetY = 41 gives rowShift = (1+29)/30 = 1.
            if((rowShift = (offsetY - (bufferHeight - viewHeight) + 29) / 30) >= bufferRows) {
               needsReset = true;
            } else {
               if((wrappedRows = ringY + rowShift - bufferRows) >= 0) {
                  drawTileRow(ringY, bufferRows - ringY, tileY + bufferRows);
                  if(wrappedRows != 0) {
                     sourceRow = tileY + bufferRows + bufferRows - ringY;
                     drawTileRow(0, wrappedRows, sourceRow);
                  }

                  ringY = wrappedRows;
               } else {
                  drawTileRow(ringY, rowShift, tileY + bufferRows);
                  ringY += rowShift;
               }

               tileY += rowShift;
            }
         }
      }

      // A reset rebuilds from ring position 0; tileY is clamped so the buffer stays above the last
      // map row, and tileX goes negative when the map is narrower than the buffer.
      if(needsReset) {
         needsReset = false;
         tileX = 0;
         if(mapColumns < bufferColumns) {
            tileX = mapColumns - bufferColumns;
         }

         if((tileY = scrollY / 30) > mapRows - bufferRows) {
            tileY = mapRows - bufferRows;
         }

         ringX = 0;
         ringY = 0;
         drawTileRegion(0, 0, bufferColumns, bufferRows, tileX, tileY);
      }
   }

   private static void drawTileColumn(int bufferColumn, int columnCount, int mapColumn) {
      // A column crosses the row seam, so buffer rows before ringY take the map rows after the
      // ring's bottom, and rows from ringY on start at tileY.
      if(ringY > 0) {
         drawTileRegion(bufferColumn, 0, columnCount, ringY, mapColumn, tileY + bufferRows - ringY);
         drawTileRegion(bufferColumn, ringY, columnCount, bufferRows - ringY, mapColumn, tileY);
      } else {
         drawTileRegion(bufferColumn, 0, columnCount, bufferRows, mapColumn, tileY);
      }
   }

   private static void drawTileRow(int bufferRow, int rowCount, int mapRow) {
      // Same split for a row crossing the column seam at ringX.
      if(ringX > 0) {
         drawTileRegion(0, bufferRow, ringX, rowCount, tileX + bufferColumns - ringX, mapRow);
         drawTileRegion(ringX, bufferRow, bufferColumns - ringX, rowCount, tileX, mapRow);
      } else {
         drawTileRegion(0, bufferRow, bufferColumns, rowCount, tileX, mapRow);
      }
   }

   private static void drawTileRegion(int column, int row, int columns, int rows, int mapX, int mapY) {
      int left = column * 30;
      int top = row * 30;
      int width = columns * 30;
      int height = rows * 30;
      // Clipping to the region keeps tile drawing off buffer cells that still hold valid content.
      surface.setClip(left, top, width, height);
      // A one-column region steps down the map by mapColumns per tile; a 1x1 region also takes
      // this branch.
      if(columns == 1) {
         int bottom = top + height;
         int index = mapX + mapY * mapColumns;

         for(int y = top; y < bottom; y += 30) {
            drawTile(index, left, y);
            index += mapColumns;
         }
      } else if(rows == 1) {
         int right = left + width;
         int index = mapX + mapY * mapColumns;
         // Only this branch folds a negative start index forward by one map of cells; drawTile
         // wraps each index again anyway.
         if(index < 0) {
            index += mapColumns * mapRows;
         }

         for(int x = left; x < right; x += 30) {
            drawTile(index, x, top);
            ++index;
         }
      } else {
         int right = left + width;
         int bottom = top + height;
         int index = mapX + mapY * mapColumns;

         for(int y = top; y < bottom; y += 30) {
            int cell = index;

            for(int x = left; x < right; x += 30) {
               drawTile(cell, x, y);
               ++cell;
            }

            index += mapColumns;
         }
      }

   }

   static void fillBackground(DrawContext context) {
      // (drawX, drawY) is where map tile (tileX - ringX, tileY - ringY) sits in view space. When
      // the buffer wraps, the frame is drawn up to four times: main, right, bottom and corner
      // pieces.
      int drawX = (tileX - ringX) * 30;
      // Example: tileY = 3, ringY = 1, scrollY = 101 gives drawY = -41; with a 360-pixel buffer in
      // a 320-pixel view, bottomHeight = 1, so buffer row 0, holding map row 14, is repeated in a
      // 1-pixel strip at y = 319.
      int drawY = (tileY - ringY) * 30 - scrollY;
      int wrapX;
      int rightWidth;
      int bottomHeight;
      // A positive rightWidth means the copy at drawX ends before the view's right edge, so a
      // second copy at drawX + bufferWidth fills the gap.
      if((rightWidth = viewWidth - bufferWidth - drawX) > 0) {
         wrapX = drawX + bufferWidth;
         if((bottomHeight = viewHeight - bufferHeight - drawY) > 0) {
            int wrapY = drawY + bufferHeight;
            context.setClip(0, 0, wrapX, wrapY);
            context.drawFrame(frame, drawX, drawY, 0);
            context.setClip(0, wrapY, wrapX, bottomHeight);
            context.drawFrame(frame, drawX, wrapY, 0);
            // The right piece is clipped to full view height; the corner piece drawn next covers
            // its lower part.
            context.setClip(wrapX, 0, rightWidth, viewHeight);
            context.drawFrame(frame, wrapX, drawY, 0);
            context.setClip(wrapX, wrapY, rightWidth, bottomHeight);
            context.drawFrame(frame, wrapX, wrapY, 0);
         } else {
            context.setClip(0, 0, wrapX, viewHeight);
            context.drawFrame(frame, drawX, drawY, 0);
            context.setClip(wrapX, 0, rightWidth, viewHeight);
            context.drawFrame(frame, wrapX, drawY, 0);
         }
      } else if((bottomHeight = viewHeight - bufferHeight - drawY) > 0) {
         int wrapY = drawY + bufferHeight;
         context.setClip(0, 0, viewWidth, wrapY);
         context.drawFrame(frame, drawX, drawY, 0);
         context.setClip(0, wrapY, viewWidth, bottomHeight);
         context.drawFrame(frame, drawX, wrapY, 0);
      } else {
         context.setClip(0, 0, viewWidth, viewHeight);
         context.drawFrame(frame, drawX, drawY, 0);
      }

   }

   static void unloadTiles() {
      // A second call does nothing, since the field is already null.
      if(tileDrawer != null) {
         tileDrawer.release();
         tileDrawer = null;
      }

   }

   static void loadTiles(int id, int flags) {
      // Any exception ends loading with no report, and tileDrawer keeps the sheet created at the
      // start.
      try {
         tileDrawer = new SpriteSheet();
         DataReader reader = new DataReader(mapResourceIds[0]);
         tileDrawer.load(reader);
         reader.close();
         GameEngine.initSprite(tileDrawer, tilesetResourceIds[0], 0);
         SpriteSheet.setTarget(surface);
      } catch (Exception e) {
      }

   }

   private static void drawTile(int cell, int x, int y) {
      // Indices wrap over the whole map both ways; for 100 cells, -3 becomes 97 and 105 becomes 5.
      while(cell < 0) {
         cell += mapCellCount;
      }

      if(cell >= mapCellCount) {
         cell %= mapCellCount;
      }

      int offset = cell << 1;
      // The range check skips cells whose byte pair lies beyond tileMapData.
      if(offset >= 0 && offset < tileMapData.length) {
         int tileType;
         short imageId;
         // Type 255 marks an empty cell.
         if((tileType = tileMapData[offset] & 255) != 255 && (imageId = tileImageIds[tileType]) >= 0) {
            int flags = tileMapData[offset + 1] & 255;
            int drawX = x;
            int drawY = y;
            // The tile's transform flags move its anchor by one tile width or height.
            if((flags & 4) != 0) {
               // With bit 4 set, bit 1 picks moving down over moving right; otherwise bits 1 and 2
               // move right and down independently.
               if((flags & 1) != 0) {
                  drawY += 30;
               } else {
                  drawX += 30;
               }
            } else {
               if((flags & 1) != 0) {
                  drawX += 30;
               }

               if((flags & 2) != 0) {
                  drawY += 30;
               }
            }

            // The draw target is set through a static call, so it is reselected before every tile.
            SpriteSheet.setTarget(surface);
            tileDrawer.drawFrame(imageId, drawX, drawY, flags);
         }

      }
   }

   static void clearTileData() {
      tileImageIds = null;
      tileMapData = null;
   }

   static int loadMap(int index) {
      try {
         // Reads, in order, a start row, an unsigned byte count of tile types, one short per type,
         // unsigned byte column and row counts, then two bytes per cell; returns the start row, or
         // 0 if a read throws, leaving fields set before the failure changed.
         DataReader reader = new DataReader(27);
         int startRow = reader.read();
         tileImageIds = new short[tileTypeCount = reader.read() & 255];

         for(int i = 0; i < tileTypeCount; ++i) {
            tileImageIds[i] = reader.readShort();
         }

         mapColumns = reader.read() & 255;
         mapRows = reader.read() & 255;
         // mapCellCount is the wrap length drawTile uses.
         mapCellCount = mapColumns * mapRows;
         mapPixelHeight = mapRows * 30;
         tileMapData = GameEngine.readByteArray(reader, mapCellCount << 1, new byte[mapCellCount << 1]);
         reader.close();
         return startRow;
      } catch (Exception e) {
         return 0;
      }
   }

   static void skipTileHeader(DataReader reader) throws IOException {
      // Discards six readShort values, so the reader must sit at the start of that header.
      reader.readShort();
      reader.readShort();
      reader.readShort();
      reader.readShort();
      reader.readShort();
      reader.readShort();
   }

   static void skipMapHeader(DataReader reader) throws IOException {
      // Discards five readShort values, then four read values, from the header's start.
      reader.readShort();
      reader.readShort();
      reader.readShort();
      reader.readShort();
      reader.readShort();
      reader.read();
      reader.read();
      reader.read();
      reader.read();
   }
}
