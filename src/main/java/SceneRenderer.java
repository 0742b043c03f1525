/*
 * Draws every screen of the game onto one shared Graphics: the timed intro, cream panels with
 * mission, time, record and credit text, and the in-play view of the tile map, entities, people,
 * truck and bottom status bar. The graphics field must hold the target before any draw method
 * runs, and loadLevel must have built tileMap before drawGame. Nearly every sprite is drawn the
 * same way: the clip is set to the frame's rectangle on screen and the whole sheet is drawn
 * shifted so the wanted region falls under that clip. Positions, counts, timers and animation
 * counters come from the game object, and drawTruck also advances its spray counter.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SceneRenderer {
	
	Image menuImage;
	/**
	 * Hero truck sheets; drawTruck picks one of the four by heading, each holding two frames for
	 * each of four headings.
	 */
	Image heroSprite0, heroSprite1, heroSprite2, heroSprite3;
	/**
	 * Companion sheets drawn just before the hero truck, one frame per heading, four headings per
	 * sheet.
	 */
	Image otherSprite0, otherSprite1, otherSprite2, otherSprite3;
	Image smokeImage;
	Image waterImage;
	Image introImage;
	Image spritesImage;
	Image tilesImage;
    Image bossImage;
	/**
	 * Target of every draw call; none of these methods assigns it, so it must hold the current
	 * Graphics before any of them is called.
	 */
	Graphics graphics;
    /**
     * Rebuilt by loadLevel; null until a level index 0 to 2 has been loaded.
     */
    TileMap tileMap;
    RockGameCanvas game;
    /**
     * Set after the first loadImages so later calls skip reloading the sheets.
     */
    boolean imagenesCargadas;
   	byte[] mapData;
    /**
     * Screen size from the constructor; used for clipping, off-screen tests and layout.
     */
    int width, height;

	void loadImages() {

		// Dropping the intro image and collecting first lets its memory be reclaimed before the
		// other sheets are allocated. It is cleared on every call, even when the flag skips
		// loading, so the intro must be over before this runs.
		introImage = null;
		System.gc();
	
		if (!imagenesCargadas) {
			try {
				menuImage = Image.createImage("/menus.png");
				bossImage = Image.createImage("/jefesradio.png");
				spritesImage = Image.createImage("/sprites.png");

				heroSprite0 = Image.createImage("/hc0red.png");
				heroSprite1 = Image.createImage("/hc1red.png");
				heroSprite2 = Image.createImage("/hc2red.png");
				heroSprite3 = Image.createImage("/hc3red.png");

				otherSprite0 = Image.createImage("/oc0red.png");
				otherSprite1 = Image.createImage("/oc1red.png");
				otherSprite2 = Image.createImage("/oc2red.png");
				otherSprite3 = Image.createImage("/oc3red.png");

				waterImage = Image.createImage("/aigua.png");
				smokeImage = Image.createImage("/fum.png");
			} catch (IOException e) {
			}
	
			System.gc();
	
			imagenesCargadas = true;
		}

    }
    
 
    /**
     * Fills data from offset 0 with one read of up to length bytes and then closes the stream. Any
     * exception, including the NullPointerException from a null stream, is caught here, leaving
     * the buffer with whatever was read.
     */
    static void readStream(InputStream stream, byte[] data, int length) {
        try {
            stream.read(data, 0, length);
            stream.close ();
        } catch (Exception e) {
        }
    }

    /**
     * Message lines shown one after another beside the header by drawScroll.
     */
    String[] lineas;
	int linea = 0;
	/**
	 * Vertical shift of the header and its text; 22 places the text off the top, 0 shows it fully.
	 * It starts at 22 and returns to 22 when a scroll ends, so setLines need not reset it.
	 */
	int offsetHeader = 22;
	boolean haceScroll = false;
	/**
	 * Start time in milliseconds of the current scroll, set by setLines.
	 */
	long t = 0;

	/**
	 * Starts a new message run: drawScroll measures line timing from t and draws only while
	 * haceScroll stays true.
	 */
	void setLines(String[] lineas) {
		this.lineas = lineas;
		haceScroll = true;
		t = System.currentTimeMillis();
	   
	}
	
	void drawScroll() {
		if (lineas == null) return;
		if (!haceScroll) return;
		linea = ((int) (System.currentTimeMillis() - t) - 2000) / 2000;
		linea = linea < 0 ? 0 : linea;
		// While on the first line the header slides down one pixel per frame until offsetHeader
		// reaches 0.
		if(linea == 0) {
			if (offsetHeader > 0) offsetHeader--;
		}
		else if (linea >= lineas.length) { //tots els misstages
			if (offsetHeader > 21) haceScroll = false;
			else offsetHeader++;
			linea = lineas.length - 1;
			if (linea < 0) linea = 0;
		}
		drawHeader(offsetHeader);
		
		graphics.setColor(0,0,0);
		// drawHeader leaves a narrow clip, so the full screen clip is restored before drawing
		// text.
		graphics.setClip(0, 0, width, height);
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		graphics.setFont(font);
		// The text uses the same offset as the header so both move together; x 24 places it right
		// of the 15-pixel-wide region drawHeader draws at x 3.
		graphics.drawString(lineas[linea], 24, 2 - offsetHeader, Graphics.TOP
				| Graphics.LEFT);
	
	}

    void collectGarbage() {
    	 System.gc();
    }

    /**
     * Replaces the current level. Old references are cleared and collected first so the previous
     * tile sheet and map are not held while the new ones load.
     */
    void loadLevel(int index) {
        // Drop the old map data and free up the memory
        tilesImage = null;
        mapData = null;
        tileMap = null;
        System.gc();
        
        // Allocate a new mapData array        
        mapData = new byte[1800];

        // Each case loads its own tile sheet and map resource; the map is 30 by 30 bytes, so 900
        // bytes are read. Any other index matches no case and leaves tileMap null, so drawGame
        // must only run after a valid index has been loaded.
        switch (index) {
        case 0:
                try {
                    tilesImage = Image.createImage("/m1tiles.png");
                } catch (IOException e) {
                }
        	readStream(this.getClass().getResourceAsStream("/mapa1.map"), mapData, 900);
            tileMap = new TileMap();
            tileMap.setViewSize(width, height);
            tileMap.setMap(mapData, 30, 30, tilesImage, 25);
            break;
        case 1:
            try {
                tilesImage = Image.createImage("/m2tiles.png");
            } catch (IOException e) {
                System.err.println("ioerror2");
            }
        	readStream(this.getClass().getResourceAsStream("/mapa2f1.map"), mapData, 900);
            tileMap = new TileMap();
            tileMap.setViewSize(width, height);
            tileMap.setMap(mapData, 30, 30, tilesImage, 25);
           break;	
        case 2:
            try {
                tilesImage = Image.createImage("/m3tiles.png");
            } catch (IOException e) {
            }
        	readStream(this.getClass().getResourceAsStream("/mapa3f1.map"), mapData, 900);
            tileMap = new TileMap();
            tileMap.setViewSize(width, height);
            tileMap.setMap(mapData, 30, 30, tilesImage, 25);
           break;	
            
        }

        
    }


    /**
     * Constructs the rendering class, stores the screen size
     * and loads the intro image.
     */
    SceneRenderer(RockGameCanvas aGame, int screenWidth, int screenHeight) {
        game = aGame;
        width = screenWidth;
        height = screenHeight;

       

        try {
            introImage = Image.createImage("/intro.png");
        } catch (IOException e) {
        }
      
    }

    /**
     * Fills a cream box inset 5 pixels and outlines it one pixel further out: the fill covers x 5
     * to width-6, the outline x 4 to width-5. It ends with black selected, which drawRecords and
     * drawCredits rely on since they set no colour.
     */
    void drawPanel(){
	  graphics.setColor(255, 225, 205);
      graphics.fillRect(5, 5, width-10, height-10);
      graphics.setColor(0, 0, 0);
      graphics.drawRect(4, 4, width-9, height-9);
    }


    /**
     * Plays the intro by ticks: two scrolling image phases of 5000 each with two text lines per
     * half phase, an animated scene up to 23000, then game.state is set to 1.
     */
    void drawIntro(int ticks) {
    			
    	if (ticks < 5000) {
			graphics.setClip(0, 0, width, height);
			// The image slowly moves down: at ticks 0 it sits at -193 + (-5000/750 = -6) - 2 =
			// -201, and by 4999 at -195.
			graphics.drawImage(introImage, 0, -193 + (ticks - 5000) / 750 - 2,
					Graphics.TOP | Graphics.LEFT);	
			// The part from y 92 down is covered by a panel so the image shows only above it, and
			// the text lines sit on this panel.
			graphics.setColor(255,225,205);
			graphics.fillRect(0, 92, width, height);
			graphics.setColor(0,0,0);
			graphics.drawRect(0, 92, game.screenWidth-1, game.screenHeight - 92 - 1);
			if (ticks < 2500) {
				graphics.drawString(GameText.introLine1, 5, 100, Graphics.TOP
						| Graphics.LEFT);
				graphics.drawString(GameText.introLine2, 5, 114, Graphics.TOP
						| Graphics.LEFT);
			} else if (ticks < 5000) {
				graphics.drawString(GameText.introLine3, 5, 100, Graphics.TOP
						| Graphics.LEFT);
				graphics.drawString(GameText.introLine4, 5, 114, Graphics.TOP
						| Graphics.LEFT);
			}
		} else if (ticks < 10000) {
			graphics.setClip(0, 0, width, height);
			// Same scroll for the second phase, using ticks - 5000 and a base 100 pixels higher:
			// -301 at ticks 5000 moving to -295.
			graphics.drawImage(introImage, 0, -293 + ((-5000+ticks) - 5000) / 750 - 2,
					Graphics.TOP | Graphics.LEFT);
			graphics.setColor(255,225,205);
			graphics.fillRect(0, 92, width, height);
			graphics.setColor(0,0,0);
			graphics.drawRect(0, 92, game.screenWidth-1, game.screenHeight - 92 - 1);
			
			if (ticks < 7500) {
				graphics.drawString(GameText.introLine5, 5, 100, Graphics.TOP
						| Graphics.LEFT);
				graphics.drawString(GameText.introLine6, 5, 114, Graphics.TOP
						| Graphics.LEFT);
			} else if (ticks < 10000) {
				graphics.drawString(GameText.introLine7, 5, 100, Graphics.TOP
						| Graphics.LEFT);
				graphics.drawString(GameText.introLine8, 5, 114, Graphics.TOP
						| Graphics.LEFT);
			}
	}
	else if (ticks < 23000) {
		
				graphics.setColor(255,225,205);	
				
				graphics.setColor(0,0,0);
				// Black background, then the image band clipped to leave 14-pixel borders top and
				// bottom.
				graphics.setClip(0, 0, width,height);
				graphics.fillRect(0, 0, width, height);

				graphics.setClip(0, 14, this.width, this.height-28);
				graphics.drawImage(introImage, 0, -79, Graphics.TOP | Graphics.LEFT);

				// Slide offsets shrink to 0 by ticks 15000: at 10000 xo is 100 and yo is 41, at
				// 12500 they are 50 and 20, and after 15000 the clamps hold them at 0.
				int xo = (15000 - ticks)/50;
				int yo = (15000 - ticks)/120;

				xo = xo < 0 ? 0 : xo;
				yo = yo < 0 ? 0 : yo;

				// (nextRandom & 0xf) >> 3 is 0 or 1, so the piece shakes by one pixel each frame
				// around its resting point of x 13, y -21.
				xo += 13 + ((game.nextRandom() & 0xf) >> 3);
				yo += -21 + ((game.nextRandom() & 0xf) >> 3);

				// Clip and image move together, so the same strip of the sheet, rows 52 to 92 and
				// columns 0 to 94, shows wherever the piece is.
				graphics.setClip(0, -yo, xo + 95, 41);
				graphics.drawImage(introImage, xo, -yo - 52, Graphics.TOP | Graphics.LEFT);

				// This piece enters from the left: xo is 10 - 125 = -115 at ticks 10000 and 10 at
				// 15000, then keeps growing until capped at width - 116 (12 on a 128-wide screen,
				// first exceeded at ticks 15120). Once capped the clip grows from 37 to 44 rows,
				// showing more of the sheet.
				xo = 10 - (15000 - ticks)/40;
				if (xo > this.width - 81 - 35) {
					xo = this.width - 81 - 35;
					graphics.setClip(xo, this.height - 69 - 3, 88, 44);
					graphics.drawImage(introImage, xo, this.height - 69 - 3 - 0, Graphics.TOP | Graphics.LEFT);
				}
				else {
					graphics.setClip(xo, this.height - 69 - 3, 88, 37);
					graphics.drawImage(introImage, xo, this.height - 69 - 3 - 0, Graphics.TOP | Graphics.LEFT);
				}
								
			}
			else {
				// Past 23000 the intro ends by switching game.state to 1; nothing is drawn on this
				// call.
				game.state = 1;
			}
    	
    }
   
   /**
    * Level index 0 is shown as mission 3 and others as their own number, matching drawRecords
    * where bestTimes[0] sits under the third mission title. The small font is left selected for
    * whatever is drawn next.
    */
   void drawLevelTitle() {
       drawPanel();
       Font font;
       graphics.setColor(0,0,0);
       font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
       graphics.setFont(font);
       graphics.drawString(GameText.missionWord + (game.levelIndex == 0 ? 3 : game.levelIndex), 40, 38, Graphics.TOP | Graphics.LEFT);
       font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
       graphics.setFont(font);
   }
    
	/**
	 * Formats seconds as mm:ss with both fields zero-padded to two digits: 125 gives 2 and 5, so
	 * "02:05"; 3725 gives "62:05"; minutes above 99 simply print more digits.
	 */
	String formatTime(int time)  {
		String cadena = "";
		int min = (time/60);
		int seg = (time%60);
			
		if (min > 9) cadena += ""+min;
		else cadena += "0"+min;
		
		cadena += ":";
		
		if (seg > 9) cadena += ""+seg;
		else cadena += "0"+seg;
		
		return cadena;
	}
    
    /**
     * Shows the mission number with the same index-0-as-3 rule as drawLevelTitle, the completed
     * word and the player's time.
     */
    void drawTimeScreen(int tempsJugador) {
		drawPanel();
		Font font0 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		graphics.setColor(0,0,0);
			graphics.setFont(font0);
		
			graphics.drawString(GameText.missionWord
					+ (game.levelIndex == 0 ? 3 : game.levelIndex), 40, 31,
					Graphics.TOP | Graphics.LEFT);
		graphics.drawString(GameText.completedWord, 22, 47, Graphics.TOP | Graphics.LEFT);
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		graphics.setFont(font);
		
		graphics.drawString(GameText.yourTimeLabel + formatTime(tempsJugador), 18, 79, Graphics.TOP | Graphics.LEFT);
	}
    
    /**
     * The player's time appears under the heading and the time passed in mejorTiempo below it.
     */
    void drawTimes(int tempsJugador, int mejorTiempo) {
		drawPanel();
		graphics.setColor(0,0,0);
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		graphics.setFont(font);
		graphics.drawString(GameText.newBestTimeLabel, 22, 31, Graphics.TOP | Graphics.LEFT);
		
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		graphics.setFont(font);
	
		graphics.drawString(GameText.yourTimeLabel + formatTime(tempsJugador), 21, 60, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(GameText.lastTimeLabel + formatTime(mejorTiempo), 11, 77, Graphics.TOP | Graphics.LEFT);
    }
    
	/**
	 * bestTimes is read as index 1 and 2 for the first two missions and 0 for the third, following
	 * the index-0-as-3 rule.
	 */
	void drawRecords() {	
		drawPanel();
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		graphics.setFont(font);
		graphics.drawString(GameText.bestTimesTitle, 22, 24, Graphics.TOP | Graphics.LEFT);
		
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		graphics.setFont(font);

		graphics.drawString(GameText.mission1Title+ formatTime(game.bestTimes[1]), 25, 53, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(GameText.mission2Title + formatTime(game.bestTimes[2]), 25, 68, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(GameText.mission3Title + formatTime(game.bestTimes[0]), 25, 83, Graphics.TOP | Graphics.LEFT);
	}
    
    /**
     * Scrolls the credit lines upward one pixel per unit of count, clipped to the panel area from
     * y 10 to 120. With count 0 the first line is at 60 + 50 = 110, near the clip's bottom; at
     * count 100 it is at 10, the clip's top. Text uses whatever font is current.
     */
    void drawCredits(int count) {
		drawPanel();
		graphics.setClip(5, 10, 120, 110);
		count -= 50;
		graphics.drawString(GameText.rescueForceTitle, 12, 60 - count, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(GameText.forWord, 12, 70 - count, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(GameText.publisherTitle, 12, 80 - count,	Graphics.TOP | Graphics.LEFT);

		graphics.drawString(GameText.graphsTitle, 12, 117 - count, Graphics.TOP
				| Graphics.LEFT);
		graphics.drawString(GameText.creditGraphics, 12, 127 - count,	Graphics.TOP | Graphics.LEFT);
		graphics.drawString(GameText.programmedLabel, 12, 147 - count, Graphics.TOP	| Graphics.LEFT);
		graphics.drawString(GameText.creditProgrammer, 12, 157 - count,	Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws one game frame back to front: map, entities, people, truck, bottom bar, then any
     * scrolling message so it covers the rest. World positions are shifted by game.viewX and viewY
     * to screen coordinates.
     */
    void drawGame() {
        graphics.setClip(0, 0, width, height);

        // Make sure the game view is inside the bounds of the map
        tileMap.setOffsetClamped(game.viewX, game.viewY);
        tileMap.paint(graphics);

        int x, y, i;
        for (i = 0; i < game.entityCount; i++) {
        	
            x = game.entities[i].posX;
            y = game.entities[i].posY;
            int type, state;
            // Stage picks the drawFire type: 0 uses type 0, stages 1 and 2 share type 1, 3 uses
            // type 3, and 4 draws the fixed type 2 frame plus smoke.
            switch (game.entities[i].stage) {
            case 0:
            	// Adding i to frameTick puts neighbouring entities at different animation frames.
            	drawFire(x - game.viewX, y - game.viewY, i + game.frameTick, 0);
                break;
            case 1:
            	drawFire(x - game.viewX, y - game.viewY, i + game.frameTick, 1);
                break;
            case 2:
            	drawFire(x - game.viewX, y - game.viewY, i + game.frameTick, 1);
                break;   
            case 3:
            	drawFire(x - game.viewX, y - game.viewY, i + game.frameTick, 3);
                break;
            case 4:
            	drawFire(x - game.viewX, y - game.viewY, 0, 2);
            	state = game.entities[i].state;
            	// Smoke runs for state 0 to 127 in two 64-step cycles: it rises (state % 64) >> 1
            	// pixels, up to 31, and steps to the next slice every 9 states. Example state 20:
            	// rise 10, type 20/9 = 2, so 7 sheet rows from row 20 show. Types 5 to 7 (state %
            	// 64 from 45) keep clipH 0 and are skipped.
            	if (state >= 0 && state < 4*32) {
            		y = y - (state % 64 >> 1);
            		type = state % 64 / 9;

            		int h = 0;
            		int clipH = 0;
            		switch (type) {
            		case 0:
            			h = 35; 
            			clipH = 4;
            			break;
            		case 1:
            			h = 28;
            			clipH = 6;
            			break;
            		case 2:
            			h = 20;
            			clipH = 7;
            			break;
            		case 3:
            			h = 10;
            			clipH = 9;
            			break;
            		case 4:
            			h = 0;
            			clipH = 9;
            			break;
            		}
            		
            		if (type <= 4) {
                		graphics.setClip(x - game.viewX - 7, y - game.viewY - 4, 14, clipH);            		
                		graphics.drawImage(smokeImage, x - game.viewX - 7, y - game.viewY - h - 4, Graphics.TOP | Graphics.LEFT);
            		}
            	}
                break;
            }
        }

        for (i = 0; i < game.peopleCount; i++) {
            // people holds three ints per person: x, y and a value that must be positive for the
            // person to be drawn. The index i is passed as dir, so people i and i+4 use the same
            // sheet shift.
            if (game.people[i * 3 + 2] > 0) {
                drawPerson(game.people[i * 3], game.people[i * 3 + 1], game.frameTick + i, i);
            }
        }

        // The constant 10 is the extra vertical offset drawTruck adds to the companion sprite.
        drawTruck(game.heading, 10,	game.playerX - game.viewX, game.playerY - game.viewY);
            
        // Bottom status strip: a 6-row band of menuImage drawn at height - 7 as the bar
        // background.
        graphics.setClip(1, height - 7, 129, 6);
        graphics.drawImage(menuImage, 1, height - 1 - 7, Graphics.TOP | Graphics.LEFT);
        
       	// Only one minute digit is drawn, so the time is capped at 599 seconds, shown as 9:59.
       	int segundos = game.elapsedSeconds >= 600 ? 599 : game.elapsedSeconds;
		int mins = segundos/60;
		int secs = segundos%60;
        
        drawDigit(mins,18, height - 7);
		drawDigit(secs/10, 24, height - 7);
		drawDigit(secs%10, 28, height - 7);


		// Two-pixel-wide piece of menuImage between the minute and second digits.
		graphics.setClip(22, height - 7, 2, 6);
		graphics.drawImage(menuImage, 22, height - 7 - 6 - 1, Graphics.TOP | Graphics.LEFT);

				
        // Non-repeating phases show rescue progress; repeating phases show a water gauge instead.
        if(!game.phases[game.phaseIndex].repeating) {

        	// Overlays another row of menuImage from x 33 and darkens x 55 to 128 before the
        	// progress segments are drawn on top.
        	graphics.setClip(33, height - 7, 97, 6);
        	graphics.drawImage(menuImage, 1, height - 1 - 7 - 6, Graphics.TOP | Graphics.LEFT);
        	graphics.setClip(0, 0, width, height);
        	graphics.setColor(25, 25, 25);
        	graphics.drawLine(55, height - 7+1, 128, height - 7+1);
        	graphics.drawLine(55, height - 7+2, 128, height - 7+2);
        	graphics.drawLine(55, height - 7+3, 128, height - 7+3);
        	graphics.drawLine(55, height - 7+4, 128, height - 7+4);

        	// Splits the bar into segments with one-pixel gaps. Example peopleCount 5: w = 68 / 4
        	// = 17, so each rescued person adds a 17-pixel segment, starting at 55, 73, 91 and so
        	// on.
        	int w = (73 - game.peopleCount) / (game.peopleCount - 1);

        	graphics.setColor(240, 110, 10);
        	for (i = 0; i < game.rescuedCount; i++) {
        		graphics.drawLine(55 + (w+1)*i, height - 7+1, 55 + (w + 1) * i + w - 1, height - 7+1);
        		graphics.drawLine(55 + (w+1)*i, height - 7+2, 55 + (w + 1) * i + w - 1, height - 7+2);
        		graphics.drawLine(55 + (w+1)*i, height - 7+3, 55 + (w + 1) * i + w - 1, height - 7+3);
        		graphics.drawLine(55 + (w+1)*i, height - 7+4, 55 + (w + 1) * i + w - 1, height - 7+4);
        	}
        } else {
        	graphics.setClip(0, 0, width, height);
        	graphics.setColor(25,25,25);
        	// Darkens the bar from the right by an amount that shrinks as water rises on a 0 to 37
        	// scale: water 0 starts the dark part at 55, covering the whole bar, and water 18
        	// gives 73*18/37 = 35, so it starts at 128 - 38 = 90.
        	graphics.drawLine(128-(73-73*game.water/37), height - 7 + 1, 127, height - 7 + 1);
        	graphics.drawLine(128-(73-73*game.water/37), height - 7 + 2, 127, height - 7 + 2);
        	graphics.drawLine(128-(73-73*game.water/37), height - 7 + 3, 127, height - 7 + 3);
        	graphics.drawLine(128-(73-73*game.water/37), height - 7 + 4, 127, height - 7 + 4);
        }
        
        // Drawn last so a running message and its header overlay the map and bar.
        drawScroll(); 
       
    }


    /**
     * Draws the companion sprite, then the water spray, then the hero truck on top. heading % 16
     * picks a sheet per group of four headings; within it the companion uses one frame per heading
     * and the hero two, chosen by blinkToggle.
     */
    private void drawTruck(int heading, int type, int x, int y) {

    	int h;


        h = heading % 16;

        // The companion is drawn maxEnergy + type pixels lower and the hero energy pixels lower,
        // so these game values shift each sprite vertically.
        if (h < 4) drawOtherCar0(x, y + game.maxEnergy + type, h);
        else if (h < 8) drawOtherCar1(x, y + game.maxEnergy + type, h-4);
        else if (h < 12) drawOtherCar2(x, y + game.maxEnergy + type, h-8);
        else if (h < 16) drawOtherCar3(x, y + game.maxEnergy + type, h-12);

        
        // The spray runs while sprayFrame is positive and is advanced here, so each drawGame call
        // moves it on one step; drawing more than once per game tick speeds it up.
        if (game.sprayFrame > 0) {
			int y0, v;
			y0 = v = 0;
            
			// Every four frames picks another slice: frames 1 to 3 show 6 rows from the sheet top,
			// 4 to 7 show 9 rows from row 7, 8 to 11 show 8 rows from row 16. The slice moves down
			// 2 pixels per frame.
			switch (game.sprayFrame/4) {
			case 0:
				v = 0;
				y0 = 6;
				break;
			case 1:
				v = 7;
				y0 = 9;
				break;
			case 2:
				v = 16;
				y0 = 8;
				break;
			}
            
           
            graphics.setClip(game.sprayX - game.viewX + 9, 2+game.sprayY - game.viewY + game.sprayFrame*2, 9, y0);
            graphics.drawImage(waterImage, game.sprayX - game.viewX + 9, 2+game.sprayY - game.viewY  + game.sprayFrame*2 - v, Graphics.TOP | Graphics.LEFT); 
            
            // The post-increment compares the old value: at 11 the test passes and the spray ends,
            // so frames run 1 to 11.
            if (game.sprayFrame++ > 10) {
            	game.sprayFrame = 0;
            }
        }

        // With blinkToggle 0 or 1 the hero frame is 0 to 7; example heading 6 gives sheet 1 and
        // frame ((6-4) << 1) + 1 = 5 when blinkToggle is 1.
        if (h < 4) drawHeroCar0(x, y + game.energy, (h<<1) + game.blinkToggle);
        else if (h < 8) drawHeroCar1(x, y + game.energy, ((h-4)<<1) + game.blinkToggle);
        else if (h < 12) drawHeroCar2(x, y + game.energy, ((h-8)<<1) + game.blinkToggle);
        else if (h < 16) drawHeroCar3(x, y + game.energy, ((h-12)<<1) + game.blinkToggle);

    	
    }
    

    // clip at (cx, cy, w, h), image drawn at offset (sx, sy)
    void drawHeroCar0(int x, int y, int frame) {

    	// Because sy equals cy in every frame, the sheet's top row lines up with the clip and only
    	// sx selects the slice. Example frame 3: clip (x, y+5, 22, 12) with the sheet at x-68, so
    	// sheet columns 68 to 89 show. A frame outside 0 to 7 leaves every value 0, an empty clip,
    	// so nothing is drawn.
    	int sy, sx, h, w, cy, cx; 
    	sy = sx = h = w = cy = cx = 0;
        switch (frame) {
        case 0: cy = 4; cx = 0; h = 12; w = 23; sy = 4; sx = 0; break;
        case 1: cy = 4; cx = 0; h = 12; w = 23; sy = 4; sx = -23; break;
        case 2: cy = 5; cx = 0; h = 12; w = 22; sy = 5; sx = -46; break;
        case 3: cy = 5; cx = 0; h = 12; w = 22; sy = 5; sx = -68; break;
        case 4: cy = 5; cx = 1; h = 12; w = 21; sy = 5; sx = -89; break;
        case 5: cy = 5; cx = 1; h = 12; w = 21; sy = 5; sx = -110; break;
        case 6: cy = 6; cx = 5; h = 13; w = 19; sy = 6; sx = -127; break;
        case 7: cy = 6; cx = 5; h = 13; w = 19; sy = 6; sx = -146; break;
        }
        graphics.setClip(x + cx, y + cy, w, h);
        graphics.drawImage(heroSprite0, x + sx, y + sy, Graphics.TOP | Graphics.LEFT);


    }

    // clip at (sx, sy, w, h), image drawn at offset (cx, cy)
    void drawHeroCar1(int x, int y, int frame) {

    	// Rows again start at the sheet top since cy equals sy. Example frame 4: clip (x+12, y+5,
    	// 21, 12) with the sheet at x-64, so sheet columns 76 to 96 show.
    	int sy, sx, h, w, cy, cx; 
    	sy = sx = h = w = cy = cx = 0;
        switch (frame) {
    	case 0: sy = 7; sx = 8; h = 15; w = 19; cy = 7; cx = 8; break;
    	case 1: sy = 7; sx = 8; h = 15; w = 19; cy = 7; cx = -11; break;
    	case 2: sy = 7; sx = 9; h = 12; w = 19; cy = 7; cx = -29; break;
    	case 3: sy = 7; sx = 9; h = 12; w = 19; cy = 7; cx = -48; break;
    	case 4: sy = 5; sx = 12; h = 12; w = 21; cy = 5; cx = -64; break;
    	case 5: sy = 5; sx = 12; h = 12; w = 21; cy = 5; cx = -85; break;
    	case 6: sy = 4; sx = 13; h = 12; w = 21; cy = 4; cx = -105; break;
    	case 7: sy = 4; sx = 13; h = 12; w = 21; cy = 4; cx = -126; break;
        }
        graphics.setClip(x + sx, y + sy, w, h);
        graphics.drawImage(heroSprite1, x + cx, y + cy, Graphics.TOP | Graphics.LEFT);


    }

    void drawHeroCar2(int x, int y, int frame) {

    	// Frames 4 and 5 use a 33-row clip, taller than the rest. Example frame 6: clip (x+8, y,
    	// 19, 17) with the sheet at x-126, so sheet columns 134 to 152 show.
    	int sy, sx, h, w, cy, cx; 
    	sy = sx = h = w = cy = cx = 0;
        switch (frame) {
    	case 0: sy = 5; sx = 11; h = 12; w = 23; cy = 5; cx = 11; break;
    	case 1: sy = 5; sx = 11; h = 12; w = 23; cy = 5; cx = -12; break;
    	case 2: sy = 3; sx = 10; h = 14; w = 23; cy = 3; cx = -36; break;
    	case 3: sy = 3; sx = 10; h = 14; w = 23; cy = 3; cx = -59; break;
    	case 4: sy = 1; sx = 10; h= 33; w = 21; cy = 1; cx = -82; break;
    	case 5: sy = 1; sx = 10; h = 33; w = 21; cy = 1; cx = -103; break;
    	case 6: sy = 0; sx = 8; h= 17; w = 19; cy = 0; cx = -126; break;
    	case 7: sy = 0; sx = 8; h = 17; w = 19; cy = 0; cx = -145; break;
        }
        graphics.setClip(x + sx, y + sy, w, h);
        graphics.drawImage(heroSprite2, x + cx, y + cy, Graphics.TOP | Graphics.LEFT);


    }

    void drawHeroCar3(int x, int y, int frame) {

    	// Example frame 0: sx and cx are both 7, so the sheet is drawn at x+7 and its first 19
    	// columns and 34 rows show. Frame 5: clip from x+4, 20 wide, sheet at x-92, so columns 96
    	// to 115 show.
    	int sy, sx, h, w, cy, cx; 
    	sy = sx = h = w = cy = cx = 0;
        switch (frame) {
    	case 0: sy = 0; sx = 7; h =34; w = 19; cy = 0; cx = 7; break;
    	case 1: sy = 0; sx = 7; h =34; w = 19; cy = 0; cx = -12; break;
    	case 2: sy = 0; sx = 7; h =17; w = 19; cy = 0; cx = -31; break;
    	case 3: sy = 0; sx = 7; h =17; w = 19; cy = 0; cx = -50; break;
    	case 4: sy = 1; sx = 4; h =15; w = 20; cy = 1; cx = -72; break;
    	case 5: sy = 1; sx = 4; h =15; w = 20; cy = 1; cx = -92; break;
    	case 6: sy = 3; sx = 1; h =14; w= 21; cy = 3; cx = -115; break;
    	case 7: sy = 3; sx = 1; h =14; w= 21; cy = 3; cx = -136; break;
        }
        graphics.setClip(x + sx, y + sy, w, h);
        graphics.drawImage(heroSprite3, x + cx, y + cy, Graphics.TOP | Graphics.LEFT);


    }

    void drawOtherCar0(int x, int y, int frame) {
    	// frame is the heading within this quadrant, 0 to 3. Example frame 1: clip (x+8, y+9, 9,
    	// 4) with the sheet at x-2, so sheet columns 10 to 18 and rows 0 to 3 show.
    	int sy, sx, h, w, cy, cx; 
    	sy = sx = h = w = cy = cx = 0;
        switch (frame) {
        case 0: sy = 8; sx = 10; h =4; w = 10; cy = 8; cx = 10; break;
        case 1: sy = 9; sx = 8; h =4; w = 9; cy = 9; cx= -2 ; break;
        case 2: sy = 9; sx = 10; h =4; w = 7; cy = 9; cx = -9; break;
        case 3: sy = 9; sx = 14; h =5; w = 4; cy = 9; cx = -12; break;
        }
        graphics.setClip(x + sx, y + sy, w, h);
        graphics.drawImage(otherSprite0, x + cx, y + cy, Graphics.TOP | Graphics.LEFT);


    }

    void drawOtherCar1(int x, int y, int frame) {
    	// Example frame 3: clip (x+17, y+8, 9, 4) with the sheet at x-3, so sheet columns 20 to 28
    	// show.
    	int sy, sx, h, w, cy, cx; 
    	sy = sx = h = w = cy = cx = 0;
        switch (frame) {
        case 0: sy = 9; sx = 15; h =9; w = 5; cy = 9; cx = 15; break;
        case 1: sy = 9; sx = 15; h =6; w = 6; cy = 9; cx = 10; break;
        case 2: sy = 9; sx = 16; h =4; w = 9; cy = 9; cx = 5; break;
        case 3: sy = 8; sx = 17; h =4; w = 9; cy = 8; cx = -3; break;
        }
        graphics.setClip(x + sx, y + sy, w, h);
        graphics.drawImage(otherSprite1, x + cx, y + cy, Graphics.TOP | Graphics.LEFT);

    }

    void drawOtherCar2(int x, int y, int frame) {
    	// Example frame 2: clip (x+16, y+5, 10, 7) with the sheet at x-3, so sheet columns 19 to
    	// 28 show.
    	int sy, sx, h, w, cy, cx; 
    	sy = sx = h = w = cy = cx = 0;
        switch (frame) {
        case 0: sy = 8; sx = 15; h =4; w = 10; cy = 8; cx = 15; break;
        case 1: sy = 7; sx = 17; h =5; w = 9; cy = 7; cx=7; break;
        case 2: sy = 5; sx = 16; h =7; w = 10; cy = 5; cx = -3; break;
        case 3: sy = 6; sx = 16; h =6; w = 5; cy = 6; cx = -13; break;
        }
        graphics.setClip(x + sx, y + sy, w, h);
        graphics.drawImage(otherSprite2, x + cx, y + cy, Graphics.TOP | Graphics.LEFT);

    }

    void drawOtherCar3(int x, int y, int frame) {
    	// Example frame 3: clip (x+6, y+6, 12, 6) with the sheet at x-15, so sheet columns 21 to
    	// 32 show.
    	int sy, sx, h, w, cy, cx; 
    	sy = sx = h = w = cy = cx = 0;
        switch (frame) {
        case 0: sy = 4; sx = 14; h =9; w = 5; cy = 4; cx = 14; break;
        case 1: sy = 5; sx = 13; h =8; w = 6; cy = 5; cx= 8; break;
        case 2: sy = 5; sx = 9; h =7; w = 10;cy = 5;  cx = -2; break;
        case 3: sy = 6; sx = 6; h =6; w = 12;cy = 6;  cx = -15; break;
        }
        graphics.setClip(x + sx, y + sy, w, h);
        graphics.drawImage(otherSprite3, x + cx, y + cy, Graphics.TOP | Graphics.LEFT);

    }

    /**
     * Digits are 3 pixels apart in a row of menuImage; the sheet is placed so columns 2+3d to 4+3d
     * fall in the 3-pixel clip, e.g. digit 4 shows columns 14 to 16. Values above 9 draw as 0.
     */
    private void drawDigit(int digit, int x, int y) {
    	if (digit > 9) digit = 0;
    	graphics.setClip(x, y, 3, 6);
		graphics.drawImage(menuImage, x - 2 - 3*digit,	y - 6 - 1, Graphics.TOP | Graphics.LEFT);
    }


    /**
     * Draws the bar background, then a 5-pixel window from another row; each step of progress
     * moves the sheet 5 pixels left. Example progress 2: sheet at 31, so columns 10 to 14 of that
     * row show at x 41.
     */
    private void drawProgressBar(int progress) {
        graphics.setClip(16, 7+height/2, 63, 9);
        graphics.drawImage(menuImage, 16, 7+height/2 - 12, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(41, 7+height/2, 5, 9);
        graphics.drawImage(menuImage, 41 - 5*progress, 7+height/2 - 12 - 9, Graphics.TOP | Graphics.LEFT);
        
    }
	
	/**
	 * The band's clip stays at screen rows 0 to 31 while the sheet moves up with offset, showing
	 * sheet rows 17 to 48 at offset 0 and 39 to 70 at 22. The 15x17 region at (3, 4 - offset)
	 * shows the sheet's top-left corner and lies fully above the screen at 22. The clip is left
	 * narrow, so callers reset it.
	 */
	private void drawHeader(int offset) {
			graphics.setClip(0, 0, 152, 32);
			graphics.drawImage(bossImage, 0, -17 - offset, Graphics.TOP	| Graphics.LEFT);
			
			graphics.setClip(3, 4 - offset, 15, 17);
			graphics.drawImage(bossImage, 3, 4 - offset, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * (frame >> 1) % 8 advances every two ticks and frames 5 to 7 map to 3, 2, 1, so the cycle
	 * plays 0 1 2 3 4 3 2 1. The position becomes screen-relative, anchored 5 left and 7 above the
	 * point. dir % 4 becomes a sheet shift of 0, 52, 111 or 0, so dirs 0 and 3 look the same.
	 */
	private void drawPerson(int x, int y, int frame, int dir) {

        frame = (frame >> 1) % 8;
            
        x = x - (game.viewX + 5);
        y = y - (game.viewY + 7);
      
        dir = dir % 4;
        if (dir == 1) dir = 52;

        if (dir == 2) 	dir = 111;

        if (dir == 3) dir = 0;

	    if (frame >= 5)
	           drawPersonFrame(x, y, 8 - frame, dir);
		else
	       drawPersonFrame(x, y, frame, dir);
	}

    // dx: horizontal offset of the clip, sx: source x in the sprite sheet, w: frame width
	private void drawPersonFrame(int x, int y, int i, int si) {
	    // Skips people lying entirely off screen, then shows a w-wide, 11-row slice; the sheet
	    // sits 24 rows up so rows 24 to 34 show. Example i 3, si 52: clip at x, width 6, sheet at
	    // x - 31 - 52, so columns 83 to 88 show. An i outside 0 to 4 gives width 0.
	    int dx, sx, w;
	    dx = sx = w = 0;

	    switch (i) {
			case 0: dx = -2; sx = 2; w = 9; break;
			case 1: dx = -1; sx = 13; w = 7; break;
			case 2: dx = -1; sx = 22; w = 7; break;
			case 3: dx = 0; sx = 31; w = 6; break;
			case 4: dx = 1; sx = 38; w = 5; break;
	    }

		if ((x + dx + w >= 0) && (y + 11 >= 0) && (x + dx <= width) && (y <= height)) {
		    graphics.setClip(x + dx, y , w, 11);
			graphics.drawImage(spritesImage, x + dx - sx - si, y - 24, Graphics.TOP | Graphics.LEFT);
		}
	}

  
    
    // dx: horizontal offset of the clip, sx: source x in the sprite sheet, w: frame width
    private void drawFire(int x, int y, int frame, int type) {
        // type picks the animation: 0 cycles four 16-row frames, 1 three 24-row frames, 2 one
        // 20-wide frame at sheet column 82 whatever frame is, 3 two frames taken from sheet row 8.
        // Each case skips drawing when its rectangle is fully off screen. Example type 1, frame 4:
        // 4 % 3 = 1, so sx 48; clip from x-7, 15 wide, sheet at x-55, columns 48 to 62.
        int dx, sx, w;
        dx = sx = w = 0;

        switch (type) {
            case 0:
                switch (frame % 4) {
                    case 0:	dx = -4; sx = 0; w = 7; break;
                    case 1:	dx = -4; sx = 7; w = 8; break;
                    case 2:	dx = -4; sx = 15; w = 9; break;
                    case 3:	dx = -4; sx = 24; w = 7; break;
                }
                if ((x + dx + w >= 0) && (y - 15 + 16 >= 0) && (x + dx <= width) && (y - 15 <= height)) {
                	graphics.setClip(x + dx, y - 15, w, 16);
                	graphics.drawImage(spritesImage, x + dx - sx, y - 15, Graphics.TOP | Graphics.LEFT);
                }
                break;

            case 1:
                switch (frame % 3) {
                    case 0:	dx = -7; sx = 33; w = 15; break;
                    case 1:	dx = -7; sx = 48; w = 15; break;
                    case 2:	dx = -7; sx = 64; w = 15; break;

                }
                if ((x + dx + w >= 0) && (y - 21 + 24 >= 0) && (x + dx <= width) && (y - 21 <= height)) {
              	  graphics.setClip(x + dx, y - 21, w, 24);
                  graphics.drawImage(spritesImage, x + dx - sx, y - 21, Graphics.TOP | Graphics.LEFT);
                }
                break;

            case 2:
                if ((x - 9 + 20 >= 0) && (y - 15 + 24 >= 0) && (x - 9 <= width) && (y - 15 <= height)) {
                	graphics.setClip(x - 9, y - 15, 20, 24);    
                	graphics.drawImage(spritesImage, x - 9 - 82, y - 15, Graphics.TOP | Graphics.LEFT);
                }
                break;

                
            case 3:
                switch (frame % 2) {
                    case 0:	dx = -7; sx = 107; w = 16; break;
                    case 1:	dx = -7; sx = 123; w = 16; break;
                }
                if ((x + dx + w >= 0) && (y - 14 + 16 >= 0) && (x + dx <= width) && (y - 14 <= height)) {
                	graphics.setClip(x + dx, y - 14, w, 16);
                	graphics.drawImage(spritesImage, x + dx - sx, y - 14 - 8, Graphics.TOP | Graphics.LEFT);
                }
             	break;
        }

    }

}
