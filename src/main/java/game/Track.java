/*
 * Holds a race track built on a grid of tiles, each stored as one byte with a type in its low six
 * bits and a quarter-turn rotation in its top two bits, plus an ordered loop of path tiles and a
 * seven-row timing table. Per-type geometry is parsed from resource files in the constructor:
 * vertices, wall edges, push-off offsets and route polylines, all in unrotated tile-local space
 * and selected through actionMap by tile type. Wall tests, surface heights and route walkers
 * rotate between that local space and world space using each tile's rotation bits. The static
 * posX/posY and offsetX/offsetY act as shared output registers, so callers read them right after
 * each call. loadFromBytes must run before any query or draw method, because those read tileData
 * and pathNodes.
 */
package game;

public final class Track {
   /**
    * World units along one tile edge. Decoded vertex and route bytes are scaled to this size as
    * well.
    */
   public static final int TILE_SIZE = 33100;
   public static final int TILE_SIZE_HALF;
   /**
    * Row-major, one byte per tile at width * tileY + tileX.
    */
   public byte[] tileData;
   public int width;
   public int height;
   /**
    * Tile indices in driving order, treated as a loop: index arithmetic wraps modulo the length.
    */
   public short[] pathNodes;
   public byte[] checkpoints;
   public byte[] extras;
   public int[] finishTimes;
   public boolean[] finished;
   /**
    * Seven rows of equal length stored row-major, so row r starts at r * rowLength.
    */
   public int[] segmentData;
   public int initialSpeed;
   public int initialDelay;
   /**
    * Geometry arrays are indexed by the table number from actionMap. There are 12 slots, and
    * loadPathTables fills 0 to 8.
    */
   private int[][] vertexTable;
   private byte[][] edgeIndices;
   private byte[][] edgeOffsets;
   private int[][][] pathTables;
   /**
    * Each table holds 32x32 height bytes in row-major order.
    */
   public byte[][] slopeTables;
   public ModelActor[] actors;
   /**
    * Maps a tile type to a geometry table index.
    */
   public byte[] actionMap;
   /**
    * One entry per path node, each 1 or -1 as chosen by pickTurnDirection.
    */
   public byte[] turnInfo;
   private long totalLength;
   /**
    * Entry i is RaceScene.distanceSquared between the first and last point of route 0 on path node
    * i; totalLength is their sum.
    */
   private long[] segmentLengths;
   /**
    * Output of the coordinate helpers, overwritten by every call.
    */
   public static int posX;
   public static int posY;
   /**
    * The last push-off offset written by applyHitOffset, already rotated into world orientation.
    */
   public static int offsetX;
   public static int offsetY;

   static {
      TILE_SIZE_HALF = TILE_SIZE >> 1;
   }

   // Rotates (x, y) inside a square of the given size by rotation quarter turns; result in posX/posY.
   private static void rotateCoords(int x, int y, int rotation, int size) {
      // Example with size 32 and rotation 1: (0, 5) becomes (5, 31).
      switch(rotation) {
      case 0:
         posX = x;
         posY = y;
         break;
      case 1:
         posX = y;
         posY = size - 1 - x;
         break;
      case 2:
         posX = size - 1 - x;
         posY = size - 1 - y;
         break;
      case 3:
         posX = size - 1 - y;
         posY = x;
      }

   }

   // Inverse of rotateCoords.
   private static void rotateCoordsFlipped(int x, int y, int rotation, int size) {
      // Example with size 32 and rotation 1: (5, 31) becomes (0, 5), undoing rotateCoords.
      switch(rotation) {
      case 0:
         posX = x;
         posY = y;
         break;
      case 1:
         posY = x;
         posX = size - 1 - y;
         break;
      case 2:
         posX = size - 1 - x;
         posY = size - 1 - y;
         break;
      case 3:
         posY = size - 1 - x;
         posX = y;
      }

   }

   /**
    * Adding half a tile puts tile centers on multiples of TILE_SIZE. For example x = 20000 gives
    * (20000 + 16550) / 33100 = column 1. There is no bounds check, so callers must keep the point
    * on the grid.
    */
   public final int toTileIndex(int x, int y) {
      int tileX = (x + TILE_SIZE_HALF) / TILE_SIZE;
      int tileY = (y + TILE_SIZE_HALF) / TILE_SIZE;
      return this.width * tileY + tileX;
   }

   /**
    * Writes the tile's minimum corner, which is the origin of tile-local coordinates. With width
    * 10, tile 23 is column 3, row 2, giving posX 82750 and posY 49650.
    */
   public final void placeAtTile(int tile) {
      posX = tile % this.width * TILE_SIZE - TILE_SIZE_HALF;
      posY = tile / this.width * TILE_SIZE - TILE_SIZE_HALF;
   }

   /**
    * Linear scan that returns the first matching node, or -1 when the tile is not on the path.
    */
   public final int findPathIndex(int tile) {
      for(int i = 0; i < this.pathNodes.length; ++i) {
         if(this.pathNodes[i] == tile) {
            return i;
         }
      }

      return -1;
   }

   public final int getPathLength() {
      return this.pathNodes.length;
   }

   /**
    * Masking with 3 after the shift keeps the result at 0 to 3 even when the byte is negative.
    */
   private static byte getTurnBits(byte tile) {
      return (byte)(tile >> 6 & 3);
   }

   public static byte getTileType(byte tile) {
      return (byte)(63 & tile);
   }

   /**
    * actionMap has one slot per actor, so at least 12 actors are needed. Types that are not
    * listed, as well as types 1, 7 and 8, use table 0.
    */
   public Track(ModelActor[] actors) {
      this.actors = actors;
      this.actionMap = new byte[this.actors.length];
      this.actionMap[1] = 0;
      this.actionMap[2] = 4;
      this.actionMap[3] = 5;
      this.actionMap[4] = 6;
      this.actionMap[5] = 7;
      this.actionMap[6] = 8;
      this.actionMap[7] = 0;
      this.actionMap[8] = 0;
      this.actionMap[9] = 1;
      this.actionMap[10] = 2;
      this.actionMap[11] = 3;
      this.slopeTables = new byte[1][];
      this.slopeTables[0] = ResourceLoader.getInstance().readFile("slope.raw");
      this.loadPathTables();
   }

   /**
    * Entry 0 is first set to 1 and then replaced using the last node as its predecessor, closing
    * the loop. count must be at least 1.
    */
   private void buildTurnTable(int count) {
      this.turnInfo = new byte[count];

      for(int i = 0; i < count; ++i) {
         switch(i) {
         case 0:
            this.turnInfo[i] = 1;
            break;
         default:
            this.turnInfo[i] = this.pickTurnDirection(this.pathNodes[i - 1], this.pathNodes[i]);
         }
      }

      this.turnInfo[0] = this.pickTurnDirection(this.pathNodes[count - 1], this.pathNodes[0]);
   }

   /**
    * Each node uses route 0 of its tile. The last point sits at index (steps - 1) * 2, so a
    * 5-point route ends at index 8.
    */
   private void computeSegmentLengths() {
      this.totalLength = 0L;
      this.segmentLengths = new long[this.pathNodes.length];

      for(int i = 0; i < this.pathNodes.length; ++i) {
         this.setWalkerSegment(this.pathNodes[i], 0, 0);
         int startX = posX;
         int startY = posY;
         int steps = this.getRouteSteps(this.pathNodes[i], 0);
         this.setWalkerSegment(this.pathNodes[i], 0, (steps - 1) * 2);
         int endX = posX;
         int endY = posY;
         this.segmentLengths[i] = RaceScene.distanceSquared(startX, startY, endX, endY);
         this.totalLength += this.segmentLengths[i];
      }

   }

   /**
    * point is an even index into route 0 of the node at pathIndex.
    */
   public final long measureSegment(int x, int y, int pathIndex, int point) {
      this.setWalkerSegment(this.pathNodes[pathIndex], 0, point);
      return RaceScene.distanceSquared(posX, posY, x, y);
   }

   // 1 if the next tile's route starts on the side nearer the previous tile, -1 otherwise.
   private byte pickTurnDirection(short previousTile, short tile) {
      // Distances are measured from the previous tile's minimum corner, because placeAtTile writes
      // that corner, and compared with the first and last points of route 1. The tile's table must
      // therefore have at least two routes.
      this.placeAtTile(previousTile);
      int originX = posX;
      int originY = posY;
      this.setWalkerSegment(tile, 1, 0);
      int startX = posX;
      int startY = posY;
      this.setWalkerSegment(tile, 1, (this.getRouteSteps(tile, 1) - 1) * 2);
      int endX = posX;
      int endY = posY;
      return (byte)(RaceScene.distanceSquared(originX, originY, startX, startY) <= RaceScene.distanceSquared(originX, originY, endX, endY)?1:-1);
   }

   /**
    * Layout: width and height as signed bytes, then width*height tile bytes, a short node count
    * and the nodes, an unsigned-byte checkpoint count and the checkpoints, an unsigned-byte extra
    * count and the extras, then 1 + 3*extras ints for row 0. A width or height above 127 reads as
    * negative.
    */
   public final void loadFromBytes(byte[] data) {
      int pos = 0;
      this.width = data[pos++];
      this.height = data[pos++];
      // The grid is stored row-major, exactly width * height bytes.
      this.tileData = new byte[this.width * this.height];
      System.arraycopy(data, pos, this.tileData, 0, this.tileData.length);
      pos += this.tileData.length;
      this.pathNodes = new short[RaceScene.readShort(data, pos)];
      pos += 2;

      for(int i = 0; i < this.pathNodes.length; ++i) {
         this.pathNodes[i] = RaceScene.readShort(data, pos);
         pos += 2;
      }

      // Both counts are masked to the range 0 to 255.
      this.checkpoints = new byte[255 & data[pos++]];

      int i;
      for(i = 0; i < this.checkpoints.length; ++i) {
         this.checkpoints[i] = data[pos++];
      }

      this.extras = new byte[255 & data[pos++]];

      for(i = 0; i < this.extras.length; ++i) {
         this.extras[i] = data[pos++];
      }

      // Each row holds 1 + 3 ints per extra; for example 2 extras give 7 ints per row and 49 in
      // total.
      int rowLength = 1 + this.extras.length * 3;
      this.segmentData = new int[rowLength * 7];

      // Only row 0 is read from the data. With no extras the row has one int, so initialSpeed and
      // initialDelay keep their previous values.
      for(i = 0; i < rowLength; ++i) {
         this.segmentData[i] = RaceScene.readInt(data, pos);
         switch(i) {
         case 2:
            this.initialSpeed = this.segmentData[i];
            break;
         case 3:
            this.initialDelay = this.segmentData[i];
         }

         pos += 4;
      }

      this.finishTimes = new int[7];
      this.finished = new boolean[7];

      // Finish times increase by up to 5000 each, and the first is initialDelay in thousandths.
      for(int row = 0; row < 7; ++row) {
         switch(row) {
         case 0:
            this.finishTimes[row] = this.initialDelay * 1000;
            break;
         default:
            this.finishTimes[row] = this.finishTimes[row - 1] + RaceScene.randomUpTo(5000);
         }

         this.finished[row] = false;
      }

      // The jitter is added after initialSpeed and initialDelay were captured, so those fields
      // hold the values before jitter.
      int delay = 0;

      // The jitter accumulates along the row, so row 0 stays non-decreasing. The bound shrinks as
      // GameMIDlet.championship rises and is zero when it is 2.
      for(int j = 0; j < rowLength; ++j) {
         delay += RaceScene.randomUpTo(700 * (2 - GameMIDlet.championship));
         this.segmentData[j] += delay;
      }

      // Each row is built from the one above it, so rows must be filled in ascending order after
      // row 0 is final.
      for(int row = 1; row < 7; ++row) {
         this.generateRowOffsets(row);
      }

      // Both steps read pathNodes, tileData and the route tables, so they run last.
      this.buildTurnTable(this.pathNodes.length);
      this.computeSegmentLengths();
   }

   /**
    * The added amount accumulates along the row, so later columns drift further from the row
    * above.
    */
   private void generateRowOffsets(int row) {
      int delay = 0;
      int rowLength = this.segmentData.length / 7;

      for(int i = 0; i < rowLength; ++i) {
         delay += RaceScene.randomUpTo(5000);
         this.segmentData[row * rowLength + i] = this.segmentData[(row - 1) * rowLength + i] + delay;
      }

   }

   /**
    * Times before firstRow keep their values. Times from firstRow onward are rebuilt as an
    * increasing chain starting just after start.
    */
   public final void resetFinishTimes(int start, int firstRow) {
      // The finished flags are left unchanged.
      for(int row = 0; row < 7; ++row) {
         if(row >= firstRow) {
            if(row == firstRow) {
               this.finishTimes[row] = start + RaceScene.randomUpTo(5000);
            } else {
               this.finishTimes[row] = this.finishTimes[row - 1] + RaceScene.randomUpTo(5000);
            }
         }
      }

   }

   /**
    * actionMap only holds values 0 to 8, so slots 9 to 11 stay unused.
    */
   private void loadPathTables() {
      this.vertexTable = new int[12][];
      this.edgeIndices = new byte[12][];
      this.edgeOffsets = new byte[12][];
      this.pathTables = new int[12][][];
      this.parsePathTable(0, ResourceLoader.getInstance().readFile("boxes.v"));
      this.parsePathTable(1, ResourceLoader.getInstance().readFile("turn180_01.v"));
      this.parsePathTable(2, ResourceLoader.getInstance().readFile("turn180_02.v"));
      this.parsePathTable(3, ResourceLoader.getInstance().readFile("turn180_03.v"));
      this.parsePathTable(4, ResourceLoader.getInstance().readFile("easyTurn_01.v"));
      this.parsePathTable(5, ResourceLoader.getInstance().readFile("easyTurn_02.v"));
      this.parsePathTable(6, ResourceLoader.getInstance().readFile("easyTurn_03.v"));
      this.parsePathTable(7, ResourceLoader.getInstance().readFile("hardTurn_01.v"));
      this.parsePathTable(8, ResourceLoader.getInstance().readFile("hardTurn_02.v"));
   }

   /**
    * Vertex bytes are scaled by 255, so byte 255 maps exactly to TILE_SIZE; route bytes use 256.
    * Edge offsets share the edges' index layout, so the offset for the edge at even index i sits
    * at i and i + 1.
    */
   private void parsePathTable(int table, byte[] data) {
      int pos = 0;
      this.vertexTable[table] = new int[data[pos++] << 1];

      for(int i = 0; i < this.vertexTable[table].length; i += 2) {
         this.vertexTable[table][i] = (255 & data[pos++]) * TILE_SIZE / 255;
         this.vertexTable[table][i + 1] = (255 & data[pos++]) * TILE_SIZE / 255;
      }

      this.edgeIndices[table] = new byte[data[pos++] << 1];

      for(int i = 0; i < this.edgeIndices[table].length; ++i) {
         this.edgeIndices[table][i] = data[pos++];
      }

      this.edgeOffsets[table] = new byte[this.edgeIndices[table].length];

      for(int i = 0; i < this.edgeOffsets[table].length; i += 2) {
         this.edgeOffsets[table][i] = data[pos++];
         this.edgeOffsets[table][i + 1] = data[pos++];
      }

      byte pathCount = data[pos++];
      this.pathTables[table] = new int[pathCount][];

      for(int path = 0; path < pathCount; ++path) {
         byte pointCount = data[pos++];
         this.pathTables[table][path] = new int[pointCount << 1];
         // largest coordinate a byte decodes to at this scale
         int edge = 32970;

         for(int i = 0; i < pointCount * 2; i += 2) {
            // Example: byte 128 decodes to 128 * 33100 / 256 = 16550, the tile middle.
            this.pathTables[table][path][i] = (255 & data[pos++]) * TILE_SIZE / 256;
            this.pathTables[table][path][i + 1] = (255 & data[pos++]) * TILE_SIZE / 256;
            // push path endpoints lying on the tile border slightly past it
            if(i == 0 || i == pointCount * 2 - 2) {
               if(this.pathTables[table][path][i] == 0) {
                  this.pathTables[table][path][i] = -500;
               }

               if(this.pathTables[table][path][i + 1] == 0) {
                  this.pathTables[table][path][i + 1] = -500;
               }

               if(this.pathTables[table][path][i] == edge) {
                  this.pathTables[table][path][i] = edge + 500;
               }

               if(this.pathTables[table][path][i + 1] == edge) {
                  this.pathTables[table][path][i + 1] = edge + 500;
               }
            }
         }
      }

   }

   /**
    * Type 0 draws nothing. Tile models sit at the tile center (column * TILE_SIZE, row *
    * TILE_SIZE) and turn by -1024 per rotation step, matching the quarter turns of rotateCoords.
    * Any exception from the actor's render is ignored so the remaining tiles still draw.
    */
   private void drawTile(int tile) {
      Renderer.beginFrame();
      byte value = this.tileData[tile];
      byte rotation = getTurnBits(value);
      byte type;
      if((type = getTileType(value)) != 0) {
         Renderer.cameraTransform.translate(tile % this.width * TILE_SIZE, 0, tile / this.width * TILE_SIZE);
         Renderer.cameraTransform.rotate(0, 4096, 0, -1024 * rotation);

         try {
            this.actors[type].render();
         } catch (Exception e) {
            ;
         }
      }

      Renderer.endFrame();
   }

   public final void drawAroundPlayer() {
      // RaceScene.camera.tileIndex is used as a position in pathNodes, not as a grid index.
      byte type = getTileType(this.tileData[this.pathNodes[RaceScene.camera.tileIndex]]);
      int current = RaceScene.camera.tileIndex;
      byte range;
      if(type != 2 && type != 3) {
         range = 3;
      } else {
         range = 4;
      }

      // Draws 2 * range - 1 nodes centered on the current one. For example, with range 3 at index
      // 0 of 20 nodes, offsets -2 to 2 give indices 18, 19, 0, 1 and 2 after RaceScene.mod.
      for(int offset = -range + 1; offset <= range - 1; ++offset) {
         int index = RaceScene.mod(current + offset, this.pathNodes.length);

         try {
            this.drawTile(this.pathNodes[index]);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }

   public final void drawAll() {
      Renderer.beginFrame();
      // Centers the grid on the origin. For example, width 5 shifts x by -(4 * 33100) >> 1 =
      // -66200.
      Renderer.cameraTransform.translate(-((this.width - 1) * TILE_SIZE) >> 1, 0, -((this.height - 1) * TILE_SIZE) >> 1);

      for(int row = 0; row < this.height; ++row) {
         for(int column = 0; column < this.width; ++column) {
            this.drawTile(this.width * row + column);
         }
      }

      Renderer.endFrame();
   }

   /**
    * The half-tile shift makes x % TILE_SIZE the tile-local position. Points off the grid, empty
    * tiles and types without a slope table all give 0.
    */
   public final int sampleSurface(int x, int y) {
      x += TILE_SIZE_HALF;
      y += TILE_SIZE_HALF;
      int tileX = x / TILE_SIZE;
      int tileY = y / TILE_SIZE;
      if(tileX < this.width && tileX >= 0 && tileY < this.height && tileY >= 0) {
         int tile = this.width * tileY + tileX;
         byte value = this.tileData[tile];
         byte rotation = getTurnBits(value);
         byte type;
         if((type = getTileType(value)) == 0) {
            return 0;
         } else {
            switch(type) {
            case 7:
               return this.sampleHeight(this.slopeTables[0], rotation, x % TILE_SIZE, y % TILE_SIZE);
            case 12:
               return this.sampleHeight(this.slopeTables[1], rotation, x % TILE_SIZE, y % TILE_SIZE);
            case 13:
               return this.sampleHeight(this.slopeTables[2], rotation, x % TILE_SIZE, y % TILE_SIZE);
            case 14:
               return this.sampleHeight(this.slopeTables[3], rotation, x % TILE_SIZE, y % TILE_SIZE);
            default:
               return 0;
            }
         }
      } else {
         return 0;
      }
   }

   // Interpolates the 32x32 height map at a position inside a tile.
   private int sampleHeight(byte[] heights, int rotation, int x, int y) {
      long localX = x;
      long localY = y;
      int cellX = x % TILE_SIZE;
      int cellY = y % TILE_SIZE;
      // The cell is the local position times 32 over TILE_SIZE, so local 16550 lands in cell 16.
      // It is then rotated in the 32-wide grid to match the tile.
      rotateCoords(cellX * 32 / TILE_SIZE, cellY * 32 / TILE_SIZE, rotation, 32);
      cellX = posX;
      cellY = posY;
      rotateCoords((int)localX, (int)localY, rotation, TILE_SIZE);
      localX = posX;
      localY = posY;
      // 1059200 is TILE_SIZE * 32 in the same 10-bit fixed point
      long baseX = (localX << 10) / 1059200L * 1059200L;
      long baseY = (localY << 10) / 1059200L * 1059200L;
      long fractionX = ((localX << 10) - baseX << 10) / 1059200L;
      long fractionY = ((localY << 10) - baseY << 10) / 1059200L;
      int height = RaceScene.blendPosition(sampleTile(heights, cellX, cellY), sampleTile(heights, cellX + 1, cellY), sampleTile(heights, cellX, cellY + 1), sampleTile(heights, cellX + 1, cellY + 1), (int)fractionX, (int)fractionY);
      // Scales the blend so that a value of 256 would give 4700.
      return (int)(height * 4700L / 256L);
   }

   /**
    * Clamping keeps x + 1 and y + 1 at the far edge on row and column 31. A table shorter than
    * 1024 bytes makes the lookup return 0.
    */
   private static int sampleTile(byte[] heights, long x, long y) {
      if(x >= 32L) {
         x = 31L;
      }

      if(y >= 32L) {
         y = 31L;
      }

      if(x < 0L) {
         x = 0L;
      }

      if(y < 0L) {
         y = 0L;
      }

      try {
         return 255 & heights[(int)(32L * y + x)];
      } catch (ArrayIndexOutOfBoundsException e) {
         e.printStackTrace();
         return 0;
      }
   }

   public final boolean hitsWall(int fromX, int fromY, int toX, int toY, boolean applyOffset) {
      fromX += TILE_SIZE_HALF;
      fromY += TILE_SIZE_HALF;
      toX += TILE_SIZE_HALF;
      toY += TILE_SIZE_HALF;
      // The destination tile's walls are checked first. If there is no hit and the endpoints lie
      // in different tiles, the segment is reversed and checked against the starting tile's walls.
      // The hit point is left in RaceScene.intersectX/Y.
      return this.checkSegmentHit(fromX, fromY, toX, toY, applyOffset)?true:(this.width * (toY / TILE_SIZE) + toX / TILE_SIZE == this.width * (fromY / TILE_SIZE) + fromX / TILE_SIZE?false:this.checkSegmentHit(toX, toY, fromX, fromY, applyOffset));
   }

   // Tests the segment against the walls of the tile holding (x2, y2); the hit point goes to RaceScene.intersectX/Y.
   private boolean checkSegmentHit(int x1, int y1, int x2, int y2, boolean applyOffset) {
      int tileX = x2 / TILE_SIZE;
      int tileY = y2 / TILE_SIZE;
      if(tileX < this.width && tileX >= 0 && tileY < this.height && tileY >= 0) {
         // (x2, y2) is made tile-local, and (x1, y1) follows by the same delta, so it may lie
         // outside this tile.
         int deltaX = x1 - x2;
         int deltaY = y1 - y2;
         int startX = x2 % TILE_SIZE;
         int startY = y2 % TILE_SIZE;
         int endX = startX + deltaX;
         int endY = startY + deltaY;
         int tile = this.width * tileY + tileX;
         byte value = this.tileData[tile];
         byte rotation = getTurnBits(value);
         byte type = getTileType(value);
         rotateCoords(endX, endY, rotation, TILE_SIZE);
         endX = posX;
         endY = posY;
         rotateCoords(startX, startY, rotation, TILE_SIZE);
         startX = posX;
         startY = posY;
         // Both ends are now in the table's unrotated frame, where the vertices and edges are
         // defined.
         byte table = this.actionMap[type];
         boolean hit = false;
         int hitEdge = 0;

         // Each hit moves the segment's end to the crossing, so a later edge counts only if it is
         // crossed nearer to (x1, y1). The last recorded edge is therefore the closest crossing.
         for(int i = 0; i < this.edgeIndices[table].length; i += 2) {
            if(RaceScene.segmentsIntersect(endX, endY, startX, startY, this.vertexTable[table][this.edgeIndices[table][i] * 2], this.vertexTable[table][this.edgeIndices[table][i] * 2 + 1], this.vertexTable[table][this.edgeIndices[table][i + 1] * 2], this.vertexTable[table][this.edgeIndices[table][i + 1] * 2 + 1])) {
               startX = RaceScene.intersectX;
               startY = RaceScene.intersectY;
               hit = true;
               hitEdge = i;
            }
         }

         if(hit) {
            this.applyHitOffset(rotation, tileX, tileY, table, hitEdge, applyOffset);
         }

         return hit;
      } else {
         return false;
      }
   }

   // Converts the hit point back to world coordinates and optionally pushes it off the wall.
   private void applyHitOffset(int rotation, int tileX, int tileY, int table, int edge, boolean applyOffset) {
      // The intersection is in the rotated tile-local frame. Undoing the rotation and adding the
      // tile's minimum corner gives world coordinates.
      rotateCoordsFlipped(RaceScene.intersectX, RaceScene.intersectY, rotation, TILE_SIZE);
      RaceScene.intersectX = posX;
      RaceScene.intersectY = posY;
      RaceScene.intersectX += tileX * TILE_SIZE;
      RaceScene.intersectY += tileY * TILE_SIZE;
      RaceScene.intersectX -= TILE_SIZE_HALF;
      RaceScene.intersectY -= TILE_SIZE_HALF;
      if(applyOffset) {
         byte dx = this.edgeOffsets[table][edge];
         byte dy = this.edgeOffsets[table][edge + 1];
         // The table offset is rotated by the same quarter turn. For example, rotation 1 turns
         // (10, 0) into (0, 10).
         switch(rotation) {
         case 0:
            offsetX = dx;
            offsetY = dy;
            break;
         case 1:
            offsetX = -dy;
            offsetY = dx;
            break;
         case 2:
            offsetX = -dx;
            offsetY = -dy;
            break;
         case 3:
            offsetX = dy;
            offsetY = -dx;
         }

         RaceScene.intersectX += offsetX;
         RaceScene.intersectY += offsetY;
      }

   }

   // walker: [tile, direction, path, point, x, y]
   public final void advanceWalker(int[] walker) {
      byte type = getTileType(this.tileData[walker[0]]);
      byte table = this.actionMap[type];
      int[] path = this.pathTables[table][walker[2]];
      walker[3] += 2 * walker[1];
      if(walker[3] >= path.length && walker[1] == 1 || walker[3] < 0 && walker[1] == -1) {
         int next = (this.findPathIndex(walker[0]) + 1) % this.pathNodes.length;
         walker[0] = this.pathNodes[next];
         byte value = this.tileData[walker[0]];
         byte rotation = getTurnBits(value);
         byte nextType = getTileType(value);
         byte nextTable = this.actionMap[nextType];
         int[][] paths = this.pathTables[nextTable];
         int best = Integer.MAX_VALUE;
         int bestPath = 0;
         int bestPoint = 0;

         // pick the path end nearest to the walker's current position
         for(int i = 0; i < paths.length; ++i) {
            int[] candidate = paths[i];
            rotateCoordsFlipped(candidate[0], candidate[1], rotation, TILE_SIZE);
            posX += walker[0] % this.width * TILE_SIZE - TILE_SIZE_HALF;
            posY += walker[0] / this.width * TILE_SIZE - TILE_SIZE_HALF;
            int startDistance = (int)RaceScene.distanceSquared(posX, posY, walker[4], walker[5]);
            // Equal distances replace the current best, so later candidates win ties, and a
            // route's end wins over its start.
            if(RaceScene.min(best, startDistance) == startDistance) {
               best = startDistance;
               bestPath = i;
               bestPoint = 0;
            }

            rotateCoordsFlipped(candidate[candidate.length - 2], candidate[candidate.length - 1], rotation, TILE_SIZE);
            posX += walker[0] % this.width * TILE_SIZE - TILE_SIZE_HALF;
            posY += walker[0] / this.width * TILE_SIZE - TILE_SIZE_HALF;
            int endDistance = (int)RaceScene.distanceSquared(posX, posY, walker[4], walker[5]);
            if(RaceScene.min(best, endDistance) == endDistance) {
               best = endDistance;
               bestPath = i;
               bestPoint = candidate.length - 2;
            }
         }

         // Starting at point 0 walks forward; starting at the last point walks backward.
         walker[1] = bestPoint == 0?1:-1;
         walker[2] = bestPath;
         walker[3] = bestPoint;
      }

      // Stores the world position of the current point so the next change of tile can measure from
      // it.
      this.setWalkerSegment(walker[0], walker[2], walker[3]);
      walker[4] = posX;
      walker[5] = posY;
   }

   /**
    * Writes the world position of the point at even index point on the given route of the tile
    * into posX/posY.
    */
   public final void setWalkerSegment(int tile, int path, int point) {
      byte value = this.tileData[tile];
      byte rotation = getTurnBits(value);
      byte type = getTileType(value);
      byte table = this.actionMap[type];
      int[] points = this.pathTables[table][path];
      rotateCoordsFlipped(points[point], points[point + 1], rotation, TILE_SIZE);
      posX += tile % this.width * TILE_SIZE - TILE_SIZE_HALF;
      posY += tile / this.width * TILE_SIZE - TILE_SIZE_HALF;
   }

   private int getRouteLength(int tile, int path) {
      byte type = getTileType(this.tileData[tile]);
      byte table = this.actionMap[type];
      // The length counts two ints per point; getRouteSteps halves it, so an array of 10 gives 5
      // points.
      return this.pathTables[table][path].length;
   }

   public final int getRouteSteps(int tile, int path) {
      return this.getRouteLength(tile, path) >> 1;
   }
}
