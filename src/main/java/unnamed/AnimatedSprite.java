/*
 * AnimatedSprite draws one frame or cell of a sprite, taken from either a single sheet Image or an
 * Image array, and steps through an animation sequence. setImage or setImages must come first:
 * both call reset, and setLayout reads the image size to derive frame dimensions. setLayout then
 * builds cellLayout, a per-cell table of offsets and sizes whose stride depends on layoutType.
 * drawWithFlags applies anchor flags, clips the Graphics to the current cell and draws the whole
 * image shifted so only that cell shows. advance moves frameIndex or cellIndex along the sequence,
 * isFinished reports the last step and rewind restarts.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite {

	/**
	 * Width used for anchoring and clipping: the image width after setImage, the widest image
	 * after setImages, narrowed by setLayout modes 1, 2 and 4, and overwritten with the current
	 * cell width when a tens-digit layout is drawn.
	 */
	public int frameWidth = 0;

	public int frameHeight = 0;

	/**
	 * Index into images, set by advance in sequenceMode 0; setLayout also reads it to size frames.
	 */
	public int frameIndex = 0;

	/**
	 * Cell number within cellLayout; the table stride is 4 for layout 0, 1 for layouts 1, 2 and 4,
	 * 2 for layouts 3 and 6, and 3 for the row-wrapping layouts.
	 */
	public int cellIndex = 0;

	/**
	 * Frame or cell indices that advance steps through; null stops animation and makes isFinished
	 * return true.
	 */
	public byte[] sequence = null;

	/**
	 * Number of advance calls per sequence step; values of 0 or 1 step on every call.
	 */
	public int frameDelay = 0;

	/**
	 * Layout mode recorded by setLayout: 0, 1, 2, 3, 4, 6, or a value above 4 whose last digit is
	 * 5.
	 */
	public int layoutType = 0;

	/** Per-cell offsets and sizes; the format depends on layoutType. */
	public int[] cellLayout = null;

	/**
	 * When non-null this single sheet is drawn and images is ignored.
	 */
	public Image image = null;

	public Image[] images = null;

	/**
	 * Only consulted when cellLayout is null; every layout branch clips unconditionally.
	 */
	public boolean clipEnabled = false;

	/**
	 * Anchor flags that drawCurrentFrame passes to drawWithFlags.
	 */
	public int drawFlags = 0;

	/**
	 * 0 makes advance write sequence entries into frameIndex; any other value writes them into
	 * cellIndex.
	 */
	public int sequenceMode = 0;

	/**
	 * The four trim values inset the clip rectangle on each side when trimmed is true.
	 */
	public int trimLeft = 0;

	public int trimRight = 0;

	public int trimTop = 0;

	public int trimBottom = 0;

	/**
	 * reset clears the four insets but leaves this flag as it is, so it survives setImage and
	 * setImages.
	 */
	public boolean trimmed = false;

	/**
	 * Counts advance calls since the last step and returns to 0 after each step.
	 */
	public int frameTick = 0;

	/**
	 * Position in sequence; it wraps to 0 after the last entry.
	 */
	public int sequenceIndex = 0;

	public AnimatedSprite() {
		image = null;
		images = null;
	}

	/** Clears the sprite structure of all image and data references.
	 	It's advised not to use this when the sprite should still be
	 	rendered. */
	public final void reset() {
		image = null;
		images = null;
		sequence = null;
		cellLayout = null;
		cellIndex = 0;
		frameIndex = 0;
		frameTick = 0;
		clipEnabled = false;
		sequenceMode = 0;
		frameDelay = 0;
		layoutType = 0;
		frameWidth = 0;
		frameHeight = 0;
		sequenceIndex = 0;
		drawFlags = 0;
		trimBottom = 0;
		trimLeft = 0;
		trimRight = 0;
		trimTop = 0;
	}

	/** Sets sprite layout information.
	
	 @param layoutData Packed data describing the sprite layout
	 @param numCells Number of cell layout elements contained in layoutData
	 @param layoutMode Type of sprite layout */
	public final void setLayout(final int[] layoutData, final int numCells,
			final int layoutMode) {
		// Each block below tests the mode on its own, and at most one matches; a mode matching
		// none records layoutType but leaves cellLayout unchanged.
		layoutType = layoutMode;

		// Four ints per cell (x, y, width, height), read at cellIndex << 2; the caller's array is
		// stored by reference.
		if (layoutMode == 0) {
			cellLayout = layoutData;
		}

		// layoutData holds one x offset per equal-width cell; a 120 px sheet with 4 entries gives
		// frameWidth 30. If both image and images are null, the frame size keeps its old values.
		if (layoutMode == 1) {
			cellLayout = layoutData;
			if (image != null) {
				frameWidth = this.image.getWidth() / layoutData.length;
				frameHeight = image.getHeight();
			}
			if (images != null) {
				frameWidth = images[frameIndex].getWidth() / layoutData.length;
				frameHeight = images[frameIndex].getHeight();
			}
		}

		// Only layoutData[0], the cell count, is read; offsets are generated. A 96 px sheet with 3
		// cells gives frameWidth 32 and offsets 0, 32, 64.
		if (layoutMode == 2) {
			final int cellCount = layoutData[0];
			cellLayout = new int[cellCount];

			if (image != null) {
				frameWidth = image.getWidth() / cellCount;
				frameHeight = image.getHeight();
			}
			if (images != null) {
				frameWidth = images[frameIndex].getWidth() / cellCount;
				frameHeight = images[frameIndex].getHeight();
			}

			int x = 0;
			for (int i = 0; i < cellCount; ++i) {
				cellLayout[i] = x;
				x += frameWidth;
			}
		}

		// layoutData gives numCells widths of side-by-side cells; a running sum builds (x, width)
		// pairs, so widths 10, 20, 15 become 0,10, 10,20, 30,15. frameWidth is not changed here,
		// so anchoring still uses the width set before.
		if (layoutMode == 3) {
			int x = 0;
			cellLayout = new int[numCells << 1];
			for (int i = 0; i < numCells; ++i) {
				cellLayout[i << 1] = x;
				cellLayout[(i << 1) + 1] = layoutData[i];
				x += layoutData[i];
			}
			if (image != null) {
				frameHeight = image.getHeight();
			}
			if (images != null) {
				frameHeight = images[frameIndex].getHeight();
			}
		}

		// Vertical counterpart of mode 3: the entries are heights and the pairs are (y, height).
		// frameHeight becomes the full image height, which drawing uses for anchoring only.
		if (layoutMode == 6) {
			int y = 0;
			cellLayout = new int[numCells << 1];
			for (int i = 0; i < numCells; ++i) {
				cellLayout[i << 1] = y;
				cellLayout[(i << 1) + 1] = layoutData[i];
				y += layoutData[i];
			}
			if (image != null) {
				frameHeight = image.getHeight();
			}
			if (images != null) {
				frameHeight = images[frameIndex].getHeight();
			}
		}

		// Vertical counterpart of mode 2: a 64 px tall sheet with 4 cells gives frameHeight 16 and
		// y offsets 0, 16, 32, 48.
		if (layoutMode == 4) {
			final int cellCount = layoutData[0];
			cellLayout = new int[cellCount];

			if (image != null) {
				frameWidth = image.getWidth();
				frameHeight = image.getHeight() / cellCount;
			}
			if (images != null) {
				frameWidth = images[frameIndex].getWidth();
				frameHeight = images[frameIndex].getHeight() / cellCount;
			}

			int y = 0;
			for (int i = 0; i < cellCount; ++i) {
				cellLayout[i] = y;
				y += frameHeight;
			}
		}

		// Cells wrap into rows; the tens digit of the mode is the row count
		if (layoutMode > 4 && layoutMode % 10 == 5) {
			int x = 0;
			int y = 0;
			int width = 0;
			int height = 0;
			// A mode of 35 gives 3 rows; integer division drops the ones digit.
			final int rows = layoutMode / 10;

			if (image != null) {
				width = image.getWidth();
				height = image.getHeight();
			}
			// Sizes come from images[0] here, not from images[frameIndex] as in the other modes.
			if (images != null) {
				width = images[0].getWidth();
				height = images[0].getHeight();
			}

			// Triples of (x, y, width), matching the cellIndex * 3 reads in drawCell,
			// drawCellAnchored and drawWithFlags.
			cellLayout = new int[numCells * 3];
			for (int i = 0; i < numCells; ++i) {
				// A cell that would pass the right edge starts the next row. With width 100,
				// height 80, 2 rows and widths 40, 40, 40, the cells land at (0,0), (40,0) and
				// (0,40).
				if ((x + layoutData[i]) > width) {
					x = 0;
					y += (height / rows);
				}
				cellLayout[i * 3] = x;
				cellLayout[(i * 3) + 1] = y;
				cellLayout[(i * 3) + 2] = layoutData[i];
				x += layoutData[i];
			}
			// Every cell shares the row height; a remainder of height / rows is dropped.
			frameHeight = height / rows;
		}

	}

	/**
	 * reset runs first, so any sequence, layout and animation position are cleared; call setLayout
	 * after this, not before.
	 */
	public final void setImage(final Image spriteImage) {
		reset();
		image = spriteImage;
		frameWidth = image.getWidth();
		frameHeight = image.getHeight();
	}

	/**
	 * The frame size is the largest width and the largest height, possibly from different images:
	 * 16x24 and 20x18 give 20x24.
	 */
	public final void setImages(final Image[] spriteImages) {
		reset();
		images = spriteImages;
		for (int i = images.length - 1; i >= 0; --i) {
			if (frameWidth < images[i].getWidth()) {
				frameWidth = images[i].getWidth();
			}
			if (frameHeight < images[i].getHeight()) {
				frameHeight = images[i].getHeight();
			}
		}
	}

	public final void drawCurrentFrame(final Graphics gr, final int x,
			final int y) {
		drawWithFlags(gr, x, y, drawFlags);
	}

	/**
	 * Reads the row-wrapping (x, y, width) triples and draws only the single image. frameWidth is
	 * overwritten with the cell width, and that value stays after return.
	 */
	public final void drawCellAnchored(final Graphics gr, int x, int y,
			final int anchor) {
		frameWidth = cellLayout[cellIndex * 3 + 2];
		if ((anchor & Graphics.RIGHT) != 0) {
			x -= frameWidth;
		}
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= frameWidth >> 1;
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= frameHeight;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= frameHeight >> 1;
		}

		// The clip stays narrowed to this cell after return. Drawing the whole sheet shifted back
		// by the cell offset puts the cell at (x, y): a cell at (40,20) drawn to (100,50) draws
		// the sheet at (60,30).
		gr.setClip(x, y, cellLayout[cellIndex * 3 + 2], frameHeight);
		gr.drawImage(image, x
				- (cellLayout[(cellIndex * 3) + 0]),
				y
						- (cellLayout[(cellIndex * 3) + 1]),
				0);
	}

	/** Draws the current cell at the specified coordinates (top-left of the
	 	cell).
	 @param gr MIDP2.0 drawing context
	 @param x X-axis draw coordinate
	 @param y Y-axis draw coordinate */
	public final void drawCell(final Graphics gr, final int x, final int y) {
		// Same triple-based drawing without anchoring; frameWidth is not updated here.
		gr.setClip(x, y, cellLayout[cellIndex * 3 + 2], frameHeight);
		gr.drawImage(image, x
				- (cellLayout[(cellIndex * 3) + 0]),
				y
						- (cellLayout[(cellIndex * 3) + 1]),
				0);
	}

	/** Draws the current frame at the specified coordinates, positioned by
	 	the given anchor flags.
	
	 @param gr MIDP2.0 drawing context
	 @param x X-axis draw coordinate
	 @param y Y-axis draw coordinate
	 @param flags Anchor flags (Graphics.RIGHT, HCENTER, BOTTOM, VCENTER) */
	public final void drawWithFlags(final Graphics gr, int x, int y,
			final int flags) {
		// image takes precedence over images; if both are null nothing is drawn.
		if (image != null) {

			// If no cell layout data was loaded, use simple positioning
				if (cellLayout == null) {
					// Anchors are measured against frameWidth and frameHeight, and >> 1 floors, so
					// a 31 px frame centred at 100 starts at 85.
					if ((flags & Graphics.RIGHT) != 0) {
						x -= frameWidth;
					}
					if ((flags & Graphics.HCENTER) != 0) {
						x -= frameWidth >> 1;
					}
					if ((flags & Graphics.BOTTOM) != 0) {
						y -= frameHeight;
					}
					if ((flags & Graphics.VCENTER) != 0) {
						y -= frameHeight >> 1;
					}
					// With clipping off the caller's existing clip is kept and the whole image is
					// drawn.
					if (clipEnabled) {
						if (trimmed) {
							gr.setClip(x + trimLeft, y + trimTop, frameWidth
									- trimLeft - trimRight, frameHeight
									- trimTop - trimBottom);
						} else {
							gr.setClip(x, y, frameWidth, frameHeight);
						}
					}
					// Anchor 0 is TOP|LEFT in MIDP; the position has already been adjusted by the
					// flags.
					gr.drawImage(image, x, y, 0);
				}
				else {
					// Each cell has its own x, y, width and height
					if (layoutType == 0) {
						// Anchoring still uses frameWidth and frameHeight rather than this cell's
						// own size.
						final int cellBase = cellIndex << 2;
						if ((flags & Graphics.RIGHT) != 0) {
							x -= frameWidth;
						}
						if ((flags & Graphics.HCENTER) != 0) {
							x -= frameWidth >> 1;
						}
						if ((flags & Graphics.BOTTOM) != 0) {
							y -= frameHeight;
						}
						if ((flags & Graphics.VCENTER) != 0) {
							y -= frameHeight >> 1;
						}
						if (trimmed) {
							gr.setClip(x + trimLeft, y + trimTop,
									cellLayout[cellBase + 2] - trimRight
											- trimLeft, cellLayout[cellBase + 3]
											- trimTop - trimBottom);
						} else {
							gr.setClip(x, y, cellLayout[cellBase + 2],
									cellLayout[cellBase + 3]);
						}
						gr
								.drawImage(image, x
										- (cellLayout[cellBase + 0]),
										y
												- (cellLayout[cellBase + 1]),
										0);
					}
					else
						// Width of all cells is equal
					if (layoutType == 1 ||
							layoutType == 2) {
						// Cells span the full sheet height, so only x is shifted, by the offset
						// stored at cellIndex.
						if ((flags & Graphics.RIGHT) != 0) {
							x -= frameWidth;
						}
						if ((flags & Graphics.HCENTER) != 0) {
							x -= frameWidth >> 1;
						}
						if ((flags & Graphics.BOTTOM) != 0) {
							y -= frameHeight;
						}
						if ((flags & Graphics.VCENTER) != 0) {
							y -= frameHeight >> 1;
						}
						if (trimmed) {
							gr.setClip(x + trimLeft, y + trimTop, frameWidth
									- trimLeft - trimRight, frameHeight
									- trimTop - trimBottom);
						} else {
							gr.setClip(x, y, frameWidth, frameHeight);
						}
						gr.drawImage(image, x
								- (cellLayout[cellIndex + 0]), y, 0);
					}
					else {
						// The clip width comes from the pair, but RIGHT and HCENTER still subtract
						// frameWidth.
						if (layoutType == 3) {
							final int cellBase = cellIndex << 1;
							if ((flags & Graphics.RIGHT) != 0) {
								x -= frameWidth;
							}
							if ((flags & Graphics.HCENTER) != 0) {
								x -= frameWidth >> 1;
							}
							if ((flags & Graphics.BOTTOM) != 0) {
								y -= frameHeight;
							}
							if ((flags & Graphics.VCENTER) != 0) {
								y -= frameHeight >> 1;
							}
							if (trimmed) {
								gr.setClip(x + trimLeft, y + trimTop,
										cellLayout[cellBase + 1] - trimLeft
												- trimRight, frameHeight
												- trimTop - trimBottom);
							} else {
								gr.setClip(x, y, cellLayout[cellBase + 1],
										frameHeight);
							}
							gr
									.drawImage(image, x
											- (cellLayout[cellBase + 0]), y, 0);
						}
						else {
							// Only y is shifted; the clip height is this cell's own height.
							if (layoutType == 6) {
								final int cellBase = cellIndex << 1;
								if ((flags & Graphics.RIGHT) != 0) {
									x -= frameWidth;
								}
								if ((flags & Graphics.HCENTER) != 0) {
									x -= frameWidth >> 1;
								}
								if ((flags & Graphics.BOTTOM) != 0) {
									y -= frameHeight;
								}
								if ((flags & Graphics.VCENTER) != 0) {
									y -= frameHeight >> 1;
								}
								if (trimmed) {
									gr.setClip(x + trimLeft, y + trimTop,
											frameWidth - trimLeft
													- trimRight,
											cellLayout[cellBase + 1]
													- trimBottom - trimTop);
								} else {
									gr.setClip(x, y, frameWidth,
											cellLayout[cellBase + 1]);
								}
								gr.drawImage(image, x,
										y - cellLayout[cellBase + 0], 0);
							} else {
								// Offsets are stored one per cell, so cellIndex indexes them
								// directly.
								if (layoutType == 4) {
									if ((flags & Graphics.RIGHT) != 0) {
										x -= frameWidth;
									}
									if ((flags & Graphics.HCENTER) != 0) {
										x -= frameWidth >> 1;
									}
									if ((flags & Graphics.BOTTOM) != 0) {
										y -= frameHeight;
									}
									if ((flags & Graphics.VCENTER) != 0) {
										y -= frameHeight >> 1;
									}
									if (trimmed) {
										gr.setClip(x + trimLeft, y + trimTop,
												frameWidth - trimLeft
														- trimRight,
												frameHeight - trimTop
														- trimBottom);
									} else {
										gr
												.setClip(x, y, frameWidth,
														frameHeight);
									}
									gr.drawImage(image, x,
											y - cellLayout[cellIndex + 0], 0);
								} else {
									// frameWidth is set to the cell width before anchoring, so
									// horizontal anchors use this cell's real width.
									if (layoutType > 4 &&
										layoutType % 10 == 5) {
										frameWidth = cellLayout[(cellIndex * 3) + 2];
										if ((flags & Graphics.RIGHT) != 0) {
											x -= frameWidth;
										}
										if ((flags & Graphics.HCENTER) != 0) {
											x -= frameWidth >> 1;
										}
										if ((flags & Graphics.BOTTOM) != 0) {
											y -= frameHeight;
										}
										if ((flags & Graphics.VCENTER) != 0) {
											y -= frameHeight >> 1;
										}
										// The clip is the full cell here; the trim values are not
										// applied in this branch.
										gr.setClip(x, y,
												cellLayout[(cellIndex * 3) + 2],
												frameHeight);
										gr.drawImage(image, x
												- (cellLayout[(cellIndex * 3) + 0]), y
												- (cellLayout[(cellIndex * 3) + 1]), 0);
									}
								}
							}
						}
					}
				}
			}
			else // Images[] array is used instead of image
				if (images != null) {
					// if no cell layout data was loaded, use simple positioning
					if (cellLayout == null) {
						if ((flags & Graphics.RIGHT) != 0) {
							x -= frameWidth;
						}
						if ((flags & Graphics.HCENTER) != 0) {
							x -= frameWidth >> 1;
						}
						if ((flags & Graphics.BOTTOM) != 0) {
							y -= frameHeight;
						}
						if ((flags & Graphics.VCENTER) != 0) {
							y -= frameHeight >> 1;
						}
						if (clipEnabled) {
							if (trimmed) {
								gr.setClip(x + trimLeft, y + trimTop,
										frameWidth - trimLeft - trimRight,
										frameHeight - trimTop - trimBottom);
							} else {
								gr.setClip(x, y, frameWidth, frameHeight);
							}
						}
						// advance selects frameIndex in sequenceMode 0; every image in the array
						// shares one cellLayout.
						gr.drawImage(images[frameIndex], x, y, 0);
					}
					else {
						// Each cell has its own x, y, width and height
						if (layoutType == 0) {
							final int cellBase = cellIndex << 2;
							if ((flags & Graphics.RIGHT) != 0) {
								x -= frameWidth;
							}
							if ((flags & Graphics.HCENTER) != 0) {
								x -= frameWidth >> 1;
							}
							if ((flags & Graphics.BOTTOM) != 0) {
								y -= frameHeight;
							}
							if ((flags & Graphics.VCENTER) != 0) {
								y -= frameHeight >> 1;
							}
							if (trimmed) {
								gr.setClip(x + trimLeft, y + trimTop,
										cellLayout[cellBase + 2] - trimLeft
												- trimRight,
										cellLayout[cellBase + 3] - trimTop
												- trimBottom);
							} else {
								gr.setClip(x, y, cellLayout[cellBase + 2],
										cellLayout[cellBase + 3]);
							}
							gr
									.drawImage(images[frameIndex],
											x
													- (cellLayout[cellBase + 0]),
											y
													- (cellLayout[cellBase + 1]),
											0);
						}
						else
							// Width of all cells is equal
						if (layoutType == 1 ||
								layoutType == 2) {
							if ((flags & Graphics.RIGHT) != 0) {
								x -= frameWidth;
							}
							if ((flags & Graphics.HCENTER) != 0) {
								x -= frameWidth >> 1;
							}
							if ((flags & Graphics.BOTTOM) != 0) {
								y -= frameHeight;
							}
							if ((flags & Graphics.VCENTER) != 0) {
								y -= frameHeight >> 1;
							}
							if (trimmed) {
								gr.setClip(x + trimLeft, y + trimTop,
										frameWidth - trimLeft - trimRight,
										frameHeight - trimTop - trimBottom);
							} else {
								gr.setClip(x, y, frameWidth, frameHeight);
							}
							gr.drawImage(images[frameIndex], x
									- (cellLayout[cellIndex + 0]), y, 0);
						}
						else // Height of all cells is equal
						if (layoutType == 3) {
							final int cellBase = cellIndex << 1;
							if ((flags & Graphics.RIGHT) != 0) {
								x -= frameWidth;
							}
							if ((flags & Graphics.HCENTER) != 0) {
								x -= frameWidth >> 1;
							}
							if ((flags & Graphics.BOTTOM) != 0) {
								y -= frameHeight;
							}
							if ((flags & Graphics.VCENTER) != 0) {
								y -= frameHeight >> 1;
							}
							if (trimmed) {
								gr.setClip(x + trimLeft, y + trimTop,
										cellLayout[1 + cellBase] - trimLeft
												- trimRight, frameHeight
												- trimBottom - trimTop);
							} else {
								gr.setClip(x, y, cellLayout[1 + cellBase],
										frameHeight);
							}
							gr
									.drawImage(images[frameIndex],
											x
													- (cellLayout[cellBase + 0]),
											y, 0);
						}
						else // Width of all cells is equal, each cell has its own height
						if (layoutType == 6) {
							final int cellBase = cellIndex << 1;
							if ((flags & Graphics.RIGHT) != 0) {
								x -= frameWidth;
							}
							if ((flags & Graphics.HCENTER) != 0) {
								x -= frameWidth >> 1;
							}
							if ((flags & Graphics.BOTTOM) != 0) {
								y -= frameHeight;
							}
							if ((flags & Graphics.VCENTER) != 0) {
								y -= frameHeight >> 1;
							}
							if (trimmed) {
								gr.setClip(x + trimLeft, y + trimTop,
										frameWidth - trimLeft - trimRight,
										cellLayout[cellBase + 1] - trimBottom
												- trimTop);
							} else {
								gr.setClip(x, y, frameWidth,
										cellLayout[cellBase + 1]);
							}
							gr.drawImage(images[frameIndex], x,
									y - cellLayout[cellBase + 0], 0);
						}
						else // Height of all cells is equal
						if (layoutType == 4) {
							if ((flags & Graphics.RIGHT) != 0) {
								x -= frameWidth;
							}
							if ((flags & Graphics.HCENTER) != 0) {
								x -= frameWidth >> 1;
							}
							if ((flags & Graphics.BOTTOM) != 0) {
								y -= frameHeight;
							}
							if ((flags & Graphics.VCENTER) != 0) {
								y -= frameHeight >> 1;
							}
							if (trimmed) {
								gr.setClip(x + trimLeft, y + trimTop,
										frameWidth - trimLeft - trimRight,
										frameHeight - trimBottom - trimTop);
							} else {
								gr.setClip(x, y, frameWidth, frameHeight);
							}
							gr
									.drawImage(images[frameIndex], x,
											y
													- (cellLayout[cellIndex + 0]),
											0);
						}
						else // Can be used to increase the number of
							// rows/cols in a sprite sheet
						if (layoutType > 4 &&
								layoutType % 10 == 5) {
							// As in the single-image branch, frameWidth takes the current cell
							// width, but here the trim insets do apply.
							frameWidth = cellLayout[(cellIndex * 3) + 2];
							if ((flags & Graphics.RIGHT) != 0) {
								x -= frameWidth;
							}
							if ((flags & Graphics.HCENTER) != 0) {
								x -= frameWidth >> 1;
							}
							if ((flags & Graphics.BOTTOM) != 0) {
								y -= frameHeight;
							}
							if ((flags & Graphics.VCENTER) != 0) {
								y -= frameHeight >> 1;
							}
							if (trimmed) {
								gr.setClip(x + trimLeft, y + trimTop,
										frameWidth - trimLeft - trimRight,
										frameHeight - trimBottom - trimTop);
							} else {
								gr.setClip(x, y, frameWidth, frameHeight);
							}
							gr
									.drawImage(images[frameIndex],
											x
													- (cellLayout[(cellIndex * 3) + 0]),
											y
													- (cellLayout[(cellIndex * 3) + 1]),
											0);
						}

					}
				}
	}

	/** Returns true if the animation sequence is on its last frame. */
	public final boolean isFinished() {
		// A sprite with no sequence always counts as finished.
		if (sequence == null) {
			return true;
		}

		// Both modes use the same test: true once the next advance would wrap. With 4 entries and
		// frameDelay 3, that is when sequenceIndex is 3 and frameTick is 2.
		if (sequenceMode == 0) {
			if (!(((frameTick + 1) >= frameDelay) &&
					((sequenceIndex + 1) >= sequence.length))) {
				return false;
			}
		} else
		if (!(((frameTick + 1) >= frameDelay) &&
				((sequenceIndex + 1) >= sequence.length))) {
			return false;
		}

		return true;
	}

	/** Resets the sprite's animation. */
	public final void rewind() {
		// Both indices are zeroed whatever the mode, so the first frame drawn is index 0, not
		// necessarily sequence[0]. The sequence and layout are kept.
		frameTick = 0;
		cellIndex = 0;
		frameIndex = 0;
		sequenceIndex = 0;
	}

	/** Advances the sprite's frame animation */
	public final void advance() {
		// Without a sequence no state changes, not even frameTick.
		if (sequence == null) {
			return;
		}

		if (sequenceMode == 0) {
			// Sequence selects the image from the images array
			++frameTick;
			if (frameTick < frameDelay) {
				return;
			}

			// sequenceIndex starts at 0, so the first step shows sequence[1]; sequence[0] is shown
			// only after wrapping.
			++sequenceIndex;
			if (sequenceIndex >= sequence.length) {
				sequenceIndex = 0;
			}
			// Entries are bytes used directly as indices into images.
			frameIndex = sequence[sequenceIndex];
		}
		else // Sequence selects the cell of the layout
		{
			++frameTick;
			if (frameTick < frameDelay) {
				return;
			}

			++sequenceIndex;
			if (sequenceIndex >= sequence.length) {
				sequenceIndex = 0;
			}
			cellIndex = sequence[sequenceIndex];
		}

		// frameTick resets only after a step, so the delay count starts over for the next entry.
		frameTick = 0;
	}

}
