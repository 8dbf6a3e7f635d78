/*
 * Drives the game screen. run repaints in an endless loop and sleeps for a time picked from the
 * current state. paint hands each frame to the intro screen, or to menuScreen once onTitleScreen
 * is false. Key, show and hide events follow the same split. menuScreen must be set before
 * onTitleScreen is cleared, because run, paint and the key handlers read it whenever the title is
 * off.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {
	public boolean onTitleScreen = true;
		
	int screenWidth, screenHeight, halfWidth, halfHeight;
	
	Thread	gameThread;
	Mir2 midlet;
	
	MenuScreen menuScreen;
	SoundManager soundPlayer;
	IntroScreen titleScreen;
	
	int cnt = 0;
	public boolean paused = false;
			
	// ==========================================================================================//
	public GameCanvas(Mir2 aMIDlet){
		midlet 						= aMIDlet;
		screenWidth					= 240;
		screenHeight				= 320;
		halfWidth 					= screenWidth / 2;
		halfHeight 					= screenHeight / 2;

		setFullScreenMode(true);
		titleScreen 				= new IntroScreen(this);
		soundPlayer 				= new SoundManager();
	}
	
	/**
	 * The loop ends only when an exception, such as an interrupt, reaches the catch. gameThread
	 * stays set after that, so startGameThread will not start a new loop.
	 */
	public void run(){
		try{
			while(true){
				requestRepaint();
				if ( onTitleScreen ) {
					// 타이틀은 5번 페이즈 이전까지는 80 msec. 이후에는 10 msec.
					if ( titleScreen.phase < 5 )	Thread.sleep( 80);
					else							Thread.sleep( 10);
				}
				else {
					// States 63 and 104 take 85 minus 5 ms per speedLevel, so level 3 sleeps 70
					// ms. A level outside 0 to 9 matches no case, and the loop then repaints
					// without sleeping.
					if( menuScreen.nextState == 63 || menuScreen.nextState == 104 ) {
						// 속도 단계에 따라 85 ~ 40 msec.
						switch( GameData.speedLevel ) {
							case 0 : Thread.sleep( 85); break;
							case 1 : Thread.sleep( 80); break;
							case 2 : Thread.sleep( 75); break;
							case 3 : Thread.sleep( 70); break;
							case 4 : Thread.sleep( 65); break;
							case 5 : Thread.sleep( 60); break;
							case 6 : Thread.sleep( 55); break;
							case 7 : Thread.sleep( 50); break;
							case 8 : Thread.sleep( 45); break;
							case 9 : Thread.sleep( 40); break;
						}
					}
					else if( menuScreen.nextState == 5 
						|| (menuScreen.nextState == 7 && GameData.battle_state != 7) ) {
						// 속도 단계에 따라 80 ~ 40 msec.
						switch( GameData.animSpeedLevel ) {
							// animSpeedLevel gives 80 minus 10 ms per level, so level 2 sleeps 60
							// ms. State 7 uses this only while battle_state is not 7.
							case 0 : Thread.sleep( 80); break;
							case 1 : Thread.sleep( 70); break;
							case 2 : Thread.sleep( 60); break;
							case 3 : Thread.sleep( 50); break;
							case 4 : Thread.sleep( 40); break;
						}
					}
					else if( menuScreen.nextState == 2 ) {
						Thread.sleep( 80);
					}
					else if( menuScreen.nextState == 100 ) {
						Thread.sleep( 80);
					}
					else if( menuScreen.nextState == 3 ) {
						// State 3 runs fastest, and paint prints the renderer's loadStep on every
						// frame of it.
						Thread.sleep( 10);
					}
					else {
						Thread.sleep( 150); // 기본 0.15초.
					}
				}
			}
		}catch ( Exception e ){
			e.printStackTrace();
		}
	}

	public void requestRepaint(){repaint(0, 0, screenWidth, screenHeight);}
	
	/**
	 * While menuScreen is paused, the screen is cleared and redrawn only when redrawOnce is set,
	 * but the pause image is still drawn on every frame.
	 */
	protected void paint( Graphics g ){
		
		try {
			g.setFont( Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			
			if ( onTitleScreen ) {
				titleScreen.drawPhase( g);
				titleScreen.update();
			}
			else { // 메뉴와 게임 화면.
				if ( menuScreen.redrawOnce || !menuScreen.paused )  {
					// redrawOnce forces one redraw even when paused, then it is cleared.
					if ( menuScreen.redrawOnce )	menuScreen.redrawOnce = false;
					if (menuScreen.blueBackground) {
						g.setColor( 0x6D92FF);
						g.fillRect( 0, 0, screenWidth, screenHeight);
					}
					else {
						g.setColor( 0x000000); // 검은색.
						g.fillRect( 0, 0, screenWidth, screenHeight);
					}
					menuScreen.dispatchState();										
				}
				
				if ( menuScreen.paused ) {
					menuScreen.graphics.drawImage( menuScreen.renderer.pauseImage, menuScreen.renderer.drawX,
							menuScreen.renderer.drawY, (Graphics.VCENTER | Graphics.HCENTER));
				}
			}
		}
		catch( Exception e) {
			e.printStackTrace();
		}
		
		if (menuScreen != null) {
			if( menuScreen.nextState == 3 )
				System.out.println(menuScreen.renderer.loadStep+"");
		}

		// The yellow border is drawn last so it stays on top. drawRect covers width plus one
		// pixel, so 239 by 319 frames pixels 0 to 239 and 0 to 319.
		g.setColor( 0x00FFFF00);
		g.drawRect( 0, 0, screenWidth-1, screenHeight-1);
	}//--paint.
	
	/**
	 * cnt rises by one per call and drops to 0 after passing 20, so the strip at x 130 shows 1, 2
	 * ... 20, 0, 1 in dark blue.
	 */
	public void drawDebugCounter(Graphics g, String item) {
		g.setColor(0xff, 0x00, 0xc8);
		g.fillRect(0+130, 0, 160, 16);
		
		g.setColor(0xb4);
		
		cnt++;
		if(cnt > 20 ) cnt = 0;
		
		String sCnt = cnt+"";
		g.drawString(sCnt, 0+130, 2, Graphics.LEFT|Graphics.TOP);
	}

	//----------------------------------------------------------------------------------------------------//
	protected void keyPressed( int keyCode ) {
		if ( onTitleScreen )
			titleScreen.onKey(keyCode);
		else
			menuScreen.keyPressed(keyCode);
	}
	protected void keyReleased(int keyCode){
		if ( !onTitleScreen )
			menuScreen.keyReleased(keyCode);
	}

	//----------------------------------------------------------------------------------------------------//
	public void startGameThread() {
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	//----------------------------------------------------------------------------------------------------//
	public void showNotify(){
		// On the title only the music restarts. In game, the canvas flag and menuScreen's own
		// pause state are lifted together.
		if ( onTitleScreen )	soundPlayer.resumeMusic();

		else if ( menuScreen != null ) {
			paused = false;
			menuScreen.resume();
		}
	}

	//----------------------------------------------------------------------------------------------------//
	public void hideNotify() {
		// stopPlayer keeps currentMusic, so showNotify can restart the same track.
		if ( onTitleScreen ) {
			soundPlayer.stopPlayer();
		}
		else if ( menuScreen != null ) {
			paused = true;
			menuScreen.pause();
		}
	}

	//----------------------------------------------------------------------------------------------------//
	public void playMusic( String aMusicFile, boolean aRepeat, int pendingmusic ){
		// A soundOption of 0 turns music off. pendingMusic is set first because applyMusic reads
		// it, and any failure is dropped.
		if(GameData.soundOption == 0) return;
		
		try {			
			soundPlayer.pendingMusic = pendingmusic;
			soundPlayer.setMusic( aMusicFile, aRepeat);
			soundPlayer.applyMusic();
		}
		catch( Exception err ) { }
	}

	//----------------------------------------------------------------------------------------------------//
	public void quitGame() {
		titleScreen = null;
		menuScreen = null;

		midlet.destroyApp(false);
		midlet.notifyDestroyed();
	}
}
