import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	private static int[] defaults = {3, 4};

	private static int[][] slotMap = {{4}, {0}, {3}, {1}, {2}, {5}};
	private static int slotCount = slotMap.length;
	private static int lastSlot = slotCount - 1;
	
	private static int[][] EVENT_FRAMES =
	    {{0, 0, 13},
	     {1, 0, 15},
	     {2, 0, 12},
	     {3, 0, 11},
	     {4, 0, 16},
	     {5, 0, 14}};
	private static int eventCount = EVENT_FRAMES.length;

	private static final int SPRITE_BRAIN = 30;
	
	private static Image 	imgBackBuffer = null;
	private static Graphics grBackBuffer = null;
    private static int 	nextState;
	
	private static long lastTimer = 0;

	private static String statusText;
	private static byte[][][] frameData;
	private static int[][][] frameInfo;
	private static int[] hunterID;
	static Sprite[] sprites;
	private static int cursorX;
	private static String msg;
	private static int counter;
	static int selectedIndex;
	static short[][] layerA;
	static short[][] layerB;
	private static boolean[] spriteUsed;
	private static Image[] images;
	private static int[] sb;

	// reads an actor's record and returns its id
	private static int getBrainIdentity( int baseID, Actor a ) {
    	int id = -1;
    	
    	try {
        	DataReader.open("/6");
        	
        	DataReader.seek(baseID);

            a.init(0,0,0,0);
            
        	id = DataReader.readByte();
    		DataReader.readByte();
    		a.baseValue = DataReader.readShort() << 12;
    		a.factor = DataReader.toFixed( DataReader.readShort() / 5, 8 );

    		for (int i = 0; i < 4; i++) {
    			int seconds = DataReader.readShort();
    			// Converts a stored value into 12-bit fixed point (4096 = 1.0) scaled by 10/36;
    			// e.g. 36 gives (36*4096*10)/36 = 40960, which is 10.0.
    			a.times[i] = ((seconds << 12) * 10) / 36;
    		}
    		
    		a.loopTime = a.times[1];
    		
    		int fSize = DataReader.readByte();
    		// Key times are framed by 0 at the start and loopTime at the end, so the array always
    		// has fSize+2 entries.
    		a.keyTimes = new int[fSize+2];
    		a.keyTimes[0] = 0; // start at zero
    		a.keyTimes[fSize+1] = a.loopTime;
    		for (int i = 0; i < fSize; i++) {
    			int roar = DataReader.readShort();
    			a.keyTimes[i+1] =  ((roar << 12) * 10) / 36;
    		}
    		
    		a.stats = new short[12];
        	// Byte percent to 12-bit fixed point; e.g. 50 gives (500<<12)/1000 = 2048, which is
        	// 0.5.
        	int m = ((DataReader.readByte() * 10) << 12) / 1000;
    		a.stats[0] = (short)m;
    		m = ((DataReader.readByte() * 10) << 12) / 1000;
    		a.stats[1] = (short)m;
    		a.stats[2] =  (short)(DataReader.readByte() * 100);
    		a.currentStat =  a.stats[2];
    		a.stats[4] = (short)DataReader.readByte();
    		a.stats[5] = (short)DataReader.readByte();
    		a.stats[6] = (short)DataReader.readByte();
    		a.stats[7] = (short)DataReader.readByte();
    		a.stats[8] = (short)DataReader.readByte();
    		m = DataReader.readByte();
    		a.stats[9] = (short)(m * 10);
    		a.stats[10] = (short)DataReader.readByte();
    		a.stats[11] = (short)DataReader.readByte();
    		
    		// read or skip chunk data:
    		if (a.type == 0) {
            	Actor.dataChunks = new byte[6][];
            	for (int i = 0; i < 6; i++) {
            		int len = DataReader.readByte();            		
            		Actor.dataChunks[i] = new byte[len*3];
            		if (len > 0) {
            			DataReader.read(Actor.dataChunks[i], 0, len*3);
            		}
            	}
    		} else {
    			for (int i = 0; i < 6; i++) {
            		int len = 3*DataReader.readByte();
            		DataReader.skip(len);
    			}
    		}
    		
    		a.chunkCount = (byte)DataReader.readByte();
        } catch ( Exception e ) { }
        return id;
    }
	
	private static void unloadVars( boolean rebuild ) {
		for ( int i = 0; i < layerA.length; ++i ) {
			if ( layerA[i] != null ) {
				short idxA = layerA[i][0];
				short idxB = layerA[i][1];
				
				if ( rebuild ) {
					int cs = 4;
					if ( idxA == 17 ) {
						cs = 1;
					}
					// Slot is i + 10. Layer sprite 17 uses 1 instead of 4.
					buildScaledFrames( i + 10, idxA, idxB, -1, -1, cs );
				} else {
					spriteUsed[idxA] = true;
				}
				
				short idxC;
				if ( layerB[i] != null && (idxC = layerB[i][0]) >= 0 && !rebuild ) {
					spriteUsed[idxC] = true;
				}
			}
		} // for
		
		// Sprites are cleared only after every layer has been rebuilt in the loop above.
		if ( rebuild ) {
			for ( int i = 0; i < layerA.length; ++i ) {
				if ( layerA[i] != null ) {
					int idxA = layerA[i][0];
					sprites[idxA] = null;
				}
				Sprite s;
				if ( layerB[i] != null && (s = sprites[layerB[i][0]]).frames != null ) {
					s.configure(0, 0, -1, -1);
					s.build();
				}
			}
		}
		
		System.gc();
	}
	
	// mix source and destination color with given opacity
	private static int blendColor( int sourceColor, int destColor, int alpha ) {
		int r = 0xFF0000;
		int mask = 0xFF000000;
		
		if ( alpha <= 0 ) {
			return destColor;
		} 
		if ( alpha >= 256 ) {
			return sourceColor;
		}
				
		while ( r > 0 ) {
			// Works on each channel in place without shifting it down. The red product can pass
			// the int range, e.g. 0xFF0000*256 = 0xFF000000, so the next mask is what drops sign
			// bits and carries from the lower channel.
			int mixed = (((sourceColor & r) * alpha) + ((destColor & r) * (256 - alpha))) >> 8;
			mixed &= r;
			mask |= mixed;
			r >>= 8;
		}
		// The result is always fully opaque, because mask starts at 0xFF000000. E.g. source
		// 0xFF0000, dest 0, alpha 128 gives red (0xFF0000*128)>>8 = 0x7F8000, masked to 0x7F0000,
		// so the result is 0xFF7F0000.
		return mask;
	}
	
	// loads sprite by its ID and initiates frames if it is asked for
	private static Sprite createSprite( int spriteID, boolean initFrames, int w, int h ) {
		Sprite spr = new Sprite();
		int sprID = DataReader.spriteIndex(spriteID);
		spr.configure(sprID,0,0,-1);
		if ( initFrames ) {
			for ( int i = 0; i < spr.frameCount; ++i ) {
				spr.configure(i,0,-1,-1);
			}
			spr.build();
		}

		return spr;
	}
	
	/**
	 * Loads a sprite only once. A later call with a different initFrames keeps the existing sprite
	 * as it is.
	 */
	private static void ensureSprite( int spriteID, boolean initFrames ) {
		if ( sprites[spriteID] == null ) {
			sprites[spriteID] = createSprite(spriteID,initFrames,0,-1);
		}
	}

	// returns true when loading is done
	private static boolean advancePhase() {
		switch ( cursorX ) {
		case 1: {
			DataReader.open( "/3" );
			DataReader.loadSection( 0 );
			DataReader.close();	
			break; }
		
		case 2: {
			sb = new int[6];
			break; }
			
		case 3: {
			saveGame();
			hunterID = new int[eventCount];
			DataReader.open( "/6" );
			counter = 0;
			break; }

		case 4: {
			if ( counter < eventCount ) {
				int i = counter;
				
				DataReader.seek(EVENT_FRAMES[i][0]);
				hunterID[i] = DataReader.readByte();
    		
				// Skips the fields that getBrainIdentity reads after the id: one byte, two shorts
				// and four shorts, 1+4+8 = 13 bytes.
				DataReader.skip( 13 );
    		
				// fSize shorts of key times, then 11 stat bytes.
				DataReader.skip( DataReader.readByte()*2 + 11 ); 
    		
				// skip chunk data
				for (int j = 0; j < 6; j++) {
					int nSk = 3*DataReader.readByte();
					DataReader.skip(nSk);
				}
    		
				DataReader.readByte();
				int nFrm = DataReader.readByte(); 
				for (int j = 0; j < nFrm; j++) {
					DataReader.readByte();
				}
				
				// Stepping back here is undone by the increment at the end, so this phase repeats
				// once per call until all events are read.
				--cursorX;
				++counter;
			} else {
				DataReader.close();
			}
			break; }

		case 5: {
			DataReader.open( "/4" );
			break; }
		
		case 6: {
			images[SPRITE_BRAIN] = DataReader.loadImage( SPRITE_BRAIN );
			break; }
			
		case 7: {
			images[29] = DataReader.loadImage( 29 );
			break; }
			
		case 9: {
			DataReader.open( "/5" );
			break; }
			
		case 10: {
			if ( counter < eventCount ) { 
				--cursorX; 
				++counter;
			} else {
				counter = 0;
			}
			break; }
			
		case 11: {
			if ( counter < eventCount ) {
				ensureSprite( EVENT_FRAMES[counter][2], false );
				++counter;
				--cursorX;
			} else {
				counter = 0;
			}
			break; }

		case 12: {
			ensureSprite( 24, true );
			break; }
			
		case 13: {
			for ( int i = 21; i < 28; ++i ) {
				// Sprite 22 gets only frames 0 and 1 configured, not all of its frames.
				if ( i == 22 ) {
					ensureSprite( i, false );
					sprites[i].configure( 0,0,-1,-1 );
					sprites[i].configure( 1,12,17,-1 );
					sprites[i].build();
				} else {
					ensureSprite( i, true );
				}
			}
			break; }
		
		case 14: {
			int handCount = Math.max( 0, eventCount );
			Math.max( handCount, lastSlot );
			break; }
		
		case 15: {
			frameData = new byte[slotCount][][];
		    frameInfo = new int[slotCount][][];
			DataReader.open( "/2" );
			for ( int i = 0; i < slotCount; ++i ) {
				DataReader.seek( slotMap[i][0] );

				int n = DataReader.readByte();
	        	frameData[i] = new byte[n][32];
	        	frameInfo[i] = new int[n][10];
				for ( int frames = 0; frames < n; ++frames ) {
					frameInfo[i][frames][0] = DataReader.readByte();
					frameInfo[i][frames][6] = DataReader.readShort();
					frameInfo[i][frames][7] = DataReader.readShort();
					frameInfo[i][frames][8] = DataReader.readShort();
					frameInfo[i][frames][1] = DataReader.readByte();
					frameInfo[i][frames][9] = DataReader.readByte();
					frameInfo[i][frames][2] = DataReader.readByte();
					frameInfo[i][frames][3] = DataReader.readShort();
					frameInfo[i][frames][4] = DataReader.readByte();
					frameInfo[i][frames][5] = DataReader.readByte();
					DataReader.read(frameData[i][frames], 0, 32);
					int nJ = DataReader.readByte();
					DataReader.skip(nJ*5);

					int aux = DataReader.readShort();
					DataReader.skip(aux<<1);

					int ftype = frameInfo[i][frames][0];
					// Type 3 frames keep fields 6 to 8 scaled by 1000.
					if ( ftype == 3 ) {
						frameInfo[i][frames][6] *= 1000;
						frameInfo[i][frames][7] *= 1000;
						frameInfo[i][frames][8] *= 1000;
					}
				}
			} // for
			DataReader.close();
			break; }
			
		case 16: {
			DataReader.open( "/7" );
			
			DataReader.loadTable( 0 );
			DataReader.loadTable( 9 );
			DataReader.loadTable( 7 );
			
			DataReader.close();
			break; }

		case 17: {
			// Preparation is skipped when the next state is 38.
			if ( nextState != 38 ) {
				DataReader.prepare(0,0);
			}
			applySoundSetting();
			break; }

		case 37: {
			DataReader.open( "/5" );
			break; }
			
		case 38: {
			ensureSprite( 23, true );
			DataReader.close();
			break; }

		case 39: {
			DataReader.open( "/4" );
			break; }
			
		case 40: {
			images[23] = DataReader.loadImage( 23 );
			break; }
			
		case 41: {
			images[24] = DataReader.loadImage( 24 );
			break; }
			
		case 42: {
			images[25] = DataReader.loadImage( 25 );
			break; }
			
		case 43: {
			images[26] = DataReader.loadImage( 26 );
			break; }
			
		case 44: {
			images[27] = DataReader.loadImage( 27 );
			break; }

		case 45: {
			images[28] = DataReader.loadImage( 28 );
			DataReader.close();
			msg = "";
			++cursorX;
			System.gc( );
			// Returns early so the final increment is not applied twice.
			return true; }

		default:
			break;
		}

		++cursorX;
		System.gc( );
		return false;
	}

	// frees buffers, sprites, images and loaded data
	private static void releaseAll() {
		grBackBuffer = null;
		imgBackBuffer = null;
		// Clears indexes 0 to 30, so sprites and images need at least 31 entries.
		for ( int i = 0; i < 31; ++i ) {
			if ( sprites[i] != null ) {
				sprites[i].release();
			}
			sprites[i] = null;
		}
		for ( int i = 23; i < 31; ++i ) {
			images[i] = null;
		}
		if ( sprites[23] != null ) {
			sprites[23].release();
			sprites[23] = null;
		}
		for ( int i = 23; i < 29; ++i ) {
			images[i] = null;
		}
		DataReader.releaseSection( 0 );
		DataReader.releaseCache( 0 );
		DataReader.releaseTable( 0 );
		DataReader.releaseTable( 9 );
		DataReader.releaseTable( 7 );
		frameData = null;
		hunterID = null;
		DataReader.reset();
		statusText = null;
	}
	
}
