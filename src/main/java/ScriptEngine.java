/*
 * Runs timed cutscene scripts and gathers the engine's low-level services around them. Each script
 * is a set of byte tracks. frameTimers holds each script's tick, with -1 idle, -2 stopped and 0 or
 * more running. frameOffsets holds each track's read position, and activeFrames counts the running
 * scripts. Once per frame, update reads each running track's current command block, moves the
 * camera or actors toward targets, and passes tags of 100 and above to executeOperand. When a
 * script's tracks are all used up, update stops it through stopTrack, which also clears the
 * cutscene's input and player state. The same class reads chunked resource files through one
 * shared stream and position, turns tile images into byte collision layers, stores settings in a
 * single record, and tracks keys, combos, sounds and a circular vignette.
 */
import com.samsung.util.AudioClip;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Every member is static and the class keeps its data in GameState fields, so calls from anywhere
 * share the same script, stream, input and sound state.
 */
final class ScriptEngine
{

	/**
	 * Rewinds every track of one script to its first command block, leaving the script's timer
	 * alone. tryAdvance calls this before startTrack so that a queued script starts from the
	 * beginning.
	 */
	public static final void loadFrameTable( int index )
	{
		byte[][] frame = GameState.frameData[index];
		for ( int j = 0; j < frame.length; j++ )
		{
			byte[] track = frame[j];

			// The start offset is read from the track's own last two bytes. update treats a track
			// as finished once its offset reaches cmds.length - 2, so these trailer bytes are
			// never run as commands.
			GameState.frameOffsets[index][j] = Renderer.u16( track, track.length - 2 );
		}
	}

	/**
	 * Puts every script into the idle state (-1) with its tracks rewound, sets the running count
	 * to zero and lifts any pause, which is the state startTrack expects.
	 */
	public static final void reset()
	{
		GameState.scriptPaused = false;
		for ( int i = 0; i < GameState.frameTimers.length; i++ )
		{
			GameState.frameTimers[i] = -1;
		}
		GameState.activeFrames = 0;

		for ( int i = 0; i < GameState.frameIds.length; i++ )
		{
			byte[][] frame = GameState.frameData[i];
			for ( int j = 0; j < frame.length; j++ )
			{
				byte[] track = frame[j];

				GameState.frameOffsets[i][j] = Renderer.u16( track, track.length - 2 );
			}
		}
	}


	/**
	 * Drops all script tables. Of the methods here, only stopAll and firstActiveValue test
	 * frameData or frameTimers for null before using them.
	 */
	public static final void releaseData()
	{
		GameState.frameData = null;
		GameState.frameIds = null;
		GameState.frameTimers = null;
		GameState.frameOffsets = null;
		GameState.frameActors = null;
	}

	/**
	 * activeFrames counts scripts whose timer is 0 or more. Restarting a script that is already
	 * running therefore sets its tick back to 0 without counting it twice. Offsets are not rewound
	 * here.
	 */
	public static final void startTrack( int track )
	{
		if ( GameState.frameTimers[track] < 0 )
		{
			GameState.activeFrames++;
		}
		GameState.frameTimers[track] = 0;
	}

	/**
	 * Starts the script queued by operand 107 only when no script is running, so queued scripts
	 * play one after another. It returns true only when a script was started, and clears the queue
	 * so that it starts once.
	 */
	public static final boolean tryAdvance()
	{
		if ( ! ( hasActive() ) )
		{
			if ( GameState.pendingIndex >= 0 )
			{
				loadFrameTable( GameState.pendingIndex );
				startTrack( GameState.pendingIndex );
				GameState.pendingIndex = -1;
				return true;
			}
		}
		return false;
	}

	/**
	 * -2 marks a script that finished, as opposed to -1 for one that was never started since
	 * reset. The count drops only when the script was actually running, so stopping a stopped
	 * script twice leaves activeFrames correct.
	 */
	public static final void stopTrack( int track )
	{
		if ( GameState.frameTimers[track] >= 0 )
		{
			GameState.activeFrames--;
		}
		GameState.frameTimers[track] = -2;


		// The end-of-cutscene cleanup below runs only when no follow-up script is queued, so a
		// chained script keeps the input lock, the skip state and player ownership across the
		// hand-over.
		if ( GameState.pendingIndex == -1 )
		{
			if ( ( GameState.inputFlags & 1 ) != 0 )
			{
				releaseInputLock();
			}
			// A camera track sets skipRequested on every frame it is live. The one final camera
			// update is left out when runCommand tag 3 set skipLocked.
			if ( ( GameState.skipRequested ) && ( ! ( GameState.skipLocked ) ) )
			{
				GameController.updateCamera( false );
			}
			GameState.skipRequested = false;
			GameState.skipLocked = false;
			if( isSpecialLevel( GameState.currentLevel ) )
			{
				GameState.pendingAnim = -1;
			}
			GameState.holdFlag = false;
			GameState.inputFlags = 0;
			if ( GameState.ownsPlayer )
			{
				GameState.player.reset();
				GameState.ownsPlayer = false;
			}
		}
	}

	/**
	 * Only the execution of tracks stops. update still checks the wait modes while paused, so a
	 * wait can end the pause on its own.
	 */
	public static final void pause()
	{
		GameState.scriptPaused = true;
	}

	/**
	 * Unpauses only in mode 5. Waits set by setMode stay paused until update sees their condition
	 * end and calls finishScene.
	 */
	public static final void resume()
	{
		if ( GameState.mode == 5 )
		{
			GameState.scriptPaused = false;
		}
	}

	/**
	 * Linear search of script ids. -1 for an unknown id means "nothing" to both callers: operand
	 * 107 stores it as pendingIndex and runCommand three-argument tag 2 stores it as
	 * selectedIndex.
	 */
	public static final int indexOfId( int id )
	{
		for ( int i = 0; i < GameState.frameIds.length; i++ )
		{
			if ( GameState.frameIds[i] == id )
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the tick of the lowest-numbered running script. It returns -1 when none runs or the
	 * tables were released.
	 */
	public static final int firstActiveValue()
	{
		if ( GameState.frameTimers != null )
		{
			for ( int i = 0; i < GameState.frameTimers.length; i++ )
			{
				if ( GameState.frameTimers[i] >= 0 )
				{
					return GameState.frameTimers[i];
				}
			}

		}
		return -1;
	}

	/**
	 * Reads the counter kept by startTrack and stopTrack instead of scanning the timers, so it is
	 * only correct while every state change goes through those two methods.
	 */
	public static final boolean hasActive()
	{
		if ( GameState.activeFrames > 0 )
		{
			return true;
		}
		return false;
	}

	/**
	 * A paused scene counts as not running even when scripts are active.
	 */
	public static final boolean isRunning()
	{
		if ( GameState.scriptPaused )
		{
			return false;
		}
		return hasActive();
	}

	/**
	 * True when any running script has a track bound to this actor id through frameActors. The
	 * track count per script comes from frameData, which frameActors must match in length.
	 */
	public static final boolean isWaitingFor( int actor )
	{
		if ( GameState.activeFrames <= 0 )
		{
			return false;
		}
		for ( int i = 0; i < GameState.frameIds.length; i++ )
		{
			if ( GameState.frameTimers[i] >= 0 )
			{
				for ( int j = 0; j < GameState.frameData[i].length; j++ )
				{
					if ( GameState.frameActors[i][j] == actor )
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	public static final boolean isWaitingForActor( Actor actor )
	{
		return isWaitingFor( actor.id );
	}

	/**
	 * Ends a wait started by setMode: mode 5 is the only mode in which resume unpauses.
	 */
	public static final void finishScene()
	{
		GameState.mode = 5;
		resume();
	}

	/**
	 * Each running script goes through stopTrack, so the end-of-cutscene cleanup can run during
	 * this loop once no script is queued.
	 */
	public static final void stopAll()
	{
		if ( GameState.frameData == null )
		{
			return;
		}
		for ( int i = 0; i < GameState.frameIds.length; i++ )
		{
			if ( GameState.frameTimers[i] >= 0 )
			{
				stopTrack( i );
			}
		}
	}


	public static final void update()
	{
		// While inputFlags bit 2 is set (operand 118 with a nonzero value), the camera follows
		// GameController.updateCamera on every frame. skipRequested is hidden during that call and
		// then restored, so the call always sees no skip.
		if ( ( GameState.inputFlags & 2 ) != 0 )
		{
			boolean lock = GameState.skipRequested;
			GameState.skipRequested = false;
			GameController.updateCamera( true );
			GameState.skipRequested = lock;
		}

		// Modes 0 to 3 are waits entered through setMode, which also pauses the scripts. Each wait
		// ends through finishScene once its condition clears. Mode 0 waits for GameLogic to have
		// no current item, mode 1 for scrolling to stop, mode 2 for camera motion to stop, and
		// mode 3 for the player to finish. No other mode is handled here.
		if ( GameState.mode != 5  )
		{
			if ( GameState.mode == 0 )
			{
				if ( ! ( GameLogic.hasCurrentItem() ) )
				{
					finishScene();
				}
			}
			else if ( GameState.mode == 1 )
			{
				if ( ! ( GameLogic.isScrolling() ) )
				{
					finishScene();
				}
			}
			else if ( GameState.mode == 2 )
			{
				if ( ! ( GameController.hasCameraMotion() ) )
				{
					finishScene();
					// Camera motion has settled, so the per-frame camera hand-over that operand
					// 118 value 2 turned on is switched off.
					GameState.inputFlags &= ~2;
				}
			}
			else if ( GameState.mode == 3 )
			{
				// The player's velocity[2] is halved every frame until isFinished(), and skip requests
				// are dropped meanwhile.
				GameState.player.velocity[2] = GameState.player.velocity[2] / 2;
				if ( GameState.player.isFinished() )
				{
					finishScene();
				}
				else
				{
					GameState.skipRequested = false;
				}
			}
		}
		// The waits above are checked even while paused, which is how a pause ends; track
		// execution below is not.
		if ( GameState.scriptPaused )
		{
			return;
		}

		// last carries the actor found by tags 34 to 36 into the argument code they share with
		// tags 37 to 39, and is set back to null once it has been used.
		Actor last = null;
		for ( int i = 0; i < GameState.frameIds.length; i++ )
		{
			// Skips idle (-1) and finished (-2) scripts.
			if ( GameState.frameTimers [ i ] < 0 )
			{
				continue;
			}
			boolean done = true;
			byte[][] frame = GameState.frameData[i];
			// tick is the value before the increment, so the first update after startTrack runs at
			// tick 0 and the timer then counts frames since the start.
			short tick = GameState.frameTimers[i]++;
			for ( int j = 0; j < frame.length; j++ )
			{
				// A track begins with its type byte. From frameOffsets onward it holds command
				// blocks of a two-byte time, a one-byte count and that many commands, followed by
				// the two-byte start offset.
				byte[] cmds = frame[j];

				Actor actor = null;

				if ( GameState.frameOffsets[i][j] < ( cmds.length - 2 ) )
				{
					// Type 1 is the camera track, which raises skipRequested on every frame it is
					// live. Type 2 binds the actor listed for this track in frameActors. Other
					// types leave actor null, so move commands then act on no one.
					final int type = cmds[0];
					switch ( type )
					{
						case 1:
							GameState.skipRequested = true;
							break;
						case 2:
							actor = GameLogic.findActorById( GameState.frameActors[i][j] );
							break;
					}
					int offset = GameState.frameOffsets[i][j];
					int x = 0;
					int y = 0;
					// target stays -1 unless a move command is still inside its time window, in
					// which case it takes the block's time stamp.
					short target = -1;

					// time stamp of this command block, followed by its command count
					final short time = (short) (  ( cmds[ offset ]  & 0xFF )
												+ ( ( cmds[ offset + 1 ]  & 0xFF ) << 8 ) );
					offset += 2;
					final byte count = cmds[ offset++ ];

					byte tag = 0;
					// Each case advances offset by exactly its own argument size. A case that read
					// the wrong size would misread every later command in the block.
					for ( int k = 0; k < count; k++ )
					{
						// Tags 100 and above are operands. executeOperand returns their size from
						// opcodeArgs on every frame, and acts only when tick equals time.
						if ( ( tag = cmds[ offset++ ] ) >= 100 )
						{ // operands
							offset += executeOperand( tag
									   , cmds
									   , offset
									   , tick
									   , time );
							continue;
						}

						boolean actorForm = false;
						switch ( tag )
						{
							// Tags 34 to 36 carry an actor id and then fall through to the
							// argument reading of 37 to 39. actorForm marks this form,
							// so an actor that is not found never turns it into a runCommand call.
							case 36:
							case 35:
							case 34:
								final int id = ( cmds[ offset ]  & 0xFF )
											 + ( ( cmds[ offset + 1 ]  & 0xFF ) << 8 );
								offset += 2;
								last = GameLogic.findActorById( id );
								actorForm=true;
							case 39:
							case 38:
							case 37:

								// The tag picks how many 16-bit arguments follow. (34 - 34) % 3 +
								// 1 = 1, 35 gives 2 and 36 gives 3, and 37, 38 and 39 repeat 1, 2
								// and 3, since 39 - 34 = 5 and 5 % 3 + 1 = 3.
								final int nrofinputs = ( tag - 34 ) % 3 + 1;
								// Arguments that are not read stay -1.
								int argz = -1, argy = -1, argx = -1;
								if ( nrofinputs >= 1 )
								{
								  argx = ( cmds[ offset ]  & 0xFF )
						       			     + ( ( cmds[ offset + 1 ]  & 0xFF ) << 8 );
									offset += 2;
								}
								if ( nrofinputs >= 2 )
								{
									argy = ( cmds[ offset ]  & 0xFF )
			       				     	 + ( ( cmds[ offset + 1 ]  & 0xFF ) << 8 );
									offset += 2;
								}
								if ( nrofinputs >= 3 )
								{
									argz = ( cmds[ offset ]  & 0xFF )
			       				     	 + ( ( cmds[ offset + 1 ]  & 0xFF ) << 8 );
									offset += 2;
								}

								// With an actor, the arguments become that actor's path. Without
								// the actor form they go to runCommand, with the first argument as
								// its command number. Both act only on the block's exact tick.
								if(last!=null)
								{
									if ( time == tick )
									{
										last.setPath( argx, argy, argz, nrofinputs );
									}
									last=null;
								}
								else
								{
									if( actorForm == false )
									{
										if ( time == tick )
										{
											runCommand( argx, argy, argz, nrofinputs );
										}
									}
								}

								break;
							case 11:
							case 12:
							{
								// Coordinates are signed 16-bit values. -1 means "keep the current
								// value" of the track's actor, or of the camera when the track has
								// no actor.
								int newX = (short)
											    	(  ( cmds[ offset ]  & 0xFF )
			       				     			 	+ ( ( cmds[ offset + 1 ]  & 0xFF ) << 8 ) );

								offset += 2;
								int newY = (short)
    												(  ( cmds[ offset ]  & 0xFF )
    													+ ( ( cmds[ offset + 1 ]  & 0xFF ) << 8 ) );
								offset += 2;
								newX = newX == -1 ? ( actor != null ?  actor.x : GameState.cameraX ) : newX;
								newY = newY == -1 ? ( actor != null ?  actor.y : GameState.cameraY ) : newY;
								// A block is read again on every frame until its time comes. Move
								// commands therefore set a target on every frame up to and
								// including the block's time.
								if ( tick <= time )
								{
									x = newX;
									y = newY;
									// Tag 11 adds the same 88 and 94 that later serve as the
									// camera clamp margins. A point of (0, 0) becomes (88, 94).
									if( tag == 11 )
									{
										x		    +=	88;
									 	y	 		+=	94;
									}
									target = time;
								}
							}
							break;
							case 13:
							{
								// targetId is an index into this script's frameActors, not an
								// actor id. The target point is that actor's current position plus
								// signed offsets.
								final int targetId = cmds[ offset++ ]  & 0xFF;
								final int offx = (short) (  	( cmds[ offset ]  & 0xFF )
				    											  + ( ( cmds[ offset + 1 ]  & 0xFF ) << 8 ) );
								offset += 2;
								final int offy = (short) (  	( cmds[ offset ]  & 0xFF )
				    											  + ( ( cmds[ offset + 1 ]  & 0xFF ) << 8 ) );
								offset += 2;
								if ( tick <= time )
								{
									Actor act = GameLogic.findActorById ( GameState.frameActors[i][targetId]  );
									x = act.x + offx;
									y = act.y + offy;
									target = time;
								}
							}
							break;
							case 21:
							{

								int newX = (short) (  	( cmds[ offset ]  & 0xFF )
												 			  + ( ( cmds[ offset + 1 ]  & 0xFF ) << 8 ) );
								offset += 2;
								int newY = (short) (  	( cmds[ offset ]  & 0xFF )
												 			  + ( ( cmds[ offset + 1 ]  & 0xFF ) << 8 ) );
								offset += 2;
								newX = newX == -1 ? ( actor != null ?  actor.x : GameState.cameraX ) : newX;
								newY = newY == -1 ? ( actor != null ?  actor.y : GameState.cameraY ) : newY;
								if ( tick <= time )
								{
									x = newX;
									y = newY;
									target = time;
								}
							}
							break;
							case 31:
							{
								int newX = (short) (  	( cmds[ offset ]  & 0xFF )
												  			  + ( ( cmds[ offset + 1 ]  & 0xFF ) << 8 ) );
								offset += 2;
								int newY = (short) (  	( cmds[ offset ]  & 0xFF )
												 			  + ( ( cmds[ offset + 1 ]  & 0xFF ) << 8 ) );
								offset += 2;
								newX = newX == -1 ? ( actor != null ? actor.x : GameState.cameraX ) : newX;
								newY = newY == -1 ? ( actor != null ? actor.y : GameState.cameraY ) : newY;
								if ( tick <= time )
								{
									x = newX;
									y = newY;
									target = time;
								}
							}
							break;
							case 41:
							{
								int newX = (short) (  	( cmds[ offset ]  & 0xFF )
												  			  + ( ( cmds[ offset + 1 ]  & 0xFF ) << 8 ) );
								offset += 2;
								int newY = (short) (  	( cmds[ offset ]  & 0xFF )
												  			  + ( ( cmds[ offset + 1 ]  & 0xFF ) << 8 ) );
								offset += 2;
								newX = newX == -1 ? ( actor != null ? actor.x : GameState.cameraX ) : newX;
								newY = newY == -1 ? ( actor != null ? actor.y : GameState.cameraY ) : newY;
								if ( tick <= time )
								{
									x = newX;
									y = newY;
									target = time;
								}
							}
							break;
							// Animation changes apply once time has been reached. The one argument
							// byte is skipped on every pass.
							case 22:
							case 32:
							case 42:
								if ( time <= tick )
								{
									actor.setAnimation( cmds[ offset ] );
								}
								++offset;
								break;
							case 23:
							case 43:
								if ( time <= tick )
								{
									// The four flag bytes are read lowest byte first. Bit 16
									// (65536) takes priority over bit 23 (8388608).
									final int flags = ( cmds[ offset ]  & 0xFF )
													 + ( ( cmds[ offset + 1 ]  & 0xFF ) << 8 ) + ( ( cmds[ offset + 2 ]  & 0xFF ) << 16 ) + ( ( cmds[ offset + 3 ]  & 0xFF ) << 24 );

									if ( ( flags & 65536 ) != 0 )
									{
										actor.setFacing( true );
									}
									else if ( ( flags & 8388608 ) != 0 )
									{
										actor.flags &= ~0x80;
									}
								}
								// The flag bytes are skipped whether or not they were applied,
								// which keeps the block's layout in step.
								offset += 4;
								break;
							case 24:
							case 44:
								if ( time <= tick )
								{
									final int flags = ( cmds[ offset ]  & 0xFF )
												 + ( ( cmds[ offset + 1 ]  & 0xFF ) << 8 ) + ( ( cmds[ offset + 2 ]  & 0xFF ) << 16 ) + ( ( cmds[ offset + 3 ]  & 0xFF ) << 24 );

									if ( ( flags & 65536 ) != 0 )
									{
										actor.setFacing( false );
									}
									else if ( ( flags & 8388608 ) != 0 )
									{
										actor.flags |= 0x80;
									}
								}
								offset += 4;
								break;
							default:
								continue;
						}


					}

					// The block is used up on its exact tick, or at once when it is reached late.
					// In the late case, commands that test time == tick never run, while those
					// testing time <= tick still do.
					if ( time == tick )
					{
						GameState.frameOffsets[i][j] = offset;
					}
					// a block whose time has passed is consumed as well
					else if ( time < tick )
					{
						GameState.frameOffsets[i][j] = offset;
					}

					// done stays true only when every track of the script has reached its trailer.
					if ( GameState.frameOffsets[i][j] < cmds.length - 2 )
					{
						done = false;
					}
					if ( target >= 0 )
					{
						// The camera track steers the scroll only while inputFlags bit 2 is clear.
						// While it is set, update() hands the camera to
						// GameController.updateCamera every frame.
						if ( type == 1 && ( ( GameState.inputFlags & 2 ) == 0 ) )
						{
							// tag holds the last command read in the block. The camera jumps
							// straight to the point only when that last command is 13; otherwise
							// it eases toward the point.
							if(tag==13)
							{

								GameState.cameraX = clamp( x, 88, ( GameState.maxScrollX - 88 ) );
								GameState.cameraY = clamp( y, 94, ( GameState.maxScrollY - 94 ) );
							}
							else
							{
								// Divides the remaining distance by the frames left, counting this
								// one, so the camera lands on the target at tick == target.
								// Example: camera x 100, x 160, target 10, tick 7 gives dx = 60 /
								// 4 = 15, then 130, 145 and 160 on ticks 8 to 10, leaving out the
								// clamp.
								final int dx = ( x - GameState.cameraX ) / ( target - tick + 1 );
								final int dy = ( y - GameState.cameraY ) / ( target - tick + 1 );
								GameState.cameraX = clamp( GameState.cameraX + dx, 88, ( GameState.maxScrollX - 88 ) );
								GameState.cameraY = clamp( GameState.cameraY + dy, 94, ( GameState.maxScrollY - 94 ) );
							}
						}
						else if ( actor != null )
						{
							// Uses the same remaining-distance step as the camera, shifted left 8
							// bits for setVelocity and applied at once. The player faces one way
							// for a negative dx and the other for a positive one, and keeps its
							// facing when dx is 0.
							final int dx = ( x - actor.x ) / ( target - tick + 1 );
							actor.setVelocity( dx	 	<< 8
											 ,( y - actor.y ) / ( target - tick + 1 )
											<< 8 );
							actor.applyVelocity();
							if ( actor == GameState.player )
							{
								if ( dx < 0 )
								{
									actor.setFacing( true );
								}
								else if ( dx > 0 )
								{
									actor.setFacing( false );
								}
							}
						}
					}
				}
			}
			// Finished scripts are stopped in the same frame, which can run the cutscene cleanup
			// in stopTrack.
			if ( done )
			{
				stopTrack( i );
			}
		}
	}


	/**
	 * Undoes what runCommand's three-argument tags 0 and 1 set up: it clears the pending shift,
	 * sets control flags 9 and clears player flag 0x200.
	 */
	static final void unlockPlayer()
	{
		GameController.setPendingShift( 0, 0 );
		GameController.setControlFlags2( 9 );
		GameState.player.flags &= ~0x200; // clear status
	}

	/**
	 * Full reversal of runCommand three-argument tag 1: it lifts Actor.suspended, returns the
	 * player to action 0, unlocks it and adds render flag 32.
	 */
	static final void restorePlayer()
	{
		Actor.suspended = false;
		GameState.player.setAction( 0 );
		unlockPlayer();
		GameState.player.flags &= ~0x200; // clear status
		EntityManager.addFlagsRender( 32 );
	}

	/**
	 * The outro action depends on the EntityManager flag or the world id, and worlds 2 and 3 keep
	 * their action otherwise. Mode 3 pauses the scripts until the player finishes. Input flag bit
	 * 1 stays set until stopTrack calls releaseInputLock.
	 */
	static final void startPlayerOutro()
	{
		if( EntityManager.isFlagEnabled() )  {
			GameState.player.setAction( 13 );
		} else if( Actor.worldId  != 2 && Actor.worldId  != 3 ) {
			GameState.player.setAction( 0 );
		}
		setMode( 3 );
		GameState.player.finishAction();
		GameState.inputFlags |= 1;
	}

	static final void releaseInputLock()
	{
		GameState.inputFlags &= ~1;
	}

	/* general functor.
	 */
	static final void runCommand( final int tag, final int arg, int arg2, int nrofinputs )
	{
		// Dispatches on the number of arguments from tags 34 to 39: tag is the first argument, arg
		// the second and arg2 the third. Command numbers not listed for an argument count do
		// nothing.
		if ( nrofinputs == 1 )
		{
			switch ( tag )
			{
				case 0:
					GameController.advanceLevel();
					break;
				case 1:
					GameState.soundCue = 35;
					break;
				case 3:
					unlockPlayer();
					// skipLocked stops stopTrack from making its final camera update for a skip.
					GameState.skipLocked = true;
					break;
				case 2:
					GameState.holdFlag = false;
					GameState.soundCue = 0;
					break;
				case 4:
					GameState.holdFlag = true;
					break;
				case 5:
					GameState.holdFlag = false;
					break;
				case 6:
					EntityManager.addPendingFlags( Integer.MAX_VALUE );
					break;
				case 7:
					EntityManager.removePendingFlags( Integer.MAX_VALUE );
					break;
				case 9:
					// Updates the camera once with skipRequested hidden, and restores it
					// afterwards.
					boolean lock = GameState.skipRequested;
					GameState.skipRequested = false;
					GameController.updateCamera( false );
					GameState.skipRequested = lock;
					break;
				case 8:
					restorePlayer();
					break;
				case 10:
					startPlayerOutro();
					break;
				case 11:
					GameController.setScreen( 24 );
					break;
			}
			return;
		}
		else if ( nrofinputs == 2 )
		{
			switch ( tag )
			{
				case 0:
					GameState.soundCue = 110;
					break;
				case 1:
					GameLogic.clearCurrent();
					GameState.soundCue = 0;
					break;
				case 2:
					// Only slots 0 to 7 are accepted; other values leave sceneSlot unchanged.
					if ( arg < 0 || arg >= 8 )
					{
						break;
					}
					GameState.sceneSlot = arg;
					break;
			}
			return;
		}
		if ( nrofinputs == 3 )
		{
			switch ( tag )
			{
				case 0:
					// The two arguments are cast to short, so values of 32768 and above arrive
					// negative.
					GameController.setPendingShift( (short) arg, (short) arg2 );
					GameController.setControlFlags2( 74 );
					GameState.player.flags |= 0x200; // set status
					break;
				case 1:
					Actor.suspended = true;
					EntityManager.applyDisplayMode();
					GameController.setPendingShift( 6, 0 );
					GameController.setControlFlags2( 74 );
					GameState.player.flags |= 0x200; // set status
					break;
				case 2:
					// Selects a script by id for startSelected. An unknown id stores -1, which
					// startSelected ignores.
					GameState.selectedIndex = indexOfId( arg );
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Level start: no script queued or selected during the previous level carries over.
	 */
	static final void startLevel()
	{
		GameState.pendingIndex = -1;
		GameState.selectedIndex = -1;
	}

	/**
	 * Stops the current sound and clears playingId before starting the selected script. Its
	 * offsets are not rewound, unlike in tryAdvance.
	 */
	static final void startSelected()
	{
		if ( GameState.selectedIndex != -1 )
		{
			stopCurrent( -1 );
			GameState.playingId = -1;
			startTrack( GameState.selectedIndex );
		}
	}

	static final void setMode( int mode )
	{
		// Pausing first means no track runs under the new mode until update sees the wait end and
		// calls finishScene.
		pause();
		GameState.mode = mode;
	}

	/* reference table for operand lengths.
	 */
	static final int operandLength( final int tag )
	{
		// opcodeArgs is indexed from tag 100, so tag 100 reads entry 0. Each entry is the number
		// of argument bytes after the tag.
		return GameState.opcodeArgs[ tag - 100 ];
	}

	/* main executer for script instructions; returns the operand length.
	 */
	static final int executeOperand( final int tag, final byte[] cmds, int offset, final int tick, final int time )
	{
		// The length is returned even when nothing runs, so update can skip the operand on each
		// frame the block is read again. Changes to the local offset do not reach the caller.
		final int len = operandLength( tag );
		if ( tick != time )
		{
			return len;
		}

		switch ( tag )
		{
			case 103: {
				final int type =
								   ( ( cmds[ offset ]  & 0xFF )
							    	+ ( ( cmds[ offset + 1 ]  & 0xFF ) << 8 ) );
				offset += 2;
				final int timer =
								   ( ( cmds[ offset ]  & 0xFF )
							    	+ ( ( cmds[ offset + 1 ]  & 0xFF ) << 8 ) );
				// startEffect multiplies the timer by 12.
				startEffect( type
							   , timer  );
				break;
			}
			case 102: {
				final int bank =
								   ( ( cmds[ offset ]  & 0xFF )
							    	+ ( ( cmds[ offset + 1 ]  & 0xFF ) << 8 ) );
				offset += 2;
				final int length  =
						       	   ( ( cmds[ offset ]  & 0xFF )
						    	 + ( ( cmds[ offset + 1 ]  & 0xFF ) << 8 ) );
				if( GameState.soundMuted == false )
				{
					// (length * 12 + 500) / 1000 rounds to the nearest whole value. length 1000
					// gives 12500 / 1000 = 12, and 250 gives 3500 / 1000 = 3. Operand 102 always
					// uses channel 2, while 115 reads its channel.
					GameLogic.startSequence( bank
							   , ( length * 12 + 500 ) / 1000
							   , 2 );
				}
				break;
			}
			case 113: {

				final int id =
							   ( ( cmds[ offset ]  & 0xFF )
						    	+ ( ( cmds[ offset + 1 ]  & 0xFF ) << 8 ) );
				offset += 2;
				final int state =
								   ( ( cmds[ offset ]  & 0xFF )
							    	+ ( ( cmds[ offset + 1 ]  & 0xFF ) << 8 ) );

				Actor actor = GameLogic.findActorById( id );
				// An unknown id is ignored here.
				if( actor != null )
				{
					actor.setState( state  );
				}

				break;
			}
			case 104: {
				final int id =
			   				  ( ( cmds[ offset ]  & 0xFF )
		       			  	 + ( ( cmds[ offset + 1 ]  & 0xFF ) << 8 ) );
				offset += 2;
				final int flags =
						   ( ( cmds[ offset ]  & 0xFF )
					     + ( ( cmds[ offset + 1 ]  & 0xFF ) << 8 ) );
				GameController.clearTileFlags ( id, flags );
				break;
			}
			case 105: {
				final int id =
								( ( cmds[ offset ]  & 0xFF )
					    		 + ( ( cmds[ offset + 1 ]  & 0xFF ) << 8 ) );
				Actor actor = GameLogic.findActorById( id );
				// Operand 105 enables the actor and sets flag 0x20000; 106 disables it and clears
				// that flag.
				actor.enable();
				actor.flags |= 0x20000;

				break;
			}
			case 106: {
				final int id =
						   		( ( cmds[ offset ]  & 0xFF )
					    		 + ( ( cmds[ offset + 1 ]  & 0xFF ) << 8 ) );
				Actor actor = GameLogic.findActorById( id );
				actor.disable();
				actor.flags &= ~0x20000;
				break;
			}
			case 108: {
				final int cue =
								( ( cmds[ offset ]  & 0xFF )
									+ ( ( cmds[ offset + 1 ]  & 0xFF ) << 8 ) );
				playSound( cue );
				break;
			}
			case 109: {
				// Clearing playingId lifts the block that playSound places on clips other than the
				// current looping one.
				stopCurrent( -1 );
				GameState.playingId = -1;
				break;
			}
			case 110: {
				final int id =
							( ( cmds[ offset ]  & 0xFF )
					    	+ ( ( cmds[ offset + 1 ]  & 0xFF ) << 8 ) );
				GameState.player.setAction( id  );
				break;
			}

			case 107: {
				final int id =
						  ( ( cmds[ offset ]  & 0xFF )
				    	  + ( ( cmds[ offset + 1 ]  & 0xFF ) << 8 ) );
				// Queues a script by id. tryAdvance starts it once no script is running, and an
				// unknown id queues nothing.
				GameState.pendingIndex = indexOfId( id );
				break;
			}
			case 115: {
				final int cue =
						  ( ( cmds[ offset ]  & 0xFF )
				    	  + ( ( cmds[ offset + 1 ]  & 0xFF ) << 8 ) );
				offset += 2;
				final int length =
						   ( ( cmds[ offset ]  & 0xFF )
				    	  + ( ( cmds[ offset + 1 ]  & 0xFF ) << 8 ) );
				offset += 2;
				final int ch  =
						   ( ( cmds[ offset ]  & 0xFF )
				    	  + ( ( cmds[ offset + 1 ]  & 0xFF ) << 8 ) );

				if( GameState.soundMuted == false )
				{
					GameLogic.startSequence( cue
							   , ( length * 12 + 500 ) / 1000
							   , ch );
				}
				break;
			}

			case 116: {
				final int mode =
								   ( ( cmds[ offset ]  & 0xFF )
							    	+ ( ( cmds[ offset + 1 ]  & 0xFF ) << 8 ) );
				// The mode comes from the script, so a script can pause itself until a wait
				// condition clears.
				setMode( mode );
				break;
			}
			case 111: {
				final int quad =
						   ( ( cmds[ offset ]  & 0xFF )
					    	  + ( ( cmds[ offset + 1 ]  & 0xFF ) << 8 ) );
						int index;
				// loadQuad fills Actor.bounds. After the two additions, bounds[2] and bounds[3]
				// hold the sum of origin and size, so 32 and 64 give 96. An unknown key calls
				// resetGameState instead.
				if( ( index = EntityManager.findQuadByKey( quad  ) ) != -1 )
				{
					EntityManager.loadQuad( index );
					Actor.bounds[2] += Actor.bounds[0];
					Actor.bounds[3] += Actor.bounds[1];
					GameController.setCameraBounds( Actor.bounds[0]
									   , Actor.bounds[1]
									   , Actor.bounds[2]
									   , Actor.bounds[3] );
				}
				else
				{
					GameController.resetGameState();
				}
				break;
			}
			case 117: {
				final int mask =
						   ( ( cmds[ offset ]  & 0xFF )
					    	  + ( ( cmds[ offset + 1 ]  & 0xFF ) << 8 ) );
				offset += 2;
				final int value =
						   ( ( cmds[ offset ]  & 0xFF )
					    	  + ( ( cmds[ offset + 1 ]  & 0xFF ) << 8 ) );
				GameController.setMoveInput( mask
						   , value  );
				break;
			}
			case 118: {
				final int value =
						   ( ( cmds[ offset ]  & 0xFF )
					    	  + ( ( cmds[ offset + 1 ]  & 0xFF ) << 8 ) );
				// 0 updates the camera once with skip hidden. Any other value sets inputFlags bit
				// 2, so update drives the camera on every frame. 2 also waits in mode 2 until
				// camera motion stops, which clears the bit again.
				if ( value == 0 )
				{
					boolean lock = GameState.skipRequested;
					GameState.skipRequested = false;
					GameController.updateCamera( false );
					GameState.skipRequested = lock;
					break;
				}
				GameState.inputFlags |= 2;
				if ( value == 2 )
				{
					setMode( 2 );
				}
				break;
			}
			case 100: {
				int quad =
						   ( ( cmds[ offset ]  & 0xFF )
					    	  + ( ( cmds[ offset + 1 ]  & 0xFF ) << 8 ) );
				offset += 2;
				final int tile =
						   ( ( cmds[ offset ]  & 0xFF )
					    	  + ( ( cmds[ offset + 1 ]  & 0xFF ) << 8 ) );
				int index;
				if ( ( index = EntityManager.findQuadByKey( quad ) ) != -1 )
				{
					EntityManager.loadQuad( index );
					Actor.bounds[2] += Actor.bounds[0];
					Actor.bounds[3] += Actor.bounds[1];
					// Tile 2 is stamped with mask 0x1F and every other tile with -1.
					GameLogic.stampTile(tile, tile == 2 ? 0x1F : -1, Actor.bounds);
				}
				break;
			}
			case 101: {
				final int mask =
						   ( ( cmds[ offset ]  & 0xFF )
					    	  + ( ( cmds[ offset + 1 ]  & 0xFF ) << 8 ) );
				offset += 2;
				final int value =
						   ( ( cmds[ offset ]  & 0xFF )
					    	  + ( ( cmds[ offset + 1 ]  & 0xFF ) << 8 ) );
				GameController.setTileFlags  ( mask
							   , value
							   , false );
				break;
			}

			case 112: {
				final int quad =
						   ( ( cmds[ offset ]  & 0xFF )
					    	  + ( ( cmds[ offset + 1 ]  & 0xFF ) << 8 ) );
				offset += 2;
				final int tile =
						   ( ( cmds[ offset ]  & 0xFF )
					    	  + ( ( cmds[ offset + 1 ]  & 0xFF ) << 8 ) );
				final int index = EntityManager.findQuadByKey( quad );
				EntityManager.loadQuad( index );
				Actor.bounds[2] += Actor.bounds[0];
				Actor.bounds[3] += Actor.bounds[1];
				// Same quad loading and bounds conversion as operand 100, but the area is passed
				// to updateCollisions.
				GameLogic.updateCollisions	( tile
								   , Actor.bounds );
				break;
			}
			default:
				break;
		}
		return len;
	}

	//==============================================================================
	// resource
	//==============================================================================

	/**
	 * Opens a packed resource file and reads its chunk table.
	 */
	static final void openResource( final String path) throws Exception
	{
		// Opening the path that is already open keeps the current stream and chunk state. The
		// header holds the item count, the chunk count and then each chunk's first item number,
		// all as 16-bit values.
		if ( GameState.resourcePath != null && path.compareTo( GameState.resourcePath ) == 0 )
		{
			return;
		}

		if ( GameState.resourceStream != null )
		{
			closeStream();
		}

		GameState.resourcePath	=	path;
		GameState.resourceStream	=	GameState.resourcePath.getClass().getResourceAsStream( GameState.resourcePath );

		GameState.streamPos		=	0;

		GameState.totalSize		=	(short) readShort();
		GameState.chunkCount	=	(short) readShort();

		for ( int i = 0; i < GameState.chunkCount; i++ )
		{
			GameState.chunkStarts[i] = (short) readShort();
		}
		GameState.chunkIndex = 0;

		// Leaves the stream at chunk 0's offset table and reads it, so seekTo starts with chunk 0
		// already loaded.
		loadSegment();
	}


	static final void loadSegment() throws Exception
	{

		// Item count of the current chunk. With starts {0, 40} and an item count of 50, chunk 0
		// holds 40 items and chunk 1 holds 10.
		final int len =		GameState.chunkIndex == GameState.chunkCount - 1
							? 	GameState.totalSize - GameState.chunkStarts[GameState.chunkIndex]
							: 	GameState.chunkStarts[GameState.chunkIndex + 1] - GameState.chunkStarts[GameState.chunkIndex];

		// len + 1 offsets are read, so item k of the chunk spans chunkOffsets[k] up to
		// chunkOffsets[k + 1].
		for ( int i = 0; i < len + 1; i++ )
		{
			GameState.chunkOffsets[i] = readInt();
		}
	}


	static final void closeStream() throws Exception
	{
		if ( GameState.resourceStream != null )
		{
			GameState.resourceStream.close();
			GameState.resourceStream = null;
		}
		// streamPos counts bytes from the file start, so it must be 0 whenever a stream is
		// reopened.
		GameState.streamPos = 0;
		System.gc();
	}


	static final int seekTo( final int offset ) throws Exception
	{
		// Finds the last chunk whose first item is at or below the wanted item. With starts {0,
		// 40}, item 45 maps to chunk 1 at local index 5.
		int index = GameState.chunkCount - 1;
		while ( ( index >= 0 ) && ( GameState.chunkStarts[index] > offset ) )
		{
			index--;
		}
		if ( GameState.chunkIndex != index )
		{
		 	GameState.chunkIndex = index;

        	// Chunk 0 lives in the base file after its header of 4 + 2 * chunkCount bytes. Every
        	// other chunk has its own file named with a "." and its index, and begins directly
        	// with its offset table.
        	closeStream();
        	if ( GameState.chunkIndex == 0 )
        	{
        		GameState.resourceStream = GameState.resourcePath.getClass().getResourceAsStream( GameState.resourcePath );
         		skipTo( 4 + ( GameState.chunkCount << 1) );
            }
            else
            {
                GameState.resourceStream = GameState.resourcePath.getClass().getResourceAsStream( GameState.resourcePath + "." + GameState.chunkIndex );
            }
            loadSegment();
        }
        else if ( GameState.resourceStream == null )
        {
			// Same chunk, but the stream was closed in between: reopening is enough, because the
			// offset table is still loaded.
			if ( GameState.chunkIndex == 0 )
			{
                GameState.resourceStream = GameState.resourcePath.getClass().getResourceAsStream( GameState.resourcePath );
			}
			else
			{
				GameState.resourceStream = GameState.resourcePath.getClass().getResourceAsStream( GameState.resourcePath + "." + GameState.chunkIndex );
			}
		}

        index = offset - GameState.chunkStarts[GameState.chunkIndex];
		final int seek = GameState.chunkOffsets[index];
        // The length leaves out the one leading byte skipped below. Equal neighbouring offsets
        // give -1, which readBlock returns as null.
        final int len = GameState.chunkOffsets[index + 1] - GameState.chunkOffsets[index] - 1;

		skipTo( seek );

		// skip the entry's leading byte
		readByte();

		return len;
	}

	/**
	 * Reads a single resource item (image etc).
	 */
	static final byte[] readBlock( int index ) throws Exception
	{
		int length = 0;
		// seekTo leaves the stream at the item's first data byte, so the read that follows takes
		// exactly length bytes.
		if ( ( length = seekTo( index ) ) < 0 )
		{
			return null;
		}
		final byte[] buff = new byte[ length ];
		readFully( buff, 0, buff.length );

		return buff;
	}


	static final void skipTo( final int pos ) throws Exception
	{
		// Positions count from the start of the chunk's file. Going forward skips only the
		// difference. Going backward reopens the file and skips from 0, so from 500, a seek to 520
		// skips 20 bytes and a seek to 300 skips 300.
		int seek = pos;
		if( GameState.streamPos == seek )
		{
			return;
		}
		else if ( GameState.streamPos > seek )
		{
        	closeStream();
            if ( GameState.chunkIndex == 0 )
            {
                GameState.resourceStream =	GameState.resourcePath.getClass().getResourceAsStream( GameState.resourcePath );
            }
            else
            {
                GameState.resourceStream = GameState.resourcePath.getClass().getResourceAsStream( GameState.resourcePath + "." + GameState.chunkIndex );
            }
        }
		else
		{
			seek -= GameState.streamPos;
		}

		skipBytes( seek );
	}


	static final void skipBytes( int n ) throws Exception
	{
		if ( n == 0 )
		{
			return;
		}

		// Skips by reading into a shared 256-byte buffer in pieces, so 600 bytes are read as 256,
		// 256 and 88.
		if ( GameState.skipBuffer == null )
        {
            GameState.skipBuffer = new byte[256];
        }

		while ( n > 256 )
		{
			readFully( GameState.skipBuffer, 0, 256 );
			n -= 256;
		}

		if ( n > 0 )
		{
			readFully( GameState.skipBuffer, 0, n );
		}
	}

	static final int readByte() throws Exception
	{
		// The end of the stream (-1) does not advance streamPos.
		final int ch = GameState.resourceStream.read();
		if ( ch >= 0 )
		{
			GameState.streamPos++;
		}
		return ch;
	}


	static final int readShort() throws Exception
	{
		// Low byte first, giving 0 to 65535. Callers cast to short where they need a signed value.
		final int byte1 = readByte() & 0x0FF;
		final int byte2 = readByte() & 0x0FF;
		return ( ( byte2 << 8 ) | byte1 );
	}


	static final int readInt() throws Exception
	{
		final int byte1 = readByte() & 0x0FF;
		final int byte2 = readByte() & 0x0FF;
		final int byte3 = readByte() & 0x0FF;
		final int byte4 = readByte() & 0x0FF;
		// Low byte first, like readShort. The settings integers in readIntAt use the opposite byte
		// order.
		return ( int ) ( ( byte4 << 24 ) | ( byte3 << 16 ) | ( byte2 << 8 ) | byte1 );
	}


	static final int readFully( final byte[] b, int off, final int len ) throws Exception
	{
        int left = len;
        // The stream may return fewer bytes than asked for, so reading repeats until len bytes
        // have arrived. The position then moves by len in one step.
        while( left > 0 )
        {
            final int count = GameState.resourceStream.read( b, off, left );
            left -= count;
            off += count;
		}

		GameState.streamPos += len;
        return len;
	}


	static final void loadImage( final int value, final int index ) throws Exception
	{
		// Sizes are zeroed first, so a missing item leaves a 0 x 0 layer with null data.
		GameState.spriteInfo[index][0] = 0;
		GameState.spriteInfo[index][1] = 0;

		byte[] layer = null;
		if ( ( layer = readBlock( value ) ) ==  null )
		{
			GameState.tileData[index] = null;
			return;
		}
		// Item value + 1 holds the width, the height, a one-byte entry count and that many 16-bit
		// palette entries, all read straight from the stream.
		seekTo( value + 1 );

		final short width = GameState.spriteInfo[index][0] = (short) readShort();
		final short height = GameState.spriteInfo[index][1] = (short) readShort();

		final int numTiles = readByte();
		final byte[] palette = new byte[ numTiles * 2 ];
		readFully( palette, 0, palette.length );

		// Item value + 2 has one byte per cell. A nonzero byte sets bit 15 of the cell, which
		// buildCollision reads as the cell's flag.
		byte[] indices = readBlock( value + 2 );
		GameState.tileData[index] = new short[width * height];

		for ( int i = 0; i < GameState.tileData[index].length; i++ )
		{
			// Each layer byte indexes two-byte palette entries, so byte 3 reads palette bytes 6
			// and 7 as the cell value.
			final int ofs = ( layer[i] & 0x0FF ) << 1;
			GameState.tileData[index][i] = ( short ) ( ( palette[ofs] & 0x0FF ) + ( ( palette[ofs + 1] & 0x0FF ) << 8 ) );

			if ( indices[i] != 0 )
			{
				GameState.tileData[index][i] |= ( 1 << 15 );
			}
		}
	}


	/**
	 * Loads the three tile layers of a level.
	 */
	static final void loadLevelScript( int levelIndex ) throws Exception
	{
		System.gc();

		GameState.maxScrollX = 0;
		GameState.maxScrollY = 0;

		// Layer i is built from items 3 + 3i, 3 + 3i + 1 and 3 + 3i + 2, which gives items 3, 6
		// and 9 as bases.
		for ( int i = 0; i < 0x03; i++ )
		{
			loadImage( 0x03 + i * 3, i );

			// The collision cache is built right after the selected layer loads, while its
			// tileData still exists; buildCollision frees it later.
			if( i == GameState.levelLayers[GameState.currentLevel] )
			{
				GameLogic.buildCollisionCache();
			}

			// The scroll limits come from the largest layer, at 16 per cell in each direction. 40
			// cells give 640.
			final int len1 = GameState.spriteInfo[i][0] * 0x10;
			final int len2 = GameState.spriteInfo[i][1] * 0x10;

			if ( GameState.maxScrollX < len1 )
			{
				GameState.maxScrollX = len1;
			}
			if ( GameState.maxScrollY < len2 )
			{
				GameState.maxScrollY = len2;
			}

			// Special levels drop the data of layer 2 but keep its size, which still sets the map
			// dimensions below.
			if ( isSpecialLevel(levelIndex ) && i == 0x02 )
			{
				GameState.tileData[i] = null;
			}
		}

		GameState.mapWidth = GameState.spriteInfo[0x02][0];
		GameState.mapHeight = GameState.spriteInfo[0x02][1];

		buildCollision();

		// The collision map is the byte form of layer 2, so buildCollision must run first.
		GameState.collisionMap = GameState.layerData[0x02];
	}


	static final void buildCollision()
	{
		// The first pass finds each layer's largest value in the low 14 bits, leaving out empty
		// cells (-1), caps it at 0xFE and allocates the byte layer. The second pass needs the
		// maximum and all the arrays before it writes any cell.
		final int[] maxValues = new int[0x03];
		for ( int i = 0; i < 0x03; i++ )
		{
			if ( GameState.tileData[i] == null )
			{
				continue;
			}
			int maxValue = 0;
			for ( int j = 0; j < GameState.tileData[i].length; j++ )
			{
				if( GameState.tileData[i][j] == -1 )
				{
					continue;
				}
				final int value = GameState.tileData[i][j] & 0x3FFF;
				if ( value > maxValue )
				{
					maxValue = value;
				}
			}
			maxValues[i] = maxValue;

			if ( maxValues[i] > 0xFE )
			{
				maxValues[i] = 0xFE;
			}

			GameState.layerData[i] = new byte[GameState.tileData[i].length];
		}


		for ( int i = 0; i < 0x03; i++ )
		{
			if ( GameState.tileData[i] == null )
			{
				continue;
			}

			// layers of the collision layer's size with many tiles put their flag bits into it
			final boolean flagsInLayer2 =  GameState.spriteInfo[i][0] == GameState.mapWidth
									&& GameState.spriteInfo[i][1] == GameState.mapHeight
									&& maxValues[i] >= 0x80
									&& i != 0x02
									&& ! isSpecialLevel( GameState.currentLevel );

			// Flagged cells (bit 15) set 0x80 in their own layer, or in layer 2 when flagsInLayer2
			// is set. Layer 2 uses bit 0x20 and keeps only the low five bits of each value, which
			// tileTypeAt reads apart.
			GameState.spriteInfo[i][5] = (short)( ! flagsInLayer2 ? i : 0x02 );
			GameState.spriteInfo[i][4] = (short)( i == 0x02 ? 0x20 : 0x80 );
			GameState.spriteInfo[i][3] = (short)( i == 0x02 ? 0x1F : ( ! flagsInLayer2 ? 0x7F : 0xFF ) );
			GameState.spriteInfo[i][2] = (short)( i == 0x02 ? 0x1F : ( ! flagsInLayer2 ? 0x7F : 0xFF ) );

			// Layers 0 and 1 come before layer 2, so their flags are ORed into layer 2 before its
			// own values. OR keeps both.
			for ( int j = 0; j < GameState.tileData[i].length; j++ )
			{
				// The compound |= keeps only the low 8 bits of val, so 0x0123 stores 0x23 and bit
				// 15 drops out.
				short val =  ( GameState.tileData[i][j] );

				if ( val == -0x01 ) // empty tile, defaults to layer specific value
				{
					val = GameState.spriteInfo[i][3];
				}
				else if ( ( val & 0x8000 ) != 0 )
				{
					GameState.layerData[GameState.spriteInfo[i][5]][j] |= GameState.spriteInfo[i][4];
				}

				if ( i == 0x02 )
				{
					val &= GameState.spriteInfo[i][2];
				}
				GameState.layerData[i][j] |= ( val );
			}
			// The short tile data is freed once it has been turned into bytes.
			GameState.tileData[i] = null;
		}
    }


	static final void clearTiles()
	{
		for ( int i = 0; i < 0x03; i++ )
		{
			GameState.layerData[i] = null;
			GameState.tileData[i] = null;
		}
		GameState.collisionMap = null;
	}

	/**
	 * Determines the type of tile at the given map position.
	 */
	public static final int tileTypeAt( final int iX, final int iY, final int flags )
	{
		// Cells left or right of the map count as 6 and cells above it as empty (0x1F). Below the
		// map, up to 0x30 rows count as empty and deeper ones as 6. With mapHeight 50, iY 90 gives
		// 0x1F and iY 99 gives 6.
		if ( iX < 0x00 || iX >= GameState.mapWidth )
		{
			return 0x06;
		}

		if ( iY < 0x00 )
		{
			return 0x1F;
		}
		if ( iY >= GameState.mapHeight )
		{
			return iY - GameState.mapHeight <= 0x30 ?  0x1F :  0x06;
		}


		// flags bit 1 makes slot cells count as 6.
		if ( isSlotTile(iX, iY ) && ( flags & 0x01 ) != 0x00 )
		{
			return 0x06;
		}

		final int ofs = iX + iY * GameState.mapWidth;
		// Bit 0x80 is dropped here, so it never reaches a caller.
		int tt = GameState.collisionMap[ofs] & 0x7F;

		// 0x1F is the empty value that buildCollision writes; flags bit 0x02 makes it count as 6.
		if ( tt == 0x1F )
		{
			return ( flags & 0x02 ) == 0x02 ? 0x06 : 0x1F;
		}

		// Each non-empty cell inside the map writes slopeFlag as a side effect, so it reflects the
		// last such cell looked up.
		GameState.slopeFlag = ( tt & 0x20 ) != 0x00;

		// complex
		if ( ( tt & 0x40 ) == 0x40 )
		{
			// Bit 0x40 turns the low six bits into a slot id, resolved through slotValue.
			tt = slotValue(tt & 0x3F,  ofs  );
		}
		// simple
		else
		{
			tt &= 0x1F;
		}


		return tt;
	}

	/**
	 * Determines whether the tile at the given map position uses the slot table.
	 */
	public static final boolean isSlotTile( final int iX, final int iY )
	{
		// Cells outside the map are never slot tiles.
		if ( iX < 0x00 || iX >= GameState.mapWidth || iY >= GameState.mapHeight )
		{
			return false;
		}
		if ( iY < 0x00 )
        {
			return false;
        }

		final int ofs = iX + iY * GameState.mapWidth;
		return ( GameState.collisionMap[ofs] & 0x40 ) != 0;
	}

	static final void clearSlots()
	{
		// A cleared entry (0) counts as free for allocSlot.
		for ( int i = 0; i < 128; i++ )
		{
			GameState.slotTable[i] = 0;
		}
	}

	static final int slotValue(final int id, final int ofs)
	{
		// Each slot holds two entries, and the parity of the cell offset chooses between them.
		// Slot 5 at offset 101 reads entry 11.
		return GameState.slotTable[ ( id << 1 ) + ( ofs & 0x01 ) ];
	}

	/**
	 * Searches only entries whose parity matches the location and returns the slot number.
	 * Location 7 looks at entries 1, 3, 5 and so on, and a first free entry of 5 returns slot 2. A
	 * full table returns 0.
	 */
	static final int allocSlot( final int id, final int location )
	{
		for ( int i = location & 0x01; i < 128; i += 2 )
		{
			if ( GameState.slotTable[i] == 0 )
			{
				GameState.slotTable[i] = ( short ) id;
				return i >> 1;
			}
		}

		return 0;
	}




	//==============================================================================
	// settings
	//==============================================================================

	public static final void saveSettings()
	{
		// Settings are one record of 187 bytes. The first save adds it, and later saves overwrite
		// record 1. Failures are silently ignored.
		try
		{
			final RecordStore rs = RecordStore.openRecordStore( "Shrek3", true );
			if ( rs.getNumRecords() <= 0x00 )
			{
				rs.addRecord( GameState.saveData, 0x00, 187 );
			}
			else
			{
				rs.setRecord( 0x01, GameState.saveData, 0x00, 187 );
			}
			rs.closeRecordStore();
			System.gc();
		}
		catch ( Exception e )
		{
		}
	}

	public static final void loadSettings()
	{
		try
		{
			final RecordStore rs = RecordStore.openRecordStore( "Shrek3", true );
			// An empty store is filled with defaults, saved and read again. The nested call does
			// the unpacking, and the return keeps it from happening twice.
			if ( rs.getNumRecords() <= 0x00 )
			{
				rs.closeRecordStore();
				System.gc();

				resetSettings();
				saveSettings();
				loadSettings();
				return;
			}

			GameState.saveData = new byte[187];
			rs.getRecord( 0x01, GameState.saveData, 0x00 );

			rs.closeRecordStore();

			System.gc();
		}
		catch ( Exception e )
		{
		}

		// Runs even after a failed read, so it unpacks whatever saveData held.
		unpackSettings();
	}

	public static final void packSettings()
	{
		// Bytes 0 to 2 hold sound, vibration and difficulty. Three 44-byte profiles start at 3, 47
		// and 91. Byte 136 holds the active party, 137 the unlock bits, and bytes 138 to 145 the
		// flag bytes.
		GameState.saveData[0] = ( byte ) ( GameState.soundOn ? 0x01 : 0x00 );
		GameState.saveData[1] = ( byte ) ( GameState.vibrateOn ? 0x01 : 0x00 );
		GameState.saveData[2] = ( byte ) ( GameState.difficulty );

		saveSettings();
	}

	public static final void unpackSettings()
	{
		GameState.soundOn = GameState.saveData[0] != 0x00;
		GameState.vibrateOn = GameState.saveData[1] != 0x00;
		GameState.difficulty = GameState.saveData[2];
	}

	public static final void resetSettings()
	{
		// Defaults: three reset profiles, active party 2, vibration on, no unlock bits, and bits 1
		// and 2 set in flag byte 0.
		GameState.saveData = new byte[187];
		for ( int i = 0; i < GameState.saveData.length; i++ )
		{
			GameState.saveData[i] = 0x00;
		}

		for ( int i = 1; i <= 0x03; i++ )
		{
			resetProfile( i );
		}

		GameState.saveData[136]	=	(byte) 2;
	    GameState.saveData[1]	=	(byte) 1;
		GameState.saveData[137]	=	(byte) 0;

	    for( int i = 1; i <= 2; i++ )
		{
			setFlagBit( 0, i );
		}
	}

	/**
	 * Friendship 6, level 2, saved stage -1, with the profile's unlock bit cleared.
	 */
	public static final void resetProfile( final int profile )
	{
		setProfileFriendship( 6, profile  );		// friendship
		setProfileLevel( 2, profile  );			// level
		setProfileParty( -1, profile  );			// saved stage
		clearUnlockBit( profile  );
	}

	/**
	 * Zeroes the profile's 44 bytes and clears its bit in all 8 flag bytes, then sets its bit in
	 * flag byte 0 before the usual reset.
	 */
	public static final void initProfile( final int profile )
	{
		final int start = 3 + profileOffset( profile );
		final int end = 3 + profileOffset( profile ) + 44;
		for ( int i = start; i < end; i++ )
		{
			GameState.saveData[i] = 0x00;
		}
		for ( int i = 0; i < 8; i++ )
		{
			clearFlagBit( i, profile );
		}

		setFlagBit( 0, profile );
		resetProfile( profile	);
	}

	public static final void resetActiveProfileLevel()
	{
		setProfileLevel( 2, getActiveParty() );
	}

	/**
	 * Writes this level's stats into the selected profile, skipping friendship and level on
	 * special levels. The stored score only ever rises. The result is saved at once.
	 */
	public static final void updateRecords()
	{
		setProfileProgress( GameLogic.getStat( 0x00 )
					  ,GameState.selectedSlot );
		if( ! ( isSpecialLevel(GameState.currentLevel )) ) {
			setProfileFriendship( GameLogic.getStat( 0x07 )
						   	 ,GameState.selectedSlot );
			setProfileLevel( GameLogic.getStat( 0x05 )
								,GameState.selectedSlot );
		}
		setLevelValue( GameLogic.getStat( 0x01 )
						   	,GameState.currentLevel  ,GameState.selectedSlot );

		final int score = GameController.computeScore();
		if( score > getLevelScore( GameState.currentLevel, GameState.selectedSlot ) )
		{
			setLevelScore( GameState.currentLevel
					   ,GameState.selectedSlot
					   ,score );
		}
		saveSettings();
	}


	public static final int profileOffset( final int profile )
	{
		// Profiles are numbered from 1, so profile 2 starts 44 bytes in, at byte 47.
		return ( profile - 1 ) * 44;
	}

	public static final int getSlotIndex( final int level )
	{
	    return GameState.saveData[ 3 + profileOffset( level ) ];
	}


	public static final void setProfileProgress( final int id, final int level )
	{
	    GameState.saveData[ 3 + profileOffset( level ) ] = ( byte ) id;
	}

	public static final int getSlotScore( final int level )
	{
	    return GameState.saveData[ 4 + profileOffset( level ) ];
	}

	public static final void setProfileFriendship( final int friendship, final int level )
	{
	    GameState.saveData[ 4 + profileOffset( level ) ] = ( byte ) friendship;
	}

	public static final int getSlotLives( final int level )
	{
	    return GameState.saveData[ 5 + profileOffset( level ) ];
	}

	public static final void setProfileLevel( final int value, final int profile )
	{
	    GameState.saveData[ 5 + profileOffset( profile ) ] = ( byte ) value;
	}



	public static final int getLevelValue( final int id, final int level )
	{
	    // Each profile holds five bytes per level id from its byte 4 on: a value byte, then a
	    // four-byte score. Ids 0 to 7 fill exactly the 44 bytes.
	    return GameState.saveData[ 7 + ( id * 5 ) + 0 + profileOffset( level ) ];
	}

	public static final void setLevelValue( final int val, final int id, final int level )
	{
	    GameState.saveData[ 7 + ( id * 5 ) + 0 + profileOffset( level ) ] = ( byte ) val;
	}

	public static final int getLevelScore( final int id, final int level )
	{
		return readIntAt( 7 + ( id * 5 ) + 1 + profileOffset( level ) );
	}

	public static final void setLevelScore( final int id, final int level, final int val )
	{
		writeIntAt( 7 + ( id * 5 ) + 1 + profileOffset( level ), val );
	}


	public static final int readIntAt( final int offset )
	{
		// High byte first. 1, 2, 3, 4 give 0x01020304.
		return ( ( GameState.saveData[offset + 0x00] & 0x0FF ) << 24 )
			| ( ( GameState.saveData[offset + 0x01] & 0x0FF ) << 16 )
			| ( ( GameState.saveData[offset + 0x02] & 0x0FF ) << 8 )
			| ( ( GameState.saveData[offset + 0x03] & 0x0FF ) );
	}

	/**
	 * Writes the reverse of readIntAt. The byte casts keep only 8 bits, so the sign carried by >>
	 * 24 does no harm.
	 */
	public static final void writeIntAt( final int offset, final int value )
	{
		GameState.saveData[offset + 0x00] = ( byte ) ( ( value & 0xFF000000 ) >> 24 );
		GameState.saveData[offset + 0x01] = ( byte ) ( ( value & 0x00FF0000 ) >> 16 );
		GameState.saveData[offset + 0x02] = ( byte ) ( ( value & 0x0000FF00 ) >> 8 );
		GameState.saveData[offset + 0x03] = ( byte ) ( ( value & 0x000000FF ) >> 0 );
	}


	public static final boolean isFlagBitSet( final int id , final int bit )
	{
		return ( GameState.saveData[ 138 + id ] & ( 1 << bit ) ) != 0;
	}

	public static final void setUnlockBit( final int party )
	{
		GameState.saveData[ 137 ] |= ( 1 << party );
	}

	public static final void clearUnlockBit( final int party )
	{
		GameState.saveData[ 137 ] &= ~( 1 << party );
	}

	public static final boolean isUnlocked( final int party )
	{
		return ( GameState.saveData[ 137 ] & ( 1 << party ) ) != 0;
	}

	public static final void clearFlagBit( final int id , final int type  )
	{
		GameState.saveData[ 138 + id ] &= ~( 1 << type);
	}

	/**
	 * Returns the highest flag byte, from 7 down to 1, that has the active party's bit set. Flag
	 * byte 0 is never checked, and -1 means none is set.
	 */
	public static final int getSaveState( )
	{
		final int active =  GameState.saveData[ 136 ];
		for ( int i = 7; i > 0; i-- )
		{
			if ( isFlagBitSet( i, active ) )
			{
				return i;
			}
		}
		return -1;
	}


	public static final void setFlagBit( final int id , final int type  )
	{
		GameState.saveData[ 138 + id ] |= 1 << type;
	}


	public static final void resetProgress( final int party )
	{
		GameState.saveData[ 136 ] = ( byte ) party;
	}


	public static final int getActiveParty()
	{
		return  GameState.saveData[ 136 ];
	}


	public static final int getSavedStage( final int profile )
	{
		return  GameState.saveData[ 6 + profileOffset( profile ) ];
	}

	public static final void setProfileParty( final int stage, final int profile )
	{
		// Stages of 8 and above are stored as 7. Negative stages such as -1 are stored unchanged.
		GameState.saveData[ 6 + profileOffset( profile ) ] = ( byte )( ( stage >= 8 ) ? 7 : stage );
	}


	// integer square root
	static final int isqrt( int value )
	{
		// Bit-by-bit integer square root, giving floor(sqrt(value)). For 10, bit 4 leaves value 6
		// and root 4, then bit 1 leaves value 1 and root 2 + 1 = 3.
		int root = 0;
		int bit = 268435456;
		while (bit!=0)
		{
			int trial = root + bit;
			root >>= 1;
			if (trial <= value) {
				value -= trial;
				root += bit;
			}
			bit >>= 2;
		}
		return root;
	}


	// pseudo random number in [0, param)
	public static final int nextRandom(int param)
	{
		// param 0 returns 0 without moving the seed. Otherwise the seed advances once and the
		// remainder has any negative sign removed.
		if (param != 0) {
			GameState.randomSeed = (GameState.randomSeed * 59051 + 177149) % 14348907;
			param = GameState.randomSeed % param;
			if (param < 0) {
				param = -param;
			}
		}
		return param;
	}



	static final int keyCodeToMask( int keyCode )
	{
		// Negative and positive key codes map alike. The character codes of '0' to '9' give bits 0
		// to 9, '#' and '*' give 0x400 and 0x800, codes 1 to 7 give higher bits, and any other
		// code gives 0.
		keyCode = keyCode < 0 ? -keyCode : keyCode;
		switch ( keyCode )
		{
			case 0x01:
				return 0x4000;
			case 0x06:
				return 0x40000;
			case 0x02:
				return 0x8000;
			case 0x07:
				return 0x20000;
			case 0x03:
				return 0x1000;
			case 0x04:
				return 0x2000;
			case 0x05:
				return 0x10000;
			case 0x30:
				return 0x01;
			case 0x31:
				return 0x02;
			case 0x32:
				return 0x04;
			case 0x33:
				return 0x08;
			case 0x34:
				return 0x10;
			case 0x35:
				return 0x20;
			case 0x36:
				return 0x40;
			case 0x37:
				return 0x80;
			case 0x38:
				return 0x100;
			case 0x39:
				return 0x200;

			case 0x23:
				return 0x400;
			case 0x2A:
				return 0x800;


			default:
				return 0x00;

		}
	}


	//==============================================================================
	// input
	//==============================================================================


	static final void checkCombo()
	{
		// Only frames with a newly pressed key move the combo forward. The first press picks the
		// first sequence starting with that key, each later press must match the next entry or
		// everything resets, and the last match completes the combo.
		if ( ! anyKeyHeld() )
		{
			return;
		}
		if ( GameState.seqRow == -0x01 )
		{
			for ( int i = 0x00; i < GameState.sequences.length; i++ )
			{
				if ( isPressed( GameState.sequences[i][0] ) )
				{
					GameState.seqRow = i;
					GameState.seqPos++;

					return;
				}
			}

			return;
		}
		if ( ! isPressed( GameState.sequences[GameState.seqRow][GameState.seqPos] ) )
		{
			GameState.seqPos = 0;
			GameState.seqRow = -0x01;
			return;
		}

		GameState.seqPos++;
		if ( GameState.sequences[GameState.seqRow].length == GameState.seqPos )
		{
			applyCombo();
		}

	}

	static final void applyCombo()
	{
		// Sequence 0 toggles secretFlags bit 0 and sets lights[6] to -1 or 0 to match. Every other
		// sequence sets its own bit and cannot clear it again.
		switch ( GameState.seqRow )
		{
			case 0x00:
				GameState.secretFlags ^= 0x01;
				if ( ( GameState.secretFlags & 0x01 ) != 0x00 )
				{
					GameState.lights[0x06] = -0x01;
				}
				else
				{
					GameState.lights[0x06] = 0x00;
				}
				break;
			default:
				GameState.secretFlags |= ( 1 << GameState.seqRow );

				break;
		}

		GameState.seqPos = 0;
		GameState.seqRow = -0x01;
	}

	//==============================================================================

	public static final void updateInput()
	{
		// A press restarts idleTicks, so it counts the frames since the last press, starting from
		// 1 on the frame of the press.
		if ( GameState.pressedKeys != 0x00 )
		{
			GameState.idleTicks = 0;
		}
		GameState.idleTicks++;

		// This compares the previous frame's keys, so when keys change holdTicks becomes -1 (0 if
		// keys were already held), then rises by one each frame the same keys stay held.
		if ( GameState.heldKeys != GameState.keyState )
		{
			GameState.holdTicks = -0x01;
		}
		if ( GameState.heldKeys != 0x00 )
		{
			GameState.holdTicks++;
		}

		GameState.heldKeys = GameState.keyState;
		// Pressed and released keys last for one frame; they must be set again before the next
		// updateInput.
		GameState.releasedKeys = 0x00;
		GameState.pressedKeys = 0x00;
	}

	public static final boolean isKeyHeld( final int fb )
	{
		return ( GameState.heldKeys & fb ) != 0x00;
	}

	public static final boolean isPressed( final int fb )
	{
		return ( GameState.pressedKeys & fb ) != 0x00;
	}

	public static final boolean isKeyReleased( final int fb )
	{
		return ( GameState.releasedKeys & fb ) != 0x00;
	}

	public static final boolean anyKeyHeld()
	{
		return GameState.pressedKeys != 0x00;
	}

	public static final void clearInput()
	{
		GameState.releasedKeys = 0x00;
		GameState.pressedKeys = 0x00;
		GameState.heldKeys = 0x00;
		GameState.keyState = 0x00;
	}


	//==============================================================================
	// effects
	//==============================================================================



	static final void startEffect( final int effectType, final int timer )
	{
		// The timer is counted in twelfths, so 5 becomes 60 calls of tickEffect.
		GameState.effectType = effectType;
		GameState.effectTimer = timer * 12;
	}


	static final void tickEffect()
	{
		// When the count reaches 0, effect type 0 stops the player's effect. Setting -1 then keeps
		// it from firing again.
		if ( GameState.effectTimer <= 0x00 )
		{
			return;
		}

		GameState.effectTimer--;
		if ( GameState.effectTimer <= 0x00 )
		{
			switch ( GameState.effectType )
			{
				case 0x00:
					GameState.player.stopEffect();
					break;

			}

			GameState.effectTimer = -0x01;
		}
	}


	//==============================================================================
	// audio
	//==============================================================================


	static final int bitFor( final int i )
	{
		// Item 0 maps to bit 1 and item 3 to bit 4.
		return 0x01 << ( i + 0x01 );
	}

	static final void loadScreenAssets( final int count ) throws Exception
	{
		// Allocating a new array discards every clip loaded before.
		GameState.audioCount = count;
		GameState.audioClips = new AudioClip[GameState.audioCount];
	}


	/**
	 * Each soundTable entry keeps group bits in its high 16 bits and a resource item in its low 8
	 * bits. -1 marks an unused entry and item 255 has no clip. The clip is stored under its item
	 * number, so two entries can share one clip.
	 */
	static final void loadSounds( final int flags )
	{
		GameState.playingId = -0x01;
		try
		{
			openResource( "/27" );

			for ( int i = 0; i < GameState.soundTable.length; i++ )
			{
				if ( GameState.soundTable[i] == -1 )
				{
					continue;
				}

				final int bf = ( GameState.soundTable[i] >> 16 ) & 0xFFFF;
				final int id = ( GameState.soundTable[i] >>  0 ) & 0xFF;

				// Only clips whose groups meet the requested flags are loaded. Any failure ends
				// loading silently.
				if ( ( bf & flags ) != 0x00 && id < 0xFF )
				{
					byte[] res =  readBlock( id );
					GameState.audioClips[id] = new AudioClip( 3, res, 0x00, res.length );
				}
			}

    		closeStream();
			System.gc();
		}
		catch ( Exception e )
		{
		}
	}


	static final void playSound( int ref )
	{
		if ( ref < 0x00 || ref >= GameState.soundTable.length )
		{
			return;
		}

		if ( GameState.soundTable[ ref ] == -1 )
		{
			return;
		}

		// Entry bit 0x1000 marks a looping sound, which plays 255 times; others play once.
		final boolean looping = ( ( GameState.soundTable[ ref ] ) & 0x1000 ) != 0;
		final int loops = looping ? 0x00 : 0x01;

		final int id = ( GameState.soundTable[ ref ] >>  0 ) & 0xFF;

		try
		{
			if ( id >= 0xFF )
			{
				return;
			}

			// A looping sound claims playingId even when sound is off. Until operand 109 or
			// startSelected clears it, every other sound is left out.
			if ( looping )
			{
				GameState.playingId = id;
			}
			if ( GameState.playingId >= 0x00  )
			{
				if ( id != GameState.playingId )
				{
					return;
				}
			}

			if ( ! GameState.soundOn )
			{
				return;
			}


			if ( GameState.audioClips[id] != null )
			{
				// Only one clip plays at a time, so the previous one is stopped first.
				stopCurrent( GameState.currentSound );
				GameState.currentSound = id;
				GameState.currentSoundSlot = ref;
				GameState.audioClips[id].play( loops == 0x00 ? 255 : loops, 100 );
			}


		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}


	static final void unloadSegment( int flags )
	{
		// Drops every clip in the given groups. When flags is exactly 0x100, entry 0 is kept, and
		// a dropped looping clip also releases playingId.
		stopCurrentSound();

		for ( int i = 0; i < GameState.soundTable.length; i++ )
		{
			if ( GameState.soundTable[i] == -1 )
			{
				continue;
			}

			if ( i == 0x00 && flags == 0x100 )
			{
				continue;
			}
			final int bf = ( GameState.soundTable[i] >> 16 ) & 0xFFFF;
			final int id = ( GameState.soundTable[i] >>  0 ) & 0xFF;

			if ( ( bf & flags ) != 0x00 )
			{
				if ( GameState.playingId == id )
				{
					GameState.playingId = -1;
				}

				try
				{
					if ( id < 0xFF )
					{
						GameState.audioClips[id] = null;
					}
				}
				catch ( Exception e )
				{

				}
			}
		}
	}



	static final void stopCurrentSound()
	{
		stopCurrent( -1 );
	}


	static final void stopCurrent( final int cc )
	{
		try
		{
			// With no current sound or clip array, there is nothing to stop.
			if(GameState.currentSound==-1||GameState.audioClips==null||GameState.audioClips[GameState.currentSound] == null)
			{
				return;
			}

			GameState.audioClips[GameState.currentSound].stop();
			GameState.currentSound = -1;

		}
		catch ( Exception e )
		{
		}
	}

	//==============================================================================
	// display
	//==============================================================================


	static final void setPhase( int phase )
	{
		GameState.phase = phase;
	}


	static final boolean isSpecialLevel( final int index )
	{
		return GameState.levelFlags[index] == 0x01;
	}


	static final void drawSprite( final Renderer renderer, final int tile1, final int tile2 )
	{
		if ( tile1 >= 0x00 )
		{
			// A negative tile1 uses the single-tile form with tile2 alone.
			renderer.computeBounds( GameState.scoreBox, tile1, tile2, 0x00, 0x00, 0x00, 0x00, 0x00 );
		}
		else
		{
			renderer.computeBoundsAt( GameState.scoreBox, tile2, 0x00, 0x00, 0x00, 0x00, 0x00 );
		}

		// Shifts out the low 8 bits, then turns the far corners into sizes. [256, 512, 1280, 1024]
		// becomes [1, 2, 5, 4] and then [1, 2, 4, 2].
		for ( int i = 0; i < 0x04; i++ )
		{
			GameState.scoreBox[i] >>= 0x08;
		}
		GameState.scoreBox[0x02] -= GameState.scoreBox[0x00];
		GameState.scoreBox[0x03] -= GameState.scoreBox[0x01];
	}


	static final int clamp( int x, final int min, final int max )
	{
		if ( x < min )
		{
			x = min;
		}
		else if ( x > max )
		{
			x = max;
		}
		return x;
	}


	// half width of a circle of the given radius at row y
	static final byte circleEdge( final int y, final int radius )
	{
		// Floor of sqrt(r² - y²): radius 10 at row 6 gives sqrt(64) = 8. The byte cast wraps
		// results above 255, and callers mask with 0xFF.
		return ( byte ) isqrt( ( radius * radius ) - ( y * y ) );
	}


	static final int screenWidth()
	{
		return 176;
	}

	static final int screenHeight()
	{
		return 220;
	}


	/**
	 * Fills everything outside a circle around the given point.
	 */
	static final void drawVignette( final Graphics g, final int locationX, final int locationY, final int range, final int color, final int[] cameraBounds )
	{

		// The window is a square of side 2 * range around the point. Four rectangles fill the area
		// outside it, which is the cameraBounds rectangle (x, y, width, height) or else the
		// screen. The loop then fills the square's corners outside the circle.
		int winminx = locationX - range;
		int winmaxx = locationX + range;
		int winminy = locationY - range;
		int winmaxy = locationY + range;
		int plminx = 0;
		int plminy = 0;
		int width = screenWidth();
		int height = screenHeight();

		if ( cameraBounds != null )
		{
			plminx = cameraBounds[0x00];
			plminy = cameraBounds[0x01];
			width = cameraBounds[0x02];
			height = cameraBounds[0x03];
		}

		g.setColor( color );

		// top bar
		g.fillRect( plminx, plminy, width, ( winminy - plminy + 1 ));
		// bottom bar
		g.fillRect( plminx, winmaxy, width, (plminy + height - winmaxy) );
		// left space
		g.fillRect( plminx, winminy, winminx - plminx, (winmaxy - winminy) );
		// right space
		g.fillRect( winmaxx, winminy, plminx + width - winmaxx, (winmaxy - winminy) );

		// round the corners of the window
		for ( int y = 0; y < range; y++ )
		{
			// On each row the fill runs from the square's edge to the circle's edge, on both sides
			// and both above and below the centre. With range 10 at y 6, everything farther than 8
			// from locationX is filled.
			int x = circleEdge( y, range ) & 0x0FF;



			g.drawLine( winminx, locationY + y, locationX - x, locationY + y );
			g.drawLine( locationX + x, locationY + y, winmaxx, locationY + y );

			g.drawLine( winminx, locationY - y, locationX - x, locationY - y );
			g.drawLine( locationX + x, locationY - y, winmaxx, locationY - y );
		}
	}


	//==============================================================================


}
