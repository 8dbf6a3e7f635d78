/*
 * Runs the startup sequence as a phase counter that update() advances and drawPhase() draws. The
 * sequence is three timed logo screens, a choice between two soft keys, a title picture with a
 * blinking prompt, and then a loading screen. onKey() moves phase 3 to 4 and phase 4 to 5. From
 * phase 5 on, each update() call builds one piece of the game on the canvas's MenuScreen, so the
 * loading text stays up while the work is spread over frames. The last phase passes the sound
 * player to the game and clears the canvas's title flag.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class IntroScreen
{
    GameCanvas canvas;
    Image[] introFrames;
    Image[] logoFrames;
    Image pressImage;
    /**
     * Current step: 0 to 2 are logos, 3 waits for a soft key, 4 is the title, 5 and above show
     * loading, and 15 is the final hand-off.
     */
    int phase;
    /**
     * Counts update() calls; it is reset to 0 on each timed phase change, and in phase 4 it drives
     * the blink.
     */
    int frameTick;
    /**
     * The Graphics captured on the first draw, handed to the MenuScreen in phase 6.
     */
    Graphics graphics;
    boolean firstDraw;
    /**
     * Guards the one-time load of the remaining images during phase 0.
     */
    boolean introLoaded;

    public IntroScreen(GameCanvas gameCanvas)
    {
        // Only the first logo is loaded here, so phase 0 can draw at once; the other logos and the
        // title pieces wait for loadIntroImages().
        introFrames = new Image[4];
        logoFrames = new Image[3];
        firstDraw = true;
        introLoaded = false;
        canvas = gameCanvas;
        try
        {
            logoFrames[0] = Image.createImage("/image/intro/logo_000.png");
        }
        catch (Exception e)
        {
            // A failed load only prints a message and leaves the slot null.
            System.out.println("Image loading Error!");
        }
    }

    /**
     * Loads everything drawn in phases 1, 2 and 4. update() calls it once while phase 0 shows, so
     * the images are ready before phase 1. One failure skips every load listed after it.
     */
    void loadIntroImages()
    {
        try
        {
            introFrames[0] = Image.createImage("/image/intro/intro_000.png");
            introFrames[1] = Image.createImage("/image/intro/intro_001.png");
            introFrames[2] = Image.createImage("/image/intro/intro_002.png");
            introFrames[3] = Image.createImage("/image/intro/intro_003.png");
            pressImage = Image.createImage("/image/intro/press.png");
            logoFrames[1] = Image.createImage("/image/intro/logo_001.png");
            logoFrames[2] = Image.createImage("/image/intro/logo_002.png");
        }
        catch (Exception e)
        {
            System.out.println("Image loading Error!");
        }
    }

    void drawPhase(Graphics g)
    {
        // The first Graphics passed in is kept for the MenuScreen built in phase 6.
        if (firstDraw == true)
        {
            firstDraw = false;
            graphics = g;
        }
        if (phase == 0)
        {
            // 16777215 is 0xFFFFFF, white; anchor 3 (HCENTER|VCENTER) centres the logo both ways.
            g.setColor(16777215);
            g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
            g.drawImage(logoFrames[0], canvas.halfWidth, canvas.halfHeight, 3);
        }
        else if (phase == 1)
        {
            g.setColor(16777215);
            g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
            g.drawImage(logoFrames[1], canvas.halfWidth, canvas.halfHeight, 3);
        }
        else if (phase == 2)
        {
            g.setColor(0);
            g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
            g.drawImage(logoFrames[2], canvas.halfWidth, canvas.halfHeight, 3);
        }
        else if (phase == 3)
        {
            g.setColor(0);
            g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
            g.setColor(16777215);
            // Anchor 33 (HCENTER|BOTTOM) puts the prompt just above the middle; the two labels sit
            // in the bottom corners over the soft keys that onKey() accepts in this phase.
            g.drawString("\u662f\u5426\u5f00\u542f\u58f0\u97f3?", canvas.halfWidth, canvas.halfHeight, 33);
            g.drawString("\u662f", 5, canvas.screenHeight - 20, 20);
            g.drawString("\u5426", canvas.screenWidth - 5, canvas.screenHeight - 20, 24);
        }
        else if (phase == 4)
        {
            g.setColor(7181055);
            g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
            // The four pieces meet at the horizontal centre: anchor 24 puts piece 0 left of centre
            // at the top and 20 puts piece 1 right of it, while 40 and 36 do the same along the
            // bottom edge.
            g.drawImage(introFrames[0], canvas.halfWidth, 0, 24);
            g.drawImage(introFrames[1], canvas.halfWidth, 0, 20);
            g.drawImage(introFrames[2], canvas.halfWidth, canvas.screenHeight - 1, 40);
            g.drawImage(introFrames[3], canvas.halfWidth, canvas.screenHeight - 1, 36);
            // Drawn only on even ticks, so the prompt blinks.
            if (frameTick % 2 == 0)
            {
                // This places the prompt 89 pixels above the bottom edge, for example at y 231 on
                // a 320-pixel screen; anchor 17 (TOP|HCENTER) centres it.
                int pressY = canvas.screenHeight - 149 + 60;
                g.drawImage(pressImage, canvas.halfWidth, pressY, 17);
            }
        }
        else if (phase >= 5)
        {
            // Every phase from 5 on shows the same text on black and draws no images, so the
            // images released in phase 5 are not needed.
            g.setColor(0);
            g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
            g.setColor(16777215);
            g.drawString("\u8f7d\u5165\u4e2d...", canvas.halfWidth, canvas.halfHeight, 33);
        }
    }

    /**
     * Advances the sequence by one step per call. frameTick is raised before any check, so a phase
     * with the > 8 test lasts nine calls: ticks 1 to 8 stay, and the ninth call switches phase and
     * restarts the count.
     */
    void update()
    {
        frameTick += 1;
        if (phase == 0)
        {
            if (introLoaded == false)
            {
                loadIntroImages();
                introLoaded = true;
            }
            if (frameTick > 8)
            {
                frameTick = 0;
                phase = 1;
            }
        }
        else if (phase == 1)
        {
            if (frameTick > 8)
            {
                frameTick = 0;
                phase = 2;
            }
        }
        else if (phase == 2)
        {
            if (frameTick > 8)
            {
                frameTick = 0;
                phase = 3;
            }
        }
        else if (phase == 3)
        {
        }
        else if (phase == 4)
        {
            // Wraps the tick so the even/odd blink in drawPhase() keeps alternating; a count of 16
            // goes back to 0.
            if (frameTick > 15)
            {
                frameTick = 0;
            }
        }
        else if (phase == 5)
        {
            // The phase moves on first, and the images are then dropped for collection.
            phase = 6;
            releaseImages();
        }
        else if (phase == 6)
        {
            // Phases 6 to 14 each create one part of the game and then move on, and later steps
            // use earlier results. Everything hangs off the MenuScreen made here, and phases 8, 12
            // and 15 call into the object made in phase 7.
            canvas.menuScreen = new MenuScreen(canvas);
            canvas.menuScreen.graphics = graphics;
            phase = 7;
        }
        else if (phase == 7)
        {
            canvas.menuScreen.maps = new Canvas2(canvas.menuScreen);
            phase = 8;
        }
        else if (phase == 8)
        {
            canvas.menuScreen.maps.init();
            phase = 9;
        }
        else if (phase == 9)
        {
            canvas.menuScreen.random = new RandomSource(canvas.menuScreen);
            phase = 10;
        }
        else if (phase == 10)
        {
            canvas.menuScreen.renderer = new AccessGuard(canvas.menuScreen);
            phase = 11;
        }
        else if (phase == 11)
        {
            canvas.menuScreen.monsters = new Inventory();
            phase = 12;
        }
        else if (phase == 12)
        {
            canvas.menuScreen.maps.setup();
            phase = 13;
        }
        else if (phase == 13)
        {
            canvas.menuScreen.units = new MonsterSprite[4];
            phase = 14;
        }
        else if (phase == 14)
        {
            canvas.menuScreen.logic = new GameLogic(canvas.menuScreen);
            phase = 15;
        }
        else if (phase == 15)
        {
            // The intro's sound player passes to the game, and the canvas gives up
            // its own reference to it.
            canvas.menuScreen.maps.reset();
            canvas.menuScreen.animFrame = 0;
            canvas.menuScreen.soundPlayer = canvas.soundPlayer;
            // The volume chosen in phase 3 is applied to the player that the game now holds.
            canvas.menuScreen.soundPlayer.setVolume(GameData.soundVolume);
            canvas.soundPlayer = null;
            canvas.menuScreen.keyConsumed = false;
            canvas.menuScreen.blueBackground = true;
            canvas.menuScreen.nextState = 3;
            System.out.println("PlayerInfo.soundVolume = " + GameData.soundVolume);
            canvas.menuScreen.playSound("/sound/field_1.mid", true, 0);
            canvas.menuScreen.actionCode = 0;
            canvas.onTitleScreen = false;
        }
    }

    /**
     * Only phases 3 and 4 react to keys. In phase 3 only the soft keys count: left stores volume
     * 1, applies it to the canvas's player and starts looping intro music, while right stores 0;
     * either key moves on to the title. In phase 4 any key stops the player and starts loading.
     */
    public void onKey(int keyCode)
    {
        if (phase == 3)
        {
            if (keyCode == KeyCodes.KEY_SOFT_LEFT)
            {
                GameData.soundVolume = 1;
                canvas.soundPlayer.setVolume(GameData.soundVolume);
                canvas.playMusic("/sound/intro_2.mid", true, 0);
                phase = 4;
            }
            else if (keyCode == KeyCodes.KEY_SOFT_RIGHT)
            {
                GameData.soundVolume = 0;
                phase = 4;
            }
        }
        else if (phase == 4)
        {
            canvas.soundPlayer.stopPlayer();
            phase = 5;
        }
    }

    /**
     * Drops the image references so they can be garbage collected; after this, drawPhase() must
     * not be asked for phases 0 to 4.
     */
    public void releaseImages()
    {
        introFrames = null;
        logoFrames = null;
        pressImage = null;
    }
}
