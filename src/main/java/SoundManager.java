/*
 * Holds the sound effect players and a single music player. Music starts in two steps. The caller
 * sets pendingMusic and calls setMusic to store the file and loop flag, then applyMusic builds and
 * starts a MIDI player. stopPlayer only releases that player, so resumeMusic can rebuild it from
 * currentMusic and musicOn. stopMusic also clears the track, so nothing resumes.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundManager {
	private final static int MIN_VOL				= 0;
	
	public int pendingMusic;
	public Player[] sounds							= new Player[17];
	private Player musicPlayer						= null;
	private int volumeLevel;
	public int currentMusic;
	public String musicFile;
	public boolean musicOn;
	public boolean looping;
	public int lastMusicId;

	// ==========================================================================================//
	public void loadSounds(){
		// All players are created in one try, so a failure leaves that slot and every later one
		// null.
		try {
			sounds[0]  = Manager.createPlayer( ResourceLoader.getResourceAsStream( getClass(), "/sound/attack_1.wav" ), "audio/x-wav" );
			sounds[1]  = Manager.createPlayer( ResourceLoader.getResourceAsStream( getClass(), "/sound/attack_2.wav" ), "audio/x-wav" );
			sounds[2]  = Manager.createPlayer( ResourceLoader.getResourceAsStream( getClass(), "/sound/attack_3.wav" ), "audio/x-wav" );
			sounds[3]  = Manager.createPlayer( ResourceLoader.getResourceAsStream( getClass(), "/sound/attack_cri.wav" ), "audio/x-wav" );
			sounds[4]  = Manager.createPlayer( ResourceLoader.getResourceAsStream( getClass(), "/sound/big_fire.wav" ), "audio/x-wav" );
			sounds[5]  = Manager.createPlayer( ResourceLoader.getResourceAsStream( getClass(), "/sound/char_atk_1.wav" ), "audio/x-wav" );
			sounds[6]  = Manager.createPlayer( ResourceLoader.getResourceAsStream( getClass(), "/sound/char_atk_2.wav" ), "audio/x-wav" );
			sounds[7]  = Manager.createPlayer( ResourceLoader.getResourceAsStream( getClass(), "/sound/char_change.wav" ), "audio/x-wav" );
			sounds[8]  = Manager.createPlayer( ResourceLoader.getResourceAsStream( getClass(), "/sound/char_die_1.wav" ), "audio/x-wav" );
			sounds[9]  = Manager.createPlayer( ResourceLoader.getResourceAsStream( getClass(), "/sound/char_die_2.wav" ), "audio/x-wav" );
			sounds[10] = Manager.createPlayer( ResourceLoader.getResourceAsStream( getClass(), "/sound/defence.wav" ), "audio/x-wav" );
			sounds[11] = Manager.createPlayer( ResourceLoader.getResourceAsStream( getClass(), "/sound/fire.wav" ), "audio/x-wav" );
			sounds[12] = Manager.createPlayer( ResourceLoader.getResourceAsStream( getClass(), "/sound/mob_die_2.wav" ), "audio/x-wav" );
			sounds[13] = Manager.createPlayer( ResourceLoader.getResourceAsStream( getClass(), "/sound/mob_die_3.wav" ), "audio/x-wav" );
			sounds[14] = Manager.createPlayer( ResourceLoader.getResourceAsStream( getClass(), "/sound/run.wav" ), "audio/x-wav" );
			sounds[15] = Manager.createPlayer( ResourceLoader.getResourceAsStream( getClass(), "/sound/use_skill.wav" ), "audio/x-wav" );
			sounds[16] = Manager.createPlayer( ResourceLoader.getResourceAsStream( getClass(), "/sound/walk_2.wav" ), "audio/x-wav" );
		} catch ( Exception err ) {
			err.printStackTrace();
		}
	}

	public static void unusedHook( int index){
	}

	
	// ==========================================================================================//
	public void setMusic( String a_MusicFile, boolean a_Repeat ){
		try {			
			looping		= a_Repeat;
			musicFile 	= a_MusicFile;			
		}
		catch( Exception err )	{}
	}

	/**
	 * currentMusic always takes pendingMusic, so a call made with -1 also sets currentMusic to -1.
	 */
	public void applyMusic(){
		int id		= pendingMusic;
		currentMusic= pendingMusic;
		boolean loop= looping;

		// At volume 0 nothing starts and pendingMusic is kept, but musicOn is recorded so
		// resumeMusic can still restart the track.
		if ( volumeLevel == MIN_VOL ) { musicOn = loop; return; }
		if ( pendingMusic != -1 ){
			stopPlayer();
			pendingMusic = -1;

			try {			
				// Only id 0 builds a player. Any other id still stops the old player and clears
				// pendingMusic.
				switch( id ) {
					case 0 :
						musicPlayer = Manager.createPlayer(ResourceLoader.getResourceAsStream( getClass(), musicFile ), "audio/midi" );
						// The volume is 40 per step, so step 2 gives 80, and step 3 gives 120,
						// which VolumeControl caps at 100. A loop count of -1 repeats forever.
						musicPlayer.prefetch();
					
						( (VolumeControl)musicPlayer.getControl("VolumeControl") ).setLevel(40 * volumeLevel );					
						musicPlayer.setLoopCount(loop ? -1:1);
						musicPlayer.start();
						break;
				}
			}
			catch( Exception err ) { System.out.println( "Error!!!!!!!!!!" ); }
			musicOn = loop;
		}
	}

	public void stopMusic() {
		looping = false;
		// Clearing both ids makes resumeMusic do nothing until a new track is applied.
		currentMusic = pendingMusic = -1;
		
		try{
			if ( musicPlayer != null ){
				musicPlayer.stop();
				musicPlayer.deallocate();
				musicPlayer.close();

				musicPlayer = null;
			}
		} catch ( Exception e ) { e.printStackTrace(); }
	}

	/**
	 * currentMusic and musicOn are left unchanged, so resumeMusic can restart the track.
	 */
	public void stopPlayer(){
		looping = false;
		try {
			if ( musicPlayer != null ) {
				musicPlayer.stop();
				musicPlayer.deallocate();
				musicPlayer.close();
				musicPlayer = null;
			}
		} catch( Exception e ) { e.printStackTrace();	}
	}

	public void resumeMusic() {
		if ( musicOn && currentMusic != -1 ) {
			// looping is restored from musicOn because stopPlayer cleared it.
			looping = musicOn;
			pendingMusic = currentMusic;
			applyMusic();
		}
	}

	// ==========================================================================================//
	public void setVolume(int newVolumeLevel){
		try {
			// The level is only stored, so a playing track keeps its old level until applyMusic
			// runs again.
			volumeLevel = newVolumeLevel;
		} catch ( Exception e ) {
		}
	}
}
