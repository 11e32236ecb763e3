package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class PageSelector extends PuzzleBoard {	
	private int selectedIndex2;
	
    private static SpriteFrames mapSheet; //map elements
    private int scrollOffset; /** the x co-ordinate to start rendering the map from */
    private int lastX; //the last scrolled x co-ordinate
    private int lastY; //the last scrolled y co-ordinate
    private int cursorX; /** the x and y co-ordinates of the currently selected page */
    private int cursorY;
    
    private int velocityX; //the momentum with which the map is being scrolled in the x-direction 
    private int velocityY;
    
    private int mapWidth; //the width of the map
    private int mapHeight; //the height of the map

    private int[] tileCoords; //co-ordinates of page button
    private int pageCount; //number of pages
    private int pageOffset; //index of the first page entry in the map data
    
    private char[] pageLabel; //text on current page
    
    public boolean done;
    
    // for notes screen
    private int slideX; /** x offset of the map, need this to slide it in */
    private int slideStep;
    /**
     * Counts in half steps, so scrollPos / 2 buttons are visible and a new button appears every
     * second frame.
     */
    private int scrollPos; // twice the number of page buttons revealed so far
    private boolean animating; // if the notes card is being displayed
    private boolean entering; // if the page buttons are still being revealed
    private char[][] wrappedLines; /** lines of wrapped text */
    private int linesPerPage;
    private int lastPage;
    private int pageIndex; // current page of the notes
    private int marginX; // margin of the notes card
    private int marginY;
    private int contentWidth;
    private int contentHeight;

    private long repeatDelay;
    private boolean repeating;
    
    private final static int INPUT_NONE = 0;
    private final static int INPUT_POINTER = 2;
    private static int inputMode = INPUT_NONE;
    
    private int hoverButton; // 0 none, 1 back, 2 next, 3 play, 4 other
    
    /**
     * starts the selection at the current level
     */
	public PageSelector() {
		selectedIndex2 = level;
	}
	
	/**
	 * draws the map while the page buttons are revealed, and the notes card on top
	 * @param g
	 */
	protected final void paintIntro(final Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        
        // render the city background
        mapSheet.render(g, 1, -1, slideX, 0);

        // draw the page buttons
        for(int i = 0; i < scrollPos / 2; i++) {
            // Page button entries are found by index plus pageOffset; tileCoords receives the
            // entry's x and y.
            mapSheet.searchSpriteEntry(tileCoords, 1, 3, i + pageOffset);
            final int px = tileCoords[0] + getMapX();
            final int py = tileCoords[1];
            
            /*
             * select the proper image for the button (played, locked)
             */
            final int animFrame = (i > bestLevel ? 0 : 1);
            
            // Each page style takes four frames (locked, played, selected played, selected locked)
            // after the first two frames.
            mapSheet.render(g, (4 * getSecondValue(i, 2)) + animFrame + 2, -1, px, py);
        }
        
        /*
         * notes card
         */
        if(animating) {
        	drawFrame(g, marginX, marginY, contentWidth, contentHeight, 0);
			
            // draw text
			TextDrawer.drawWrappedText(g, wrappedLines, pageIndex * linesPerPage, pageIndex * linesPerPage + Math.min(linesPerPage, wrappedLines.length - pageIndex * linesPerPage), getSmallFont(), width / 2, marginY + OptionMenu.sharedFrames.getHeight(4) / 2, 2, Graphics.HCENTER);
			
			// draw buttons
			ComponentTree.paintBoxes(g);
        }
	}

	/**
	 * draws the page selector: the map, the page buttons, the page label,
	 * the navigation and play buttons and the marker on the selected page
	 */
	protected final void paintPages(final Graphics g) {
		g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
		
		// render the city background
		mapSheet.render(g, 1, -1, getMapX(), 0);

		// draw the page buttons
		for(int i = 0; i < pageCount; i++) {
			mapSheet.searchSpriteEntry(tileCoords, 1, 3, i + pageOffset);
			final int px = tileCoords[0] + getMapX();
			final int py = tileCoords[1];
			
			/*
			 * select the proper image for the button (selected, played, locked)
			 */
			int animFrame = 0; // level locked
			
			if(i <= bestLevel) {
				animFrame = 1; // level played
			}
			
			if(i == selectedIndex2) {
				animFrame = (selectedIndex2 <= bestLevel ? 2 : 3);
			}
			
			mapSheet.render(g, (4 * getSecondValue(i, 2)) + animFrame + 2, -1, px, py);
		}
		
		// draw the page label
		final int labelY = (40 - getMenuFont().getHeight()) / 2;
		getMenuFont().drawChars(g, pageLabel, 0, pageLabel.length, 77, labelY, Graphics.HCENTER);

        if(selectedIndex2 > 0) {
            int ax, ay;
            
			ax = 0;
			ay = 0;
            
            if(hoverButton == 1) {
                // draw left button selected
                PuzzleBoard.uiFrames.render(g, 13, -1, 20, 20);
            }
            else {
                // draw left button normal
                PuzzleBoard.uiFrames.render(g, 12, -1, 20, 20);
            }
        }
        
        if(selectedIndex2 < pageCount - 1) {
            int bx, by;
            
            bx = 0;
            by = 0;
            
            if(hoverButton == 2) {
                // draw right button selected
                PuzzleBoard.uiFrames.render(g, 15, -1, 134, 20);
            }
            else {
                // draw right button normal
                PuzzleBoard.uiFrames.render(g, 14, -1, 134, 20);
            }
        }
        
        // play button for unlocked pages
        if(selectedIndex2 <= bestLevel) {
        	int cx, cy;
        	
        	cx = 0;
        	cy = 0;
        	
            PuzzleBoard.uiFrames.render(g, 16, -1, 174, 20);
        }
        
        // draw the marker on the selected page
        final int sx = cursorX + getMapX();
        int sy = cursorY - 20;
        boolean flip = false;
        
        // place the marker below the page if it would reach into the header
        if(sy - PuzzleBoard.uiFrames.getHeight(3) < 40) {
            sy = cursorY + 20;
            flip = true;
        }

        if(selectedIndex2 <= bestLevel) {
            // marker for unlocked pages
            PuzzleBoard.uiFrames.render(g, (flip ? 4 : 3), -1, sx, sy);
		}		
		else {
			// marker for locked pages
			PuzzleBoard.uiFrames.render(g, (flip ? 6 : 5), -1, sx, sy);
		}
        
		// draw buttons
		ComponentTree.paintBoxes(g);
	}

	/**
	 * select the next page
	 */
	protected final void nextPage() {
		selectedIndex2++;
		// Clamps to the last page, so holding next at the end leaves the selection unchanged.
		selectedIndex2 = selectedIndex2 < pageCount ? selectedIndex2 : pageCount - 1; 
		updateSelection();
		
		// set the text to display the currently selected page
		pageLabel = TextResources.formatArgs(TextResources.getString(53), new char[][] { Integer.toString(selectedIndex2 + 1).toCharArray() });
		
		// Setting lastTitle to null before updateTitleBoxes makes the title boxes rebuild for the
		// new label.
		ComponentTree.lastTitle = null;
		ComponentTree.updateTitleBoxes();
	}
	
	/**
	 * select the previous page
	 */
	protected final void prevPage() {
		selectedIndex2--;
		selectedIndex2 = selectedIndex2 < 0 ? 0 : selectedIndex2; 
		updateSelection();
		
		// set the text to display the currently selected page
		pageLabel = TextResources.formatArgs(TextResources.getString(53), new char[][] { Integer.toString(selectedIndex2 + 1).toCharArray() });
		
		ComponentTree.lastTitle = null;
		ComponentTree.updateTitleBoxes();
	}
	
	/**
	 * advances the notes card pages, slides the map in and reveals the page buttons one by one
	 */
	protected final void updateIntro() {
		if(animating) {
			// Key 21, any key in confirmKeys or command 0 turns a notes page; after the last page the
			// notes card closes.
			if(isKeyPressed(21) || anyKeyPressed(confirmKeys) || ComponentTree.consumePendingCommand(0)) {
				
				if(pageIndex < lastPage) {
					// advance a page
					pageIndex++;
				} else {
					// done with notes
					animating = false;
				}
			}
		}
		else if(slideX < 0) {
			// scroll the map onto the screen
			slideX = slideX - slideStep;
		}
		else {
			slideX = 0;
			
			if(entering) {
				mapSheet.searchSpriteEntry(tileCoords, 1, 3, (scrollPos / 2) + pageOffset);
				final int tx = tileCoords[0];
				final int ty = tileCoords[1];
				
				// Buttons keep being revealed while the next one lies on screen; the first one off
				// screen ends the reveal.
				if(tx < width && ty < height) {
					scrollPos++;
				} else {
					entering = false; 
					
	                finishIntro();
				}
            }
			else {
				animating = true;
				
                if(isKeyPressed(21) || anyKeyPressed(confirmKeys) || ComponentTree.consumePendingCommand(0)) {
                	finishIntro();
                }
			}
		}
		
		// go back
		if(isKeyPressed(19)) {
			replaceTop(2);
		}
	}

	/**
	 * finish the intro, save the state and move on
	 */
    private void finishIntro() {
        // Resets the reveal state, so coming back to this screen plays the intro again.
        done = true;
        
        animating = true;
        entering = true;
        scrollPos = 0;

        updateSelection();
        
        // save current state
        savePrimary(-1);

        replaceTop(12);
    }
    
	/**
	 * handle key and pointer input on the page selector: back, play and
	 * repeated previous/next page, then update the map scroll
	 */
	protected final void updatePages() {
		if(isKeyPressed(22) || isKeyPressed(20) || isKeyPressed(19) || ComponentTree.consumePendingCommand(2)) {
			// transition to menu screen	
			replaceTop(2);
		}
		// handle select button input
		else if(isKeyPressed(21) || anyKeyPressed(confirmKeys)) {
			final int select = selectedIndex2;
			
            // Locked pages, those beyond bestLevel, cannot be started.
            if(select <= bestLevel) {
				replaceTop(8);
				level = select;
				levelProgress = level;
				onSelect(true);
            }
		}
		else if(anyFlagSet(leftKeys) || (inputMode == INPUT_POINTER && hoverButton == 1)) {
			// hold to go to the previous page - repeat at 0.5 sec then faster
			if(!repeating) {
				repeating = true;
				GameTimer.start(8);
				repeatDelay = 500L; // ms
				prevPage();
			}
			else {
				if(GameTimer.elapsed(8) > repeatDelay) {
					GameTimer.start(8);
					
					if(repeatDelay > 100) {
						repeatDelay -= 100L;
					}
					prevPage();
				}
			}
		}
		else if(anyFlagSet(rightKeys) || (inputMode == INPUT_POINTER && hoverButton == 2)) {
			// hold to go to the next page - repeat at 0.5 sec then faster
			if(!repeating) {
				repeating = true;
				GameTimer.start(8);
				repeatDelay = 500L; // ms
				nextPage();
			}
			else {
				if(GameTimer.elapsed(8) > repeatDelay) {
					GameTimer.start(8);

					if(repeatDelay > 100) {
						repeatDelay -= 100L;
					}
					nextPage();
				}					
			}
		}
		else {
			// Releasing both page keys resets repeating, so the next press acts at once again.
			repeating = false;
		}
        
        // alter drag velocity
        if(velocityX > 0) {
            // Velocity decays to two thirds each frame; integer division brings it to zero, e.g.
            // 9, 6, 4, 2, 1, 0.
            velocityX =  (velocityX << 1) / 3;
        }
        else if(velocityX < 0) {
            velocityX = (velocityX << 1) / 3;
        }
        if(velocityY > 0) {
            velocityY = (velocityY << 1) / 3;
        }
        else if(velocityY < 0) {
            velocityY = (velocityY << 1) / 3;
        }
        
        // update the drag calculations
        scrollOffset = (width / 2) - Math.min(Math.max(lastX, width / 2), Math.abs(mapWidth - (width / 2))) - velocityX;
        Math.min(Math.max(lastY, height / 2), Math.abs(mapHeight - (height / 2)));
      }

	/**
	 * load the page selector resources, prepare the notes text and register the touch areas
	 */
	public final void loadPages() {
		if(isUpgraded())
			done = true;
		
		if(OptionMenu.sharedFrames == null)
			OptionMenu.sharedFrames = SpriteFrames.loadFrames("/box.uspac", "/box.png,/boxmask.png", null, 0, null);
		mapSheet = SpriteFrames.loadFrames("/map.uspac", "/mapicons.png,/map01.png,/map02.png,/map03.png", null, 0, null);
		
		System.gc();
		
		if(mapSheet != null) {
			mapWidth = mapSheet.getWidth(1);
			mapHeight = mapSheet.getHeight(1);
		}
		
		final SpriteFrames f = mapSheet;
		// With no output array the search returns the number of page entries.
		pageCount = f.searchSpriteEntry(null, 1, 3, 0);
		tileCoords = new int[4];
		
		int segmentOffset = mapSheet.getData()[16];
		// Page entries are taken to end at the index in map data element 16, so the first page
		// lies pageCount entries before it.
		pageOffset = segmentOffset - pageCount;
		
		// the current users state
		selectedIndex2 = levelProgress;
		pageLabel = TextResources.formatArgs(TextResources.getString(53), new char[][] { Integer.toString(selectedIndex2 + 1).toCharArray() });
		updateSelection();

		// notes
		marginX = 10;
		marginY = 10;
		contentWidth = width - (2 * marginX);
		contentHeight = height - (2 * marginY);

		// make sure the note doesn't write on the buttons
		final int contentHeight2 = contentHeight - OptionMenu.sharedFrames.getHeight(4) - OptionMenu.sharedFrames.getHeight(5);
		
		// Negative when the map is wider than the screen, so the map starts off to the left and
		// slides in over about 50 frames, at least a pixel a frame.
		slideX = width - mapSheet.getWidth(1);
		slideStep = Math.min(slideX / 50, -1);
        
		final char[] title = TextResources.getString(69);
		
		wrappedLines = TextResources.wrapText(getSmallFont(), title, contentWidth - 20);
		
		// linesPerPage must not be zero, or the division for lastPage fails.
		linesPerPage = (contentHeight2 / (getSmallFont().getHeight() + 2));
		
		lastPage = (wrappedLines.length - 1) / linesPerPage;
		pageIndex = 0;
		
		entering = true;

		scrollPos = 0;
		animating = true;
        
        scrollOffset = 0;
        
        // Area 1 covers the screen above the header font height; 6, 7 and 8 are the back, next and
        // play buttons matching the drawn positions.
        addArea(0, 0, width, height - getSkFont().getHeight(), 1);
        addArea(0, 0, 40, 40, 6);
        addArea(114, 0, 40, 40, 7);
        addArea(154, 0, 40, 40, 8);
        
        ComponentTree.pollPendingCommand();
        
		onPageChanged(false);
	}
	
	/**
	 * release the page selector resources and touch areas
	 */
	public final void release() {
		tileCoords = null;
		mapSheet = null;
		System.gc();
		
		removeArea(1);
        removeArea(6);
        removeArea(7);
        removeArea(8);
	}
	
	/**
	 * get the x offset at which the map is drawn
	 * 
	 * @postconditions
	 * 		1a) if the map is narrower than the screen then return half the leftover width 
	 * 		1b) otherwise return the previously calculated scroll offset
	 */
	private final int getMapX() {
		if(mapWidth < width) {
			return (width - mapWidth) / 2;
		}
		
		return scrollOffset;
	}
	
	/**
	 * move the scroll anchor and the marker to the currently selected page
	 */
	private void updateSelection() {
		if(selectedIndex2 < pageCount) {
			int yOffset = 0;
			
			// page group anchors
			if(selectedIndex2 < 7) {
				yOffset = 0;
			}
			else if(selectedIndex2 < 10) {
				yOffset = 7;
			}
			else if(selectedIndex2 < 17) {
				yOffset = 12;
			}
			else if(selectedIndex2 < 29) {
				yOffset = 17;
			}
			else if(selectedIndex2 < 33) {
				yOffset = 32;
			}
			else {
				yOffset = 44;
			}
			
			mapSheet.searchSpriteEntry(tileCoords, 1, 3, yOffset + pageOffset);
			
			// The velocity is set to the clamped distance between the old and new anchors, so the
			// map glides from the old view toward the new one.
			velocityX = clampDelta(lastX, tileCoords[0], mapWidth, width);
			velocityY = clampDelta(lastY, tileCoords[1], mapHeight, height);

			lastX = tileCoords[0];
			lastY = tileCoords[1];
			
			mapSheet.searchSpriteEntry(tileCoords, 1, 3, selectedIndex2 + pageOffset);
			
			cursorX = tileCoords[0];
			cursorY = tileCoords[1];
		}
	}

	/**
	 * difference between two positions after clamping each to the scrollable range
	 * 
	 * @param a
	 * @param b
	 * @param length
	 * @param area
	 * @return
	 */
	private final static int clampDelta(final int a, final int b, final int length, final int area) {
		// Each position is clamped to [area/2, length - area/2] before subtracting, so the
		// difference only counts movement the view can show.
		return Math.min(Math.max(a, area / 2), length - (area / 2)) - Math.min(Math.max(b, area / 2), length - (area / 2));
	}
	
	/**
	 * handle a touch action on the intro
	 */
	public final void onIntroTouch(final short action) {
		switch(action) {
			case 0:
				hoverButton = 4;
				inputMode = INPUT_POINTER;
				break;
			case 1:
				if(inputMode == INPUT_POINTER) {
					if(pageIndex < lastPage) {
						// advance a page
						pageIndex++;
					} else {
						// done with notes
						animating = false;
					}

					ComponentTree.pollPendingCommand();
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * handle a pointer action
	 * 
	 * @param x the x position of the pointer 
	 * @param y the y position of the pointer
	 * @param action 0 press, 1 release, 2 drag
	 */
	public final void onPointer(final int x, final int y, final short action) {
		switch(action) {
			case 0:
				if(isPointInArea(x, y, 8)) { 
					// play button
					hoverButton = 3;
					inputMode = INPUT_POINTER;
					
					hoverButton = 3;
					
					// This always passes its first test, so a press on play starts any unlocked
					// page at once.
					if(hoverButton == 3 && selectedIndex2 <= bestLevel) {
						final int select = selectedIndex2;
						
						replaceTop(8);
						level = select;
						levelProgress = level;
						onSelect(true);
						return;
					}
				}
				else if(isPointInArea(x, y, 7)) { 
					// next button
					hoverButton = 2;
					inputMode = INPUT_POINTER;
				}
				else if(isPointInArea(x, y, 6)) {
					// back button
					hoverButton = 1;
					inputMode = INPUT_POINTER;
				}
				else {
					inputMode = INPUT_NONE;
					hoverButton = 4;
				}
					
				break;
			case 2:
				if(inputMode == INPUT_POINTER) {
					if(hoverButton == 1 && !isPointInArea(x, y, 6)) {
						// the user has dragged away from the back buttons range
						inputMode = INPUT_NONE;
						hoverButton = 0;
					}
					else if(hoverButton == 2 && !isPointInArea(x, y, 7)) {
						// the user has dragged away from the next buttons range
						inputMode = INPUT_NONE;
						hoverButton = 0;
					}
					else if(hoverButton == 3 && !isPointInArea(x, y, 8)) {
						// the user has dragged away from the play buttons range
						inputMode = INPUT_NONE;
						hoverButton = 0;
					}
				}
				
				break;
			case 1:
				hoverButton = 0;
				inputMode = INPUT_NONE;
				break;
			default:
				break;
		}
	}
	
	public abstract void onPageChanged(boolean forced);
	public abstract void onSelect(boolean menu);
}
