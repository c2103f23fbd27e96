package Heroes2;

import javax.microedition.lcdui.Image;
import sony20.Display2;

final class TileTransition {
		
		static ImageBank imageBank;
		
		int tileSize = 32;
		
		int mode;
		
		int[] counts;
		int activeRows;
		int[][] cells;
		int[] offsets;
		
		int columns, rows;
		int increment = 8;
		
		static Display2 screen;
		
		public int originX;
		
		public int originY;
		
		public int cellWidth;
		
		public int cellHeight;
		
		public int width;
		
		public int state;
		
		int flags;
		
		public int spacing;
		
		public int speed;
		
		public int maxOffset;
		
		public int offset;
		
		int bottom;
		
		public int fillColor;
		
		int lineColor;
		
		final void bind(Display2 display, ImageBank images) {
			screen = display;
			imageBank = images;
			mode = 11;
		}
		
		/**
		 * Resets the origin, cell width, spacing, speed and state to their defaults before a mode
		 * is configured by <code>setMode</code>.
		 */
		private void resetState() {
			originX = 0;
			originY = 0;
			cellWidth = 22;
			spacing = 2;
			speed = 2;
			state = 0;
		}
		
		
		/**
		 * Advances the offset of the active wipe by one step and draws its rectangles onto the
		 * given display. Returns at once for state zero, or for a state below five or of fifteen
		 * when the cell width is zero. Each later cell of the staggered wipe is shifted by
		 * <code>spacing</code>.
		 *
		 * @param display the display to draw onto
		 */
		final void paint(Display2 display) {
				int cellCount = 0;
				if(this.state < 5 || this.state == 15) {
						if(this.state == 0) {
								return;
						}
						
						if(this.cellWidth == 0) {
								return;
						}
						
						cellCount = this.width / this.cellWidth + 1;
				}

				switch(this.state) {
				case 1:
				case 3:
						this.offset = 0;
						++this.state;
						break;
				case 2:
						if((this.flags & 4) != 0) {
								break;
						}

						this.offset += this.speed;
						if(this.offset > this.maxOffset) {
								this.offset = this.maxOffset;
								this.state = 15;
								this.markFinished();
						}
						break;
				case 4:
						if((this.flags & 4) != 0) {
								break;
						}

						this.offset += this.speed;
						if(this.offset > this.maxOffset) {
								this.offset = this.maxOffset;
								this.state = 0;
								this.markFinished();
						}
						break;
				case 6:
						if((this.flags & 4) != 0) {
								break;
						}

						this.offset += this.speed;
						if(this.offset > this.maxOffset) {
								this.offset = this.maxOffset;
								this.state = 9;
								this.markFinished();
						}
						break;
				case 7:
				case 10:
				case 12:
						this.offset = this.cellHeight;
						++this.state;
						break;
				case 8:
				case 13:
						if((this.flags & 4) != 0) {
								break;
						}

						this.offset -= this.speed;
						if(this.offset < 0) {
								this.offset = 0;
								this.state = 0;
								this.markFinished();
						}
						break;
				case 11:
						if((this.flags & 4) != 0) {
								break;
						}

						this.offset += this.speed;
						if(this.offset > this.maxOffset) {
								this.offset = this.maxOffset;
								this.state = 14;
								this.markFinished();
						}
						break;
				default:
						break;
				}

				int cellIndex;
				int xPos;
				int cellSize;
				switch(this.state) {
				case 2:
				case 15:
						for(cellIndex = 0; cellIndex < cellCount; ++cellIndex) {
								xPos = cellIndex * this.cellWidth;
								if((cellSize = this.cellWidth / 3 - cellIndex * this.spacing + this.offset) >= this.cellWidth) {
										cellSize = this.cellWidth;
								}

								display.fillRect(this.originX + xPos, this.originY, cellSize, this.cellHeight, this.fillColor);
						}
						break;
				case 4:
						for(cellIndex = 0; cellIndex < cellCount; ++cellIndex) {
								xPos = cellIndex * this.cellWidth - cellIndex * this.spacing + this.offset;
								cellSize = this.cellWidth + cellIndex * this.spacing - this.offset;
								if(cellSize <= 0) {
										cellSize = 0;
								}

								display.fillRect(this.originX + xPos, this.originY, cellSize, this.cellHeight, this.fillColor);
						}
						break;
				case 6:
				case 8:
				case 9:
						display.fillRect(this.originX, this.originY, this.width, this.offset, this.fillColor);
						if((this.flags & 1) != 0) {
								display.drawLine(this.originX, this.originY + this.offset - 3, this.originX + this.width,
												this.originY + this.offset - 3, this.lineColor);
						}

						display.fillRect(this.originX, this.bottom - this.offset, this.width, this.offset, this.fillColor);
						if((this.flags & 1) != 0) {
								display.drawLine(this.originX, this.bottom - this.offset + 3, this.width,
												this.bottom - this.offset + 3, this.lineColor);
						}
						break;
				case 11:
				case 13:
				case 14:
						display.fillRect(this.originX, this.bottom - this.offset >> 1, this.width, this.offset, this.fillColor);
						break;
				default:
						break;
				}

		}
		
		/**
		 * Configures a staggered wipe of cells of the given size. Clamps the spacing to the cell
		 * size, derives <code>maxOffset</code> from the length and cell size, clears the
		 * <code>flags</code> field and commits the values through <code>setParams</code>.
		 */
		private void configureSlide(int x, int y, int length, int height, int size, int state, int speed, int spacing, int fill) {
				flags = 0;
				if(spacing > size) {
						spacing = size;
				}

				maxOffset = (length / size - 1) * (size - spacing);
				cellWidth = size;
				setParams(x, y, length, height, state, speed, spacing, maxOffset, fill, 0, 0, 0, 0);
		}
		
		/**
		 * Starts the transition of the given mode. Modes <code>5</code> to <code>8</code> set up a
		 * wipe and return. Modes <code>12</code> and <code>13</code> set the starting frame index.
		 * All other modes then get a grid of <code>tileSize</code> cells covering the
		 * <code>Display2</code> screen, with counters for <code>10</code> rows.
		 *
		 * @param newMode the transition mode
		 */
		final void setMode(int newMode) {
				mode = newMode;
				activeRows = 1;
				resetState();
				switch(mode) {
				case 5:
						configureSlide(0, 0, Display2.screenWidth, Display2.screenHeight, tileSize, 3, 6, tileSize / 3, 0);
						return;
				case 6:
						configureSlide(0, 0, Display2.screenWidth, Display2.screenHeight, tileSize, 1, 6, tileSize / 3, 0);
						return;
				case 7:
						setParams(0, 0, Display2.screenWidth, (Display2.screenHeight >> 1) + 3, 7, 24, 0, 0, 0, 1, 16777215, Display2.screenWidth, Display2.screenHeight);
						return;
				case 8:
						setParams(0, 0, Display2.screenWidth, Display2.screenHeight, 6, 24, 0, (Display2.screenHeight >> 1) + 3, 0, 1, 16777215, Display2.screenWidth, Display2.screenHeight);
						return;
				case 12:
				case 13:
						if(mode == 12) {
								activeRows = 4;
						} else {
								activeRows = 0;
						}
				default:
						break;
				}
				
				// Check for remainder if screen width isn't a multiple of tileSize
				columns = Display2.screenWidth / tileSize;
				if(Display2.screenWidth % tileSize > 0) {
						columns++;
				}
				
				rows = Display2.screenHeight / tileSize;
				if(Display2.screenHeight % tileSize > 0) {
						rows++;
				}
				counts = new int[10];
				cells = new int[10][columns];
				offsets = new int[10];
				
				for(int row = 0; row < 10; row++) {
						counts[row] = 1;
						offsets[row] = row * tileSize;
						for(int col = 0; col < columns; col++) {
								cells[row][col] = 0;
						}
				}
		}
		
		/**
		 * Commits a full set of transition parameters into the corresponding instance fields.
		 *
		 * @param x the origin x-coordinate
		 * @param y the origin y-coordinate
		 * @param width the draw width in pixels
		 * @param cellHeight the height of the drawn rectangles
		 * @param state the initial <code>state</code> value
		 * @param speed the offset step per frame
		 * @param spacing the stagger between successive cells in pixels
		 * @param maxOffset the offset at which the wipe finishes
		 * @param fill the fill colour of the rectangles
		 * @param flags the initial flags; bit <code>1</code> draws edge lines, bit <code>2</code>
		 *        marks the transition finished, bit <code>4</code> holds the offset still
		 * @param lineColor the colour of the edge lines
		 * @param reserved unused
		 * @param bottom the bottom edge used for the lower rectangle
		 */
		private void setParams(int x, int y, int width, int cellHeight, int state, int speed, int spacing, int maxOffset, int fill, int flags, int lineColor, int reserved, int bottom) {
				this.fillColor = fill;
				this.state = state;
				this.maxOffset = maxOffset;
				this.width = width;
				this.cellHeight = cellHeight;
				this.speed = speed;
				this.originX = x;
				this.originY = y;
				this.spacing = spacing;
				this.flags = flags;
				this.lineColor = lineColor;
				this.bottom = bottom;
		}
		
		/**
		 * Advances the transition by one frame. Cell modes <code>1</code> to <code>4</code> grow
		 * their cells by <code>increment</code>, wipe modes <code>5</code> to <code>8</code> end
		 * once marked finished, modes <code>10</code> and <code>11</code> are complete at once, and
		 * modes <code>12</code> and <code>13</code> step the frame index down or up until they switch
		 * to mode <code>10</code> or <code>11</code>.
		 *
		 * @return <code>true</code> when the transition is complete; <code>false</code> when more
		 *         frames are needed
		 */
		final boolean update() {
				switch(mode) {
				case 1:
				case 2:
					for(int row = 0; row < activeRows; row++) {
						for(int col = 0; col < counts[row]; col++) {
							cells[row][col] += this.increment;
							if(cells[row][col] > tileSize) {
								cells[row][col] = tileSize;
							}
						}
						if(cells[row][(counts[row] - 1)] >= tileSize / 2 && counts[row] < columns) {
							if(counts[row] == 1) {
								activeRows++;
								if(activeRows >= rows) {
									activeRows = rows;
								}
							}
							counts[row]++;
						}
					}
					break;
				case 3:
				case 4:
					for(int row = 0; row < rows; row++) {
						for(int col = 0; col < columns; col++) {
							cells[row][col] += increment;
						}
					}
					break;
				case 5:
				case 6:
				case 7:
				case 8:
						if(isFinished()) {
								releaseArrays();
								return true;
						}
						break;
				case 10:
				case 11:
						return true;
				case 12:
						if(--activeRows < 0) {
								releaseArrays();
								mode = 10;
								return true;
						}
						break;
				case 13:
						if(++activeRows > 4) {
								releaseArrays();
								mode = 11;
								return true;
						}
						break;
				default:
						break;
				}
		
				return false;
		}
		
		private void releaseArrays() {
				// Release arrays so system can reclaim memory
				counts = null;
				cells = null;
				offsets = null;
				// Encourage GC to reclaim now
				System.gc();
		}
		
		
		final void draw() {
				if(mode == 12 || mode == 13) {
						
						Image image = imageBank.getImage(18);
						// Draw from the last tile back to the first
						for(int col = columns - 1; col >= 0; col--) {
								for(int row = rows - 1; row >= 0; row--) {
										screen.drawFrame(image, activeRows, 32, 32, offsets[col], offsets[row]);
								}
						}
				} else if(mode >= 5 && mode <= 8) {
						paint(screen);
				} else if(mode == 11) {
						screen.fillBox(0, 0, Display2.screenWidth, Display2.screenHeight, 0);
				} else if(counts != null && mode != 10) {
						
						for(int row = 0; row < rows; row++) {
								int y = offsets[row];
								for(int col = 0; col < columns; col++) {
										int x = offsets[col];
										int size = 0;
										if(mode == 2 || mode == 4) {
												size = cells[row][col];
										} else {
												if(mode == 1 || mode == 3) {
														size = tileSize - cells[row][col];
												}
										}
										int center = (tileSize - size) >> 1;
										// Fill a square centred in the tile
										screen.fillBox(x + center, y + center, x + center + size, y + center + size, 0);
									
								}
						}
									
						if(cells[rows - 1][columns - 1] >= tileSize) {
							if(mode == 2 || mode == 4) {
								mode = 11;
							} else {
								mode = 10;
							}
							releaseArrays();
						}
					
				}
		}
		
		/**
		 * Checks whether the transition has been marked as finished by {@link #markFinished}.
		 *
		 * @return <code>true</code> if the flag bit <code>0x02</code> is set; <code>false</code>
		 *         otherwise
		 */
		private boolean isFinished() {
				return (flags & 2) != 0;
		}
		
		
		/**
		 * Marks this transition as finished by setting the <code>0x02</code> bit in the flags.
		 */
		private void markFinished() {
				flags |= 2;
		}
}
